/*
 * Records instant-search events in Active Objects and serves them back as paged, sorted tables,
 * CSV chunks and row counts for the log pages. Each call to addSearch either creates a
 * TrackedSearch row or raises the count on the matching one, and then adds one TrackedUser row
 * linked to it, so a search row's count rises with each user row that refers to it. Deletions
 * follow that link the other way: they lower the count and remove the search row once it reaches
 * zero. Searches with a page display are treated as popular and those without as failed, and each
 * list query has a count query with the same filter, so page totals agree with the lists. The
 * reset and delete operations look up the current Confluence user through the thread-local and the
 * permission manager.
 */
package org.zenmetec.instantsearch.tracker;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringEscapeUtils;

@Named
public class InstantSearchTrackingImpl implements InstantSearchTrackingService {
    /**
     * Holds both entity types; every query and write in this class goes through it, and the
     * constructor rejects a null value.
     */
    @ComponentImport
    public final ActiveObjects activeObjects;
    /**
     * Used only by checkAdmin, and not null-checked at construction as activeObjects is.
     */
    @ComponentImport
    private final PermissionManager permissionManager;

    /**
     * Prefix for the SQL aliases given to the two tables when TrackedUser rows are joined to
     * TrackedSearch. The join conditions and the allInCSV ordering are written against these
     * aliases, so all of them must change together.
     */
    private static final String TABLE_PREFIX = "is_tracked_";
    private static final String ALIAS_SEARCH = TABLE_PREFIX + "search";
    private static final String ALIAS_USER = TABLE_PREFIX + "user";
    
    @Inject
    public InstantSearchTrackingImpl(ActiveObjects activeObjects, PermissionManager permissionManager) {
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
        this.permissionManager = permissionManager;
    }
    
    /*
     * Adds a search to the AO and creates a user action
     */
    @Override
    public TrackedSearch addSearch(String searchLink, String searchDisplay, String pageLink, String pageDisplay, String userName, String searchSourceSpace, String searchSourcePage) {
        TrackedSearch[] databaseValues;
        // A null page display needs IS NULL, because an SQL comparison with = NULL matches no
        // rows. Without this branch a failed search would never find its existing row and would
        // get a new one each time.
        if(pageDisplay != null){
            databaseValues = activeObjects.find(TrackedSearch.class, Query.select().where("SEARCH_DISPLAY = ? AND PAGE_DISPLAY = ?", searchDisplay, pageDisplay));
        }
        else{
            databaseValues = activeObjects.find(TrackedSearch.class, Query.select().where("SEARCH_DISPLAY = ? AND PAGE_DISPLAY IS NULL", searchDisplay));
        }
        
        TrackedSearch ts;
        //only make a new row if there is no existing tracked search
        if(databaseValues.length == 0){
            // Only the search and page display identify a row, so the links and source fields set
            // here come from the first occurrence and are not refreshed by later matches.
            ts = activeObjects.create(TrackedSearch.class);
            ts.setSearchLink(searchLink);
            ts.setSearchDisplay(searchDisplay);
            ts.setPageLink(pageLink);
            ts.setPageDisplay(pageDisplay);
            ts.setSearchSourceSpace(searchSourceSpace);
            ts.setSearchSourcePage(searchSourcePage);
            ts.setLastAccessTime(new Date());
            // A new row starts at 1 for the search being recorded now.
            ts.setSearchCount(1);
            ts.save();
        }
        else{
            //increase the existing search count in place of making a new trackedSearch
            ts = databaseValues[0];
            // If several rows match, only the first one is incremented. For example, a count of 4
            // becomes 5 and the access time moves to now.
            ts.setSearchCount(ts.getSearchCount() + 1);
            ts.setLastAccessTime(new Date());
            ts.save();
        }

        // Runs in both branches, so every call adds exactly one TrackedUser row tied to the
        // returned search row.
        addUserAction(userName, ts);
        return ts;
    }

