/*
 * Runs one Confluence site search for an instant-search request, narrows the hits with optional
 * label, title and like-count filters, and turns them into summary entries for the view. Request
 * values arrive as strings through the setters; execute then turns them into
 * SearchQueryParameters, rewrites the query text through handleQuotes and mangleQuery, and runs
 * the search with a capped result limit. The matching result list is then pruned in place in a set
 * order (labels, title filter, likes). makeFastSummaries runs next and fills resultSummaries from
 * what is left, and resortByLikes may reorder that list. The view reads results, summaries and
 * settings back through the getters.
 */
package org.zenmetec.instantsearch;

import com.atlassian.bonnie.Handle;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.LabelPermissionSupport;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.service.SpaceCategoryEnum;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Struts-style action whose state lives for one request: execute fills results, mangledQueryString
 * and resultSummaries, and the filter sets are rebuilt from the raw label and filter strings on
 * each run.
 */
public class InstantSearchAction extends ConfluenceActionSupport {

    private static final Logger log = Logger.getLogger(InstantSearchAction.class);

    /**
     * Result name returned by execute when the search manager rejects the mangled query with an
     * IllegalArgumentException.
     */
    private static final String ACTION_RESULT_INVALID_SEARCH_RESULT = "invalidsearchresult";

    /**
     * Non-greedy match of text between a pair of {excerpt} markers; without DOTALL a block that
     * spans a line break does not match.
     */
    private static final String EXCERPT_MACRO = "\\{excerpt\\}(.*?)\\{excerpt\\}";
    private final Pattern breakPattern = Pattern.compile("(\\p{Punct}|\\p{Space})");
    private final Pattern punctuationPattern = Pattern.compile("\\p{Punct}");

    public static final String SORT_LIKES_DESC = "desc";
    public static final String SORT_LIKES_ASC = "asc";

    // parameters

    private static final String SUCCESS = "success";
    private static final String ERROR = "error";

    /**
     * Raw user query; a blank value makes execute return success without searching, leaving
     * results null.
     */
    private String queryString;
    /**
     * Query text actually sent to the search, as built by mangleQuery; exposed through
     * getMangledQuery.
     */
    private String mangledQueryString;
    private String spaceKey;
    private String spaceLabel;
    private boolean showSpaceKey;
    private String type;
    private String contributor;
    private String lastModified;
    private boolean showDateCreated;
    private boolean showDateLastModified;
    private String limit;
    private String label;
    private static final int DEFAULT_EXCERPT_LENGTH = 40;
    private String excerptLength;  // number of characters to show around a hit
    private String summaryLength;  // number of characters to use for the summary
    private String filter;
    private String searchSourceSpace;
    private String searchSourcePage;
    private Set<String> includeFilters;
    private Set<String> requiredFilters;
    private Set<String> excludeFilters;

    private String spaceCategory;
    private String hideText;  // "_,_" delimited expressions to hide, like "$foo" or /foopage
    private String replaceText;  // "_,_" delimited replacement texts (empty if not provided)
    private boolean showLabels;
    private boolean showBreadCrumbs;
    private boolean hideExcerptMacro;
    private Set<String> includeLabels;  // non-empty means must contain at least one of these labels
    private Set<String> excludeLabels;  // non-empty means must not contain any of these labels
    private Set<String> requiredLabels;  // non-empty means must contain all of these labels

    /**
     * Hits of the last search, pruned in place by the label, filter and likes steps before
     * summaries are built from it.
     */
    private List<SearchResult> results;

    /**
     * Set through setPredefinedSearchBuilder rather than the constructor; execute calls
     * buildSiteSearch on it, so it must be present before execute runs.
     */
    private PredefinedSearchBuilder predefinedSearchBuilder;
    private final @ComponentImport SearchManager searchManager;
    private final @ComponentImport PageManager pageManager;
    private final @ComponentImport SpaceManager spaceManager;
    private final @ComponentImport LikeManager likeManager;
    private final @ComponentImport AccessModeService accessModeService;
    /**
     * Maps search result handles to page ids; both makeFastSummaries and pruneResultsForLikes use
     * it to reach pages and their like counts.
     */
    private final SearchResultHack searchResultHack;

    // limit params
    private static final int DEFAULT_MAX_LIMIT = 50;
    private static final int DEFAULT_LIMIT = 10;

    /**
     * Cached parse of limit, filled on the first getLimitValue call and capped at
     * DEFAULT_MAX_LIMIT.
     */
    private Integer limitValue;
    private Integer excerptLengthValue;
    /**
     * One entry per remaining result, cleared and refilled by each makeFastSummaries call and
     * reordered by resortByLikes.
     */
    private List<SearchResultSummary> resultSummaries = new ArrayList<SearchResultSummary>();
    private InstantSummarizer instantSummarizer = new InstantSummarizer();
    private String uuid;

    private boolean track;
    private String likesFilter;
    private boolean showLikes;
    private boolean makeGlobal;
    private String sortLikes;

