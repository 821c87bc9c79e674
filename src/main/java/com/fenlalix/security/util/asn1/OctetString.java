/*
 * A Kerby OCTET STRING that wraps the given bytes for DER encoding.
 */
package com.fenlalix.security.util.asn1;

import org.apache.kerby.asn1.type.Asn1OctetString;

public class OctetString extends Asn1OctetString {
    public OctetString(byte[] value) {
        super(value);
    }
}