    /*
     * Adds an action associated with a user
     */
    private TrackedUser addUserAction(String userName, TrackedSearch trackedSearch){
        //add the user search options
        TrackedUser ua = activeObjects.create(TrackedUser.class);
        ua.setUserName(userName);
        // Sets the TRACKED_SEARCH_ID link that the joins and deleteUserSearch rely on.
        ua.setTrackedSearch(trackedSearch);
        ua.setSearchTime(trackedSearch.getLastAccessTime()); //setting before user action is saved in the table
        ua.save();
        return ua;
    }

    /*
     * Converts the string columns given by the front end into part of a sql query
     */
    private String searchSortDirectionToString(String sortedColumn, boolean isSortDesc){
        // Maps the requested column to one of five fixed column names, so only these literal
        // strings reach the ORDER BY clause. Any other value, such as USER_NAME, falls back to
        // SEARCH_COUNT. For example, ("SEARCH_DISPLAY", true) yields "SEARCH_DISPLAY DESC".
        String returnString;
        if(sortedColumn.equals("PAGE_DISPLAY")){
            returnString = "PAGE_DISPLAY";
        }
        else if(sortedColumn.equals("SEARCH_DISPLAY")){
            returnString = "SEARCH_DISPLAY";
        }
        else if(sortedColumn.equals("SEARCH_COUNT")){
            returnString = "SEARCH_COUNT";
        }
        else if(sortedColumn.equals("SEARCH_SOURCE_SPACE")){
           returnString = "SEARCH_SOURCE_SPACE";
        }
        else if(sortedColumn.equals("LAST_ACCESS_TIME")){
            returnString = "LAST_ACCESS_TIME";
        }
        else{
            returnString = "SEARCH_COUNT";
        }
        if(isSortDesc){
            return returnString + " DESC";
        }
        else{
            return returnString + " ASC";
        }
    }

    /*
     * Converts the string columns given by the front end into part of a sql query
     */
    private String userSortDirectionToString(String sortedColumn, boolean isSortDesc){
        String returnString;
        // Same scheme for per-user rows: USER_NAME, SEARCH_DISPLAY and PAGE_DISPLAY pass through,
        // and anything else becomes SEARCH_TIME. For example, ("PAGE_DISPLAY", false) gives
        // "PAGE_DISPLAY ASC".
        if(sortedColumn.equals("USER_NAME")){
            returnString = "USER_NAME";
        }
        else if(sortedColumn.equals("SEARCH_DISPLAY")){
            returnString = "SEARCH_DISPLAY";
        }
        else if(sortedColumn.equals("PAGE_DISPLAY")){
            returnString = "PAGE_DISPLAY";
        }
        else{
            returnString = "SEARCH_TIME";
        }
        if(isSortDesc){
            return returnString + " DESC";
        }
        else{
            return returnString + " ASC";
        }
    }

    /*
     * Create and return a csv string for sending to the web.
     */
    @Override
    public StringBuffer allInCSV(int rowsPerRequest, int offset){
        // Joins each user row to its search row and orders by the user row ID, so successive
        // offset windows neither skip nor repeat rows while the caller steps through with
        // rowsPerRequest and offset.
        final List<TrackedUser> data = Lists.newArrayList(activeObjects.find(TrackedUser.class,
                Query.select().alias(TrackedSearch.class, ALIAS_SEARCH)
                .alias(TrackedUser.class, ALIAS_USER)
                .join(TrackedSearch.class, ALIAS_SEARCH + ".ID = " + ALIAS_USER + ".TRACKED_SEARCH_ID")
                .order(ALIAS_USER + ".ID")
                .limit(rowsPerRequest)
                .offset(offset)));
        StringBuffer output = new StringBuffer();
        // The header is written only for the first window, so chunks fetched at increasing offsets
        // can be joined into one file.
        if(offset == 0){
            //Setup column labels
            output.append("Username,SearchTime,PageDisplay,PageLink,SearchDisplay,SearchLink,SourceSpace,SearchCount,LastAccessTime\n");
        }
        for(TrackedUser row : data){
            // Text fields go through escapeCsv, which quotes a value that contains a comma, quote
            // or line break. Dates and the count are written in their default string form.
            output.append(StringEscapeUtils.escapeCsv(row.getUserName()) + ",");
            output.append(row.getSearchTime() + ",");
            output.append(StringEscapeUtils.escapeCsv(row.getTrackedSearch().getPageDisplay()) + ",");
            output.append(StringEscapeUtils.escapeCsv(row.getTrackedSearch().getPageLink()) + ",");
            output.append(StringEscapeUtils.escapeCsv(row.getTrackedSearch().getSearchDisplay()) + ",");
            output.append(StringEscapeUtils.escapeCsv(row.getTrackedSearch().getSearchLink()) + ",");
            output.append(StringEscapeUtils.escapeCsv(row.getTrackedSearch().getSearchSourceSpace()) + ",");
            output.append(row.getTrackedSearch().getSearchCount() + ",");
            output.append(row.getTrackedSearch().getLastAccessTime() + "\n");
        }
        return output;
    }

