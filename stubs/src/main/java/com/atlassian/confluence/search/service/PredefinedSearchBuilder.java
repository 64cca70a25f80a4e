// Stand-in for Confluence's builder of the site search.
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.ISearch;

public class PredefinedSearchBuilder {
    public ISearch buildSiteSearch(SearchQueryParameters parameters, int startOffset, int limit) {
        return new ISearch(parameters, startOffset, limit);
    }
}
