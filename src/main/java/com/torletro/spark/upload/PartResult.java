package com.torletro.spark.upload;

/**
 * The failure of one upload part: its 1-based number and the error.
 */
final class PartResult {
    /**
     * Numbers start at 1, so part index i has number i + 1.
     */
    final int partNumber;
    final Exception error;

    PartResult(int partNumber, Exception error) {
        this.partNumber = partNumber;
        this.error = error;
    }
}
