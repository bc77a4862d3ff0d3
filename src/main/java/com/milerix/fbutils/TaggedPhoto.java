/*
 * Represents one photo with its like counts, liker names and related IDs, and supports both Parcel
 * and Java serialization. A Bitmap is not Serializable, so the photo field is transient and the
 * custom writeObject and readObject append it as PNG bytes after the default fields and decode it
 * back. Parceling instead passes the Bitmap directly as a Parcelable.
 */
package com.milerix.fbutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A tagged photo with number of likes
 * 
 *
 */
public class TaggedPhoto implements Parcelable,Serializable {

	private static String TAG="CounterLike::TaggedPhoto";
	
	private transient Bitmap photo;
	private int likes;
	private String fbId;
	private String fbStatusObjectId;
	private int statusLikes;
	private List<String> whoLiked;
	
	
	public String getFbStatusObjectId() {
		return fbStatusObjectId;
	}

	public void setFbStatusObjectId(String fbStatusObjectId) {
		this.fbStatusObjectId = fbStatusObjectId;
	}

	public int getStatusLikes() {
		return statusLikes;
	}

	public void setStatusLikes(int statusLikes) {
		this.statusLikes = statusLikes;
	}

	public List<String> getWhoLiked() {
		return whoLiked;
	}

	public void setWhoLiked(List<String> whoLiked) {
		this.whoLiked = whoLiked;
	}

	private void writeObject(ObjectOutputStream os) throws IOException {
		Log.d(TAG,"Writing object");
		try {
			os.defaultWriteObject();
			if (photo!=null) {
				// PNG is lossless, so the quality value 10 is ignored; the image bytes follow the
				// default fields, and a null photo writes nothing extra.
				photo.compress(Bitmap.CompressFormat.PNG, 10, os);
				Log.d(TAG,"Compressed :"+photo.getHeight());
			}
		} catch (Exception e) {
			Log.e(TAG,"Could not serialize :"+e.getMessage(),e);
			throw e;
		}
	}
	
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		try {
			is.defaultReadObject();
			try {
				// Decodes whatever remains of the stream; with no image bytes decodeStream yields
				// null, getHeight then throws, and the inner catch leaves photo null while the
				// other fields stay restored.
				photo=BitmapFactory.decodeStream(is);
				Log.d(TAG,"Restored image is :"+photo+":"+photo.getHeight());
			} catch (Exception e) {
				Log.i(TAG,"Photo is null");
			}
		} catch (Exception e) {
			Log.e(TAG,"Could not read serialize: "+e.getMessage());
			throw e;
		}
		
	}
	
	public TaggedPhoto() {
		
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}


	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Every field goes into the parcel, in the order that the parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(photo, flags);
		dest.writeInt(likes);
		dest.writeString(fbId);
		dest.writeString(fbStatusObjectId);
		dest.writeInt(statusLikes);
		// A null list is written as a marker, and createStringArrayList turns it back into null.
		dest.writeStringList(whoLiked);
	}
	
	public static final Parcelable.Creator<TaggedPhoto> CREATOR
    = new Parcelable.Creator<TaggedPhoto>() {
		public TaggedPhoto createFromParcel(Parcel in) {
		    return new TaggedPhoto(in);
		}
	
		public TaggedPhoto[] newArray(int size) {
		    return new TaggedPhoto[size];
		}
	};
	
	private TaggedPhoto(Parcel in) {
		photo=in.readParcelable(Bitmap.class.getClassLoader());
		likes=in.readInt();
		fbId=in.readString();
		fbStatusObjectId=in.readString();
		statusLikes=in.readInt();
		whoLiked=in.createStringArrayList();
	}
}
