/*
 * Reads the saved per-user data once in onCreate and fills the photo screen from the most liked
 * photo stored for MainActivity.FB_USER_ID, falling back to a placeholder image and a zero count.
 */
package com.milerix.facebookcounterlike;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerix.fbutils.FbUserSessionData;
import com.milerix.fbutils.TaggedPhoto;

import java.util.Map;

/**
 * Shows the stored most liked photo, its likes and the names of those who liked it.
 */
public class PhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		Map<String, FbUserSessionData> data = MainActivity.getDataFromPersistentStorage(this);
		// Nothing may be stored yet, and the user may have no entry; each missing step leaves
		// photo null and is handled below.
		FbUserSessionData userData = data == null ? null : data.get(MainActivity.FB_USER_ID);
		TaggedPhoto photo = userData == null ? null : userData.getMostLikedToday();
		ImageView imageView = (ImageView) findViewById(R.id.imageViewPhoto);
		TextView likes = (TextView) findViewById(R.id.textViewPhotoLikes);
		TextView whoLiked = (TextView) findViewById(R.id.textViewPhotoWhoLiked);
		if (photo != null && photo.getPhoto() != null) {
			imageView.setImageBitmap(photo.getPhoto());
		} else {
			imageView.setImageResource(R.drawable.no_image_big);
		}
		// The count shown is photo likes plus status likes; for example, 7 and 2 show "9".
		likes.setText(photo == null ? "0" : "" + (photo.getLikes() + photo.getStatusLikes()));
		// With no liker list, the text the layout gives is left as it is.
		if (photo != null && photo.getWhoLiked() != null) {
			whoLiked.setText(TextUtils.join("\n", photo.getWhoLiked()));
		}
	}
}
