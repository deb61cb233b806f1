package com.renratro.android.mobilerecovery.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncDayOfMonth;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.AccountInfoActivity;
import com.renratro.android.mobilerecovery.metro.activity.AutosyncDetailsActivity;
import com.renratro.android.mobilerecovery.metro.activity.ChangePinActivity;
import com.renratro.android.mobilerecovery.metro.activity.CloudContactsRestoreActivity;
import com.renratro.android.mobilerecovery.metro.activity.GPSSettingsActivity;
import com.renratro.android.mobilerecovery.metro.activity.MainMenuActivity;
import com.renratro.android.mobilerecovery.metro.activity.SettingsActivity;
import com.renratro.android.mobilerecovery.metro.activity.SettingsHelpActivity;
import com.renratro.android.mobilerecovery.metro.activity.SyncFailedActivity;
import com.renratro.android.mobilerecovery.metro.activity.SyncResultActivity;

import stubs.server.BackupServer;

/**
 * Back up now, restore, settings and account info, the auto-backup schedule, the auto backup and
 * the boot, each run from the user's action or the phone's event.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest
{
    private AppHost host;
    private ApplicationPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        prefs = new ApplicationPreferences(host.app);
        addContact("Ada Lovelace");
        addContact("Alan Turing");
    }

    @After
    public void tearDown()
    {
        host.stop();
    }

    @Test
    public void backUpNowSendsTheContactsAndShowsTheCounts()
    {
        host.signUp("1234");
        ScheduledAlarm armed = host.alarm("sync_contact");
        Activity result = host.click("Back up contacts");

        assertEquals(SyncResultActivity.class, result.getClass());
        assertEquals("Added to backup: 2", text(result, R.id.textview_server_added));
        assertEquals(2, account().contacts.size());
        assertNotNull(prefs.getLastSyncTime());
        assertNotSame(armed, host.alarm("sync_contact"));
        assertEquals(prefs.getNextSyncTime().getTime(), host.alarm("sync_contact").triggerAtTime);
        assertTrue(text(host.click("OK"), R.id.mainmenu_lastbackupinfo).startsWith("Last backup: 2 contacts"));
    }

    @Test
    public void secondBackUpSendsOnlyTheChangedContact()
    {
        host.signUp("1234");
        host.click("Back up contacts");
        host.click("OK");
        ContentValues name = new ContentValues();
        name.put(StructuredName.DISPLAY_NAME, "Ada King");
        host.app.getContentResolver().update(Data.CONTENT_URI, name, StructuredName.DISPLAY_NAME + " = ?", new String[] { "Ada Lovelace" });

        host.click("Back up contacts");

        assertEquals(1, prefs.getNumContactsUpdatedInServer());
        assertEquals(0, prefs.getNumContactsCreatedInServer());
        assertTrue(account().contacts.values().iterator().next().xml.contains("Ada King"));
    }

    @Test
    public void serverErrorShowsItsMessageAndArmsTheRetry()
    {
        host.signUp("1234");
        // the PIN was changed on the server, from another phone
        account().pin = "9999";

        Activity failed = host.click("Back up contacts");

        assertEquals(SyncFailedActivity.class, failed.getClass());
        assertTrue(text(failed, R.id.textview_error_code).contains("Wrong PIN"));
        assertEquals(15, prefs.getLastBackoff());
        assertEquals(System.currentTimeMillis() + 15 * 60000, host.alarm("sync_contact").triggerAtTime, 60000);
    }

    @Test
    public void cancelSendsAckCancel() throws Exception
    {
        host.signUp("1234");
        // the server is slow to answer, so that the user cancels while the backup runs
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (host.server)
            {
                held.countDown();
                try
                {
                    cancelled.await(30, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                }
            }
        }).start();
        held.await();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cancelled.countDown();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }, 1000);

        host.click("Back up contacts");

        assertTrue(account().acks.stream().anyMatch(ack -> ack.startsWith("cancel")));
    }

    @Test
    public void backupComesBackAfterTheResetAndLeadsToTheCloudContactsInstructions()
    {
        host.signUp("1234");
        host.click("Back up contacts");
        host.click("OK");
        AppStateUtils.resetEverything(host.app);
        host.app.getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
        // the server leaves the phone's Google contacts to Google's own sync
        account().changes.put("exclude_account_type", "com.google");

        host.signUp("1234");
        host.click("Back up contacts");
        Activity next = host.click("OK");

        assertEquals(2, count(RawContacts.CONTENT_URI));
        Set<String> names = new HashSet<String>();
        try (Cursor cursor = host.app.getContentResolver().query(Data.CONTENT_URI, new String[] { StructuredName.DISPLAY_NAME }, null, null, null))
        {
            while (cursor.moveToNext())
            {
                names.add(cursor.getString(0));
            }
        }
        assertEquals(Set.of("Ada Lovelace", "Alan Turing"), names);
        assertEquals(CloudContactsRestoreActivity.class, next.getClass());
    }

    @Test
    public void backupsLeaveOutOnlyTheSimAccountThatTheServerNames()
    {
        host.signUp("1234");
        ContentValues sim = new ContentValues();
        sim.put(RawContacts.ACCOUNT_NAME, "SIM");
        sim.put(RawContacts.ACCOUNT_TYPE, "com.android.sim");
        host.app.getContentResolver().insert(RawContacts.CONTENT_URI, sim);
        account().changes.put("exclude_sim_account_name", "SIM");
        account().changes.put("exclude_sim_account_type", "com.android.sim");
        // the settings exchange that a schedule save runs brings the server's change
        host.click("Settings");
        host.click("Automatic backup");
        host.click("Save");
        host.top().finish();
        host.settle();

        // the phone's own contacts, in no account, are backed up and stay backed up
        host.click("Back up contacts");
        assertEquals(2, account().contacts.size());
        host.click("OK");
        host.click("Back up contacts");
        assertEquals(2, account().contacts.size());
        assertEquals(0, prefs.getNumContactsDeletedInServer());
    }

    @Test
    public void settingsOpenTheirScreensAndAccountInfoShowsThePhoneAndEmail()
    {
        host.signUp("1234");
        // this server's setup flow has no email screen
        prefs.setEmail("ada@example.com");
        host.click("Settings");
        String[] buttons = { "Automatic backup", "Location checks", "Change PIN", "Help", "Account info" };
        Class<?>[] screens = { AutosyncDetailsActivity.class, GPSSettingsActivity.class, ChangePinActivity.class,
                SettingsHelpActivity.class, AccountInfoActivity.class };
        for (int i = 0; i < buttons.length; i++)
        {
            if (host.top().getClass() != SettingsActivity.class)
            {
                host.top().finish();
            }
            assertEquals(buttons[i], screens[i], host.click(buttons[i]).getClass());
        }

        assertTrue(text(host.top(), R.id.textview_userphonenumber).contains(AppHost.PHONE_NUMBER));
        assertTrue(text(host.top(), R.id.textview_useremail).contains("ada@example.com"));
    }

    @Test
    public void scheduleSaveArmsTheAlarmAndNeverCancelsIt()
    {
        host.signUp("1234");
        host.click("Settings");
        host.click("Automatic backup");
        ScheduledAlarm weekly = host.alarm("sync_contact");
        ((Spinner) host.top().findViewById(R.id.autobackup_freq_spinner)).setSelection(2);
        account().properties.clear();
        host.click("Save");

        assertEquals(AutoSyncFrequency.MONTHLY, prefs.getAutosyncFrequency());
        assertNotEquals(AutoSyncDayOfMonth.NONE, prefs.getAutosyncDayOfMonth());
        assertTrue(account().properties.containsKey("LOCATIONCHECK_ON"));
        assertNotSame(weekly, host.alarm("sync_contact"));
        assertEquals(prefs.getNextSyncTime().getTime(), host.alarm("sync_contact").triggerAtTime);

        host.click("Automatic backup");
        ((Spinner) host.top().findViewById(R.id.autobackup_freq_spinner)).setSelection(0);
        host.click("Save");

        assertEquals(AutoSyncFrequency.NEVER, prefs.getAutosyncFrequency());
        assertNull(host.alarm("sync_contact"));
        // back on the main menu, which shows the schedule as it is now
        host.top().finish();
        assertEquals(host.app.getString(R.string.mainmenu_sync_auto_check), text(host.settle(), R.id.mainmenu_nextbackupinfo));
    }

    @Test
    public void autoBackupAlarmBacksUpSilently()
    {
        host.signUp("1234");

        Activity top = host.fireAlarm("sync_contact");

        assertEquals(MainMenuActivity.class, top.getClass());
        assertEquals(2, account().contacts.size());
        assertNotNull(host.alarm("sync_contact"));
    }

    @Test
    public void autoBackupAlarmBeforeSetupRunsNothing()
    {
        host.signUp("1234");
        AppStateUtils.resetEverything(host.app);

        host.fireAlarm("sync_contact");

        assertEquals(0, account().contacts.size());
        // a backup that ran would have armed the next one
        assertNull(host.alarm("sync_contact"));
    }

    @Test
    public void bootArmsAnOverdueBackupAtOnce()
    {
        host.signUp("1234");
        // the phone was off when its backup was due
        prefs.setNextSyncTime(new Date(System.currentTimeMillis() - 60000));

        host.reboot();

        assertEquals(System.currentTimeMillis() + 60000, host.alarm("sync_contact").triggerAtTime, 5000);
    }

    private BackupServer.Account account()
    {
        return host.server.getAccount(AppHost.PHONE_NUMBER);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int count(android.net.Uri uri)
    {
        try (Cursor cursor = host.app.getContentResolver().query(uri, null, null, null, null))
        {
            return cursor.getCount();
        }
    }

    private void addContact(String displayName)
    {
        ContentValues values = new ContentValues();
        values.putNull(RawContacts.ACCOUNT_TYPE);
        long id = ContentUris.parseId(host.app.getContentResolver().insert(RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, displayName);
        host.app.getContentResolver().insert(Data.CONTENT_URI, values);
    }
}
