package com.fenlalix.security.kerberos.jaas;

import com.fenlalix.security.kerberos.PrincipalName;

import java.io.Serializable;
import java.security.Principal;

/**
 * A Kerberos principal identity. A KerberosPrincipal is a single-part Kerberos 5 principal name combined with a realm. For example,
 *  <code>"duke@java.sun.com"</code> identifies Duke in the realm <code>java.sun.com</code>.
 * 
 * KerberosPrincipals are often used as the <i>server</i> in the JGSS/GSS-API binding to Kerberos.
 *  KerberosPrincipals names used for such purpose usually have a principal name of the form
 *  <code>"host based service name" "/" "host name"</code>.
 * 
 * <p>Instances of this class are immutable.
 */
public class KerberosPrincipal implements Principal, Serializable {
    /**
     * Both fields are final and set once, so instances are immutable.
     */
    private final PrincipalName name;
    private final String realm;

    /** Identifies a general principal name. */
    public static final int KRB_NT_PRINCIPAL = 1;

    /** Identifies a service principal name where the first component identifies the service and the second component
     *  identifies the instance. Other components are not used. */
    public static final int KRB_NT_SRV_INST  = 2;

    /** Identifies a service principal name where the first component identifies the service and the second component
     *  identifies the host name. Other components are not used. */
    public static final int KRB_NT_SRV_HST   = 3;

    /** Identifies a service principal name where the first component identifies the service, the second component
     *  identifies the host name which many consist of more than two components, such as "www.sun.com".
     *  Other components are not used. */
    public static final int KRB_NT_SRV_XHST  = 4;

    /** Uniquely identifies the name of a client. */
    public static final int KRB_NT_UID       = 5;

    /**
     * Constructs a KerberosPrincipal from the full principal name, where 		that name is of the form : component 1/component 2 .../component n@REALM.
     * @param name_ the full name of the principal. If the realm qualifier is omitted then the default real is used. Must not be null. If name is null, an IllegalArgumentException is thrown.
     */
    public KerberosPrincipal(String name_) {
        this(name_, KRB_NT_PRINCIPAL);
    }

    /**
     * Constructs a KerberosPrincipal from the full principal name, where that name is of the form : component 1/component 2 .../component n@REALM.
     * @param name_ the full name of the principal. If the realm qualifier is omitted then the default real is used. Must not be null. If name is null, an IllegalArgumentException is thrown.
     * @param nameType the type of the principal name
     */
    public KerberosPrincipal(String name_, int nameType) {
        // parse the full-name
        String[] spName = getUserAndRealm(name_);
        // The text before the first "@" becomes a single PrincipalName string, any "/" included.
        String userName = spName[0];
        String realmName = spName[1];

        this.name = new PrincipalName(nameType, userName);
        this.realm = realmName;
    }

    /**
     * Here the name is given already parsed. The realm goes through the same fallback chain as a
     * parsed name.
     */
    KerberosPrincipal(final PrincipalName name_, final String realm_) {
        if (name_ == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        // set the realm name
        final String realmName = getRealm(realm_);
        // Only null is rejected here.
        if (realmName == null) {
            throw new IllegalArgumentException("realm is null and no default realm specified");
        }
        this.name = name_;
        this.realm = realmName;
    }

    /**
     * Returns a string representation of this principal.
     *
     * @return the name of this principal.
     */
    public String toString() {
        return name.toString() + "@" + realm;
    }

    /**
     * Returns the name of this principal.
     *
     * @return the name of this principal.
     */
    public String getName() {
        return name.toString() + "@" + realm;
    }

    /**
     * Returns the realm of this principal. Will never return null.
     *
     * @return the realm of this principal.
     */
    public String getRealm() {
        return realm;
    }

    /**
     * Returns the name type of this principal
     *
     * @return the name type of this principal
     */
    public int getNameType() {
        return name.nameType();
    }

    /**
     * Returns the principal name of this principal
     *
     * @return the principal name of this principal
     */
    public PrincipalName getPrincipalName() {
        return name;
    }

    /**
     * Compares the specified object with this principal for equality. Returns true if the given object is also a principal and the two KerberosPrincipal instances
     * are equal. More formally, two KerberosPrincipal instances are equal iff their full names (including realm) and their name types are equal.
     *
     * @param another the object to be compared.
     *
     * @return true if the specified object is equal to this principal.
     */
    public boolean equals(Object another) {
        boolean equal = false;
        if (another != null && another instanceof KerberosPrincipal) {
            KerberosPrincipal anotherKP = (KerberosPrincipal)another;
            // Name types must match too, so equal names with different types are unequal. hashCode
            // uses only the name, which keeps it consistent with equals.
            equal = getName().equals(anotherKP.getName()) && getNameType() == anotherKP.getNameType();
        }
        return equal;
    }

    /**
     * Returns a hashcode for this principal. Returns the hashcode of the principal name. ie. <code>getName().hashCode()</code>
     *
     * @return a hashCode() for this principal.
     */
    public int hashCode() {
        return getName().hashCode();
    }

    private String[] getUserAndRealm(String fullname) {
        String userName = null;
        String realmName = null;

        if (fullname == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        // obtain the user name and realm name
        int i = fullname.indexOf("@");
        if (i == -1) {
            // realm component is missing
            userName = fullname;
        } else {
            userName = fullname.substring(0, i);
            realmName = fullname.substring(i + 1);
        }

        // the user-name component of the full principal name cannot be empty/null
        if (userName.length() == 0) {
            // Rejects "@REALM" and "".
            throw new IllegalArgumentException("name \"" + fullname + "\"" + "does not contain a name part");
        }
        // at this point the realmName can either contain the realm or be null
        realmName = getRealm(realmName);
        // realm name cannot be null/empty at this point
        if (realmName == null || realmName.length() == 0) {
            // A default realm set to "" is also rejected here.
            throw new IllegalArgumentException("name \"" + fullname + "\"" + "does not contain a realm " + " and no default realm specified");
        }
        return new String[] {userName, realmName};
    }

    /**
     * Precedence: explicit realm, then jcsi.kerberos.realm, then java.security.krb5.realm, else
     * null. An explicit empty string counts as absent.
     */
    private String getRealm(String realm_) {
        String retVal = null;
        if (realm_ != null && realm_.length() > 0) {
            // realm name has been specified. just return that
            return realm_;
        }
        // check system property
        retVal = System.getProperty("jcsi.kerberos.realm");
        if (retVal != null) {
            return retVal;
        }
        // fall back to the standard Java Kerberos realm property
        retVal = System.getProperty("java.security.krb5.realm");
        if (retVal != null) {
            return retVal;
        }
        return retVal;
    }
}
