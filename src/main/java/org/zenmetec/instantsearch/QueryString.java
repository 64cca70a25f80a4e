/*
 * Holds query text and a flag; while the flag is set, getQueryString and toString wrap the stored
 * text in double quotes, so foo becomes "foo", but setQueryString stores it unwrapped.
 */
package org.zenmetec.instantsearch;

public class QueryString {

    private String queryString;
    private boolean quoted;

    public QueryString(String query, boolean isQuoted) {
        this.queryString = query;
        this.quoted = isQuoted;
    }

    public String getQueryString() {
        if (!quoted) {
            return queryString;
        }
        return "\"" + queryString + "\"";
    }

    public boolean isQuoted() {
        return quoted;
    }

    public void setQueryString(String query) {
        this.queryString = query;
    }

    public void setQuoted(boolean isQuoted) {
        this.quoted = isQuoted;
    }

    @Override
    public String toString() {
        return this.getQueryString();
    }

}
