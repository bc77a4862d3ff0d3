/*
 * Holds one user's latest like counts, most-liked photo, latest picture time and three integer
 * counters, and can be passed between components through a Parcel or Java serialization. Nested
 * LikeInfo and TaggedPhoto objects are parceled through their own CREATORs, and fields come back
 * in exactly the order writeToParcel writes them.
 */
package com.milerix.fbutils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;

/**
 * This class holds the values from the last query of a user's data.
 * 
 *
 */
public class FbUserSessionData implements Parcelable, Serializable {

	
	public int getNextLikes() {
		return nextLikes;
	}

	public void setNextLikes(int nextLikes) {
		this.nextLikes = nextLikes;
	}

	public int getTotalPhotos() {
		return totalPhotos;
	}

	public void setTotalPhotos(int totalPhotos) {
		this.totalPhotos = totalPhotos;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * These fields are package-visible, so other classes in this package can set them without
	 * going through the setters.
	 */
	LikeInfo likesToday;
	LikeInfo likesThisMonth;
	TaggedPhoto mostLikedToday;
	Calendar mostRecentPicture;
	int position;
	int totalPhotos;
	int nextLikes;
	
	
	public LikeInfo getLikesToday() {
		return likesToday;
	}


	public void setLikesToday(LikeInfo likesToday) {
		this.likesToday = likesToday;
	}


	public Calendar getMostRecentPicture() {
		return mostRecentPicture;
	}


	public void setMostRecentPicture(Calendar mostRecentPicture) {
		this.mostRecentPicture = mostRecentPicture;
	}


	public LikeInfo getLikesThisMonth() {
		return likesThisMonth;
	}


	public void setLikesThisMonth(LikeInfo likesThisMonth) {
		this.likesThisMonth = likesThisMonth;
	}


	public TaggedPhoto getMostLikedToday() {
		return mostLikedToday;
	}


	public void setMostLikedToday(TaggedPhoto mostLikedPhoto) {
		this.mostLikedToday = mostLikedPhoto;
	}


	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(likesToday,flags);
		out.writeParcelable(likesThisMonth,flags);
		out.writeParcelable(mostLikedToday,flags);
		// Calendar has no parcel form of its own, so writeValue stores it as a Serializable; a
		// null date round-trips as null.
		out.writeValue(mostRecentPicture);
		out.writeInt(position);
		out.writeInt(totalPhotos);
		out.writeInt(nextLikes);
		
	}
	
	public static final Parcelable.Creator<FbUserSessionData> CREATOR
	    = new Parcelable.Creator<FbUserSessionData>() {
		public FbUserSessionData createFromParcel(Parcel in) {
		    return new FbUserSessionData(in);
		}
	
		public FbUserSessionData[] newArray(int size) {
		    return new FbUserSessionData[size];
		}
	};
	
	/**
	 * Reads must keep the same order and types as writeToParcel; a new field has to be added to
	 * both at the same position.
	 */
	private FbUserSessionData(Parcel in) {
		likesToday=in.readParcelable(LikeInfo.class.getClassLoader());
		likesThisMonth=in.readParcelable(LikeInfo.class.getClassLoader());
		mostLikedToday=in.readParcelable(TaggedPhoto.class.getClassLoader());
		mostRecentPicture=(Calendar) in.readValue(Calendar.class.getClassLoader());
		position=in.readInt();
		totalPhotos=in.readInt();
		nextLikes=in.readInt();
		
	}

	/**
	 * Leaves every object field null and every counter zero until the setters run.
	 */
	public FbUserSessionData() {
		
	}
}
