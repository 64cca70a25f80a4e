/*
 * Fills the search log with five rows through the tracking servlet, then checks the report pages:
 * the log macro and track-log page, logtable.action's sorting, space filter, paging and per-user
 * table, and who may reset the whole log, reset their own searches or delete one row, including in
 * read-only mode. The log is read back through HostClient.logRows.
 */
package org.zenmetec.instantsearch.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import standin.HostClient;

public class SearchLogTest {
    private static final String TRACKING = "/plugins/servlet/instantsearch/tracking";
    private static final String TABLE = "/plugins/instantsearch/logtable.action?";
    private final HostClient client = new HostClient();

    /** Rows 1 to 5 of the log: bob and alice found Configuration by "conf", alice found Installation Guide from TEAM, bob and carol found nothing. */
    public SearchLogTest() throws Exception {
        // Clicks are sent by GET with a pagelink; the two POSTed searches carry no page and are
        // the ones the failed table lists. Row ids follow this order, from 1.
        client.get(TRACKING + "?searchlink=/s&searchdisplay=conf&pagelink=/display/DOC/Configuration&pageDisplay=Configuration&userName=bob&searchSourceSpace=DOC");
        client.get(TRACKING + "?searchlink=/s&searchdisplay=conf&pagelink=/display/DOC/Configuration&pageDisplay=Configuration&userName=alice&searchSourceSpace=DOC");
        client.get(TRACKING + "?searchlink=/s&searchdisplay=inst&pagelink=/display/DOC/Installation+Guide&pageDisplay=Installation+Guide&userName=alice&searchSourceSpace=TEAM");
        client.post(TRACKING, "searchlink=/s&searchdisplay=zzz&userName=bob&searchSourceSpace=DOC");
        client.post(TRACKING, "searchlink=/s&searchdisplay=yyy&userName=carol&searchSourceSpace=TEAM");
    }

    @After
    public void stop() throws Exception {
        client.stop();
    }

    @Test
    public void logMacroShowsTheLogReport() throws Exception {
        String page = client.get("/display/DOC/Search+Log");

        // The macro's popular table loads from this URL, with rowCount and spaceKey empty.
        assertTrue(page.contains("data-src=\"/plugins/instantsearch/logtable.action?tableType=popular&rowCount=&spaceKey=&lineItemDelete=true\""));
        assertTrue(page.contains("tableType=failed"));
        assertTrue(page.contains("tableType=user"));
        assertTrue(page.contains(">Reset my searches</a>"));
        assertTrue(page.contains("href=\"/plugins/servlet/instantsearch/tracking?CSVdownload=true\""));
    }

    @Test
    public void trackLogPageShowsTheTablesOfTheSite() throws Exception {
        String page = client.get("/plugins/instantsearch/tracklog.action");

        assertTrue(page.contains("<h1>Search log</h1>"));
        assertTrue(page.contains("tableType=popular&rowCount=&spaceKey=&"));
    }

    @Test
    public void tablesPageSortAndFilterBySpace() throws Exception {
        String popular = client.get(TABLE + "tableType=popular");
        assertTrue(popular.indexOf("<td>conf</td>") < popular.indexOf("<td>inst</td>"));
        // Configuration was found twice by conf, so its row shows count 2 and sorts above inst,
        // found once.
        assertTrue(popular.contains("<td><a href=\"/display/DOC/Configuration\">Configuration</a></td><td>2</td><td>DOC</td>"));

        String team = client.get(TABLE + "tableType=popular&spaceKey=TEAM");
        // spaceKey matches the source space of the search: inst came from TEAM, conf from DOC.
        assertTrue(team.contains("<td>inst</td>") && !team.contains("<td>conf</td>"));

        String failed = client.get(TABLE + "tableType=failed&sortedColumn=SEARCH_DISPLAY&isSortDesc=false");
        assertTrue(failed.indexOf("<td>yyy</td>") < failed.indexOf("<td>zzz</td>"));

        // With one row per page the two failed rows make two pages, and tableOffset=2 shows the
        // second, holding zzz.
        String second = client.get(TABLE + "tableType=failed&sortedColumn=SEARCH_DISPLAY&isSortDesc=false&rowCount=1&tableOffset=2");
        assertTrue(second.contains("<td>zzz</td>") && !second.contains("<td>yyy</td>"));
        assertTrue(second.contains(">Previous</a>  Page 2 of 2</p>"));

        String user = client.get(TABLE + "tableType=user&userSearchKey=alice&sortedColumn=SEARCH_DISPLAY&isSortDesc=false");
        // The user table lists only alice's searches, sorted by the search text.
        assertTrue(user.indexOf("<td>conf</td>") < user.indexOf("<td>inst</td>") && !user.contains("<td>bob</td>"));
    }

    @Test
    public void resetAllIsForAdminsAlone() throws Exception {
        // bob gets no resetAll link and his resetAll request removes nothing; alice gets the link
        // and her request empties the log.
        assertFalse(client.get(TABLE + "os_username=bob").contains("resetAll"));
        client.get(TABLE + "resetAll=true&os_username=bob");
        assertEquals(5, client.logRows().size());

        assertTrue(client.get(TABLE + "os_username=alice").contains("resetAll=true"));
        client.get(TABLE + "resetAll=true&os_username=alice");
        assertTrue(client.logRows().isEmpty());
    }

    @Test
    public void resetMySearchesRemovesTheUsersRows() throws Exception {
        // Only bob's rows go; alice's Configuration row now counts 1.
        client.get(TABLE + "resetUser=true&os_username=bob");

        String csv = String.join("\n", client.logRows());
        assertFalse(csv.contains("bob,"));
        assertTrue(csv.contains("alice,") && csv.contains("carol,"));
        assertTrue(csv.matches("(?s)alice,[^,]+,Configuration,[^,]+,conf,/s,DOC,1,.*"));
    }

    @Test
    public void deleteRowIsForItsOwnerOrAnAdmin() throws Exception {
        // carol may not delete row 1, which bob made, so the log keeps five rows.
        client.get(TABLE + "rowDelete=true&rowDeleteID=1&os_username=carol");
        assertEquals(5, client.logRows().size());

        assertTrue(client.get(TABLE + "tableType=user&userSearchKey=bob&lineItemDelete=true&os_username=bob").contains("rowDelete=true&rowDeleteID=1\">Delete</a>"));
        client.get(TABLE + "rowDelete=true&rowDeleteID=1&os_username=bob");
        // alice may delete row 5, carol's, though it is not hers.
        client.get(TABLE + "rowDelete=true&rowDeleteID=5&os_username=alice");

        String csv = String.join("\n", client.logRows());
        assertEquals(3, client.logRows().size());
        assertFalse(csv.contains("carol,"));
    }

    @Test
    public void readOnlyModeChangesNothing() throws Exception {
        // In read-only mode the same requests that deleted rows above change nothing, and neither
        // link is offered.
        client.host.accessModeService.setReadOnly(true);
        client.get(TABLE + "resetAll=true&os_username=alice");
        client.get(TABLE + "rowDelete=true&rowDeleteID=1&os_username=bob");

        assertEquals(5, client.logRows().size());
        assertFalse(client.get(TABLE + "tableType=user&userSearchKey=bob&lineItemDelete=true&os_username=alice").contains(">Delete</a>"));
        assertFalse(client.get(TABLE + "os_username=alice").contains("resetAll"));
    }
}
