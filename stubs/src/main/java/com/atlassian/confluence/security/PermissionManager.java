// Stand-in for Confluence's permission checks: the users marked admin in the content file administer the site.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.Set;

public class PermissionManager {
    public static final Object TARGET_APPLICATION = new Object();

    private final Set<String> admins;

    public PermissionManager(Set<String> admins) {
        this.admins = admins;
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        // A null user throws here, unlike Confluence, which takes null as the anonymous user.
        return permission == Permission.ADMINISTER && target == TARGET_APPLICATION && admins.contains(user.getName());
    }
}
