package com.fenlalix.security.util.asn1;

public class BitString {
    public BitString(byte[] bytes, int unusedBits) {
    }
}
