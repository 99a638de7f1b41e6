/*
 * Parses one provisioned protocol entry into an extension, a random-port flag and an address list.
 * It also turns "host:port" strings into socket addresses. shouldUseRandomPort reads the flag of
 * the StunInfo's current signalling protocol, and gives false when there is no current protocol.
 */
package com.elvalio.itelmobiledialer.protocol;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One entry of the provisioned protocol list (StunInfo.PROTOCOL_LIST, entries split by ';'):
 * "extension,randomPort(0|1),host:port[,host:port...]".
 */
public class ProtocolInfo implements Serializable {
    public String extension = "";
    public boolean randomPort;
    public ArrayList<String> addresses = new ArrayList<>();

    public ProtocolInfo(String entry) {
        // Example: "504,1,a:80,b:443" gives extension "504", randomPort true and the addresses
        // [a:80, b:443]. "504" alone leaves randomPort false and the list empty.
        String[] parts = entry.trim().split(",");
        extension = parts[0];
        if (parts.length > 1) {
            randomPort = parts[1].equals("1");
            addresses.addAll(Arrays.asList(parts).subList(2, parts.length));
        }
    }

    public List<String> getAddressList() {
        return addresses;
    }

    public static boolean shouldUseRandomPort(StunInfo stunInfo) {
        ProtocolInfo p = stunInfo.getCurrentSignalingProtocol();
        return p != null && p.randomPort;
    }

    public static InetSocketAddress getSocketAddress(String address) {
        return getSocketAddress(address, 0);
    }

    /** "host:port" with portOffset added to the port. */
    public static InetSocketAddress getSocketAddress(String address, int portOffset) {
        // The split is at the last colon, so the host part may contain colons of its own. For
        // example, "h:5060" with offset 2 gives port 5062. A string with no colon gives -1, and
        // substring(0, -1) then throws.
        int i = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, i), Integer.parseInt(address.substring(i + 1)) + portOffset);
    }
}
