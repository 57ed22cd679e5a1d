// Stand-in for aws-android-sdk-s3's client interface: the members the app calls.
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;

public interface AmazonS3 {
    void setRegion(Region region);

    void setEndpoint(String endpoint);
}
