package com.renratro.android.sync.service.http;

import android.os.RemoteException;

import com.renratro.android.sync.aidl.ISyncCallback;

public class TimeRemainingHelper {
	
	/**
	 * The estimate is refreshed once at least 300 KiB (307,200 bytes) have been counted since the
	 * last one.
	 */
	private final int TIME_UPDATE_BYTE_SIZE_LIMIT = 300 * 1024;
	
	private long mCurrentByteChunkSize;
	private long mCurrentStartTime;
	private long mTotalBytesLeftToTransfer;
	private float mPreviousTimeCalculation;
	private final ISyncCallback mCallback;
	
	public TimeRemainingHelper(ISyncCallback callback, long totalBytesToTransfer){
		mCallback = callback;
		mTotalBytesLeftToTransfer = totalBytesToTransfer;
		mCurrentStartTime = System.currentTimeMillis();
		mCurrentByteChunkSize = 0;
		mPreviousTimeCalculation = 0;
	}
	
	public void calculateTimeRemaining(int size) throws RemoteException{
		mCurrentByteChunkSize += size;
		mTotalBytesLeftToTransfer -= size;
		
		if(mCurrentByteChunkSize >= TIME_UPDATE_BYTE_SIZE_LIMIT){
			long currentTimeStamp = System.currentTimeMillis();
			long timeDifference = currentTimeStamp - mCurrentStartTime;
			// Long arithmetic happens before the float conversion: 30,720,000 bytes left after a
			// chunk that took 3,000 ms gives 300,000 ms.
			float timeRemaining = ((mTotalBytesLeftToTransfer*timeDifference)/TIME_UPDATE_BYTE_SIZE_LIMIT);
			
			if(mPreviousTimeCalculation > 0){
				// Averages with the previous estimate to smooth jumps; the first estimate is used
				// as it is.
				timeRemaining = (mPreviousTimeCalculation + timeRemaining)/2f;
			}
			mPreviousTimeCalculation = timeRemaining;
			mCurrentStartTime = System.currentTimeMillis();
			mCurrentByteChunkSize = 0;
			
			//convert time from millis to minutes
			int tr = (int)(timeRemaining/(1000f*60f));
			mCallback.onProgressUpdateTime(tr);
		}
	}
}
