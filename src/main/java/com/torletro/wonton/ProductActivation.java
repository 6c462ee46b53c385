package com.torletro.wonton;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

import java.util.Locale;

public class ProductActivation {
    private static final String tag = ProductActivation.class.getSimpleName();
    static {
        System.loadLibrary("activation-jni");
    }

    /**
     * Check if user-defined activation key is matched with predefined activation key.
     * 
     * @param activationKey
     *            User-defined activation key
     * @return A value >= 0 if the activation key is valid, a negative value
     *         otherwise.
     */
    public static int checkProductCode(String activationKey) {
        // The cloud key pair is tried first. The non-cloud pair is tried only when the cloud pair
        // rejects the key, so a key accepted by both is stored as "cloud".
        int remainingDays =
            validateAndStore(activationKey, getResourceUpper(R.string.CONFIG_PRODUCT_CODE_CLOUD), getResourceUpper(R.string.CONFIG_PRODUCT_STRING_CLOUD), "cloud");
        if (remainingDays < 0) {
            return validateAndStore(activationKey, getResourceUpper(R.string.CONFIG_PRODUCT_CODE), getResourceUpper(R.string.CONFIG_PRODUCT_STRING), "nonCloud");
        }
        return remainingDays;
    }

    /**
     * Get activation flag, either true or false.
     * 
     * @return True for activated product, False, otherwise.
     */
    public static boolean isActivated() {
        // When activation is disabled in config, every install counts as activated and the stored
        // flag is ignored.
        if (isActivationEnabled()) {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            return preference.getBoolean("isProductActivated", false);
        }

        return true;
    }

    /**
     * Set activation flag.
     * 
     * @param isActivated
     *            True for input activated, false otherwise.
     */
    public static void setActivated(boolean isActivated) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        SharedPreferences.Editor editor = preference.edit();
        // Clearing activation also resets the stored product type to "nonCloud", so getProductType
        // cannot report a leftover cloud type.
        if(!isActivated){
        	editor.putString("isCloudOrNot", "nonCloud");
        }
        editor.putBoolean("isProductActivated", isActivated);
        editor.apply();
    }

    /**
     * Call native code validateActivationKey with predefined activation key to
     * check if input activation key is valid, and store the product type when it is.
     * 
     * @param activationKey
     *            User-defined activation key to be validated
     * @return A value >= 0 if the activation key is valid, a negative value
     *         otherwise.
     * @see ProductActivation.checkProductCode
     */
    private static int validateAndStore(String activationKey, String productCode, String productString, String productType) {
        // The key is upper-cased with Locale.US, like the predefined values, so case does not
        // matter and no locale-specific mapping applies.
        int remainingDays = validateActivationKey(productCode, productString, activationKey.toUpperCase(Locale.US));
        // Only an accepted key writes the product type. A rejected key leaves the previous value
        // in place.
        if (remainingDays >= 0) {
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("isCloudOrNot", productType);
            editor.apply();
        }
        return remainingDays;
    }

    private static String getResourceUpper(int resourceId) {
        return App.getResString(resourceId).toUpperCase(Locale.US);
    }

    /**
     * Call native code validateActivationKey with predefined activation key to
     * check if input activation key is valid
     * 
     * @param productCode
     *            Predefined activation key
     * @param productString
     *            Predefined product string
     * @param activationKey
     *            User-defined activation key to be validated
     * @return A value >= 0 if the activation key is valid, a negative value
     *         otherwise.
     */
    private static native int validateActivationKey(String productCode, String productString, String activationKey);

    /**
     * Check if activation function is enabled.
     * 
     * @return True if activation function is enabled in app. False, otherwise.
     */
    public static boolean isActivationEnabled() {
        return App.getInteger(R.integer.CONFIG_ACTIVATION) != 0;
    }
	
	/**
	 * Returns "cloud" or "nonCloud". With activation disabled the CONFIG_ENABLE_CL_CLOUD flag
	 * decides. With it enabled the type stored at validation is used, defaulting to "nonCloud".
	 */
	public static String getProductType(){
		String isCloudOrNot = "nonCloud";
		boolean isActivated = isActivationEnabled();    	
		
    	if(!isActivated && App.getConfigBoolean(R.bool.CONFIG_ENABLE_CL_CLOUD)){
    		isCloudOrNot = "cloud";
    	}else if(isActivated){
    		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(App.getContext());	  
            isCloudOrNot = preference.getString("isCloudOrNot", "nonCloud");
    	}	
    	
    	return isCloudOrNot;
	}
}
