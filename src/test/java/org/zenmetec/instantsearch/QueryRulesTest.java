/*
 * Calls InstantSearchAction's parsing methods directly on an action built with all six constructor
 * arguments null, covering query widening, quote splitting, label and title-filter parsing, the
 * result limit and excerpts. Each check makes a fresh action, since parsed labels, filters and the
 * limit stay on it.
 */
package org.zenmetec.instantsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class QueryRulesTest {
    private InstantSearchAction action() {
        return new InstantSearchAction(null, null, null, null, null, null);
    }

    @Test
    public void mangleQueryWidensTheLastUnquotedTerm() {
        // The last unquoted term is tried with a trailing * and ORed with the query as typed; the
        // unclosed parenthesis is kept.
        assertEquals("(foo (bar*)) OR (foo (bar))", action().mangleQuery("foo (bar"));
        assertEquals("(foo*) OR (foo)", action().mangleQuery(" foo "));
        // A quoted last term leaves the query unchanged.
        assertEquals("a \"b c\"", action().mangleQuery("a \"b c\""));
    }

    @Test
    public void handleQuotesSplitsQuotedAndUnquotedTokens() {
        ArrayList<QueryString> tokens = action().handleQuotes("a \"b c\" d");
        assertEquals("[a, \"b c\", d]", tokens.toString());
        assertTrue(tokens.get(1).isQuoted());

        ArrayList<QueryString> unclosed = action().handleQuotes("a \"b");
        assertEquals(1, unclosed.size());
        assertEquals(false, unclosed.get(0).isQuoted());
        // A * after a closing quote is dropped.
        assertEquals("[a, \"b\"]", action().handleQuotes("a \"b\"*").toString());
    }

    @Test
    public void processLabelSortsLabelsIntoRequiredIncludedAndExcluded() {
        InstantSearchAction action = action();
        // Labels split on commas and spaces and are lower-cased; the + puts foo into both the
        // required and the included set.
        action.processLabel("+Foo,-bar baz");

        assertEquals(new HashSet<>(Arrays.asList("foo")), action.getRequiredLabels());
        assertEquals(new HashSet<>(Arrays.asList("foo", "baz")), action.getIncludeLabels());
        assertEquals(new HashSet<>(Arrays.asList("bar")), action.getExcludeLabels());
    }

    @Test
    public void processFilterKeepsCaseAndSpacesAndClearsEachCall() {
        InstantSearchAction action = action();
        action.processFilter("Old");
        // Old, included by the first call, is no longer among the included filters, so each call
        // starts from empty sets.
        action.processFilter("+Getting Started, Guide ,-Old");

        assertEquals(new HashSet<>(Arrays.asList("Getting Started")), action.getRequiredFilters());
        assertEquals(new HashSet<>(Arrays.asList("Guide")), action.getIncludeFilters());
        assertEquals(new HashSet<>(Arrays.asList("Old")), action.getExcludeFilters());
    }

    @Test
    public void getLimitValueDefaultsAndCaps() {
        // 200 is capped at 50; a non-number and null both give 10.
        for (String[] limit : new String[][]{{"5", "5"}, {"200", "50"}, {"many", "10"}, {null, "10"}}) {
            InstantSearchAction action = action();
            action.setLimit(limit[0]);
            assertEquals(Integer.valueOf(limit[1]), action.getLimitValue());
        }
    }

    @Test
    public void getExcerptContentNeedsADisplayPathOfFourParts() {
        assertEquals("", action().getExcerptContent("/display/DOC"));
        assertEquals("one ... two", action().getExcerptContent("{excerpt}one{excerpt} x {excerpt}two{excerpt}"));
    }
}
