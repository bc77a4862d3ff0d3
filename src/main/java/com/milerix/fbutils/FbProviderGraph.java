/*
 * Reads photo, status and like data from the Facebook Graph API over plain HttpURLConnection
 * requests, authenticated with the access token of the active Facebook SDK Session. Each Graph
 * request follows the same path: fetch the token, build a URL with the token appended, open the
 * connection (most calls ask for gzip), fall back to the error stream on HTTP failure, and parse
 * the body as a JSON object. A Graph "error" object becomes an Exception carrying a localized
 * message; otherwise "data" is read, and the list calls follow "paging.next" links for further
 * pages. Results come back as a Calendar, a LikeInfo summary, lists of names or like counts, or a
 * Bitmap stored into a TaggedPhoto. All failure texts come from the app's string resources, so
 * every network method needs a Context that holds them.
 */
package com.milerix.fbutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.Session;
import com.milerix.facebookcounterlike.R;
import com.milerix.json.JSONArray;
import com.milerix.json.JSONObject;
import com.milerix.json.JSONTokener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Holds no instance state; each method reads the token again from the active Session, so any
 * instance behaves like any other.
 */
public class FbProviderGraph {
	
	/**
	 * Resolved once at class load: the graph.url system property can replace the host, and the API
	 * path segment is always appended after it, so a property value ending in a slash would
	 * produce a double slash.
	 */
	private static String URL_PREFIX = System.getProperty("graph.url", "https://graph.facebook.com") + "/v2.1";
	private static String TOKEN_PARAMETER_NAME = "access_token";
	private static String TAG = "CounterLike::FBProviderGraph";

	//Hide the access token when an URL is written to the log
	private static String forLog(String api) {
		// Masks every access_token value up to the next '&' or the end of the string, for example
		// ...&access_token=XYZ&limit=5 becomes ...&access_token=***&limit=5; a null URL is passed
		// through as null.
		return api == null ? null : api.replaceAll(TOKEN_PARAMETER_NAME + "=[^&]*", TOKEN_PARAMETER_NAME + "=***");
	}

