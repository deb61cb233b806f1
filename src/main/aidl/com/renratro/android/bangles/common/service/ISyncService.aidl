package com.renratro.android.bangles.common.service;

import com.renratro.android.sync.aidl.ISyncCallback;

/**
 * Binder of the sync service: the UI registers its callback, starts or cancels the sync and reads
 * the current state.
 */
interface ISyncService {
	void registerCallback(ISyncCallback callback);
	void unregisterCallback(ISyncCallback callback);
	void cancelSync();
	void startSync();
	String getCurrentEvent();
	int getCurrentProgress();
	int getMaxProgress();
	int[] getMaxCountForEachType();
	int[] getCurrentCountsForEachType();
	int[] getMaxProgressForEachType();
	int[] getCurrentProgressForEachType();
	int getTimeRemaining();
}
