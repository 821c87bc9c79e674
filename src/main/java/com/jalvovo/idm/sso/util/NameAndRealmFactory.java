/*
 * Splits a string at its first '@' into name and realm, using the constructor's realm when there
 * is no '@'.
 */
package com.jalvovo.idm.sso.util;

import com.jalvovo.idm.sso.SsoException;

/**
 * Parses "name@REALM", or "name" in the default realm.
 */
public class NameAndRealmFactory {
    private final String defaultRealm;

    public NameAndRealmFactory(String defaultRealm) {
        this.defaultRealm = defaultRealm;
    }

    public NameAndRealm getNameAndRealm(String name) throws SsoException {
        // Because indexOf finds the first '@', "a@B@C" gives name "a" and realm "B@C", and
        // "alice@" gives an empty realm.
        int i = name.indexOf('@');
        String user = i == -1 ? name : name.substring(0, i);
        String realm = i == -1 ? defaultRealm : name.substring(i + 1);
        // Only an empty name part is refused, as in "@EXAMPLE.COM".
        if (user.length() == 0) {
            throw new SsoException("name \"" + name + "\" does not contain a name part");
        }
        return new NameAndRealm(user, realm);
    }
}
