package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Chronological view whose search builds one parenthesised OR group per space-separated word and
 * joins the groups with AND.
 */
public class ChronologicalOrderedView extends BaseOrderedView {

    /**
     * Maps each search word to the item ids found through label, place, Facebook or Dropbox
     * lookups; it is cleared after each word is handled.
     */
    private HashMap<String, List<Long>> whereInIdsList = new HashMap<String, List<Long>>();
    /**
     * TreeMap keeps the column clauses in key order, and that order must match the order of the
     * values added to args, which is filter order; a second put on the same key replaces the
     * clause but leaves its value in args.
     */
    public Map<String, String> selectionParameters       = new TreeMap<String, String>();
    public List<String>        args                      = new ArrayList<String>();
    /**
     * Set by addToWhereInIdList so the current word also gets an "id IN (...)" clause.
     */
    private boolean            useInWhere= false;

    /** The criterion used to sort the objects in the view */
    private final MediaOrderingCriterion criterion;

    /** SourcePlugin that is used in order to get all need contanst in for the sync source **/
    private SourcePlugin sourcePlugin;

    private LabelMembership membership;

    private Labels labels;

    public ChronologicalOrderedView(Table metadataTable, SourcePlugin sourcePlugin,
            Controller controller, MediaOrderingCriterion criterion) {
        super(metadataTable, sourcePlugin.getLabelMembership(), sourcePlugin, controller);
        this.criterion = criterion;

        this.sourcePlugin = sourcePlugin;
        membership = sourcePlugin.getLabelMembership();
        labels     = controller.getLabels();
    }

    public String getSortOrder() {
        StringBuffer sortOrder = new StringBuffer();

        // A special column puts matching rows first, e.g. "(upload_content_status != 2) DESC,"
        // sorts rows whose status is not 2 before the others.
        if (criterion.hasSpecialColumn()) {
            // sort the items matching (or not matching) the special value first

            sortOrder.append('(');
            sortOrder.append(criterion.specialColumn);

            if (criterion.specialValueGoesFirst) {
                sortOrder.append(" == ");
            } else {
                sortOrder.append(" != ");
            }

            sortOrder.append(criterion.specialValue);
            sortOrder.append(") DESC,");
        }

        sortOrder.append(criterion.orderColumn);
        // A column already ending in ASC or DESC is kept as it is; otherwise DESC is added.
        if (!criterion.orderColumn.endsWith("DESC") && !criterion.orderColumn.endsWith("ASC")) {
            // If the order column is not followed by DESC or ASC, we add DESC. If the caller wants
            // to avoid using DESC, he must explicitely add ASC to the order column
            sortOrder.append(" DESC");
        }
        sortOrder.append(",");

        // We are using the server id as second order. Not all items may have a server id, so
        // in this case we want to fall back on the id
        sortOrder.append(" COALESCE(CAST(");
        sortOrder.append("guid");
        sortOrder.append(" AS INTEGER),");
        sortOrder.append("id");
        sortOrder.append(") DESC");

        return sortOrder.toString();
    }

