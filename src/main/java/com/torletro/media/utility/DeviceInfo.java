package com.torletro.media.utility;

import android.os.Build;

import java.util.Locale;

/**
 * What the engine needs to know about the device.
 */
public final class DeviceInfo {
    /** The SoC family from the board/hardware name, e.g. "omap", "msm", "exynos"; "" when unknown. */
    public static final String SOC_FAMILY = socFamily();

    private DeviceInfo() {
    }

    private static String socFamily() {
        final String hw = ((Build.HARDWARE != null ? Build.HARDWARE : "") + " " + (Build.BOARD != null ? Build.BOARD : ""))
                .toLowerCase(Locale.US);
        final String[] families = {"omap", "msm", "qcom", "exynos", "tegra", "mt", "rk", "sun"};
        for (String family : families) {
            if (hw.startsWith(family) || hw.contains(" " + family))
                return family;
        }
        return "";
    }
}
