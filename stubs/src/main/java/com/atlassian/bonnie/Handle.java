// Stand-in for Confluence's search index handle: what a search hit points at.
package com.atlassian.bonnie;

public interface Handle {
}
