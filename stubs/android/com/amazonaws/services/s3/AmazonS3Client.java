// Stand-in for aws-android-sdk-s3's client: keeps the endpoint, at which the transfer stand-in
// stores objects as http://<endpoint>/<bucket>/<key>.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client implements AmazonS3 {
    public String endpoint = "s3.amazonaws.com";

    public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
    }

    /**
     * Ignores the region; the library moves the endpoint to it.
     */
    @Override
    public void setRegion(Region region) {
    }

    @Override
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
