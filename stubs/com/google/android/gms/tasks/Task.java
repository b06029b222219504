// Stand-in for Google Play services' Task: an operation that has already finished; listeners are called at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    final TResult mResult;
    final boolean mSuccessful;

    public Task(TResult result, boolean successful) {
        mResult = result;
        mSuccessful = successful;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // Runs the listener before returning, unlike Google Play services' Task.
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (mSuccessful) listener.onSuccess(mResult);
        return this;
    }
}
