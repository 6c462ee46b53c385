/*
 * A DIDL container node: a titled object of UPnP class object.container that serializes with type
 * "container".
 */
package com.torletro.spark.didl;

public final class ContainerObject extends DidlObject {
    private String childCountKey = "childCount";
    public ContainerObject(String id, String parentId, String title) {
        super(id, parentId);
        Metadata metadata = new Metadata();
        metadata.putValue("title", title);
        metadata.putValue("upnpclass", "object.container");
        super.setMetadata(metadata);
    }
    /**
     * The richer form also stores album art, artist and file path, and adds a single resource that
     * carries the orientation as a string.
     */
    public ContainerObject(String id, String parentId, String title, String albumArtURI, String artist, String mediaPath, int orientation) {
        super(id, parentId);
        Metadata metadata = new Metadata();
        metadata.putValue("title", title);
        metadata.putValue("upnpclass", "object.container");
        metadata.putValue("albumArtURI", albumArtURI);
        metadata.putValue("artist", artist);
        metadata.putValue("mediaAbsFilePath", mediaPath);
        Resource res = new Resource();
        res.setAttribute("orientation", String.valueOf(orientation));
        metadata.addResource(res);
        super.setMetadata(metadata);
    }
    public final void setChildCount(int count) {
        // Stored as a string attribute, so it appears inside the "attributes" object when written.
        attributes.put(childCountKey, String.valueOf(count));
    }
    
    @Override
    public final StringBuilder write(StringBuilder builder) {
        // Added before the base class adds attributes and metadata, so "type" comes first in the
        // output.
        addProperty("type", "container");
        return super.write(builder);
    }
}
