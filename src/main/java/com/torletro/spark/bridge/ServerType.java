package com.torletro.spark.bridge;

/**
 * Indicates what kind of media server an item is being accessed from
 */
public enum ServerType {
  /**
   * Identifier for a DLNA media server.
   */
  DLNA_DMS("remote"),
  /**
   * Identifier for cloud server.
   */
  CL_ClOUD("clcloud");

  /**
   * The string value of the enum object.
   */
  private String value;

  /**
   * Enum Constructor.
   *
   * @param raw the raw
   */
  private ServerType(String raw) {
    // getValue returns this raw text, for example "remote" for DLNA_DMS and "clcloud" for
    // CL_ClOUD.
    this.value = raw;
  }

  /**
   * Gets the raw.
   *
   * @return the raw
   */
  public final String getValue() {
    return value;
  }
};
