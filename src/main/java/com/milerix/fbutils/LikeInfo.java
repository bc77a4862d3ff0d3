package com.milerix.fbutils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds various information about likes for a user.
 * 
 */
public class LikeInfo implements Parcelable, Serializable {

	/**
	 * Logging tag that is prepended to this class's logging output
	 */
	private static String TAG="CounterLike::LikeInfo";
	
	
	public LikeInfo() {
		
	}
	
	/**
	 * The total number of likes on statuses the user has made for the time period considered by this class.
	 */
	private int totalStatusLikes;
	
	public int getTotalStatusLikes() {
		return totalStatusLikes;
	}

	public void setTotalStatusLikes(int totalStatusLikes) {
		this.totalStatusLikes = totalStatusLikes;
	}

	/**
	 * The most liked photo for the time period considered by this class
	 */
	private TaggedPhoto mostLiked;
	
	public TaggedPhoto getMostLiked() {
		return mostLiked;
	}

	public void setMostLiked(TaggedPhoto mostLiked) {
		this.mostLiked = mostLiked;
	}

	public int getTotalLikes() {
		return totalLikes;
	}

	public void setTotalLikes(int totalLikes) {
		this.totalLikes = totalLikes;
	}

	/**
	 * The total number of likes for the time period considered by this class
	 */
	private int totalLikes;
		
	/**
	 * A serialization failure is logged and rethrown, so the caller knows the stream holds a
	 * partial object.
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		Log.d(TAG,"Writing object");
		try {
			os.defaultWriteObject();
		} catch (Exception e) {
			Log.e(TAG,"Could not serialize :"+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * A read failure is also logged and rethrown, so no half-restored object reaches the caller.
	 */
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		try {
			is.defaultReadObject();
		} catch (Exception e) {
			Log.e(TAG,"Could not read serialize: "+e.getMessage());
			throw e;
		}
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Only mostLiked, totalLikes and totalStatusLikes are parcelled, in that order, and the
	 * constructor must read them in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mostLiked, flags);
		dest.writeInt(totalLikes);
		dest.writeInt(totalStatusLikes);
	}
	
	public static final Parcelable.Creator<LikeInfo> CREATOR
    = new Parcelable.Creator<LikeInfo>() {
		public LikeInfo createFromParcel(Parcel in) {
		    return new LikeInfo(in);
		}
	
		public LikeInfo[] newArray(int size) {
		    return new LikeInfo[size];
		}
	};
	
	private LikeInfo(Parcel in) {
		mostLiked=in.readParcelable(TaggedPhoto.class.getClassLoader());
		totalLikes=in.readInt();
		totalStatusLikes=in.readInt();
	}

}
