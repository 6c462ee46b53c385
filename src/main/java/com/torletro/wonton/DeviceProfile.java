/*
 * Identifies the device the app runs on by comparing the platform's Build.PRODUCT and Build.MODEL,
 * case-insensitively, against a fixed table of known profiles, and falls back to a profile built
 * from the live Build values when none matches. The choice is made once, in a static initializer,
 * and held in current for the lifetime of the class; getCurrent returns it and isSpecialDevice
 * classifies it. A second static initializer then fills the set of special devices and logs the
 * chosen profile, so the constants must be declared before both blocks. Instances can only be made
 * here, through the private constructor.
 */
package com.torletro.wonton;

import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;

/**
 * Profile with product, model, brand, manufacturer, fingerprint and device of the current device;
 * information retrieved from builtin Build class of Android.
 */
public class DeviceProfile {

    /**
     * Log tag taken from the class name; used once, to log the chosen profile when the class is
     * loaded.
     */
    private static final String TAG = DeviceProfile.class.getSimpleName();

    /*
     * Profiles of known devices
     */
    public static final DeviceProfile HARMONY_UPC300 = new DeviceProfile(
            "harmony", "UPC300-2.2", "Flextronics", "malata", null, "harmony");

    /**
     * Only product and model take part in matching, so a table entry may leave brand,
     * manufacturer, fingerprint and device null; those nulls show as the text null in toString.
     * Fingerprint is null in every table entry.
     */
    public static final DeviceProfile GALAXY_TAB_P1000 = new DeviceProfile(
            "GT-P1000", "GT-P1000", null, null, null, null);

    public static final DeviceProfile GALAXY_TAB_P1010 = new DeviceProfile(
            "GT-P1010", "GT-P1010", null, null, null, null);

    public static final DeviceProfile GALAXY_TAB_P7510 = new DeviceProfile(
            "GT-P7510", "GT-P7510", "samsung", "samsung", null, "GT-P7510");

    public static final DeviceProfile HTC_FLYER_P510E = new DeviceProfile(
            "htc_flyer", "HTC Flyer P510e", null, null, null, null);

    /**
     * Shares product htc_flyer with the entry above; the two are told apart by model alone, and
     * the same holds for the htc_pyramid pair and the TW_epad pair below.
     */
    public static final DeviceProfile HTC_FLYER_P512 = new DeviceProfile(
            "htc_flyer", "HTC Flyer P512", null, null, null, null);

    public static final DeviceProfile HTC_SENSATION_Z710E = new DeviceProfile(
            "htc_pyramid", "HTC Sensation Z710e", null, null, null, null);

    public static final DeviceProfile HTC_SENSATION_XE = new DeviceProfile(
            "htc_pyramid", "HTC Sensation XE with Beats Audio Z715e", null, null, null, null);

    public static final DeviceProfile HTC_DESIRE_HD = new DeviceProfile(
            "htc_ace", "Desire HD", null, null, null, null);

    public static final DeviceProfile GALAXY_S2_I9100 = new DeviceProfile(
            "GT-I9100", "GT-I9100", "samsung", "samsung", null, "GT-I9100");

    public static final DeviceProfile MOTOROLA_XOOM = new DeviceProfile(
            "trygon", "Xoom", "verizon", "Motorola", null, "stingray");

    public static final DeviceProfile MOTOROLA_MILESTONE = new DeviceProfile(
            "umts_sholes", "Milestone", "MOTO_RTSEA", "motorola", null, "umts_sholes");

    public static final DeviceProfile MOTOROLA_ME863 = new DeviceProfile(
            "SLNHK", "ME863", "MOTO", "motorola", null, "umts_solana");

    public static final DeviceProfile LG_P990 = new DeviceProfile(
            "lge_star", "LG-P990", "lge", "lge", null, "p990");

    public static final DeviceProfile GALAXY_NOTE_N7000 = new DeviceProfile(
            "GT-N7000", "GT-N7000", "samsung", "samsung", null, "GT-N7000");

