// Stand-in for aws-android-sdk-core's list of regions: the one region the app names.
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_2
}
