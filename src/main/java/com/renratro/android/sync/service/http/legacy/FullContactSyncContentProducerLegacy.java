/*
 * Streams every contact and group from the legacy contacts provider into an output stream,
 * recording each id and sync version in the shared FullSyncResults. The constructor opens two
 * cursors, one for people and one for groups, and sums their counts as the progress total.
 * writeAllContacts and writeAllGroups each walk their cursor, wrap each record in tag and CDATA
 * markers around helper-written content, then call update. Each write method closes its cursor
 * when done, so each cursor serves a single pass.
 */
package com.renratro.android.sync.service.http.legacy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.Contacts;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.FullSyncResults;
import com.renratro.android.sync.domain.GroupVersion;
import com.renratro.android.sync.domain.RawContactVersion;
import com.renratro.android.sync.service.http.base.BaseFullContactSyncContentProducer;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Full contact sync content producer built on the legacy android.provider.Contacts API.
 */
public class FullContactSyncContentProducerLegacy extends BaseFullContactSyncContentProducer {

  private static final Logger s_logger = LoggerFactory.getLogger(FullContactSyncContentProducerLegacy.class);

  /**
   * Both cursors project _id then _sync_version, which the write methods read as columns 0 and 1.
   */
  private Cursor mContactsCursor;
  private Cursor mGroupsCursor;

  private ContentResolver mContentResolver;

  private String mSyncDirection;

  /* Progress */
  private int mTotalCount;
  /**
   * Records handled so far across contacts and groups; update increments it.
   */
  private int mCurrentCount;

  public FullContactSyncContentProducerLegacy(
      final Context aContext,
      final ISyncCallback aCallback,
      final FullSyncResults aFullSyncResults,
      final String aSyncDirection) {

    super(aContext, aFullSyncResults);

    mContentResolver = aContext.getContentResolver();
    mSyncDirection = aSyncDirection;

    // Only a non-null callback replaces the inherited mCallback.
    if (aCallback != null) {
      mCallback = aCallback;
    }

    // Must run before the total below, which reads both cursor counts.
    setupCursors();

    // Progress
    mTotalCount = mContactsCursor.getCount() + mGroupsCursor.getCount();

    // Only the backup direction receives maximum counts, using the combined total with content
    // type 1.
    if ("backup".equals(mSyncDirection) && aCallback != null){
      try {
        mCallback.setNumberMax(mTotalCount, 1);
        aCallback.setProgressMaxByContentType(mTotalCount, 1);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void writeAllContacts(final OutputStream aStream)
      throws IOException {
    Long rawContactId;
    Integer rawContactVersion;

    try {
      while (mContactsCursor.moveToNext()) {
        // Check for interruption before doing anything blocking.
        if (Thread.interrupted()) {
          // Thread.interrupted also clears the flag; cancelling surfaces as an IOException, and
          // the finally block still closes the cursor.
          throw new IOException("Sync cancelled");
        }

        rawContactId = mContactsCursor.getLong(0);
        rawContactVersion = mContactsCursor.getInt(1);

        // Id and version are added to the shared results before the record's content is written.
        mFullSyncResults.rawContactVersionList.add(new RawContactVersion(rawContactId, rawContactVersion));
        mFullSyncResults.numContacts++;

        aStream.write(TAG_RECORD_CONTACT);
        aStream.write(CDATA);

        ContactSyncContentProducerHelperLegacy.writeContact(mContentResolver, rawContactId, aStream);

        aStream.write(CDATA_END);
        aStream.write(TAG_RECORD_CONTACT_END);

        // Update progress
        this.update();
      }
    }
    finally {
      mContactsCursor.close();
    }
  }

  @Override
  protected void writeAllGroups(final OutputStream aStream)
      throws IOException {
    long groupId;
    Integer groupVersion;

    try {
      while (mGroupsCursor.moveToNext()) {
        groupId = mGroupsCursor.getLong(0);
        groupVersion = mGroupsCursor.getInt(1);

        mFullSyncResults.groupVersionList.add(new GroupVersion(groupId, groupVersion));
        mFullSyncResults.numGroups++;

        aStream.write(TAG_RECORD_GROUP);
        aStream.write(CDATA);

        // Groups use the same framing as contacts, but this loop has no interruption check.
        ContactSyncContentProducerHelperLegacy.writeGroup(mContentResolver, groupId, aStream);

        aStream.write(CDATA_END);
        aStream.write(TAG_RECORD_GROUP_END);

        // Update progress
        this.update();
      }
    } finally {
      mGroupsCursor.close();
    }
  }

  private void setupCursors() {
    String[] contactProjection = new String[]{"_id", "_sync_version"};

    mContactsCursor = mContentResolver.query(Contacts.People.CONTENT_URI, contactProjection, null, null, null);

    String[] groupProjection = new String[]{"_id", "_sync_version"};

    mGroupsCursor = mContentResolver.query(Contacts.Groups.CONTENT_URI, groupProjection, null, null, null);
  }

  /**
   * Send a progress update if necessary.
   */
  private void update() {
    // Maps progress onto 10..100 using the count before increment; with 20 records, the third call
    // gives 10 + (2 * 90) / 20 = 19, and the last gives 10 + (19 * 90) / 20 = 95.
    int progress = 10 + ((mCurrentCount++ * 90) / mTotalCount);

    if (mCallback != null) {
      try {
        mCallback.onProgressUpdate(progress);
        if ("backup".equals(mSyncDirection)){
          // These receive the count after increment, so the first record reports 1.
          mCallback.onProgressUpdateNumber(mCurrentCount, 1);
          mCallback.onProgressUpdateByContentType(mCurrentCount, 1);
        }
      } catch (RemoteException e) {
        s_logger.error("Failed to callback progress", e);
      }
    }
  }
}