    public static final DeviceProfile XPERIA_MT15I = new DeviceProfile(
            "MT15i_1249-7962", "MT15i", "SEMC", "Sony Ericsson", null, "MT15i");

    public static final DeviceProfile XPERIA_LT18I = new DeviceProfile(
            "LT18i_1255-2210", "LT18i", "SEMC", "Sony Ericsson", null, "LT18i");

    public static final DeviceProfile GALAXY_NEXUS = new DeviceProfile(
            "yakjuzs", "Galaxy Nexus", "samsung", "samsung", null, "maguro");

    public static final DeviceProfile NEXUS_S = new DeviceProfile(
            "soju", "Nexus S", "google", "samsung", null, "crespo");

    public static final DeviceProfile GALAXY_S_I9000 = new DeviceProfile(
            "GT-I9000", "GT-I9000", "samsung", "samsung", null, "GT-I9000");

    public static final DeviceProfile GALAXY_S3_I9300 = new DeviceProfile(
            "m0zs", "GT-I9300", "samsung", "samsung", null, "m0");

    public static final DeviceProfile TRANSFORMER_TF101 = new DeviceProfile(
            "TW_epad", "Transformer TF101", "asus", "asus", null, "TF101");

    public static final DeviceProfile TRANSFORMER_PRIME_TF201 = new DeviceProfile(
            "TW_epad", "Transformer Prime TF201", "asus", "asus", null, "TF201");

    public static final DeviceProfile SONY_TABLET_S = new DeviceProfile(
            "nbx03_002", "Sony Tablet S", "Sony", "Sony", null, "nbx03");

    public static final DeviceProfile HTC_WILDFIRE_S = new DeviceProfile(
            "htc_marvel", "HTC Wildfire S A510e", "htc_asia_tw", "HTC", null, "marvel");

    public static final DeviceProfile ACER_A501 = new DeviceProfile(
            "picasso3g_generic1", "A501", "acer", "Acer", null, "picasso");
    /*
     * Current device
     */
    protected static DeviceProfile current = null;

