package org.zenmetec.instantsearch;

import java.util.ArrayList;
import java.util.List;

/**
 * The highlighted fragments of one search hit, and the titles of the pages above it.
 */
public class InstantSummary {

    private final List<String> fragments = new ArrayList<String>();
    private List<String> breadcrumbs = new ArrayList<String>();

    public void addFragment(String fragment) {
        fragments.add(fragment);
    }

    /**
     * The live list, not a copy: changing it changes this summary.
     */
    public List<String> getFragments() {
        return fragments;
    }

    public List<String> getBreadcrumbs() {
        return breadcrumbs;
    }

    /**
     * Stores the given list itself, null included.
     */
    public void setBreadcrumbs(List<String> breadcrumbs) {
        this.breadcrumbs = breadcrumbs;
    }
}
