// Stand-in for Confluence's content object.
package com.atlassian.confluence.core;

import com.atlassian.core.bean.EntityObject;

public class ContentEntityObject extends EntityObject {
    public ContentEntityObject(long id) {
        super(id);
    }

    public String getIdAsString() {
        return String.valueOf(getId());
    }
}
