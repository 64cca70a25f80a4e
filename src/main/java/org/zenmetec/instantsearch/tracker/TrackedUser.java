/*
 * Active Objects entity for one search by one user, linked to its TrackedSearch through the
 * TRACKED_SEARCH_ID column used in the joins.
 */
package org.zenmetec.instantsearch.tracker;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface TrackedUser extends Entity
{
    String getUserName();
    void setUserName(String userName);

    TrackedSearch getTrackedSearch();
    void setTrackedSearch(TrackedSearch ts);

    Date getSearchTime();
    void setSearchTime(Date searchTime);
}
