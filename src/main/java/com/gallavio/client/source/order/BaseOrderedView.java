package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Builds the ORDER BY and WHERE pieces for queries on a metadata table; subclasses supply the sort
 * order and the per-filter search clauses.
 */
public abstract class BaseOrderedView implements MediaOrderedView {

    private static final String TAG_LOG = BaseOrderedView.class.getSimpleName();

    /** Filters for data research */
    public static final String SEARCH_ALL = "ALL";
    public static final String SEARCH_NONE = "NONE";
    public static final String SEARCH_NAME = "NAME";
    public static final String SEARCH_LABEL = "LABEL";
    public static final String SEARCH_FOLDER = "FOLDER";
    public static final String SEARCH_PLACE = "PLACE";
    public static final String SEARCH_FACEBOOK_ATTR = "FACEBOOK_ATTR";
    public static final String SEARCH_DROPBOX_ATTR = "DROPBOX_ATTR";

    /** The table to perform the queries */
    private final SQLTable metadataTable;
    /** The label membership table used for label constraint */
    private final LabelMembership labelMembership;
    /** List of the available filterKey flags */
    public List<String> availableFilters = new ArrayList<String>();
    /** SourcePlugin that is used in order to get all need contanst in for the sync source **/
    private SourcePlugin sourcePlugin;
    private Controller controller;

    public BaseOrderedView(Table metadataTable, LabelMembership labelMembership,
            SourcePlugin sourcePlugin, Controller controller) {
        // The table is cast to SQLTable because the query calls pass raw selections, a table list
        // and a sort string; any other Table type fails here with ClassCastException.
        this.metadataTable = (SQLTable)metadataTable;
        this.labelMembership = labelMembership;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        //Fill all the available filters for the search flag
        fillFilters(null);
    }

    /**
     * Creates the query for the metadata table with an ORDER BY contraint returning the object in
     * the proper order.
     */
    public QueryResult getItems() throws IOException {
        return getItems(null, null, null);
    }

    /**
     * Creates the query for the metadata table with an ORDER BY contraint returning the object in
     * the proper order and returning back only the columns in projection. In case the projection
     * parameter is null, the behaviour is the same as for getItems().
     */
    public QueryResult getItems(String[] projection,
                                Map<String, String> projectionMap,
                                String limit) throws IOException {
        // Passing a null search constraint skips the search clause, so the selection is only the
        // "deleted = ?" check with the single argument "0".
        SelectionInfo selectionInfo = getSelectionInfo(null, null, null, SEARCH_NONE);
        String sortOrder = getSortOrder();

        metadataTable.open();

        return metadataTable.query(projection, projectionMap, selectionInfo.selection,
                selectionInfo.selectionArgs, null, null, null, sortOrder, limit, true);
    }

