/*
 * Robolectric tests of the home-screen widget end to end. Widgets are added through the shadow
 * AppWidgetManager, the refresh button is clicked, and the texts, colors and icons drawn are read
 * back through Harness, while the data comes from a GraphServer loaded with the sample file and
 * from the app's preferences. Setup reloads that server and registers the widget receiver again so
 * that taps reach it. After each test the run waits until no RefreshFbData thread is alive, so no
 * refresh can write into the next test. Helpers at the bottom store numbers, connect a session,
 * tap and read the widget.
 */
package com.milerix.facebookcounterlike;

import static android.os.Looper.getMainLooper;
import static com.milerix.facebookcounterlike.Harness.drawable;
import static com.milerix.facebookcounterlike.Harness.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.milerix.fbutils.FbUserSessionData;
import com.milerix.fbutils.LikeInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import graphserver.GraphServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CounterLikeWidgetTest {

	/**
	 * The same file Harness loads into the server, read here so a test can change its token.
	 */
	private static final File SAMPLE = new File("stubs/graph-sample.json");
	private GraphServer graph;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Reloads the sample data and clears the active session, so every test starts
		// disconnected.
		graph = Harness.graph();
		app = RuntimeEnvironment.getApplication();
		// Robolectric registers manifest receivers for their actions only, so the refresh button's
		// intent (it carries a counterLike_widget: URI) would reach no one. Register the receiver
		// once more with the filter the manifest gives it for that intent.
		Intent tap = new Intent("com.milerix.facebookcounterlike.WIDGET_REFRESH").setData(Uri.parse("counterLike_widget://widget/id/1"));
		app.registerReceiver(new CounterLikeWidget(),
				app.getPackageManager().queryBroadcastReceivers(tap, PackageManager.GET_RESOLVED_FILTER).get(0).filter);
	}

	@After
	public void noRefreshLeft() throws Exception {
		// A refresh thread outliving its test could save data or an error into the next one.
		Harness.waitFor(CounterLikeWidgetTest::refreshDone);
	}

	@Test
	public void updateDrawsStoredNumbersAndConnectionIcon() {
		// store(5, 20) saves 4 + 1 and 19 + 1 likes, and the widget shows the sums.
		store(5, 20);
		connect();
		int id = Harness.addWidget(app);
		assertShows(id, "5", "20", "refresh");

		// Without the cached token the icon turns to its black-and-white form while the stored
		// numbers stay.
		prefs().edit().remove(MainActivity.FB_TOKEN).commit();
		// Adding a second widget is used here only to make the widget update and redraw widget id.
		Harness.addWidget(app);
		assertShows(id, "5", "20", "refresh_bw");
	}

	@Test
	public void refreshTurnsIconThenShowsAndSavesGraphData() throws Exception {
		store(5, 20);
		connect();
		int id = Harness.addWidget(app);
		// A second widget shows that only the tapped widget's icon turns.
		int other = Harness.addWidget(app);
		tap(id);
		// Each 300 ms tick moves the icon one frame: refresh_60 after the first and refresh_120
		// after the second.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("refresh_60", drawable(view(id), R.id.imageViewRefresh));
		assertEquals("refresh", drawable(view(other), R.id.imageViewRefresh));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("refresh_120", drawable(view(id), R.id.imageViewRefresh));

		// Done once data is saved and the refresh thread has ended.
		Harness.waitFor(() -> stored() != null && refreshDone());
		View w = view(id);
		assertEquals("10", text(w, R.id.textViewLikesToday));
		assertEquals("" + sampleMonth(), text(w, R.id.textViewLikesThisMonth));
		// Today's most liked photo fills the _land views with no asterisk, and the other views are
		// hidden, which Harness reads as empty. The next test shows the opposite for an older
		// photo.
		assertEquals("7", text(w, R.id.textViewMostLiked_land));
		assertEquals("", text(w, R.id.textViewMostLiked));
		assertEquals("", text(w, R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land));
		assertEquals("photo", drawable(w, R.id.imageViewMostLiked_land));
		assertEquals("", drawable(w, R.id.imageViewMostLiked));
		for (int v : new int[] {R.id.textViewLikesToday, R.id.textViewLikesThisMonth, R.id.textViewMostLiked_land}) {
			assertEquals(Color.WHITE, ((TextView) w.findViewById(v)).getCurrentTextColor());
		}
		// Read under the same key that store() writes.
		FbUserSessionData saved = stored().get("");
		assertEquals(10, saved.getLikesToday().getTotalLikes() + saved.getLikesToday().getTotalStatusLikes());
		assertEquals("p1", saved.getMostLikedToday().getFbId());
	}

	@Test
	public void photoOfYesterdayOnlyIsMarkedWithAsterisk() throws Exception {
		// One photo from one day back with two likers, and nothing from today.
		graph.load("{\"user\":{\"id\":\"100001\",\"name\":\"Sample User\"},\"token\":\"" + Harness.TOKEN + "\","
				+ "\"photos\":[{\"id\":\"y1\",\"day\":1,\"time\":\"12:00:00\",\"width\":480,\"height\":720,"
				+ "\"likers\":[\"Ana Diaz\",\"Bo Li\"]}]}");
		connect();
		int id = Harness.addWidget(app);
		refresh(id);
		View w = view(id);
		// Nothing from today, so today reads 0, while the most liked count of 2 comes from
		// yesterday's photo.
		assertEquals("0", text(w, R.id.textViewLikesToday));
		assertEquals("2", text(w, R.id.textViewMostLiked));
		assertEquals("*", text(w, R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc));
		assertEquals("photo", drawable(w, R.id.imageViewMostLiked));
		assertEquals("", drawable(w, R.id.imageViewMostLiked_land));
		assertEquals("", text(w, R.id.textViewMostLiked_land));
	}

	@Test
	public void refusedTokenTurnsNumbersRedUntilAGoodRefresh() throws Exception {
		// The server now accepts another token, so the app's token is refused with a Graph error
		// object.
		graph.load(new String(Files.readAllBytes(SAMPLE.toPath())).replace(Harness.TOKEN, "other-token"));
		store(5, 20);
		connect();
		int id = Harness.addWidget(app);
		tap(id);
		// A failed refresh saves the error message in preferences and keeps the old numbers, drawn
		// in red.
		Harness.waitFor(() -> prefs().contains(MainActivity.ERROR_MESSAGE) && refreshDone());
		assertEquals(app.getString(R.string.facebook_error, "Invalid OAuth access token."),
				prefs().getString(MainActivity.ERROR_MESSAGE, null));
		assertShows(id, "5", "20", "refresh");
		assertEquals(Color.RED, ((TextView) view(id).findViewById(R.id.textViewLikesToday)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) view(id).findViewById(R.id.textViewLikesThisMonth)).getCurrentTextColor());

		// Loading the sample file again restores the accepted token; a good refresh then removes
		// the error and turns the numbers white.
		graph.load(SAMPLE);
		refresh(id);
		assertFalse(prefs().contains(MainActivity.ERROR_MESSAGE));
		assertEquals("10", text(view(id), R.id.textViewLikesToday));
		assertEquals(Color.WHITE, ((TextView) view(id).findViewById(R.id.textViewLikesToday)).getCurrentTextColor());
	}

	@Test
	public void secondTapWhileRefreshingCancels() throws Exception {
		connect();
		int id = Harness.addWidget(app);
		View refresh = view(id).findViewById(R.id.imageViewRefresh);
		// Two clicks before the looper runs: the second cancels the refresh started by the first.
		refresh.performClick();
		refresh.performClick();
		shadowOf(getMainLooper()).idle();
		Harness.waitFor(CounterLikeWidgetTest::refreshDone);
		// Two more seconds give any late tick or callback time to turn the icon or save data,
		// which would fail the checks below.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(stored());
		assertEquals("refresh", drawable(view(id), R.id.imageViewRefresh));
	}

	@Test
	public void tapReopensSessionFromCachedToken() throws Exception {
		// Opens and then drops a session, so there is no active session and only the cached token
		// in preferences remains for the tap to reopen from.
		new Session(app).openForRead(new Session.OpenRequest(null));
		Session.setActiveSession(null);
		prefs().edit().putString(MainActivity.FB_TOKEN, Harness.TOKEN).commit();
		int id = Harness.addWidget(app);
		refresh(id);
		assertTrue(Session.getActiveSession().isOpened());
		assertNotNull(stored());
		assertEquals("10", text(view(id), R.id.textViewLikesToday));
	}

	@Test
	public void tapWithoutSessionOrCachedTokenDisconnects() {
		// A cached token but no session: the tap clears the token, and the widget shows zeros and
		// the disconnected icon.
		store(5, 20);
		prefs().edit().putString(MainActivity.FB_TOKEN, Harness.TOKEN).commit();
		int id = Harness.addWidget(app);
		assertShows(id, "5", "20", "refresh");
		tap(id);
		assertShows(id, "0", "0", "refresh_bw");
		assertFalse(prefs().contains(MainActivity.FB_TOKEN));
	}

	@Test
	public void sessionActionAndDataRefreshedRedraw() {
		store(5, 20);
		connect();
		int id = Harness.addWidget(app);
		prefs().edit().remove(MainActivity.FB_TOKEN).commit();
		// FB_SESSION_ACTION makes the widget redraw from the current state: with no token it shows
		// zeros even though 5 and 20 are stored.
		broadcast(MainActivity.FB_SESSION_ACTION);
		assertShows(id, "0", "0", "refresh_bw");

		store(8, 30);
		// ACTION_DATA_REFRESHED redraws with the newly stored numbers, and the icon stays
		// disconnected.
		broadcast(MainActivity.ACTION_DATA_REFRESHED);
		assertShows(id, "8", "30", "refresh_bw");
	}

	@Test
	public void freeVersionCapsMonthAt100() {
		// Free version: 137 likes this month are shown as 100 with an asterisk; after setPro the
		// next update shows 137 and no asterisk.
		store(3, 137);
		int id = Harness.addWidget(app);
		assertEquals("100", text(view(id), R.id.textViewLikesThisMonth));
		assertEquals("*", text(view(id), R.id.textViewCounterLikeWidgetThisMonthAsterisc));

		UpgradePro.setPro(app);
		Harness.addWidget(app);
		assertEquals("137", text(view(id), R.id.textViewLikesThisMonth));
		assertEquals("", text(view(id), R.id.textViewCounterLikeWidgetThisMonthAsterisc));
	}

	@Test
	public void activityResultUpdatesWidget() {
		connect();
		int id = Harness.addWidget(app);
		store(6, 40);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		Harness.runStartedServices(app);
		assertShows(id, "0", "0", "refresh");

		// After onActivityResult, the services it started are run by hand and draw the 6 and 40
		// stored earlier.
		activity.onActivityResult(1, 0, null);
		shadowOf(getMainLooper()).idle();
		Harness.runStartedServices(app);
		assertShows(id, "6", "40", "refresh");
	}

	// Likes this month in the sample: today's 10, then p3 (day 1), p4 with s3 (day 3), p5 (day 10).
	private static int sampleMonth() {
		int day = LocalDate.now().getDayOfMonth();
		// Only days already past count. On the 5th this gives 10 + 5 + 11 = 26, and on the 1st
		// only 10.
		return 10 + (day > 1 ? 5 : 0) + (day > 3 ? 11 : 0) + (day > 10 ? 6 : 0);
	}

	private static boolean refreshDone() {
		// Scans every live thread, so this is true only once every RefreshFbData has ended.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RefreshFbData);
	}

	private void connect() {
		// A cached token together with an open active session is the state the widget draws as
		// connected.
		prefs().edit().putString(MainActivity.FB_TOKEN, Harness.TOKEN).commit();
		Session s = new Session(app);
		Session.setActiveSession(s);
		s.openForRead(new Session.OpenRequest(null));
	}

	private void store(int today, int month) {
		FbUserSessionData data = new FbUserSessionData();
		data.setLikesToday(likes(today));
		data.setLikesThisMonth(likes(month));
		// Saves the data through the app's own save method, under a single key.
		MainActivity.saveLikeValues(app, Collections.singletonMap("", data));
	}

	private static LikeInfo likes(int n) {
		LikeInfo info = new LikeInfo();
		// Splits n into n - 1 photo likes and 1 status like, so the shown totals prove that both
		// parts are added.
		info.setTotalLikes(n - 1);
		info.setTotalStatusLikes(1);
		return info;
	}

	private void tap(int id) {
		view(id).findViewById(R.id.imageViewRefresh).performClick();
		// Idling the main looper delivers the click's broadcast to the widget receiver.
		shadowOf(getMainLooper()).idle();
	}

	private void refresh(int id) throws Exception {
		tap(id);
		Harness.waitFor(() -> stored() != null && refreshDone());
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(getMainLooper()).idle();
	}

	private void assertShows(int id, String today, String month, String icon) {
		View w = view(id);
		assertEquals(today, text(w, R.id.textViewLikesToday));
		assertEquals(month, text(w, R.id.textViewLikesThisMonth));
		assertEquals(icon, drawable(w, R.id.imageViewRefresh));
	}

	private Map<String, FbUserSessionData> stored() {
		return MainActivity.getDataFromPersistentStorage(app);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(MainActivity.SESSION_KEY, Application.MODE_PRIVATE);
	}

	private View view(int id) {
		return Harness.widgetView(app, id);
	}
}
