package com.renratro.android.sync.service.http;

import android.provider.MediaStore;

public interface MediaDBConstants
{

	/**
	 * These indices follow the order of MEDIA_QUERY. Reordering one requires reordering the other.
	 */
	public static int ID_COLUMN = 0;
	public static int DISPLAY_NAME_COLUMN = 1;
	public static int DATA_COLUMN = 2;
	public static int MIMETYPE_COLUMN = 3;
	public static String[] MEDIA_QUERY = {
			MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE
	};
}
