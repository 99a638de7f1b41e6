/*
 * Wraps one provisioning server's address and compares servers by that address alone.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

/** One provisioning server. */
public class StunServer {
    public InetSocketAddress address;

    public StunServer(String ip, int port) {
        // InetSocketAddress tries to resolve ip as a host name, and it throws for a port outside 0
        // to 65535.
        address = new InetSocketAddress(ip, port);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the address, so duplicate servers collapse in sets and maps.
        return o instanceof StunServer && address.equals(((StunServer) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address.toString();
    }
}
