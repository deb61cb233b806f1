/*
 * Streams a full sync request body: fixed asyncml/request/sync envelope bytes around all contacts
 * and then all groups, which subclasses write through writeAllContacts and writeAllGroups. A
 * SyncException from either is wrapped in an IOException, because ContentProducer.writeTo may only
 * throw that, and the stream is flushed and closed in every case.
 */
package com.renratro.android.sync.service.http.base;

import android.content.Context;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.FullSyncResults;
import com.renratro.android.sync.exception.SyncException;
import com.renratro.android.sync.service.http.ProtocolConstants;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.apache.http.entity.ContentProducer;

public abstract class BaseFullContactSyncContentProducer implements
    ContentProducer, ProtocolConstants {

  private static final Logger s_logger =
      LoggerFactory.getLogger(BaseFullContactSyncContentProducer.class);
  protected final FullSyncResults mFullSyncResults;
  protected final Context mContext;
  protected ISyncCallback mCallback;

  public BaseFullContactSyncContentProducer(Context context,
      FullSyncResults fullSyncResults) {
    mContext = context;
    mFullSyncResults = fullSyncResults;
  }

  public void writeTo(OutputStream os) throws IOException {
    try {
      os.write(TAG_ASYNCML);
      os.write(TAG_REQUEST);
      os.write(TAG_SYNC);

      try {
        // Contacts are always written before groups; if writing contacts fails, writeAllGroups is
        // never called.
        this.writeAllContacts(os);
        writeAllGroups(os);
      } catch (SyncException e) {
        // Every SyncException gets the message "Sync Cancelled", whatever its actual reason; the
        // original is kept as the cause.
        IOException ie = new IOException("Sync Cancelled");
        ie.initCause(e);
        throw ie;
      }

      os.write(TAG_SYNC_END);
      os.write(TAG_REQUEST_END);
      os.write(TAG_ASYNCML_END);
    } finally {
      os.flush();
      os.close();
    }
  }

  protected abstract void writeAllContacts(OutputStream os) throws IOException,
      SyncException;

  protected abstract void writeAllGroups(OutputStream os) throws IOException,
      SyncException;
}
