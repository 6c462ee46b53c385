/*
 * Routes browse, search and edit requests through a tree of Browsable children keyed by path
 * prefix. At the root, browse lists one container per child; all other root-level calls return
 * without touching the result. Below the root, the child whose key begins the path gets the
 * request, with the key and one separator character stripped from the path. The plain browse then
 * prefixes the child's result ids with that key, so ids stay globally unique.
 */
package com.torletro.spark.didl;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;

public abstract class ObjectRouter implements Browsable {

    protected String rootId = "";
    protected String rootName = "";

    public ObjectRouter(String rootId, String rootName) {
        this.rootId = rootId;
        this.rootName = rootName;
    }

    /**
     * The root is addressed by a null or empty id, "0", or this router's own rootId.
     */
    private boolean isRootId(String id) {
        if (id == null || id.length() == 0 || id.equals("0") || id.equals(rootId)) {
            return true;
        }
        return false;
    }
    /**
     * Removes the prefix and the one separator after it, e.g. "music_12" with "music" gives "12";
     * a path equal to the prefix throws inside substring and yields "".
     */
    private static String stripPrefix(String path, String prefix) {
        String result = "";
        try {
            result = path.substring(prefix.length() + 1);
        } catch (IndexOutOfBoundsException e1) {
        }
        return result;
    }
    /**
     * Represents this router as a container whose id is rootId and whose title is rootName.
     */
    public ContainerObject containerFor(String parentId) {
        return new ContainerObject(this.rootId, parentId, this.rootName);
    }
    public void browse(BrowseRequest request, BrowseResult result) throws BrowseException {
        // Pages over the children: the first startIndex entries are skipped and at most limit are
        // added when limit is positive. For example, startIndex 1 and limit 2 over four children
        // add the second and third in HashMap order.
        if (request.path == null || request.path.length() == 0 || request.path.equals("0") || request.path.equals(rootId)) {
            int count = 0;
            int index = 0;
            for (Map.Entry e : children.entrySet()) {
                if (index++ < request.startIndex) {
                    continue;
                }
                if (request.limit > 0 && count >= request.limit) {
                    break;
                }
                Browsable b = (Browsable) e.getValue();
                // The request path becomes the parent id of each child container.
                result.addResult(b.containerFor(request.path));
                count++;
            }
            // totalMatches counts every child, not just the page that was returned.
            result.setTotalMatches(children.size());
        } else {
            browseChild(request, result);
        }
    }
    public void browse(BrowseRequest request, JSONArray selectCriteria, BrowseResult result) throws BrowseException {
        // At the root there is nothing to select, so the result is left empty.
        if (isRootId(request.path)) { //same, do nothing
            return;
        } else {
            Entry<String, Browsable> child = findChild(request);
            if (child == null) {
                // The message uses objectId although the match was made on path.
                throw new NoSuchObjectException("No Such Object: " + request.objectId);
            }
            String prefix = child.getKey();
            if (prefix != null && prefix.length() > 0) {
                request.path = stripPrefix(request.path, prefix);
            }
            Browsable browsable = child.getValue();
            browsable.browse(request, selectCriteria, result);
        }
    }
    public void search(BrowseRequest request, JSONArray searchCriteria, BrowseResult result) throws BrowseException {
        if (isRootId(request.path)) { //same, do nothing
            return;
        } else {
            Entry<String, Browsable> child = findChild(request);
            if (child == null) {
                throw new NoSuchObjectException("No Such Object: " + request.objectId);
            }
            String prefix = child.getKey();
            if (prefix != null && prefix.length() > 0) {
                request.path = stripPrefix(request.path, prefix);
            }
            Browsable browsable = child.getValue();
            browsable.search(request, searchCriteria, result);
        }
    }
    public void browse(BrowseRequest request, String filter, BrowseResult result) throws BrowseException {
        if (isRootId(request.path)) { //same, do nothing
            return;
        } else {
            Entry<String, Browsable> child = findChild(request);
            if (child == null) {
                throw new NoSuchObjectException("No Such Object: " + request.objectId);
            }
            String prefix = child.getKey();
            if (prefix != null && prefix.length() > 0) {
                request.path = stripPrefix(request.path, prefix);
            }
            Browsable browsable = child.getValue();
            browsable.browse(request, filter, result);
        }
    }
    public void search(BrowseRequest request, String filter, BrowseResult result) throws BrowseException {
        if (isRootId(request.path)) { //same, do nothing
            return;
        } else {
            Entry<String, Browsable> child = findChild(request);
            if (child == null) {
                throw new NoSuchObjectException("No Such Object: " + request.objectId);
            }
            String prefix = child.getKey();
            if (prefix != null && prefix.length() > 0) {
                request.path = stripPrefix(request.path, prefix);
            }
            Browsable browsable = child.getValue();
            browsable.search(request, filter, result);
        }
    }
    public void createObject(BrowseRequest request, JSONArray items, BrowseResult result) throws BrowseException {
        // At the root, routeChild returns null and the edit is silently ignored.
        Browsable browsable = routeChild(request);
        if (browsable != null) {
            browsable.createObject(request, items, result);
        }
    }
    public void destroyObject(BrowseRequest request, JSONArray items, BrowseResult result) throws BrowseException {
        Browsable browsable = routeChild(request);
        if (browsable != null) {
            browsable.destroyObject(request, items, result);
        }
    }
    public void updateObject(BrowseRequest request, String newValue, BrowseResult result) throws BrowseException {
        Browsable browsable = routeChild(request);
        if (browsable != null) {
            browsable.updateObject(request, newValue, result);
        }
    }
    /**
     * Like the overloads above: null at the root, otherwise the child whose key prefixes the path,
     * with that prefix stripped from the path.
     */
    private Browsable routeChild(BrowseRequest request) throws BrowseException {
        if (isRootId(request.path)) {
            return null;
        }
        Entry<String, Browsable> child = findChild(request);
        if (child == null) {
            throw new NoSuchObjectException("No Such Object: " + request.objectId);
        }
        String prefix = child.getKey();
        if (prefix != null && prefix.length() > 0) {
            request.path = stripPrefix(request.path, prefix);
        }
        return child.getValue();
    }
    public final void browseChild(BrowseRequest request, BrowseResult result) throws BrowseException {
        Entry<String, Browsable> child = findChild(request);
        if (child == null) {
            throw new NoSuchObjectException("No Such Object: " + request.objectId);
        }
        if (request != null) {
            String originalPrefix = child.getKey();
            String prefix = (originalPrefix != null && originalPrefix.length() > 0) ? originalPrefix : "";
            if (prefix.length() > 0) {
                try {
                    // Same stripping as stripPrefix, written inline: an out-of-range substring
                    // becomes an empty path.
                    request.path = request.path.substring(prefix.length() + 1);
                } catch (IndexOutOfBoundsException e) {
                    request.path = "";
                }
            }
            Browsable browsable = child.getValue();
            browsable.browse(request, result);
            if (originalPrefix != null && originalPrefix.length() > 0) {
                // Adds the child's key back onto the returned ids; a child that returns id "12"
                // under key "music" yields "music_12".
                result.prefixIds(originalPrefix);
            }
        }
    }
    /**
     * Returns the first child whose key is a prefix of the path, in HashMap iteration order. If
     * one key prefixes another, such as "a" and "ab", which one matches is not decided by length,
     * and an empty key matches every path.
     */
    private Entry<String, Browsable> findChild(BrowseRequest request) {
        for (Map.Entry<String, Browsable> entry : children.entrySet()) {
            if (request.path.startsWith(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }
    public final void addRouter(ObjectRouter router) {
        // A nested router is keyed by its own rootId, so its ids match the prefix used for
        // routing.
        addChild(router.rootId, router);
    }
    public final void addChild(String id, Browsable child) {
        // A second child with the same id replaces the first.
        children.put(id, child);
    }
    @Override
    public final void clear() {
        // Children are cleared recursively before being dropped from this router.
        for (Browsable b : this.children.values())
            b.clear();
        children.clear();
    }
    private HashMap<String, Browsable> children = new HashMap<String, Browsable>();
}
