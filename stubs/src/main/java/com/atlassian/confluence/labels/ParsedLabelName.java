// Stand-in for Confluence's parsed label text.
package com.atlassian.confluence.labels;

import com.atlassian.user.User;

public class ParsedLabelName {
    private final String name;
    private final String owner;

    public ParsedLabelName(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public Label toLabel(User user) {
        return new Label(name, owner);
    }
}