    static {
        // Tests run top to bottom and the first entry whose product and model both match wins;
        // GALAXY_S3_I9300 is tested last although declared earlier. For example PRODUCT
        // htc_pyramid with MODEL HTC Sensation Z710e fails the two Flyer tests on product and is
        // taken by the HTC_SENSATION_Z710E test. Reading the constants here works only because
        // they are declared above: static fields initialize in textual order, so a constant
        // declared after this block would still be null when it runs.
        if (Build.PRODUCT.equalsIgnoreCase(HARMONY_UPC300.product)
                && Build.MODEL.equalsIgnoreCase(HARMONY_UPC300.model)) {
            current = HARMONY_UPC300;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_TAB_P1000.product) && Build.MODEL.equalsIgnoreCase(GALAXY_TAB_P1000.model)) {
            current = GALAXY_TAB_P1000;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_TAB_P1010.product) && Build.MODEL.equalsIgnoreCase(GALAXY_TAB_P1010.model)) {
            current = GALAXY_TAB_P1010;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_TAB_P7510.product) && Build.MODEL.equalsIgnoreCase(GALAXY_TAB_P7510.model)) {
            current = GALAXY_TAB_P7510;
        } else if (Build.PRODUCT.equalsIgnoreCase(HTC_FLYER_P510E.product) && Build.MODEL.equalsIgnoreCase(HTC_FLYER_P510E.model)) {
            current = HTC_FLYER_P510E;
        } else if (Build.PRODUCT.equalsIgnoreCase(HTC_FLYER_P512.product) && Build.MODEL.equalsIgnoreCase(HTC_FLYER_P512.model)) {
            current = HTC_FLYER_P512;
        } else if (Build.PRODUCT.equalsIgnoreCase(HTC_SENSATION_Z710E.product) && Build.MODEL.equalsIgnoreCase(HTC_SENSATION_Z710E.model)) {
            current = HTC_SENSATION_Z710E;
        } else if (Build.PRODUCT.equalsIgnoreCase(HTC_SENSATION_XE.product) && Build.MODEL.equalsIgnoreCase(HTC_SENSATION_XE.model)) {
            current = HTC_SENSATION_XE;
        } else if (Build.PRODUCT.equalsIgnoreCase(HTC_DESIRE_HD.product) && Build.MODEL.equalsIgnoreCase(HTC_DESIRE_HD.model)) {
            current = HTC_DESIRE_HD;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_S2_I9100.product) && Build.MODEL.equalsIgnoreCase(GALAXY_S2_I9100.model)) {
            current = GALAXY_S2_I9100;
        } else if (Build.PRODUCT.equalsIgnoreCase(MOTOROLA_XOOM.product) && Build.MODEL.equalsIgnoreCase(MOTOROLA_XOOM.model)) {
            current = MOTOROLA_XOOM;
        } else if (Build.PRODUCT.equalsIgnoreCase(MOTOROLA_MILESTONE.product)
                && Build.MODEL.equalsIgnoreCase(MOTOROLA_MILESTONE.model)) {
            current = MOTOROLA_MILESTONE;
        } else if (Build.PRODUCT.equalsIgnoreCase(MOTOROLA_ME863.product)
                && Build.MODEL.equalsIgnoreCase(MOTOROLA_ME863.model)) {
            current = MOTOROLA_ME863;
        } else if (Build.PRODUCT.equalsIgnoreCase(LG_P990.product)
                && Build.MODEL.equalsIgnoreCase(LG_P990.model)) {
            current = LG_P990;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_NOTE_N7000.product)
                && Build.MODEL.equalsIgnoreCase(GALAXY_NOTE_N7000.model)) {
            current = GALAXY_NOTE_N7000;
        } else if (Build.PRODUCT.equalsIgnoreCase(XPERIA_MT15I.product)
                && Build.MODEL.equalsIgnoreCase(XPERIA_MT15I.model)) {
            current = XPERIA_MT15I;
        } else if (Build.PRODUCT.equalsIgnoreCase(XPERIA_LT18I.product)
                && Build.MODEL.equalsIgnoreCase(XPERIA_LT18I.model)) {
            current = XPERIA_LT18I;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_NEXUS.product)
                && Build.MODEL.equalsIgnoreCase(GALAXY_NEXUS.model)) {
            current = GALAXY_NEXUS;
        } else if (Build.PRODUCT.equalsIgnoreCase(NEXUS_S.product)
                && Build.MODEL.equalsIgnoreCase(NEXUS_S.model)) {
            current = NEXUS_S;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_S_I9000.product)
                && Build.MODEL.equalsIgnoreCase(GALAXY_S_I9000.model)) {
            current = GALAXY_S_I9000;
        } else if (Build.PRODUCT.equalsIgnoreCase(TRANSFORMER_TF101.product)
                && Build.MODEL.equalsIgnoreCase(TRANSFORMER_TF101.model)) {
            current = TRANSFORMER_TF101;
        } else if (Build.PRODUCT.equalsIgnoreCase(TRANSFORMER_PRIME_TF201.product)
                && Build.MODEL.equalsIgnoreCase(TRANSFORMER_PRIME_TF201.model)) {
            current = TRANSFORMER_PRIME_TF201;
        } else if (Build.PRODUCT.equalsIgnoreCase(SONY_TABLET_S.product)
                && Build.MODEL.equalsIgnoreCase(SONY_TABLET_S.model)) {
            current = SONY_TABLET_S;
        } else if (Build.PRODUCT.equalsIgnoreCase(HTC_WILDFIRE_S.product)
                && Build.MODEL.equalsIgnoreCase(HTC_WILDFIRE_S.model)) {
            current = HTC_WILDFIRE_S;
        } else if (Build.PRODUCT.equalsIgnoreCase(ACER_A501.product)
                && Build.MODEL.equalsIgnoreCase(ACER_A501.model)) {
            current = ACER_A501;
        } else if (Build.PRODUCT.equalsIgnoreCase(GALAXY_S3_I9300.product)
                && Build.MODEL.equalsIgnoreCase(GALAXY_S3_I9300.model)) {
            current = GALAXY_S3_I9300;
        } else {
            // No table entry matched: build a profile from the live Build values, so current is
            // set on every path and getCurrent never returns null; this profile is a fresh object
            // and is never in SPECIAL_DEVICES.
            current = new DeviceProfile(
                        Build.PRODUCT, Build.MODEL, Build.BRAND, Build.MANUFACTURER, Build.FINGERPRINT, Build.DEVICE);
        }
    }
    /**
     * Known profiles that isSpecialDevice reports as special besides any HTC product.
     * DeviceProfile does not override equals or hashCode, so membership is by object identity:
     * only the exact constant instances count, not a separate profile with equal fields.
     */
    private static HashSet SPECIAL_DEVICES;

    static {
        // Filled in a second static block that runs after the one that sets current, which is why
        // current is non-null for the log call at the end.
        SPECIAL_DEVICES = new HashSet<DeviceProfile>();
        SPECIAL_DEVICES.add(GALAXY_S_I9000);
        SPECIAL_DEVICES.add(GALAXY_S2_I9100);
        SPECIAL_DEVICES.add(GALAXY_TAB_P1000);
        SPECIAL_DEVICES.add(GALAXY_TAB_P1010);
        SPECIAL_DEVICES.add(GALAXY_NOTE_N7000);
        SPECIAL_DEVICES.add(LG_P990);
        Log.v(TAG, current.toString());
    }

    /*
     * Product values
     */
    public final String product;
    /**
     * These six fields are fixed at construction; for the fallback profile they hold the live
     * Build values, for table entries the literals above.
     */
    public final String model;
    public final String brand;
    public final String manufacturer;
    public final String fingerprint;
    public final String device;

    /*
     * Constructor
     */
    private DeviceProfile(
            String product,
            String model,
            String brand,
            String manufacturer,
            String fingerprint,
            String device
            ) {
        // Arguments are stored as given, nulls included.
        this.product = product;
        this.model = model;
        this.brand = brand;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.device = device;
    }

    /*
     * Static methods
     */
    public static DeviceProfile getCurrent() {
        // Returns the profile chosen at class load; every call returns the same object, so
        // comparing with == against a constant such as GALAXY_NEXUS works.
        return current;
    }

    public static boolean isSpecialDevice() {
        boolean is_special = false;
        // Any product starting with htc, in any case, is special whether or not it is in the
        // table: for example htc_marvel of HTC_WILDFIRE_S, or an unknown htc product that fell
        // back to a live profile. Locale.US keeps the lowercasing independent of the device
        // language.
        if (Build.PRODUCT.toLowerCase(Locale.US).startsWith("htc")) {
            is_special = true;
        } else {
            // Otherwise special only when current is one of the six constants in SPECIAL_DEVICES;
            // GALAXY_S3_I9300 or a fallback profile gives false.
            is_special = SPECIAL_DEVICES.contains(current);
        }
        return is_special;
    }

    @Override
    public String toString() {
        // Builds six labelled lines, one per field, with no trailing newline; a null field is
        // appended as the text null, as in BRAND: null for GALAXY_TAB_P1000.
        StringBuilder builder = new StringBuilder();
        builder
            .append("PRODUCT: ").append(product).append('\n')
            .append("MODEL: ").append(model).append('\n')
            .append("BRAND: ").append(brand).append('\n')
            .append("MANUFACTURER: ").append(manufacturer).append('\n')
            .append("FINGERPRINT: ").append(fingerprint).append('\n')
            .append("DEVICE: ").append(device);
        return builder.toString();
    }
}
