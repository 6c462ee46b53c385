/*
 * A DIDL leaf node built from ready-made metadata; it serializes with type "item".
 */
package com.torletro.spark.didl;

public final class ItemObject extends DidlObject {
    public ItemObject(String id, String parentId, Metadata metadata) {
        super(id, parentId);
        super.setMetadata(metadata);
    }
    
    @Override
    public final StringBuilder write(StringBuilder builder) {
        addProperty("type", "item");
        return super.write(builder);
    }
}
