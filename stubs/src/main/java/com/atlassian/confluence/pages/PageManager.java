// Stand-in for Confluence's page store: the pages and blog posts of the host's content file. getPage finds pages only.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PageManager {
    private final List<Page> pages;

    public PageManager(List<Page> pages) {
        this.pages = pages;
    }

    public List<Page> getAllPages() {
        return pages;
    }

    public Page getPage(String spaceKey, String title) {
        for (Page page : pages) {
            if ("page".equals(page.getType()) && page.getSpace().getKey().equals(spaceKey) && page.getTitle().equals(title)) {
                return page;
            }
        }
        return null;
    }

    public List<Page> getPages(Collection<Long> ids) {
        List<Page> found = new ArrayList<Page>();
        for (Page page : pages) {
            if (ids.contains(page.getId())) {
                found.add(page);
            }
        }
        return found;
    }
}
