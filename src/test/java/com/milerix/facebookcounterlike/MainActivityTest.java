/*
 * Runs MainActivity under Robolectric against the loopback Graph replacement that Harness
 * supplies. Each test first loads its own JSON, built by data(), into that server, then opens the
 * activity with a launcher intent and usually logs in. It then reads back views, menu items,
 * shared preferences, the stored session data and the broadcasts the application sent. The server
 * object is shared through Harness and keeps whatever data was loaded last, so a test that logs in
 * must load its data before clicking Log in.
 */
package com.milerix.facebookcounterlike;

import static com.milerix.facebookcounterlike.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.milerix.fbutils.FbSessionData;
import com.milerix.fbutils.FbUserSessionData;
import com.milerix.fbutils.TaggedPhoto;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import graphserver.GraphServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The shared Graph replacement; load() swaps its whole data set at once, so later requests see
	 * only the newest data.
	 */
	private GraphServer graph;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Taken anew before each test, but a test that reads Graph answers still loads its own
		// data first.
		graph = Harness.graph();
		app = RuntimeEnvironment.getApplication();
	}

	/** Graph data: photos as {day, time, width, height, likes} and statuses as {day, time, likes}. */
	private static String data(String token, int[][] photos, int[][] statuses) {
		// User id 7 and name U are fixed. Example: photo {0, 1, 960, 640, 4} becomes p0 on day 0
		// at 00:01:00, 960×640, with four likers; status {0, 1, 2} becomes s0 at 00:01:02, two
		// seconds after that photo.
		StringBuilder json = new StringBuilder("{\"user\":{\"id\":\"7\",\"name\":\"U\"},\"token\":\"" + token + "\",\"photos\":[");
		for (int i = 0; i < photos.length; i++) {
			int[] p = photos[i];
			// The time index is pasted after "00:0", so it must be 0 to 9: 10 would give
			// 00:010:00, which the server's LocalTime.parse rejects, and load() then throws
			// IllegalArgumentException.
			json.append(i > 0 ? "," : "").append(String.format("{\"id\":\"p%d\",\"day\":%d,\"time\":\"00:0%d:00\",\"width\":%d,\"height\":%d,\"likers\":%s}",
					i, p[0], p[1], p[2], p[3], likers(p[4])));
		}
		json.append("],\"statuses\":[");
		for (int i = 0; i < statuses.length; i++) {
			int[] s = statuses[i];
			json.append(i > 0 ? "," : "").append(String.format("{\"id\":\"s%d\",\"day\":%d,\"time\":\"00:0%d:02\",\"likers\":%s}", i, s[0], s[1], likers(s[2])));
		}
		return json.append("]}").toString();
	}

	private static String likers(int count) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			names.add("\"Friend " + i + "\"");
		}
		// List.toString joins the quoted names with ", " inside brackets, which is already a JSON
		// array of strings: 2 gives ["Friend 0", "Friend 1"], and 0 gives [].
		return names.toString();
	}

	private MainActivity open() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		// setup() takes the activity through create, start and resume, so the menu and views are
		// ready before any assertion.
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static void awaitRefresh() throws InterruptedException {
		// A refresh counts as done once the latest dialog has closed; the Log in click and the
		// refresh icon are the actions in these tests that show one.
		Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private MainActivity logIn() throws InterruptedException {
		MainActivity activity = open();
		activity.findViewById(R.id.buttonLoginInMainActivity).performClick();
		awaitRefresh();
		return activity;
	}

	/** An item of the menu that the action bar shows. */
	private static MenuItem item(MainActivity activity, int id) throws Exception {
		// The activity keeps its menu in a private field named menu, so renaming that field breaks
		// every menu check here.
		Field menu = MainActivity.class.getDeclaredField("menu");
		menu.setAccessible(true);
		return ((Menu) menu.get(activity)).findItem(id);
	}

	private static View view(MainActivity activity, int id) {
		return activity.findViewById(id);
	}

	private static String shown(MainActivity activity, int id) {
		return text(activity.findViewById(android.R.id.content), id);
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/**
	 * Two of these photos are from today (4 and 3 likes, 7 in all) and one is 40 days old with 9
	 * likes. The old one never counts for today, and none of the tests count it for the month, but
	 * it outranks both of today's photos.
	 */
	private static final int[][] TODAY = {{0, 1, 960, 640, 4}, {0, 2, 480, 720, 3}, {40, 1, 300, 300, 9}};

	@Test
	public void opensInLoginModeWithAdAndEarlierError() throws Exception {
		// The error is saved before the activity opens, so it must be read back at creation and
		// shown in red.
		MainActivity.saveSessionError(app, "earlier failure");
		MainActivity activity = open();
		assertEquals(View.VISIBLE, view(activity, R.id.buttonLoginInMainActivity).getVisibility());
		assertEquals(View.INVISIBLE, view(activity, R.id.imageViewRefreshActivity).getVisibility());
		assertEquals("0", shown(activity, R.id.textViewLikesTodayValue));
		assertEquals("0", shown(activity, R.id.textViewCounterLikeWidhetLikesThisMonthCaption));
		assertEquals(app.getString(R.string.pleaseLogin), shown(activity, R.id.textViewPleaseLoginInMainActivity));
		assertEquals("Ad", shown(activity, R.id.adView));
		assertEquals(app.getString(R.string.installWidgetNote), shown(activity, R.id.textViewInstallWidget));
		TextView error = (TextView) view(activity, R.id.textViewError);
		assertEquals("earlier failure", shown(activity, R.id.textViewError));
		assertEquals(Color.RED, error.getCurrentTextColor());
		assertTrue(item(activity, R.id.upgradePro).isVisible());
		assertFalse(item(activity, R.id.logout).isVisible());
	}

	@Test
	public void logInShowsLiveModeAndTheFirstRefresh() throws Exception {
		graph.load(data(Harness.TOKEN, TODAY, new int[][] {{0, 1, 2}, {0, 5, 6}}));
		MainActivity activity = logIn();
		// After login the Graph token is kept under FB_TOKEN in the SESSION_KEY preferences.
		assertEquals(Harness.TOKEN, app.getSharedPreferences(MainActivity.SESSION_KEY, Context.MODE_PRIVATE).getString(MainActivity.FB_TOKEN, null));
		assertEquals(View.INVISIBLE, view(activity, R.id.buttonLoginInMainActivity).getVisibility());
		assertEquals(app.getString(R.string.youAreConnected), shown(activity, R.id.textViewPleaseLoginInMainActivity));
		// The status 2 s after the 00:01 photo counts; the one at 00:05 is near no photo.
		assertEquals("9", shown(activity, R.id.textViewLikesTodayValue));
		// The 6-like status at 00:05:02 is left out, so today is 4 + 3 photo likes plus the 2 of
		// the status next to the 00:01 photo.
		assertEquals("7 on photos, 2 on statuses", shown(activity, R.id.textViewMainActivityDetailedLikesForToday));
		assertEquals("9", shown(activity, R.id.textViewCounterLikeWidhetLikesThisMonthCaption));
		// The most liked photo shows 6 = its own 4 likes plus the 2 of its matching status.
		assertEquals("6", shown(activity, R.id.textViewLikesForMostLikedTodayValue));
		assertEquals("2 of 3", shown(activity, R.id.textViewMainActivityRankValue));
		// Rank 2 of 3 because the 9-like photo from 40 days back is first; 9 − 4 = 5, so the gap
		// uses the photo's own likes, not the 6 shown.
		assertEquals("5 likes to go to rank 1", shown(activity, R.id.textViewMainActivityNextLikes));
		assertEquals("", shown(activity, R.id.textViewMainActivityMostLikedImageDate));
		assertNotNull(((ImageView) view(activity, R.id.imageViewMostLikedTodayInMainActivity)).getDrawable());
		// Stored data sits under the key "" and keeps the photo's own 4 likes, not the 6 with the
		// status added.
		assertEquals(4, MainActivity.getDataFromPersistentStorage(app).get("").getMostLikedToday().getLikes());
		List<String> sent = broadcasts();
		// The session broadcast must come before the data-refreshed one in the order they were
		// sent.
		assertTrue(sent.indexOf(MainActivity.FB_SESSION_ACTION) < sent.indexOf(MainActivity.ACTION_DATA_REFRESHED));
		assertTrue(item(activity, R.id.logout).isVisible());
	}

	@Test
	public void refusedTokenShowsErrorUntilARefreshSucceeds() throws Exception {
		// The server expects "another-token", so every Graph call with the app's token gets HTTP
		// 400 with code 190 and this message.
		graph.load(data("another-token", TODAY, new int[0][]));
		logIn();
		String error = app.getString(R.string.facebook_error, "Invalid OAuth access token.");
		// A fresh activity shows the refusal, so the error must have been stored when that refresh
		// failed.
		MainActivity restarted = open();
		assertEquals(error, shown(restarted, R.id.textViewError));
		assertEquals(Color.RED, ((TextView) view(restarted, R.id.textViewError)).getCurrentTextColor());
		graph.load(data(Harness.TOKEN, TODAY, new int[0][]));
		view(restarted, R.id.imageViewRefreshActivity).performClick();
		awaitRefresh();
		assertEquals("", shown(restarted, R.id.textViewError));
		assertNull(MainActivity.getSessionError(app));
		// 7 = 4 + 3 photo likes, since this data has no statuses; one successful refresh also
		// clears the stored error.
		assertEquals("7", shown(restarted, R.id.textViewLikesTodayValue));
	}

	@Test
	public void cancellingTheDialogStopsTheRefresher() throws Exception {
		MainActivity activity = open();
		activity.findViewById(R.id.buttonLoginInMainActivity).performClick();
		// Cancelling the progress dialog before the refresh finishes must stop it.
		ShadowDialog.getLatestDialog().cancel();
		Harness.waitFor(() -> true);
		// The 1.5 s wait gives a refresher that was still running time to write; nothing may be
		// shown or stored afterwards.
		Thread.sleep(1500);
		Harness.waitFor(() -> true);
		assertEquals("0", shown(activity, R.id.textViewLikesTodayValue));
		assertNull(MainActivity.getDataFromPersistentStorage(app));
	}

	@Test
	public void freeVersionCapsTheMonthAtOneHundred() throws Exception {
		graph.load(data(Harness.TOKEN, new int[][] {{0, 1, 960, 640, 130}}, new int[0][]));
		MainActivity activity = logIn();
		// The free version caps this month's total at 100 and marks it with an asterisk.
		assertEquals("100", shown(activity, R.id.textViewCounterLikeWidhetLikesThisMonthCaption));
		assertEquals("*", shown(activity, R.id.textViewMainActivityAsteriscThisMonthPictures));
		// The split between photos and statuses is hidden behind asterisks while the month is
		// capped.
		assertEquals("* on photos, * on statuses", shown(activity, R.id.textViewMainActivityDetailedLikesForThisMonth));
		assertEquals(app.getString(R.string.buyProVersion, "100"), shown(activity, R.id.textViewMainActivityNotifyPro));
		// Today's value is not capped, so it shows all 130 likes.
		assertEquals("130", shown(activity, R.id.textViewLikesTodayValue));
		// With a single photo at rank 1 of 1 there is no next rank, so the hint stays empty.
		assertEquals("", shown(activity, R.id.textViewMainActivityNextLikes));
	}

	@Test
	public void aPhotoFromAnEarlierDayShowsItsDate() throws Exception {
		// The only photo is 2 days old, so today's count is 0, yet it still appears as the most
		// liked, with its date and an asterisk.
		graph.load(data(Harness.TOKEN, new int[][] {{2, 1, 960, 640, 3}}, new int[0][]));
		MainActivity activity = logIn();
		assertTrue(shown(activity, R.id.textViewMainActivityMostLikedImageDate).startsWith("Most recent photo from "));
		assertEquals("*", shown(activity, R.id.textViewMainActivityLikesForTodayPictureAsterisc));
		assertEquals("0", shown(activity, R.id.textViewLikesTodayValue));
		assertEquals("3", shown(activity, R.id.textViewLikesForMostLikedTodayValue));
		assertEquals("1 of 1", shown(activity, R.id.textViewMainActivityRankValue));
	}

	@Test
	public void reopeningWithACachedTokenShowsTheStoredNumbers() throws Exception {
		graph.load(data(Harness.TOKEN, TODAY, new int[0][]));
		logIn();
		graph.load(data(Harness.TOKEN, new int[][] {{0, 1, 960, 640, 1}}, new int[0][]));
		// Clearing the active session makes the next open build a new Session, which loads the
		// token cached by the earlier login.
		Session.setActiveSession(null);
		MainActivity reopened = open();
		assertEquals(View.INVISIBLE, view(reopened, R.id.buttonLoginInMainActivity).getVisibility());
		// Before the new refresh ends, the screen shows the stored numbers from the first login: 4
		// + 3 = 7.
		assertEquals("7", shown(reopened, R.id.textViewLikesTodayValue));
		awaitRefresh();
		assertEquals("1", shown(reopened, R.id.textViewLikesTodayValue));
	}

	@Test
	public void thePhotoScreenShowsThePhotoItsLikesAndWhoLiked() throws Exception {
		graph.load(data(Harness.TOKEN, TODAY, new int[0][]));
		MainActivity activity = logIn();
		view(activity, R.id.imageViewMostLikedTodayInMainActivity).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
		ImageView image = (ImageView) photo.findViewById(R.id.imageViewPhoto);
		// The 960×640 photo is drawn from a 480-pixel-wide rendition: the server scales the longer
		// side 960 down to 480, giving 960·480/960 = 480 by 640·480/960 = 320.
		assertEquals(480, image.getDrawable().getIntrinsicWidth());
		assertEquals("4", ((TextView) photo.findViewById(R.id.textViewPhotoLikes)).getText().toString());
		assertEquals("Friend 0\nFriend 1\nFriend 2\nFriend 3", ((TextView) photo.findViewById(R.id.textViewPhotoWhoLiked)).getText().toString());
	}

	@Test
	public void theStoredDataKeepsItsPhotoAndParcelsComeBackWhole() throws Exception {
		graph.load(data(Harness.TOKEN, TODAY, new int[0][]));
		logIn();
		FbUserSessionData stored = MainActivity.getDataFromPersistentStorage(app).get("");
		TaggedPhoto photo = stored.getMostLikedToday();
		// The stored photo is that same 480×320 rendition.
		assertEquals(320, photo.getPhoto().getHeight());
		assertEquals(4, photo.getWhoLiked().size());
		// Status fields are set before parceling, so the round trip must carry them too.
		photo.setFbStatusObjectId("s0");
		photo.setStatusLikes(3);

		Parcel parcel = Parcel.obtain();
		stored.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		FbUserSessionData back = FbUserSessionData.CREATOR.createFromParcel(parcel);
		assertEquals(7, back.getLikesToday().getTotalLikes());
		assertEquals(7, back.getLikesThisMonth().getTotalLikes());
		assertEquals("p0", back.getMostLikedToday().getFbId());
		assertEquals(480, back.getMostLikedToday().getPhoto().getWidth());
		assertEquals("s0", back.getMostLikedToday().getFbStatusObjectId());
		assertEquals(3, back.getMostLikedToday().getStatusLikes());
		assertEquals(photo.getWhoLiked(), back.getMostLikedToday().getWhoLiked());
		assertEquals(stored.getMostRecentPicture(), back.getMostRecentPicture());
		// Position 2 of 3, and the next rank's photo has 9 likes; on screen that becomes the gap
		// of 5.
		assertEquals(2, back.getPosition());
		assertEquals(3, back.getTotalPhotos());
		assertEquals(9, back.getNextLikes());

		// Written in the order FbSessionData's creator reads them: session, user data array, then
		// two string arrays (names, then ids). Writing it back must keep that order for the reads
		// below.
		Parcel session = Parcel.obtain();
		session.writeSerializable(Session.getActiveSession());
		session.writeParcelableArray(new FbUserSessionData[] {stored}, 0);
		session.writeStringArray(new String[] {"U"});
		session.writeStringArray(new String[] {"7"});
		session.setDataPosition(0);
		Parcel again = Parcel.obtain();
		FbSessionData.CREATOR.createFromParcel(session).writeToParcel(again, 0);
		again.setDataPosition(0);
		assertEquals(Harness.TOKEN, ((Session) again.readSerializable()).getAccessToken());
		assertEquals(2, ((FbUserSessionData) again.readParcelableArray(FbUserSessionData.class.getClassLoader())[0]).getPosition());
		assertEquals("U", again.createStringArray()[0]);
		assertEquals("7", again.createStringArray()[0]);
	}

	@Test
	public void upgradeAnsweredUnpaidShowsAnErrorAndStaysFree() {
		MainActivity activity = open();
		// Without answerPaidOnce the purchase comes back unpaid.
		shadowOf(activity).clickMenuItem(R.id.upgradePro);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: "));
		assertEquals(View.VISIBLE, view(activity, R.id.mainActivityLinearLayout).getVisibility());
		assertEquals(View.GONE, view(activity, R.id.screen_wait).getVisibility());
		// The unpaid answer leaves the app free: the main layout is back and the wait screen is
		// gone.
		assertFalse(UpgradePro.isPro(app, true));
		assertEquals("CounterLike", activity.getTitle().toString());
	}

	@Test
	public void aPaidUpgradeTurnsTheAppPro() throws Exception {
		graph.load(data(Harness.TOKEN, new int[][] {{0, 1, 960, 640, 130}}, new int[0][]));
		MainActivity activity = open();
		// Only the next purchase is answered as paid.
		OpenIabHelper.answerPaidOnce(UpgradePro.COUNTERLIKE_SKU);
		shadowOf(activity).clickMenuItem(R.id.upgradePro);
		assertEquals("CounterLike Pro", activity.getTitle().toString());
		assertEquals(View.GONE, view(activity, R.id.adView).getVisibility());
		assertFalse(item(activity, R.id.upgradePro).isVisible());
		activity.findViewById(R.id.buttonLoginInMainActivity).performClick();
		awaitRefresh();
		// Pro has no monthly cap, so all 130 likes show, not 100.
		assertEquals("130", shown(activity, R.id.textViewCounterLikeWidhetLikesThisMonthCaption));

		MainActivity restarted = open();
		assertEquals("CounterLike Pro", restarted.getTitle().toString());
		// A restarted Pro activity never loads an ad, so the ad view keeps empty text.
		assertEquals("", shown(restarted, R.id.adView));
		assertFalse(item(restarted, R.id.upgradePro).isVisible());
	}

	@Test
	public void menuShowsWidgetHintHelpAndAbout() throws Exception {
		MainActivity activity = open();
		// Install widget only shows a toast; Help and About each start their own activity.
		shadowOf(activity).clickMenuItem(R.id.installWidget);
		assertEquals(app.getString(R.string.installWidgetExplication), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.help);
		assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutReturnsToLoginModeAndForgetsTheUser() throws Exception {
		graph.load(data(Harness.TOKEN, TODAY, new int[0][]));
		MainActivity activity = logIn();
		// Old broadcasts are cleared so that the first one left is the one sent by logging out.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(activity).clickMenuItem(R.id.logout);
		assertEquals(View.VISIBLE, view(activity, R.id.buttonLoginInMainActivity).getVisibility());
		assertEquals("0", shown(activity, R.id.textViewLikesTodayValue));
		assertNull(app.getSharedPreferences(MainActivity.SESSION_KEY, Context.MODE_PRIVATE).getString(MainActivity.FB_TOKEN, null));
		assertNull(MainActivity.getDataFromPersistentStorage(app));
		assertEquals(MainActivity.FB_SESSION_ACTION, broadcasts().get(0));
		assertFalse(item(activity, R.id.logout).isVisible());
		// Even a newly built session finds no cached token after logout, so the login button
		// shows.
		Session.setActiveSession(null);
		assertEquals(View.VISIBLE, view(open(), R.id.buttonLoginInMainActivity).getVisibility());
	}
}
