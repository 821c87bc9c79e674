/*
 * Pairs a name with its realm, both fixed at construction and joined only by toString.
 */
package com.jalvovo.idm.sso.util;

/**
 * A name with its Kerberos realm, written name@REALM.
 */
public class NameAndRealm {
    private final String name;
    private final String realm;

    public NameAndRealm(String name, String realm) {
        this.name = name;
        this.realm = realm;
    }

    public String getName() {
        return name;
    }

    public String getRealm() {
        return realm;
    }

    public String toString() {
        return name + "@" + realm;
    }
}
