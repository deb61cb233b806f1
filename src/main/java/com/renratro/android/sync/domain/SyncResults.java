/*
 * Carries the counts from a sync run and lets them travel between Android components as a
 * Parcelable. The counts cover contacts created, updated and deleted on the client and on the
 * server, audio, image and video items added and deleted on each side, and totals. writeToParcel
 * and readFromParcel move all 22 int fields in one fixed order, and CREATOR rebuilds an instance
 * through the private Parcel constructor.
 */
package com.renratro.android.sync.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Results of a "Sync" Operation
 *
 */
public class SyncResults implements Parcelable {
	/**
	 * Every counter starts at zero. They are public ints with no bounds checks, so callers set
	 * them directly.
	 */
	public int mContactCreateClient = 0;
	public int mContactUpdateClient = 0;
	public int mContactDeleteClient = 0;
	public int mContactCreateServer=0;
	public int mContactUpdateServer=0;
	public int mContactDeleteServer=0;
	public int mTotalNumContacts=0;
	
	
	public int mAudioAddClient=0;
	public int mImageAddClient=0;
	public int mVideoAddClient=0;
	public int mAudioDeleteClient=0;
	public int mImageDeleteClient=0;
	public int mVideoDeleteClient=0;
	
	public int mAudioAddServer=0;
	public int mImageAddServer=0;
	public int mVideoAddServer=0;
	public int mAudioDeleteServer=0;
	public int mImageDeleteServer=0;
	public int mVideoDeleteServer=0;
	
	public int mNumTotalImages=0;
	public int mNumTotalAudios=0;
	public int mNumTotalVideos=0;

	/**
	 * Leaves every counter at zero.
	 */
	public SyncResults() {
		
	}
	
	/**
	 * Reached only through CREATOR. The fields are filled straight from the parcel in
	 * readFromParcel's order.
	 */
	private SyncResults(Parcel in) {
		readFromParcel(in);
	}
	
    //Parcelable implementation
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Server contact counts are written before client ones, which is not declaration order.
     * readFromParcel mirrors this exact sequence, and a new field must be added at the same
     * position in both methods, or every later value shifts.
     */
    public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(mContactCreateServer);
    	out.writeInt(mContactUpdateServer);
    	out.writeInt(mContactDeleteServer);
    	out.writeInt(mContactCreateClient);
    	out.writeInt(mContactUpdateClient);
    	out.writeInt(mContactDeleteClient);
    	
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
    	
    	out.writeInt(mTotalNumContacts);
    	out.writeInt(mNumTotalImages);
    	out.writeInt(mNumTotalAudios);
    	out.writeInt(mNumTotalVideos);
    }

    /**
     * Public, so an existing instance can be refilled. The reads must match writeToParcel's order,
     * because a Parcel stores bare ints with no field names.
     */
    public void readFromParcel(Parcel in) {
    	mContactCreateServer = in.readInt();
    	mContactUpdateServer = in.readInt();
    	mContactDeleteServer = in.readInt();
    	mContactCreateClient = in.readInt();
    	mContactUpdateClient = in.readInt();
    	mContactDeleteClient = in.readInt();
    	
    	mAudioAddClient = in.readInt();
    	mImageAddClient = in.readInt();
    	mVideoAddClient = in.readInt();
    	mAudioDeleteClient = in.readInt();
    	mImageDeleteClient = in.readInt();
    	mVideoDeleteClient = in.readInt();
    	
    	mAudioAddServer = in.readInt();
    	mImageAddServer = in.readInt();
    	mVideoAddServer = in.readInt();
    	mAudioDeleteServer = in.readInt();
    	mImageDeleteServer = in.readInt();
    	mVideoDeleteServer = in.readInt();
    	
    	mTotalNumContacts = in.readInt();
    	mNumTotalImages = in.readInt();
    	mNumTotalAudios = in.readInt();
    	mNumTotalVideos = in.readInt();
    }


    /**
     * Required by the Parcelable contract to unmarshal instances. newArray only allocates the
     * array and leaves every slot null.
     */
    public static final Parcelable.Creator<SyncResults> CREATOR
            = new Parcelable.Creator<SyncResults>() {
        public SyncResults createFromParcel(Parcel in) {
            return new SyncResults(in);
        }

        public SyncResults[] newArray(int size) {
            return new SyncResults[size];
        }
    };

}
