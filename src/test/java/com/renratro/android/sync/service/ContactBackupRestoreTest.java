package com.renratro.android.sync.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.aidl.ISyncCallback;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contacts.ContactsProvider;
import stubs.server.BackupServer;

/**
 * Backs contacts up to the replacement server and brings them back after a reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupRestoreTest {

	// the sync reports progress to a callback; this one ignores it
	private static final ISyncCallback CALLBACK = (ISyncCallback) Proxy.newProxyInstance(ISyncCallback.class.getClassLoader(),
			new Class<?>[] {ISyncCallback.class}, (proxy, method, args) -> null);

	private BackupServer mServer;
	private int mPort;

	@Before
	public void setUp() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			mPort = socket.getLocalPort();
		}
		mServer = new BackupServer(mPort);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void contactsComeBackAfterReset() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		ApplicationPreferences prefs = new ApplicationPreferences(context);
		JabberService jabberService = ((BaseApplication) context).getJabberService();
		logIn(prefs);
		jabberService.doLogin(true, null);
		addContact(resolver, "Ada Lovelace");
		addContact(resolver, "Alan Turing");

		jabberService.doContactSync(true, prefs, CALLBACK, true, null);

		AppStateUtils.resetEverything(context);
		resolver.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
				null, null);
		assertEquals(new HashSet<String>(), names(resolver));
		logIn(prefs);

		jabberService.doContactSync(prefs.getLastSyncTime() == null, prefs, CALLBACK, true, null);

		Set<String> expected = new HashSet<String>();
		expected.add("Ada Lovelace");
		expected.add("Alan Turing");
		assertEquals(expected, names(resolver));
	}

	/** The account settings that setup stores. */
	private void logIn(ApplicationPreferences prefs) {
		prefs.setServerUrl("http://localhost:" + mPort + "/");
		prefs.setAccountIdentifier("5551234567");
		prefs.setEndpointIdentifier("endpoint-1");
		prefs.setPassword("1234");
	}

	private static void addContact(ContentResolver resolver, String displayName) {
		ContentValues rawContact = new ContentValues();
		rawContact.putNull(RawContacts.ACCOUNT_TYPE);
		long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, rawContact));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, rawContactId);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.DISPLAY_NAME, displayName);
		resolver.insert(Data.CONTENT_URI, name);
	}

	private static Set<String> names(ContentResolver resolver) {
		Set<String> names = new HashSet<String>();
		try (Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] {StructuredName.DISPLAY_NAME}, Data.MIMETYPE + " = ?",
				new String[] {StructuredName.CONTENT_ITEM_TYPE}, null)) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
		}
		return names;
	}
}
