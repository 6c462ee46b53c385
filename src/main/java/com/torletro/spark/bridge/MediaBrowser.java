package com.torletro.spark.bridge;

import com.torletro.spark.didl.BrowseRequest;
import com.torletro.spark.didl.BrowseResult;
import com.torletro.spark.didl.Browsable;
import com.torletro.spark.didl.NoSuchObjectException;

import org.json.JSONArray;

/**
 * This class turns browse calls into requests on the library and collects the results.
 */
public class MediaBrowser {

  /**
   * Debug tag
   */
  private static final String TAG = MediaBrowser.class.getSimpleName();
  /**
   * The library serving the requests.
   */
  private Browsable library = null;
  /**
   * Whether the browser is initialized.
   */
  private boolean initialized = false;

  /**
   * Construct browse object with the library.
   */
  public MediaBrowser(Browsable library) {

    this.library = library;
  }

  /**
   * Traverse items from Library based on a browse request and get result back in a browse result.
   *
   * @param id     Represent the url path.
   * @param start  Zero-based start index.
   * @param limit  Number of items to retrieve.
   * @param ticket Ticket.
   * @return The browse result.
   */
  public final BrowseResult browse(String id, int start, int limit, String ticket, boolean removeTrackIdMetadata) {

    // The result starts as BROWSE_OK and echoes the ticket, so even an error reply can be matched
    // to its request.
    BrowseResult result = new BrowseResult();
    result.errorCode = "BROWSE_OK";
    result.ticket = ticket;

    // A null or empty id never reaches the library and returns INVALID_ARGUMENT.
    if (id == null || id.length() == 0) {

      result.errorCode = "INVALID_ARGUMENT";

    } else {

      BrowseRequest request = new BrowseRequest();
      // The id serves as both the path and the object id of the request.
      request.path = id;
      request.objectId = id;
      request.startIndex = start;
      request.limit = limit;
      request.hasFilter = removeTrackIdMetadata;

      // Only NoSuchObjectException becomes an error code. Any other exception from the library
      // propagates to the caller.
      try {
        library.browse(request, result);
      } catch (NoSuchObjectException e) {
        result.errorCode = "NO_SUCH_OBJECT";
      }
    }

    return result;
  }

  /**
   * Create a new object.
   *
   * @param id          The item id.
   * @param newItemJson The information of an item to be created.
   * @param ticket      String parameter by App.
   * @return The operation result.
   */
  public final BrowseResult createObject(String id, JSONArray newItemJson, String ticket) {

    // Mutations address one object (start 0, limit 1). The id is not checked here, so a null id is
    // passed through as path and object id.
    BrowseRequest request = new BrowseRequest();
    request.path = id;
    request.objectId = id;
    request.startIndex = 0;
    request.limit = 1;
    BrowseResult result = new BrowseResult();
    result.errorCode = "BROWSE_OK";
    result.ticket = ticket;

    try {
      library.createObject(request, newItemJson, result);
    } catch (NoSuchObjectException e) {
      result.errorCode = "NO_SUCH_OBJECT";
    }

    return result;
  }

  /**
   * Destroy an existing object.
   *
   * @param id     The item id.
   * @param idList The ids of the items to be destroyed.
   * @param ticket String parameter by App.
   * @return The operation result.
   */
  public final BrowseResult destroyObject(String id, JSONArray idList, String ticket) {

    BrowseRequest request = new BrowseRequest();
    request.path = id;
    request.objectId = id;
    request.startIndex = 0;
    request.limit = 1;
    // No errorCode is preset here, so the library decides it on success.
    BrowseResult result = new BrowseResult();
    result.ticket = ticket;

    try {
      library.destroyObject(request, idList, result);
    } catch (NoSuchObjectException e) {
      result.errorCode = "NO_SUCH_OBJECT";
    }

    return result;
  }

  /**
   * Update an existing object.
   *
   * @param id          The item id.
   * @param newItemJson The updated information of the item.
   * @param ticket      String parameter by App.
   * @return The operation result.
   */
  public final BrowseResult updateObject(String id, String newItemJson, String ticket) {

    BrowseRequest request = new BrowseRequest();
    request.path = id;
    request.objectId = id;
    request.startIndex = 0;
    request.limit = 1;
    BrowseResult result = new BrowseResult();
    result.ticket = ticket;

    try {
      library.updateObject(request, newItemJson, result);
    } catch (NoSuchObjectException e) {
      result.errorCode = "NO_SUCH_OBJECT";
    }

    return result;
  }

  /**
   * Search from the database for matching entries.
   *
   * @param id          The item id.
   * @param searchQuery Criteria.
   * @param startIndex  Start to search this index.
   * @param extra       The count.
   * @param data        String parameter by App.
   * @return The operation result.
   */
  public final BrowseResult search(String id, String searchQuery, String startIndex, String extra, String data) {

    BrowseResult result = new BrowseResult();
    result.errorCode = "BROWSE_OK";
    result.ticket = data;

    if (id == null || id.length() == 0) {

      result.errorCode = "INVALID_ARGUMENT";

    } else {

      int inputStartIndex = 0;
      // A limit of -1 is passed when no count is given.
      int inputCount = -1;

      if (startIndex != null && startIndex.length() > 0) {
        // Non-numeric text throws NumberFormatException out of search.
        inputStartIndex = Integer.valueOf(startIndex);
      }
      if (extra != null && extra.length() > 0) {
        /**
         * extra contains the count info
         */
        inputCount = Integer.valueOf(extra);
      }
      BrowseRequest request = new BrowseRequest();
      request.path = id;
      request.objectId = id;
      request.startIndex = inputStartIndex;
      request.limit = inputCount;

      try {
        library.search(request, searchQuery, result);
      } catch (NoSuchObjectException e) {
        result.errorCode = "NO_SUCH_OBJECT";
      }

    }

    return result;
  }
}
