package com.weltaren;

/**
 * A call back to notify entities who are waiting that a task is finished.
 */
public interface CompletionCallback {

    /**
     * Notifies the caller that the job is done.
     */
    void onComplete();
}
