// Stand-in for Confluence's rendering of one page: the page whose macros run.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private final Page page;

    public PageContext(Page page) {
        this.page = page;
    }

    public ContentEntityObject getEntity() {
        return page;
    }

    public String getSpaceKey() {
        return page.getSpace().getKey();
    }

    public String getPageTitle() {
        return page.getTitle();
    }
}
