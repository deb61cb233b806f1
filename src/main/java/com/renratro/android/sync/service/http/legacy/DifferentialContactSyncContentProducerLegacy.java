/*
 * Binds the base differential producer to the legacy Contacts provider by forwarding each contact
 * and group write to the static helper along with the context's ContentResolver.
 */
package com.renratro.android.sync.service.http.legacy;

import android.content.Context;

import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.DifferentialResults;
import com.renratro.android.sync.service.http.base.BaseDifferentialContactSyncContentProducer;

import java.io.IOException;
import java.io.OutputStream;

public class DifferentialContactSyncContentProducerLegacy extends BaseDifferentialContactSyncContentProducer
{
	public DifferentialContactSyncContentProducerLegacy(DifferentialResults results, ISyncCallback callback, Context ctx, String syncPushType)
	{
		super(results, callback, ctx, syncPushType);
	}

	/**
	 * Both overrides pass the id and stream through unchanged, so the helper's XML is exactly what
	 * the base producer emits.
	 */
	@Override
	protected void writeContact(Long androidContactId, OutputStream os) throws IOException
	{
		ContactSyncContentProducerHelperLegacy.writeContact(mContext.getContentResolver(), androidContactId, os);
	}

	@Override
	protected void writeGroup(Long androidGroupId, OutputStream os) throws IOException
	{
		ContactSyncContentProducerHelperLegacy.writeGroup(mContext.getContentResolver(), androidGroupId, os);
	}
}
