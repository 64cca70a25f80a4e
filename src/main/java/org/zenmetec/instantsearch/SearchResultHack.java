/*
 * Maps Confluence search results that are pages to their page ids, keyed by each result's handle.
 * It is a Spring-scanned component whose PageManager is imported and injected through the
 * constructor and used only for the slowest fallback lookup.
 */
package org.zenmetec.instantsearch;

import bucket.core.persistence.hibernate.HibernateHandle;

import com.atlassian.bonnie.Handle;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SearchResultHack {

    private static final Logger log = LoggerFactory.getLogger(SearchResultHack.class);

    @ComponentImport
    private final PageManager pageManager;

    @Inject
    public SearchResultHack(final PageManager pageManager) {
        this.pageManager = pageManager;
    }

    // extracts the pageId of each page result, trying the handle first, then the url path,
    // and finally a lookup through the PageManager
    public Map<Handle, Long> extractPageIds(Iterable<SearchResult> results) {
        final Map<Handle, Long> pageIds = new HashMap<>();
        results.forEach(aResult -> {
            // The type is compared ignoring case, and any other type gets no entry.
            if (!"page".equalsIgnoreCase(aResult.getType())) {
                log.debug("Document is not a page");
                return;
            }
            // a Hibernate handle carries the PageId directly
            if (aResult.getHandle() instanceof HibernateHandle) {
                log.debug("Will extract PageId using Handle");
                // A repeated handle overwrites the id stored earlier.
                pageIds.put(aResult.getHandle(), ((HibernateHandle) aResult.getHandle()).getId());
                return;
            }
            if (aResult.getUrlPath().startsWith("/pages/viewpage.action?pageId=")) {
                log.debug("Will extract PageId using url path");
                // "/pages/viewpage.action?pageId=12345" gives 12345; any text after the digits
                // makes parseLong throw, which ends the whole loop.
                pageIds.put(aResult.getHandle(), Long.parseLong(StringUtils.removeStart(aResult.getUrlPath(), "/pages/viewpage.action?pageId=")));
                return;
            }
            log.debug("Last resort, will lookup using PageManager, this will impact performance");
            // Looks up by space key and display title; when no page is found the result gets no
            // entry.
            final Page page = pageManager.getPage(aResult.getSpaceKey(), aResult.getDisplayTitle());
            if (null != page) {
                pageIds.put(aResult.getHandle(), page.getId());
            }
        });
        return pageIds;

    }
}
