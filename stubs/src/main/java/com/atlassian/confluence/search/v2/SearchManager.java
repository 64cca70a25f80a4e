// Stand-in for Confluence's site search over the host's content: Lucene's query parser reads the query,
// each page is scored on its title, body and labels, and the parameters limit the hits.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.service.SpaceCategoryEnum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class SearchManager {
    private final PageManager pageManager;
    private final Analyzer analyzer = new StandardAnalyzer();

    public SearchManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public SearchResults search(ISearch search) {
        SearchQueryParameters parameters = search.getParameters();
        Query query;
        try {
            query = new MultiFieldQueryParser(new String[]{"title", "content", "labelText"}, analyzer).parse(parameters.getQuery());
        } catch (ParseException e) {
            // An unparsable query ends in an unchecked IllegalArgumentException here, where
            // Confluence's search declares InvalidSearchException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        Map<SearchResult, Float> scores = new LinkedHashMap<SearchResult, Float>();
        for (Page page : pageManager.getAllPages()) {
            if (!matches(parameters, page)) {
                continue;
            }
            SearchResult result = new SearchResult(page);
            MemoryIndex index = new MemoryIndex();
            index.addField("title", page.getTitle(), analyzer);
            index.addField("content", page.getBodyAsString(), analyzer);
            index.addField("labelText", result.getField("labelText"), analyzer);
            float score = index.search(query);
            if (score > 0) {
                scores.put(result, score);
            }
        }
        List<SearchResult> hits = new ArrayList<SearchResult>(scores.keySet());
        hits.sort((a, b) -> Float.compare(scores.get(b), scores.get(a)));
        int from = Math.min(search.getStartOffset(), hits.size());
        // Only the requested slice is kept, and no total hit count is recorded as Confluence's
        // results report it.
        return new SearchResults(new ArrayList<SearchResult>(hits.subList(from, Math.min(from + search.getLimit(), hits.size()))));
    }

    private boolean matches(SearchQueryParameters parameters, Page page) {
        String spaceKey = page.getSpace().getKey();
        SpaceCategoryEnum category = parameters.getCategory();
        return (parameters.getSpaceKeys() == null || parameters.getSpaceKeys().contains(spaceKey))
                && (parameters.getContentTypes() == null || parameters.getContentTypes().contains(ContentTypeEnum.getByRepresentation(page.getType())))
                && (parameters.getLastModified() == null || parameters.getLastModified().contains(page.getLastModificationDate()))
                && (parameters.getContributor() == null || parameters.getContributor().equals(page.getCreator()))
                && (category == null || category == SpaceCategoryEnum.ALL || (category == SpaceCategoryEnum.PERSONAL) == spaceKey.startsWith("~"));
    }
}
