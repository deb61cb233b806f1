/*
 * Builds the help screen. getLayout supplies the layout and customizeUI prepares it: it gives
 * every demo and FAQ button one shared click listener, enlarges button text for some locales, and
 * then hides views or changes the settings text according to the stored subscription level. The
 * listener maps the clicked button's id to a URL string resource and opens that URL with an
 * ACTION_VIEW intent. A new link button therefore needs both a setOnClickListener call in
 * customizeUI and a case in the listener's switch.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseHelpActivity;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;

import java.util.Locale;

public class HelpActivity extends BaseHelpActivity
{
    /**
     * Created in customizeUI and read only there, to get the subscription level.
     */
    private ApplicationPreferences mPref;
    /**
     * Boxed level read once in customizeUI; the comparisons with 1, 2 and 3 unbox it.
     */
    private Long subLevel;
    /**
     * Shared by all seven link buttons, so it tells them apart by view id rather than by listener
     * instance.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            String url;
            switch (v.getId())
            {
                // Both location-demo buttons open the same location demo URL.
                case R.id.mainmenu_help_view_location_demo:
                case R.id.mainmenu_help_mtp_view_location_demo:
                    url = getString(R.string.url_metroguard_view_Location_demo);
                    break;
                case R.id.mainmenu_help_view_sync_demo:
                    url = getString(R.string.url_metrobackup_view_sync_demo);
                    break;
				case R.id.mainmenu_help_mtp_view_alarm_demo:
					url = getString(R.string.url_metroguard_view_Alarm_demo);
				    break;
	            case R.id.mainmenu_help_mtp_view_lock_and_erase_demo:
					url = getString(R.string.url_metroguard_view_Lock_and_Erase_demo);
				    break;
				case R.id.mainmenu_help_mtp_faq:
					url = getString(R.string.url_metroguard_faq);
				 	break;
                case R.id.mainmenu_help_faq:
                    url = getString(R.string.url_metrobackup_faq);
                    break;
                // Any id without a case returns here before an intent is built, so a button
                // registered without a case does nothing when tapped.
                default:
                    return;
            }

            // Uri.parse turns the resource string into a Uri, and ACTION_VIEW lets the system pick
            // an app able to show it.
            Intent browse = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browse);
        }
    };

    @Override
    protected int getLayout()
    {
        return R.layout.layout_mainmenuhelp;
    }

    @Override
    protected Button getBackButton()
    {
        // Returns no back button to the base activity.
        return null;
    }

    @Override
    protected void customizeUI()
    {
        // Every view is looked up before any visibility change. Each id must exist in
        // layout_mainmenuhelp; otherwise findViewById returns null and the later calls on that
        // view fail.
        TextView locationLable = (TextView) findViewById(R.id.textview_mm_help_location_lable);
        TextView locationText = (TextView) findViewById(R.id.textview_mm_help_location_value);
        TextView syncLable = (TextView) findViewById(R.id.textview_mm_help_sync_lable);
        TextView syncText = (TextView) findViewById(R.id.textview_mm_Help_sync_value);
        TextView settingsText = (TextView) findViewById(R.id.textview_mm_Help_settings_value);
        TextView tvTransferContactsLabel = (TextView) findViewById(R.id.textview_mm_help_transfer_contacts_lable);
        TextView tvTransferContactsText = (TextView) findViewById(R.id.textview_mm_Help_transfer_contacts_value);
        TextView tvMetroTotalProtectionWebsiteText = (TextView) findViewById(R.id.textview_mm_Help_mtp_website_value);
        TextView tvMetroBackUpWebsiteText = (TextView) findViewById(R.id.textview_mm_Help_website_value);
		

        Button btnViewLocationDemo = (Button) findViewById(R.id.mainmenu_help_view_location_demo);
        btnViewLocationDemo.setOnClickListener(onClickListener);

        Button btnViewLocationDemoMR = (Button) findViewById(R.id.mainmenu_help_mtp_view_location_demo);
        btnViewLocationDemoMR.setOnClickListener(onClickListener);

		Button btnViewAlarmDemo = (Button) findViewById(R.id.mainmenu_help_mtp_view_alarm_demo);
        btnViewAlarmDemo.setOnClickListener(onClickListener);

		Button btnViewLockAndEraseDemo = (Button) findViewById(R.id.mainmenu_help_mtp_view_lock_and_erase_demo);
        btnViewLockAndEraseDemo.setOnClickListener(onClickListener);

        Button btnViewGuardFaq = (Button) findViewById(R.id.mainmenu_help_mtp_faq);
        btnViewGuardFaq.setOnClickListener(onClickListener);

        Button btnViewSyncDemo = (Button) findViewById(R.id.mainmenu_help_view_sync_demo);
        btnViewSyncDemo.setOnClickListener(onClickListener);

        Button btnBackUpFaq = (Button) findViewById(R.id.mainmenu_help_faq);
        btnBackUpFaq.setOnClickListener(onClickListener);

        // The preferences are read only after all listeners are wired, so the buttons work even
        // when the level hides them.
        mPref = new ApplicationPreferences(this);
        subLevel = mPref.getSubLevel();
        // Matches any locale string containing "es", for example "es_US". All seven buttons then
        // get text size 16, which setTextSize(float) treats as scaled pixels.
        if (Locale.getDefault().toString().indexOf("es") != -1)
        {
            btnViewGuardFaq.setTextSize(16);
            btnBackUpFaq.setTextSize(16);
			btnViewAlarmDemo.setTextSize(16);
			btnViewLockAndEraseDemo.setTextSize(16);
            btnViewLocationDemoMR.setTextSize(16);
            btnViewLocationDemo.setTextSize(16);
            btnViewSyncDemo.setTextSize(16);
        }
		
        // Level 1 hides the location, alarm, lock-and-erase and guard FAQ items and the
        // total-protection website text, and shows the backup website text.
        if (subLevel == 1)
        {
            locationLable.setVisibility(View.GONE);
            locationText.setVisibility(View.GONE);
            btnViewLocationDemo.setVisibility(View.GONE);
            btnViewLocationDemoMR.setVisibility(View.GONE);
			btnViewAlarmDemo.setVisibility(View.GONE);
			btnViewLockAndEraseDemo.setVisibility(View.GONE);
            btnViewGuardFaq.setVisibility(View.GONE);
            tvMetroTotalProtectionWebsiteText.setVisibility(View.GONE);
            tvMetroBackUpWebsiteText.setVisibility(View.VISIBLE);
            settingsText.setText(R.string.STRING_MM_HELP_SETTINGS_VALUE1);
        }
		
        // Level 2 hides the sync, contact-transfer and backup FAQ items and shows the
        // total-protection website text instead.
        if (subLevel == 2)
        {
            syncLable.setVisibility(View.GONE);
            syncText.setVisibility(View.GONE);
            tvTransferContactsLabel.setVisibility(View.GONE);
            tvTransferContactsText.setVisibility(View.GONE);
            btnBackUpFaq.setVisibility(View.GONE);
            btnViewSyncDemo.setVisibility(View.GONE);
            settingsText.setText(R.string.STRING_MM_HELP_SETTINGS_VALUE2);
            tvMetroTotalProtectionWebsiteText.setVisibility(View.VISIBLE);
        }

        // Level 3 keeps every view and only swaps the settings text. Any other level leaves the
        // layout's defaults, including the settings text.
        if (subLevel == 3)
        {
            settingsText.setText(R.string.STRING_MM_HELP_SETTINGS_VALUE3);
        }
    }

}
