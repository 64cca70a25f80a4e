// Stand-in for Confluence's user: a user of the host's content file.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class ConfluenceUser implements User {
    private final String name;

    public ConfluenceUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
