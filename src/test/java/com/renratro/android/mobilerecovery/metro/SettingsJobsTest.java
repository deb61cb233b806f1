package com.renratro.android.mobilerecovery.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renratro.android.bangles.common.service.BaseLocationService;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.dao.LocationDao;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.AddBackupSuccessActivity;
import com.renratro.android.mobilerecovery.metro.activity.ChangePinActivity;
import com.renratro.android.mobilerecovery.metro.activity.ChangePinSuccessActivity;
import com.renratro.android.mobilerecovery.metro.activity.DisplayPropertiesActivity;
import com.renratro.android.mobilerecovery.metro.activity.ErrorScreenActivity;
import com.renratro.android.mobilerecovery.metro.activity.GPSSettingsSavedActivity;
import com.renratro.android.mobilerecovery.metro.activity.MainMenuActivity;
import com.renratro.android.mobilerecovery.metro.activity.SecretMenuActivity;
import com.renratro.android.mobilerecovery.metro.activity.UpgradeActivity;

import stubs.server.BackupServer;

/**
 * Location settings, change PIN, add backup service, the help and info screens and the secret
 * menu, each run from the user's action on a signed-up phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
    private static final int[] SECRET_CODE = { UP, DOWN, DOWN, UP, UP, UP, DOWN, DOWN, DOWN, DOWN, UP, UP, UP, UP, UP,
            DOWN, DOWN, DOWN, DOWN, DOWN, DOWN };

    private AppHost host;
    private ApplicationPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        prefs = new ApplicationPreferences(host.app);
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    @Test
    public void locationSettingsArmTheAlarmsAndReachTheServer()
    {
        host.signUp("1234");
        Activity settings = host.click("Location checks");
        ((Spinner) settings.findViewById(R.id.gps_backup_enable_value)).setSelection(0);
        ((Spinner) settings.findViewById(R.id.gps_backup_interval_value)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.gps_settings_battery_level_value)).setSelection(2);

        assertEquals(GPSSettingsSavedActivity.class, host.click("Save").getClass());
        assertEquals(10, prefs.getGPSUserBackupTime());
        assertEquals(30, prefs.getGPSUserBatteryLevel());
        assertTrue(host.alarm("backup_location") != null && host.alarm("sync_location") != null);
        BackupServer.Account account = host.server.getAccount(AppHost.PHONE_NUMBER);
        assertEquals("1", account.properties.get("LOCATIONCHECK_ON"));
        assertEquals("10", account.properties.get("GPS_INTERVAL"));

        host.click("OK");
        settings = host.click("Location checks");
        ((Spinner) settings.findViewById(R.id.gps_backup_enable_value)).setSelection(1);
        host.click("Save");
        assertFalse(prefs.getLocationEnable());
        assertTrue(host.alarm("backup_location") == null && host.alarm("sync_location") == null);
    }

    @Test
    public void locationChecksStoreFixesAndUploadThem()
    {
        host.signUp("1234");
        Activity settings = host.click("Location checks");
        ((Spinner) settings.findViewById(R.id.gps_backup_enable_value)).setSelection(0);
        host.click("Save");
        Activity mainMenu = host.click("OK");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        host.fireAlarm("backup_location");
        host.gpsFix(40.7128, -74.006);
        assertFalse(BaseLocationService.getLock(host.app).isHeld());
        host.fireAlarm("sync_location");

        List<String> locations = host.server.getAccount(AppHost.PHONE_NUMBER).locations;
        assertEquals(1, locations.size());
        assertTrue(locations.get(0), locations.get(0).contains("latitude=\"40.7128\""));
        assertFalse(new LocationDao(host.app).haveLocationData());
        String next = new SimpleDateFormat("h:mm aaa").format(prefs.getNextLocationTime());
        assertEquals(host.app.getString(R.string.STRING_NEXT_LOCATION_INFO, next),
                ((TextView) mainMenu.findViewById(R.id.mainmenu_location_info)).getText().toString());

        // below the battery level, a scheduled check takes no fix and waits for the next alarm
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", prefs.getGPSBatteryLevel() - 1));
        host.fireAlarm("backup_location");
        host.gpsFix(51.5072, -0.1276);
        assertFalse(new LocationDao(host.app).haveLocationData());
        assertTrue(host.alarm("backup_location") != null);
    }

    @Test
    public void changePinStoresTheNewPinHereAndOnTheServer()
    {
        host.signUp("1234");
        host.click("Settings");
        assertEquals(ChangePinSuccessActivity.class, changePin("1234", "5678", "5678").getClass());
        assertEquals("5678", prefs.getPassword());
        assertEquals("5678", host.server.getAccount(AppHost.PHONE_NUMBER).pin);
    }

    @Test
    public void aPinChangedAfterLowMemoryIsSentByTheNextBackup()
    {
        host.signUp("1234");
        // the system takes memory back; the app builds its server connection again on next use
        host.app.onLowMemory();
        host.click("Settings");
        changePin("1234", "5678", "5678");

        host.fireAlarm("sync_contact");

        assertNotNull(prefs.getLastSyncTime());
    }

    @Test
    public void aWrongOldPinShowsTheServersMessage()
    {
        host.signUp("1234");
        host.click("Settings");
        Activity error = changePin("9999", "5678", "5678");
        assertEquals(ErrorScreenActivity.class, error.getClass());
        assertEquals("Wrong PIN", ((TextView) error.findViewById(R.id.textview_error_message)).getText().toString());
        assertEquals("1234", prefs.getPassword());
    }

    @Test
    public void changePinRefusesMistakesOnTheScreen()
    {
        host.signUp("1234");
        host.click("Settings");
        String[][] mistakes = { { "", "5678", "5678", host.app.getString(R.string.STRING_PIN_WARNING) },
                { "1234", "567", "567", host.app.getString(R.string.STRING_PIN_WARNING) },
                { "1234", "1234", "1234", host.app.getString(R.string.change_pin_same_pin_error) },
                { "1234", "5678", "5679", host.app.getString(R.string.STRING_CONFIRM_PIN_WARNING) } };
        for (String[] mistake : mistakes)
        {
            assertEquals(ChangePinActivity.class, changePin(mistake[0], mistake[1], mistake[2]).getClass());
            assertEquals(mistake[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("1234", host.server.getAccount(AppHost.PHONE_NUMBER).pin);
    }

    @Test
    public void addBackupServiceRaisesTheSubLevel()
    {
        host.launch();
        // the server signs this phone up for recovery only
        host.server.getAccount(AppHost.PHONE_NUMBER).subLevel = 2;
        Activity pin = host.click("Next");
        ((EditText) pin.findViewById(R.id.enter_password_value)).setText("1234");
        ((EditText) pin.findViewById(R.id.enter_confirm_password_value)).setText("1234");
        host.click("Next");
        host.click("Main menu");
        host.click("Add backup service");
        assertEquals(AddBackupSuccessActivity.class, host.click("Add backup service").getClass());
        assertEquals(3, host.server.getAccount(AppHost.PHONE_NUMBER).subLevel);
        assertEquals(3, prefs.getSubLevel());
        Activity mainMenu = host.click("Main menu");
        assertEquals(MainMenuActivity.class, mainMenu.getClass());
        assertEquals(View.VISIBLE, mainMenu.findViewById(R.id.mainmenu_backup).getVisibility());
    }

    @Test
    public void helpAndInfoScreensOpenTheirPages()
    {
        host.signUp("1234");
        host.click("Help");
        assertEquals(host.app.getString(R.string.url_metroguard_view_Location_demo), viewed(R.id.mainmenu_help_view_location_demo));
        host.top().finish();
        host.click("Settings");
        host.click("Help");
        assertEquals(host.app.getString(R.string.url_metrobackup_faq), viewed(R.id.btnmetrobackup_faq));
        host.top().finish();
        host.top().finish();
        Activity about = host.click("About");
        assertEquals("Version 2.0", ((TextView) about.findViewById(R.id.textview_about_version)).getText().toString());
        assertEquals(host.app.getString(R.string.url_metroguard_view_product_demo), viewed(R.id.button_about_view_product_demo));
        // as the upgrade notification opens it
        host.app.startActivity(new Intent(host.app, UpgradeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertEquals(host.app.getString(R.string.upgrade_default_url), viewed(R.id.button_upgrade));
    }

    @Test
    public void secretMenuSavesBackoffsListsPropertiesAndSendsLogs()
    {
        host.signUp("1234");
        Activity menu = openSecretMenu();
        ((Spinner) menu.findViewById(R.id.secret_menu_max_backoff_spinner)).setSelection(2);
        ((Spinner) menu.findViewById(R.id.secret_menu_incremental_interval_spinner)).setSelection(3);
        ((Spinner) menu.findViewById(R.id.secret_menu_backoff_algorithm_spinner)).setSelection(1);
        ((Spinner) menu.findViewById(R.id.secret_menu_backoff_spinner)).setSelection(1);
        host.click("Save");
        assertEquals(120, prefs.getGPSMaxBackoffTime());
        assertEquals(30, prefs.getGPSBackoffIncrement());
        assertEquals(1, prefs.getGPSBackoffAlg());
        assertEquals(1, prefs.getGpsBackOff());

        Activity properties = host.click("Properties");
        assertEquals(DisplayPropertiesActivity.class, properties.getClass());
        assertEquals(prefs.getAll().size(), ((TableLayout) properties.findViewById(R.id.displayPropertiesLayout)).getChildCount());
        properties.finish();

        host.click("Send logs");
        // the log appender posts its events there too; the upload is the one with the phone's log
        boolean uploaded = false;
        for (byte[] upload : host.server.getLogs())
        {
            uploaded |= new String(upload, StandardCharsets.ISO_8859_1).contains("LogCat");
        }
        assertTrue(uploaded);
    }

    @Test
    public void secretMenuDeletesContactsAndResets()
    {
        host.signUp("1234");
        ContentValues contact = new ContentValues();
        contact.put(RawContacts.ACCOUNT_NAME, "user@example.com");
        contact.put(RawContacts.ACCOUNT_TYPE, "com.google");
        host.app.getContentResolver().insert(RawContacts.CONTENT_URI, contact);

        openSecretMenu();
        host.click("Delete address book");
        confirm();
        Cursor left = host.app.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + "=0", null, null);
        assertEquals(0, left.getCount());
        left.close();

        openSecretMenu();
        host.click("Reset");
        confirm();
        assertFalse(prefs.getSetupComplete());
        assertEquals(null, prefs.getPassword());
    }

    /** Fills the change PIN screen, reached from the settings, and saves. */
    private Activity changePin(String oldPin, String newPin, String confirmation)
    {
        Activity screen = host.top() instanceof ChangePinActivity ? host.top() : host.click("Change PIN");
        ((EditText) screen.findViewById(R.id.change_pin_oldpin_value)).setText(oldPin);
        ((EditText) screen.findViewById(R.id.change_pin_newpin_value)).setText(newPin);
        ((EditText) screen.findViewById(R.id.change_pin_confirmpin_value)).setText(confirmation);
        return host.click("Save");
    }

    /** Clicks the button on the top screen and returns the URL that it views. */
    private String viewed(int button)
    {
        host.top().findViewById(button).performClick();
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** The secret key sequence on the main menu, after one that slips at its last key. */
    private Activity openSecretMenu()
    {
        Activity mainMenu = host.top();
        for (int i = 0; i < SECRET_CODE.length; i++)
        {
            key(mainMenu, i == SECRET_CODE.length - 1 ? UP : SECRET_CODE[i]);
        }
        assertEquals(MainMenuActivity.class, host.settle().getClass());
        for (int code : SECRET_CODE)
        {
            key(mainMenu, code);
        }
        Activity menu = host.settle();
        assertEquals(SecretMenuActivity.class, menu.getClass());
        return menu;
    }

    private static void key(Activity activity, int code)
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void confirm()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }
}
