/*
 * Bundles a Facebook session with per-user query results and matching name and ID arrays so they
 * can travel in an Android Parcel. writeToParcel and the private parcel constructor must handle
 * fields in the same order: session, user data, names, IDs.
 */
package com.milerix.fbutils;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.Session;

import java.util.Arrays;

public class FbSessionData implements Parcelable {

	private Session session;
	private FbUserSessionData[] userSessionData;
	
	private String[] fbUserNames;
	private String[] fbUserIds;
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(session);
		dest.writeParcelableArray(userSessionData, flags);
		dest.writeStringArray(fbUserNames);
		dest.writeStringArray(fbUserIds);
	}
	
	public static final Parcelable.Creator<FbSessionData> CREATOR
    = new Parcelable.Creator<FbSessionData>() {
		public FbSessionData createFromParcel(Parcel in) {
		    return new FbSessionData(in);
		}
	
		public FbSessionData[] newArray(int size) {
		    return new FbSessionData[size];
		}
	};
	
	private FbSessionData(Parcel in) {
		session=(Session)in.readSerializable();
		Parcelable[] parcelables=in.readParcelableArray(FbUserSessionData.class.getClassLoader());
		if (parcelables!=null)
			userSessionData=Arrays.copyOf(parcelables, parcelables.length, FbUserSessionData[].class);
		fbUserNames=in.createStringArray();
		fbUserIds=in.createStringArray();
	}

}
