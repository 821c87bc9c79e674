/*
 * A Kerby BIT STRING built from its bytes and the count of unused trailing bits.
 */
package com.fenlalix.security.util.asn1;

import org.apache.kerby.asn1.type.Asn1BitString;

public class BitString extends Asn1BitString {
    public BitString(byte[] bytes, int unusedBits) {
        super(bytes, unusedBits);
    }
}
