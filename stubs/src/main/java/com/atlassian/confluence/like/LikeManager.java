// Stand-in for Confluence's likes: the like counts of the host's content file.
package com.atlassian.confluence.like;

import com.atlassian.confluence.pages.Page;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LikeManager {
    public Map<Page, Integer> countLikes(Collection<Page> pages) {
        Map<Page, Integer> likes = new HashMap<Page, Integer>();
        for (Page page : pages) {
            likes.put(page, page.getLikes());
        }
        return likes;
    }
}