	//Check if we are connected
	public boolean isConnected() {
		// True only when the SDK has an active session and that session is open; a missing session
		// and a closed one both give false.
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	//Return last date with photo or null if no photo found
	public Calendar getLastDayWithPhoto(Context c, String fbId)
			throws Exception {
		// Asks for a single uploaded photo with only its created_time field and turns that time
		// into a Calendar. An empty data array returns null rather than throwing; every other
		// problem, from a missing token to an unparsable date, is raised as an Exception with a
		// localized message.
		Log.d(TAG,"Getting last day with photo for user "+ fbId);
		String token = getToken();
		// An empty token is treated like a missing one, so no request is sent without a token.
		if (token == null || token.length() == 0 ) {
			Log.e(TAG,"Request to get id without token");
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FP41");
			throw new Exception(err);
		}

		// A null or empty id falls back to the Graph alias me, the session's own user.
		if (fbId == null || fbId.length() == 0 ) {
			fbId = "me";
		}

		// limit=1 keeps the page to one entry; only data[0] is read further down.
		String api = URL_PREFIX + "/" + fbId + "/photos/uploaded?fields=created_time&limit=1";

		api = api + "&" + TOKEN_PARAMETER_NAME + "=" + token;
		Log.d(TAG, "API is :" + forLog(api));
		URL url = new URL(api);
		HttpURLConnection con;
		try {
			con = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			Log.d(TAG,"Could not open connection to "+forLog(api)+":"+e.getMessage());
			String err = c.getResources().getString(R.string.comm_error,
					"FP42");
			throw new Exception(err);
		}

		// Asks for a compressed body; the Content-Encoding check below decides whether to unwrap
		// it, since the server may still answer uncompressed.
		con.setRequestProperty("Accept-Encoding", "gzip");
		Log.d(TAG,"Connection opened to " + forLog(api));
		InputStream in = null;
		// On an HTTP error status getInputStream throws, but Graph still sends a JSON error body;
		// reading the error stream instead lets the error branch below report the server's own
		// message.
		try {
			in = con.getInputStream();
		} catch (Exception e1) {
			try {
				in = con.getErrorStream();
				// No error body either: rethrow the original failure into the inner catch, which
				// maps connection-refused and unknown-host failures to comm_error and everything
				// else to unexpected_conn_error.
				if (in == null) throw e1;
			} catch (Exception e3) {
				if (e1 instanceof ConnectException
						|| e1 instanceof UnknownHostException) {
					String err = c.getResources().getString(
							R.string.comm_error, e1.getMessage());
					throw new Exception(err);
				} else {
					Log.e(TAG,"Could not create input stream from connection to "+forLog(api)+":"
							+ e1.getMessage());
					String err = c.getResources().getString(
							R.string.unexpected_conn_error, "FP43:" + e1.getMessage());
					throw new Exception(err);
				}
			}
		}
		
		// getContentLength gives -1 when the server sends no length, which is common for
		// compressed or chunked replies.
		Log.d(TAG,"Length is :" + con.getContentEncoding() + ":" + con.getContentLength());

		InputStreamReader reader = null;
		// Only an exact "gzip" Content-Encoding is unwrapped; any other or missing value is read
		// as it is.
		if ( "gzip".equals(con.getContentEncoding()) ) {
			reader = new InputStreamReader(new GZIPInputStream(in));
		}
		else {
			reader = new InputStreamReader(in);
		}

		JSONTokener tokener = new JSONTokener(reader);
		JSONObject root;
		try {
			// The cast expects a top-level object; an array or a bare value fails here and is
			// reported the same way as a parse error.
			root = (JSONObject) tokener.nextValue();
		} catch (Exception e1) {
			Log.e(TAG,"Could not parse JSON from connection to "+forLog(api)+":"+e1.getMessage());
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FP44:" + e1.getMessage());
			throw new Exception(err);
		}

		// Graph errors carry message, type and code; all three are read as strings for the log,
		// and only the message reaches the user.
		if (root.has("error")) {
			// Nice, we have an error!
			JSONObject error = root.getJSONObject("error");
			if (error != null) {
				String error_message = error.getString("message");
				String error_type = error.getString("type");
				String error_code = error.getString("code");
				Log.i(TAG,"Error received from Facebook: " + error_message + ":"
						+ error_type + ":" + error_code);

				String err = c.getResources().getString(
						R.string.facebook_error, error_message);
				throw new Exception(err);
			}
		}

		// A reply with neither error nor data is treated as malformed.
		if (!root.has("data")) {
			Log.e(TAG,"No data received from Facebook");
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FP45");
			throw new Exception(err);
		}

		JSONArray photos = root.getJSONArray("data");
		Calendar retValue = null;
		// No photos at all: the result stays null.
		if (photos.length() == 0 ) {
			retValue = null;
		}
		else
		{
			JSONObject currentPhoto = photos.getJSONObject(0);
			if ( !currentPhoto.has("created_time")) {
				Log.e(TAG,"No created_time found");
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FP46");
				throw new Exception(err);						
			}
			String dateStr = currentPhoto.getString("created_time");
			long theDate;
			try {
				// A new formatter is built for each parse, which avoids sharing a
				// SimpleDateFormat; the Z letter reads offsets such as +0000, as in
				// 2014-03-05T10:20:30+0000.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ssZ");
				Date rDate = formatter.parse(dateStr);
				theDate = rDate.getTime();
			} catch (Exception e) {
				Log.e(TAG,"Exception while parsing the received created_date :"+dateStr);
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FP45.1");
				throw new Exception(err);						
			}
			// The Calendar uses the device's default time zone; only the instant comes from the
			// server.
			retValue = Calendar.getInstance();
			retValue.setTimeInMillis(theDate);
			Log.d(TAG,"Returning calendar "+retValue.getTime());
		}
		
		return retValue;
	}

	/**
	 * Returns null when no session is active; every caller treats null and empty the same way.
	 */
	private String getToken() {
		Session session = Session.getActiveSession();
		if (session == null) {
			return null;
		}
		return session.getAccessToken();
	}

	public LikeInfo getTotalLikesBetween(Context c,String fbId, Calendar start,
			Calendar finish,boolean withStatusInfo) throws Exception {
		// Collects like counts for uploaded photos, and optionally for statuses, whose time falls
		// in [start, finish), then joins them into a LikeInfo with total photo likes, likes of
		// statuses posted within five seconds of a photo, and the most liked photo. finish may be
		// null for no upper bound; start is used at once and must not be null.
		Log.d(TAG,"Getting likes from: " + start.getTime() + " with status info "+withStatusInfo);
		String token = getToken();
		if (token == null || token.length() == 0 ) {
			Log.e(TAG,"Request to get id without token:"+token+":");
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FP5");
			throw new Exception(err);
		}

		if (fbId == null || fbId.length() == 0 ) {
			fbId = "me";
		}
		
		// The page size scales with the span from start until now, not until finish. Whole days
		// are truncated: a start 50 hours ago gives days=2 and limit=(2+1)*5=15.
		Calendar now = Calendar.getInstance();
		long timediff = now.getTimeInMillis() - start.getTimeInMillis();
		long days = timediff /1000/60/60/24;
		
		int limit = (int) (days+1)*5;

		// Each photo comes with its created_time and with likes cut to one entry plus a summary,
		// so total_count arrives without listing every liker.
		String api = URL_PREFIX + "/" + fbId + "/photos/uploaded?fields=created_time,likes.limit(1).fields(id).summary(true)&limit="+limit;

		api = api + "&" + TOKEN_PARAMETER_NAME + "=" + token;
		Log.d(TAG, "API is :" + forLog(api));
		
		// Becomes true again only when a page ends with a paging.next link; an empty page or a
		// photo older than start ends the loop sooner.
		boolean continueProcessing = true;
		
		//Map Photo_id -> Likes
		Map<String,Integer> photosAndLikes = new HashMap<String,Integer>();
		//Map photo_Id -> Date
		Map<String,Long> photoDates = new HashMap<String,Long>();
		//Map Date-> photo_Id
		Map<Long,String> dateToPhoto = new HashMap<Long,String>();
		
		//Map status_id -> Likes
		Map<String,Integer> statusAndLikes = new HashMap<String,Integer>();
		//Map status_id -> Date
		Map<String,Long> statusDates = new HashMap<String,Long>();
		//Map Date -> status_Id
		Map<Long,String> dateToStatus = new HashMap<Long,String>();
		
		// Each pass fetches one page from api, which after the first pass holds the full next URL
		// sent by Graph, with the token already inside.
		while ( continueProcessing ) {
			// Cleared at the top of every pass so that a page without a next link is the last one.
			continueProcessing = false;
			URL url = new URL(api);
			HttpURLConnection con;
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (Exception e) {
				Log.d(TAG,"Could not open connection to "+forLog(api)+":"+e.getMessage());
				String err = c.getResources().getString(R.string.comm_error,
						"FP6");
				throw new Exception(err);
			}

			con.setRequestProperty("Accept-Encoding", "gzip");
			Log.d(TAG,"Connection opened to " + forLog(api));
			InputStream in = null;
			try {
				in = con.getInputStream();
			} catch (Exception e1) {
				try {
					in = con.getErrorStream();
					if (in == null) throw e1;
				} catch (Exception e3) {
					if (e1 instanceof ConnectException
							|| e1 instanceof UnknownHostException) {
						String err = c.getResources().getString(
								R.string.comm_error, e1.getMessage());
						throw new Exception(err);
					} else {
						Log.e(TAG,"Could not create input stream from connection to "+forLog(api)+":"
								+ e1.getMessage());
						String err = c.getResources().getString(
								R.string.unexpected_conn_error, "FP6:" + e1.getMessage());
						throw new Exception(err);
					}
				}
			}

	        InputStreamReader reader = null;
			if ( "gzip".equals(con.getContentEncoding()) ) {
		          reader = new InputStreamReader(new GZIPInputStream(in));
			}
			else {
				reader = new InputStreamReader(in);
			}

			
			JSONTokener tokener = new JSONTokener(reader);
			JSONObject root;
			try {
				root = (JSONObject) tokener.nextValue();
			} catch (Exception e1) {
				Log.e(TAG,"Could not parse JSON from connection to "+forLog(api)+":"+e1.getMessage());
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FP7:" + e1.getMessage());
				throw new Exception(err);
			}

			if (root.has("error")) {
				// Nice, we have an error!
				JSONObject error = root.getJSONObject("error");
				if (error != null) {
					String error_message = error.getString("message");
					String error_type = error.getString("type");
					String error_code = error.getString("code");
					Log.i(TAG,"Error received from Facebook: " + error_message + ":"
							+ error_type + ":" + error_code);

					String err = c.getResources().getString(
							R.string.facebook_error, error_message);
					throw new Exception(err);
				}
			}
			
			if (!root.has("data")) {
				Log.e(TAG,"No data received from Facebook");
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FPG8");
				throw new Exception(err);
			}

			JSONArray photos = root.getJSONArray("data");
			// An empty page ends photo collection even if it carried a paging link.
			if (photos.length() == 0 ) {
				// Terminate. We are probably finished with all the photos				
				break;
			}
			else
			{
				//Process each of the photos in this page
				boolean reachedLimit = false;
				for ( int currentPhotoIdx = 0 ; currentPhotoIdx < photos.length() ; currentPhotoIdx++) {
					JSONObject currentPhoto = photos.getJSONObject(currentPhotoIdx);

					if ( !currentPhoto.has("created_time")) {
						Log.e(TAG,"No created_time found");
						String err = c.getResources().getString(
								R.string.unexpected_conn_error, "FPG9");
						throw new Exception(err);						
					}
					String dateStr = currentPhoto.getString("created_time");
					long theDate;
					try {
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ssZ");
						Date rDate = formatter.parse(dateStr);
						theDate = rDate.getTime();
					} catch (Exception e) {
						Log.e(TAG,"Exception while parsing the received created_date :"+dateStr);
						String err = c.getResources().getString(
								R.string.unexpected_conn_error, "FPG10");
						throw new Exception(err);						
					}
					
					// finish is exclusive and start inclusive: a photo exactly at finish is
					// skipped, one exactly at start is kept.
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(theDate);
					//Check if we are beyond the end date					
					if ( finish != null && ( date.getTimeInMillis() >= finish.getTimeInMillis() ) ) {
						//Too new, we have to skip it
						continue;
					}

					// The first photo older than start stops the whole photo scan, including the
					// rest of this page and every later page, so the code relies on pages arriving
					// newest first.
					if (date.getTimeInMillis() < start.getTimeInMillis()) {
						//It's before of limit, break
						reachedLimit = true;
						break;
					}
					
					//Get likes
					if ( !currentPhoto.has("id")) {
						Log.e(TAG,"No id found found");
						String err = c.getResources().getString(
								R.string.unexpected_conn_error, "FPG11");
						throw new Exception(err);						
					}
					String id = currentPhoto.getString("id");
					
					if ( !currentPhoto.has("likes")) {
						Log.e(TAG,"No likes found");
						String err = c.getResources().getString(
								R.string.unexpected_conn_error, "FPG12.1");
						throw new Exception(err);						
					}
					JSONObject theLikes = currentPhoto.getJSONObject("likes");
					
					// summary.total_count is the full like count, unlike the likes list itself,
					// which the request limits to one entry.
					JSONObject theSummary = theLikes.getJSONObject("summary"); 
					// A photo id seen again on a later page keeps its last count and date.
					photosAndLikes.put(id,theSummary.getInt("total_count"));
					photoDates.put(id, date.getTimeInMillis());
					dateToPhoto.put(date.getTimeInMillis(), id);
				}
				
				if ( reachedLimit ) {
					//Too old, limit reached
					break;
				}
				
				//Check if there are more results
				JSONObject nextJson = root.has("paging") ? root.getJSONObject("paging") : null;
				// On the last page paging is missing or has no next; either way the loop ends
				// after this page.
				if ( nextJson != null && nextJson.has("next")) {
					//Ha, there are more!
					api = nextJson.getString("next");
					Log.d(TAG,"Got next page :"+forLog(api));
					continueProcessing = true;
				}
			}
		}

		// Statuses are fetched only on request; without them no photo gets a status and
		// totalStatusLikes stays 0.
		if ( withStatusInfo ) {
			Log.d(TAG,"Now retrieving statuses");
			//Now retrieve statuses
			limit = (int) (days+1)*3;

			// Statuses are dated by updated_time, so the same [start, finish) window is applied to
			// their last update.
			api = URL_PREFIX + "/" + fbId + "/statuses?fields=updated_time,likes.limit(1).fields(id).summary(true)&limit="+limit;

			api = api + "&" + TOKEN_PARAMETER_NAME + "=" + token;
			Log.d(TAG, "API is :" + forLog(api));
			
			// Re-armed for the status loop; api now holds the status URL, not the last photo page
			// link.
			continueProcessing = true;
			while ( continueProcessing ) {
				continueProcessing = false;
				URL url = new URL(api);
				HttpURLConnection con;
				try {
					con = (HttpURLConnection) url.openConnection();
				} catch (Exception e) {
					Log.d(TAG,"Could not open connection to "+forLog(api)+":"+e.getMessage());
					String err = c.getResources().getString(R.string.comm_error,
							"FP6");
					throw new Exception(err);
				}

				con.setRequestProperty("Accept-Encoding", "gzip");
				Log.d(TAG,"Connection opened to " + forLog(api));
				InputStream in = null;
				try {
					in = con.getInputStream();
				} catch (Exception e1) {
					try {
						in = con.getErrorStream();
						if (in == null) throw e1;
					} catch (Exception e3) {
						if (e1 instanceof ConnectException
								|| e1 instanceof UnknownHostException) {
							String err = c.getResources().getString(
									R.string.comm_error, e1.getMessage());
							throw new Exception(err);
						} else {
							Log.e(TAG,"Could not create input stream from connection to "+forLog(api)+":"
									+ e1.getMessage());
							String err = c.getResources().getString(
									R.string.unexpected_conn_error, "FPG13:" + e1.getMessage());
							throw new Exception(err);
						}
					}
				}

				Log.d(TAG,"Length is :" + con.getContentEncoding() + ":" + con.getContentLength());

				InputStreamReader reader = null;
				if ( "gzip".equals(con.getContentEncoding()) ) {
					Log.e(TAG, "Read GZIP");
			          reader = new InputStreamReader(new GZIPInputStream(in));
				}
				else {
					reader = new InputStreamReader(in);
				}
		         
				Log.d(TAG, "Opened reader");
				
				JSONTokener tokener = new JSONTokener(reader);
				JSONObject root;
				try {
					root = (JSONObject) tokener.nextValue();
				} catch (Exception e1) {
					Log.e(TAG,"Could not parse JSON from connection to "+forLog(api)+":"+e1.getMessage());
					String err = c.getResources().getString(
							R.string.unexpected_conn_error, "FPG14:" + e1.getMessage());
					throw new Exception(err);
				}

				Log.d(TAG, "Reader opened");
				
				if (root.has("error")) {
					// Nice, we have an error!
					JSONObject error = root.getJSONObject("error");
					if (error != null) {
						String error_message = error.getString("message");
						String error_type = error.getString("type");
						String error_code = error.getString("code");
						Log.i(TAG,"Error received from Facebook: " + error_message + ":"
								+ error_type + ":" + error_code);

						String err = c.getResources().getString(
								R.string.facebook_error, error_message);
						throw new Exception(err);
					}
				}
				
				if ( !root.has("data")) {
					Log.e(TAG,"No data received from Facebook");
					String err = c.getResources().getString(
							R.string.unexpected_conn_error, "FPG15");
					throw new Exception(err);						
				}
				
				Log.d(TAG, "Object has data");
				JSONArray statuses = root.getJSONArray("data");
				if (statuses.length() == 0 ) {
					// Terminate. We are probably finished with all the statuses				
					break;
				}
				else
				{
					//Process each of the statuses in this page
					boolean reachedLimit = false;
					for ( int currentStatusIdx = 0 ; currentStatusIdx < statuses.length() ; currentStatusIdx++) {
						JSONObject currentStatus = statuses.getJSONObject(currentStatusIdx);
	
						if ( !currentStatus.has("updated_time")) {
							Log.e(TAG,"No created_time found");
							String err = c.getResources().getString(
									R.string.unexpected_conn_error, "FPG16");
							throw new Exception(err);								
						}
						String dateStr = currentStatus.getString("updated_time");
						long theDate;
						try {
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd'T'HH:mm:ssZ");
							Date rDate = formatter.parse(dateStr);
							theDate = rDate.getTime();
						} catch (Exception e) {
							Log.e(TAG,"Exception while parsing the received updated_time :"+dateStr);
							String err = c.getResources().getString(
									R.string.unexpected_conn_error, "FPG17");
							throw new Exception(err);
						}
						
						Calendar date = Calendar.getInstance();
						date.setTimeInMillis(theDate);
						//Check if we are beyond the end date					
						if ( finish != null && ( date.getTimeInMillis() >= finish.getTimeInMillis() ) ) {
							//Too new, we have to skip it
							continue;
						}

						// As with photos, the first status older than start stops the status scan
						// entirely.
						if (date.getTimeInMillis() < start.getTimeInMillis()) {
							//It's before of limit, break
							reachedLimit = true;
							break;
						}
						
						//Get likes
						if ( !currentStatus.has("id")) {
							Log.e(TAG,"No id found found");
							String err = c.getResources().getString(
									R.string.unexpected_conn_error, "FPG18");
							throw new Exception(err);
						}
						String id = currentStatus.getString("id");
						
						if ( !currentStatus.has("likes")) {
							Log.e(TAG,"No likes found");
							String err = c.getResources().getString(
									R.string.unexpected_conn_error, "FPG19");
							throw new Exception(err);
						}
						JSONObject theLikes = currentStatus.getJSONObject("likes");
						
						JSONObject theSummary = theLikes.getJSONObject("summary"); 
						statusAndLikes.put(id,theSummary.getInt("total_count"));
						statusDates.put(id, date.getTimeInMillis());
						// Keyed by millisecond: two statuses with the same timestamp leave only
						// the one read last here, so only that one can be linked to a photo.
						dateToStatus.put(date.getTimeInMillis(), id);
					}
					
					if ( reachedLimit ) {
						//Too old, limit reached
						break;
					}
					
					//Check if there are more results
					JSONObject nextJson = root.has("paging") ? root.getJSONObject("paging") : null;
					if ( nextJson != null && nextJson.has("next")) {
						//Ha, there are more!
						api = nextJson.getString("next");
						Log.d(TAG,"Got next page :"+forLog(api));
						continueProcessing = true;
					}
				}
			}
		}

		// Now join data to return LikeInfo
		LikeInfo retValue = new LikeInfo();
		
		// maxLikes starts at -1 so that a photo with zero likes can still become the most liked;
		// with no photos it stays -1 and idMostLiked stays null.
		int totalLikes = 0;
		int totalStatusLikes = 0;
		int maxLikes = -1;
		// Remembers statuses already counted, so a status lying near two photos adds its likes
		// only once.
		List<String> statusIdsProcessed = new ArrayList<String>();
		// Photo id to linked status id; when several statuses fall inside a photo's window, the
		// last one met in HashMap order is kept.
		Map<String,String> statusPerPhoto = new HashMap<String,String>();
		String idMostLiked = null;
		// Photos are visited in HashMap order and the test below is strictly greater, so among
		// photos tied on the top count the winner is whichever comes first in that order.
		for(String currentPhotoId:photosAndLikes.keySet()) {

			int likes = photosAndLikes.get(currentPhotoId);
			totalLikes+=likes;
			if ( likes > maxLikes) {
				maxLikes = likes;
				idMostLiked = currentPhotoId;
			}
			
			long theDate = photoDates.get(currentPhotoId);
			
			for(Long currentStatusDate:dateToStatus.keySet()) {
				// A status within 5000 ms on either side of the photo is linked: a photo at
				// 10:00:00.000 matches a status at 10:00:04.999, but not one at 10:00:05.000.
				if ( Math.abs(theDate - currentStatusDate) < 5000 ) {
					//Ok, attach it
					String theStatus = dateToStatus.get(currentStatusDate);
					statusPerPhoto.put(currentPhotoId, theStatus);
					int statusLikes = statusAndLikes.get(theStatus);
					if ( !statusIdsProcessed.contains(theStatus)) {
						//Add sum of likes. Don't count two photos that point to the same status, otherwise
						//we would be double counting
						statusIdsProcessed.add(theStatus);
						totalStatusLikes+=statusLikes;
					}
				}
				
			}
			

			
		}
		// Status likes are summed only over linked statuses; statuses near no photo add nothing.
		retValue.setTotalLikes(totalLikes);
		retValue.setTotalStatusLikes(totalStatusLikes);

		
		
		// The most liked photo carries only its id and counts here; its image can be loaded
		// afterwards with retrieveBitmap.
		TaggedPhoto mostLiked = new TaggedPhoto();
		mostLiked.setLikes(maxLikes);
		mostLiked.setFbId(idMostLiked);
		// Photo ids are never null keys, so with no photos this lookup of a null id is false and
		// no status likes are set.
		if ( statusPerPhoto.containsKey(idMostLiked)  ) {
			//Get status
			String theStatus = statusPerPhoto.get(idMostLiked);
			if ( statusAndLikes.containsKey(theStatus)) {
				mostLiked.setStatusLikes(statusAndLikes.get(theStatus));
			}
		}
		retValue.setMostLiked(mostLiked);
		return retValue;
	}
	
	private Map<Map<Integer,Integer>,String> getPhotoImages(Context c, String fbId) throws Exception {
		// Returns the renditions Graph lists under images for the given object id, each keyed by a
		// one-entry map of width to height and valued by its source URL. Unlike the other calls,
		// an empty id is not replaced by me, and no paging is followed.
		Log.d(TAG,"Getting photo image for photo :"+fbId);
		Map<Map<Integer,Integer>,String> retValue = new HashMap<Map<Integer,Integer>,String>();
		String token = getToken();
		if (token == null || token.length() == 0 ) {
			Log.e(TAG,"Request to get id without token:"+token+":");
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FPG20");
			throw new Exception(err);
		}
		
		// fields=images already opens the query string, so the token is joined with &.
		String api = URL_PREFIX + "/" + fbId + "?fields=images";

		api = api + "&" + TOKEN_PARAMETER_NAME + "=" + token;
		Log.d(TAG, "API is :" + forLog(api));
		
		URL url = new URL(api);
		HttpURLConnection con;
		try {
			con = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			Log.d(TAG,"Could not open connection to "+forLog(api)+":"+e.getMessage());
			String err = c.getResources().getString(R.string.comm_error,
					"FPG21");
			throw new Exception(err);
		}

		con.setRequestProperty("Accept-Encoding", "gzip");
		Log.d(TAG,"Connection opened to " + forLog(api));
		InputStream in = null;
		try {
			in = con.getInputStream();
		} catch (Exception e1) {
			try {
				in = con.getErrorStream();
				if (in == null) throw e1;
			} catch (Exception e3) {
				if (e1 instanceof ConnectException
						|| e1 instanceof UnknownHostException) {
					String err = c.getResources().getString(
							R.string.comm_error, e1.getMessage());
					throw new Exception(err);
				} else {
					Log.e(TAG,"Could not create input stream from connection to "+forLog(api)+":"
							+ e1.getMessage());
					String err = c.getResources().getString(
							R.string.unexpected_conn_error, "FPG22:" + e1.getMessage());
					throw new Exception(err);
				}
			}
		}

        InputStreamReader reader = null;
		if ( "gzip".equals(con.getContentEncoding()) ) {
	          reader = new InputStreamReader(new GZIPInputStream(in));
		}
		else {
			reader = new InputStreamReader(in);
		}
         
		
		JSONTokener tokener = new JSONTokener(reader);
		JSONObject root;
		try {
			root = (JSONObject) tokener.nextValue();
		} catch (Exception e1) {
			Log.e(TAG,"Could not parse JSON from connection to "+forLog(api)+":"+e1.getMessage());
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FPG23:" + e1.getMessage());
			throw new Exception(err);
		}

		if (root.has("error")) {
			// Nice, we have an error!
			JSONObject error = root.getJSONObject("error");
			if (error != null) {
				String error_message = error.getString("message");
				String error_type = error.getString("type");
				String error_code = error.getString("code");
				Log.i(TAG,"Error received from Facebook: " + error_message + ":"
						+ error_type + ":" + error_code);

				String err = c.getResources().getString(
						R.string.facebook_error, error_message);
				throw new Exception(err);
			}
		}
		
		// A reply without an images array is treated as malformed rather than as an empty result.
		if (!root.has("images")) {
			Log.e(TAG,"No images received from Facebook");
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FPG24");
			throw new Exception(err);
		}

		JSONArray images = root.getJSONArray("images");
		
		for ( int currentImageIdx = 0 ; currentImageIdx < images.length() ; currentImageIdx++) {
			JSONObject currentImage = images.getJSONObject(currentImageIdx);
			
			int height = currentImage.getInt("height");
			int width = currentImage.getInt("width");
			String source = currentImage.getString("source");
			// Maps compare by content, so two renditions with the same width and height share one
			// key and the source read later replaces the earlier one.
			Map<Integer,Integer> s = new HashMap<Integer,Integer>();
			s.put(width, height);
			retValue.put(s,source);
		}
		
		return retValue;
		
		
	}
	
	public void retrieveBitmap(Context c, String fbId, TaggedPhoto photo ) throws Exception {

		// Picks from getPhotoImages the rendition whose longer side is the largest not above 480
		// pixels, downloads it and stores the decoded Bitmap in photo. The lookup uses
		// photo.getFbId(), so photo must already carry its Graph id.
		Log.d(TAG,"Retrieving bitmap for photo :"+ photo.getFbId());
		// Upper bound in pixels for the longer side of the chosen rendition.
		int requiredSize = 480;
		int currentMax = 0;
		//Now retrieve max size image
		Map<Map<Integer,Integer>,String> source = getPhotoImages(c, photo.getFbId());
		Bitmap theImage = null;
		String imageURL = null;
		int selectedHeight = 0;
		int selectedWidth = 0;
		for ( Map<Integer,Integer> currentSize:source.keySet() ) {
			for ( Integer currentWidth:currentSize.keySet() ) {
				// Landscape images are measured by width, portrait and square ones by height; an
				// image wins when that side beats currentMax without going over 480. For 960x720,
				// 480x360 and 320x240, the first is too wide, the second sets currentMax to 480
				// and the third is not larger, so 480x360 is chosen whatever the map order.
				Integer currentHeight = currentSize.get(currentWidth);
				
				//If wider do not care about height
				if ( currentWidth > currentHeight && currentWidth > currentMax && currentWidth <= requiredSize ) {
					currentMax = currentWidth;
					selectedWidth = currentWidth;
					selectedHeight = currentHeight;
					imageURL = source.get(currentSize);
				}
				else {
					//Check height
					if ( currentWidth <= currentHeight && currentHeight > currentMax && currentHeight<= requiredSize ) {
						//Take this one, less than max size and longer than the one one selected.
						currentMax = currentHeight;
						selectedWidth = currentWidth;
						selectedHeight = currentHeight;
						imageURL = source.get(currentSize);
					}
				}
			}
		}	
		Log.d(TAG,"Retrieved photo of size :"+selectedWidth+":"+selectedHeight+":"+imageURL);
		
		try {
			// If no rendition fits, imageURL is still null and building the URL throws, landing in
			// the catch below like any download or decode failure.
			theImage = BitmapFactory.decodeStream((InputStream)new URL(imageURL).getContent());
			photo.setPhoto(theImage);
		} catch (Exception e) {
			Log.e(TAG, "Could not get photo from :"+imageURL+". Error was: "+e.getMessage());
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FP80");
			throw new Exception(err);			
		}

		
		
	}
	
	public List<String> getLikesFrom(Context c,String fbId) throws Exception {
		// Gathers the name of every entry in the object's likes edge, following paging.next until
		// no link remains. Unlike the photo calls it sends no gzip request and applies no me
		// default, and an empty page alone does not stop the loop; only a missing next link does.
		Log.d(TAG,"Getting likes from for object :" + fbId);
		List<String> retValue = new ArrayList<String>();
		String token = getToken();
		if (token == null || token.length() == 0 ) {
			Log.e(TAG,"Request to get id without token");
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FP81");
			throw new Exception(err);
		}

		String api = URL_PREFIX + "/" + fbId + "/likes";
		// With no other query parameters, the token opens the query string with a question mark.
		api = api + "?" + TOKEN_PARAMETER_NAME + "=" + token;
		Log.d(TAG, "API is :" + forLog(api));
		
		boolean continueProcessing = true;
		while ( continueProcessing ) {
			continueProcessing = false;
			URL url = new URL(api);
			HttpURLConnection con;
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (Exception e) {
				Log.d(TAG,"Could not open connection to "+forLog(api)+":"+e.getMessage());
				String err = c.getResources().getString(R.string.comm_error,
						"FP82");
				throw new Exception(err);
			}

			Log.d(TAG,"Connection opened to " + forLog(api));
			InputStream in = null;
			try {
				in = con.getInputStream();
			} catch (Exception e1) {
				// Any stream failure here, connection and unknown-host errors included, is
				// reported as unexpected_conn_error, and it is logged before the error stream is
				// tried.
				Log.e(TAG,"Could not create input stream from connection to "+forLog(api)+":"
						+ e1.getMessage());
				try {
					in = con.getErrorStream();
					if (in == null) throw e1;
				} catch (Exception e3) {
					String err = c.getResources().getString(
							R.string.unexpected_conn_error, "FP83:" + e1.getMessage());
					throw new Exception(err);
				}
			}

			// Read as plain text only; gzip was never requested, so nothing is unwrapped.
			InputStreamReader reader = new InputStreamReader(in);
			JSONTokener tokener = new JSONTokener(reader);
			JSONObject root;
			try {
				root = (JSONObject) tokener.nextValue();
			} catch (Exception e1) {
				Log.e(TAG,"Could not parse JSON from connection to "+forLog(api)+":"+e1.getMessage());
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FP84:" + e1.getMessage());
				throw new Exception(err);
			}

			if (root.has("error")) {
				// Nice, we have an error!
				JSONObject error = root.getJSONObject("error");
				if (error != null) {
					String error_message = error.getString("message");
					String error_type = error.getString("type");
					String error_code = error.getString("code");
					Log.i(TAG,"Error received from Facebook: " + error_message + ":"
							+ error_type + ":" + error_code);

					String err = c.getResources().getString(
							R.string.facebook_error, error_message);
					throw new Exception(err);
				}
			}

			if (!root.has("data")) {
				Log.e(TAG,"No data received from Facebook");
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FP85");
				throw new Exception(err);
			}

			JSONArray photos = root.getJSONArray("data");
			for ( int currentPhotoIdx = 0 ; currentPhotoIdx < photos.length() ; currentPhotoIdx++) {
				
				JSONObject currentPhoto = photos.getJSONObject(currentPhotoIdx);
				// Every entry must carry a name; one without it aborts the whole call and drops
				// the names gathered so far.
				if ( !currentPhoto.has("name")) {
					Log.e(TAG,"No name found");
					String err = c.getResources().getString(
							R.string.unexpected_conn_error, "FP86");
					throw new Exception(err);						
				}
				String name = currentPhoto.getString("name");
				retValue.add(name);
				
			}
			
			//Check if there are more results
			JSONObject nextJson = root.has("paging") ? root.getJSONObject("paging") : null;
			if ( nextJson != null && nextJson.has("next")) {
				//Ha, there are more!
				api = nextJson.getString("next");
				Log.d(TAG,"Got next page :"+forLog(api));
				continueProcessing = true;
			}
		}
		Log.d(TAG, "Got a total of "+retValue.size()+" users ");
		return retValue;
	}

	public List<Integer> getAllPhotoLikes(Context c, String fbId ) throws Exception {
		// Returns the like total of every uploaded photo, in the order Graph lists them across all
		// pages, with no date filter. Stops on an empty page or when no paging.next link is left.
		Log.d(TAG,"Getting all photo likes from");
		List<Integer> retValue = new ArrayList<Integer>();
		String token = getToken();
		if (token == null || token.length() == 0 ) {
			Log.e(TAG,"Request to get id without token:"+token+":");
			String err = c.getResources().getString(
					R.string.unexpected_conn_error, "FP87");
			throw new Exception(err);
		}

		if (fbId == null || fbId.length() == 0 ) {
			fbId = "me";
		}
		
		// No limit parameter is sent, so the page size is left to the server.
		String api = URL_PREFIX + "/" + fbId + "/photos/uploaded?fields=likes.limit(1).fields(id).summary(true)";

		api = api + "&" + TOKEN_PARAMETER_NAME + "=" + token;
		Log.d(TAG, "API is :" + forLog(api));
		
		boolean continueProcessing = true;
		while ( continueProcessing ) {
			continueProcessing = false;
			URL url = new URL(api);
			HttpURLConnection con;
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (Exception e) {
				Log.d(TAG,"Could not open connection to "+forLog(api)+":"+e.getMessage());
				String err = c.getResources().getString(R.string.comm_error,
						"FP88");
				throw new Exception(err);
			}

			con.setRequestProperty("Accept-Encoding", "gzip");
			Log.d(TAG,"Connection opened to " + forLog(api));
			InputStream in = null;
			try {
				in = con.getInputStream();
			} catch (Exception e1) {
				try {
					in = con.getErrorStream();
					if (in == null) throw e1;
				} catch (Exception e3) {
					if (e1 instanceof ConnectException
							|| e1 instanceof UnknownHostException) {
						String err = c.getResources().getString(
								R.string.comm_error, e1.getMessage());
						throw new Exception(err);
					} else {
						Log.e(TAG,"Could not create input stream from connection to "+forLog(api)+":"
								+ e1.getMessage());
						String err = c.getResources().getString(
								R.string.unexpected_conn_error, "FP89:" + e1.getMessage());
						throw new Exception(err);
					}
				}
			}

	        InputStreamReader reader = null;
			if ( "gzip".equals(con.getContentEncoding()) ) {
		          reader = new InputStreamReader(new GZIPInputStream(in));
			}
			else {
				reader = new InputStreamReader(in);
			}
	         			
			JSONTokener tokener = new JSONTokener(reader);
			JSONObject root;
			try {
				root = (JSONObject) tokener.nextValue();
			} catch (Exception e1) {
				Log.e(TAG,"Could not parse JSON from connection to "+forLog(api)+":"+e1.getMessage());
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FP90:" + e1.getMessage());
				throw new Exception(err);
			}

			if (root.has("error")) {
				// Nice, we have an error!
				JSONObject error = root.getJSONObject("error");
				if (error != null) {
					String error_message = error.getString("message");
					String error_type = error.getString("type");
					String error_code = error.getString("code");
					Log.i(TAG,"Error received from Facebook: " + error_message + ":"
							+ error_type + ":" + error_code);

					String err = c.getResources().getString(
							R.string.facebook_error, error_message);
					throw new Exception(err);
				}
			}
			
			if (!root.has("data")) {
				Log.e(TAG,"No data received from Facebook");
				String err = c.getResources().getString(
						R.string.unexpected_conn_error, "FPG91");
				throw new Exception(err);
			}

			JSONArray photos = root.getJSONArray("data");
			if (photos.length() == 0 ) {
				// Terminate. We are probably finished with all the photos				
				break;
			}
			else
			{
				//Process each of the photos in this page
				for ( int currentPhotoIdx = 0 ; currentPhotoIdx < photos.length() ; currentPhotoIdx++) {
					JSONObject currentPhoto = photos.getJSONObject(currentPhotoIdx);

				
					// A photo without likes aborts the call; the counts collected so far are not
					// returned.
					if ( !currentPhoto.has("likes")) {
						Log.e(TAG,"No likes found");
						String err = c.getResources().getString(
								R.string.unexpected_conn_error, "FPG92");
						throw new Exception(err);						
					}
					JSONObject theLikes = currentPhoto.getJSONObject("likes");
					
					JSONObject theSummary = theLikes.getJSONObject("summary"); 
					// Only the count is kept, not the photo id or date, so a position in the list
					// is the only link back to a photo.
					retValue.add(theSummary.getInt("total_count"));
				}
				
				//Check if there are more results
				JSONObject nextJson = root.has("paging") ? root.getJSONObject("paging") : null;
				if ( nextJson != null && nextJson.has("next")) {
					//Ha, there are more!
					api = nextJson.getString("next");
					Log.d(TAG,"Got next page :"+forLog(api));
					continueProcessing = true;
				}
			}
		}
		
		return retValue;
		
	}
}
