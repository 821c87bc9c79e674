package com.fenlalix.security.util.asn1;

public class Asn1 {
    public boolean nextTag(int tagClass, int tag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public byte[] getDEREncoding(int tag) throws Asn1Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public String getOid(int tag) throws Asn1Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public byte[] getOctetString(int tag) throws Asn1Exception {
        throw new UnsupportedOperationException("issue 4");
    }
}
