package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.DialerUtils;

import logging.AppLog;

/**
 * Loads the provisioning servers kept for this platform (preference named by the platform key, "ip:port"
 * lines) into FB_PROV_IP.txt and reloads the server list. Starts itself.
 */
public class PlatformStunLoader extends Thread {
    private final StunProvider stunProvider;
    private final String key;

    public PlatformStunLoader(StunProvider stunProvider, String key) {
        super("PlatformStunLoader");
        this.stunProvider = stunProvider;
        this.key = key;
        start();
    }

    @Override
    public void run() {
        String servers = stunProvider.sipProvider.dialerService.preferences.getString(key, "");
        AppLog.logger.info("platform %s servers: %s", key, servers);
        if (!servers.isEmpty()) {
            byte[] data = servers.getBytes();
            DialerUtils.writeFile(stunProvider.sipProvider.dialerService, "FB_PROV_IP.txt", data, 0, data.length);
            stunProvider.loadStunServers();
        }
    }
}
