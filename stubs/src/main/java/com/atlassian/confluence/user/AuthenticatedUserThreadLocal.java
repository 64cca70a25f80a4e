// Stand-in for Confluence's signed-in user of the current request; the host sets it.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<ConfluenceUser>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    public static String getUsername() {
        return get() == null ? null : get().getName();
    }
}
