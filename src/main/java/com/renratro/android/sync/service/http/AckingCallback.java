package com.renratro.android.sync.service.http;

import android.os.Message;

public interface AckingCallback
{
    /**
     * Sends an acknowledgement for the given sync message along with progress.
     */
    void sendAckWithProgress( Message sync );
}
