/*
 * Counts the image, video and audio items added and deleted on the client and on the server during
 * a content sync, plus totals per media type. It carries these counts across process boundaries as
 * a Parcelable. writeToParcel and the Parcel constructor move all fifteen ints in one fixed order,
 * which differs from the field declaration order. The no-argument constructor leaves every count
 * at zero.
 */
package com.renratro.android.sync.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentSyncResults implements Parcelable {

	public int mImageAddServer;
	public int mVideoAddServer;
	public int mAudioAddServer;
	public int mImageAddClient;
	public int mVideoAddClient;
	public int mAudioAddClient;
	public int mImageDeleteClient;
	public int mVideoDeleteClient;
	public int mAudioDeleteClient;
	public int mImageDeleteServer;
	public int mVideoDeleteServer;
	public int mAudioDeleteServer;
	public int numTotalImages;
	public int numTotalVideos;
	public int numTotalAudios;
	
	/**
	 * Zero because the parcel holds only ints and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Within each group the order is audio, image, video; the Parcel constructor must read in
		// exactly this order, or values land in the wrong fields.
		out.writeInt(mAudioAddClient);
		out.writeInt(mImageAddClient);
		out.writeInt(mVideoAddClient);
		out.writeInt(mAudioDeleteClient);
		out.writeInt(mImageDeleteClient);
		out.writeInt(mVideoDeleteClient);
		out.writeInt(mAudioAddServer);
		out.writeInt(mImageAddServer);
		out.writeInt(mVideoAddServer);
		out.writeInt(mAudioDeleteServer);
		out.writeInt(mImageDeleteServer);
		out.writeInt(mVideoDeleteServer);
		out.writeInt(numTotalImages);
		out.writeInt(numTotalAudios);
		out.writeInt(numTotalVideos);
	}
	
	/**
	 * Required by the Parcelable contract so the framework can rebuild instances from a parcel and
	 * create typed arrays.
	 */
	public static final Parcelable.Creator<ContentSyncResults> CREATOR = new Parcelable.Creator<ContentSyncResults>() {
		@Override
		public ContentSyncResults createFromParcel(Parcel in) {
			return new ContentSyncResults(in);
		}

		@Override
		public ContentSyncResults[] newArray(int size) {
			return new ContentSyncResults[size];
		}
	};
	
	public ContentSyncResults(Parcel in){
		mAudioAddClient=in.readInt();
		mImageAddClient=in.readInt();
		mVideoAddClient=in.readInt();
		mAudioDeleteClient=in.readInt();
		mImageDeleteClient=in.readInt();
		mVideoDeleteClient=in.readInt();
		mAudioAddServer=in.readInt();
		mImageAddServer=in.readInt();
		mVideoAddServer=in.readInt();
		mAudioDeleteServer=in.readInt();
		mImageDeleteServer=in.readInt();
		mVideoDeleteServer=in.readInt();
		numTotalImages=in.readInt();
		numTotalAudios=in.readInt();
		numTotalVideos=in.readInt();
	}
	
	public ContentSyncResults(){
		
	}

}
