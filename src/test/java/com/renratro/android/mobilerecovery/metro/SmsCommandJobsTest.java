package com.renratro.android.mobilerecovery.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackupServer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.bangles.common.service.BaseWipeService;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.ApplicationFlowActivity;
import com.renratro.android.mobilerecovery.metro.activity.FunctionEndedActivity;
import com.renratro.android.mobilerecovery.metro.activity.LockScreenActivity;

/**
 * The SMS commands other than lock, alarm and unlock, and the operations that the server orders
 * in its answer to a property-exchange sync, each started as the phone starts them: an SMS with
 * the handshake token, on a phone that has been set up.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandJobsTest
{
    private AppHost host;
    private ApplicationPreferences prefs;
    private BackupServer.Account account;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        host.signUp("1234");
        prefs = new ApplicationPreferences(host.app);
        account = host.server.getAccount(AppHost.PHONE_NUMBER);
        // a contact of the phone's Google account
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("user@example.com", "com.google"));
        ContentValues rawContact = new ContentValues();
        rawContact.put(RawContacts.ACCOUNT_NAME, "user@example.com");
        rawContact.put(RawContacts.ACCOUNT_TYPE, "com.google");
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, ContentUris.parseId(host.app.getContentResolver().insert(RawContacts.CONTENT_URI, rawContact)));
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Ann Lee");
        host.app.getContentResolver().insert(Data.CONTENT_URI, name);
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    private Activity command(String command) throws Exception
    {
        return host.receiveSms("5559870000", command + ":" + prefs.getHandshakeToken());
    }

    @Test
    public void wipeBacksUpWipesLocksAndRestoresOnUnlock() throws Exception
    {
        Activity lockScreen = command("wipe");

        assertEquals(1, account.contacts.size());
        assertEquals(1, countContacts(1));
        assertTrue(account.statuses.toString(), account.statuses.toString().contains("type=\"wipe\" subject=\"success\""));
        assertEquals(LockScreenActivity.class, lockScreen.getClass());
        ((EditText) lockScreen.findViewById(R.id.lock_screen_pin)).setText("1234");
        Activity ended = host.click("Unlock");
        assertFalse(BaseWipeService.getLock(host.app).isHeld());

        assertEquals(0, countContacts(1));
        assertEquals(FunctionEndedActivity.class, ended.getClass());
        assertTrue(ended.getIntent().getBooleanExtra("restore", false));
    }

    @Test
    public void deleteWipesWithoutTheLock() throws Exception
    {
        Activity top = command("delete");

        assertEquals(1, countContacts(1));
        assertTrue(account.statuses.toString(), account.statuses.toString().contains("type=\"wipe\" subject=\"success\""));
        assertFalse(top instanceof LockScreenActivity);
        assertEquals(0, prefs.getAppState() & 1);
    }

    @Test
    public void syncBacksUpTheContacts() throws Exception
    {
        command("sync");

        assertEquals(1, account.contacts.size());
        assertTrue(account.contacts.values().iterator().next().xml.contains("Ann Lee"));
    }

    @Test
    public void checkinAppliesTheServersSettings() throws Exception
    {
        account.changes.put("LOCATIONCHECK_ON", "1");
        account.changes.put("GPS_INTERVAL", "30");
        account.changes.put("AUTOBACKUP_FREQUENCY", "daily");
        command("checkin");

        assertEquals("1", account.properties.get("INSTALLED_USER"));
        assertTrue(prefs.getLocationEnable());
        assertEquals(30, prefs.getGPSUserBackupTime());
        assertEquals(AutoSyncFrequency.DAILY, prefs.getAutosyncFrequency());
        assertTrue(host.alarm("backup_location") != null);

        // the main menu follows the location setting that the server turns off, with both providers on
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        account.changes.put("LOCATIONCHECK_ON", "0");
        Activity menu = command("checkin");
        assertEquals(host.app.getString(R.string.mainmenu_location_auto_check),
                ((TextView) menu.findViewById(R.id.mainmenu_location_info)).getText().toString());
    }

    @Test
    public void resetStartsSetupAgain() throws Exception
    {
        command("reset");

        assertEquals(ApplicationFlowActivity.class, host.launch().getClass());
    }

    @Test
    public void sendLogsUploadsTheLog() throws Exception
    {
        command("SendLogs");

        boolean logcat = false;
        for (byte[] upload : host.server.getLogs())
        {
            logcat |= new String(upload, StandardCharsets.ISO_8859_1).contains("LogCat");
        }
        assertTrue(logcat);
    }

    @Test
    public void gpsrefreshAcksTheFix() throws Exception
    {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a locate request takes its fix whatever the battery
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 0));
        command("gpsrefresh");
        host.gpsFix(40.7128, -74.006);

        assertTrue(account.statuses.toString(), account.statuses.toString().contains("type=\"gpsrefresh\""));
        assertTrue(account.statuses.toString(), account.statuses.toString().contains("40.7128"));
    }

    @Test
    public void serverOrderedWipeWipesAndLocks() throws Exception
    {
        account.operation = "3";
        Activity top = command("checkin");

        assertEquals(1, countContacts(1));
        assertEquals(LockScreenActivity.class, top.getClass());
        assertTrue(account.statuses.toString(), account.statuses.toString().contains("type=\"lock\" subject=\"success\" content=\"lock=on\""));
        assertEquals("1", account.properties.get("DATA_WIPED"));
    }

    @Test
    public void serverOrderedResetResets() throws Exception
    {
        command("lock");
        account.operation = "1";
        command("checkin");

        assertFalse(prefs.getSetupComplete());
    }

    @Test
    public void otherServerErrorArmsTheRetry() throws Exception
    {
        account.pin = "9999";
        command("checkin");

        assertTrue(host.alarm("sync_property") != null);
    }

    private int countContacts(int deleted)
    {
        try (Cursor cursor = host.app.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.DELETED + " = ?",
                new String[] {String.valueOf(deleted)}, null))
        {
            return cursor.getCount();
        }
    }
}
