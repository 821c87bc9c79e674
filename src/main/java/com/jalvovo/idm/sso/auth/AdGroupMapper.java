package com.jalvovo.idm.sso.auth;

import com.jalvovo.idm.sso.directory.DirectoryException;
import com.jalvovo.idm.sso.directory.NameNotFoundException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Users and groups of Active Directory, read through JNDI under the base DC=... of a realm
 * (EXAMPLE.COM: DC=EXAMPLE,DC=COM). Each search opens its own connection.
 */
public class AdGroupMapper {
    private final String realm;
    private final Hashtable env = new Hashtable();

    public AdGroupMapper(FilterAuthContext context) {
        realm = context.getRealm();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, context.getAdUrl());
        env.put("java.naming.ldap.attributes.binary", "tokenGroups objectSid");
        // simple bind when a principal is given, else anonymous
        if (context.getAdPrincipal() != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, context.getAdPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, context.getAdPassword());
        }
    }

    public List getUsersList(String attribute, String pattern, int limit) throws DirectoryException {
        return list("user", attribute, pattern, limit);
    }

    public List getGroupsList(String attribute, String pattern, int limit) throws DirectoryException {
        return list("group", attribute, pattern, limit);
    }

    /**
     * @throws NameNotFoundException when no entry has the sAMAccountName
     */
    public String getUserDN(String realm, String name) throws DirectoryException {
        List dns = search(baseDN(realm), SearchControls.SUBTREE_SCOPE, "(sAMAccountName={0})",
                          new Object[] {name}, null, 0);
        if (dns.isEmpty()) {
            throw new NameNotFoundException("No entry " + name + " in " + realm);
        }
        return (String)dns.get(0);
    }

    /**
     * The groups of the entry's tokenGroups SIDs, as sAMAccountName@REALM.
     */
    public List getTokenGroups(String dn) throws DirectoryException {
        // AD computes tokenGroups only when the entry itself is read
        List sids = search(dn, SearchControls.OBJECT_SCOPE, "(objectClass=*)", null, "tokenGroups", 0);
        List groups = new ArrayList();
        if (sids.isEmpty()) {
            return groups;
        }
        // one search for all SIDs; JNDI writes each byte[] argument as \xx escapes
        StringBuffer filter = new StringBuffer("(|");
        for (int i = 0; i < sids.size(); i++) {
            filter.append("(objectSid={" + i + "})");
        }
        List names = search(baseDN(realm), SearchControls.SUBTREE_SCOPE, filter.append(")").toString(),
                            sids.toArray(), "sAMAccountName", 0);
        for (int i = 0; i < names.size(); i++) {
            groups.add(names.get(i) + "@" + realm);
        }
        return groups;
    }

    /**
     * Values of attribute for entries of objectClass whose attribute matches pattern. The pattern's
     * * wildcards stay wildcards; the parts between them are escaped by JNDI.
     */
    private List list(String objectClass, String attribute, String pattern, int limit)
        throws DirectoryException {
        String[] parts = pattern.split("\\*", -1);
        StringBuffer filter = new StringBuffer("(&(objectClass=" + objectClass + ")(" + attribute + "=");
        for (int i = 0; i < parts.length; i++) {
            filter.append(i == 0 ? "{0}" : "*{" + i + "}");
        }
        return search(baseDN(realm), SearchControls.SUBTREE_SCOPE, filter.append("))").toString(), parts,
                      attribute, limit);
    }

    /**
     * All values of attribute (the DN when null) of the entries found, from at most limit entries
     * (0: no limit).
     */
    private List search(String base, int scope, String filter, Object[] args, String attribute, int limit)
        throws DirectoryException {
        List values = new ArrayList();
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(scope);
                controls.setCountLimit(limit);
                controls.setReturningAttributes(attribute == null ? new String[0] : new String[] {attribute});
                // an LdapName, since a string name would be parsed as a composite name
                NamingEnumeration results = ctx.search(new LdapName(base), filter, args, controls);
                try {
                    while (results.hasMore()) {
                        SearchResult result = (SearchResult)results.next();
                        if (attribute == null) {
                            values.add(result.getNameInNamespace());
                        } else {
                            Attribute a = result.getAttributes().get(attribute);
                            for (int i = 0; a != null && i < a.size(); i++) {
                                values.add(a.get(i));
                            }
                        }
                    }
                } catch (SizeLimitExceededException e) {
                    // the limit is reached: the list ends here
                }
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new DirectoryException("Search " + filter + " under " + base + " failed", e);
        }
        return values;
    }

    private static String baseDN(String realm) {
        return "DC=" + realm.replaceAll("\\.", ",DC=");
    }
}
