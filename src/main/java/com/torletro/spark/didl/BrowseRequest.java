/*
 * Mutable parameters for one browse call; routers rewrite path as they descend.
 */
package com.torletro.spark.didl;

public final class BrowseRequest {
    public String objectId;
    public String path;
    public boolean hasFilter;
    public long startIndex;
    public long limit;
    public BrowseRequest() {
        this.startIndex = 0;
        // A limit of -1 (or any value not above zero) means no page limit when routers list
        // children.
        this.limit = -1;
    }
    public BrowseRequest(BrowseRequest other) {
        this.objectId = other.objectId;
        this.path = other.path;
        this.startIndex = other.startIndex;
        this.limit = other.limit;
    }
}
