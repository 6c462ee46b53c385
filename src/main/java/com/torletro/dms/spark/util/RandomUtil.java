package com.torletro.dms.spark.util;

import java.util.Random;

public final class RandomUtil {

    private static final Random random = new Random();

    private RandomUtil() {
    }

    /** @return a random value from min (inclusive) to max (exclusive); min when max <= min. */
    public static long between(int min, int max) {
        if (max <= min) {
            return min;
        }
        // Result lies in [min, max): between(100, 200) gives 100 to 199.
        return min + (long) random.nextInt(max - min);
    }
}
