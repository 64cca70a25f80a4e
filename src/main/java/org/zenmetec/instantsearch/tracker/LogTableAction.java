/*
 * Backs the search log pages. Request parameters arrive as strings through the setters, which
 * parse them with fallbacks, and the view's getters turn the resulting page, size, sort and space
 * settings into paged queries on the tracking service. The page number is held zero-based and
 * multiplied by the page size to get the row offset. execute carries out any requested deletions
 * in the order reset all, reset current user, delete one row, unless Confluence is in read-only
 * mode, and it returns SUCCESS either way.
 */
package org.zenmetec.instantsearch.tracker;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class LogTableAction extends ConfluenceActionSupport {
    //The necessary action support variables
    private final int defaultTableSize = 10;
    private final int defaultOffset = 0;
    /**
     * The delete flags default to false and are set only by their setters, so a request without
     * those parameters deletes nothing.
     */
    private boolean doResetAll = false;
    private boolean doResetUser = false;
    private boolean doRowDelete = false;
    protected final InstantSearchTrackingService trackingService;
    @ComponentImport
    private final AccessModeService accessModeService;
    private String userSearchKey;
    private String tableType;
    /**
     * By default the popular and failed tables are sorted by count, highest first.
     */
    private String sortedColumn = "SEARCH_COUNT";
    private boolean isSortDesc = true;
    private boolean lineItemDelete;
    /**
     * Page size. It starts at 10 and is also the divisor in calculateMaxPage.
     */
    private int rowCount = defaultTableSize;
    /**
     * Zero-based page index; the view sees it one-based through getTableOffset.
     */
    private int tableOffset = defaultOffset;
    /**
     * -1 means no row is selected, and execute skips the delete in that case.
     */
    private int rowDeleteID = -1;
    private String spaceKey;

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getFailedMaxPage(){
        // Applies the same space filter as getFailedLogs, so the page count matches the listed
        // rows.
        String spaceFilterKey = getSpaceFilterKey();
        if (spaceFilterKey != null) {
            return calculateMaxPage(trackingService.failedTableRowCountBySpace(spaceFilterKey));
        } else {
            return calculateMaxPage(trackingService.failedTableRowCount());
        }
    }

    public String getPopularMaxPage(){
        String spaceFilterKey = getSpaceFilterKey();
        if (spaceFilterKey != null) {
            return calculateMaxPage(trackingService.popularTableRowCountBySpace(spaceFilterKey));
        } else {
            return calculateMaxPage(trackingService.popularTableRowCount());
        }
    }

    public String getAllMaxPage(){
        return calculateMaxPage(trackingService.allTableRowCount());
    }

    public String getUserMaxPage(){
        return calculateMaxPage(trackingService.userTableRowCount(userSearchKey));
    }

    private String calculateMaxPage(int rows){
        // Rounds rows over page size up using integer arithmetic. 25 rows at 10 per page gives
        // (24/10)+1 = 3, and 20 rows gives 2. 0 rows gives (-1/10)+1 = 1, because Java division
        // truncates toward zero, so an empty table still shows one page.
        int maxPageCount = ((rows - 1)/rowCount) + 1;
        return Integer.toString(maxPageCount);
    }

    public void setResetUser(String resetUser){
        // parseBoolean returns true only for "true" in any letter case; null or any other text
        // gives false.
        doResetUser = Boolean.parseBoolean(resetUser);
    }

    public void setRowDelete(String rowDelete){
        doRowDelete = Boolean.parseBoolean(rowDelete);
    }

    public void setRowDeleteID(String rowDeleteID){
        try{
            this.rowDeleteID = Integer.parseInt(rowDeleteID);
        }catch (NumberFormatException e){
            // A non-numeric ID becomes -1, which execute treats as no row.
            this.rowDeleteID = -1;
        }
    }

    public void setLineItemDelete(String lineItemDelete){
        this.lineItemDelete = Boolean.parseBoolean(lineItemDelete);
    }

    public String getLineItemDelete(){
        return Boolean.toString(lineItemDelete);
    }

    public void setResetAll(String reset){
        doResetAll = Boolean.parseBoolean(reset);
    }

    public void setTableOffset(String tableOffset){
        try{
            // Converts the one-based page in the request to a zero-based index. "3" becomes 2,
            // which gives offset 20 at 10 rows per page. A non-number selects the first page.
            this.tableOffset = Integer.parseInt(tableOffset) - 1;
        }catch (NumberFormatException e){
            this.tableOffset = 0;
        }
    }

    public String getTableOffset(){
        return Integer.toString(tableOffset + 1);
    }

    public void setRowCount(String rowCount){
        try{
            this.rowCount = Integer.parseInt(rowCount);
        }catch (NumberFormatException e){
            // A non-number falls back to the default size of 10.
            this.rowCount = defaultTableSize;
        }
    }

    public String getRowCount(){
        return Integer.toString(rowCount);
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType){
        this.tableType = tableType;
    }

    public boolean isReadOnly()
    {
        return accessModeService.isReadOnlyAccessModeEnabled();
    }
    public boolean getIsAdmin(){
        return trackingService.checkAdmin();
    }

    public String getUserSearchKey(){
        return userSearchKey;
    }

    public void setUserSearchKey(String userSearchKey){
        this.userSearchKey = userSearchKey;
    }

    public String getSortedColumn(){
        return sortedColumn;
    }

    public void setSortedColumn(String sortedColumn){
        this.sortedColumn = sortedColumn;
    }

    public String getIsSortDesc(){
        return Boolean.toString(isSortDesc);
    }

    public void setIsSortDesc(String isSortDesc){
        this.isSortDesc = Boolean.parseBoolean(isSortDesc);
    }

    public List<TrackedUser> getUserSearch()
    {
        if (userSearchKey == null){
            // Without a user name there is no user table to show, so the view gets null.
            return null;
        }
        if(sortedColumn.equals("SEARCH_COUNT")){
            // SEARCH_COUNT, the default sort, has no counterpart among user rows, so it is
            // replaced by USER_NAME. Other names pass through, and unknown ones become SEARCH_TIME
            // in the service.
            return trackingService.userSearch(userSearchKey, "USER_NAME", isSortDesc, rowCount, (tableOffset * rowCount));
        }else{
            return trackingService.userSearch(userSearchKey, sortedColumn, isSortDesc, rowCount, (tableOffset * rowCount));
        }
    }

    public List<TrackedUser> getAllLogs(){
        // Returns every joined user row, unpaged.
        return trackingService.allTable();
    }

    public String getSpaceFilterKey() {
        // A blank key or a value beginning with "$" means no space filter, so callers use the
        // unfiltered queries.
        if (StringUtils.isNotBlank(spaceKey) && !spaceKey.startsWith("$")) {
            return spaceKey;
        } else {
            return null;
        }
    }

    public List<TrackedSearch> getPopularLogs(){
        String spaceFilterKey = getSpaceFilterKey();
        if (spaceFilterKey != null) {
            return trackingService.popularTableBySpace(sortedColumn, isSortDesc, rowCount, (tableOffset * rowCount), spaceFilterKey);
        } else {
            return trackingService.popularTable(sortedColumn, isSortDesc, rowCount, (tableOffset * rowCount));
        }
    }

    public List<TrackedSearch> getFailedLogs(){
        String spaceFilterKey = getSpaceFilterKey();
        if (spaceFilterKey != null) {
            return trackingService.failedTableBySpace(sortedColumn, isSortDesc, rowCount, (tableOffset * rowCount), spaceFilterKey);
        } else {
            return trackingService.failedTable(sortedColumn, isSortDesc, rowCount, (tableOffset * rowCount));
        }
    }

    @Inject
    public LogTableAction(InstantSearchTrackingService trackingService, AccessModeService accessModeService)
    {
        this.trackingService = Preconditions.checkNotNull(trackingService);
        this.accessModeService = accessModeService;
    }

    public String execute()
    {
        // Running in read only mode means that we probably don't want to do anything here
        if (accessModeService.isReadOnlyAccessModeEnabled())
        {
            // Returns before any delete flag is read, so read-only mode leaves all data unchanged.
            return SUCCESS;
        }

        // The flags are independent, so one request can reset everything, reset the current user
        // and delete a row, in that order. The service's boolean results, including permission
        // refusals, are ignored.
        if(doResetAll){
            trackingService.resetAll();
        }
        if(doResetUser){
            trackingService.resetCurrentUser();
        }
        // deleteRow itself checks that the caller is an admin or owns the row.
        if(doRowDelete && (rowDeleteID != -1)){
            trackingService.deleteRow(rowDeleteID);
        }
        return SUCCESS;
    }
}
