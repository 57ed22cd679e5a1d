// Stand-in for Firebase's instance id library (com.google.firebase.iid.InstanceIdResult): the push
// token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
