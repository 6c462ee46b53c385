/*
 * Base for DIDL nodes. It keeps id and parentId in an Attributes map and holds optional Metadata.
 * When written, it emits the attributes and metadata as nested objects after any properties a
 * subclass has already added.
 */
package com.torletro.spark.didl;

public class DidlObject extends JsonSerializable {

    protected Attributes attributes = new Attributes();
    public Metadata metadata = null;
	private Object metadataLock = new Object();

    /**
     * The id and parent id live only in the attribute map, so the getters and setters read and
     * write that map.
     */
    protected DidlObject(String id, String parentId) {
        attributes.put("id", id);
        attributes.put("parentId", parentId);
    }

    public final String getId() {
        return attributes.get("id");
    }
    
    public final void setId(String id) {
    	attributes.put("id", id);
    }

    public final void setParentId(String parentId) {
    	attributes.put("parentId", parentId);
    }
    
    public final String getParentId() {
        return attributes.get("parentId");
    }
    
    protected final void setMetadata(Metadata metadata) {
    	synchronized(metadataLock) {
    		this.metadata = metadata;
    	}
    }
    
    @Override
    public StringBuilder write(StringBuilder builder) {
        // Attributes are written before metadata; a null metadata is left out entirely.
        if (this.attributes != null) {
            addProperty("attributes", attributes);
        }
        if (this.metadata != null) {
            addProperty("metadata", metadata);
        }
        return super.write(builder);
    }
}
