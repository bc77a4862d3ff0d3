/*
 * Runs the main screen of a Facebook like counter: it logs the user in through the Facebook SDK
 * session, shows today's, this month's and the most liked picture's like counts, and offers a paid
 * upgrade through OpenIabHelper. Session changes arrive in SessionStatusCallback, which switches
 * the layout between login and live mode, stores the access token under SESSION_KEY, broadcasts
 * FB_SESSION_ACTION and starts a RefreshFbData run. That run reports back through refreshFinishOk
 * or refreshError, which post to a main-looper Handler; refreshInfo then fills the views,
 * serializes the result to a private file and broadcasts ACTION_DATA_REFRESHED. The static helpers
 * let other components read or clear that file, the saved token and the last error.
 */
package com.milerix.facebookcounterlike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;
import com.milerix.fbutils.FbProvider;
import com.milerix.fbutils.FbUserSessionData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

/**
 * Acts as three listeners at once: ad events (all no-ops), refresh results from RefreshFbData, and
 * the in-app purchase result.
 */
public class MainActivity extends ActionBarActivity implements AdListener, RefreshFbListener, IabHelper.OnIabPurchaseFinishedListener {
	
	/**
	 * One private file name shared by saveLikeValues, getDataFromPersistentStorage and
	 * deletePersistentData, so all three work on the same stored map.
	 */
	private static final String PERSISTENT_FACEBOOK_COUNTER_LIKE_FILE="FacebookCounterLikeFile";
	/**
	 * Values of Message.what used between the refresh listener methods and the handler built in
	 * onCreate.
	 */
	private static final int REFRESH_OK = 0;
	private static final int REFRESH_ERROR = 1;
	
	/**
	 * Created in onCreate only when UpgradePro.isPro(this, true) is false, so it can be null;
	 * onActivityResult and onDestroy check for that. The upgrade menu item that uses it is hidden
	 * in that same case.
	 */
	OpenIabHelper mHelper;
	
	/**
	 * The single id put into fbUserIds and used by setResultData to choose which entry of a result
	 * map to show.
	 */
	public static final String FB_USER_ID = "";
	/**
	 * ERROR_MESSAGE and FB_TOKEN are keys inside the SESSION_KEY preferences file.
	 */
	public static final String ERROR_MESSAGE = "ErrorMessage";
	public  static final String FB_TOKEN = "FbToken";
	
	private AdView adView;
	/**
	 * The refresh currently running, if any; the refresh dialog's cancel listener stops it and
	 * sets this to null.
	 */
	private RefreshFbData refreshFbData;
	private List<String> fbUserIds;
	/**
	 * Created on first use and reused, so every refresh shows and dismisses the same dialog.
	 */
	private Dialog refreshDialog;
	public static String TEST_DEVICE_ID="123";
	public static String SESSION_KEY="FB_SESSION_DATA";
	/**
	 * Broadcast after each successful refresh, once the new data has been saved to the file.
	 */
	public static String ACTION_DATA_REFRESHED = "com.milerix.facebookcounterlike.DATA_REFRESHED";
	private static String TAG = "CounterLike::MainActivity";
	
