package com.milerix.facebookcounterlike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import graphserver.GraphServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test support: one Graph replacement for the run (the app reads graph.url once), the sign-in
 * token it accepts, waiting on the app's threads, and running what the app hands to Android.
 */
final class Harness {

	static final String TOKEN = "sample-token";
	private static GraphServer graph;

	/** The Graph replacement, loaded with the sample data; settings point the app at it. */
	static GraphServer graph() throws IOException {
		// Started once per JVM, because the app reads graph.url only on its first Graph call and
		// would not see a new server.
		if (graph == null) {
			// The content handler factory can be set only once per JVM. Each later Robolectric
			// sandbox gets an Error and keeps the first factory.
			try {
				// Android's URLConnection.getContent gives a stream for an image; the JVM that
				// Robolectric runs on gives an AWT image source unless told to do the same.
				URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
					public Object getContent(URLConnection connection) throws IOException {
						return connection.getInputStream();
					}
				});
			} catch (Error alreadySetInAnotherSandbox) {
			}
			graph = GraphServer.start(new File("stubs/graph-sample.json"));
			System.setProperty("graph.url", graph.url());
		}
		// Reloaded on every call so data one test loaded does not carry into the next.
		graph.load(new File("stubs/graph-sample.json"));
		System.setProperty("facebook.token", TOKEN);
		// No session is active at test start, and tests open one when they need it.
		Session.setActiveSession(null);
		return graph;
	}

	/** Runs the call while the Graph replacement is down, then starts it again on its port. */
	static void offline(Runnable call) throws IOException {
		// Restarts on the same port because the app keeps the url it first read.
		int port = URI.create(graph.url()).getPort();
		graph.stop();
		try {
			call.run();
		} finally {
			// Comes back with the sample data, not whatever the test had loaded.
			graph = GraphServer.start(new File("stubs/graph-sample.json"), port);
		}
	}

	/** Lets the main looper run (and its clock move) until done holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds, each moving the looper clock 10 ms and sleeping 10 ms, which is about
		// 10 s of each.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return;
			}
			// The real sleep gives the refresher thread time to run, since idleFor only moves the
			// looper clock.
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Runs the services that the app started, as Android would. */
	static void runStartedServices(Application app) {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// Calls create and then startCommand with flags 0 and startId 1, as the system would
			// for each started service.
			Robolectric.buildService(GoguService.class, intent).create().startCommand(0, 1);
		}
	}

	/** Adds one home-screen widget and lets Android update it. */
	static int addWidget(Application app) {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(CounterLikeWidget.class, R.layout.facebookcounterlike_widget);
		// Runs the update broadcast that the new widget gets.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices(app);
		return id;
	}

	static View widgetView(Application app, int widgetId) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
	}

	static String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		// Hidden views read as empty, so tests can tell which of two alternative views is shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	static String drawable(View root, int id) {
		ImageView view = (ImageView) root.findViewById(id);
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		int res = shadowOf(view.getDrawable()).getCreatedFromResId();
		// A bitmap has no resource id, so any drawable not made from a resource reads as photo.
		return res <= 0 ? "photo" : root.getResources().getResourceEntryName(res);
	}
}
