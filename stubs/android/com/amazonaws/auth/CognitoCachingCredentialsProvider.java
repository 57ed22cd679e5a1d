// Stand-in for Amazon Cognito's credentials provider (aws-android-sdk-core): holds nothing, since
// the S3 stand-in needs no credentials.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    /**
     * Ignores every argument; the real provider uses them to fetch and cache credentials.
     */
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
