/*
 * Reports a failed app-flow download as a SyncException with an error code and server error
 * message. Neither constructor sets an operation, so getOperation returns null.
 */
package com.renratro.android.sync.exception;

public class AppFlowDownloadException extends SyncException {
	
	private static final long serialVersionUID = -9086949373695833222L;

	public AppFlowDownloadException(String message, String errorCode, String errorMessage)
	{
		super(message, errorCode, errorMessage, null);
	}
	
	public AppFlowDownloadException(String message, String errorCode, String errorMessage, Throwable e)
	{
		super(message, errorCode, errorMessage, e, null);
	}

}
