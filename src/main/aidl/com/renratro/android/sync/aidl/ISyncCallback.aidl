package com.renratro.android.sync.aidl;

import com.renratro.android.sync.domain.SyncResults;

/**
 * Progress sink of a sync; contentType is an index, 1/2/4/8 per content kind.
 */
interface ISyncCallback {
	void onProgressUpdate(int percentage);
	void onProgressUpdateWithText(int percentage, String event);
	void onEventTextChange(String event);
	void onError(String errorMessage, String errorCode, String operation);
	void onComplete(in SyncResults syncResults);
	void onCancel();
	void setProgressMax(int maxValue);
	void syncCancelled();
	void onProgressUpdateByContentType(int value, int contentType);
	void onProgressUpdateTime(int time);
	void onProgressUpdateNumber(int num, int contentType);
	void setProgressMaxByContentType(int max, int contentType);
	void setNumberMax(int max, int contentType);
}
