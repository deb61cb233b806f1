package com.renratro.android.sync.service.http;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.renratro.android.common.SimContact;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.FullSyncResults;
import com.renratro.android.sync.domain.GroupVersion;
import com.renratro.android.sync.domain.RawContactVersion;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.sync.service.http.base.BaseFullContactSyncContentProducer;
import com.renratro.android.sync.util.QueryUtil;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Streams every non-deleted raw contact, then every non-deleted group, as records whose bodies are
 * wrapped in CDATA. Each id/version pair is also recorded in the shared FullSyncResults.
 */
public class FullContactSyncContentProducer extends BaseFullContactSyncContentProducer
{

	private static final Logger s_logger = LoggerFactory.getLogger(FullContactSyncContentProducer.class);
	private final SimContact mSimContact;
	private Cursor mContactsCursor;
	private Cursor mGroupsCursor;
	private final String mExcludeAccountTypes;
	private String mSyncDirection;
	private int mTotalCount;
	private int mCurrentCount = 0;

	private static final String TAG = FullContactSyncContentProducer.class
			.getSimpleName();

	public FullContactSyncContentProducer(Context context,
			ISyncCallback callback, FullSyncResults fullSyncResults,
			String excludeAccountTypes, String syncDirection,
			SimContact simContact)
	{

		super(context, fullSyncResults);

		mExcludeAccountTypes = excludeAccountTypes;
		mSyncDirection = syncDirection;
		mSimContact = simContact;
		// Opens both cursors, so it must run before getCount below.
		setupCursors();

		mTotalCount = mContactsCursor.getCount();
		if (callback != null)
		{
			mCallback = callback;
			try
			{
				if ("backup".equals(mSyncDirection))
				{
					mCallback.setNumberMax(mTotalCount, 1);
					callback.setProgressMaxByContentType(mTotalCount, 1);
				}

				// The backup counters above still get the real count, which can be 0. Only the
				// overall progress maximum is raised to 1.
				if (mTotalCount == 0)
					mTotalCount = 1;

				mCallback.setProgressMax(mTotalCount);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void writeAllContacts(OutputStream os) throws IOException,
			SyncCancelledException
	{

		int counter = 0;
		Long id = -1l;
		Integer version = -1;

		try
		{
			// The cursor is closed in the finally block, so contacts can be written only once per
			// producer.
			while (mContactsCursor.moveToNext())
			{
				// Thread.interrupted() also clears the flag, so cancellation is reported once as
				// SyncCancelledException.
				if (Thread.interrupted())
					throw new SyncCancelledException("Sync cancelled");

				id = mContactsCursor.getLong(0);
				version = mContactsCursor.getInt(1);

				mFullSyncResults.rawContactVersionList
						.add(new RawContactVersion(id, version));
				mFullSyncResults.numContacts++;
				os.write(TAG_RECORD_CONTACT);

				os.write(CDATA);
				ContactSyncContentProducerHelper.writeContact(mContext, id, os);
				os.write(CDATA_END);

				os.write(TAG_RECORD_CONTACT_END);
				counter++;

				// Flushes after every 500 records, so buffered output is bounded on large address
				// books.
				if (counter >= 500)
				{
					counter = 0;
					os.flush();
				}
				update();
			}
		}
		finally
		{
			mContactsCursor.close();
		}
	}

	@Override
	protected void writeAllGroups(OutputStream os) throws IOException,
			SyncCancelledException
	{

		Long id = -1l;
		int counter = 0;
		Integer version = -1;

		try
		{

			// Groups do not call update(), so progress tracks contacts only.
			while (mGroupsCursor.moveToNext())
			{
				if (Thread.interrupted())
					throw new SyncCancelledException("Sync cancelled");

				id = mGroupsCursor.getLong(0);
				version = mGroupsCursor.getInt(1);

				mFullSyncResults.groupVersionList.add(new GroupVersion(id,
						version));

				mFullSyncResults.numGroups++;
				os.write(TAG_RECORD_GROUP);

				os.write(CDATA);
				ContactSyncContentProducerHelper.writeGroup(mContext, id, os);
				os.write(CDATA_END);

				os.write(TAG_RECORD_GROUP_END);
				counter++;

				if (counter >= 500)
				{
					counter = 0;
					os.flush();
				}
			}
		}
		finally
		{
			mGroupsCursor.close();
		}
	}

	private void setupCursors()
	{

		String where = RawContacts.DELETED + " = 0";
		String[] selectionArgs = null;

		// Rows with a NULL account type are kept explicitly. SQL's NOT IN yields NULL for them,
		// which would otherwise drop them.
		if (mExcludeAccountTypes != null && !mExcludeAccountTypes.equals(""))
			where += " AND ("
					+ RawContacts.ACCOUNT_TYPE
					+ " NOT IN "
					+ "("
					+ QueryUtil
							.generateExcludeAccountTypes(mExcludeAccountTypes)
					+ ") OR " + RawContacts.ACCOUNT_TYPE + " IS NULL)";
		// A row is dropped when either its account name or its account type equals the SIM
		// contact's.
		if (mSimContact != null)
		{
			// SIM account values are bound as arguments, not inlined
			where += " AND ((" + RawContacts.ACCOUNT_NAME + " IS NULL OR "
					+ RawContacts.ACCOUNT_NAME + " <> ?) AND ("
					+ RawContacts.ACCOUNT_TYPE + " IS NULL OR "
					+ RawContacts.ACCOUNT_TYPE + " <> ?))";
			selectionArgs = new String[]{
					String.valueOf(mSimContact.account_name),
					String.valueOf(mSimContact.account_type)
			};
		}

		String[] projection = {
				RawContacts._ID, RawContacts.VERSION
		};

		s_logger.debug("WhereClause: " + where);
		s_logger.debug("SelectionArgs: " + selectionArgs);

		mContactsCursor = mContext.getContentResolver().query(
				RawContacts.CONTENT_URI, projection, where, selectionArgs, null);

		where = ContactsContract.Groups.DELETED + " = 0";

		projection = new String[]{
				ContactsContract.Groups._ID, ContactsContract.Groups.VERSION
		};

		s_logger.debug("WhereClause: " + where);

		mGroupsCursor = mContext.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI, projection, where, null,
				null);
	}

	private void update()
	{
		if (mCallback != null)
		{
			if (mTotalCount != 0)
			{
				// contacts take up the progress range from 10 to 100
				int progress = (mCurrentCount++ * 90 / mTotalCount) + 10;

				try
				{
					mCallback.onProgressUpdate(progress);
					if ("backup".equals(mSyncDirection))
					{
						mCallback.onProgressUpdateNumber(mCurrentCount, 1);
						mCallback.onProgressUpdateByContentType(mCurrentCount,
								1);
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
