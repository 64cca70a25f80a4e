/*
 * Renders pages holding instantsearch macros and checks the search boxes they give: @self, @parent
 * and @home resolved in the parameters, the watermark, tracking, the action URL and buttons, and
 * the licence messages shown in place of the boxes. The extra page, under Getting Started, holds
 * three macros with parameters split by |; the blog post holds two.
 */
package org.zenmetec.instantsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.junit.After;
import org.junit.Test;

import standin.HostClient;

public class InstantSearchMacroTest {
    private final HostClient client;

    public InstantSearchMacroTest() throws Exception {
        client = new HostClient("page\tDOC\tMacro Test\tGetting Started\t-\t0\talice\t2026-12-01\t"
                + "{instantsearch:spaceKey=@self, ~bob|watermark=Find in @self|track=true|filter=@parent} "
                + "{instantsearch:filter=@self} {instantsearch:filter=@home|spaceLabel=engineering|showSearchButton=false}",
                "blogpost\tDOC\tNews\t-\t-\t0\talice\t2026-12-01\t{instantsearch:filter=@self} {instantsearch:filter=@parent}");
    }

    @After
    public void stop() throws Exception {
        client.stop();
    }

    @Test
    public void rendersTheBoxFromItsParameters() throws Exception {
        // Without a valid licence the boxes are replaced by a message, as the next test shows.
        client.host.licenseManager.setLicense(new PluginLicense(true, null, null, null));
        String page = client.get("/display/DOC/Macro+Test");

        assertTrue(page.contains("placeholder=\"Find in Documentation\""));
        // The first box joins @self, resolved to DOC, and ~bob in either order; the second sets no
        // spaceKey; spaceLabel=engineering on the third gives DOC and TEAM.
        assertTrue(page.matches("(?s).*spaceKey: \"(DOC,~bob|~bob,DOC)\".*spaceKey: \"\".*spaceKey: \"(DOC,TEAM|TEAM,DOC)\".*"));
        // @parent becomes the parent page and each page below it, every link followed by a comma.
        assertTrue(page.contains("filter: \"/display/DOC/Getting+Started,/display/DOC/Installation+Guide,/display/DOC/Configuration,/display/DOC/Macro+Test,\""));
        assertTrue(page.contains("filter: \"/display/DOC/Macro+Test,\""));
        assertTrue(page.contains("filter: \"/display/DOC/Home,/display/DOC/Getting+Started,/display/DOC/Installation+Guide,/display/DOC/Configuration,/display/DOC/Macro+Test,\""));
        assertTrue(page.matches("(?s).*track: \"true\".*track: \"false\".*"));
        assertTrue(page.contains("\"/plugins/instantsearch/instantsearch.action?\""));
        // showSearchButton=false on the third macro leaves two buttons; split gives one more piece
        // than there are matches.
        assertEquals(2, page.split("<button").length - 1);

        String blogPost = client.get("/display/DOC/2026/12/01/News");
        assertEquals(2, blogPost.split("<input").length - 1);
    }

    @Test
    public void showsTheLicenceMessageWithoutAValidLicence() throws Exception {
        assertTrue(client.get("/display/DOC/Home").contains("No license found for the Instant Search plugin."));

        client.host.licenseManager.setLicense(new PluginLicense(false, LicenseError.EXPIRED, null, null));
        String page = client.get("/display/DOC/Home");
        assertTrue(page.contains("Your evaluation license of Instant Search expired."));
        assertTrue(!page.contains("<input"));
    }
}
