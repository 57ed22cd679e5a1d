// Stand-in for Google Play services' tasks library (com.google.android.gms.tasks.OnSuccessListener):
// what a Task hands its result to.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
