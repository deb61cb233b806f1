package com.renratro.android.mobilerecovery.metro.resources;

import android.content.Context;

import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.sync.resources.SyncResourceBundle;

/**
 * Supplies the progress and status text shown during sync, read from this app's string resources.
 */
public class SyncResourceBundleImpl implements SyncResourceBundle {

    /**
     * Held for the life of the bundle; SyncService passes itself, AlarmReceiver passes the context
     * it was given.
     */
    private final Context mContext;
    
    public SyncResourceBundleImpl(Context context) {
        mContext = context;
    }
    
    /**
     * Every getter calls getString at call time, so no text is cached here.
     */
    @Override
    public String getCompletedText() {
        return mContext.getString(R.string.COMPLETED_SYNC);
    }

    @Override
    public String getConnectingText() {
        return mContext.getString(R.string.CONNECTING);
    }

    @Override
    public String getPerformingBackupText() {
        return mContext.getString(R.string.PROCESS_BACKUP);
    }

    @Override
    public String getProcessingText() {
        return mContext.getString(R.string.PROCESSING);
    }

    @Override
    public String getStartingBackupText() {
        return mContext.getString(R.string.START_BACKUP);
    }

    @Override
    public String getStartingText() {
        return mContext.getString(R.string.STARTING);
    }

    @Override
    public String getSendingContactsText() {
        return mContext.getString(R.string.progress_sending_contacts);
    }

    @Override
    public String getReceivingContactsText() {
        return mContext.getString(R.string.progress_receiving_contacts);
    }

    @Override
    public String getDatabaseUpdateText() {
        return mContext.getString(R.string.progress_updating_database);
    }
}
