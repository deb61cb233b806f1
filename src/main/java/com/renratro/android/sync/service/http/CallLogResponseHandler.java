package com.renratro.android.sync.service.http;

/**
 * Declares no members and implements no interface.
 */
public class CallLogResponseHandler
{
}
