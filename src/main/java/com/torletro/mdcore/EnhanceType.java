package com.torletro.mdcore;

/**
 * The picture enhancements of the photo player's enhance popup.
 */
public enum EnhanceType {
    /**
     * PhotoFx gives each of these its own adjustment; eFixAll combines three of the others.
     */
    eBrightness,
    eContrast,
    eWhiteBalance,
    eFixLighting,
    eFixAll
}
