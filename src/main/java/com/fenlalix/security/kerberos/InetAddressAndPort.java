/*
 * Pairs a KDC's address with its port; both are fixed at construction, and neither is checked.
 */
package com.fenlalix.security.kerberos;

import java.net.InetAddress;

/**
 * The address and port of a KDC.
 */
public class InetAddressAndPort {
    private final InetAddress address;
    private final int port;

    public InetAddressAndPort(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return address.getHostAddress() + ":" + port;
    }
}
