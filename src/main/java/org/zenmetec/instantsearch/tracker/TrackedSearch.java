/*
 * Active Objects entity for one distinct search, matched by search text and result page, with a
 * running count and last access time; its TrackedUser rows are the individual occurrences.
 */
package org.zenmetec.instantsearch.tracker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;

@Preload
public interface TrackedSearch extends Entity {
    String getSearchLink();
    void setSearchLink(String searchLink);

    String getSearchDisplay();
    void setSearchDisplay(String searchDisplay);
    
    String getPageLink();
    void setPageLink(String pageLink);

    /**
     * Null marks a failed search, one that led to no page.
     */
    String getPageDisplay();
    void setPageDisplay(String pageDisplay);

    Date getLastAccessTime();
    void setLastAccessTime(Date lastAccessTime);

    /**
     * Raised by addSearch and lowered by deleteUserSearch; the row is deleted when it reaches
     * zero.
     */
    int getSearchCount();
    void setSearchCount(int searchCount);

    String getSearchSourceSpace();
    void setSearchSourceSpace(String searchSourceSpace);

    String getSearchSourcePage();
    void setSearchSourcePage(String searchSource);

    @OneToMany
    TrackedUser[] getTrackedUsers();
}
