// Stand-in for Confluence's paged list of results.
package com.atlassian.confluence.core;

import java.util.List;

public class ListBuilder<T> {
    private final List<T> items;

    public ListBuilder(List<T> items) {
        this.items = items;
    }

    public List<T> getPage(int offset, int maxResults) {
        return items.subList(Math.min(offset, items.size()), Math.min(offset + maxResults, items.size()));
    }
}
