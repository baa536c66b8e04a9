/*
 * Holds four string constants, one app identifier and three placement identifiers, readable from
 * anywhere without an instance.
 */
package com.dalsavel.android;

public class DalsavelConstants {

    /**
     * Java inlines these literal constants into the classes that read them, so any class using a
     * changed value must be recompiled.
     */
    public static final String FAIRBID_APP_ID = "YOUR_FAIRBID_APP_ID";

    public static final String FAIRBID_BANNER = "YOUR_FAIRBID_BANNER_PLACEMENT_ID";

    public static final String FAIRBID_INTER = "YOUR_FAIRBID_INTERSTITIAL_PLACEMENT_ID";

    public static final String FAIRBID_VIDEO = "YOUR_FAIRBID_VIDEO_PLACEMENT_ID";
}
