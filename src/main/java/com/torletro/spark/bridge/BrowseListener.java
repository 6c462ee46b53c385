/*
 * Callback told the id of a browse task once it has terminated.
 */
package com.torletro.spark.bridge;

public interface BrowseListener {

  void onBrowseTerminated(String id);
}
