/*
 * Mutable bean tying one search result to its InstantSummary, labels, like count and position
 * index, with no logic beyond hasLabels.
 */
package org.zenmetec.instantsearch;

import com.atlassian.confluence.search.v2.SearchResult;

import java.util.Set;

public class SearchResultSummary {

    private SearchResult result;
    private InstantSummary summary;
    private Set<String> labels;
    private int numLikes;
    /**
     * Set by the caller; nothing here checks or derives it.
     */
    private int index;

    public SearchResult getResult() {
        return result;
    }

    public void setResult(SearchResult result) {
        this.result = result;
    }

    public InstantSummary getSummary() {
        return summary;
    }

    public void setSummary(InstantSummary summary) {
        this.summary = summary;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public void setNumLikes(int numLikes) {
        this.numLikes = numLikes;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * True only for a non-null, non-empty set, so the boxed result is never null.
     */
    public Boolean hasLabels() {
        if (labels != null && !labels.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public Set<String> getLabels() {
        return labels;
    }

    public void setLabels(Set<String> labels) {
        this.labels = labels;
    }

}
