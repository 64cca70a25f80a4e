// Stand-in for Confluence's date range of a search.
package com.atlassian.confluence.search.v2.query;

import java.util.Date;

public class DateRangeQuery {
    public static class DateRange {
        private final Date from;
        private final Date to;
        private final boolean includeFrom;
        private final boolean includeTo;

        public DateRange(Date from, Date to, boolean includeFrom, boolean includeTo) {
            this.from = from;
            this.to = to;
            this.includeFrom = includeFrom;
            this.includeTo = includeTo;
        }

        public boolean contains(Date date) {
            int fromOrder = from == null ? 1 : date.compareTo(from);
            int toOrder = to == null ? -1 : date.compareTo(to);
            return (fromOrder > 0 || (includeFrom && fromOrder == 0)) && (toOrder < 0 || (includeTo && toOrder == 0));
        }
    }
}
