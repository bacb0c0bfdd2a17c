/*
 * Fixed feature switches read elsewhere in the app; all are constants except isPurchased, which
 * starts from IS_FULL_FEATURED and can be changed at run time.
 */
package com.raltelin.androidim.freelite.util;

public class Config {

	public static final boolean IS_FULL_FEATURED = false;

	public static boolean isPurchased = IS_FULL_FEATURED;

	public static final boolean IS_AD_ENABLED = true;

	public static final boolean IS_BUDDY_LOCATION_ENABLED = true;

    public static final boolean IS_FOR_TABLET_DEVICE = false;

    public static final boolean IS_ANALYTICS_ENABLED = false;

    public static final boolean CALL_LVL_AAL_LICENSE = false;

    public static final boolean CALL_GEODESIC_LICENSE = false;
    
    public static final boolean IS_MARKET = true;

    public static final boolean IS_WIFI_CHECK_ENABLED = false;
    
  
}
