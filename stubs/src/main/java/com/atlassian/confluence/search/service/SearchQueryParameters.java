// Stand-in for Confluence's parameters of a site search.
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.query.DateRangeQuery;

import java.util.Collections;
import java.util.Set;

public class SearchQueryParameters {
    private String query;
    private Set<String> spaceKeys;
    private Set<ContentTypeEnum> contentTypes;
    private DateRangeQuery.DateRange lastModified;
    private String contributor;
    private SpaceCategoryEnum category;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Set<String> getSpaceKeys() {
        return spaceKeys;
    }

    public void setSpaceKeys(Set<String> spaceKeys) {
        this.spaceKeys = spaceKeys;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKeys = spaceKey == null ? null : Collections.singleton(spaceKey);
    }

    public Set<ContentTypeEnum> getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(Set<ContentTypeEnum> contentTypes) {
        this.contentTypes = contentTypes;
    }

    public DateRangeQuery.DateRange getLastModified() {
        return lastModified;
    }

    public void setLastModified(DateRangeQuery.DateRange lastModified) {
        this.lastModified = lastModified;
    }

    public String getContributor() {
        return contributor;
    }

    public void setContributor(String contributor) {
        this.contributor = contributor;
    }

    public SpaceCategoryEnum getCategory() {
        return category;
    }

    public void setCategory(SpaceCategoryEnum category) {
        this.category = category;
    }
}
