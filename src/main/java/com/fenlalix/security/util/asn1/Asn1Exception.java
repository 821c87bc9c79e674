/*
 * Checked error for ASN.1 parse, decode or encode failures, carrying only a message.
 */
package com.fenlalix.security.util.asn1;

public class Asn1Exception extends Exception {
    public Asn1Exception(String message) {
        super(message);
    }
}
