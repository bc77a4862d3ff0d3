/*
 * Robolectric tests of FbProvider and FbProviderGraph. Each test loads the GraphServer with JSON
 * built by the helpers at the bottom: a user, the token it accepts, and photos and statuses placed
 * some days back at a time of day. The tests check the user id lookup, the newest photo instant,
 * like sums over a range, bitmap sizing, liker paging, per-photo counts, and how errors surface as
 * messages. Setup opens an active Session. Tests that change the default time zone restore it in
 * finally, so later tests are not affected.
 */
package com.milerix.facebookcounterlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.facebook.Session;
import com.milerix.fbutils.FbProvider;
import com.milerix.fbutils.FbProviderGraph;
import com.milerix.fbutils.LikeInfo;
import com.milerix.fbutils.TaggedPhoto;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import graphserver.GraphServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FbProvider and FbProviderGraph against the Graph replacement, with data made here. */
@RunWith(RobolectricTestRunner.class)
public class FbProviderGraphTest {

	private GraphServer graph;
	private Application app;
	private FbProviderGraph provider;

	@Before
	public void logIn() throws Exception {
		// before the app's first Graph call, which reads graph.url once
		graph = Harness.graph();
		provider = new FbProviderGraph();
		app = RuntimeEnvironment.getApplication();
		Session s = new Session(app);
		Session.setActiveSession(s);
		s.openForRead(new Session.OpenRequest(null));
	}

	@Test
	public void getMyIdGivesTheUserIdOrAnError() throws Exception {
		graph.load(data(Harness.TOKEN, ""));
		// With the matching token, the user id comes from the loaded data.
		assertEquals("4242", new FbProvider().getMyId(app));

		Session.setActiveSession(null);
		// No active session gives unexpected_conn_error with FP0.
		assertFails(app.getString(R.string.unexpected_conn_error, "FP0"), () -> new FbProvider().getMyId(app));

		logIn();
		// logIn reopens the session; the server then accepts only another token, and the refusal
		// surfaces as conn_error with the HTTP reason.
		graph.load(data("another-token", ""));
		assertFails(app.getString(R.string.conn_error, "Bad Request"), () -> new FbProvider().getMyId(app));
	}

