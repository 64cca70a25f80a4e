// Stand-in for Confluence's search hit: a page or blog post of the host's content file.
package com.atlassian.confluence.search.v2;

import bucket.core.persistence.hibernate.HibernateHandle;
import com.atlassian.bonnie.Handle;
import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchResult {
    private final Page page;
    private final Handle handle;

    public SearchResult(Page page) {
        this.page = page;
        this.handle = new HibernateHandle(page.getId());
    }

    public Handle getHandle() {
        return handle;
    }

    public String getType() {
        return page.getType();
    }

    public String getDisplayTitle() {
        return page.getTitle();
    }

    public String getUrlPath() {
        return page.getUrlPath();
    }

    public String getSpaceKey() {
        return page.getSpace().getKey();
    }

    public String getContent() {
        return page.getBodyAsString();
    }

    public String getCreator() {
        return page.getCreator();
    }

    /** The content file gives a page one date, for its creation and its last change. */
    public Date getCreationDate() {
        return page.getLastModificationDate();
    }

    public Date getLastModificationDate() {
        return page.getLastModificationDate();
    }

    /** The stored field: "labelText" holds the global labels, separated by spaces. */
    public String getField(String name) {
        return "labelText".equals(name) ? String.join(" ", labels(false)) : null;
    }

    public List<String> getPersonalLabels() {
        return labels(true);
    }

    private List<String> labels(boolean personal) {
        List<String> labels = new ArrayList<String>();
        for (String label : page.getLabels()) {
            if (label.startsWith("~") == personal) {
                labels.add(label);
            }
        }
        return labels;
    }
}
