/*
 * Shows the outcome of a sync run. onCreate reads a parcelled SyncResults from the launching
 * intent and asks the subclass for its layout, its views and its formatted count strings, then
 * writes those strings into the views and fills in the next-sync line. Subclasses supply every
 * view and every piece of text through the abstract getters, so this class only fixes the order:
 * layout first, then view lookup, then text. The OK button picks the next screen from stored
 * preferences and always finishes this one.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.sync.domain.SyncResults;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The view getters are called after setContentView, so subclasses must return views that belong to
 * the layout given by getLayout.
 */
public abstract class BaseSyncResultActivity extends Activity {
    private static final String TAG = BaseSyncResultActivity.class.getSimpleName();
    private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncResultActivity.class);

    private Button mBackupCompletedButton;

    /**
     * Cached by onCreate from the abstract getters. Any of them may be null, and setText skips
     * null ones, so a layout can leave out a count.
     */
    private TextView mServerAddedTextView;
    private TextView mServerUpdatedTextView;
    private TextView mServerDeletedTextView;
    private TextView mClientAddedTextView;
    private TextView mClientUpdatedTextView;
    private TextView mClientDeletedTextView;
    private TextView mTotalSentTextView;

    /**
     * Formatted strings built once in onCreate from the same SyncResults object. Each one pairs
     * with one TextView above.
     */
    private String mServerCreateCountStr;
    private String mServerDeleteCountStr;
    private String mClientCreateCountStr;
    private String mClientDeleteCountStr;
    private String mServerUpdateCountStr;
    private String mClientUpdateCountStr;
    private String mTotalSentCountStr;

    /**
     * Extra key under which the launching intent must carry a parcelable SyncResults. onCreate
     * reads it straight from getExtras() with no fallback, so the extras bundle must be present.
     */
    public static final String INTENT_EXTRA_SYNCRESULTS = "SYNCRESULTS";
    public static final String INTENT_EXTRA_CONTENRESULTS = "CONTENTRESULTS";

    /**
     * Created in onCreate and read later by the OK button's listener to choose the next screen.
     */
    protected ApplicationPreferences mAppPrefs;

    protected abstract int getLayout();

    /**
     * Each count getter receives the SyncResults object as its only vararg and returns the text to
     * show. The text goes unused when the matching view is null.
     */
    protected abstract String getTotalSentCountText(Object... values);

    protected abstract String getClientDeleteCountText(Object... values);

    protected abstract String getClientUpdateCountText(Object... values);

    protected abstract String getClientCreateCountText(Object... values);

    protected abstract String getServerDeleteCountText(Object... values);

    protected abstract String getServerUpdateCountText(Object... values);

    protected abstract String getServerCreateCountText(Object... values);

    /**
     * Receives the next sync time already formatted as a full date with a short time in the
     * default locale.
     */
    protected abstract String getNextSyncInfoText(Object... values);

    protected abstract String getNextSyncInfoNeverText();

    protected abstract Button getOkButton();

    protected abstract TextView getServerAddedTextView();

    protected abstract TextView getServerUpdatedTextView();

    protected abstract TextView getServerDeletedTextView();

    protected abstract TextView getClientAddedTextView();

    protected abstract TextView getClientUpdatedTextView();

    protected abstract TextView getClientDeletedTextView();

    protected abstract TextView getTotalSentTextView();

    protected abstract TextView getNextBackupTextView();
    
    protected abstract Class<?> getMainMenuActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and the views are looked up only
        // after the layout is set, so the getters can find them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mAppPrefs = new ApplicationPreferences(getApplicationContext());

        setContentView(getLayout());

        Intent intent = getIntent();
        SyncResults syncResults = (SyncResults)intent.getExtras().getParcelable(INTENT_EXTRA_SYNCRESULTS);

        mBackupCompletedButton = getOkButton();
        mServerAddedTextView = getServerAddedTextView();
        mServerUpdatedTextView = getServerUpdatedTextView();
        mServerDeletedTextView = getServerDeletedTextView();
        mClientAddedTextView = getClientAddedTextView();
        mClientUpdatedTextView = getClientUpdatedTextView();
        mClientDeletedTextView = getClientDeletedTextView();
        mTotalSentTextView = getTotalSentTextView();

        // All strings are computed before setText runs, so setText only pushes stored values into
        // the views.
        mServerCreateCountStr = getServerCreateCountText(syncResults);
        mServerDeleteCountStr = getServerDeleteCountText(syncResults);
        mClientCreateCountStr = getClientCreateCountText(syncResults);
        mClientDeleteCountStr = getClientDeleteCountText(syncResults);
        mServerUpdateCountStr = getServerUpdateCountText(syncResults);
        mClientUpdateCountStr = getClientUpdateCountText(syncResults);
        mTotalSentCountStr = getTotalSentCountText(syncResults);

        setText();
        nextSyncInfo();

        /*
         * Finishes the activity and starts the appropriate activity
         */
        mBackupCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null when neither branch below applies. The screen then just finishes,
                // returning to whatever activity lies beneath it.
                Intent intent = null;

                String excludeAccounts = mAppPrefs.getExcludeAccountType();
                
                // During the initial setup sync, the next screen is the subclass's main menu
                // activity.
                if (mAppPrefs.getInitialSetupSync()) {
                    intent = new Intent(getApplicationContext(), getMainMenuActivityClass());
                }
                
                // Show the cloud contacts instruction if it is still pending and some accounts are excluded
                if (AppStateUtils.getSDKVersion() >= 5 && mAppPrefs.showCloudContactsRestoreInstruction()
                		&& (excludeAccounts != null) && !("".equals(excludeAccounts))) {
                    // Build Intent
                    Intent cloudContactInstructionIntent = new Intent("com.renratro.android.bangles.CLOUD_CONTACTS_INSTRUCTION");
                    
                    // Verify Intent can resolve properly
                    ComponentName cn = cloudContactInstructionIntent.resolveActivity(getPackageManager());
                    
                    // When the instruction screen resolves, it replaces the main menu choice made
                    // above; if no activity answers the action, the earlier choice stands.
                    // Example: initial setup true, SDK 8, instruction pending, a non-empty
                    // excluded account type and a resolvable action, so the instruction screen
                    // opens instead of the main menu.
                    if (cn != null) {
                        intent = cloudContactInstructionIntent;
                    } 
                }

                if (intent != null) {
                    startActivity(intent);
                }

                // Runs whether or not another activity was started.
                finish();
            }
        });

    }

    /**
     * Copies each cached string into its view if that view exists. A null view means the layout
     * lacks that count, and the string is skipped.
     */
    private void setText() {
        if (mTotalSentTextView != null) {
            mTotalSentTextView.setText(mTotalSentCountStr);
        }
        if (mClientAddedTextView != null) {
            mClientAddedTextView.setText(mClientCreateCountStr);
        }
        if (mClientUpdatedTextView != null) {
            mClientUpdatedTextView.setText(mClientUpdateCountStr);
        }
        if (mClientDeletedTextView != null) {
            mClientDeletedTextView.setText(mClientDeleteCountStr);
        }
        if (mServerAddedTextView != null) {
            mServerAddedTextView.setText(mServerCreateCountStr);
        }
        if (mServerUpdatedTextView != null) {
            mServerUpdatedTextView.setText(mServerUpdateCountStr);
        }
        if (mServerDeletedTextView != null) {
            mServerDeletedTextView.setText(mServerDeleteCountStr);
        }
    }

    /*
     * Finds the next sync info TextView in the layout and sets to the next sync
     * time
     */
    protected void nextSyncInfo() {
        // Unlike the count views, this view is used without a null check, so every subclass layout
        // must provide it.
        TextView nextBackupTextView = getNextBackupTextView();

        // Reads a separate preferences object on each call rather than mAppPrefs.
        ApplicationPreferences appPreferences = new ApplicationPreferences(this);
        Date nextSyncTime = appPreferences.getNextSyncTime();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale
                .getDefault());

        // Starts as the subclass's "never" text. It is replaced only when a next time is stored
        // and the auto sync frequency is not NEVER. A stored time together with frequency NEVER
        // still shows the never text.
        String nextSyncText = getNextSyncInfoNeverText();

        if ((nextSyncTime != null) && (appPreferences.getAutosyncFrequency() != AutoSyncFrequency.NEVER)) {
            nextSyncText = getNextSyncInfoText(dateFormat.format(nextSyncTime));
        }

        nextBackupTextView.setText(nextSyncText);
    }
}
