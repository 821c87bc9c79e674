package com.fenlalix.security.util.asn1;

import java.math.BigInteger;

public class Asn1Decoder {
    public static Asn1 readSequence(byte[] encoded, int tagClass, int tag) throws Asn1Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static BigInteger readBigInteger(byte[] encoded) throws Asn1Exception {
        throw new UnsupportedOperationException("issue 4");
    }
}
