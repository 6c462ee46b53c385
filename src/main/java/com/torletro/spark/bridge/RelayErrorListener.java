package com.torletro.spark.bridge;

/**
 * Receives errors of relay handlers.
 */
public interface RelayErrorListener {

  /**
   * On error.
   *
   * @param ex the ex
   */
  void onError(Exception ex);

}
