package com.jalvovo.idm.sso.auth;

import com.jalvovo.idm.sso.directory.DirectoryException;

import java.util.List;

public class AdGroupMapper {
    public AdGroupMapper(FilterAuthContext context) {
    }

    public List getUsersList(String attribute, String pattern, int limit) throws DirectoryException {
        throw new UnsupportedOperationException("issue 6");
    }

    public List getGroupsList(String attribute, String pattern, int limit) throws DirectoryException {
        throw new UnsupportedOperationException("issue 6");
    }

    public String getUserDN(String realm, String name) throws DirectoryException {
        throw new UnsupportedOperationException("issue 6");
    }

    public List getTokenGroups(String dn) throws DirectoryException {
        throw new UnsupportedOperationException("issue 6");
    }
}