	@Test
	public void getLastDayWithPhotoGivesTheNewestPhotoInstantOrNull() throws Exception {
		TimeZone old = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// 23:30 in New York is already the next day in UTC
			graph.load(data(Harness.TOKEN, photo("old", 5, "10:00:00", 1) + "," + photo("new", 2, "23:30:00", 1)));
			// Day 2 at 23:30 is newer than day 5; the result is that exact instant, not the day's
			// midnight.
			assertEquals(instant(2, "23:30:00"), provider.getLastDayWithPhoto(app, null).getTimeInMillis());

			graph.load(data(Harness.TOKEN, "", status("s", 0, "00:00:10", 1)));
			// Only a status and no photos gives null.
			assertNull(provider.getLastDayWithPhoto(app, "4242"));
		} finally {
			TimeZone.setDefault(old);
		}
	}

	@Test
	public void getTotalLikesBetweenSumsPhotosAndTheirStatusesInRange() throws Exception {
		// 7 photos today: more than the page of 5 asked from today's start
		graph.load(data(Harness.TOKEN,
			photo("a1", 0, "00:00:10", 1) + "," + photo("a2", 0, "00:00:15", 6) + ","
				+ photo("a3", 0, "00:01:00", 2) + "," + photo("a4", 0, "00:02:00", 3) + ","
				+ photo("a5", 0, "00:03:00", 1) + "," + photo("a6", 0, "00:04:00", 2) + ","
				+ photo("a7", 0, "00:05:00", 5) + "," + photo("b1", 1, "12:00:00", 4) + ","
				+ photo("c1", 2, "12:00:00", 9),
			// s1 is 3 s after a1 and 2 s before a2; s2 is 6 s after a4
			status("s1", 0, "00:00:13", 4) + "," + status("s2", 0, "00:02:06", 3) + ","
				+ status("y1", 1, "12:00:02", 2) + "," + status("z1", 2, "12:00:01", 8)));
		Calendar today = calendar(0), yesterday = calendar(1);

		// From today's midnight with no end, a1 to a7 give 1 + 6 + 2 + 3 + 1 + 2 + 5 = 20. Only s1
		// adds status likes (4), credited to a2 two seconds later. s2, six seconds after a4, adds
		// nothing, and the items from days 1 and 2 fall outside the range.
		LikeInfo info = provider.getTotalLikesBetween(app, null, today, null, true);
		assertEquals(20, info.getTotalLikes());
		assertEquals(4, info.getTotalStatusLikes());
		assertMostLiked("a2", 6, 4, info.getMostLiked());

		// With false, status likes are left out entirely.
		assertEquals(0, provider.getTotalLikesBetween(app, "me", today, null, false).getTotalStatusLikes());

		// From yesterday's midnight to today's: only b1 (4) and y1 (2, two seconds after it)
		// count.
		info = provider.getTotalLikesBetween(app, null, yesterday, today, true);
		assertEquals(4, info.getTotalLikes());
		assertEquals(2, info.getTotalStatusLikes());
		assertMostLiked("b1", 4, 2, info.getMostLiked());

		TimeZone old = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// 22:00 yesterday in New York is already today in UTC
			graph.load(data(Harness.TOKEN, photo("late", 1, "22:00:00", 2), status("s", 1, "22:00:03", 1)));
			// Range bounds are local days, so the late item counts as yesterday: 2 photo likes and
			// 1 status like.
			info = provider.getTotalLikesBetween(app, null, calendar(1), calendar(0), true);
			assertEquals(Arrays.asList(2, 1), Arrays.asList(info.getTotalLikes(), info.getTotalStatusLikes()));
		} finally {
			TimeZone.setDefault(old);
		}
	}

	@Test
	public void retrieveBitmapTakesTheLargestRenditionUpTo480() throws Exception {
		graph.load(data(Harness.TOKEN, photo("wide", 0, "00:00:10", 960, 640, 1) + "," + photo("tall", 0, "00:00:20", 480, 720, 1)));
		// The longer side is brought down to 480: 960x640 gives 480x320 and 480x720 gives 320x480.
		assertBitmap("wide", 480, 320);
		assertBitmap("tall", 320, 480);
	}

	@Test
	public void getLikesFromFollowsAllPages() throws Exception {
		graph.load(data(Harness.TOKEN, photo("p", 0, "00:00:10", 30)));
		List<String> expected = new ArrayList<>();
		for (int i = 1; i <= 30; i++)
			expected.add("p liker " + i);
		// All 30 names come back in order, across however many pages the server splits them into.
		assertEquals(expected, provider.getLikesFrom(app, "p"));
	}

	@Test
	public void getAllPhotoLikesGivesOneCountPerPhotoNewestFirst() throws Exception {
		// 27 photos: more than one page of 25; photo i has i likes and is i days old
		StringBuilder photos = new StringBuilder();
		List<Integer> expected = new ArrayList<>();
		for (int i = 0; i < 27; i++) {
			photos.append(i == 0 ? "" : ",").append(photo("p" + i, i, "12:00:00", i));
			expected.add(i);
		}
		graph.load(data(Harness.TOKEN, photos.toString()));
		// Photo i has i likes; the result is newest first (i = 0) and holds all 27 counts, past
		// the first page.
		assertEquals(expected, provider.getAllPhotoLikes(app, null));
	}

	@Test
	public void aGraphErrorObjectIsReportedWithItsMessage() throws Exception {
		graph.load(data("another-token", photo("p", 0, "00:00:10", 1)));
		// The Graph error's message is wrapped in facebook_error.
		assertFails(app.getString(R.string.facebook_error, "Invalid OAuth access token."),
			() -> provider.getTotalLikesBetween(app, null, calendar(0), null, true));
	}

	@Test
	public void anUnreachableGraphIsReportedAsACommError() throws Exception {
		// With the server stopped, the connection refusal is wrapped in comm_error; Harness
		// restarts the server on the same port.
		Harness.offline(() -> assertFails(app.getString(R.string.comm_error, "Connection refused"),
			() -> provider.getLastDayWithPhoto(app, null)));
	}

	private void assertBitmap(String id, int width, int height) throws Exception {
		TaggedPhoto photo = new TaggedPhoto();
		photo.setFbId(id);
		provider.retrieveBitmap(app, null, photo);
		assertEquals(id, Arrays.asList(width, height), Arrays.asList(photo.getPhoto().getWidth(), photo.getPhoto().getHeight()));
	}

	private static void assertMostLiked(String id, int likes, int statusLikes, TaggedPhoto photo) {
		assertEquals(Arrays.asList(id, likes, statusLikes), Arrays.asList(photo.getFbId(), photo.getLikes(), photo.getStatusLikes()));
	}

	private static void assertFails(String message, Callable<?> call) {
		try {
			// Passes only if the call throws with exactly this message; another message fails the
			// equality check, and no exception fails below.
			call.call();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
			return;
		}
		fail("no exception, expected: " + message);
	}

	/** The instant the server gives an item: local midnight, days back, plus the time of day. */
	private static long instant(int day, String time) {
		// For example, day 2 at "23:30:00" is local 23:30 two days ago in epoch ms, so the value
		// depends on the default time zone.
		return LocalDate.now().minusDays(day).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static Calendar calendar(int day) {
		Calendar c = Calendar.getInstance();
		// Local midnight of the day that many days back.
		c.setTimeInMillis(instant(day, "00:00:00"));
		return c;
	}

	private static String data(String token, String photos) {
		return data(token, photos, "");
	}

	private static String data(String token, String photos, String statuses) {
		// Fixed user 4242; token is the one token the server accepts for this data.
		return "{\"user\":{\"id\":\"4242\",\"name\":\"Test User\"},\"token\":\"" + token + "\",\"photos\":[" + photos
			+ "],\"statuses\":[" + statuses + "]}";
	}

	private static String photo(String id, int day, String time, int likes) {
		return photo(id, day, time, 800, 600, likes);
	}

	private static String photo(String id, int day, String time, int width, int height, int likes) {
		// An 800x600 photo is the default; the extra fields close the item's object.
		return item(id, day, time, likes) + ",\"width\":" + width + ",\"height\":" + height + ",\"color\":\"#336699\"}";
	}

	private static String status(String id, int day, String time, int likes) {
		return item(id, day, time, likes) + "}";
	}

	/** An item without its closing brace; liker names are "ID liker N". */
	private static String item(String id, int day, String time, int likes) {
		StringBuilder likers = new StringBuilder();
		for (int i = 1; i <= likes; i++)
			likers.append(i == 1 ? "\"" : ",\"").append(id).append(" liker ").append(i).append('"');
		// day is how many days back the item is, as in instant.
		return "{\"id\":\"" + id + "\",\"day\":" + day + ",\"time\":\"" + time + "\",\"likers\":[" + likers + "]";
	}
}
