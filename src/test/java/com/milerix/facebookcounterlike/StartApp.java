/*
 * Prints what the app shows instead of asserting anything. It adds the widget before the activity
 * opens so that the widget gets the updates too. It then waits both for the progress dialog to
 * close and for stored data to appear, and prints the same labelled lines from the content view
 * and from the widget's view before and after login. The last step draws the window into a bitmap,
 * which needs the NATIVE graphics mode set on the class.
 */
package com.milerix.facebookcounterlike;

import static com.milerix.facebookcounterlike.Harness.drawable;
import static com.milerix.facebookcounterlike.Harness.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: `mvn test -Dtest=StartApp`. Starts the Graph replacement with the sample data, opens
 * the app as the launcher does, adds a widget, logs in and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Graph replacement at " + Harness.graph().url());
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		// The widget exists before the activity opens, so the refresh that login starts also
		// reaches it.
		int widgetId = Harness.addWidget(app);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		print("Main screen, opened", activity, widgetId);

		activity.findViewById(R.id.buttonLoginInMainActivity).performClick();
		Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A closed dialog alone does not prove the refresh stored anything, so this also waits for
		// the stored session data.
		Harness.waitFor(() -> MainActivity.getDataFromPersistentStorage(app) != null);
		print("Main screen, after Log in and the first refresh", activity, widgetId);

		View screen = activity.getWindow().getDecorView();
		// The window has its real size only after setup lays it out; drawing it into a bitmap
		// needs native graphics.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main-screen.png");
	}

	private static void print(String title, Activity a, int widgetId) {
		View m = a.findViewById(android.R.id.content);
		System.out.println("== " + title + " (" + a.getTitle() + ") ==");
		System.out.println(text(m, R.id.textViewPleaseLoginInMainActivity) + " " + text(m, R.id.buttonLoginInMainActivity)
				+ " " + text(m, R.id.textViewError) + " " + text(m, R.id.adView));
		System.out.println(text(m, R.id.textViewInstallWidget));
		System.out.println("Likes today: " + text(m, R.id.textViewLikesTodayValue) + " (" + text(m, R.id.textViewMainActivityDetailedLikesForToday) + ")");
		System.out.println("Likes this month: " + text(m, R.id.textViewCounterLikeWidhetLikesThisMonthCaption)
				+ text(m, R.id.textViewMainActivityAsteriscThisMonthPictures) + " (" + text(m, R.id.textViewMainActivityDetailedLikesForThisMonth) + ") "
				+ text(m, R.id.textViewMainActivityNotifyPro));
		System.out.println("Most liked photo: " + drawable(m, R.id.imageViewMostLikedTodayInMainActivity) + ", "
				+ text(m, R.id.textViewLikesForMostLikedTodayValue) + text(m, R.id.textViewMainActivityLikesForTodayPictureAsterisc)
				+ " likes (" + text(m, R.id.textViewMainActivityDetailedLikesForMostLikedPicture) + ") " + text(m, R.id.textViewMainActivityMostLikedImageDate));
		System.out.println("Rank: " + text(m, R.id.textViewMainActivityRankValue) + " " + text(m, R.id.textViewMainActivityNextLikes));
		// Both portrait and landscape widget ids are printed side by side, so whichever the widget
		// layout has shows up.
		View w = Harness.widgetView(a.getApplication(), widgetId);
		System.out.println("Widget: most liked " + drawable(w, R.id.imageViewMostLiked) + drawable(w, R.id.imageViewMostLiked_land)
				+ " " + text(w, R.id.textViewMostLiked) + text(w, R.id.textViewMostLiked_land)
				+ text(w, R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc) + text(w, R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land)
				+ ", today " + text(w, R.id.textViewLikesToday) + ", month " + text(w, R.id.textViewLikesThisMonth)
				+ text(w, R.id.textViewCounterLikeWidgetThisMonthAsterisc) + ", refresh icon " + drawable(w, R.id.imageViewRefresh));
	}
}
