/*
 * Adapts directory lookups and Kerberos password checks to WebSphere's custom user registry
 * contract. initialize builds a TaiAuthenticator from the supplied properties and takes from its
 * auth context a group mapper, a name-and-realm factory and the Kerberos config, which every later
 * call shares, so initialize must run before any other method. Incoming names pass through getFQN.
 * Unique ids, security names and display names are all the string form of the resolved name.
 * Passwords are checked by requesting a ticket granting ticket, and user searches, group searches
 * and group membership go to the mapper. Directory and name-resolution failures are logged and
 * rethrown as CustomRegistryException, except a name not found in isValid, which yields false.
 */
package com.cydara.vsj.websphere.registry;

import com.fenlalix.security.kerberos.Config;
import com.fenlalix.security.kerberos.KDCOptions;
import com.fenlalix.security.kerberos.Kerberos;
import com.fenlalix.security.kerberos.KerberosConfigException;
import com.fenlalix.security.kerberos.KerberosContext;
import com.fenlalix.security.kerberos.KerberosException;
import com.fenlalix.security.kerberos.KerberosPassword;
import com.fenlalix.security.kerberos.PrincipalName;
import com.fenlalix.security.util.Utf8;
import com.fenlalix.security.util.licensing.InvalidLicense;
import com.fenlalix.security.util.licensing.LicenseValidator;
import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.cred.WSCredential;
import com.cydara.vsj.websphere.tai.TaiAuthenticator;
import com.jalvovo.idm.sso.SsoException;
import com.jalvovo.idm.sso.auth.AdGroupMapper;
import com.jalvovo.idm.sso.auth.FilterAuthContext;
import com.jalvovo.idm.sso.directory.DirectoryException;
import com.jalvovo.idm.sso.directory.NameNotFoundException;
import com.jalvovo.idm.sso.util.NameAndRealm;
import com.jalvovo.idm.sso.util.NameAndRealmFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of the WebSphere UserRegistry interface backed by the
 * directory and Kerberos configuration of a TaiAuthenticator. Passwords are
 * checked by requesting a Kerberos ticket granting ticket. Certificate
 * mapping, listing the users of a group and credential creation are not
 * supported.
 * 
 */
public class VsjUserRegistry implements UserRegistry {
    /**
     * Each interface method logs its arguments at debug level; checkPassword logs only the user
     * name, never the password.
     */
    private static final Log LOG = LogFactory.getLog(VsjUserRegistry.class);
    /**
     * Realm reported by getRealm when the idm.websphereRealm property is absent.
     */
    private static final String DEFAULT_WEBSPHERE_REALM = "VSJ";
    /**
     * Property keys read once in initialize; each has a fallback applied there when the key is
     * missing.
     */
    private static final String WEBSPHERE_REALM = "idm.websphereRealm";
    private static final String USER_LIST_ATTRIBUTE = "idm.ad.userListAttribute";
    private static final String GROUP_LIST_ATTRIBUTE = "idm.ad.groupListAttribute";
    
    /**
     * Built from the authenticator's auth context and shared by the search, group and validity
     * lookups; null until initialize completes.
     */
    private AdGroupMapper mapper;
    /**
     * Seeded with the auth context's realm; getFQN is its only user.
     */
    private NameAndRealmFactory narFactory;
    /**
     * Kerberos configuration reused for the KerberosContext built on every password check.
     */
    private Config kerberosConfig;
    private String webSphereRealm;
    private String userListAttr;
    private String groupListAttr;
    
    
    /**
     * Fields are assigned only after the authenticator initializes successfully, so a failure here
     * leaves the registry unusable rather than half-configured with new values.
     */
    public void initialize(Properties props) throws CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.initialize(): " + props);
        
        TaiAuthenticator authenticator = null;
        
        try {
            // The license check runs before the authenticator is created, so an InvalidLicense
            // skips authenticator setup entirely and surfaces as a CustomRegistryException.
            LicenseValidator.check("vsj.websphere");
            authenticator = new TaiAuthenticator();
            authenticator.init(props);
        } catch (ServletException e) {
            String message = "Error initializing TaiAuthenticator";
            LOG.error(message, e);
            throw new CustomRegistryException(message, e);
        } catch (InvalidLicense err) {
            String msg = "VSJ CUR initialization failure: ";
            LOG.error(msg, err);
            throw new CustomRegistryException(msg, err);
        }
                
        // authenticator cannot be null here because both catch blocks rethrow.
        FilterAuthContext context = authenticator.getAuthCtx();
        mapper = new AdGroupMapper(context);
        narFactory = new NameAndRealmFactory(context.getRealm());
        kerberosConfig = context.getKerberos().getContext().getConfig();
        
