package com.valmerix.datamodels;

/**
 * The subscription banner stored in the prefs as `banner_data`.
 */
public class BannerAd {
    private String type;

    public String getType() {
        return type;
    }
}
