package com.fenlalix.security.util.asn1;

public class OctetString {
    public OctetString(byte[] value) {
    }
}
