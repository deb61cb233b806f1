package com.renratro.android.mobilerecovery.metro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.bangles.common.service.BaseWipeService;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.contacts.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WipeRestoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put(RawContacts.ACCOUNT_NAME, "user@example.com");
            values.put(RawContacts.ACCOUNT_TYPE, "com.google");
            app.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        }
    }

    @Test
    public void wipeHidesTheContactsAndRestoreBringsThemBack() throws Exception {
        // as the secret menu and the SMS processor start it
        BaseWipeService.getLock(app).acquire();
        app.startService(new Intent(app, WipeService.class));
        runNextStartedService(WipeService.class);

        assertEquals(2, countRawContacts(1));
        assertEquals(0, countRawContacts(0));
        ApplicationPreferences prefs = new ApplicationPreferences(app);
        assertEquals(AppConstants.STATE_WIPE, prefs.getAppState() & AppConstants.STATE_WIPE);
        SmsUtils.AckDTO ack = SmsUtils.retrieveAckQueue(app).peek();
        assertEquals(SmsUtils.OPERATION_WIPE, ack.operation);
        assertEquals(SmsUtils.ACK_STATUS_SUCCESS, ack.status);
        assertFalse(BaseWipeService.getLock(app).isHeld());

        // as the lock screen starts it on unlock after a wipe
        app.startService(new Intent(app, RestoreService.class));
        runNextStartedService(RestoreService.class);

        assertEquals(2, countRawContacts(0));
    }

    private void runNextStartedService(Class<? extends IntentService> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null || !serviceClass.getName().equals(intent.getComponent().getClassName()));
        IntentService service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
    }

    private int countRawContacts(int deleted) {
        Cursor cursor = app.getContentResolver().query(RawContacts.CONTENT_URI, null, "deleted = ?",
                new String[] {String.valueOf(deleted)}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
