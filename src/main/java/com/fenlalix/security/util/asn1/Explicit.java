package com.fenlalix.security.util.asn1;

public class Explicit {
    public Explicit(int tagClass, int tag) {
    }

    public void add(Object element) {
        throw new UnsupportedOperationException("issue 4");
    }

    public byte[] getEncoded() throws Asn1Exception {
        throw new UnsupportedOperationException("issue 4");
    }
}
