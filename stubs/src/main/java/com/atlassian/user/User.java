// Stand-in for Confluence's user.
package com.atlassian.user;

public interface User {
    String getName();
}
