package com.fenlalix.security.kerberos.creds;

import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;

/**
 * A ticket obtained from the KDC, with its session key.
 */
public class Credential {
    private final TgtTicket ticket;

    public Credential(TgtTicket ticket) {
        this.ticket = ticket;
    }

    public TgtTicket getTicket() {
        return ticket;
    }
}
