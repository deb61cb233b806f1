package com.renratro.android.sync.service.http;

/**
 * Reads the reply to a status ack. Like the location reply it carries nothing but a possible
 * error, which is returned, not thrown.
 */
public class SmsResponseHandler extends LocationSyncResponseHandler {
}
