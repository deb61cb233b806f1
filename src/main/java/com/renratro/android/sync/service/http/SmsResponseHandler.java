package com.renratro.android.sync.service.http;

/**
 * Declares no members, so instances carry no state or behaviour.
 */
public class SmsResponseHandler {
}
