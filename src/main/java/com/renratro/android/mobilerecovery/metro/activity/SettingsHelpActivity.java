/*
 * Builds the settings help screen on top of the base help activity. customizeUI looks up the help
 * labels, texts and four buttons, and gives every button one shared click listener. It sets the
 * button text to size 16 under some locales, then hides the location or sync section according to
 * the stored subscription level. The listener maps the pressed button's id to a URL string
 * resource and opens that URL with a view intent. customizeUI needs the layout from getLayout
 * already inflated, because each findViewById call looks up a view in it.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseSettingsHelpActivity;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;

import java.util.Locale;

public class SettingsHelpActivity extends BaseSettingsHelpActivity {
    protected TextView locationHelpLable;
    protected TextView locationHelpText;
    protected TextView syncHelpLable;
    protected TextView syncHelpText;
    protected TextView additionalHelpText;
    protected TextView changePinHelpText;

    protected Button btnMetroGuardLocation;
    protected Button btnMetroGuardFaq;
    protected Button btnMetroBackupSync;
    protected Button btnMetroBackupFaq;

    private ApplicationPreferences mPref;
    /**
     * Subscription level read from preferences in customizeUI: 1 and 2 each hide one help section,
     * and any other value leaves every section visible.
     */
    private Long sub_level;

    /**
     * Shared by the two demo buttons and the two FAQ buttons, so the view id alone decides which
     * page opens.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays null for any id not listed below, so a click from another view starts nothing.
            String url = null;
            switch (v.getId()) {
                case R.id.btn_settings_help_view_location_demo:
                    url = SettingsHelpActivity.this
                            .getString(R.string.url_metroguard_view_Location_demo);
                    break;
                case R.id.btn_settings_help_view_sync_demo:
                    url = SettingsHelpActivity.this
                            .getString(R.string.url_metrobackup_view_sync_demo);
                    break;
                case R.id.btnmetroguard_faq:
                    url = SettingsHelpActivity.this.getString(R.string.url_metroguard_faq);
                    break;

                case R.id.btnmetrobackup_faq:
                    url = SettingsHelpActivity.this.getString(R.string.url_metrobackup_faq);
                    break;
                default:
                    break;
            }

            if (url != null) {
                // ACTION_VIEW with the parsed URI lets the system pick an app that can show the
                // page, such as a browser.
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browse);
            }
        }

    };

    /*
     * (non-Javadoc)
     * @see com.renratro.android.bangles.common.activity.BaseSettingsHelpActivity#getLayout()
     */
    @Override
    protected int getLayout() {
        // This layout must contain every view id that customizeUI looks up.
        return R.layout.layout_settingshelp;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renratro.android.bangles.common.activity.BaseSettingsHelpActivity#customizeUI
     * ()
     */
    @Override
    protected void customizeUI() {

        this.locationHelpLable = (TextView) findViewById(R.id.textview_Help_location_lable);
        this.locationHelpText = (TextView) findViewById(R.id.textview_Help_location_value);
        this.syncHelpLable = (TextView) findViewById(R.id.textview_Help_sync_lable);
        this.syncHelpText = (TextView) findViewById(R.id.textview_Help_sync_value);
        this.additionalHelpText = (TextView) findViewById(R.id.textview_settings_Help_addn_help_value);
        this.changePinHelpText = (TextView) findViewById(R.id.textview_Change_pin_value);

        // The View Demo and FAQ buttons open their pages in the browser.
        this.btnMetroGuardLocation = (Button) findViewById(R.id.btn_settings_help_view_location_demo);
        this.btnMetroGuardLocation.setOnClickListener(onClickListener);
        this.btnMetroBackupSync = (Button) findViewById(R.id.btn_settings_help_view_sync_demo);
        this.btnMetroBackupSync.setOnClickListener(onClickListener);
        this.btnMetroGuardFaq = (Button) findViewById(R.id.btnmetroguard_faq);
        this.btnMetroGuardFaq.setOnClickListener(onClickListener);
        this.btnMetroBackupFaq = (Button) findViewById(R.id.btnmetrobackup_faq);
        this.btnMetroBackupFaq.setOnClickListener(onClickListener);
        // Locale.toString() gives forms such as "es_MX", and the check matches "es" anywhere in
        // that string, so those locales get size 16 on all four buttons.
        if (Locale.getDefault().toString().indexOf("es") != -1) {
            btnMetroGuardFaq.setTextSize(16);
            btnMetroBackupFaq.setTextSize(16);
            btnMetroGuardLocation.setTextSize(16);
            btnMetroBackupSync.setTextSize(16);
        }
        // A new preferences object is made here, so the level is read again each time customizeUI
        // runs.
        mPref = new ApplicationPreferences(this);
        sub_level = mPref.getSubLevel();
        // Subscription level 1: hide the location related UI.
        if (sub_level == 1) {
            this.locationHelpLable.setVisibility(View.GONE);
            this.locationHelpText.setVisibility(View.GONE);
            this.btnMetroGuardFaq.setVisibility(View.GONE);
            this.btnMetroGuardLocation.setVisibility(View.GONE);

        }
        if (sub_level == 2) {
            // Subscription level 2: hide the sync related UI.
            this.syncHelpLable.setVisibility(View.GONE);
            this.syncHelpText.setVisibility(View.GONE);
            this.btnMetroBackupFaq.setVisibility(View.GONE);
            this.btnMetroBackupSync.setVisibility(View.GONE);

        }

    }
}
