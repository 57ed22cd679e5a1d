// Stand-in for Firebase's instance id library (com.google.firebase.iid.FirebaseInstanceId). A real
// token comes from Google's servers, which nothing here reaches: this one is made on the device the
// first time it is asked for and kept for the life of the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null)
            token = "fcm:" + UUID.randomUUID();
        final String t = token;
        return new Task<InstanceIdResult>(() -> t);
    }
}
