/*
 * Contract for a node in a browsable content tree. Each node can clear its state, describe itself
 * as a container under a given parent, and answer browse, search, create, destroy and update
 * requests. Results go into the caller's BrowseResult, and failures are reported as
 * BrowseException.
 */
package com.torletro.spark.didl;

import org.json.JSONArray;

public interface Browsable {
    public void clear();
    /**
     * Returns the container object that represents this node when it is listed as a child of
     * parentId.
     */
    public ContainerObject containerFor(String parentId);
    public void browse(BrowseRequest request, BrowseResult result) throws BrowseException;
    public void browse(BrowseRequest request, JSONArray selectCriteria, BrowseResult result) throws BrowseException;
    public void search(BrowseRequest request, JSONArray selectCriteria, BrowseResult result) throws BrowseException;
    public void browse(BrowseRequest request, String filter, BrowseResult result) throws BrowseException;
    public void search(BrowseRequest request, String searchCriteria, BrowseResult result) throws BrowseException;
    public void createObject(BrowseRequest request, JSONArray items, BrowseResult result) throws BrowseException;
    public void destroyObject(BrowseRequest request, JSONArray items, BrowseResult result) throws BrowseException;
    public void updateObject(BrowseRequest request, String newValue, BrowseResult result) throws BrowseException;
}
