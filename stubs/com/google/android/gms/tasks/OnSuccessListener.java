package com.google.android.gms.tasks;

/** Stand-in for Google Play services' task listener. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