    /**
     * Return the selection string used in the query and the corresponding values
     *  for the given search filter.
     */
    @Override
    protected SelectionInfo getSearchSelectionInfo(String searchConstraint, String searchFilter, Service serviceConstraint) {

        SelectionInfo selectionSearch = null;

        // A null or empty search returns null, and the caller then adds no search clause.
        if (StringUtil.isNullOrEmpty(searchConstraint))
            return selectionSearch;

        if(searchFilter.equals(SEARCH_NONE))
            return null;

        // Each space-separated word becomes its own group, and all groups are joined with AND, so
        // every word must match.
        String[] constraints = searchConstraint.split(" ");
        StringBuilder selection = new StringBuilder();

        for(int j=0; j<constraints.length; j++){
            String cons = constraints[j].trim();
            // Each word is escaped before use, since the LIKE clauses use the backslash as their
            // ESCAPE character.
            cons = StringUtil.escape(cons);

            if(searchFilter.equals(SEARCH_ALL)){

                // Here we create all the condition for research a specif constraint
                // in all the possible filterKey activated
                List<String>  availableFilters = getAvailableFilters(serviceConstraint);
                for (String key : availableFilters)
                    getSpecificSearchQuery(searchFilter, key, cons);
            }else{
                getSpecificSearchQuery(searchFilter, searchFilter, cons);
            }

            /** Create select statemets with OR statements to search all research patterns */
            //Init the statemts string
            selection.append("(");

            // Generate the research query keyword by keyword
            if (selectionParameters.size() > 0) {
                Iterator<Map.Entry<String, String>> entries = selectionParameters.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, String> entry = entries.next();
                    // In this case we have a selection
                    selection.append(entry.getKey()).append(entry.getValue());
                    if (entries.hasNext())
                        selection.append(" OR ");
                }
                // reset the selection parameters
                selectionParameters.clear();
            }

            // Create select statemets for indirct research of insert in list of existing
            // research object
            if(useInWhere){
                // The list of objet id who respect the research pattern.
                List<Long> ids = whereInIdsList.get(cons);

                // When a specific filter finds no ids, the id -1 is used so that nothing matches;
                // with ALL an empty result adds no clause.
                if(ids==null || ids.size()==0){

                    // When nothing was found for a specific filter, no item must be
                    // returned. This is not done when searching ALL.
                    if(!searchFilter.equals(SEARCH_ALL)){
                        ids = new ArrayList<Long>();
                        ids.add(-1l);
                    }
                }

                // Create the query for select the items list
                if(ids!=null && ids.size()>0){
                    if(selection.length() >1){

                        // check if is begin of query or not
                        String s = selection.toString().trim();
                        // Decides which connector goes before the IN clause: none right after an
                        // opening bracket, otherwise OR when column clauses exist and AND when
                        // they do not.
                        if(s.endsWith("OR (") || s.endsWith("AND ("))
                            {/* do nothing*/}
                        else{
                            if(args.size()>0)
                                selection.append(" OR ");
                            else selection.append(" AND ");
                        }
                    }

                    //   id IN (100, 265, 555, ...)
                    selection.append("id").append(" IN (");
                    for(int k=0; k<ids.size(); k++){
                        selection.append(ids.get(k));
                        if(k+1 <ids.size())
                            selection.append(", ");
                    }
                    selection.append(")");
                }

                // The id map and flag are reset per word so that ids found for one word do not
                // carry over to the next.
                whereInIdsList.clear();
                useInWhere = false;
            }

            //Add closure string
            if(selection.length() > 1 && selection.toString().startsWith("(")){
                selection.append(") ");
                if(j+1 < constraints.length)
                    selection.append(" AND ");
            }
        }

        // The argument values are collected across all words in the same order as their
        // placeholders, then args is cleared for the next search.
        String[] selectionArgs = args.toArray(new String[args.size()]);
        args.clear();

        selectionSearch = new SelectionInfo(selection.toString(), selectionArgs);

