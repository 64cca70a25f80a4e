/*
 * Runs the instant search action over HTTP against the sample content plus one extra page, and
 * checks the answer: highlighting, breadcrumbs, excerpts, likes, pruning by space, type,
 * contributor, label, title and likes, sorting, hiding text, error answers and hiding the excerpt.
 * Tests read either the whole HTML through search or only the ordered hit titles through titles.
 * JUnit makes a new instance, and so a new host, for each test, and stop shuts it down afterwards.
 */
package org.zenmetec.instantsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import standin.HostClient;

public class InstantSearchActionTest {
    /**
     * The extra page has zebra between two instantsearch-exclude spans holding the word hidden;
     * the zebra test checks that only the word outside them is found.
     */
    private final HostClient client = new HostClient("page\tDOC\tZoo\t-\t-\t0\talice\t2026-12-01\t"
            + "<instantsearch-exclude>hidden one</instantsearch-exclude> zebra <instantsearch-exclude>hidden two</instantsearch-exclude> end");

    /**
     * Needed because the field initializer throws Exception, and Java allows that only when an
     * explicit constructor declares it.
     */
    public InstantSearchActionTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        client.stop();
    }

    private String search(String parameters) throws Exception {
        // Parameters arrive already URL-encoded: %2B is +, %3E is >, %3C is <, %28 is (, while a
        // bare + decodes to a space, which is how the blank-query test sends an empty query.
        return client.get("/plugins/instantsearch/instantsearch.action?" + parameters);
    }

    /** The titles of the hits, in their order. */
    private List<String> titles(String parameters) throws Exception {
        List<String> titles = new ArrayList<>();
        // Takes the text of each anchor that directly follows <li>, so other links are not
        // counted; find walks them in page order.
        Matcher title = Pattern.compile("<li><a href=\"[^\"]*\">([^<]*)</a>").matcher(search(parameters));
        while (title.find()) {
            titles.add(title.group(1));
        }
        return titles;
    }

    @Test
    public void findsHighlightedHits() throws Exception {
        String hits = search("queryString=config&showSpaceKey=true&showBreadCrumbs=true&showLikes=true");

        assertTrue(hits.contains("<a href=\"/display/DOC/Configuration\">Configuration</a>"));
        // Only the matched prefix is wrapped, and it keeps the page's capital C though the query
        // was lower case.
        assertTrue(hits.contains("<strong>Config</strong>ure the search index"));
        // The parent title comes before Home, joined by an escaped <.
        assertTrue(hits.contains("<div class=\"instantsearch-breadcrumbs\">Getting Started &lt; Home</div>"));
        assertTrue(hits.contains("<div class=\"instantsearch-excerpt\">How to install and configure the product.</div>"));
        assertTrue(hits.contains("8 likes"));
        assertEquals(4, titles("queryString=config").size());
        assertEquals(1, titles("queryString=config&spaceKey=TEAM").size());
        assertEquals("[Release Notes]", titles("queryString=install&type=blogpost").toString());
        assertEquals("[Installation Guide, Release Notes, Bob Home]", titles("queryString=install&contributor=bob").toString());
    }

    @Test
    public void prunesByLabel() throws Exception {
        assertEquals("[Installation Guide, Getting Started]", titles("queryString=install&label=guide").toString());
        // The + makes guide required and the - drops pages labelled intro, so Getting Started,
        // found by the plain guide query, goes.
        assertEquals("[Installation Guide]", titles("queryString=install&label=%2Bguide,-intro").toString());
        // A personal label counts only for its owner: bob gets the hit, alice gets none.
        assertEquals("[Installation Guide]", titles("queryString=install&label=~bob:todo&os_username=bob").toString());
        assertEquals("[]", titles("queryString=install&label=~bob:todo&os_username=alice").toString());
    }

    @Test
    public void prunesByTitleFilter() throws Exception {
        assertEquals("[Installation Guide]", titles("queryString=install&filter=%2BGuide").toString());
        assertEquals("[Installation Guide, Release Notes]", titles("queryString=install&filter=Installation,Release").toString());
        assertFalse(titles("queryString=install&filter=-Installation").contains("Installation Guide"));
    }

    @Test
    public void filtersAndSortsByLikes() throws Exception {
        assertEquals("[Getting Started]", titles("queryString=install&likesFilter=%3E2").toString());
        assertEquals("[Installation Guide, Release Notes, Bob Home]", titles("queryString=install&likesFilter=%3C3").toString());
        assertEquals("[Team Home, Installation Guide, Getting Started, Configuration]", titles("queryString=config&sortLikes=asc").toString());
        assertEquals("[Configuration, Getting Started, Installation Guide, Team Home]", titles("queryString=config&sortLikes=desc").toString());
    }

    @Test
    public void hidesAndReplacesText() throws Exception {
        // hideText splits on _,_, so server and connection are both hidden, and replaceText gives
        // the word put in place of server.
        String hits = search("queryString=database&hideText=server_,_connection&replaceText=machine");

        assertTrue(hits.contains("Install the machine, then configure the <strong>database</strong>"));
        assertFalse(hits.contains("connection"));
        // Without replaceText the hidden word is simply removed, leaving "the ,".
        assertTrue(search("queryString=database&hideText=server").contains("Install the , then configure the <strong>database</strong>"));
    }

    @Test
    public void answersBlankBadPeriodAndInvalidQueries() throws Exception {
        assertTrue(search("queryString=+").contains("No results found."));

        assertTrue(search("queryString=install&lastModified=soon").contains("The period 'soon' is not valid"));
        assertEquals(500, client.status);

        assertTrue(search("queryString=(install%20AND").contains("instantsearch-invalid"));
    }

    @Test
    public void highlightsTheQueryWordsAsTypedAndLeavesExcludedTextOut() throws Exception {
        // The stray opening parenthesis does not stop the four install hits from being found.
        assertEquals("[Installation Guide, Getting Started, Release Notes, Bob Home]", titles("queryString=%28install").toString());
        assertFalse(search("queryString=install%20%20database").contains("<strong></strong>"));
        // With a wildcard the whole word is highlighted, not just the typed prefix as with config.
        assertTrue(search("queryString=conf*").contains("<strong>Configure</strong> the search index"));

        String hits = search("queryString=zebra");
        assertTrue(hits.contains("<strong>zebra</strong>"));
        assertFalse(hits.contains("hidden"));
    }

    @Test
    public void hidesTheExcerptWhenAsked() throws Exception {
        assertFalse(search("queryString=unpack&hideExcerptMacro=true").contains("instantsearch-excerpt"));
    }
}
