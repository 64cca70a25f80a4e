// Stand-in for Confluence's query for spaces: the spaces that carry one of the given team labels.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.labels.Label;

import java.util.List;

public class SpacesQuery {
    private final List<Label> labels;

    private SpacesQuery(List<Label> labels) {
        this.labels = labels;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    public static class Builder {
        private List<Label> labels;

        public Builder withLabels(List<Label> labels) {
            this.labels = labels;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(labels);
        }
    }
}