    @Inject
    public InstantSearchAction(SearchManager searchManager, PageManager pageManager, SpaceManager spaceManager, LikeManager likeManager, AccessModeService accessModeService, SearchResultHack searchResultHack) {
        this.searchManager = searchManager;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.likeManager = likeManager;
        this.accessModeService = accessModeService;
        this.searchResultHack = searchResultHack;
    }

    /**
     * True when the host's access mode is read-only, letting the view react to that state.
     */
    public boolean isReadOnly() {
        return this.accessModeService.isReadOnlyAccessModeEnabled();
    }
    public List<SearchResult> getResults() {
        return results;
    }

    // set our simple and fast result summaries, using the shared "search result hack" bean
    protected void makeFastSummaries() {
        // Clearing first means an empty or null result list leaves no summaries from an earlier
        // call.
        resultSummaries.clear();
        if (results == null || results.size() == 0) {
            return;
        }

        // Get pages and collect them by id
        final Map<Handle, Long> handleToPageIds = searchResultHack.extractPageIds(results);
        // Loads all hit pages in one batch; the merge function keeps the first page if two share
        // an id, so toMap does not throw on duplicates.
        final Map<Long, Page> pageIdToPage = pageManager.getPages(handleToPageIds.values()).stream()
                .collect(Collectors.toMap(EntityObject::getId, Function.identity(), (p1, p2) -> p1));

        // Batch query likes
        Map<Long, Integer> pageIdToLikeCount = likeManager.countLikes(pageIdToPage.values()).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getId(), Map.Entry::getValue));

        // Get the current user for label permission checks
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // Process search results into summary entries
        for (SearchResult result : results) {
            SearchResultSummary summaryEntry = new SearchResultSummary();

            // Get body content
            String resultString =  (result.getContent() == null)
                    ? result.getCreator()
                    : result.getContent();
            // hideText and replaceText are parallel "_,_" lists; a hide entry with no matching
            // replacement is removed. Example: hideText "$foo_,_/bar" with replaceText "X" turns
            // "$foo" into "X" and deletes "/bar".
            if (StringUtils.isNotEmpty(hideText) && StringUtils.isNotEmpty(resultString)) {
                String[] hideTextArray = hideText.split("_,_");
                String[] replaceTextArray = StringUtils.defaultString(replaceText).split("_,_");

                // make the subs
                for (int i = 0; i < hideTextArray.length; i++) {
                    String aHideText = hideTextArray[i];
                    String aReplaceText = "";
                    if (replaceTextArray.length > i) {
                        aReplaceText = replaceTextArray[i];
                    }
                    resultString = StringUtils.replace(resultString, aHideText, aReplaceText);
                }
            }

            // Build the summary
            InstantSummary summary = instantSummarizer.createSummary(
                    resultString,
                    queryString,
                    NumberUtils.toInt(excerptLength, -1),
                    NumberUtils.toInt(summaryLength, -1)
            );
            summaryEntry.setSummary(summary);

            // Add the search result
            summaryEntry.setResult(result);

            // Get breadcrumbs
            Page page = Optional.ofNullable(handleToPageIds.get(result.getHandle()))
                    .map(pageIdToPage::get)
                    .orElse(null);
            List<String> pageTree = new ArrayList<String>();
            // Breadcrumbs list ancestors from the nearest parent up to the top, each trimmed and
            // cut to 50 characters; an empty list is still set when breadcrumbs are off.
            if (page != null && showBreadCrumbs) {
                Page parentPage = page.getParent();

                // Add bread crumbs until we run out of parents, skipping null titles
                while (parentPage != null) {
                    String pageTitle = parentPage.getDisplayTitle();
                    if (pageTitle != null) {
                        pageTitle = pageTitle.trim();
                        pageTitle = pageTitle.length() > 50 ? pageTitle.substring(0,50) : pageTitle;
                        pageTree.add(pageTitle);
                    }
                    parentPage = parentPage.getParent();
                }
            }
            summary.setBreadcrumbs(pageTree);

            // Add number of likes for this page, if it exists
            if (page != null) {
                // Pages with no entry in the like map count as zero likes; results without a page
                // keep whatever like count the summary entry starts with.
                int numLikes = pageIdToLikeCount.getOrDefault(page.getId(), 0);
                summaryEntry.setNumLikes(numLikes);
            }

            // Get labels from the search result
            Set<String> labels = new HashSet<String>();
            // A failure while reading labels is logged and that result keeps an empty label set,
            // so one bad result does not stop the remaining summaries.
            try {
                log.debug("Getting personal labels for " + user);
                labels.addAll(getLabelsForResultAndUser(result, user));

                log.debug("Added other labels: " + labels.size() + " " + labels);
            } catch (Exception e) {
                log.warn("unable to get labels, so ignoring labels:" + e);
            }
            summaryEntry.setLabels(labels);

            // Add the summary entry to our list, which will be returned to the UI
            resultSummaries.add(summaryEntry);
        }
        log.debug("populated summaries: " + resultSummaries.size());
    }

    /**
     * Returns the first non-null value among the named fields, tried in the given order, or null
     * when none is set.
     */
    String getInternalStringResult(SearchResult result, String... fieldNames) {
        for (String fieldName: fieldNames) {
            String fieldValue = result.getField(fieldName);

            if (fieldValue != null) {
                return fieldValue;
            }
        }
        return null;
    }

    /**
     * Collects the labels to show or filter on: the space-separated labelText field of the result,
     * plus the personal labels the given user may see. With a null user only the labelText labels
     * are returned.
     */
    Set<String> getLabelsForResultAndUser(SearchResult searchResult, ConfluenceUser user) {
        Set<String> results = new HashSet<>();

        String labelText = getInternalStringResult(searchResult, "labelText");

        // the labels are stored in a tokenized field, in which each label is separated by a single space (' ')
        StringTokenizer tokenizer = new StringTokenizer(StringUtils.defaultString(labelText), " ");
        while (tokenizer.hasMoreTokens()) {
            results.add(tokenizer.nextToken());
        }

        if (user != null) {
            // need to add the viewable private labels in (trying to minimize the amount of processing per search result)
            List<Label> labels = new ArrayList<Label>(searchResult.getPersonalLabels().size());
            Iterator iterator = searchResult.getPersonalLabels().iterator();

            while (iterator.hasNext()) {
                String personalLabel = (String) iterator.next();
                // Each personal label string is parsed relative to the user, turned into a Label
                // and then passed through LabelPermissionSupport, so only labels that check allows
                // reach the result set.
                ParsedLabelName parsedLabel = LabelParser.parse(personalLabel, user);
                labels.add(parsedLabel.toLabel(user));
            }

            labels = LabelPermissionSupport.filterVisibleLabels(labels, user, true);

            iterator = labels.iterator();
            while (iterator.hasNext()) {
                Label filteredLabel = (Label) iterator.next();
                results.add(filteredLabel.toString());
            }
        }

        return results;
    }

    public String getMangledQuery() {
        return mangledQueryString;
    }

    /**
     * Returns the list built by the last makeFastSummaries call; the field starts as an empty
     * list.
     */
    public List<SearchResultSummary> getResultSummaries() {
        if (resultSummaries == null && results != null) {
            // build whatever summaries we have available for the results we have
            makeFastSummaries();
        }
        return resultSummaries;
    }

    /**
     * Prefix-matches a single term: "foo" becomes "foo*", while terms already holding "*" or
     * starting or ending with a double quote are kept; a null or blank term gives "".
     */
    protected String mangleIndividualQuery(String query) {
        if (query == null || query.trim().length() == 0)
            return "";

        query = query.trim();

        if (!query.contains("*") && !query.startsWith("\"") && !query.endsWith("\"")) {
            query = query + "*";
        }

        return query;
    }

    /**
     * Builds the search parameters from the request fields, runs the search, prunes the hits, then
     * builds and optionally sorts summaries; the steps after the search depend on that order
     * because summaries are built from the pruned results.
     */
    public String execute() throws Exception {
        log.debug("Doing searches with " + queryString);

        if (StringUtils.isBlank(queryString)) {
            return SUCCESS;
        }

        SearchQueryParameters params = new SearchQueryParameters();

        // A comma-separated space key becomes a set of keys, skipping blank parts, e.g. "DEV,
        // ,OPS" gives {DEV, OPS}; a key without commas is passed through as it stands, including
        // null.
        if (StringUtils.contains(spaceKey, ",")) {
            Set<String> spaceKeys = new HashSet<>();

            for (String key : spaceKey.split(",")) {
                if (key.trim().length() > 0) {
                    spaceKeys.add(key.trim());
                } else {
                    log.error("unable to parse spaceKey entirely: " + spaceKey);
                }
            }

            if (!spaceKeys.isEmpty()) {
                params.setSpaceKeys(spaceKeys);
            }
        } else {
            params.setSpaceKey(spaceKey);
        }


        // Content types are given as comma-separated representations; each is looked up with
        // ContentTypeEnum.getByRepresentation and unknown ones are logged and dropped.
        if (StringUtils.isNotBlank(type)) {
            Set<ContentTypeEnum> contentTypeEnums = new HashSet<>();
            Set<String> keys = new HashSet<String>();
            if (type.contains(",")) {
                for (String k : type.split(",")) {
                    if (StringUtils.isNotBlank(k)) {
                        keys.add(k.trim());
                    }
                }
            } else {
                keys.add(type.trim());
            }

            for (String key : keys) {
                if (key.trim().length() > 0) {
                    ContentTypeEnum contentTypeEnum = ContentTypeEnum.getByRepresentation(key.trim());

                    if (contentTypeEnum != null) {
                        contentTypeEnums.add(contentTypeEnum);
                    } else {
                        log.error("Unable to find cont for type: '" + key.trim() + "'");
                    }
                } else {
                    log.error("Unable to parse spaceKey entirely: " + type);
                }
            }
            params.setContentTypes(contentTypeEnums);
        }

        // Should accept word like 1h, 2d and so on. See atlassian-core.
        if (StringUtils.isNotBlank(lastModified)) {
            try {
                // DateUtils.getDuration gives seconds, which getCurrentDateLessDuration multiplies
                // by 1000; e.g. "1h" gives 3600, so the range starts 3,600,000 ms before now and
                // has no upper end.
                long duration = DateUtils.getDuration(lastModified);
                Date currentDateLessDuration = getCurrentDateLessDuration(duration);
                DateRangeQuery.DateRange dateRange = new DateRangeQuery.DateRange(currentDateLessDuration, null, true, false);
                params.setLastModified(dateRange);
            } catch (InvalidDurationException e) {
                // This exception is thrown before the try around the search, so it leaves execute
                // rather than producing the invalid-search result.
                throw new IllegalArgumentException(getText("search.error.invalid-date-period", new String[]{StringEscapeUtils.escapeHtml(lastModified)}));
            }
        }

        if (StringUtils.isNotBlank(contributor)) {
            params.setContributor(contributor);
        }

        // A blank category becomes "all", and every category is looked up with a "conf_" prefix,
        // e.g. "conf_all".
        if (StringUtils.isBlank(spaceCategory)) {
            spaceCategory = SpaceCategoryEnum.ALL.name().toLowerCase();
        }
        SpaceCategoryEnum includeSpaceCategoryEnum = SpaceCategoryEnum.get("conf_" + spaceCategory);
        params.setCategory(includeSpaceCategoryEnum);

        mangledQueryString = mangleQuery(queryString);
        params.setQuery(mangledQueryString);

        // The limit caps the raw hits fetched; the pruning below runs afterwards, so fewer than
        // the limit may remain.
        ISearch search = predefinedSearchBuilder.buildSiteSearch(params, 0, getLimitValue());

        try {
            SearchResults searchResults = searchManager.search(search);
            log.debug("Search ran " + queryString);
            results = searchResults.getAll();

            log.debug("Results size [" + results.size() + "]: " + queryString);

            // prune by label
            if (StringUtils.isNotBlank(label)) {
                processLabel(label);
                pruneResultsForLabel();
            }

            // process the title filter
            if (StringUtils.isNotBlank(filter)) {
                processFilter(filter);
                pruneResultsForFilter();
            }

            // The likes filter only applies when it contains ">" or "<"; otherwise all results are
            // kept.
            if (StringUtils.isNotBlank(likesFilter) && (likesFilter.contains(">") || likesFilter.contains("<"))) {
                pruneResultsForLikes();
            }

            // build whatever summaries we have available for the results we have
            makeFastSummaries();

            // Maybe sort results by number of likes
            if (StringUtils.isNotBlank(sortLikes) && (sortLikes.equals(SORT_LIKES_ASC) || sortLikes.equals(SORT_LIKES_DESC))) {
                resortByLikes();
            }

            log.debug("Return success");
            return SUCCESS;
        } catch (IllegalArgumentException iae) {
            log.error("Invalid search query provided: " + queryString, iae);
            log.error("Return fail");
            return ACTION_RESULT_INVALID_SEARCH_RESULT;
        }
    }

    /**
     * Orders summaries by like count, ascending or descending per sortLikes, with ties kept in
     * their search order by comparing indexes set just before the sort.
     */
    private void resortByLikes() {
        // For sorting, we want to keep the relative order of items with the same number of likes. So, just
        // sort by index as a secondary key.
        for (int i = 0; i < resultSummaries.size(); i++) {
            resultSummaries.get(i).setIndex(i);
        }

        // Sort by the number of likes
        Collections.sort(resultSummaries, new Comparator<SearchResultSummary>() {
            @Override
            public int compare(SearchResultSummary searchResultSummary, SearchResultSummary searchResultSummary2) {
                int likesDiff = 0;
                // Neither branch matching leaves likesDiff at 0, so ordering falls back to the
                // original index; execute only calls this for "asc" or "desc".
                if (getSortLikes().equals(SORT_LIKES_ASC)) {
                    likesDiff = searchResultSummary.getNumLikes() - searchResultSummary2.getNumLikes();
                } else if (getSortLikes().equals(SORT_LIKES_DESC)) {
                    likesDiff = searchResultSummary2.getNumLikes() - searchResultSummary.getNumLikes();
                }

                if (likesDiff != 0) {
                    return likesDiff;
                }

                return searchResultSummary.getIndex() - searchResultSummary2.getIndex();
            }
        });
    }

    /**
     * Returns the text inside {excerpt} blocks of the given wiki content, joined with " ... ". A
     * "/display/<space>/<page>" path is first replaced by that page's body, e.g.
     * "/display/DEV/My+Page" looks up space DEV, title "My Page".
     */
    public String getExcerptContent(String content) {
        if (StringUtils.isEmpty(content)) {
            return "";
        }

        if (content.startsWith("/display")) {
            // get the contents from the page, instead of just the name of it
            String[] urlString = content.split("/");
            // Splitting "/display/DEV/Home" on "/" gives ["", "display", "DEV", "Home"], so
            // exactly four parts are required; deeper or shorter paths return an empty string.
            if (urlString.length != 4) {
                log.debug("url must be of the form '/display/<space>/<page>', this url is '" + content + "'");
                return "";
            }
            String space = urlString[2];
            String pageTitle = urlString[3].replaceAll("\\+", " ");
            Page page = pageManager.getPage(space, pageTitle);
            if (page == null) {
                // A missing page returns a short text naming the path instead of an excerpt.
                return "in page: " + content;
            } else {
                content = page.getBodyAsString();
            }
        }

        Pattern pattern = Pattern.compile(EXCERPT_MACRO);
        Matcher m = pattern.matcher(content);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        while(m.find()) {
            if (count > 0) {
                sb.append(" ... ");
            }
            // Each match still holds its markers, so they are stripped before the text is
            // appended; content without excerpt blocks returns "".
            sb.append(m.group().replaceAll("\\{excerpt\\}", ""));
            count++;
        }

        return sb.toString().trim();
    }

    /**
     * Keeps a result only if its display title contains every required filter, at least one
     * include filter when any are set, and no exclude filter; all checks are case-sensitive
     * substring tests. Relies on processFilter having built the three sets first.
     */
    private void pruneResultsForFilter() {
        Iterator<SearchResult> iterator = results.iterator();
        while (iterator.hasNext()) {
            SearchResult searchResult = iterator.next();

            String title = searchResult.getDisplayTitle();

            if (!requiredFilters.isEmpty() && !containsAllTitle(requiredFilters, title)) {
                iterator.remove();
                continue;
            }

            if (!includeFilters.isEmpty() && !containsTitle(includeFilters, title)) {
                iterator.remove();
                continue;
            }

            if (!excludeFilters.isEmpty() && containsTitle(excludeFilters, title)) {
                iterator.remove();
            }
        }
    }

    /**
     * Keeps results by like count against a threshold: ">3" keeps counts above 3 and "<3" keeps
     * counts below 3; equal counts are dropped either way. Whitespace is removed first, so "> 3"
     * behaves like ">3".
     */
    private void pruneResultsForLikes() {
        // Filter format: \<[0-9]+  OR  \>[0-9]+
        String likes = likesFilter.replaceAll("\\s", "");
        // Anything not starting with ">" is read as less-than; the text after the first character
        // must be an integer.
        boolean lessThan = !likes.startsWith(">");
        int threshold = Integer.parseInt(likes.substring(1));

        // Get like counts
        Map<Handle, Long> pageIds = searchResultHack.extractPageIds(results);
        List<Page> pages = pageManager.getPages(pageIds.values());
        Map<Long, Integer> pageLikes = likeManager.countLikes(pages).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getId(), Map.Entry::getValue));

        // There's not a very easy way to remove an element from a list while enumerating the list, so use
        // the removeIf() predicate.
        results.removeIf(aResult -> {
            Long pageId = pageIds.get(aResult.getHandle());
            // Results with no page id count as zero likes, so ">0" removes them and "<1" keeps
            // them.
            int likeCount = pageId == null ? 0 : pageLikes.getOrDefault(pageId, 0);
            return (lessThan && likeCount >= threshold) || (!lessThan && likeCount <= threshold);
        });
    }

    /**
     * True only when the title contains every filter string; an empty set gives true.
     */
    protected boolean containsAllTitle(Set<String> filterSet, String title) {
        for (String caseSensitiveFilter : filterSet) {
            if (!title.contains(caseSensitiveFilter)) {  // case sensitive
                return false;
            }
        }

        return true;
    }

    /**
     * True when the title contains any filter string; an empty set gives false.
     */
    protected boolean containsTitle(Set<String> filterSet, String title) {
        for (String caseSensitiveFilter : filterSet) {
            if (title.contains(caseSensitiveFilter)) {  // case sensitive
                return true;
            }
        }

        return false;
    }

    /**
     * Removes results by label in a fixed order: any exclude label present, then not all required
     * labels present, then no include label present. Relies on processLabel having built the three
     * label sets.
     */
    private void pruneResultsForLabel() {
        // Filter by label
        try {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            Iterator<SearchResult> iterator = results.iterator();
            while (iterator.hasNext()) {
                SearchResult searchResult = iterator.next();
                // Attachments are not checked against labels; they are kept unless include labels
                // are set, in which case they are all removed. A "+" label also lands in
                // includeLabels, so it removes attachments too.
                if (searchResult.getType().equals("attachment")) {
                    // attachments are not checked for labels
                    if (!includeLabels.isEmpty()) {
                        iterator.remove();
                    }
                    continue;
                }

                Set<String> labels = new HashSet<>();
                // If reading labels fails the result is judged with an empty label set, so include
                // or required labels then remove it.
                try {
                    labels.addAll(getLabelsForResultAndUser(searchResult, user));
                } catch (Exception e) {
                    System.err.println(e.fillInStackTrace().toString());
                    e.printStackTrace();
                }

                if (!excludeLabels.isEmpty() && !CollectionUtils.intersection(labels, excludeLabels).isEmpty()) {
                    iterator.remove();
                    continue;
                }

                if (!requiredLabels.isEmpty() && !labels.containsAll(requiredLabels)) {
                    iterator.remove();
                    continue;
                }

                // this is the only one left; otherwise do implicit continue
                if (!includeLabels.isEmpty() && CollectionUtils.intersection(labels, includeLabels).isEmpty()) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            System.err.println(e.fillInStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Splits the label text on commas and single spaces into three lowercased sets: "-x" excludes
     * x, "+x" both requires and includes x, and a bare x is included. Example: "+a -b c" gives
     * include {a, c}, required {a}, exclude {b}.
     */
    protected void processLabel(String labelField) {
        try {
            // The sets are reused and cleared on each call so labels from an earlier call never
            // carry over.
            if (includeLabels == null) {
                includeLabels = new HashSet<String>();
            }
            includeLabels.clear();

            if (excludeLabels == null) {
                excludeLabels = new HashSet<String>();
            }
            excludeLabels.clear();

            if (requiredLabels == null) {
                requiredLabels = new HashSet<String>();
            }
            requiredLabels.clear();

            String[] labels = labelField.split(",| ");

            for (String labelString : labels) {
                if (labelString.startsWith("-")) { // excludes
                    excludeLabels.add(labelString.substring(1).trim().toLowerCase());  // label names are case-insensitive
                } else if (labelString.startsWith("+")) {
                    includeLabels.add(labelString.substring(1).trim().toLowerCase());  // label names are case-insensitive
                    requiredLabels.add(labelString.substring(1).trim().toLowerCase());  // label names are case-insensitive
                } else {
                    includeLabels.add(labelString.trim().toLowerCase());   // label names are case-insensitive
                }
            }
        } catch (Exception e) {
            System.err.println(e.fillInStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Splits the title filter on commas only, so filters may contain spaces. "-x" excludes, "+x"
     * requires, and a bare x is included; unlike labels, case is kept and "+" entries are not
     * added to the include set. Example: "+Guide,-Draft,API" gives required {Guide}, exclude
     * {Draft}, include {API}.
     */
    protected void processFilter(String filterField) {
        // clear 'em all for the first or ongoing keystring
        if (includeFilters == null) {
            includeFilters = new HashSet<String>();
        }
        includeFilters.clear();

        if (requiredFilters == null) {
            requiredFilters = new HashSet<String>();
        }
        requiredFilters.clear();

        if (excludeFilters == null) {
            excludeFilters = new HashSet<String>();
        }
        excludeFilters.clear();

        String[] filters = filterField.split(",");

        for (String filterString : filters) {
            if (filterString.startsWith("-")) { // excludes
                excludeFilters.add(filterString.substring(1).trim());
            } else if (filterString.startsWith("+")) {  //  requires
                requiredFilters.add(filterString.substring(1).trim());
            } else {
                includeFilters.add(filterString.trim());
            }
        }
    }

    /**
     * Returns opening minus closing parentheses: "((a)" gives 1 and "a)" gives -1; mangleQuery
     * appends that many ")" when the result is positive.
     */
    private int countParanthesis(String target) {
        int unclosedParanthesisCount = 0;
        for (int j = 0; j < target.length(); j++) {
            if (target.charAt(j) == '(') {
                unclosedParanthesisCount++;
            } else if (target.charAt(j) == ')') {
                unclosedParanthesisCount--;
            }
        }
        return unclosedParanthesisCount;
    }

    /**
     * Example: "foo (bar" is one unquoted token, with one unclosed parenthesis, so it becomes
     * "(foo (bar*)) OR (foo (bar))".
     */
    protected String mangleQuery(String queryString) {
        // an unquoted final term gets a trailing * and its unclosed parentheses closed: (me  =>  (me*) OR (me)
        //    the exact term is OR'ed in as well
        queryString = queryString.trim();

        String returnString = "";

        ArrayList<QueryString> queryStringObject = handleQuotes(queryString);

        int unclosedParanthesisCount = 0;

        for (int i = 0; i < queryStringObject.size(); i++) {
            String curString = queryStringObject.get(i).toString();

            if (i != 0) {
                returnString += " ";
            }

            // quoted terms and all but the last term are kept as they are
            if (queryStringObject.get(i).isQuoted() || (i < queryStringObject.size() - 1)) {
                returnString += queryStringObject.get(i);
            } else {
                // find out if it's an unbalanced nonquoted paren
                unclosedParanthesisCount += countParanthesis(curString);

                String extraClosedParanthesis = "";
                for (int j = 0; j < unclosedParanthesisCount; j++) {
                    extraClosedParanthesis += ")";
                }

                // match either the prefix or the exact term
                returnString += "(" + curString + "*" + extraClosedParanthesis + ") OR (" + curString + extraClosedParanthesis + ")";
            }
        }

        return returnString;
    }

    /**
     * Joins the non-null query strings of the list with " AND "; an empty list gives "".
     */
    protected String recombineQuery(ArrayList<QueryString> list) {
        String returnString = "";

        if (list.size() != 0) {
            Iterator<QueryString> i = list.iterator();

            String next = i.next().getQueryString();
            if (next != null) {
                returnString += next;
            }

            while (i.hasNext()) {
                next = i.next().getQueryString();
                if (next != null) {
                    returnString += " AND " + next;
                }
            }
        }

        return returnString;
    }

    /**
     * Splits the query on double quotes into alternating unquoted (even index) and quoted (odd
     * index) tokens, dropping blank ones. Example: "\"big cat\" dog" gives quoted "big cat" then
     * unquoted "dog"; a query without quotes becomes one unquoted token.
     */
    protected ArrayList<QueryString> handleQuotes(String queryString) {
        ArrayList<QueryString> queryStringObject = new ArrayList<QueryString>();

        if (!queryString.contains("\"")) {
            queryStringObject.add(new QueryString(queryString, false));
        } else {
            // String.split drops trailing empty strings, so without this space "\"big cat\"" would
            // split into two tokens and look like an unclosed quote.
            queryString = queryString + " "; // so a trailing quote or * still produces a final token

            String[] tokens = queryString.split("\"");

            int count = tokens.length;
            // A lone "*" after the last quote is discarded, so "\"big cat\"*" yields only the
            // quoted phrase.
            if (tokens[count - 1].trim().compareTo("*") == 0) {
                tokens[count - 1] = "";
            }

            // an even number of tokens means at least one double quote wasn't closed; treat the final quote as not closed off
            if ((tokens.length % 2) == 0) {
                // we need to add the quoted thing to the end of the nonquoted string there so you don't get funky bracketing behavior in the query string
                tokens[count - 2] = tokens[count - 2] + tokens[count - 1];

                // then we also need to lower it by one so it doesn't turn it into quoted.
                count = count - 1;
            }

            for (int i = 0; i < count; i++) {
                if (tokens[i].trim().compareTo("") != 0) {
                    if ((i % 2) != 0) {
                        queryStringObject.add(new QueryString(tokens[i].trim(), true));
                    } else {
                        queryStringObject.add(new QueryString(tokens[i].trim(), false));
                    }
                }
            }

        }

        return queryStringObject;
    }


    private String addFullyPunctuatedTerm(String inputString, String queryString) {
        StringBuilder returnString = new StringBuilder(inputString);

        StringBuilder punctuationQuery = new StringBuilder();

        returnString.insert(0, " OR (");
        returnString.append(")");

        String[] queries = queryString.split(" +");
        for (int i = 0; i < queries.length; i++) {
            if (i > 0) {
                punctuationQuery.append(" AND ");
            }
            punctuationQuery.append(mangleIndividualQuery(queries[i]));
        }

        punctuationQuery.insert(0, "(");
        punctuationQuery.append(")");

        returnString.insert(0, punctuationQuery);

        return returnString.toString();
    }

    /**
     * Duration is in seconds; the result is that many seconds before the current time.
     */
    protected Date getCurrentDateLessDuration(long duration) {
        return new Date(System.currentTimeMillis() - (duration * 1000));
    }

    /**
     * Must be called before execute, which builds its site search through this builder.
     */
    public void setPredefinedSearchBuilder(PredefinedSearchBuilder predefinedSearchBuilder) {
        this.predefinedSearchBuilder = predefinedSearchBuilder;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    /**
     * May be a single key or a comma-separated list; see execute for how each form is passed on.
     */
    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceLabel() {
        return spaceLabel;
    }

    public void setSpaceLabel(String spaceLabel) {
        this.spaceLabel = spaceLabel;
    }

    public boolean isShowSpaceKey() {
        return showSpaceKey;
    }

    public void setShowSpaceKey(boolean showSpaceKey) {
        this.showSpaceKey = showSpaceKey;
    }

    public boolean isTrack() {
        return track;
    }

    public void setTrack(boolean track) {
        this.track = track;
    }

    public String getType() {
        return type;
    }

    /**
     * Comma-separated content type representations, resolved in execute.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getContributor() {
        return contributor;
    }

    public void setContributor(String contributor) {
        this.contributor = contributor;
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * A duration string such as "1h" or "2d"; an unparseable value makes execute throw
     * IllegalArgumentException.
     */
    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public boolean getShowDateCreated() {
        return showDateCreated;
    }

    public void setShowDateCreated(boolean showDateCreated) {
        this.showDateCreated = showDateCreated;
    }

    public boolean isShowDateLastModified() {
        return showDateLastModified;
    }

    public void setShowDateLastModified(boolean showDateLastModified) {
        this.showDateLastModified = showDateLastModified;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Label syntax: comma- or space-separated names, with "-" to exclude and "+" to require;
     * parsed by processLabel.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public boolean isHideExcerptMacro() {
        return hideExcerptMacro;
    }

    public String getLikesFilter() {
        return likesFilter;
    }

    /**
     * Expected as ">" or "<" followed by a whole number, e.g. ">5"; values without either sign are
     * ignored.
     */
    public void setLikesFilter(String likesFilter) {
        this.likesFilter = likesFilter;
    }

    public boolean isShowLikes() {
        return showLikes;
    }

    public void setShowLikes(boolean showLikes) {
        this.showLikes = showLikes;
    }

    public boolean isMakeGlobal() {
        return makeGlobal;
    }

    public void setMakeGlobal(boolean makeGlobal) {
        this.makeGlobal = makeGlobal;
    }

    public void setHideExcerptMacro(boolean hideExcerptMacro) {
        this.hideExcerptMacro = hideExcerptMacro;
    }

    protected Set<String> getIncludeLabels() {
        return includeLabels;
    }

    protected Set<String> getExcludeLabels() {
        return excludeLabels;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Comma-separated title substrings with "+" and "-" prefixes; parsed by processFilter.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Set<String> getIncludeFilters() {
        return includeFilters;
    }

    /**
     * When a filter string is given, processFilter clears and refills whatever set is stored here,
     * including one passed in through this setter.
     */
    public void setIncludeFilters(Set<String> includeFilters) {
        this.includeFilters = includeFilters;
    }

    public Set<String> getRequiredFilters() {
        return requiredFilters;
    }

    public void setRequiredFilters(Set<String> requiredFilters) {
        this.requiredFilters = requiredFilters;
    }

    public Set<String> getExcludeFilters() {
        return excludeFilters;
    }

    public void setExcludeFilters(Set<String> excludeFilters) {
        this.excludeFilters = excludeFilters;
    }

    public String getHideText() {
        return hideText;
    }

    /**
     * Hide expressions separated by "_,_"; replacements pair up by position with replaceText.
     */
    public void setHideText(String hideText) {
        this.hideText = hideText;
    }

    public String getReplaceText() {
        return replaceText;
    }

    public void setReplaceText(String replaceText) {
        this.replaceText = replaceText;
    }

    public String getExcerptLength() {
        return excerptLength;
    }

    /**
     * Parses excerptLength once and caches it; a blank or unparseable value gives 40.
     */
    public Integer getExcerptLengthValue() {
        if (excerptLengthValue == null) {
            if (StringUtils.isNotBlank(excerptLength)) {
                try {
                    excerptLengthValue = Integer.parseInt(excerptLength);
                } catch (NumberFormatException e) {
                    log.warn("Failed to parse excerpt length from string: [" + excerptLength + "]");
                    excerptLengthValue = DEFAULT_EXCERPT_LENGTH;
                }
            } else {
                excerptLengthValue = DEFAULT_EXCERPT_LENGTH;
            }
        }
        return excerptLengthValue;
    }

    public Set<String> getRequiredLabels() {
        return requiredLabels;
    }

    public void setRequiredLabels(Set<String> requiredLabels) {
        this.requiredLabels = requiredLabels;
    }

    public void setExcerptLength(String excerptLength) {
        this.excerptLength = excerptLength;
    }

    public String getSummaryLength() {
        return summaryLength;
    }

    public void setSummaryLength(String summaryLength) {
        this.summaryLength = summaryLength;
    }

    /**
     * Parses limit once and caches it, using 10 for blank or unparseable input; values above 50
     * are cut to 50, e.g. "200" gives 50.
     */
    public Integer getLimitValue() {
        if (limitValue == null) {
            if (StringUtils.isNotBlank(limit)) {
                try {
                    limitValue = Integer.parseInt(limit);
                } catch (NumberFormatException e) {
                    log.warn("Failed to parse limit from string: [" + limit + "]");
                    limitValue = DEFAULT_LIMIT;
                }
            } else {
                limitValue = DEFAULT_LIMIT;
            }
        }
        if (limitValue > DEFAULT_MAX_LIMIT) {
            limitValue = DEFAULT_MAX_LIMIT;
        }
        return limitValue;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSortLikes() {
        return sortLikes;
    }

    /**
     * Only "asc" or "desc" trigger sorting in execute; any other value leaves search order.
     */
    public void setSortLikes(String sortLikes) {
        this.sortLikes = sortLikes;
    }

    public String getSpaceCategory() {
        return spaceCategory;
    }

    /**
     * Category name without its "conf_" prefix, e.g. "all"; execute fills "all" in when blank.
     */
    public void setSpaceCategory(String spaceCategory) {
        this.spaceCategory = spaceCategory;
    }

    public String getSearchSourceSpace() {
        return searchSourceSpace;
    }

    public void setSearchSourceSpace(String searchSourceSpace) {
        this.searchSourceSpace = searchSourceSpace;
    }

    public String getSearchSourcePage() {
        return searchSourcePage;
    }

    public void setSearchSourcePage(String searchSourcePage) {
        this.searchSourcePage = searchSourcePage;
    }

    public boolean isShowBreadCrumbs() {
        return showBreadCrumbs;
    }

    public void setShowBreadCrumbs(boolean showBreadCrumbs) {
        this.showBreadCrumbs = showBreadCrumbs;
    }
}