    @Override
    public List<TrackedUser> allTable() {
        // Unlike the other table queries, this one has no limit, offset or ordering and returns
        // every joined user row.
        return Lists.newArrayList(activeObjects.find(TrackedUser.class, Query.select()
                .alias(TrackedSearch.class, ALIAS_SEARCH)
                .alias(TrackedUser.class, ALIAS_USER)
                .join(TrackedSearch.class, ALIAS_SEARCH + ".ID = " + ALIAS_USER + ".TRACKED_SEARCH_ID")));
    }

    /*
     * Creates the table of popular searches from the active objects
     */
    @Override
    public List<TrackedSearch> popularTableBySpace(String sortedColumn, boolean isSortDesc, int tableSize, int offset, String spaceKey) {
        // Popular means the search led to a page (non-null page display). The space key is bound
        // as a parameter, and the order clause comes from the fixed column mapping.
        return Lists.newArrayList(activeObjects.find(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NOT NULL AND SEARCH_SOURCE_SPACE = ?", spaceKey)
                .order(searchSortDirectionToString(sortedColumn, isSortDesc))
                .limit(tableSize)
                .offset(offset)));
    }

    @Override
    public List<TrackedSearch> popularTable(String sortedColumn, boolean isSortDesc, int tableSize, int offset) {
        // The offset is a row offset, not a page number; LogTableAction passes the page index
        // times the page size.
        return Lists.newArrayList(activeObjects.find(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NOT NULL")
                .order(searchSortDirectionToString(sortedColumn, isSortDesc))
                .limit(tableSize)
                .offset(offset)));
    }

    /*
     * Creates the table of failed searches from the active objects
     */
    @Override
    public List<TrackedSearch> failedTable(String sortedColumn, boolean isSortDesc, int tableSize, int offset) {
        // Failed searches are the rows that addSearch stored with a null page display.
        return Lists.newArrayList(activeObjects.find(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NULL")
                .order(searchSortDirectionToString(sortedColumn, isSortDesc))
                .limit(tableSize)
                .offset(offset)));
    }

    @Override
    public List<TrackedSearch> failedTableBySpace(String sortedColumn, boolean isSortDesc, int tableSize, int offset, String spaceKey) {
        return Lists.newArrayList(activeObjects.find(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NULL AND SEARCH_SOURCE_SPACE = ?", spaceKey)
                .order(searchSortDirectionToString(sortedColumn, isSortDesc))
                .limit(tableSize)
                .offset(offset)));
    }

    /*
     * Creates the table of a single user's searches from the active objects
     */
    @Override
    public List<TrackedUser> userSearch(String userName, String sortedColumn, boolean isSortDesc, int tableSize, int offset){
        // Filters on the USER_NAME of the joined user rows and sorts with the user column mapping.
        return Lists.newArrayList(activeObjects.find(TrackedUser.class, Query.select()
                .alias(TrackedSearch.class, ALIAS_SEARCH)
                .alias(TrackedUser.class, ALIAS_USER)
                .join(TrackedSearch.class, ALIAS_SEARCH + ".ID = " + ALIAS_USER + ".TRACKED_SEARCH_ID")
                .where("USER_NAME = ?", userName)
                .order(userSortDirectionToString(sortedColumn, isSortDesc))
                .limit(tableSize)
                .offset(offset)));
    }

