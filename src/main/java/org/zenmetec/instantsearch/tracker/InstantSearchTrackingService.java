package org.zenmetec.instantsearch.tracker;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

/**
 * Each service call runs in one ActiveObjects transaction, so the find, the update and the
 * user-row insert in addSearch commit or fail together.
 */
@Transactional
public interface InstantSearchTrackingService {
    //Adds a new search
    TrackedSearch addSearch(String searchLink, String searchDisplay, String pageLink, String pageDisplay, String userName, String searchSourceSpace, String searchSourcePage);

    List<TrackedUser> allTable();

    List<TrackedSearch> popularTableBySpace(String sortedColumn, boolean isSortDesc, int tableSize, int offset, String spaceKey);

    List<TrackedSearch> popularTable(String sortedColumn, boolean isSortDesc, int tableSize, int offset);

    List<TrackedSearch> failedTable(String sortedColumn, boolean isSortDesc, int tableSize, int offset);

    List<TrackedSearch> failedTableBySpace(String sortedColumn, boolean isSortDesc, int tableSize, int offset, String spaceKey);

    //Finds a users search by that user's name
    List<TrackedUser> userSearch(String userName, String sortedColumn, boolean isSortDesc, int tableSize, int offset);

    /**
     * Returns one page of CSV. The header comes only with offset 0.
     */
    StringBuffer allInCSV(int rowsPerRequest, int offset);

    //Deletes all tracked users and tracked searches
    boolean resetAll();

    //Deletes the data associated with the logged in user
    boolean resetCurrentUser();

    /**
     * Returns false when the row is missing, nobody is logged in, or the caller is neither the
     * owner nor an admin.
     */
    boolean deleteRow(int rowID);

    //Returns true if the logged in user is an admin
    boolean checkAdmin();

    int failedTableRowCount();

    int popularTableRowCount();

    int popularTableRowCountBySpace(String spaceKey);

    int allTableRowCount();

    int userTableRowCount(String userName);

    int failedTableRowCountBySpace(String spaceKey);
}
