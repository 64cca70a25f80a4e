/*
 * Builds short HTML snippets of page text around each match of a search query, with the matched
 * words wrapped in strong tags. makeSummary strips basic wiki markup, turns &nbsp; into
 * non-breaking spaces and passes non-blank text and query to createSummary. createSummary removes
 * excluded regions and compiles the query into a case-insensitive pattern. For each match it
 * escapes a window of context on each side, scrubbed by cleanExcerpt, into one fragment, then
 * copies fragments into an InstantSummary until their total length passes the limit.
 */
package org.zenmetec.instantsearch;

import com.atlassian.renderer.util.RendererUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InstantSummarizer {

	private static final Logger log = Logger.getLogger(InstantSummarizer.class);
    public static final String ELLIPSIS = "...";

	public static final int MARKUP_LENGTH = 15;
	
	/**
	 * SCRUBBER_FULL removes a whole brace group such as {code}; the next two catch a group cut on
	 * one side by an ellipsis and collapse it to the ellipsis.
	 */
	protected static final String SCRUBBER_FULL = "\\{[^\\}]+\\}";
	protected static final String SCRUBBER_OPEN = "\\{[^\\.{3}]+\\.{3}";
	protected static final String SCRUBBER_CLOSE = "\\.{3}[^\\}]+\\}";
	
	/**
	 * excludeTags cuts the plain forms out of raw text; the entity forms below are what cleanTags
	 * and cleanExcerpt look for when the tags appear escaped.
	 */
	protected static final String EXCLUDE_TAG_OPEN_PLAIN = "<instantsearch-exclude>";
	protected static final String EXCLUDE_TAG_CLOSE_PLAIN = "</instantsearch-exclude>";
	public static final String EXCLUDE_TAG_OPEN = "&lt;instantsearch-exclude&gt;";
	public static final String EXCLUDE_TAG_CLOSE = "&lt;/instantsearch-exclude&gt;";
	
	private static final int DEFAULT_SUM_LENGTH = 100;
	private static final int DEFAULT_EXCERPT_LENGTH = 40;

	/**
	 * Cuts from the first opening tag through the first closing tag, both included, then searches
	 * again from the start, so "a<instantsearch-exclude>b</instantsearch-exclude>c" becomes "ac";
	 * it stops once no opening tag is left or the first closing tag precedes it.
	 */
	public static String excludeTags(String result) {
		Integer openIndex = result.indexOf(EXCLUDE_TAG_OPEN_PLAIN);
		Integer endIndex = result.indexOf(EXCLUDE_TAG_CLOSE_PLAIN);
		while (openIndex >= 0 && endIndex > openIndex) {
			result = result.substring(0, openIndex) + result.substring(endIndex+EXCLUDE_TAG_CLOSE_PLAIN.length());
			openIndex = result.indexOf(EXCLUDE_TAG_OPEN_PLAIN);
			endIndex = result.indexOf(EXCLUDE_TAG_CLOSE_PLAIN);
		}
		return result;
	}
	
	/**
	 * Unlike excludeTags, drops only the escaped tags and keeps the text between them.
	 */
	public static String cleanTags(String result) {
		result = result.replaceAll(EXCLUDE_TAG_OPEN, "");
		result = result.replaceAll(EXCLUDE_TAG_CLOSE, "");
		return result;
	}
	
	/**
	 * Returns null for blank text or query, and also when any step throws, since the exception is
	 * logged and swallowed.
	 */
	public InstantSummary makeSummary(String content, String query, int excerptLength, int summaryLength) {
		InstantSummary summary = null;
		try {
			String strippedContent = RendererUtil.stripBasicMarkup(content);
			strippedContent = strippedContent.replaceAll("&nbsp;", "\u00A0");
			if (strippedContent != null && !"".equals(strippedContent.trim()) && query != null && !"".equals(query.trim())) {
				summary = createSummary(strippedContent, query, excerptLength, summaryLength);

            }

		} catch(Exception e) {
			log.error(e.toString(), e);
		}
		return summary;
	}

    /**
     * A zero excerpt length gives an empty summary and empty text gives the single fragment
     * "Contains [query]"; both checks run before negative lengths get defaults and before excluded
     * regions are removed.
     */
    protected InstantSummary createSummary(String strippedContent, String query, int excerptLength, int summaryLength) {
        InstantSummary summary = new InstantSummary();
        if (excerptLength == 0) {
            return summary;
        }
        if (StringUtils.isEmpty(strippedContent)) {
            summary.addFragment("Contains ["+StringEscapeUtils.escapeHtml(query)+"]");
            return summary;
        }
        if (excerptLength < 0) {
            excerptLength = DEFAULT_EXCERPT_LENGTH;
        }
        if (summaryLength < 0) {
            summaryLength = DEFAULT_SUM_LENGTH;
        }

        strippedContent = excludeTags(strippedContent);

        // turn a multi-word query into an alternation of its words, each matched as typed
        if (Pattern.matches(".*\\s.*", query)) {
            String[] strings = query.trim().split("\\s+");
            String newQuery = "";
            for (int i=0; i<strings.length; i++) {
                newQuery += quoteTerm(strings[i]);
                if (i < strings.length - 1) {
                    newQuery += "|";
                }
            }
            query = newQuery;
        } else {
            query = quoteTerm(query);
        }
		Pattern patternFindAll = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = patternFindAll.matcher(strippedContent);

		int startIndex = -1;
		int endIndex = -1;
		int fragmentIndex = 0;
		List<String> rawFragments = new ArrayList<String>();

		while (matcher.find() && (getSummaryLengths(summary) < summaryLength)) {
			StringBuilder sb = new StringBuilder();
			// find start of term
			int matchStart = matcher.start();
			startIndex = matchStart - excerptLength;
			// A window that would begin inside the previous match's trailing context starts just
			// after it instead, so no text shows twice: with excerpt 40, a match ending at 50
			// gives endIndex 90, and a next match at 100 moves startIndex from 60 to 91.
			if (startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
				startIndex = endIndex+1;
			}
			int matchEnd = matcher.end();
			endIndex = matchEnd + excerptLength;

			// handle beginning of content
			if (startIndex <= 0) {
				// All text before the match is kept without a leading ellipsis; a match at
				// position 0 gives an empty slice, which cleanExcerpt turns into "...".
				sb.append(StringEscapeUtils.escapeHtml(cleanExcerpt(strippedContent.substring(0,matchStart))));
			} else {
				if (startIndex < matchStart) {
					sb.append(StringEscapeUtils.escapeHtml(cleanExcerpt(ELLIPSIS + " " + strippedContent.substring(startIndex, matchStart))));
				} else {
					// Here the match lies inside the previous fragment's trailing context, so that
					// fragment is cut to its first matchStart + MARKUP_LENGTH + 1 characters, 36
					// for a match at 20, unless already shorter.
					if (matchStart < startIndex && fragmentIndex > 0) {
						String preFragment = rawFragments.get(fragmentIndex-1);
						String formattedFragment;
						if (matchStart + MARKUP_LENGTH+1 > preFragment.length()) {
							formattedFragment = preFragment;
						} else {
							formattedFragment = preFragment.substring(0, matchStart + MARKUP_LENGTH + 1);
						}
						rawFragments.set(fragmentIndex-1, formattedFragment);
					}
				}
			}

	    	// add start term markup
	    	sb.append("<strong>");
	    	sb.append(StringEscapeUtils.escapeHtml(matcher.group()));
	    	sb.append("</strong>");
	    	
	    	if (matchEnd < 0) {
	    		log.warn("Unable to find end of term");
	    		sb.append(ELLIPSIS);
	    	} else {
	    		
	    		// add text following the term
	    		if (endIndex >= strippedContent.length()) {
	    			if (matchEnd < strippedContent.length()) {
	    	    		String substring = strippedContent.substring(matchEnd);
	    	    		sb.append(StringEscapeUtils.escapeHtml(cleanExcerpt(substring)));
	    	    	}
	    		} else {
		    		String substring = strippedContent.substring(matchEnd, endIndex);
		    		sb.append(StringEscapeUtils.escapeHtml(cleanExcerpt(cleanExcerpt(substring)+ELLIPSIS+" ")));
	    		}
	    	}
	    	rawFragments.add(sb.toString());
	    	fragmentIndex++;
		}

        int fragmentLength = 0;
        // The fragment that pushes the total past summaryLength is still kept, so a limit of 100
        // with fragments of 60 and 70 keeps both.
        for (String fragment : rawFragments) {
            summary.addFragment(fragment);
            fragmentLength = fragmentLength + fragment.length();
            if (fragmentLength > summaryLength) {
                break;
            }
        }

        return summary;
    }

    // a query word matches literally, but for its '*' wildcards, which match any word characters
    private static String quoteTerm(String term) {
        // "ba*" is quoted as \Qba*\E and the star becomes \E\w*\Q, giving \Qba\E\w*\Q\E, which
        // matches "ba" or "bar".
        return Pattern.quote(term).replace("*", "\\E\\w*\\Q");
    }

    private int getSummaryLengths(InstantSummary summary) {
        int lengths = 0;
        for (String fragment : summary.getFragments()) {
            lengths = lengths + fragment.length();
        }
        return lengths;
    }

    /**
     * After the brace scrubbers, an escaped exclude region goes: with both tags the span between
     * them, with only an opening tag everything from it on, with only a closing tag everything up
     * to its end. An empty result becomes "...", so the result is never empty.
     */
    public static String cleanExcerpt(String substring) {
    	String replacedString = substring.replaceAll(SCRUBBER_FULL, "").replaceAll(SCRUBBER_OPEN, ELLIPSIS).replaceAll(SCRUBBER_CLOSE, ELLIPSIS);

    	int openTagIndex = replacedString.indexOf(InstantSummarizer.EXCLUDE_TAG_OPEN);
        int closeTagIndex = replacedString.indexOf(InstantSummarizer.EXCLUDE_TAG_CLOSE);

        if (openTagIndex >= 0 && closeTagIndex > 0) {
            replacedString = replacedString.substring(0, openTagIndex) + replacedString.substring(closeTagIndex+InstantSummarizer.EXCLUDE_TAG_CLOSE.length());
        } else if (openTagIndex >= 0 && closeTagIndex < 0) {
        	replacedString = replacedString.substring(0, openTagIndex);
        } else if (openTagIndex < 0 && closeTagIndex >= 0) {
        	replacedString = replacedString.substring(closeTagIndex+InstantSummarizer.EXCLUDE_TAG_CLOSE.length());
        }

    	if (replacedString.length() == 0) {
    		replacedString = ELLIPSIS;
    	}
        
        return replacedString;
    }

    public int getExcerptLength() {
        return excerptLength;
    }

    public void setExcerptLength(int excerptLength) {
        this.excerptLength = excerptLength;
    }

    private int excerptLength = DEFAULT_EXCERPT_LENGTH;


}
