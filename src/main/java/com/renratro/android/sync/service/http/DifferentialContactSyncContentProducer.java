/*
 * Fills in the contact and group writing steps of the base differential contact producer,
 * delegating each to ContactSyncContentProducerHelper with the context the base class keeps.
 */
package com.renratro.android.sync.service.http;

import android.content.Context;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.DifferentialResults;
import com.renratro.android.sync.exception.SyncCancelledException;
import com.renratro.android.sync.service.http.base.BaseDifferentialContactSyncContentProducer;

import java.io.IOException;
import java.io.OutputStream;

public class DifferentialContactSyncContentProducer extends BaseDifferentialContactSyncContentProducer
{
    public DifferentialContactSyncContentProducer(DifferentialResults differentialResults,
            ISyncCallback callback, Context context, String syncDirection)
    {
        super(differentialResults, callback, context, syncDirection);
    }

    protected void writeContact( Long rawContactId, OutputStream os )
            throws IOException, SyncCancelledException
    {
        // Whatever the helper writes for this raw contact goes straight into the request stream.
        ContactSyncContentProducerHelper.writeContact(mContext, rawContactId, os);
    }

    @Override
    protected void writeGroup(Long groupId, OutputStream os) throws IOException,
            SyncCancelledException {
        ContactSyncContentProducerHelper.writeGroup(mContext, groupId, os);
        
    }
}
