/*
 * Shows the app's main menu, whose buttons open the backup, location, add-service, settings, help
 * and about screens, with text reporting the last and next backup and the state of location
 * tracking. The stored subscription level, read in onCreate and again in each onResume, decides
 * which buttons and info panels are visible. The status text is rebuilt by setAccountInfo, which
 * always runs through mHandler: onResume posts one refresh, and while the screen is resumed a
 * preference listener posts another when one of a few keys changes. A volume-key sequence typed
 * here opens the secret menu, and an alarm flag in the app state sends the user to the alarm
 * screen on resume.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.mobilebackup.metro.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/*
 * Main Window of the Application
 */
public class MainMenuActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private static final String TAG_GPS = "gps";

    private static final String TAG_LOCATION = "location";
    
    private static final Logger s_logger = 
        LoggerFactory.getLogger(MainMenuActivity.class);

    /**
     * Created in onCreate; it supplies the subscription level, the app state and every value shown
     * in the status text, and it is the object the change listener is registered on.
     */
    private ApplicationPreferences mPref;

    /**
     * What code of the refresh message; the handler ignores any other code.
     */
    private static final int MESSAGE_PROPERTIES_CHANGED = 1000;

    private TextView mLastBackupTextView;

    private Button mSyncContacts;

    private LinearLayout mSyncInfo;

    private TextView mNextBackupTextView;

    private TextView mGpsEnableTextView;

    private TextView mLocationInfoTextView;

    private LinearLayout mlocationinfo;

    /**
     * Rebuilt on every refresh; it starts with a date-and-time pattern and is switched to a
     * time-only pattern partway through setAccountInfo.
     */
    private SimpleDateFormat mDateFormat;

    private LocationManager mLocationManager;

    /**
     * Values 1, 2 and 3 select a layout in MainMenuCustomize; any other value leaves the views as
     * inflated.
     */
    private Long sub_level;
 
    private Button mLocationChecks;

    private Button mAddBackupService;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main thread's looper and each refresh runs there after the posting callback has
     * returned.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_PROPERTIES_CHANGED:
                    setAccountInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_mainmenu);

         Button syncButton = (Button)findViewById(R.id.mainmenu_backup);

         Button locationButton = (Button)findViewById(R.id.mainmenu_location);

        Button addBackupService = (Button)findViewById(R.id.mainmenu_addbackup_service);

        Button settingsButton = (Button)findViewById(R.id.mainmenu_settings);
        Button helpButton = (Button)findViewById(R.id.mainmenu_help);
        Button aboutButton = (Button)findViewById(R.id.mainmenu_about);

         
         
         // These repeat the ids of the local buttons above; the fields keep the views so
         // MainMenuCustomize can hide or show them later.
         mSyncContacts = (Button)findViewById(R.id.mainmenu_backup);

         mSyncInfo = (LinearLayout)findViewById(R.id.mainmenu_backupinfo_layout);

         mLocationChecks = (Button)findViewById(R.id.mainmenu_location);

         mlocationinfo = (LinearLayout)findViewById(R.id.mainmenu_locationinfo_layout);

         mAddBackupService = (Button)findViewById(R.id.mainmenu_addbackup_service);

        // One listener serves all six buttons and tells them apart by view id.
        MainMenuOnClickListener onClickListener = new MainMenuOnClickListener();
        syncButton.setOnClickListener(onClickListener);

        locationButton.setOnClickListener(onClickListener);

        addBackupService.setOnClickListener(onClickListener);

        settingsButton.setOnClickListener(onClickListener);
        helpButton.setOnClickListener(onClickListener);
        aboutButton.setOnClickListener(onClickListener);

        mPref = new ApplicationPreferences(this);
        
        // Clears the initial-setup-sync flag each time this screen is created.
        mPref.setInitialSetupSync(false);
        
        // Must be set before gpsProviderEnabled or networkProviderEnabled runs, both just below
        // and later in setAccountInfo.
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        sub_level = mPref.getSubLevel();

        // Level 1 hides the location features, so only other levels are prompted; the prompt
        // appears when either provider is off, for example GPS on but network location off.
        if (sub_level.longValue() != 1) {
            if(!gpsProviderEnabled() || !(networkProviderEnabled()))
            {
                // prompt to enable GPS
                buildAlertMessageNoGps();
            }
        }
         
        // Runs after the prompt is shown, so the layout is adjusted behind the dialog.
        MainMenuCustomize(sub_level);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // 0x100: alarm ringing state flag
        if((mPref.getAppState() & AppConstants.STATE_ALARM) == AppConstants.STATE_ALARM)
        {
            // The state is a bit set: the alarm screen opens only when all STATE_ALARM bits are
            // set, whatever the other bits hold, and this screen still finishes resuming beneath
            // it.
            Intent goToAlarmActivity = new Intent(this, SoundAlarmActivity.class);
            // go to the alarm activity
            startActivity(goToAlarmActivity);
        }

        // register to listen for preference changes
        mPref.registerOnSharedPreferenceChangeListener(this);

        // Refreshes at once so values changed while the listener was unregistered are shown.
        mHandler.sendEmptyMessage(MESSAGE_PROPERTIES_CHANGED);

        // Re-read on every resume so a level changed while another screen was in front takes
        // effect here.
        sub_level = mPref.getSubLevel();
        System.out.println("****sublevel resume---->" + sub_level);

        MainMenuCustomize(sub_level);
    }

    /**
     * Unregisters the listener that onResume registers, so refreshes are only posted while this
     * screen is in the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // stop listening for preference changes
        mPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Levels 1 and 2 only hide views, and only level 3 makes the sync and location views visible
     * again, so a view hidden for one level stays hidden if the level later changes to 1 or 2
     * without passing through 3. Example: level 2 hides the backup button and its info panel but
     * leaves the location and add-service views as they were.
     */
    private void MainMenuCustomize(Long s_level){

        if(s_level.longValue() == 1) {
            mLocationChecks.setVisibility(View.GONE);
            mlocationinfo.setVisibility(View.GONE);
            mAddBackupService.setVisibility(View.GONE);
        }

        if(s_level.longValue() == 2) {
            mSyncContacts.setVisibility(View.GONE);
            mSyncInfo.setVisibility(View.GONE);
        }

        if(s_level.longValue() == 3) {
            mAddBackupService.setVisibility(View.GONE);
            mLocationChecks.setVisibility(View.VISIBLE);
            mlocationinfo.setVisibility(View.VISIBLE);
            mSyncContacts.setVisibility(View.VISIBLE);
            mSyncInfo.setVisibility(View.VISIBLE);
        } 	


    }
	 
    /**
     * Returning null means no dialog is created by id; the GPS prompt is built and shown directly
     * instead.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        return null;
    }

    /**
     * Index of the next expected key in SECRET_MENU; onKeyDown advances it and sets it back to 0
     * on a wrong key or once the sequence completes.
     */
    private int f_secretCode = 0;
    
    // key sequence that opens the secret menu
    private static final int[] SECRET_MENU = new int[]{
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN
    };

    
    
    
    
    
    /**
     * Matches presses one at a time against the 21-key SECRET_MENU. A wrong key resets progress to
     * 0 and is not itself tried as the first key, so after up, down, up the next press has to be
     * the first key of the sequence again. After the last key the secret menu starts and the
     * counter resets. Every key still goes to the superclass, so volume presses keep their normal
     * effect.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (SECRET_MENU[f_secretCode] == keyCode)
        {
            ++f_secretCode;
            if (f_secretCode == SECRET_MENU.length)
            {
                startActivity(new Intent(getApplicationContext(), SecretMenuActivity.class));
                f_secretCode = 0;
            }
        }
        else
        {
            f_secretCode = 0;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Rebuilds all four status lines from preferences. The last-backup line reads never when no
     * last sync time is stored; the next-backup time is shown only when one exists and auto-sync
     * is not NEVER. With auto-sync NEVER the next-backup line becomes a blue link to the auto-sync
     * settings; otherwise it is black and its click listener is removed, so a link from an earlier
     * refresh does not linger.
     */
    private void setAccountInfo() {
        mLastBackupTextView = (TextView)findViewById(R.id.mainmenu_lastbackupinfo);
        mNextBackupTextView = (TextView)findViewById(R.id.mainmenu_nextbackupinfo);
        mGpsEnableTextView = (TextView)findViewById(R.id.mainmenu_gps_info);
        mLocationInfoTextView = (TextView)findViewById(R.id.mainmenu_location_info);

        Date lastUpdateTime = mPref.getLastSyncTime();
        Date backupDate = mPref.getNextSyncTime();
        
        Date nextLocationDate = mPref.getNextLocationTime();
        int gpsInterval = mPref.getGPSBackupTime();
        boolean locationGpsEnable = mPref.getLocationEnable();

        // Count shown in the last-sync text: the total that the backup holds after the sync.
        int countLastSync = mPref.getNumContactsSaved();
        String nextBackupText = "";
        String lastUpdateText = "";

        // Month and day without padding and a four-digit year, then a 12-hour time with an AM/PM
        // marker; used for both backup lines.
        String dateFormat = "M/d/yyyy @ h:mm aaa";
        mDateFormat = new SimpleDateFormat(dateFormat);
    	


        lastUpdateText = getString(R.string.STRING_LAST_SYNC_INFO_NEVER);
        if (lastUpdateTime != null)
        {
            String strTime = mDateFormat.format(lastUpdateTime);
            // The string resource takes the saved count first and the formatted time second.
            lastUpdateText = getString(R.string.STRING_LAST_SYNC_INFO, countLastSync, strTime);
        }

        nextBackupText = getString(R.string.STRING_NEXT_SYNC_INFO_NEVER);
        if (backupDate != null && mPref.getAutosyncFrequency() != AutoSyncFrequency.NEVER)
        {

            String strTime = mDateFormat.format(backupDate);
           
            nextBackupText = getString(R.string.STRING_NEXT_SYNC_INFO, strTime);
        }

        dateFormat = "h:mm aaa";
        // From here the same formatter prints time only, which is what the next-location line
        // uses.
        mDateFormat.applyPattern(dateFormat);

        if (mPref.getAutosyncFrequency() == AutoSyncFrequency.NEVER)
        {
            mLastBackupTextView.setText(lastUpdateText);
            mNextBackupTextView.setText(R.string.mainmenu_sync_auto_check);

            mNextBackupTextView.setTextColor(Color.BLUE);
            mNextBackupTextView.setOnClickListener(new View.OnClickListener()
            { // go to the next backup activity.
                        public void onClick(View v)
                        {
                            startActivity(new Intent(getApplicationContext(),
                                    AutosyncDetailsActivity.class));
                        }
                    });
        }
        else
        {
            mLastBackupTextView.setText(lastUpdateText);
            mNextBackupTextView.setTextColor(Color.BLACK);
            mNextBackupTextView.setText(nextBackupText);
            mNextBackupTextView.setOnClickListener(null);
        }
        // Clicks depend on the tag set below: TAG_GPS opens the system location settings,
        // TAG_LOCATION opens the in-app GPS settings, and the null tag used when the line shows
        // the next location time does nothing.
        mLocationInfoTextView.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                Object tag = v.getTag();
                
                if (tag != null)
                {
                    if (TAG_GPS.equals(tag))
                    {
                        // go to GPS option
                        launchGPSOptions();
                    }
                    else if (TAG_LOCATION.equals(tag))
                    {
                        startActivity(new Intent(getApplicationContext(),
                                GPSSettingsActivity.class));
                    }
                }
            }
        });

        // Three outcomes. Both providers on and tracking off: the tracking-off message with a link
        // to the in-app settings. Tracking on with at least one provider on: the interval and next
        // location time, not clickable. Any other case, such as tracking off with only GPS on, or
        // both providers off: the GPS-disabled message with a link to the system settings.
        if ((!(gpsProviderEnabled()) && !(networkProviderEnabled())) || !locationGpsEnable)
        {
            if ((gpsProviderEnabled()) && (networkProviderEnabled()))
            {
                if ((gpsProviderEnabled() || networkProviderEnabled()) && !locationGpsEnable)
                {
                    mGpsEnableTextView.setText(R.string.mainmenu_gps_enable_auto_check_off);
                    mLocationInfoTextView.setTextColor(Color.BLUE);
                    mLocationInfoTextView.setClickable(true);
                    mLocationInfoTextView.setTag(TAG_LOCATION);
                    mLocationInfoTextView.setText(R.string.mainmenu_location_auto_check);
                }
            }
            else
            {
                mGpsEnableTextView.setText(R.string.mainmenu_gps_disabled);
                mLocationInfoTextView.setTextColor(Color.BLUE);
                mLocationInfoTextView.setClickable(true);
                mLocationInfoTextView.setTag(TAG_GPS);
                mLocationInfoTextView.setText(R.string.mainmenu_location_enable_gps);
            }
        }
        else
        {
            // The interval goes into the string as the int read from preferences, unchanged.
            mGpsEnableTextView.setText(getString(R.string.mainmenu_gps_enable_frequency, gpsInterval));
            String strTime = mDateFormat.format(nextLocationDate);
                        
            mLocationInfoTextView.setTextColor(Color.BLACK);
            mLocationInfoTextView.setClickable(false);
            mLocationInfoTextView.setTag(null);
            mLocationInfoTextView.setText(getString(R.string.STRING_NEXT_LOCATION_INFO, strTime));
        }        
    }

    /**
     * Maps each menu button id to the activity it opens; a click from any other view does nothing.
     */
    private class MainMenuOnClickListener implements View.OnClickListener
    {
        public void onClick(View v) 
        {
            if (v.getId() == R.id.mainmenu_backup)
            {
                startActivity(new Intent(getApplicationContext(), SyncActivity.class));
            }
            else if (v.getId() == R.id.mainmenu_settings)
            {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                
            }
            else if (v.getId() == R.id.mainmenu_addbackup_service)
            {
                startActivity(new Intent(getApplicationContext(), AddBackupServiceActivity.class));
                
            }
            else if (v.getId() == R.id.mainmenu_help)
            {
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
            }
            else if (v.getId() == R.id.mainmenu_location)
            {
                startActivity(new Intent(getApplicationContext(), GPSSettingsActivity.class));
            }  
            else if (v.getId() == R.id.mainmenu_about)
            {
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
            }
        }
    }
    /**
     * The dialog cannot be dismissed with back or an outside touch. Yes opens the system location
     * settings and No only cancels, so the prompt comes back the next time onCreate runs with a
     * provider off.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_gps_provider)
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        launchGPSOptions();
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Both provider checks need mLocationManager, which onCreate sets.
     */
    private boolean gpsProviderEnabled() {
         return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    
    }
    private boolean networkProviderEnabled() {
         return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    
    }
    /**
     * Opens the system screen for location sources; no result is read, and onResume refreshes the
     * status text when the user returns.
     */
    private void launchGPSOptions() {
         final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
    
    
    /**
     * Only these four keys, or a clear (which reports no key), trigger a refresh. Other
     * preference writes leave the screen as it is until the next resume.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key == null || key.equals("location_enable")
                || key.equals("userGpsAutoSyncTime")
                || key.equals("gps_next_backup_time")
                || key.equals("next_sync_time"))
        {
            // Posted rather than calling setAccountInfo directly, so the refresh runs on the main
            // thread.
            mHandler.sendEmptyMessage(MESSAGE_PROPERTIES_CHANGED);
        }
    }
}
