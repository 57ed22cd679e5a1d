// Stand-in for aws-android-sdk-core's Region.
package com.amazonaws.regions;

/**
 * Builds a new Region on each call, where the SDK looks the region up in its loaded region
 * metadata.
 */
public class Region {
    public final Regions name;

    private Region(Regions name) {
        this.name = name;
    }

    public static Region getRegion(Regions name) {
        return new Region(name);
    }
}