    /**
     * Like {@link #getItems(java.lang.String[], java.util.Map, java.lang.String) } but only the
     * items that are associated with the given label are returned.<br>
     * searchFlag specify where you want to search, on all attribute (search flag "ALL") or only on
     * single type of attribute .
     */
    public QueryResult getItems(String[] projection,
                                Map<String, String> projectionMap,
                                String limit,
                                Label labelConstraint,
                                Folder folderConstraint,
                                Service serviceConstraint,
                                String searchConstraint,
                                String searchFilter) throws IOException {
        QueryResult queryResult = null;

        SelectionInfo selectionInfo = getSelectionInfo(folderConstraint, serviceConstraint,
                searchConstraint, searchFilter);
        String sortOrder = getSortOrder();

        // With a label, the query joins the metadata table with the membership table under the
        // alias "membership", so the selection must both link the two tables and filter on
        // membership.label_id.
        if (labelConstraint != null) {
            // join the Metadata and the LabelMembership removing all the guids that are
            // not present in the related table and keeping only the ones that are associated
            // with the given label
            String membershipAndMetadataSelection = labelMembership.
                    createSelectionFromMembershipAndMetadataTables();

            metadataTable.open();
            // Only tables with newer structure can be used here
            SQLTable labelMembershipTable = (SQLTable)labelMembership.getTable();
            // Migration is checked before the join so the membership table has the label_id column
            // the selection refers to.
            labelMembershipTable.checkMigration();

            String selection = selectionInfo.selection;
            String[] selectionArgs = selectionInfo.selectionArgs;

            StringBuffer newSelection = new StringBuffer();

            // The base selection always ends with the deleted check, so appending " AND ..." after
            // it always yields valid SQL.
            newSelection.append(selection);
            newSelection.append(" AND ");
            newSelection.append(membershipAndMetadataSelection);
            newSelection.append(" AND (");
            newSelection.append("membership").append(".");
            newSelection.append("label_id").append("=?");
            newSelection.append(")");

            // Add to the selection the constraint on the label id to be searched
            String[] newSelectionArgs = new String[selectionArgs.length + 1];
            for (int i=0;i<selectionArgs.length;++i) {
                newSelectionArgs[i] = selectionArgs[i];
            }
            newSelectionArgs[newSelectionArgs.length - 1] = String.valueOf(labelConstraint.getId());

            queryResult = metadataTable.query(
                    projection,
                    projectionMap,
                    newSelection.toString(),
                    newSelectionArgs,
                    metadataTable.getName() + ", "
                        + labelMembershipTable.getName() + " AS membership",
                    null,
                    null,
                    sortOrder,
                    limit,
                    true);
        } else {
            metadataTable.open();

            queryResult = metadataTable.query(projection,
                    projectionMap,
                    selectionInfo.selection,
                    selectionInfo.selectionArgs,
                    null, null, null,
                    sortOrder, limit,
                    true);
        }

        return queryResult;

    }

    /** Fill the list of available filters for the search */
    public void fillFilters(Service serviceFilter) {
        ServicesUtils servUtl = new ServicesUtils();

        // The order of additions is the order callers receive the filters in; NONE and ALL come
        // first, then subclass filters, then the common ones.
        availableFilters.add(SEARCH_NONE);
        availableFilters.add(SEARCH_ALL);
        fillChildrenFilters();
        availableFilters.add(SEARCH_NAME);
        availableFilters.add(SEARCH_LABEL);
        availableFilters.add(SEARCH_FOLDER);
        // The Facebook and Dropbox filters are offered only when no service filter is given, the
        // plugin supports that origin, and the service is authorized with at least one imported
        // source.
        if (isServiceAuthorized(serviceFilter, ServicesUtils.getFacebookService(controller),
                "facebook")) {
            availableFilters.add(SEARCH_FACEBOOK_ATTR);
        }
        if (isServiceAuthorized(serviceFilter, ServicesUtils.getDropboxService(controller),
                "dropbox")) {
            availableFilters.add(SEARCH_DROPBOX_ATTR);
        }
        if (havePlace()) {
            availableFilters.add(SEARCH_PLACE);
        }
    }

