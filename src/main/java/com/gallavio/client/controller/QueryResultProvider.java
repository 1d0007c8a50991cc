/*
 * Holds the filter criteria and target item for a query, which concrete subclasses turn into a
 * MediaOrderedView or a QueryResult from an opaque metadata object. The with* and atItemId methods
 * set a value and return the same instance, so callers can chain them, e.g.
 * provider.withLabelFilter(label).atItemId(id). Criteria not set stay null, except searchFilter,
 * which starts as "NONE", and itemId, which starts as -1.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.storage.QueryResult;

public abstract class QueryResultProvider {

    /**
     * Stays "NONE" until setSearchFilter or withSearchStringFilter replaces it; passing null there
     * overwrites this default with null.
     */
    private String searchFilter = "NONE";
    private String searchStringFilter;
    private Label labelFilter;
    private Folder folderFilter;
    private Service serviceFilter;
    /**
     * -1 is the "no item" value; atItemId maps a null id to -1, but setItemId stores null as
     * given.
     */
    private Long itemId = -1L;

    public QueryResultProvider withLabelFilter(Label label) {
        setLabelFilter(label);
        return this;
    }

    public QueryResultProvider withFolderFilter(Folder folder){
        setFolderFilter(folder);
        return this;
    }

    public QueryResultProvider withServiceFilter(Service service){
        setServiceFilter(service);
        return this;
    }

    /**
     * Sets the search text and the search filter in one call, so both are always replaced
     * together.
     */
    public QueryResultProvider withSearchStringFilter(String searchString,String filter){
        setSearchStringFilter(searchString);
        setSearchFilter(filter);
        return this;
    }

    public void setLabelFilter(Label labelFilter) {
        this.labelFilter = labelFilter;
    }

    public Label getLabelFilter() {
        return labelFilter;
    }

    public Folder getFolderFilter() {
        return folderFilter;
    }

    public Service getServiceFilter() {
        return serviceFilter;
    }

    public String getSearchStringFilter() {
        return searchStringFilter;
    }

    public void setFolderFilter(Folder folderFilter) {
        this.folderFilter = folderFilter;
    }

    public void setServiceFilter(Service serviceFilter) {
        this.serviceFilter = serviceFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchStringFilter(String searchStringFilter) {
        this.searchStringFilter = searchStringFilter;
    }

    /**
     * For example, atItemId(null) leaves getItemId() returning -1, while atItemId(42L) returns 42.
     */
    public QueryResultProvider atItemId(Long itemId){
        setItemId(itemId != null ? itemId : -1L);
        return this;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getItemId() {
        return itemId;
    }

    /**
     * Protected, so only subclasses and classes in this package can call it, unlike
     * provideQueryResult.
     */
    protected abstract MediaOrderedView provide(Object metadata);

    public abstract QueryResult provideQueryResult(Object metadata);
}
