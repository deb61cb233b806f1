/*
 * Keeps local sync bookkeeping in an SQLite database opened through a private SQLiteOpenHelper. It
 * stores three things: the last synced version for each raw contact id, the last synced version
 * for each group id, and a hash for each data id and content type pair. The constructor opens one
 * writable handle, every method runs its query or write on that shared handle, and close must come
 * last. Lookups return null or an empty list when no row matches. Several writes can be grouped by
 * calling beginTransaction, then the writes, then commitTransaction, then endTransaction.
 */
package com.renratro.android.sync.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SyncDatabase
{
    /* DATABASE VARIABLES */
    private static final int CURR_VERSION = 2; // CONST // Current database version

    private static final String DATABASE_NAME = "SyncDatabase";// CONST

    // CONST
    private static final String TABLE_RAWCONTACTS = "RawContactsVersion";

    // CONST
    private static final String TABLE_GROUP = "GroupVersion";

    // CONST
    private static final String TABLE_FILE = "FileHash";

    /* DATBASE CREATION VARIABLES */
    private static final String SQL_CREATE_TABLE_RAWCONTACTSVERSION = // CONST
            "CREATE TABLE " + TABLE_RAWCONTACTS + " (" + "RawContactId"
                    + " NUMBER PRIMARY KEY, " + "LastSyncVersion"
                    + " INTEGER)";

    /**
     * NUMBER PRIMARY KEY is not SQLite's INTEGER PRIMARY KEY alias, so in both version tables the
     * id is an ordinary unique column and a second insert with the same id fails.
     */
    private static final String SQL_CREATE_TABLE_GROUPVERSION = // CONST
            "CREATE TABLE " + TABLE_GROUP + " (" + "GroupId"
                    + " NUMBER PRIMARY KEY, " + "LastSyncVersion"
                    + " INTEGER)";

    private static final String SQL_CREATE_INDEX_RAWCONTACTSVERSION = // CONST
            "CREATE INDEX rawContactIDIndx ON " + TABLE_RAWCONTACTS + "("
                    + "RawContactId)";

    private static final String SQL_CREATE_INDEX_GROUPVERSION = // CONST
            "CREATE INDEX groupIDIndx ON " + TABLE_GROUP
                    + "(GroupId)";

    /**
     * FileHash has no primary key or unique constraint, so the same data_id and content_type pair
     * can be stored more than once.
     */
    private static final String SQL_CREATE_TABLE_FILEHASH = "" // CONST
            + "CREATE TABLE " + TABLE_FILE + " (" + "data_id NUMBER"
            + ", content_type TEXT" + ", hash TEXT)";

    private static final String SQL_CREATE_INDEX_FILEHASH = "" // CONST
            + "CREATE INDEX dataIDIndx ON " + TABLE_FILE
            + "(hash)";

    private static final Logger s_logger = LoggerFactory
            .getLogger(SyncDatabase.class);

    /**
     * Single writable handle shared by all methods; it is opened in the constructor and released
     * only by close.
     */
    private final SQLiteDatabase f_database;

    public SyncDatabase(final Context context)
    {
        // getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade
        // when the stored version is below CURR_VERSION.
        f_database = new SyncDatabaseOpenHelper(context).getWritableDatabase();
    }

    /**
     * Returns LastSyncVersion for the id, or null when no row exists; Long.toString unboxes the
     * id, so a null id throws NullPointerException.
     */
    public Integer retrieveRawContactVersion(final Long rawContactId)
    {
        final String[] columns = {"LastSyncVersion"};
        final String[] selectionArgs = {Long.toString(rawContactId)};
        final Cursor cursor = f_database.query(TABLE_RAWCONTACTS, columns,
                "RawContactId = ?", selectionArgs, null, null, null);
        Integer retVal = null;
        try
        {
            // The unique id allows at most one row, so only the first row is read.
            if (cursor.moveToNext())
            {
                retVal = cursor.getInt(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Same lookup as retrieveRawContactVersion against the GroupVersion table; null means the
     * group has no stored version.
     */
    public Integer retrieveGroupVersion(final Long groupId)
    {
        final String[] columns = {"LastSyncVersion"};
        final String[] selectionArgs = {Long.toString(groupId)};
        final Cursor cursor = f_database.query(TABLE_GROUP, columns, "GroupId = ?",
                selectionArgs, null, null, null);
        Integer retVal = null;
        try
        {
            if (cursor.moveToNext())
            {
                retVal = cursor.getInt(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Lists stored ids that are absent from the caller's comma-separated id string, which is
     * inserted verbatim into NOT IN(...); e.g. "3,7" with stored ids 3, 5 and 7 returns [5].
     */
    public List<Long> retrieveMissingRawContacts(final String rawContactIdStr)
    {
        final String selection = "RawContactId NOT IN(" + rawContactIdStr + ")";
        final String[] columns = {"RawContactId"};
        final Cursor cursor = f_database.query(TABLE_RAWCONTACTS, columns,
                selection, null, null, null, null);
        final List<Long> retVal = new ArrayList<Long>();
        try
        {
            while (cursor.moveToNext())
            {
                retVal.add(cursor.getLong(0));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return retVal;
    }

	/**
	 * Group counterpart of retrieveMissingRawContacts; it takes the same comma-separated input
	 * form.
	 */
	public List<Long> retrieveMissingGroups(final String groupIdStr)
	{
		final String selection = "GroupId NOT IN(" + groupIdStr + ")";
		final String[] columns = { "GroupId" };
		final Cursor cursor = f_database.query(TABLE_GROUP, columns, selection,
				null, null, null, null);
		final List<Long> retVal = new ArrayList<Long>();
		try
		{
			while (cursor.moveToNext())
			{
				retVal.add(cursor.getLong(0));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return retVal;
	}

    /**
     * Returns the hash from the first row matching both data id and content type, or null when
     * none matches; the early return still passes through finally, so the cursor is closed.
     */
    public String retrieveHash(final long dataId, final String contentType)
    {
        Cursor cursor = null;
        String hash;
        try
        {
            cursor = f_database
                    .query(TABLE_FILE,
                            new String[]
                                    {
                                        "hash"
                                    },
                            "data_id = " + dataId + " AND content_type = ?",
                            new String[]
                                    {
                                        String.valueOf(contentType)
                                    }, null, null, null);
            if (!cursor.moveToFirst())
            {
                return null;
            }

            hash = cursor.getString(0);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return hash;
    }

    /**
     * Inserts a new row on every call; to replace a hash, removeHash must run first or a second
     * row is added for the pair.
     */
    public void setHash(final long dataId, final String contentType,
            final String hash)
    {
        final ContentValues cv = new ContentValues();
        cv.put("data_id", dataId);
        cv.put("content_type", contentType);
        cv.put("hash", hash);
        f_database.insertOrThrow(TABLE_FILE, null, cv);
    }

    /**
     * Deletes every row for the pair, including duplicates left by repeated setHash calls.
     */
    public void removeHash(final long dataId, final String contentType)
    {
        f_database.delete(TABLE_FILE, "data_id = " + dataId
                + " AND content_type = ?", new String[]
                    {String.valueOf(contentType)});
    }

    /**
     * A null where clause deletes all rows; any exception is logged at info level and not
     * rethrown, so callers cannot tell whether the table was cleared.
     */
    public void clearHash()
    {
        try
        {
            f_database.delete(TABLE_FILE, null, null);
        }
        catch (Exception e)
        {
            s_logger.info("Exception while clearing the hash table "
                    + e.toString());
        }
    }

    /**
     * Collects the data_id of each hash row with the given content type, in query order; duplicate
     * rows give duplicate ids.
     */
    public ArrayList<Long> getListForContentType(final String contentType)
    {
        final ArrayList<Long> list = new ArrayList<Long>();
        final Cursor result = f_database.query(TABLE_FILE,
                new String[]
                        {
                            "data_id"
                        }, "content_type = ?", new String[]
                        {
                            String.valueOf(contentType)
                        }, null,
                null, null);
        while (result.moveToNext())
        {
            list.add(result.getLong(0));
        }
        result.close();
        return list;
    }

    /**
     * Starts a transaction on the shared handle; endTransaction must follow, with
     * commitTransaction called in between to keep the writes.
     */
    public void beginTransaction()
    {
        f_database.beginTransaction();
    }

    /**
     * Inserts a new version row; insertOrThrow throws SQLException when the id already has a row,
     * so existing ids go through updateRawContactVersion.
     */
    public void setRawContactVersion(final Long rawContactId, final Integer version)
    {
        s_logger.debug("Inserting raw contact: [RawContactId: "
                + rawContactId + "]" + "[LastSyncVersion: " + version + "]");
        final ContentValues contentValues = new ContentValues();
        contentValues.put("RawContactId", rawContactId);
        contentValues.put("LastSyncVersion", version);
        f_database.insertOrThrow(TABLE_RAWCONTACTS, null, contentValues);
    }

    /**
     * Returns the number of rows changed, which is 0 when the id has no row yet.
     */
    public int updateRawContactVersion(final Long rawContactId, final Integer version)
    {
        s_logger.debug("Updating raw contact: [RawContactId: "
                + rawContactId + "]" + "[LastSyncVersion: " + version + "]");
        final ContentValues contentValues = new ContentValues();
        contentValues.put("LastSyncVersion", version);
        return f_database.update(TABLE_RAWCONTACTS, contentValues,
                "RawContactId = ?", new String[]
                    {Long.toString(rawContactId)});
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 because the id is unique.
     */
    public int deleteRawContactVersion(final Long rawContactId)
    {
        s_logger.debug("Deleting raw contact: " + rawContactId);
        return f_database.delete(TABLE_RAWCONTACTS, "RawContactId = ?",
                new String[]
                    {Long.toString(rawContactId)});
    }

    public void deleteAllContactVersions()
    {
        // The where clause "1" matches every row, so the whole contact table is emptied while
        // group versions and hashes are kept.
        f_database.delete(TABLE_RAWCONTACTS, "1", null);
    }

    public void commitTransaction()
    {
        // Only marks the open transaction as successful; the writes are committed when
        // endTransaction runs.
        f_database.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        // Commits if commitTransaction was called since beginTransaction; otherwise it rolls back
        // every write made in the transaction.
        f_database.endTransaction();
    }

    /**
     * Closes the shared handle; later database calls on this object then fail.
     */
    public void close()
    {
        f_database.close();
    }

    /**
     * Creates and upgrades the schema; the constructor uses it only to obtain the writable handle.
     */
    private class SyncDatabaseOpenHelper extends SQLiteOpenHelper
    {
        public SyncDatabaseOpenHelper(final Context context)
        {
            super(context, DATABASE_NAME, null, CURR_VERSION);
        }

        /**
         * Builds the full version 2 schema on a fresh install: both version tables with their id
         * indexes, plus the hash table and its index.
         */
        @Override
        public void onCreate(final SQLiteDatabase database)
        {
            database.execSQL(SQL_CREATE_TABLE_RAWCONTACTSVERSION);
            database.execSQL(SQL_CREATE_INDEX_RAWCONTACTSVERSION);
            database.execSQL(SQL_CREATE_TABLE_GROUPVERSION);
            database.execSQL(SQL_CREATE_INDEX_GROUPVERSION);
            database.execSQL(SQL_CREATE_TABLE_FILEHASH);
            database.execSQL(SQL_CREATE_INDEX_FILEHASH);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
                final int newVersion)
        {
            // Version 1 lacked the group table, so the upgrade adds only that table.
            if (oldVersion == 1 && newVersion == 2)
            {
                database.execSQL(SQL_CREATE_TABLE_GROUPVERSION);
            }
        }
    }
}
