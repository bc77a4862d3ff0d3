/*
 * Runs a home screen widget that shows today's like total, this month's like total and today's
 * most liked picture with its like count. A tap on the refresh icon arrives in onReceive, which
 * calls refreshWidget. That method starts an animator, handed this object as its
 * RefreshIconListener so refreshIcon turns the icon in 60-degree steps, and a RefreshFbData
 * thread, opening a session first through SessionStatusCallback when needed. Results come back
 * through refreshFinishOk or refreshError, and both end in stopRefreshing. Three static maps keyed
 * by widget id hold the refresh state shared by all provider instances, while
 * refreshFromPersistentStorage pushes MainActivity's stored data to every widget.
 */
package com.milerix.facebookcounterlike;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.milerix.fbutils.FbUserSessionData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CounterLikeWidget extends AppWidgetProvider implements RefreshIconListener, RefreshFbListener {
	 
	/**
	 * Current angle of the refresh icon per widget (0, 60, …, 300). A widget id is a key here only
	 * while its refresh is running, so refreshWidget and stopRefreshing use key presence as the
	 * "is refreshing" flag.
	 */
	static private Map<Integer, Integer> refreshIconDegrees;
	/**
	 * Icon animator per widget, added and removed together with the widget's entry in
	 * refreshIconDegrees.
	 */
	static private Map<Integer, RefreshIconExecuter> refreshIconExecuters;
	/**
	 * Fetch thread per widget, filled by refreshWidget or by SessionStatusCallback once a session
	 * opens, and cleared by stopRefreshing.
	 */
	static private Map<Integer, RefreshFbData> refreshThreads; 
	private static String ACTION_WIDGET_REFRESH = "com.milerix.facebookcounterlike.WIDGET_REFRESH";
	private static String ACTION_NULL = "com.milerix.facebookcounterlike.NULL";
	private static String URI_SCHEME = "counterLike_widget";
	
	private static String TAG="CounterLike::CounterLikeWidget";
	
	/**
	 * Goes into the data URI of the refresh intent built by buildRefreshPendingIntent.
	 */
	private static String COMMAND_REFRESH = "REFRESH";
	
	/**
	 * Resets every placed widget: it first stops any running animation or fetch, then creates the
	 * shared maps if they are still null, then gives each widget its click targets before filling
	 * in the stored like numbers.
	 */
	static synchronized void initWidget(Context context) {
		Log.d(TAG, "Start init widget");
        // Get all ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, CounterLikeWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        // Runs before the maps are created, which is fine because stopRefreshing returns at once
        // while refreshIconDegrees is still null.
        for (int widgetId : allWidgetIds) {
        	stopRefreshing(context, widgetId);
        }
        
        if (refreshIconDegrees == null) {refreshIconDegrees = new HashMap<Integer, Integer>();}
        if (refreshIconExecuters == null) {refreshIconExecuters = new HashMap<Integer, RefreshIconExecuter>();}
        if (refreshThreads == null) {refreshThreads = new HashMap<Integer, RefreshFbData>();}
        for (int widgetId : allWidgetIds) {
        	Log.d(TAG, "Widget  id: " + widgetId);
        		
        	 RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                     R.layout.facebookcounterlike_widget);
        	 
        	//Intent for the settings activity
        	Intent settingsActivityIntent = new Intent(context, MainActivity.class);
        	settingsActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        	// Tapping the settings icon, and when linked the picture, opens MainActivity with this
        	// widget id as an extra.
        	PendingIntent settingsIntent = PendingIntent.getActivity(context, 0, settingsActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);         
        	
        	// Built per widget id so that a tap tells onReceive which widget to refresh.
        	PendingIntent refreshIntent = buildRefreshPendingIntent(context, CounterLikeWidget.COMMAND_REFRESH, widgetId);
        	
        	Log.d(TAG, "Settings intent: " + settingsIntent + ". Refresh intent: " + refreshIntent);
        	
        	remoteViews.setOnClickPendingIntent(R.id.imageViewSettings, settingsIntent);
        	
        	// Clears both asterisks; refreshLikeData sets them again from the stored data.
        	remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "");
        	remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetThisMonthAsterisc, "");
        	
        	Log.d(TAG, "Connection :" + fbConnected(context));
        	
        	// Linked means a token is stored (see fbConnected). Only then does the picture open
        	// settings and the icon use the coloured drawable.
        	if (fbConnected(context)) {
        		Log.d(TAG, "Here");
        		remoteViews.setImageViewResource(R.id.imageViewRefresh, R.drawable.refresh);
            	remoteViews.setOnClickPendingIntent(R.id.imageViewRefresh, refreshIntent);
            	//Clicking the picture opens the settings activity
            	remoteViews.setOnClickPendingIntent(R.id.imageViewMostLiked, settingsIntent);
            	remoteViews.setOnClickPendingIntent(R.id.imageViewMostLiked_land, settingsIntent);
        	} else {
        		// The unlinked widget still gets the refresh intent, but onReceive checks
        		// fbConnected again and does nothing while no token is stored.
        		remoteViews.setImageViewResource(R.id.imageViewRefresh, R.drawable.refresh_bw);
            	remoteViews.setOnClickPendingIntent(R.id.imageViewRefresh, refreshIntent);
        	}
        
             
        	// Instruct the widget manager to update the widget
             appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
       
		
		// The stored numbers go to every widget in views of their own, so each widget keeps the
		// click targets set for it in the loop above.
		refreshFromPersistentStorage(context, null);
	}
	
	/**
	 * Only starts the service. The views are not touched here; initWidget and the broadcasts
	 * handled in onReceive fill them.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "Update start");
		
		Intent intent = new Intent(context.getApplicationContext(), GoguService.class);
		context.startService(intent);
		
		Log.d(TAG, "Update end");
		
	}
    

	/**
	 * Linked is judged only by whether a token string is stored in the private preferences file
	 * named by MainActivity.SESSION_KEY; the token is not checked with the server.
	 */
	private static boolean fbConnected(Context context) {
		SharedPreferences sp = context.getSharedPreferences(MainActivity.SESSION_KEY,Context.MODE_PRIVATE);
		String fbToken = sp.getString(MainActivity.FB_TOKEN, null);
		return fbToken != null;
	}
	
	//Stop the icon animation and the refresh thread of a widget
	static public synchronized void stopRefreshing(Context context, int widgetId) {
		Log.d(TAG, "Stop refreshing called");
		if (refreshIconDegrees == null) {
			return;
		}
		
		if (refreshIconDegrees.containsKey(widgetId)) {
			RefreshIconExecuter executer = refreshIconExecuters.get(widgetId);
			executer.stop();
			refreshIconDegrees.remove(widgetId);
			refreshIconExecuters.remove(widgetId);
			
			if (refreshThreads != null && refreshThreads.containsKey(widgetId)) {
				refreshThreads.get(widgetId).stopRefresher();
				refreshThreads.remove(widgetId);
			}
		}
	}
	
	//Start a refresh thread
    private synchronized void refreshWidget(Context context, int widgetId, String fbUserId) {
    	
    	// Works as a toggle: a tap while a refresh is running cancels it, and a tap while idle
    	// starts the animation and the fetch.
    	Log.v(TAG, "Refreshing widget for :" + widgetId);
    	
    	//Initialize icons
		if (refreshIconDegrees == null) {
			refreshIconDegrees = new HashMap<Integer, Integer>();
		}
		if (refreshIconExecuters == null) {
			refreshIconExecuters = new HashMap<Integer, RefreshIconExecuter>();
		}

		//has active threads on this widget - cancel the request
		if (refreshIconDegrees.containsKey(widgetId)) {
			Log.d(TAG, "Already refreshing. Returning");
			RefreshIconExecuter executer = refreshIconExecuters.get(widgetId);
			executer.stop();
			refreshIconDegrees.remove(widgetId);
			refreshIconExecuters.remove(widgetId);
			if (refreshThreads != null && refreshThreads.containsKey(widgetId)) {
				refreshThreads.get(widgetId).stopRefresher();
				refreshThreads.remove(widgetId);
			}
			return;
		}
		
		//create the animator
		refreshIconDegrees.put(widgetId, Integer.valueOf(0));
		RefreshIconExecuter refreshIconExecuter = new RefreshIconExecuterImpl(context, widgetId, this);
		refreshIconExecuters.put(widgetId, refreshIconExecuter);
		refreshIconExecuter.start();
		
		//start fb retrieving thread
		List<String> fbUserIds = new ArrayList<String>();
		fbUserIds.add(fbUserId);
		
		// The widget id travels to RefreshFbData as an opaque list and comes back in
		// refreshFinishOk or refreshError, which read it from index 0.
		List<Object> giveBack = new ArrayList<Object>();
		giveBack.add(Integer.valueOf(widgetId));
		    		
		Session session = Session.getActiveSession();
		
		// With an open session the fetch starts now, seeded with the data already stored by
		// MainActivity.
		if ((session != null) && session.isOpened() ) {
			Log.v(TAG, "Session is not null and opened");
			RefreshFbData refresher = new RefreshFbData(fbUserIds, this, context, giveBack, MainActivity.getDataFromPersistentStorage(context));
			if (refreshThreads == null) {
				refreshThreads = new HashMap<Integer, RefreshFbData>();
			}
			refreshThreads.put(widgetId, refresher);
			refresher.start();
		} else {
			// Always true in this branch. A new Session replaces the active one so that a token
			// cached by the SDK can be loaded.
			if ((session == null) || !session.isOpened()) {
				Log.i(TAG, "Session is null or not opened:" + session + ". Try recreating it");
				session = new Session(context);
				Session.setActiveSession(session);
			}
		
			// CREATED_TOKEN_LOADED means a cached token was found, so the session is opened
			// without UI and SessionStatusCallback starts the fetch later. In any other state no
			// usable login exists: the animation is stopped, MainActivity is told of the logout
			// and all widgets switch to the unlinked look.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(new MainActivity()).setCallback(new SessionStatusCallback(context, widgetId, fbUserIds, this, giveBack)));
			} else {
				stopRefreshing(context, widgetId);
				MainActivity.logoutDetected(context);
				updateSessionStatus(context);				
			}
		}
	}
	
	/**
	 * Handles three actions of this app and then hands every intent to the base class, which
	 * dispatches the standard widget broadcasts such as updates to onUpdate.
	 */
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Received intent " + intent.getAction());
		
		String action = intent.getAction();
		if (ACTION_WIDGET_REFRESH.equals(action)) {
			Log.v(TAG, "Refresh action received ");
			// Intents without the extra get INVALID_APPWIDGET_ID and are only logged.
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Log.v(TAG, "Valid widget received ");
				boolean linked = fbConnected(context);
				
				if (linked) {
					// Passes the constant MainActivity.FB_USER_ID as the single user id to fetch.
					refreshWidget(context, widgetId, MainActivity.FB_USER_ID);
				}
			} else {
				Log.v(TAG, "Invalid widget received ");
			}
			
		} else if (MainActivity.FB_SESSION_ACTION.equals(action)) {
			Log.v(TAG, "Session action received");
			updateSessionStatus(context);
		} else if (MainActivity.ACTION_DATA_REFRESHED.equals(action)) {
			Log.v(TAG, "Refresh action received");
			refreshFromPersistentStorage(context, null);
		}
		
		
	    
	    
	    // Called for every action, including those handled above, so the base class still sees the
	    // standard widget broadcasts.
	    super.onReceive(context, intent);
	}

	/**
	 * Fills one RemoteViews from the stored data and pushes that same object to every placed
	 * widget. Passing null lets refreshLikeData create a fresh one; when the stored data is null
	 * only an error is logged and no widget changes.
	 */
	private static void refreshFromPersistentStorage(Context context, RemoteViews remoteViews) {
		
		Log.v(TAG, "Refreshing from persistent storage");
		Map<String, FbUserSessionData> data = MainActivity.getDataFromPersistentStorage(context);
		
		if (data == null) {
			//should not happen
			Log.e(TAG, "Data is null");
		} else {
			//data refreshed - do not change icon
			remoteViews = refreshLikeData(data, context, remoteViews);
			//now updating through all existing widgets
			ComponentName thisWidget = new ComponentName(context, CounterLikeWidget.class);
			
			int[] allWidgetIds = AppWidgetManager.getInstance(context)
					.getAppWidgetIds(thisWidget);
			for (int widgetId : allWidgetIds) {
				AppWidgetManager.getInstance(context)
						.updateAppWidget(widgetId, remoteViews);
			}
		}
		
	}
	
	/**
	 * Rebuilds all widgets after the login state changes. Unlinked widgets are reset to zeros with
	 * a placeholder picture and dead click targets; linked widgets get the coloured icon and
	 * per-widget refresh and settings intents.
	 */
	private void updateSessionStatus(Context context) {
		
		ComponentName thisWidget = new ComponentName(context,
				CounterLikeWidget.class);

				Log.v(TAG, "Updating session status");
				
				int[] allWidgetIds = AppWidgetManager.getInstance(context)
						.getAppWidgetIds(thisWidget);
				
					
					// The unlinked branch forces the portrait views visible and the landscape ones
					// gone, matching the portrait case in refreshLikeData.
					if (!fbConnected(context)) {
						Log.v(TAG, "Not connected");
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
								R.layout.facebookcounterlike_widget);
						remoteViews.setImageViewResource(R.id.imageViewRefresh, R.drawable.refresh_bw);
						remoteViews.setTextViewText(R.id.textViewLikesToday, "0");
						remoteViews.setTextViewText(R.id.textViewLikesThisMonth, "0");
						remoteViews.setTextViewText(R.id.textViewMostLiked, "0");
						remoteViews.setTextViewText(R.id.textViewMostLiked_land, "0");
						
						remoteViews.setImageViewResource(R.id.imageViewMostLiked, R.drawable.no_image);
						remoteViews.setImageViewResource(R.id.imageViewMostLiked_land, R.drawable.no_image);
						remoteViews.setInt(R.id.imageViewMostLiked, "setVisibility", View.VISIBLE);
						remoteViews.setInt(R.id.imageViewMostLiked_land, "setVisibility", View.GONE);
						remoteViews.setInt(R.id.imageViewThumbUp, "setVisibility", View.VISIBLE);
						remoteViews.setInt(R.id.imageViewThumbUp_land, "setVisibility", View.GONE);
						remoteViews.setInt(R.id.textViewMostLiked, "setVisibility", View.VISIBLE);
						remoteViews.setInt(R.id.textViewMostLiked_land, "setVisibility", View.GONE);
						remoteViews.setInt(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "setVisibility", View.VISIBLE);
						remoteViews.setInt(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "setVisibility", View.GONE);
						remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "");
						remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "");
						remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetThisMonthAsterisc, "");
						
				// The same RemoteViews serves all widgets; the click targets are set again inside
				// the loop right before each update.
				for (int widgetId : allWidgetIds) {
					// The null action matches none of the branches in onReceive, so these taps
					// trigger nothing in this class.
					remoteViews.setOnClickPendingIntent(R.id.imageViewRefresh, buildNullIntent(context));
					remoteViews.setOnClickPendingIntent(R.id.imageViewMostLiked, buildNullIntent(context));
					remoteViews.setOnClickPendingIntent(R.id.imageViewMostLiked_land, buildNullIntent(context));
					AppWidgetManager.getInstance(context)
							.updateAppWidget(widgetId, remoteViews);
				}
				return;
			} else {
				Log.v(TAG, "Connected");
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.facebookcounterlike_widget);
				remoteViews.setImageViewResource(R.id.imageViewRefresh, R.drawable.refresh);
				// One RemoteViews is reused, but each iteration overwrites the refresh and picture
				// click targets before updateAppWidget, so each widget is sent the intents built
				// for its own id.
				for (int widgetId : allWidgetIds) {
					Log.v(TAG, "Using widget " + widgetId);
					PendingIntent refreshIntent = buildRefreshPendingIntent(context, CounterLikeWidget.COMMAND_REFRESH, widgetId);
					remoteViews.setOnClickPendingIntent(R.id.imageViewRefresh, refreshIntent);
					Intent settingsActivityIntent = new Intent(context, MainActivity.class);
					settingsActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					PendingIntent settingsIntent = PendingIntent.getActivity(context, 0, settingsActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					remoteViews.setOnClickPendingIntent(R.id.imageViewMostLiked, settingsIntent);
					remoteViews.setOnClickPendingIntent(R.id.imageViewMostLiked_land, settingsIntent);
					AppWidgetManager.getInstance(context)
					.updateAppWidget(widgetId, remoteViews);
				}
				
				return;
			}	
	}
	
	/**
	 * Builds a broadcast intent that carries only ACTION_NULL: no extras, no data.
	 */
	private PendingIntent buildNullIntent(Context context) {
		Intent refreshIntent = new Intent();
		refreshIntent.setAction(ACTION_NULL);
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context,
	            0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return refreshPendingIntent;		
	}

	/**
	 * The data URI holds the command and the widget id. Intent matching ignores extras but
	 * compares data, so with request code 0 and FLAG_UPDATE_CURRENT this is what keeps one
	 * widget's refresh intent from replacing another's.
	 */
	private static PendingIntent buildRefreshPendingIntent(Context context, String uriAction, int appWidgetId) {
		Intent refreshIntent = new Intent();
		refreshIntent.setAction(ACTION_WIDGET_REFRESH);
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/#"+uriAction), String.valueOf(appWidgetId));
        refreshIntent.setData(data);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context,
                0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return refreshPendingIntent;		
	}
	
	/**
	 * Maps an angle to one of six pre-rotated icon drawables; any angle not in the switch falls
	 * back to the unrotated icon.
	 */
	private int getRefreshIconId(int degree) {
		int resource = R.drawable.refresh;
		switch (degree) {
		case 60: resource = R.drawable.refresh_60; break;
		case 120: resource = R.drawable.refresh_120; break;
		case 180: resource = R.drawable.refresh_180; break;
		case 240: resource = R.drawable.refresh_240; break;
		case 300: resource = R.drawable.refresh_300; break;
		case 0: resource = R.drawable.refresh; break;
		}
		return resource;
	}

	/**
	 * Advances the icon by 60 degrees, wrapping with modulo 360 (for example 300 becomes 0),
	 * stores the new angle and pushes a RemoteViews that changes only the icon. Ticks that arrive
	 * after stopRefreshing removed the widget's entry are only logged.
	 */
	@Override
	public void refreshIcon(Context context, int widgetId){
		if (!refreshIconDegrees.containsKey(widgetId)) {
			Log.e(TAG, "Refreshing icon for widget " + widgetId + " but no value found in map");
		} else {
			int currentDegree = refreshIconDegrees.get(widgetId);
			currentDegree = (currentDegree+60)%360;
			refreshIconDegrees.put(widgetId, currentDegree);
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.facebookcounterlike_widget);
			remoteViews.setImageViewResource(R.id.imageViewRefresh, getRefreshIconId(currentDegree));
			AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
		}
	}

	//Fill the widget views with the like data
	private static RemoteViews refreshLikeData(Map<String, FbUserSessionData> result, Context context, RemoteViews remoteViewsInitial) {
		
		//if no initial remote view to work with then create our own 
		RemoteViews remoteViews = remoteViewsInitial;

		if (remoteViews == null) {
			remoteViews = new RemoteViews(
				context.getPackageName(),
				R.layout.facebookcounterlike_widget);
		}
		
		for (String key : result.keySet()) {
			FbUserSessionData sessionData = result.get(key);
			
			// Resets the colour to white, undoing the red that refreshError sets.
			remoteViews.setTextColor(R.id.textViewLikesThisMonth, Color.WHITE);
			remoteViews.setTextColor(R.id.textViewLikesToday, Color.WHITE);
			remoteViews.setTextColor(R.id.textViewMostLiked, Color.WHITE);
			remoteViews.setTextColor(R.id.textViewMostLiked_land, Color.WHITE);
			
			// Today's figure adds picture likes and status likes.
			int likesToday = sessionData.getLikesToday().getTotalLikes() + sessionData.getLikesToday().getTotalStatusLikes();
			remoteViews.setTextViewText(R.id.textViewLikesToday, "" + (likesToday));
			
			
			int likesThisMonth = sessionData.getLikesThisMonth().getTotalLikes() + sessionData.getLikesThisMonth().getTotalStatusLikes();
			
			// Unless UpgradePro.isPro returns true, a month total of 100 or more is shown as 100
			// with an asterisk; for example 137 shows "100*", while 99 shows "99".
			if (likesThisMonth >= 100 && !UpgradePro.isPro(context, true)) {
				remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetThisMonthAsterisc, "*");
				remoteViews.setTextViewText(R.id.textViewLikesThisMonth, "100");
			} else {
				remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetThisMonthAsterisc, "");
				remoteViews.setTextViewText(R.id.textViewLikesThisMonth, "" + (likesThisMonth));
			}
			
			// Stays true when there is no photo, so a missing bitmap uses the portrait views.
			boolean portrait = true;
			
			if (sessionData.getMostLikedToday() != null) {
				
				Bitmap bitmap = sessionData.getMostLikedToday().getPhoto();				
				if (bitmap != null){
					// A picture counts as portrait when its width is not larger than its height,
					// so square pictures are portrait too.
					if (bitmap.getWidth() <= bitmap.getHeight()) {
						Log.v(TAG, "Portrait picture");
						portrait = true;
					} else {
						portrait = false;
					}
					
				} else {
					Log.v(TAG, "Bitmap is null");
				}
				
				int likes = sessionData.getMostLikedToday().getLikes() + sessionData.getMostLikedToday().getStatusLikes();
				remoteViews.setTextViewText(R.id.textViewMostLiked, "" + (likes));
				remoteViews.setTextViewText(R.id.textViewMostLiked_land, "" + (likes));
				if (bitmap != null) {
					// Landscape pictures are first cut to a width-to-height ratio of 1.15; a
					// 460x300 picture becomes 460x400 (see scaleCenterCrop).
					if (!portrait) {
						//crop landscape pictures to a fixed width/height ratio
						bitmap = scaleCenterCrop(bitmap, 1.15);
					}
					
					// Rounds the corners with a 30 px radius and then scales to 80 dp high. If
					// either step throws, bitmap keeps the last result that succeeded, for example
					// rounded but not scaled.
					try{
						int radius = 30;
						bitmap = GetCurveImage(bitmap, radius);
						int pixels = 80;
						bitmap = scaleDownBitmap (bitmap, pixels, context);		
					} catch (Exception e) {
						Log.e("Could not create round bitmap", e.getMessage());
						e.printStackTrace();
					}	
				}
				
				// Each orientation has its own picture, thumb, count and asterisk views; one set
				// is shown and the other is set to GONE.
				if (portrait) {
					remoteViews.setImageViewBitmap(R.id.imageViewMostLiked, bitmap);
					remoteViews.setInt(R.id.imageViewMostLiked, "setVisibility", View.VISIBLE);
					remoteViews.setInt(R.id.imageViewMostLiked_land, "setVisibility", View.GONE);
					remoteViews.setInt(R.id.imageViewThumbUp, "setVisibility", View.VISIBLE);
					remoteViews.setInt(R.id.imageViewThumbUp_land, "setVisibility", View.GONE);
					remoteViews.setInt(R.id.textViewMostLiked, "setVisibility", View.VISIBLE);
					remoteViews.setInt(R.id.textViewMostLiked_land, "setVisibility", View.GONE);
					remoteViews.setInt(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "setVisibility", View.VISIBLE);
					remoteViews.setInt(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "setVisibility", View.GONE);
				} else {
					remoteViews.setImageViewBitmap(R.id.imageViewMostLiked_land, bitmap);
					remoteViews.setInt(R.id.imageViewMostLiked, "setVisibility", View.GONE);
					remoteViews.setInt(R.id.imageViewMostLiked_land, "setVisibility", View.VISIBLE);
					remoteViews.setInt(R.id.imageViewThumbUp, "setVisibility", View.GONE);
					remoteViews.setInt(R.id.imageViewThumbUp_land, "setVisibility", View.VISIBLE);
					remoteViews.setInt(R.id.textViewMostLiked, "setVisibility", View.GONE);
					remoteViews.setInt(R.id.textViewMostLiked_land, "setVisibility", View.VISIBLE);
					remoteViews.setInt(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "setVisibility", View.GONE);
					remoteViews.setInt(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "setVisibility", View.VISIBLE);
				}
			
				if (bitmap != null) {
					// Logs the size of the photo as stored, not the cropped and scaled bitmap.
					Log.v(TAG, "Here :" + sessionData.getMostLikedToday().getPhoto().getHeight() + ":" + sessionData.getMostLikedToday().getPhoto().getWidth());
				}
				Calendar mostRecent =  sessionData.getMostRecentPicture();
				// Calendar.DATE is the day of the month. Day, month and year are compared against
				// the current time, so a picture from any other calendar day gets an asterisk,
				// while a null date gets none.
				if (mostRecent != null && (
					(mostRecent.get(Calendar.DATE) != Calendar.getInstance().get(Calendar.DATE)) ||
					(mostRecent.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) ||
					(mostRecent.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)))) {
					//the most recent picture is not from today
					remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "*");
					remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "*");
				} else {
					remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "");
					remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "");
				}
				
			} else {
				// With no most liked picture only the asterisks are cleared; the picture and the
				// visibility set by earlier updates stay as they were.
				remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "");
				remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "");
			}
		}
		
		return remoteViews;
	}
	
	/**
	 * Success callback of RefreshFbData. It updates only the widget that asked, saves the new
	 * values through MainActivity, stops that widget's animation and removes any stored error
	 * message.
	 */
	@Override
	public void refreshFinishOk(Map<String, FbUserSessionData> result, Context context, Object giveBack) {
		RemoteViews remoteViews = refreshLikeData(result, context, null);
		@SuppressWarnings("unchecked")
		List<Object> giveBackList = (List<Object>) giveBack;
		// The id was packed as an Integer at index 0 by refreshWidget.
		int widgetId = ((Integer)giveBackList.get(0)).intValue(); 
		Log.v(TAG, "Updating app widget for :" + widgetId + ":" + remoteViews);
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
		MainActivity.saveLikeValues(context, result);
		stopRefreshing(context, widgetId);
		
	    SharedPreferences sp = context.getSharedPreferences(MainActivity.SESSION_KEY,Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = sp.edit();
	    
	    ed.remove(MainActivity.ERROR_MESSAGE);
	    ed.commit();
	}

	/**
	 * Failure callback: it stops the animation and fetch for the widget, turns its numbers red
	 * without changing them, clears its asterisks and stores the message, which stays under
	 * ERROR_MESSAGE until a later success removes it.
	 */
	@Override
	public void refreshError(String error, Context context, Object giveBack) {
		@SuppressWarnings("unchecked")
		List<Object> giveBackList = (List<Object>) giveBack;
		int widgetId = ((Integer)giveBackList.get(0)).intValue();        	
		stopRefreshing(context, widgetId);
		RemoteViews remoteViews = new RemoteViews(
			context.getPackageName(),
			R.layout.facebookcounterlike_widget);
		
		
		remoteViews.setTextColor(R.id.textViewLikesThisMonth, Color.RED);
		remoteViews.setTextColor(R.id.textViewLikesToday, Color.RED);
		remoteViews.setTextColor(R.id.textViewMostLiked, Color.RED);
		remoteViews.setTextColor(R.id.textViewMostLiked_land, Color.RED);
		
		remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc, "");
		remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetLikesForTodayPictureAsterisc_land, "");
		remoteViews.setTextViewText(R.id.textViewCounterLikeWidgetThisMonthAsterisc, "");
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
		
		
	    SharedPreferences sp = context.getSharedPreferences(MainActivity.SESSION_KEY,Context.MODE_PRIVATE);
	    SharedPreferences.Editor ed = sp.edit();
	    
	    ed.putString(MainActivity.ERROR_MESSAGE, error);
	    ed.commit();
	    
		
	}
	
	//Create rounded corners image
	public static Bitmap GetCurveImage(Bitmap bitmap, float radius) {
		
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	 
	    /**
	     * Create the rounded rectangle mask
	     */
	 
	    Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas maskCanvas = new Canvas(mask);
	 
	    // Only the alpha of the mask counts for DST_IN; the colour itself never shows.
	    final int color = 0xffff0000;
	 
	    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    paint.setColor(color);
	 
	    final RectF rectF = new RectF(0, 0, width, height);
	    final float roundPx = radius;
	 
	    maskCanvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	 
	    /**
	     * Keep only the part of the picture inside the mask
	     */
	 
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	 
	    /**
	     * Create the output bitmap
	     */
	 
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	            bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	 
	    Canvas canvas = new Canvas(output);
	 
	    // The picture must be drawn first: DST_IN then trims what is already on the canvas.
	    canvas.drawBitmap(bitmap, 0, 0, null);
	    canvas.drawBitmap(mask, 0, 0, paint);
	 
	    return output;
	}
	
	/**
	 * Scales the photo to targetDp density-independent pixels high, keeping its aspect ratio. With
	 * targetDp 80 and density 2.0, h is 160, and a 460x400 photo gets w = (int)(160*460/400.0) =
	 * 184.
	 */
	public static Bitmap scaleDownBitmap (Bitmap photo, int targetDp, Context context) {
	    final float densityMultiplier = context.getResources().getDisplayMetrics().density;        

	    int h= (int) (targetDp*densityMultiplier);
	    int w = (int) (h * photo.getWidth()/((double) photo.getHeight()));

	    photo=Bitmap.createScaledBitmap(photo, w, h, true);

	    return photo;
	}
	
	//Scale the image to the same ratio
	public static Bitmap scaleCenterCrop(Bitmap source, double ratio) {
	    int newWidth = source.getWidth();
	    int newHeight = (int) (newWidth / ratio);

	    Log.i(TAG, "Scaling with :" + newWidth + ":" + newHeight + ":" + ratio);
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width,
	    // respectively.
	    // To cover the final image, the final scaling will be the bigger
	    // of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    // The larger scale makes the source cover the target in both directions. A 460x300 source
	    // with ratio 1.15 gives a 460x400 target, xScale 1.0 and yScale about 1.333, so the source
	    // is drawn about 613x400.
	    float scale = Math.max(xScale, yScale);

	    // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;

	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth) / 2;
	    // Negative offsets centre the overflow; in the example above left is about -76.7 and top
	    // is 0, so about 77 px are cut from each side.
	    float top = (newHeight - scaledHeight) / 2;

	    // The target rectangle for the new, scaled version of the source bitmap
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    canvas.drawBitmap(source, null, targetRect, null);

	    return dest;
	}
    
	/**
	 * Waits for the session opened by refreshWidget and starts the fetch for the stored widget
	 * once the state is opened. It shares the outer class's static maps and calls its
	 * stopRefreshing and updateSessionStatus.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		private Context context;
		private int widgetId;
		List<String> fbUserIds;
		RefreshFbListener refreshFbListener;
		Object giveBack;

		protected SessionStatusCallback(Context context, int widgetId, List<String> fbUserIds, RefreshFbListener refreshFbListener, Object giveBack) {
			this.context = context;
			this.widgetId = widgetId;
			this.fbUserIds = fbUserIds;
			this.refreshFbListener = refreshFbListener;
			this.giveBack = giveBack;				
		}
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        Log.d(TAG, "Status callback received :" + exception + ":" + state + ":" + state.isOpened() + ":" + state.isClosed());
	        
	        if (exception != null) {
	        	Log.d(TAG, "Exception received :" + exception.getMessage());
	        	// A cancelled login only stops the animation; no error is stored and the widgets
	        	// keep their look.
	        	if (exception instanceof FacebookOperationCanceledException){
	        		Log.d(TAG, "Operation canceled by user");
	        		stopRefreshing(context, widgetId);
		            return;
	        	}
	        	// Any other error stops the refresh, resets all widgets to the look matching the
	        	// stored token and saves a login failure message built from the exception's text.
	        	// The method then goes on to the state check below instead of returning.
	        	stopRefreshing(context, widgetId);
	        	updateSessionStatus(context);
	        	
	        	
	            SharedPreferences sp = context.getSharedPreferences(MainActivity.SESSION_KEY, Context.MODE_PRIVATE);
	            SharedPreferences.Editor ed = sp.edit();
	            
	            ed.putString(MainActivity.ERROR_MESSAGE, context.getResources().getString(R.string.loginFailure, exception.getMessage()));
	            ed.commit();
	        	            	      
	        }
	        
	        // Only an opened state starts the fetch, the same way refreshWidget does for a session
	        // that is already open; a closed state does nothing further.
	        if (state.isOpened() || state.isClosed()) {
	        	if (state.isOpened()) {
	    			
	    			Log.v(TAG, "State is opened");
	    			RefreshFbData refresher = new RefreshFbData(fbUserIds, refreshFbListener, context, giveBack, MainActivity.getDataFromPersistentStorage(context));
	    			if (refreshThreads == null) {
	    				refreshThreads = new HashMap<Integer, RefreshFbData>();
	    			}
	    			refreshThreads.put(widgetId, refresher);
	    			refresher.start();
	        	}
	        } else {
	        	Log.d(TAG, "Returning");
	        }
	    }
	}
	
}
