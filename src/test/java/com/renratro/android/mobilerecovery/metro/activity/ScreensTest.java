package com.renratro.android.mobilerecovery.metro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.service.SyncService;
import com.renratro.android.sync.domain.SyncResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyScreenOpensFromItsIntentWithTheViewsItsCodeLooksUp() throws Exception {
        Activity a;

        // the upgrade launcher forwards to the class that its string names, the launcher
        open(explicit(com.renratro.android.mobilebackup.metro.MainActivity.class));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        a = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        has(a, View.class, R.id.splash);

        // the screens that the setup flow starts by action, and the flow itself
        a = open(flow("PASSWORD"));
        has(a, Button.class, R.id.choose_pin_back, R.id.choose_pin_next);
        has(a, EditText.class, R.id.enter_password_value);
        has(a, ImageView.class, R.id.choose_pin_header);
        a = open(flow("EMAIL"));
        has(a, Button.class, R.id.email_entry_back, R.id.email_entry_next);
        has(a, EditText.class, R.id.email_address_value);
        has(a, CheckBox.class, R.id.email_address_show_checkbox);
        has(a, ImageView.class, R.id.email_entry_header);
        a = open(flow("SECURITY"));
        has(a, Button.class, R.id.security_question_back, R.id.security_question_next);
        has(a, Spinner.class, R.id.security_question_spinner);
        has(a, ImageButton.class, R.id.imageButton_spinner);
        has(a, EditText.class, R.id.security_question_answer_value);
        has(a, ImageView.class, R.id.security_question_header);
        has(a, TextView.class, R.id.security_question_note);
        open(explicit(ApplicationFlowActivity.class));
        a = open(explicit(LoginFailedActivity.class));
        has(a, TextView.class, R.id.login_failed_textview);
        has(a, Button.class, R.id.login_failed_back);
        a = open(explicit(LoginCompleteActivity.class).putExtra("newUser", true));
        has(a, TextView.class, R.id.backup_confirmation_confirm);
        has(a, Button.class, R.id.backup_confirmation_mainmenu, R.id.backup_confirmation_yes, R.id.backup_confirmation_no);
        has(a, View.class, R.id.backup_buttons, R.id.location_buttons);
        a = open(explicit(ErrorScreenActivity.class).putExtra("ErrorMessage", "No network"));
        has(a, TextView.class, R.id.textview_error_message, R.id.textview_error_code);
        has(a, Button.class, R.id.button_ok);

        // the main menu and what it opens
        a = open(explicit(MainMenuActivity.class));
        has(a, Button.class, R.id.mainmenu_backup, R.id.mainmenu_location, R.id.mainmenu_addbackup_service,
                R.id.mainmenu_settings, R.id.mainmenu_help, R.id.mainmenu_about);
        has(a, LinearLayout.class, R.id.mainmenu_backupinfo_layout, R.id.mainmenu_locationinfo_layout);
        has(a, TextView.class, R.id.mainmenu_lastbackupinfo, R.id.mainmenu_nextbackupinfo, R.id.mainmenu_gps_info,
                R.id.mainmenu_location_info);
        // the backup screen starts the sync service, then binds it
        ActivityController<SyncActivity> syncScreen = Robolectric.buildActivity(SyncActivity.class, explicit(SyncActivity.class)).create();
        Intent sync;
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (sync.getComponent() == null || !SyncService.class.getName().equals(sync.getComponent().getClassName()));
        SyncService syncService = Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(sync.getComponent(), syncService.onBind(sync));
        syncScreen.start().resume().visible();
        a = open(explicit(SyncResultActivity.class).putExtra("SYNCRESULTS", new SyncResults()));
        has(a, TextView.class, R.id.textview_server_added, R.id.textview_server_updated, R.id.textview_server_deleted,
                R.id.textview_client_added, R.id.textview_client_updated, R.id.textview_client_deleted,
                R.id.textview_total_sent, R.id.textview_next_backup);
        has(a, Button.class, R.id.button_result_ok);
        a = open(explicit(SyncFailedActivity.class).putExtra("ERRORMESSAGE", "Failed").putExtra("ERRORCODE", "5"));
        has(a, TextView.class, R.id.textview_error_code);
        has(a, Button.class, R.id.button_result_ok);
        a = open(new Intent("com.renratro.android.bangles.CLOUD_CONTACTS_INSTRUCTION"));
        has(a, TextView.class, R.id.cloud_contact_restore_instruction);
        has(a, Button.class, R.id.cloud_contact_restore_button);
        a = open(explicit(AddBackupServiceActivity.class));
        has(a, Button.class, R.id.addbackupservice_confirmation_upgrade, R.id.addbackupservice_confirmation_cancel);
        a = open(explicit(AddBackupSuccessActivity.class));
        has(a, Button.class, R.id.addfeature_confirmation_no, R.id.addfeature_confirmation_yes);
        a = open(explicit(HelpActivity.class));
        has(a, TextView.class, R.id.textview_mm_help_location_lable, R.id.textview_mm_help_location_value,
                R.id.textview_mm_help_sync_lable, R.id.textview_mm_Help_sync_value, R.id.textview_mm_Help_settings_value,
                R.id.textview_mm_help_transfer_contacts_lable, R.id.textview_mm_Help_transfer_contacts_value,
                R.id.textview_mm_Help_mtp_website_value, R.id.textview_mm_Help_website_value);
        has(a, Button.class, R.id.mainmenu_help_view_location_demo, R.id.mainmenu_help_mtp_view_location_demo,
                R.id.mainmenu_help_mtp_view_alarm_demo, R.id.mainmenu_help_mtp_view_lock_and_erase_demo,
                R.id.mainmenu_help_mtp_faq, R.id.mainmenu_help_view_sync_demo, R.id.mainmenu_help_faq);
        a = open(explicit(AboutActivity.class));
        has(a, Button.class, R.id.button_about_view_product_demo);
        has(a, TextView.class, R.id.textview_about_version);
        a = open(explicit(SecretMenuActivity.class));
        has(a, Button.class, R.id.button_delAddBook, R.id.button_reset, R.id.button_sendLogs, R.id.button_properties,
                R.id.secret_menu_save, R.id.secret_menu_cancel);
        has(a, ViewGroup.class, R.id.secret_menu_gps_settings);
        has(a, TextView.class, R.id.secret_current_battery_level_txt, R.id.tv_sourceversion);
        entries(a, R.id.secret_menu_backoff_algorithm_spinner, 3);
        entries(a, R.id.secret_menu_max_backoff_spinner, app.getResources().getIntArray(R.array.INTARRAY_GPS_MAX_BACKOFF).length);
        entries(a, R.id.secret_menu_backoff_spinner, 2);
        entries(a, R.id.secret_menu_incremental_interval_spinner,
                app.getResources().getIntArray(R.array.INTARRAY_GPS_BACKUP_INTERVAL).length);
        a = open(explicit(DisplayPropertiesActivity.class));
        has(a, TableLayout.class, R.id.displayPropertiesLayout);
        has(a, TextView.class, R.id.property, R.id.property1, R.id.property2, R.id.property3, R.id.property4,
                R.id.property5, R.id.property6, R.id.property7, R.id.property8);

        // settings
        a = open(explicit(SettingsActivity.class));
        has(a, Button.class, R.id.settings_account_info, R.id.settings_auto_backup, R.id.settings_gps_interval,
                R.id.settings_change_pin, R.id.settings_setup_help);
        a = open(explicit(AccountInfoActivity.class));
        has(a, TextView.class, R.id.textview_userphonenumber, R.id.textview_useremail);
        a = open(explicit(AutosyncDetailsActivity.class));
        has(a, Button.class, R.id.autobackup_save, R.id.autobackup_cancel);
        entries(a, R.id.autobackup_freq_spinner, 3);
        a = open(explicit(GPSSettingsActivity.class));
        has(a, Button.class, R.id.gps_save, R.id.gps_cancel);
        has(a, View.class, R.id.gps_settings_inerval, R.id.gps_settings_battery_level, R.id.gps_settings_battery_description);
        has(a, TextView.class, R.id.gps_settings_note);
        Spinner enable = entries(a, R.id.gps_backup_enable_value, 2);
        assertEquals(a.getString(R.string.STRING_ENABLE), enable.getItemAtPosition(0));
        assertEquals(a.getString(R.string.STRING_DISABLE), enable.getItemAtPosition(1));
        entries(a, R.id.gps_backup_interval_value, app.getResources().getIntArray(R.array.INTARRAY_GPS_BACKUP_INTERVAL).length);
        entries(a, R.id.gps_settings_battery_level_value, app.getResources().getIntArray(R.array.INTARRAY_BATTERY_LEVEL).length);
        a = open(explicit(GPSSettingsSavedActivity.class));
        has(a, TextView.class, R.id.login_failed_textview);
        has(a, Button.class, R.id.gps_settings_saved_ok);
        a = open(explicit(ChangePinActivity.class));
        has(a, EditText.class, R.id.change_pin_oldpin_value, R.id.change_pin_newpin_value, R.id.change_pin_confirmpin_value);
        has(a, Button.class, R.id.change_pin_save, R.id.change_pin_cancel);
        has(a, ImageView.class, R.id.change_pin_header);
        a = open(explicit(ChangePinSuccessActivity.class));
        has(a, Button.class, R.id.button_result_ok);
        a = open(explicit(SettingsHelpActivity.class));
        has(a, TextView.class, R.id.textview_Help_location_lable, R.id.textview_Help_location_value,
                R.id.textview_Help_sync_lable, R.id.textview_Help_sync_value, R.id.textview_settings_Help_addn_help_value,
                R.id.textview_Change_pin_value);
        has(a, Button.class, R.id.btn_settings_help_view_location_demo, R.id.btn_settings_help_view_sync_demo,
                R.id.btnmetroguard_faq, R.id.btnmetrobackup_faq);
        open(explicit(LanguageActivity.class));
        a = open(explicit(UpgradeActivity.class));
        has(a, Button.class, R.id.button_upgrade);

        // the screens that the server's commands bring up
        a = open(explicit(LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        has(a, Button.class, R.id.lock_screen_ok, R.id.lock_screen_emergency);
        has(a, EditText.class, R.id.lock_screen_pin);
        has(a, TextView.class, R.id.lock_screen_message);
        a = open(explicit(SoundAlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        has(a, Button.class, R.id.soundalarm_stop);
        a = open(explicit(FunctionEndedActivity.class).putExtra("message", "The alarm was stopped.").putExtra("restore", false));
        has(a, TextView.class, R.id.alarm_ended_message);
        has(a, Button.class, R.id.alarm_ended_button_mainmenu, R.id.alarm_ended_button_close);
    }

    private Intent explicit(Class<?> activityClass) {
        return new Intent(app, activityClass);
    }

    /** As MyApplicationFlowActivity starts a titled flow screen. */
    private Intent flow(String title) {
        return new Intent("com.renratro.android.bangles." + title)
                .putExtra("messenger", new Messenger(new Handler(Looper.getMainLooper())))
                .putExtra("left", "0")
                .putExtra("right", "1(VALIDATE,LOGIN)");
    }

    /** Resolves the intent through the manifest and opens the activity that it names. */
    private Activity open(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void has(Activity activity, Class<?> type, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            assertTrue(activity.getClass().getSimpleName() + ": " + activity.getResources().getResourceEntryName(id)
                    + " should be a " + type.getSimpleName() + " but is " + view, type.isInstance(view));
        }
    }

    private static Spinner entries(Activity activity, int id, int count) {
        has(activity, Spinner.class, id);
        Spinner spinner = activity.findViewById(id);
        assertEquals(activity.getResources().getResourceEntryName(id), count, spinner.getCount());
        return spinner;
    }
}
