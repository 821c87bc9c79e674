package com.fenlalix.security.util.asn1;

public class Oid {
    public Oid(String oid) {
    }
}
