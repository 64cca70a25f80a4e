// Stand-in for Confluence's stored object, known by its id.
package com.atlassian.core.bean;

public class EntityObject {
    private final long id;

    public EntityObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
