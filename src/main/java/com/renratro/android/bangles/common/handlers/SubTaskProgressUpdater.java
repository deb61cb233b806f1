package com.renratro.android.bangles.common.handlers;

import com.renratro.android.sync.ProgressUpdater;

public class SubTaskProgressUpdater implements ProgressUpdater
{

	private final ProgressUpdater f_progressUpdater;
	private final float f_percentOfTotalProgress;
	private final float f_percentOffset;
	
	public SubTaskProgressUpdater(ProgressUpdater progressUpdater, float percentOfTotalProgress, float percentOffset)
	{
		f_progressUpdater = progressUpdater;
		f_percentOfTotalProgress = percentOfTotalProgress;
		f_percentOffset = percentOffset;
	}
	
	public void updateProgress(float percentComplete, String progressMessage)
	{
		f_progressUpdater.updateProgress(f_percentOfTotalProgress * percentComplete + f_percentOffset, progressMessage);
	}
	
}