    /**
     * Returns false whenever a service filter is passed, so a view already limited to one service
     * never lists the per-service attribute filters.
     */
    public boolean isServiceAuthorized(Service serviceFilter, Service service, String origin) {
        if (serviceFilter == null) {
            Vector<String> origins = sourcePlugin.getSupportedOrigins();
            if (origins != null && origins.contains(origin)) {
                if( service != null && service.getIsAuthorized() &&
                        service.getImportedSources().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Place search is offered only when the plugin supports geolocation and the labels report that
     * geolocation data exists in the membership table.
     */
    public boolean havePlace() {
        return sourcePlugin.haveGeolocalization() && controller.getLabels().
                getGeolocationExistence(sourcePlugin.getLabelMembership().getTable());
    }

    /**
     * Hook for subclasses to add their own filters; it runs between ALL and NAME, so those filters
     * appear in that position.
     */
    public void fillChildrenFilters() {
    }

    /**
     * The list is cleared and rebuilt on each call, so the returned list is the shared field and
     * its content changes on the next call.
     */
    public List<String> getAvailableFilters(Service serviceFilter) {
        if (availableFilters.size() !=0)
            availableFilters.clear();
        //Fill all the available filters for the search flag
        fillFilters(serviceFilter);
        return availableFilters;
    }

    /**
     * Returns the selection string used in the query and the corresponding values.
     * @param folderConstraint the Folder to constrain the query to
     * @return the selection string together with the array of the selectionArgs
     */
    protected SelectionInfo getSelectionInfo(Folder folderConstraint, Service serviceConstraint,
            String searchConstraint, String searchFilter) {

        // Every optional clause ends with " AND " so the clauses can be chained; the deleted check
        // appended last closes the expression.
        StringBuffer selection = new StringBuffer();
        Vector<String> selectionArgs = new Vector<String>();

        if (folderConstraint != null) {
            // The folder clause adds two arguments in order: the folder id, then -1 for the "!="
            // test.
            selection.append("(");
            selection.append("parent_folder_id");
            selection.append("=?) AND ");
            selection.append("(");
            selection.append("parent_folder_id");
            selection.append("!=?) AND ");

            selectionArgs.add(String.valueOf(folderConstraint.getId()));
            selectionArgs.add(String.valueOf(Folders.FOLDER_ID_NONE));
        }

        if (serviceConstraint != null) {
            selection.append("(");
            selection.append("origin");
            selection.append("=?) AND ");

            selectionArgs.add(serviceConstraint.getServiceName());
        }

        if (searchConstraint != null) {
            SelectionInfo searchSelection = getSearchSelectionInfo(searchConstraint, searchFilter,
                    serviceConstraint);
            // An empty or null search selection is skipped, so "()" never lands in the WHERE
            // clause.
            if (searchSelection != null && !searchSelection.selection.isEmpty()) {
                /** Append in the select statemets the search statements */
                selection.append("(");
                selection.append(searchSelection.selection);
                selection.append(") AND ");


                /** Merge all respective arguments */
                for (String s : searchSelection.selectionArgs) {
                    selectionArgs.add(s);
                }
            }
        }

        // Only the items that are not deleted
        selection.append(metadataTable.getName()).append(".").append("deleted");
        // The column is qualified with the table name because in the label join both tables may
        // have a "deleted" column.
        selection.append(" = ?");

        selectionArgs.add("0");

        // Argument order matches placeholder order: folder, service, search, then "0" for deleted.
        String[] args = new String[selectionArgs.size()];
        selectionArgs.copyInto(args);
        return new SelectionInfo(selection.toString(), args);
    }

    /**
     * Return the selection string used in the query and the corresponding values
     * for the specif search filterKey.
     * @param searchConstraint
     * @param searchFilter
     * @param serviceConstraint
     */
    protected abstract SelectionInfo getSearchSelectionInfo(String searchConstraint,
            String searchFilter, Service serviceConstraint);

    /**
     * Returns the sort string used in the query. When this method is called by the implementation
     * class of a subclass it has access to all the static constants describing the order in that
     * subclass. The getSelectionInfo() method should be used when constraints must
     * be added to the query.
     * This string should not include the "SORT BY" part.
     *
     * @return the sort string for the query
     */
    public abstract String getSortOrder();

    /**
     * This class is used to return together the selection string and the values for the query
     */
    protected class SelectionInfo {
        /**
         * Fields are private, but as an inner class they are read directly by BaseOrderedView and
         * its subclasses.
         */
        private String selection;
        private String[] selectionArgs;

        public SelectionInfo(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }

    /**
     * Only the metadata table is closed here; the membership table opened for label queries is not
     * closed.
     */
    public void close() throws IOException {
        metadataTable.close();
    }

}
