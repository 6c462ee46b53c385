package com.torletro.spark.bridge;

public final class ByteCounter {

  /**
   * The start.
   */
  public long start = 0;

  /**
   * The total.
   */
  private long total = 0;

  /**
   * The last.
   */
  public long last = 0;

  /**
   * Record chunk.
   *
   * @param size the size
   */
  public final void recordChunk(long size) {
    // last keeps only the latest chunk size, while total adds up every chunk.
    this.last = size;
    this.total += size;
  }

}