	/**
	 * Set in onCreateOptionsMenu; it is null until the menu exists, which is why the session
	 * callback and onStart check it first.
	 */
	private Menu menu;
	
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Written only by the billing setup listener and read by the upgrade menu item, which refuses
	 * to launch a purchase until setup has finished without error.
	 */
	private boolean iabSetupFinished = false;
	private String iabSetupError = null;
	private boolean loginFromInterface = true;
	

	
	
	
	/**
	 * Broadcast both when a session opens and after logout.
	 */
	public static String FB_SESSION_ACTION = "com.milerix.facebookcounterlike.SESSION_ACTION";
	/**
	 * Handles three cases: an exception, an opened session, and anything else. A session that
	 * reports closed without an exception passes the outer test but does nothing.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.i(TAG, " received :" + exception + ":"
					+ state + ":" +  state.isOpened() + ":"+ state.isClosed());		
			if(exception != null) 
			{
				Log.i(TAG, "Exception received :" + exception.getMessage() + ":" + exception);
				// A user cancel is only logged, so the screen stays as it was.
				if(exception instanceof FacebookOperationCanceledException)
				{
					Log.i(TAG, "Operation canceled by user");
				}
				else if (exception.getMessage() != null && exception.getMessage().indexOf("attempt aborted") >= 0)
				{
					Log.i(TAG, "Aborted message exception");
					if(loginFromInterface)
					{
						loginFromInterface = false;
					}
				}
				else				
				{
					// Any other failure puts the screen back into login mode, shows the
					// exception's message through the loginFailure string and hides the logout
					// item.
					switchToLoginMode();
					setErrorMessage(getResources().getString(R.string.loginFailure,exception.getMessage()));
					if(menu != null) {
						MenuItem item = menu.findItem(R.id.logout);
						if(item != null) {
							item.setVisible(false);
						}
					}
				}
			}
			else if(state.isOpened() || state.isClosed())
			{
				if(state.isOpened())
				{
					// Cached data is shown at once from the file, before the new refresh below
					// returns.
					switchToLiveMode();
					setLikeValues();
					// The token is kept in preferences so other components can read it; logout and
					// logoutDetected remove it.
					SharedPreferences sp=getSharedPreferences(SESSION_KEY,MODE_PRIVATE);
					Editor ed=sp.edit();
					ed.putString(FB_TOKEN,session.getAccessToken());
					ed.commit();
					Intent intent = new Intent();
					intent.setAction(FB_SESSION_ACTION);
					Log.v(TAG, "Sending broadcast intent");
					sendBroadcast(intent);
					if(menu != null) {
						MenuItem item = menu.findItem(R.id.logout);
						if(item != null) {
							item.setVisible(true);
						}
					}
					if(refreshDialog == null)
					{
						refreshDialog = createRefreshDialog();
					}
					refreshDialog.show();
					// Starts a refresh for fbUserIds and passes in whatever the file holds, which
					// is null when no data has been saved yet.
					refreshFbData = new RefreshFbData(fbUserIds, MainActivity.this, MainActivity.this, null,getDataFromPersistentStorage(MainActivity.this));
					refreshFbData.start();					
				}
			}
			else
			{
				Log.i(TAG,"Returning");
			}
		}		
	}
	
	/**
	 * Static, so it is shared by every instance. switchToLoginMode sets it and switchToLiveMode
	 * clears it; onCreateOptionsMenu reads it to decide whether logout is visible.
	 */
	public static boolean isLogout =  true;
	
	
	/**
	 * Bound to the main looper, so results posted by refreshFinishOk and refreshError are shown on
	 * the UI thread whichever thread called those methods.
	 */
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG,"OnCreate");
		// Runs before anything else in onCreate, ahead of the isPro checks made below.
		UpgradePro.checkPro(this);
		
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// widgetId keeps its default of 0 when the launching intent has no extras;
		// onActivityResult later sends it in a widget update.
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Look up the AdView as a resource and load a request.
		adView = (AdView)this.findViewById(R.id.adView);
		// Ads load only in the non-pro case; isPro is called with false here and with true for the
		// billing setup and the menu.
		if (!UpgradePro.isPro(this, false)) {
			adView.setAdListener(this);
			AdRequest adRequest = new AdRequest();
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adRequest.addTestDevice(TEST_DEVICE_ID);

			adView.loadAd(adRequest);
		}

		ImageView imageView = (ImageView)findViewById(R.id.imageViewRefreshActivity);
		fbUserIds = new ArrayList<String>();
		fbUserIds.add(FB_USER_ID);
		
		// The same refresh sequence as in the session callback: show the shared dialog, then start
		// a new RefreshFbData with the stored data.
		imageView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Log.d(TAG,"Refresh clicked");
				if(refreshDialog == null)
				{
					refreshDialog=createRefreshDialog();
				}
				refreshDialog.show();
				refreshFbData = new RefreshFbData(fbUserIds, MainActivity.this, MainActivity.this, null,getDataFromPersistentStorage(MainActivity.this));
				refreshFbData.start();					
			}
		});
		
		ImageView imageView1 = (ImageView)this.findViewById(R.id.imageViewMostLikedTodayInMainActivity);
		imageView1.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				Log.d(TAG,"Refresh most like clicked");
				Intent intent = new Intent(MainActivity.this, PhotoActivity.class);
                startActivity(intent);
			}
		});
		
		Button button = (Button) this.findViewById(R.id.buttonLoginInMainActivity);
		button.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				onClickLogin();
			}
		});

		handler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {
            	Log.v(TAG,"Message received");
            	// REFRESH_OK carries the result map and REFRESH_ERROR carries the error text as
            	// Message.obj, matching what the two listener methods put there.
            	int status =inputMessage.what;
            	switch (status)
            	{
	            	case REFRESH_OK:
	            	{
	            		Log.v(TAG,"Refresh ok received");
	                	Map<String,FbUserSessionData> retValue =(Map <String,FbUserSessionData>) inputMessage.obj;
	                	refreshInfo(retValue);
	            		break;
	            	}
	            	case REFRESH_ERROR:
	            	{
	            		Log.v(TAG,"Refresh error  received");
	                	String error =(String) inputMessage.obj;
	                	refreshError(error);
	            		break;
	            	}
	            	default:
	            	{
	            		// Pass along other messages
	                    super.handleMessage(inputMessage);
	            	}
            	}
            }
		};
		
		if (UpgradePro.isPro(this, false)) {
			setTitle(getTitle() + " Pro");
		}
		// Billing setup is asynchronous; until its listener runs, iabSetupFinished stays false and
		// the upgrade menu item only shows an alert.
		if (!UpgradePro.isPro(this, true)) {
			// The key from UpgradePro.blkG is registered for the Google Play store only.
			String base64EncodedPublicKey = UpgradePro.blkG();
			Map<String, String> storeKeys = new HashMap<String, String>();
			storeKeys.put("com.google.play", base64EncodedPublicKey);
			mHelper = new OpenIabHelper(this, storeKeys);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					iabSetupFinished = true;
					Log.i(TAG, "Iab Setup finished.");
					if (!result.isSuccess()) {
						// There is a problem with the billing subsystem; the error
						// is shown to the user when an upgrade is requested.
						Log.i(TAG, "Setup finished with error: " + result.getMessage());
						iabSetupError = result.getMessage();					}
					}
			});
		}

		
	}
	
	
	
	/**
	 * Called on logout so that a later login does not show the previous user's cached counts.
	 */
	public static void deletePersistentData(Context context)
	{
		context.deleteFile(PERSISTENT_FACEBOOK_COUNTER_LIKE_FILE);
	}
	
	/**
	 * The whole map is written with Java serialization, so FbUserSessionData and what it holds
	 * must be Serializable. Any failure is only logged, and the stream is closed. A failed
	 * openFileOutput is ignored without a trace.
	 */
	public static void  saveLikeValues(Context context, Map<String,FbUserSessionData> result)
	{
		Log.v(TAG,"Saving like values");
        FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(PERSISTENT_FACEBOOK_COUNTER_LIKE_FILE, Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
        // Each failure below logs and returns early; closing the ObjectOutputStream also closes
        // the file stream under it.
        if(fos!=null)
        {
	        ObjectOutputStream os;
	        try
	        {
		        os = new ObjectOutputStream(fos);
	        }
	        catch(Exception exc)
	        {
	        	Log.e(TAG,"Could not create the ObjectOutputStream: " + exc.getMessage());
	        	try { fos.close(); } catch (Exception e) {}
				return;
	        }
			try {
				os.writeObject(result);
			} catch (Exception exc) {
				Log.e(TAG,"Could not write to ObjectOutputStream: " + exc.getMessage());
				try { os.close(); } catch (Exception e) {}
				return;
			}
			try {
				os.close();
			} catch (Exception exc) {
				Log.e(TAG, "Could not close  ObjectOutputStream: " + exc.getMessage());
			}
        }
	}

	/**
	 * Returns null when the file is missing, when the stream cannot be opened or when reading
	 * fails. Callers take null as no data, and setResultData then shows zeros.
	 */
	public static Map<String,FbUserSessionData> getDataFromPersistentStorage(Context context)
	{
		Log.v(TAG,"Setting like values");
        FileInputStream fis;
		try {
			fis = context.openFileInput(PERSISTENT_FACEBOOK_COUNTER_LIKE_FILE);
		} catch(FileNotFoundException e) {
			Log.d(TAG,"File not found");
			return null;
		}
		ObjectInputStream is;
		try {
			is = new ObjectInputStream(fis);
		}
		catch(Exception exc)
		{
			Log.e(TAG, "Could not create ObjectInputStream: " + exc.getMessage());
			try { fis.close(); } catch (Exception e) {}
			return null;
		}
		Map<String,FbUserSessionData> result;
		try {
			// Unchecked cast: the stored object is assumed to be the map written by
			// saveLikeValues.
			result = (Map<String,FbUserSessionData> )is.readObject();
		}
		catch(Exception exc)
		{
			Log.e(TAG, "Could not read result from ObjectInputStream: " + exc.getMessage());
			try { is.close(); } catch (Exception e) {}
			return null;
		}
		try {
			is.close();
		} catch(Exception exc)
		{
			// ignore
		}
		return result;
	}
	
	
	
	
	/**
	 * Shows only what was last saved to the file, without contacting Facebook.
	 */
	private void setLikeValues()
	{
		Log.v(TAG,"Setting like values");
		Map<String,FbUserSessionData>  result = getDataFromPersistentStorage(this);
		setResultData(result);
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	/**
	 * A session that is neither opened nor closed is opened with the read permissions listed
	 * below. Any other state goes through openActiveSession, which asks again with the same
	 * permissions. The session is assumed non-null, as onStart always sets one.
	 */
	private void onClickLogin() {
		loginFromInterface = true;
		Session session = Session.getActiveSession();
		List<String> permissions = new ArrayList<String>();
		permissions.add("friends_likes");
		permissions.add("user_photos");
		permissions.add("user_likes");
		permissions.add("user_status");
		if (!session.isOpened() && !session.isClosed()) {
			Log.d(TAG, "Opening a new request session including user_status");

			session.openForRead(new Session.OpenRequest(this)
					.setPermissions(permissions).setCallback(statusCallback));
		} else {
			Log.d(TAG, "Opening active session");
			Session.openActiveSession(this, true, permissions, statusCallback);
		}
		Log.d(TAG,"Opened session:" + session.getApplicationId());
	}
	
	
	
	/**
	 * Cancelling with back calls stopRefresher on the current run and drops the reference; the
	 * next refresh click or login builds a new RefreshFbData.
	 */
	private Dialog createRefreshDialog()
	{
		
		ProgressDialog pd =new ProgressDialog(MainActivity.this);
		pd.setIndeterminate(true);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getResources().getString(R.string.refreshingLikeInfo));
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.v(TAG,"Dialog canceled at request");
				if(refreshFbData != null)
				{
					refreshFbData.stopRefresher();
					refreshFbData = null;
				}
				
			}
		});
		return pd;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The menu reference is kept so the session callback, logout and purchase code can show or
		// hide items later.
		this.menu = menu;
		if (UpgradePro.isPro(this, true)) {
			MenuItem item = menu.findItem(R.id.upgradePro);
			item.setVisible(false);
		}
		MenuItem item = menu.findItem(R.id.logout);
		// Covers the case where onStart switched to login mode before the menu existed, when its
		// own menu update was skipped.
		if(isLogout)
		{
			item.setVisible(false);
		}
		return true;
	}
	
	/**
	 * Removes only the stored token; the error message and the data file are left as they are.
	 */
	public static void logoutDetected(Context context)
	{
		SharedPreferences sp=context.getSharedPreferences(SESSION_KEY,MODE_PRIVATE);
		Editor ed=sp.edit();
		ed.remove(FB_TOKEN);
		ed.commit();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.

		Intent myIntent;
		switch (item.getItemId()) {
			// Logout order: close the session and clear its token, drop the saved token, reset the
			// screen, delete the cached data, tell listeners, then hide logout and the error. A
			// new Session is made if none is active so the close call has a target.
			case R.id.logout:
				Log.v(TAG, "Logout called");
				Session session = Session.getActiveSession();
				if (session == null) {
					session = new Session(this);
				}
				session.closeAndClearTokenInformation();
				SharedPreferences sp = getSharedPreferences(SESSION_KEY,MODE_PRIVATE);
				Editor ed = sp.edit();
				ed.remove(FB_TOKEN);
				ed.commit();

				switchToLoginMode();
				deletePersistentData(this);
				Intent intent = new Intent(FB_SESSION_ACTION);
				sendBroadcast(intent);
				MenuItem item1 = menu.findItem(R.id.logout);
				item1.setVisible(false);
				hideErrorMessage();
				return true;
			// Refuses while setup is still running or after it failed. Otherwise it hides the main
			// layout behind the wait screen and starts the purchase; the result returns through
			// onActivityResult to mHelper and then to onIabPurchaseFinished.
			case R.id.upgradePro:
				if (!iabSetupFinished) {
					alert(getResources().getString(R.string.iabSetupNotFinished));
					return true;
				}
				if (iabSetupError != null) {
					alert(getResources().getString(R.string.iabSetupError,
							iabSetupError));
					return true;
				}
				setWaitScreen(true);
				mHelper.launchPurchaseFlow(this, UpgradePro.COUNTERLIKE_SKU,
						"inapp", UpgradePro.RC_REQUEST, this, "");
				return true;
			case R.id.installWidget:
				Log.v(TAG,"Displaying toast");
				Toast.makeText(this,getResources().getString(R.string.installWidgetExplication), 
						Toast.LENGTH_LONG).show();
				return true;
				
			case R.id.help:
				
				myIntent = new Intent(this, HelpActivity.class);
				this.startActivity(myIntent);
				return true;
			case R.id.about:

				myIntent = new Intent(this, AboutActivity.class);
				this.startActivity(myIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * True when at least one CounterLikeWidget instance is placed; getAppWidgetIds may return null
	 * or an empty array, and both count as not installed.
	 */
	public boolean isWidgetInstalled()
	{
		int[] mAppWidgetIds;
		ComponentName thisWidget = new ComponentName(this, CounterLikeWidget.class);
		mAppWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(thisWidget);
		if(mAppWidgetIds != null && mAppWidgetIds.length >0)
		{
			return true;
		} else 
		{
			return false;
		}
	}
	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
	}
	
	int widgetId;
	/**
	 * Ignores context and giveBack and hands the map to the handler as REFRESH_OK, so refreshInfo
	 * runs on the main thread.
	 */
	@Override
	public void refreshFinishOk(Map<String, FbUserSessionData> result, Context context, Object giveBack) {
		Log.v(TAG,"Refresh finish ok called");
		Message completeMessage = handler.obtainMessage(REFRESH_OK,result);
		completeMessage.sendToTarget();
		
	}

	private boolean mustLogIn()
	{
		return FbProvider.isDisconnected();
	}
	
	/**
	 * Resets every counter to zero, disables the data views, hides dates and asterisk notes with
	 * GONE, makes the picture unclickable and sets isLogout.
	 */
	private void switchToLoginMode() 
	{
		Button b = (Button) findViewById(R.id.buttonLoginInMainActivity);
		b.setVisibility(View.VISIBLE);
		b.setClickable(true);
		
		ImageView im =(ImageView)findViewById(R.id.imageViewRefreshActivity);
		im.setVisibility(View.INVISIBLE);
		im.setClickable(false);
		
		TextView t=(TextView) findViewById(R.id.textViewActivityPhotoTodayLikesCaption);
		t.setEnabled(false);
		
		t=(TextView) findViewById(R.id.textViewMainActivityLikesForThisMonths);
		t.setEnabled(false);

		t= (TextView) findViewById(R.id.textViewPleaseLoginInMainActivity);
		t.setText(R.string.pleaseLogin);

		TextView tv = (TextView) findViewById(R.id.textViewLikesTodayValue);
		tv.setText("0");
		tv.setEnabled(false);
		tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForToday);
		tv.setText(getResources().getString(R.string.detailedLikes,"0","0"));
		tv.setEnabled(false);
		tv = (TextView) findViewById(R.id.textViewCounterLikeWidhetLikesThisMonthCaption);
		tv.setText("0");
		tv.setEnabled(false);
		tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForThisMonth);
		tv.setText(getResources().getString(R.string.detailedLikes,"0","0"));
		tv.setEnabled(false);
		tv = (TextView) findViewById(R.id.textView4);
		tv.setEnabled(false);
		tv = (TextView) findViewById(R.id.textViewLikesForMostLikedTodayValue);
		tv.setText("0");
		tv.setTextColor(getResources().getColor(R.color.mainActivityTextColor));
		tv.setEnabled(false);
		tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForMostLikedPicture);
		tv.setText(getResources().getString(R.string.detailedLikes,"0","0"));
		tv.setTextColor(getResources().getColor(R.color.mainActivityTextColor));
		tv.setEnabled(false);
		ImageView  imi = (ImageView)findViewById(R.id.imageViewMostLikedTodayInMainActivity);
		imi.setImageResource(R.drawable.no_image_big);
		imi.setEnabled(false);
		imi  = (ImageView)findViewById(R.id.imageViewThumbUpInMainActivity);
		imi.setEnabled(false);
		TextView ptv  = (TextView)findViewById(R.id.textViewMainActivityMostLikedImageDate);
		ptv.setText("");
		ptv.setVisibility(View.GONE);
		ImageView imgView = (ImageView)findViewById(R.id.imageViewMostLikedTodayInMainActivity);
		imgView.setClickable(false);
		ptv = (TextView) findViewById(R.id.textViewMainActivityAsteriscMostLikedImageDateExplication);
		ptv.setVisibility(View.GONE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityAsteriscNotifyProExplication);
		ptv.setVisibility(View.GONE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityAsteriscThisMonthPictures);
		ptv.setVisibility(View.GONE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityLikesForTodayPictureAsterisc);
		ptv.setVisibility(View.GONE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityNotifyPro);
		ptv.setVisibility(View.GONE);
		
		TextView tvr = (TextView) findViewById(R.id.textViewMainActivityRank);
		TextView tvri = (TextView) findViewById(R.id.textViewMainActivityRankValue);
		tvri.setText(getResources().getString(R.string.rankValue,"0","0"));
		TextView tvn = (TextView) findViewById(R.id.textViewMainActivityNextLikes);
		tvn.setText(getResources().getString(R.string.nextLikes,"0","0"));

		tvr.setEnabled(false);
		tvri.setEnabled(false);
		tvn.setEnabled(false);

		isLogout=true;
	}
	
	/**
	 * Only enables views and hides notes; it sets no values, so callers follow it with
	 * setLikeValues or a refresh. Notes are hidden with INVISIBLE here, so they keep their layout
	 * space.
	 */
	private void switchToLiveMode() {
		Button b = (Button) findViewById(R.id.buttonLoginInMainActivity);
		b.setVisibility(View.INVISIBLE);
		b.setClickable(false);
		ImageView im =(ImageView)findViewById(R.id.imageViewRefreshActivity);
		im.setVisibility(View.VISIBLE);
		im.setClickable(true);
		TextView t=(TextView) findViewById(R.id.textViewActivityPhotoTodayLikesCaption);
		t.setEnabled(true);
		t=(TextView) findViewById(R.id.textViewMainActivityLikesForThisMonths);
		t.setEnabled(true);
		TextView tv = (TextView) findViewById(R.id.textViewLikesTodayValue);
		tv.setEnabled(true);
		tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForToday);
		tv.setEnabled(true);
		tv = (TextView) findViewById(R.id.textViewCounterLikeWidhetLikesThisMonthCaption);
		tv.setEnabled(true);
		tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForThisMonth);
		tv.setEnabled(true);
		tv = (TextView) findViewById(R.id.textView4);
		tv.setEnabled(true);
		tv = (TextView) findViewById(R.id.textViewLikesForMostLikedTodayValue);
		tv.setEnabled(true);
		tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForMostLikedPicture);
		tv.setEnabled(true);
		ImageView  imi = (ImageView)findViewById(R.id.imageViewMostLikedTodayInMainActivity);
		imi.setEnabled(true);
		imi  = (ImageView)findViewById(R.id.imageViewThumbUpInMainActivity);
		imi.setEnabled(true);
		t= (TextView) findViewById(R.id.textViewPleaseLoginInMainActivity);
		t.setText(R.string.youAreConnected);
		ImageView imgView = (ImageView)findViewById(R.id.imageViewMostLikedTodayInMainActivity);
		imgView.setClickable(true);
		TextView ptv = (TextView) findViewById(R.id.textViewMainActivityLikesForTodayPictureAsterisc);
		ptv.setVisibility(View.INVISIBLE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityAsteriscMostLikedImageDateExplication);
		ptv.setVisibility(View.INVISIBLE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityAsteriscNotifyProExplication);
		ptv.setVisibility(View.INVISIBLE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityAsteriscThisMonthPictures);
		ptv.setVisibility(View.INVISIBLE);
		ptv= (TextView)findViewById(R.id.textViewMainActivityMostLikedImageDate);
		ptv.setVisibility(View.INVISIBLE);
		ptv = (TextView) findViewById(R.id.textViewMainActivityNotifyPro);
		ptv.setVisibility(View.INVISIBLE);
		
		TextView tvr = (TextView) findViewById(R.id.textViewMainActivityRank);
		TextView tvri = (TextView) findViewById(R.id.textViewMainActivityRankValue);

		tvr.setEnabled(true);
		tvri.setEnabled(true);
		isLogout=false;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	

	
    /**
     * Like refreshFinishOk, it posts to the main-looper handler, here with REFRESH_ERROR.
     */
    @Override
    public void refreshError(String error, Context context, Object giveBack) {
		Log.v(TAG,"Refresh error  called");
		Message completeMessage = handler.obtainMessage(REFRESH_ERROR, error);
		completeMessage.sendToTarget();		
	}

    private void setErrorMessage(String error)
    {
		TextView tv =(TextView) this.findViewById(R.id.textViewError);
		tv.setText(error);
		tv.setTextColor(Color.RED);
		tv.setVisibility(View.VISIBLE);
    }
    
    private void hideErrorMessage()
    {
		TextView tv =(TextView) this.findViewById(R.id.textViewError);
		tv.setVisibility(View.GONE);
    }
    private void hidePleaseInstallWidgetMessage()
    {
		TextView tv =(TextView) this.findViewById(R.id.textViewInstallWidget);
		tv.setVisibility(View.GONE);
    }
    
    private void showPleaseInstallWidgetMessage()
    {
		TextView tv =(TextView) this.findViewById(R.id.textViewInstallWidget);
		tv.setVisibility(View.VISIBLE);
    }
    
    /**
     * The error is stored so that onStart can show it again after the activity restarts; a
     * successful refresh clears it.
     */
    public static void saveSessionError(Context context, String error)
    {
		SharedPreferences sp=context.getSharedPreferences(SESSION_KEY,MODE_PRIVATE);
		Editor ed=sp.edit();
		ed.putString(ERROR_MESSAGE, error);
		ed.commit();
    }
    
    public static void clearSessionError(Context context)
    {
		SharedPreferences sp=context.getSharedPreferences(SESSION_KEY,MODE_PRIVATE);
		Editor ed=sp.edit();
		ed.remove(ERROR_MESSAGE);
		ed.commit();
    }
    
    public static String getSessionError(Context context)
    {
		SharedPreferences sp=context.getSharedPreferences(SESSION_KEY,Context.MODE_PRIVATE);
		return sp.getString(ERROR_MESSAGE,null);
    }
    
	/**
	 * Shows the error, stores it for later starts and closes the progress dialog; the screen keeps
	 * showing whatever it showed before.
	 */
	private void refreshError(String error) {
		
		setErrorMessage(error);
		saveSessionError(this, error);
		if(refreshDialog!= null)
		{
			refreshDialog.dismiss();
		}
	}
	
	


	/**
	 * Shows freshly refreshed data, stores it and notifies listeners.
	 */
	private void refreshInfo(Map<String, FbUserSessionData> result) {
	
		// The stored error is cleared before the new data is shown, and the broadcast goes out
		// only after the data has been written to the file.
		hideErrorMessage();
		clearSessionError(this);
		setResultData(result);
		saveLikeValues(this, result);

		if(this.refreshDialog != null)
		{
			refreshDialog.dismiss();
		}
		Intent refreshIntent = new Intent();
		refreshIntent.setAction(ACTION_DATA_REFRESHED);
		sendBroadcast(refreshIntent);
		
	}
	
	/**
	 * Fills the live views from a result map; a null map resets the detailed, rank and next-likes
	 * texts to zeros.
	 */
	private void setResultData(Map<String, FbUserSessionData> result)
	{
		Log.v(TAG,"Refreshing info...");
		if(result == null)
		{
			TextView tv = (TextView)findViewById(R.id.textViewMainActivityDetailedLikesForToday);
			tv.setText(getResources().getString(R.string.detailedLikes,"0","0"));
			tv.setTextColor(Color.BLACK);
			tv = (TextView)findViewById(R.id.textViewMainActivityDetailedLikesForThisMonth);
			tv.setText(getResources().getString(R.string.detailedLikes,"0","0"));
			tv = (TextView)findViewById(R.id.textViewMainActivityDetailedLikesForMostLikedPicture);
			tv.setText(getResources().getString(R.string.detailedLikes,"0","0"));
			tv = (TextView)findViewById(R.id.textViewMainActivityRankValue);
			tv.setText(getResources().getString(R.string.rankValue,"0","0"));
			tv.setTextColor(Color.BLACK);
			tv = (TextView)findViewById(R.id.textViewMainActivityNextLikes);
			tv.setText(getResources().getString(R.string.nextLikes,"0","0"));
		}
		else
		{
			// Only the entry selected by the test below is shown; any other keys are skipped.
			for(String fbUserId:result.keySet())
			{
				Log.v(TAG, "" + fbUserId + ":");
				FbUserSessionData data = result.get(fbUserId);
				// Matches when the key equals FB_USER_ID, or when FB_USER_ID has length zero and
				// the key is null.
				if (FB_USER_ID.equals(fbUserId) || (FB_USER_ID.length() == 0
						&& fbUserId == null)) {
					Log.v(TAG, "Found refresh data:" + data);
					TextView tv = (TextView) findViewById(R.id.textViewLikesTodayValue);
					// The big number is photo likes plus status likes, and the detailed line shows
					// both parts. For example, 7 photo and 3 status likes show 10, with "7" and
					// "3" below.
					int likesToday = data.getLikesToday().getTotalLikes()
							+ data.getLikesToday().getTotalStatusLikes();
					tv.setText("" + likesToday);
					tv.setTextColor(Color.BLACK);
					tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForToday);
					tv.setText(getResources()
							.getString(R.string.detailedLikes,
									"" + data.getLikesToday().getTotalLikes(),
									"" + data.getLikesToday().getTotalStatusLikes()));
					tv.setTextColor(Color.BLACK);
					if(data.getLikesToday().getTotalStatusLikes() != 0){
						tv.setVisibility(View.VISIBLE);
					}
					tv = (TextView) findViewById(R.id.textViewMainActivityRankValue);
					TextView tvn = (TextView) findViewById(R.id.textViewMainActivityNextLikes);
					
					// A negative position or photo total hides the rank, its caption and the
					// next-likes line.
					if(data.getPosition()>=0 && data.getTotalPhotos()>=0)
					{
						int pos = data.getPosition();
						tv.setText(getResources().getString(R.string.rankValue, pos, data.getTotalPhotos()));
						if(data.getNextLikes() > 0)
						{
							// Likes still needed to move up one place. For example, position 5
							// with getNextLikes 40 and 32 likes on the most liked picture shows 8
							// likes to go for position 4.
							int toGo= data.getNextLikes() - data.getMostLikedToday().getLikes();
							int nextPos = pos-1;
							tvn.setText(getResources().getString(R.string.nextLikes, toGo, nextPos));
							tvn.setVisibility(View.VISIBLE);
						}
						else
						{
							tvn.setVisibility(View.INVISIBLE);
						}
						
					}
					else
					{
						tv.setVisibility(View.INVISIBLE);
						tv = (TextView) findViewById(R.id.textViewMainActivityRank);
						tv.setVisibility(View.INVISIBLE);
						tvn.setVisibility(View.INVISIBLE);
					}
					
					tv = (TextView) findViewById(R.id.textViewMainActivityAsteriscThisMonthPictures);
					TextView pro = (TextView) findViewById(R.id.textViewMainActivityNotifyPro);
					TextView proNotification = (TextView) findViewById(R.id.textViewMainActivityAsteriscNotifyProExplication);
					int likesThisMonth = data.getLikesThisMonth().getTotalLikes() + data.getLikesThisMonth().getTotalStatusLikes();
					
					// Without pro the monthly count is capped on screen. For example, 120 likes
					// this month shows "100", stars in the detailed line and the buy-pro notes; 99
					// shows "99" with its split.
					if (likesThisMonth >= 100 && !UpgradePro.isPro(this,true)) {
						tv.setVisibility(View.VISIBLE);
						pro.setVisibility(View.VISIBLE);
						pro.setText(getResources().getString(R.string.buyProVersion, "100"));
						proNotification.setVisibility(View.VISIBLE);
						tv = (TextView) findViewById(R.id.textViewCounterLikeWidhetLikesThisMonthCaption);
						tv.setText("100");
						tv.setTextColor(Color.BLACK);
						tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForThisMonth);
						tv.setText(getResources().getString(R.string.detailedLikes,"*", "*"));
						tv.setTextColor(Color.BLACK);
					} else {
						tv.setVisibility(View.GONE);
						pro.setVisibility(View.GONE);
						proNotification.setVisibility(View.GONE);
						tv = (TextView) findViewById(R.id.textViewCounterLikeWidhetLikesThisMonthCaption);
						tv.setText("" +	likesThisMonth);
						tv.setTextColor(Color.BLACK);
						tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForThisMonth);
						tv.setText(getResources()
								.getString(R.string.detailedLikes,"" + data.getLikesThisMonth().getTotalLikes(),
										"" + data.getLikesThisMonth().getTotalStatusLikes()));
						tv.setTextColor(Color.BLACK);
					}

					// Shown only when status likes are nonzero; otherwise it keeps whatever
					// visibility it already had.
					tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForThisMonth);
					if(data.getLikesThisMonth().getTotalStatusLikes() != 0){
						tv.setVisibility(View.VISIBLE);
					}
					ImageView iv = (ImageView) findViewById(R.id.imageViewMostLikedTodayInMainActivity);
					if ((data.getMostLikedToday() != null)
							&& (data.getMostLikedToday().getPhoto() != null)) {
						Log.v(TAG, "Refreshing bitmap: " + data.getMostLikedToday().getPhoto().getWidth() 
								+ ":" + data.getMostLikedToday().getPhoto().getHeight());
						Bitmap mostLikedTodayBitmap = data.getMostLikedToday().getPhoto();
						// The picture is drawn with rounded corners, using 10f as the radius
						// argument to CounterLikeWidget.GetCurveImage.
						Bitmap mostLikedBitmapRound = CounterLikeWidget.GetCurveImage(mostLikedTodayBitmap,10f);
						iv.setImageBitmap(mostLikedBitmapRound);
					}
					tv = (TextView) findViewById(R.id.textViewLikesForMostLikedTodayValue);
					if (data.getMostLikedToday() != null) {
						int likes = data.getMostLikedToday().getLikes()
								+ data.getMostLikedToday().getStatusLikes();
						tv.setText("" + likes);
						tv.setTextColor(Color.BLACK);
					}

					tv = (TextView) findViewById(R.id.textViewMainActivityDetailedLikesForMostLikedPicture);
					if (data.getMostLikedToday() != null) {
						tv.setText(getResources().getString(R.string.detailedLikes,"" + data.getMostLikedToday().getLikes(),
												"" + data.getMostLikedToday().getStatusLikes()));
						if(data.getMostLikedToday().getStatusLikes() != 0){
							tv.setVisibility(View.VISIBLE);
						}
					}

					Calendar cal = data.getMostRecentPicture();
					if (cal != null) {
						// Day, month and year are compared separately with today's date. A picture
						// from today hides the asterisk notes; an older one shows them together
						// with its date as "MMM dd".
						if (cal.get(Calendar.DAY_OF_MONTH) == Calendar
								.getInstance().get(Calendar.DAY_OF_MONTH)
								&& cal.get(Calendar.MONTH) == Calendar
										.getInstance().get(Calendar.MONTH)
								&& cal.get(Calendar.YEAR) == Calendar
										.getInstance().get(Calendar.YEAR)) {
							tv = (TextView) findViewById(R.id.textViewMainActivityLikesForTodayPictureAsterisc);
							tv.setVisibility(View.GONE);
							tv = (TextView) findViewById(R.id.textViewMainActivityAsteriscMostLikedImageDateExplication);
							tv.setVisibility(View.GONE);
							tv = (TextView) findViewById(R.id.textViewMainActivityMostLikedImageDate);
							tv.setText("");
							tv.setVisibility(View.INVISIBLE);
						} else {
							tv = (TextView) findViewById(R.id.textViewMainActivityLikesForTodayPictureAsterisc);
							tv.setVisibility(View.VISIBLE);
							tv = (TextView) findViewById(R.id.textViewMainActivityAsteriscMostLikedImageDateExplication);
							tv.setVisibility(View.VISIBLE);
							tv = (TextView) findViewById(R.id.textViewMainActivityMostLikedImageDate);
							tv.setText(getResources().getString(
									R.string.lastDateForPicture,
									new SimpleDateFormat("MMM dd").format(cal
											.getTime())));
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    try {
	    	// Purchase results are handled by mHelper and the method returns. An exception there
	    	// is logged, and the result then goes on to the session as if unhandled.
	    	if (mHelper != null && mHelper.handleActivityResult(requestCode,
	    			resultCode, data)) {
	    		Log.d(TAG, "onActivityResult handled by IABUtil.");
	    		return;
	    	}
	    }
		catch(Exception exc)
		{
			Log.e(TAG,"Exception in handling result from IABUtil: " + exc.getMessage());
		}
	    super.onActivityResult(requestCode, resultCode, data);
	    // The Facebook session gets the result (for example the login dialog's outcome), then the
	    // widget is asked to update using the widgetId read in onCreate.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    Intent intent = new Intent(this, CounterLikeWidget.class);
	    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    int[] ids={widgetId};
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
	    sendBroadcast(intent);
	}

	/**
	 * Makes sure an active session exists, chooses login or live mode from its state, then
	 * attaches statusCallback and restores the error and widget notes.
	 */
	@Override
	public void onStart() {
		Log.v(TAG,"OnStart");
		super.onStart();
		Session session = Session.getActiveSession();
        if(session == null) { 
        	Log.d(TAG,"Session is null");
    		session = new Session(this);
            Session.setActiveSession(session); 
            Log.v(TAG, session.toString() + ":" + session + ":" + 
            		session.isOpened() + ":" + session.isClosed() + ":" + 
            		session.getState().toString());
            // CREATED_TOKEN_LOADED means a cached token was found, so the session reopens without
            // asking; the callback then switches to live mode.
            if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback)); 
            }
            else
            {
            	switchToLoginMode();
            	if(menu !=null)
            	{
            		MenuItem item = menu.findItem(R.id.logout);
            		if(item!= null)
            		{
            			item.setVisible(false);
            		}
            	}
            }
        } 
        else 
        {
        	Log.d(TAG,"Session is not null :" + session.getState() + ":" + session.isOpened());
        	if(session.isOpened())
        	{
        		switchToLiveMode();
        		setLikeValues();
        		if(menu !=null)
            	{
            		MenuItem item = menu.findItem(R.id.logout);
            		if(item!= null)
            		{
            			item.setVisible(true);
            		}
            	}
        		
        	}
        	else
        	{
        		// An existing session that is not open is replaced by a new one, which may find a
        		// cached token in the same way as above.
        		session = new Session(this);
        		Session.setActiveSession(session); 
        		if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
        			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback)); 
        		}
        		else
        		{
        			switchToLoginMode();
        			if(menu !=null)
        			{
        				MenuItem item = menu.findItem(R.id.logout);
        				if(item!= null)
        				{
        					item.setVisible(false);
        				}
        			}
        		}
        	}
        }

	    // Attached to whichever session is now active, so later state changes reach
	    // SessionStatusCallback.
	    Session.getActiveSession().addCallback(statusCallback);
		// Shows the last refresh error stored by saveSessionError, even across restarts, until a
		// successful refresh clears it.
		String message = getSessionError(this);
		if(message != null)
		{
			setErrorMessage(message);
		}
		else
		{
			hideErrorMessage();
		}
		
		if(isWidgetInstalled())
		{
			hidePleaseInstallWidgetMessage();
		}
		else
		{
			showPleaseInstallWidgetMessage();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing service connection; mHelper is null when setup was never started.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	void alert(String message) 
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setMessage(message);
	    bld.setNeutralButton("OK", null);
	    Log.d(TAG, "Showing alert dialog: " + message);
	    bld.create().show();
	}
	
	/**
	 * True hides the main layout and shows the wait screen; false reverses it. Called around the
	 * purchase flow.
	 */
	private void setWaitScreen(boolean set) 
	{
	    findViewById(R.id.mainActivityLinearLayout).setVisibility(!set ? 
	    		View.VISIBLE : View.GONE);
	    findViewById(R.id.screen_wait).setVisibility(set ? 
	    		View.VISIBLE : View.GONE);
	}
    
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        // On failure the error is shown in an alert and the main layout comes back; the pro flag
        // is not changed.
        if (result.isFailure()) {
            complain("Error purchasing: " + result);
            setWaitScreen(false);
            return;
        }

        Log.i(TAG, "Purchase successful.");

        // Only the pro SKU triggers the upgrade: the flag is stored, the upgrade item and the ad
        // are hidden, and " Pro" is added to the title.
        if (purchase.getSku().equals(UpgradePro.COUNTERLIKE_SKU)) {
            // bought upgrade to pro
            Log.i(TAG, "Purchased Pro version");
			UpgradePro.setPro(this);
			MenuItem item = menu.findItem(R.id.upgradePro);
			item.setVisible(false);
			adView = (AdView) this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
			setWaitScreen(false);
            setTitle(getTitle() + " Pro");
        }
	}

	/**
	 * Logs the message and shows it to the user in an alert prefixed with "Error: ".
	 */
	void complain(String message) {
        Log.e(TAG, "Upgrade Pro error: " + message);
        alert("Error: " + message);
    }

   
}
