// Stand-in for Play services' gms.tasks Task (Play services are not available here): a task that is
// already done when made; a listener added is answered at once.
package com.google.android.gms.tasks;

public class Task<T> {

    private final T mResult;
    private final boolean mSuccessful;

    private Task(T result, boolean successful) {
        mResult = result;
        mSuccessful = successful;
    }

    /** A successful task holding result. */
    public static <T> Task<T> done(T result) {
        return new Task<>(result, true);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public T getResult() {
        return mResult;
    }
}
