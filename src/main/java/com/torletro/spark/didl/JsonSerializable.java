/*
 * A minimal JSON writer. Subclasses queue named values in write and then call the base write,
 * which renders them and appends the text to a shared StringBuilder.
 */
package com.torletro.spark.didl;

import java.util.ArrayList;

import com.torletro.ads.MediaUriUtil;

/**
 * Collects properties via addProperty and writes them as a JSON object; write clears them, so
 * each write starts from the values the object holds then.
 */
public abstract class JsonSerializable {

	protected ArrayList<Property> children;
	protected Object lock = new Object();

	protected final void addProperty(String name, Object value) {
		// Only the lazy creation of the list is locked; the add itself happens outside the lock.
		synchronized(lock)	{
			if (this.children == null)
				this.children = new ArrayList<Property>();
		}
		children.add(new Property(name, value));
	}
    
    public StringBuilder write(StringBuilder builder) {
        builder.append("{");
        int total = children.size();
        int index = 0;
        for (Property child : children) {
            // Values are rendered by type: nested serializables recursively, strings through the
            // escaping helper, integers as bare numbers, and lists as arrays.
            if (child.value instanceof JsonSerializable) {
                builder.append("\"").append(child.name).append("\":");
                ((JsonSerializable) child.value).write(builder);
            } else if (child.value instanceof String) {
                builder.append("\"").append(child.name).append("\":");
                String value = (String) child.value;
                MediaUriUtil.appendJsString(value, builder);
            } else if (child.value instanceof Integer) {
                builder.append("\"").append(child.name).append("\":");
                builder.append(child.value);
            } else if (child.value instanceof ArrayList) {
                builder.append("\"").append(child.name).append("\":");
                builder.append("[");
                ArrayList array = (ArrayList) child.value;
                int elementTotal = array.size();
                int elementIndex = 0;
                for (Object element : array) {
                    // Only serializable elements are written; elements of any other type are
                    // skipped.
                    if (element instanceof JsonSerializable) {
                        ((JsonSerializable) element).write(builder);
                        elementIndex++;
                        if (elementIndex < elementTotal) {
                            builder.append(",");
                        }
                    }
                }
                builder.append("]");
            }
            index++;
            // A comma separates properties but does not follow the last one.
            if (index < total) {
                builder.append(",");
            }
        }
        builder.append("}");
        // Because this clears the queue, subclass write methods re-add their properties on every
        // call instead of accumulating duplicates.
        children.clear();
        return builder;
    }
}
