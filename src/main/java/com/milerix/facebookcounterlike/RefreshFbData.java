/*
 * Fetches like data for each user id on its own thread through FbProviderGraph and hands the whole
 * map to the listener in one callback. run calls refreshUser for each id, which reads today's and
 * this month's totals, then the newest day with a photo, that day's most liked photo with its
 * bitmap and likers, and the photo's rank by likes among all photos. storedData is read only to
 * reuse a bitmap already held for the same photo. The volatile stopped flag is the only state
 * shared with other threads: once it is set no callback fires, though the fetching still runs to
 * its end.
 */
package com.milerix.facebookcounterlike;

import android.content.Context;
import android.util.Log;

import com.milerix.fbutils.FbProviderGraph;
import com.milerix.fbutils.FbUserSessionData;
import com.milerix.fbutils.LikeInfo;
import com.milerix.fbutils.TaggedPhoto;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread that reads, for each user id, the likes of today and of this month, the most liked photo
 * of the most recent day with a photo and its rank among all photos. The result goes to the
 * listener, unless stopRefresher was called first.
 */
public class RefreshFbData extends Thread {

	private static String TAG = "CounterLike::RefreshFbData";

	private List<String> fbUserIds;
	private RefreshFbListener listener;
	private Context context;
	/**
	 * Opaque value handed back unchanged to whichever listener callback fires.
	 */
	private Object giveBack;
	/**
	 * Earlier saved data, used only to skip downloading a bitmap; may be null.
	 */
	private Map<String, FbUserSessionData> storedData;
	/**
	 * Volatile because stopRefresher is called from a thread other than the one that runs run.
	 */
	private volatile boolean stopped = false;

	public RefreshFbData(List<String> fbUserIds, RefreshFbListener listener, Context context,
			Object giveBack, Map<String, FbUserSessionData> storedData) {
		this.fbUserIds = fbUserIds;
		this.listener = listener;
		this.context = context;
		this.giveBack = giveBack;
		this.storedData = storedData;
	}

	public void stopRefresher() {
		stopped = true;
	}

	@Override
	public void run() {
		Map<String, FbUserSessionData> result = new HashMap<String, FbUserSessionData>();
		try {
			// A duplicate id is fetched twice, and its later result replaces the first in the map.
			for (String fbUserId : fbUserIds) {
				result.put(fbUserId, refreshUser(fbUserId));
			}
		} catch (Exception e) {
			Log.e(TAG, "Refresh failed: " + e.getMessage());
			// A stopped refresher stays silent on both the error path and the success path.
			if (!stopped) {
				listener.refreshError(e.getMessage(), context, giveBack);
			}
			return;
		}
		if (!stopped) {
			listener.refreshFinishOk(result, context, giveBack);
		}
	}

	private FbUserSessionData refreshUser(String fbUserId) throws Exception {
		FbProviderGraph graph = new FbProviderGraph();
		FbUserSessionData data = new FbUserSessionData();
		Calendar today = startOfDay(Calendar.getInstance());
		// The null end and the true flag mean a sum from today's midnight onward that includes
		// status likes, the same call the tests check.
		data.setLikesToday(graph.getTotalLikesBetween(context, fbUserId, today, null, true));
		// Cloned so the month start does not move today; if today is the 17th at 00:00, month
		// becomes the 1st at 00:00.
		Calendar month = (Calendar) today.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		data.setLikesThisMonth(graph.getTotalLikesBetween(context, fbUserId, month, null, true));

		Calendar mostRecent = graph.getLastDayWithPhoto(context, fbUserId);
		data.setMostRecentPicture(mostRecent);
		data.setPosition(-1);
		// With no photo at all, position stays -1, and no most liked photo, totals or next likes
		// are set.
		if (mostRecent == null) {
			return data;
		}
		// Cloned before truncating so that the Calendar kept as mostRecentPicture keeps its time;
		// the range runs from that day's midnight to the next midnight.
		Calendar dayStart = startOfDay((Calendar) mostRecent.clone());
		Calendar dayEnd = (Calendar) dayStart.clone();
		dayEnd.add(Calendar.DAY_OF_MONTH, 1);
		LikeInfo dayInfo = graph.getTotalLikesBetween(context, fbUserId, dayStart, dayEnd, true);
		TaggedPhoto mostLiked = dayInfo.getMostLiked();
		TaggedPhoto stored = storedMostLiked(fbUserId);
		// The saved bitmap is reused when the stored most liked photo has the same id as the new
		// one; otherwise it is downloaded.
		if (stored != null && stored.getPhoto() != null && mostLiked.getFbId().equals(stored.getFbId())) {
			mostLiked.setPhoto(stored.getPhoto());
		} else {
			graph.retrieveBitmap(context, fbUserId, mostLiked);
		}
		mostLiked.setWhoLiked(graph.getLikesFrom(context, mostLiked.getFbId()));
		data.setMostLikedToday(mostLiked);

		// Rank 1 is the most liked photo; nextLikes is the like count of the photo just above.
		List<Integer> allLikes = graph.getAllPhotoLikes(context, fbUserId);
		int position = 1;
		int nextLikes = 0;
		// Ties do not raise the rank. For example, with counts [9, 4, 12, 4] and the photo at 4,
		// both 9 and 12 are above it, giving position 3 and nextLikes 9. When no count is higher,
		// the photo is rank 1 and nextLikes stays 0.
		for (int likes : allLikes) {
			if (likes > mostLiked.getLikes()) {
				position++;
				if (nextLikes == 0 || likes < nextLikes) {
					nextLikes = likes;
				}
			}
		}
		data.setPosition(position);
		// One count per photo, so this total includes the ranked photo itself.
		data.setTotalPhotos(allLikes.size());
		data.setNextLikes(nextLikes);
		return data;
	}

	private TaggedPhoto storedMostLiked(String fbUserId) {
		if (storedData == null || storedData.get(fbUserId) == null) {
			return null;
		}
		return storedData.get(fbUserId).getMostLikedToday();
	}

	/**
	 * Truncates to midnight in the Calendar's own time zone; it changes and returns the instance
	 * it is given.
	 */
	private static Calendar startOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
}