        return selectionSearch;
    }

    /**
     * getSpecificSearchQuery  it's a wrappe function which is responsible
     * to involk all specifing getSelectionQuery. These wrapper are necesary
     * in order to split research query to the and create unique and specific 'where'
     * statement to search in local database
     * @param generalSearchFlag : the search flag requested by the caller
     * @param searchFlag : the search flag to build the query for
     * @param constraint : the value of object to be searched
     */
    private void getSpecificSearchQuery(String generalSearchFlag, String searchFlag, String constraint){
        /** create the where statement by using the search key */
        switch (searchFlag) {
            case SEARCH_NAME:
                // The backslash ESCAPE matches the escaping applied to the word; the value is
                // wrapped in % for a substring match.
                selectionParameters.put("name", " LIKE ? ESCAPE '\\' ");
                args.add("%" + constraint + "%");
                break;
            case SEARCH_FOLDER:
               Folders foldersMetadata = new Folders();
               List<Long> ids = foldersMetadata.getMetadataIdsFromList(constraint);
               // An empty folder match outside ALL yields " IN (-1000)", so nothing matches; with
               // ALL the clause is left out.
               String selection = makeInStatement(ids, generalSearchFlag, -1000);
               if (selection.length() > 0)
                   selectionParameters.put("parent_folder_id", selection);
                break;
            case SEARCH_DROPBOX_ATTR:
                DropboxMetadata dropboxMetadata = new DropboxMetadata(sourcePlugin);
                List<Long> listIds = dropboxMetadata.getMetadataIdsFromList(constraint);
                addToWhereInIdList(listIds, constraint);

                // Typing the origin name itself also matches items whose origin column equals that
                // word.
                if (constraint.equalsIgnoreCase(("dropbox"))) {
                    selectionParameters.put("origin", " LIKE ? ESCAPE '\\' ");
                    args.add(constraint);
                }
                break;
            case SEARCH_LABEL:
                List<Long> listIdsForLabel = membership.getMetadataIdsFromList(labels, constraint);
                addToWhereInIdList(listIdsForLabel, constraint);
                break;
            case SEARCH_FACEBOOK_ATTR:
                FacebookMetadata facebookMetadata = new FacebookMetadata(sourcePlugin);
                List<Long> listIdsForFacebook = facebookMetadata.getMetadataIdsFromList(constraint);
                addToWhereInIdList(listIdsForFacebook, constraint);

                if (constraint.equalsIgnoreCase(("facebook"))) {
                    selectionParameters.put("origin", " LIKE ? ESCAPE '\\' ");
                    args.add(constraint);
                }

                if (!generalSearchFlag.equals(SEARCH_ALL)) {
                    // When searching only the Facebook attributes, also search
                    // the name of the Facebook items
                    StringBuilder descriptionQuery = new StringBuilder();
                    // Outside ALL, the Facebook search also matches names of Facebook items; this
                    // replaces any NAME clause for the same word.
                    descriptionQuery.append(" LIKE ? ESCAPE '\\' AND ").append("origin").append(" LIKE \"facebook\"");

                    selectionParameters.put("name", descriptionQuery.toString());
                    args.add("%" + constraint + "%");
                }

                break;
            case SEARCH_PLACE:
                List<Long> placeIds =  membership.getMetadataIdsFromList(labels, constraint, "geolocalized");
                addToWhereInIdList(placeIds, constraint);
                break;
            default:
                //Add here the specific search for custom view.
                //The custom filters must add the corresponding where clause in
                //selectionParameters and their values in args.
                getSpecificSelectionInfo(searchFlag, constraint);
                break;
        }
    }

    /**
     * The item id obtained from the query these id must be insert in the
     * where in statement with the suffix where statement which declares the id
     *
     * For exemple we can declare:
     * SELECT * FROM table No_1 where.. _suffixWhereStatement_ 'id' IN _ids_
     *
     * This method take the each identify ID passed from constraint suffix
     *
     * @param ids
     * @param constraint
     */
    private void addToWhereInIdList(List<Long> ids, String constraint){

        useInWhere = true;

        // The ID list mustn't be empty, all item without ID are unNecesary
        if(ids.size()>0){

            // If the map array already contain elements, the incomming
            // list of ID's must be aggregated to the prexisten list
            // of ids
            if((whereInIdsList.get(constraint))!=null)
                ids.addAll(whereInIdsList.get(constraint));

            // On the other side just put a new list of
            // local ids
            if(!ids.isEmpty())
                whereInIdsList.put(constraint, ids);
        }
    }

    /**
     * give all the identify ID passed as incoming parameters in the format:
     *  IN(a[0], a[1], ...,  a[n])
     * @param ids
     *  list of id to be inseptd in the where in statement
     * @param searchFlag
     *  use to search. If the search flag is not SEARCH_ALL and the list is empty,
     *  a non existing id is used so that no item matches
     */
    private String makeInStatement(List<Long> ids, String searchFlag){
        return makeInStatement(ids, searchFlag, -1);
    }

    /**
     * The fallback id is returned for an empty list outside ALL; with ALL an empty list gives an
     * empty string.
     */
    private String makeInStatement(List<Long> ids, String searchFlag, long wrongIdInSearchALL){
        StringBuilder selection = new StringBuilder();

        // When nothing was found for a specific filter, no item must be
        // returned. This is not done when searching ALL.
        if((ids==null || ids.size() == 0) && !searchFlag.equals(SEARCH_ALL) ){
            ids = new ArrayList<Long>();
            ids.add(wrongIdInSearchALL);
        }
        if(ids.size()>0){
            selection.append(" IN (");
            for(int k=0; k<ids.size(); k++){
                selection.append(ids.get(k));
                if(k+1 <ids.size())
                    selection.append(", ");
            }
            selection.append(")");
        }

        return selection.toString();
    }

    @Override
    public MediaOrderingCriterion getMediaOrderingCriterion() {
        return criterion;
    }

    /**
     * Hook for custom filters: an implementation adds a column clause to selectionParameters and
     * its value to args, in matching order.
     */
    protected void getSpecificSelectionInfo(String filterKey, String constraint) {
    }
}
