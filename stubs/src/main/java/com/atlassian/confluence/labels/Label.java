// Stand-in for Confluence's label: global, or a user's personal label written ~owner:name.
package com.atlassian.confluence.labels;

public class Label {
    private final String name;
    private final String owner;

    public Label(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return owner == null ? name : "~" + owner + ":" + name;
    }
}
