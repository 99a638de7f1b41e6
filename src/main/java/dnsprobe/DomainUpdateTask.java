/*
 * Looks up the provisioned DNS-path domain names on whatever thread runs the task, only logging
 * each address or failure; nothing is stored. mode is a bit set, so 3 collects the signalling
 * domains first and then the media domains.
 */
package dnsprobe;

import com.elvalio.itelmobiledialer.signalling.StunProvider;

import java.net.InetAddress;
import java.util.ArrayList;

import logging.AppLog;

/** Resolves the provisioned DNS-path domains (signalling and media) so they are known before use. */
public class DomainUpdateTask implements Runnable {
    private final int mode;

    public DomainUpdateTask(boolean media) {
        // true gives mode 2 (media), false gives mode 1 (signalling).
        this(media ? 2 : 1);
    }

    /** mode: 1 signalling domains, 2 media domains, 3 both. */
    public DomainUpdateTask(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        ArrayList<String> domains = new ArrayList<>();
        // A null domain list is skipped rather than added.
        if ((mode & 1) != 0 && StunProvider.getStunInfo2().duSignallingDomain != null) {
            domains.addAll(StunProvider.getStunInfo2().duSignallingDomain);
        }
        if ((mode & 2) != 0 && StunProvider.getStunInfo2().duMediaDomain != null) {
            domains.addAll(StunProvider.getStunInfo2().duMediaDomain);
        }
        for (String domain : domains) {
            // A failed lookup is logged and the loop goes on with the next domain.
            try {
                AppLog.logger.debug("domain %s: %s", domain, InetAddress.getByName(domain));
            } catch (Exception e) {
                AppLog.logger.logThrowableMessage(e, domain);
            }
        }
    }
}
