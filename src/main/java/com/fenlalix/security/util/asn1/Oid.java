package com.fenlalix.security.util.asn1;

import org.apache.kerby.asn1.type.Asn1ObjectIdentifier;

/**
 * An OBJECT IDENTIFIER from its dotted form.
 */
public class Oid extends Asn1ObjectIdentifier {
    public Oid(String oid) {
        super(oid);
    }
}