    /*
     * Returns true if the user is an admin
     */
    @Override
    public boolean checkAdmin(){
        User user = AuthenticatedUserThreadLocal.get();
        // An anonymous request has no user, so it is answered false without asking the permission
        // manager.
        if (user == null) {
            return false;
        }
        // Checks the ADMINISTER permission on the whole application, not on a space.
        return permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    /*
     * Removes all tracked users and tracked searches. Only allowed for admins.
     */
    @Override
    public boolean resetAll(){
        if(checkAdmin()){
            // User rows reference search rows through TRACKED_SEARCH_ID, so they are removed
            // first. No counts are adjusted because every row goes.
            activeObjects.delete(activeObjects.find(TrackedUser.class));
            activeObjects.delete(activeObjects.find(TrackedSearch.class));
            return true;
        }
        return false;
    }

    /*
     * Reset a single users records in the database.
     */
    @Override
    public boolean resetCurrentUser(){
        String userName = AuthenticatedUserThreadLocal.getUsername();    //getting the current logged in user
        // An anonymous request has no user name and changes nothing.
        if(userName == null){
            return false;
        }
        TrackedUser[] userSearches = activeObjects.find(TrackedUser.class, Query.select().where("USER_NAME = ?", userName));
        // Each row goes through deleteUserSearch so the search counts drop with it. Returns true
        // even when the user had no rows.
        for (TrackedUser search: userSearches) {
            deleteUserSearch(search);
        }
        return true;
    }

    /*
     * Decrements a point in the tracked search table and removes the data associated with that user action. Also
     * deletes the tracked search if there are no more associated user actions.
     */
    private void deleteUserSearch(TrackedUser user){
        TrackedSearch search = user.getTrackedSearch();
        // Example: a search with count 3 drops to 2 and stays; a search with count 1 drops to 0
        // and is deleted after its last user row.
        search.setSearchCount(search.getSearchCount() - 1);
        search.save();
        // The user row is deleted before the search row, so nothing still references the search
        // row when it goes.
        activeObjects.delete(user);
        if(search.getSearchCount() == 0){
            activeObjects.delete(search);
        }
    }

    /*
     * Deletes a single row from the log table. if admin or the associated user then
     * let the action proceed. Otherwise, return false.
     */
    @Override
    public boolean deleteRow(int rowID){
        TrackedUser[] queryResult = activeObjects.find(TrackedUser.class, Query.select().where("ID = ?", rowID));
        // An unknown ID gives an empty array and the method returns false.
        if(queryResult.length > 0){
            String rowUserName = queryResult[0].getUserName();
            String loggedInUserName = AuthenticatedUserThreadLocal.getUsername();    //getting the current logged in user
            if(loggedInUserName == null){
                return false;
            }
            // Admins may delete any row; other users may delete only rows that carry their own
            // user name.
            if(checkAdmin() || rowUserName.compareTo(loggedInUserName) == 0){
                deleteUserSearch(queryResult[0]);
                return true;
            }
        }
        return false;
    }

    @Override
    public int failedTableRowCount() {
        // Uses the same filter as failedTable, so the page total matches the list.
        return activeObjects.count(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NULL"));
    }

    @Override
    public int failedTableRowCountBySpace(String spaceKey) {
        return activeObjects.count(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NULL AND SEARCH_SOURCE_SPACE = ?", spaceKey));
    }

    @Override
    public int popularTableRowCount() {
        return activeObjects.count(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NOT NULL"));
    }

    @Override
    public int popularTableRowCountBySpace(String spaceKey) {
        return activeObjects.count(TrackedSearch.class, Query.select().where("PAGE_DISPLAY IS NOT NULL AND SEARCH_SOURCE_SPACE = ?", spaceKey));
    }

    @Override
    public int allTableRowCount() {
        // Counts all TrackedSearch rows, with no filter.
        return activeObjects.count(TrackedSearch.class, Query.select());
    }

    @Override
    public int userTableRowCount(String userName) {
        // Counts the user's TrackedUser rows with the same filter as userSearch.
        return activeObjects.count(TrackedUser.class, Query.select().where("USER_NAME = ?", userName));
    }
}