        // Only a missing key selects the default; any value present, including an empty one, is
        // kept as given.
        webSphereRealm = props.getProperty(WEBSPHERE_REALM);
        if (webSphereRealm == null) {
            webSphereRealm = DEFAULT_WEBSPHERE_REALM;
        }
        // Attribute passed to the mapper when listing users; falls back to sAMAccountName.
        userListAttr = props.getProperty(USER_LIST_ATTRIBUTE);
        if (userListAttr == null) {
            userListAttr = "sAMAccountName";
        }
        // Attribute passed to the mapper when listing groups; falls back to cn.
        groupListAttr = props.getProperty(GROUP_LIST_ATTRIBUTE);
        if (groupListAttr == null) {
            groupListAttr = "cn";
        }
    }
    

    /**
     * Resolves the name to a name and realm, builds a Kerberos context for that principal, and
     * asks the KDC for a ticket granting ticket with the given password; reaching the return means
     * the password was accepted.
     */
    public String checkPassword(String userSecurityName, String password)
    throws PasswordCheckFailedException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.checkPassword(): " + userSecurityName);
        
        try {
            NameAndRealm fqn = getFQN(userSecurityName);
            PrincipalName principal = new PrincipalName(fqn.getName());
            // The realm comes from the resolved name, not from webSphereRealm, so users in
            // different Kerberos realms are checked against their own realm.
            KerberosContext kCtx = new KerberosContext(fqn.getRealm(),
                    principal, kerberosConfig);

            // Test authentication
            Kerberos kerberos = Kerberos.getInstance(kCtx);
            // The password is encoded as UTF-8 bytes before being handed to Kerberos.
            KerberosPassword kerbPass = new KerberosPassword(
                    Utf8.stringToBytes(password));
            KDCOptions options = new KDCOptions();
            // No client addresses and null optional arguments are sent; the returned ticket is
            // discarded because only the absence of an exception matters.
            InetAddress addrs[] = new InetAddress[0];
            kerberos.requestTicketGrantingTicket(kerbPass, options, null,
                    null, addrs, null);
        } catch (KerberosConfigException e) {
            String message = "Error checking password for user: " + userSecurityName;
            LOG.error(message, e);
            throw new CustomRegistryException(message, e);
        } catch (KerberosException e) {
            String message = "Error checking password for user: " + userSecurityName;
            LOG.error(message, e);
            throw new PasswordCheckFailedException(message, e);
        } catch (IOException e) {
            String message = "Error checking password for user: " + userSecurityName;
            LOG.error(message, e);
            throw new PasswordCheckFailedException(message, e);
        }
        
        // Returns the caller's name unchanged, not the resolved fully qualified form.
        return userSecurityName;
    }
    

    public String mapCertificate(X509Certificate[] cert)
    throws CertificateMapNotSupportedException,
    CertificateMapFailedException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.mapCertificate(): " + cert);
        // Always throws, so certificate login cannot be mapped to a user through this registry.
        throw new CertificateMapNotSupportedException();
    }
    

    public String getRealm() throws CustomRegistryException, RemoteException {
        LOG.debug("VsjUserRegistry.getRealm()");
        return webSphereRealm;
    }
    

    public Result getUsers(String pattern, int limit)
    throws CustomRegistryException, RemoteException {
        LOG.debug("VsjUserRegistry.getUsers(): " + pattern + ", " + limit);
        
        try {
            Result result = new Result();
            // pattern and limit go to the mapper unchanged; the attribute searched comes from
            // userListAttr.
            result.setList(mapper.getUsersList(userListAttr, pattern, limit));
            return result;
        } catch (DirectoryException e) {
            String message = "Error finding entries matching pattern: " + pattern;
            LOG.error(message, e);
            throw new CustomRegistryException(message, e);
        }
    }
    

    public String getUserDisplayName(String userSecurityName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getUserDisplayName(): " + userSecurityName);
        // The display name is the same string as the unique id.
        return getDisplayName(userSecurityName);
    }
    

    public String getUniqueUserId(String userSecurityName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getUniqueUserId(): " + userSecurityName);
        return getUniqueId(userSecurityName);
    }
    

    public String getUserSecurityName(String uniqueUserId)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getUserSecurityName(): " + uniqueUserId);
        return getSecurityName(uniqueUserId);
    }
    

    public boolean isValidUser(String userSecurityName)
    throws CustomRegistryException, RemoteException {
        LOG.debug("VsjUserRegistry.isValidUser(): " + userSecurityName);
        return isValid(userSecurityName);
    }
    

    public Result getGroups(String pattern, int limit)
    throws CustomRegistryException, RemoteException {
        LOG.debug("VsjUserRegistry.getGroups(): " + pattern + ", " + limit);
        
        try {
            Result result = new Result();
            // Same flow as getUsers, but searched on groupListAttr.
            result.setList(mapper.getGroupsList(groupListAttr, pattern, limit));
            return result;
        } catch (DirectoryException e) {
            String message = "Error finding entries matching pattern: " + pattern;
            LOG.error(message, e);
            throw new CustomRegistryException(message, e);
        }
    }
    

    public String getGroupDisplayName(String groupSecurityName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getGroupDisplayName(): " + groupSecurityName);
        return getDisplayName(groupSecurityName);
    }
    

    public String getUniqueGroupId(String groupSecurityName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getUniqueGroupId(): " + groupSecurityName);
        return getUniqueId(groupSecurityName);
    }
    

    public List getUniqueGroupIds(String uniqueUserId)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getUniqueGroupIds(): " + uniqueUserId);
        
        try {
            // The unique id is parsed back through getFQN, so ids produced by getUniqueUserId are
            // expected as input; the user's DN is found in the resolved realm and its token groups
            // are returned as the group id list.
            NameAndRealm fqn = getFQN(uniqueUserId);
            String dn = mapper.getUserDN(fqn.getRealm(), fqn.getName());
            List groups = mapper.getTokenGroups(dn);
            LOG.debug("Groups found for " + uniqueUserId + ": " + groups);
            return groups;
        } catch (DirectoryException e) {
            String message = "Error getting groups for user: " + uniqueUserId;
            LOG.error(message, e);
            throw new CustomRegistryException(message, e);
        } catch (SsoException e) {
            String message = "Error getting groups for user: " + uniqueUserId;
            LOG.error(message, e);
            throw new CustomRegistryException(message, e);
        }
    }
    

    public String getGroupSecurityName(String uniqueGroupId)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getGroupSecurityName(): " + uniqueGroupId);
        return getSecurityName(uniqueGroupId);
    }
    

    public boolean isValidGroup(String groupSecurityName)
    throws CustomRegistryException, RemoteException {
        LOG.debug("VsjUserRegistry.isValidGroup(): " + groupSecurityName);
        return isValid(groupSecurityName);
    }
    

    public List getGroupsForUser(String userSecurityName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        LOG.debug("VsjUserRegistry.getGroupsForUser(): " + userSecurityName);

        // The user name is resolved once to build the unique id and again inside
        // getUniqueGroupIds.
        return getUniqueGroupIds(getUniqueUserId(userSecurityName));
    }
    

    public Result getUsersForGroup(String groupSecurityName, int limit)
    throws NotImplementedException, EntryNotFoundException,
    CustomRegistryException, RemoteException {
        LOG.debug("VsjUserRegistry.getUsersForGroup(): " + groupSecurityName + ", " + limit);
        // Always throws, regardless of the group name or limit.
        throw new NotImplementedException();
    }
    

    public WSCredential createCredential(String userSecurityName)
    throws NotImplementedException, EntryNotFoundException,
    CustomRegistryException, RemoteException {
        LOG.debug("VsjUserRegistry.createCredential(): " + userSecurityName);
        // Returns null without any lookup.
        return null;
    }
    
    
    /**
     * Single conversion point from a caller's name to a name and realm; a resolution failure is
     * logged and wrapped so callers see only CustomRegistryException.
     */
    private NameAndRealm getFQN(String name)
    throws CustomRegistryException {
        try {
            return narFactory.getNameAndRealm(name);
        } catch (SsoException e) {
            String message = "Error getting fully qualified name for: " + name;
            LOG.error(message, e);
            throw new CustomRegistryException(message, e);
        }
    }
    
    
    private String getDisplayName(String securityName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        // Delegates to getUniqueId, so display names and unique ids are always identical.
        return getUniqueId(securityName);
    }
    
    
    private String getUniqueId(String securityName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        // getUniqueId and getSecurityName run the same expression, so both return the same string
        // for the same input.
        return getFQN(securityName).toString();
    }
    
    
    private String getSecurityName(String uniqueName)
    throws EntryNotFoundException, CustomRegistryException,
    RemoteException {
        return getFQN(uniqueName).toString();
    }

    
    /**
     * Shared by isValidUser and isValidGroup; in both cases existence is tested by looking up a
     * user DN in the resolved realm.
     */
    public boolean isValid(String securityName)
    throws CustomRegistryException, RemoteException {
        try {
            NameAndRealm fqn = getFQN(securityName);
            mapper.getUserDN(fqn.getRealm(), fqn.getName());
            return true;
        } catch (NameNotFoundException e) {
            return false;
        } catch (DirectoryException e) {
            String message = "Invalid entry: " + securityName;
            LOG.error(message, e);
            throw new CustomRegistryException(e);
        }
    }
}
