/*
 * Sends requests straight to the tracking servlet and checks what it logs and answers: a click is
 * logged and redirected to its page, a POSTed search is logged without a page, the log downloads
 * as quoted CSV, links off the site are refused, and read-only mode logs nothing.
 */
package org.zenmetec.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.HostClient;

public class TrackingServletTest {
    private static final String TRACKING = "/plugins/servlet/instantsearch/tracking";
    private final HostClient client = new HostClient();

    /**
     * Declared so the throwing HostClient field initializer is allowed.
     */
    public TrackingServletTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        client.stop();
    }

    private String click(String userName, String searchDisplay) throws Exception {
        return client.get(TRACKING + "?searchlink=/s&searchdisplay=" + searchDisplay
                + "&pagelink=/display/DOC/Configuration&pageDisplay=Configuration&userName=" + userName + "&searchSourceSpace=DOC&searchSourcePage=1");
    }

    @Test
    public void recordsAClickAndRedirectsToThePage() throws Exception {
        // The * of conf* is not stored: the row holds conf.
        click("bob", "conf*");
        assertEquals(302, client.status);
        assertTrue(client.location.endsWith("/display/DOC/Configuration"));
        click("alice", "conf");

        List<String> rows = client.logRows();
        assertEquals(2, rows.size());
        // bob's row counts 2 once alice has made the same search to the same page, though she gets
        // her own row.
        assertTrue(rows.get(0).matches("bob,[^,]+,Configuration,/display/DOC/Configuration,conf,/s,DOC,2,.+"));
        assertTrue(rows.get(1).startsWith("alice,"));
    }

    @Test
    public void recordsASearchWithoutAClick() throws Exception {
        client.post(TRACKING, "searchlink=/s&searchdisplay=zzz&userName=bob&searchSourceSpace=DOC");
        client.post(TRACKING, "searchlink=/s&searchdisplay=zzz&userName=carol");

        List<String> rows = client.logRows();
        assertEquals(2, rows.size());
        // The missing page fields come out as null, and bob's row counts 2 alongside carol's zzz.
        assertTrue(rows.get(0).matches("bob,[^,]+,null,null,zzz,/s,DOC,2,.+"));
    }

    @Test
    public void downloadsTheLogAsCsv() throws Exception {
        click("bob", "conf");
        // %2C%22 is a comma and a double quote, so carol searched a,"b"; the CSV quotes that field
        // and doubles its inner quotes.
        click("carol", "a%2C%22b%22");
        String csv = client.get(TRACKING + "?CSVdownload=true");

        assertTrue(csv.startsWith("Username,SearchTime,PageDisplay,PageLink,SearchDisplay,SearchLink,SourceSpace,SearchCount,LastAccessTime\nbob,"));
        assertEquals(3, csv.split("\n").length);
        assertTrue(csv.contains(",Configuration,/display/DOC/Configuration,\"a,\"\"b\"\"\",/s,DOC,1,"));
    }

    @Test
    public void refusesExternalLinksAndSaysWhenThereIsNoLink() throws Exception {
        String answer = client.get(TRACKING + "?searchlink=/s&searchdisplay=x&pagelink=http://example.com/&userName=bob");
        assertEquals("Can not redirect to 'http://example.com/' from here", answer);
        assertEquals(null, client.location);
        // A protocol-relative redirect is refused just like the absolute pagelink.
        assertEquals("Can not redirect to '//example.com/' from here", client.get(TRACKING + "?redirect=//example.com/"));

        assertEquals("Error: No page to redirect to", client.get(TRACKING));
    }

    @Test
    public void recordsNothingInReadOnlyMode() throws Exception {
        client.host.accessModeService.setReadOnly(true);
        click("bob", "conf");
        client.post(TRACKING, "searchlink=/s&searchdisplay=zzz&userName=bob");

        assertTrue(client.logRows().isEmpty());
    }
}
