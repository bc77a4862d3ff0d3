/*
 * Checks the Facebook SDK's active session and uses its access token to fetch the current user's
 * ID from the Graph API. getMyId sends a /me request to a base URL that the graph.url system
 * property can override, requires an HTTP 200, parses the body as a JSON object and returns its id
 * field. Failures become an Exception carrying either a localized message tagged FP0 to FP4 or the
 * server's response message, so callers must pass a Context.
 */
package com.milerix.fbutils;

import android.content.Context;
import android.util.Log;

import com.facebook.Session;
import com.milerix.facebookcounterlike.R;
import com.milerix.json.JSONObject;
import com.milerix.json.JSONTokener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FbProvider {

	/**
	 * Read once when the class loads, so later changes to graph.url are not seen.
	 */
	private static String URL_PREFIX=System.getProperty("graph.url", "https://graph.facebook.com");
	private static String TOKEN_PARAMETER_NAME="access_token";
	private static String TAG="CounterLike::FBProvider";
	
	/**
	 * Returns true if session is open - i.e. the user is
	 * logged on Facebook.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		Session session=Session.getActiveSession();
		return session!=null && session.isOpened();
		
	}
	
	/**
	 * Returns the token that can be used for for Facebook requests.
	 * 
	 * @return
	 */
	private String getToken() {
		Session session=Session.getActiveSession();
		if (session==null)
			return null;
		else
			return session.getAccessToken();
		
	}
	
	/**
	 * Returns the ID of the active user. If user is not connected (no token)
	 * does not try to connect. Connection is assumed to be already done.
	 * 
	 * @param context context is needed for getting access to localized resources
	 * 
	 * @return
	 */
	public String getMyId(Context context) throws Exception {
		Log.d(TAG,"Getting id");
		String token=getToken();
		// An empty token counts as no session, and this check happens before any network access.
		if (token==null || token.length()==0) {
			Log.e(TAG,"Request to get id without token");
			String uErrMessage=context.getResources().getString(R.string.unexpected_conn_error,"FP0");
			throw new Exception(uErrMessage);
		} else {
			// The token travels in the query string, so every log line uses the token-free
			// apiForLog instead.
			String api=URL_PREFIX+"/me?"+TOKEN_PARAMETER_NAME+"="+token;
			// logged form of the request, without the access token
			String apiForLog=URL_PREFIX+"/me";
			Log.d(TAG,"API is :"+apiForLog);
			URL url=new URL(api);
			HttpURLConnection con=null;
			try {
				con=(HttpURLConnection)url.openConnection();
			} catch (Exception e) {
				Log.d(TAG,"Could not open connection to "+apiForLog+":"+e.getMessage());
				String uErrMessage=context.getResources().getString(R.string.comm_error,"FP1");
				throw new Exception(uErrMessage);
			}
			// getResponseCode performs the request; any status other than 200 fails with the
			// server's response message instead of an FP code.
			if (con.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				Log.d(TAG,"Response code received from "+apiForLog+":"+con.getResponseMessage());
				String uErrMessage=context.getResources().getString(R.string.conn_error,con.getResponseMessage());
				throw new Exception(uErrMessage);
			} else {
				Log.d(TAG,"Connection opened to "+apiForLog);
				InputStream is=null;
				try {
					is=con.getInputStream();					
				} catch (Exception e) {
					// Reached only after a 200 whose body stream could not be opened; if the error
					// stream also fails, FP2 carries the first exception's message.
					try {
						is=con.getErrorStream();
					} catch (Exception e2) {
						Log.e(TAG,"Could not create input stream from connection to "+apiForLog+":"+e.getMessage());
						String uErrMessage=context.getResources().getString(R.string.unexpected_conn_error,"FP2:"+e.getMessage());
						throw new Exception(uErrMessage);
					}
				}
				InputStreamReader reader=new InputStreamReader(is);
				JSONTokener tokener=new JSONTokener(reader);
				JSONObject jObj=null;
				try {
					// The cast expects an object at the top level; any other value, or a parse
					// error, ends in FP3.
					jObj=(JSONObject) tokener.nextValue();
				} catch (Exception e) {
					Log.e(TAG,"Could not parse JSON from connection to "+apiForLog+":"+e.getMessage());
					String uErrMessage=context.getResources().getString(R.string.unexpected_conn_error,"FP3:"+e.getMessage());
					throw new Exception(uErrMessage);
				}				
				try {
					String id=jObj.getString("id");
					Log.d(TAG,"Got id:"+id);
					return id;					
				} catch (Exception e) {
					Log.e(TAG,"Could not find id from connection to "+apiForLog+":"+e.getMessage());
					String uErrMessage=context.getResources().getString(R.string.unexpected_conn_error,"FP4:"+e.getMessage());
					throw new Exception(uErrMessage);
				}				
			}
		}		
	}
	
	/**
	 * Unlike !isConnected, an open session with a null or empty token also counts as disconnected.
	 */
	public static boolean isDisconnected() {
		Session session=Session.getActiveSession();
		if (session==null || session.getAccessToken()==null || session.getAccessToken().length()==0)
			return true;
		if (session.isOpened())
			return false;
		else
			return true;
	}
	
}
