// Stand-in for Confluence's prepared search: its parameters and the slice of hits asked for.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.service.SearchQueryParameters;

public class ISearch {
    private final SearchQueryParameters parameters;
    private final int startOffset;
    private final int limit;

    public ISearch(SearchQueryParameters parameters, int startOffset, int limit) {
        this.parameters = parameters;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQueryParameters getParameters() {
        return parameters;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLimit() {
        return limit;
    }
}
