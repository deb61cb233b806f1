package com.renratro.android.sync;

/**
 * Implemented by anything that wants percent-complete and message updates while work runs.
 */
public interface ProgressUpdater
{
    /**
     * Callback for providing progress updates
     * @param percentComplete - percent of progress
     * @param message - the message associated with the update
     */
    void updateProgress(float percentComplete, String message);
}
