/*
 * Stand-in for the phone's contacts store, for tests and the start only: Robolectric has no
 * contacts provider. A plain ContentProvider on SQLite for authority com.android.contacts, with
 * the raw contacts, data, groups and raw_contacts/#/entity URIs and the columns, selections and
 * batch operations that the contact sync code uses. Like the platform's store, it raises a raw
 * contact's version when the contact or its data change, and marks rows of an account deleted
 * instead of removing them, unless the caller is a sync adapter. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 0;
	private static final int ENTITY = 1;
	private static final int DATA = 2;
	private static final int GROUPS = 3;
	private static final int GROUP = 4;
	private static final String[] TABLES = {"raw_contacts", "entities", "data", "groups", "groups"};
	private static final UriMatcher s_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", ENTITY);
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
		s_uriMatcher.addURI(ContactsContract.AUTHORITY, "groups/#", GROUP);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder dataColumns = new StringBuilder();
				StringBuilder entityColumns = new StringBuilder();
				for (int i = 1; i <= 15; i++) {
					dataColumns.append(", data" + i + (i == 15 ? " BLOB" : ""));
					entityColumns.append(", d.data" + i + " AS data" + i);
				}
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL" + dataColumns + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " title TEXT, notes TEXT, version INTEGER NOT NULL DEFAULT 1,"
						+ " group_visible INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
				// one row per data row of a raw contact, or one row without data for a contact that has none
				db.execSQL("CREATE VIEW entities AS SELECT r._id AS _id, r.account_name AS account_name,"
						+ " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.deleted AS deleted,"
						+ " d._id AS data_id, d.mimetype AS mimetype" + entityColumns
						+ " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		return mHelper.getReadableDatabase().query(TABLES[match], projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id = db.insertOrThrow(TABLES[match], null, values);
		if (match == DATA) {
			db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?",
					new Object[] {values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)});
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		String where = where(uri, selection);
		selectionArgs = args(uri, selectionArgs);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		raiseVersions(db, match, where, selectionArgs);
		return db.update(TABLES[match], values, where, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		String table = TABLES[match];
		String where = where(uri, selection);
		selectionArgs = args(uri, selectionArgs);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		raiseVersions(db, match, where, selectionArgs);
		if (match == DATA) {
			return db.delete(table, where, selectionArgs);
		}
		int count = 0;
		// rows of an account stay, marked deleted, until its sync adapter removes them
		if (!uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
			ContentValues deleted = new ContentValues();
			deleted.put("deleted", 1);
			count = db.update(table, deleted, and(where, "account_type IS NOT NULL"), selectionArgs);
			where = and(where, "account_type IS NULL");
		}
		count += db.delete(table, where, selectionArgs);
		db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	private static int match(Uri uri) {
		int match = s_uriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/** The selection, limited to the row that the URI names, if it names one. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() == 1) {
			return selection;
		}
		return (selection == null) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	/** The selection's arguments, after the id of the row that the URI names, if it names one. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() == 1) {
			return selectionArgs;
		}
		String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		args[0] = uri.getPathSegments().get(1);
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		return args;
	}

	private static String and(String selection, String condition) {
		return (selection == null) ? condition : "(" + selection + ") AND " + condition;
	}

	/** A change to a raw contact, a group or a data row raises the version of its raw contact or group. */
	private static void raiseVersions(SQLiteDatabase db, int match, String where, String[] selectionArgs) {
		String rows = (match == DATA)
				? "raw_contacts SET version = version + 1 WHERE _id IN (SELECT raw_contact_id FROM data" + (where == null ? "" : " WHERE " + where) + ")"
				: TABLES[match] + " SET version = version + 1" + (where == null ? "" : " WHERE " + where);
		db.execSQL("UPDATE " + rows, (selectionArgs == null) ? new Object[0] : selectionArgs);
	}
}
