/*
 * Static helpers that call the Strava v3 REST API through Apache HttpClient and read the JSON
 * replies. Each call builds its own DefaultHttpClient, sends one request, parses the body and
 * shuts the connection manager down before returning, so calls share no state. The two lookups go
 * through httpGetRequest and report any failure as 0. The two multipart POSTs return the reply's
 * "status" field, or an empty string on failure.
 */
package org.daltalix.strava;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.galronor.tracking.NetworkUtil;

public class StravaAPI {

	/**
	 * Returns the id of the athlete the token belongs to. It returns 0 if the request failed or
	 * the reply had no numeric "id", because getLong throws and id keeps its initial 0.
	 */
	public static long getCurrentAthleteID(String token){
		long id = 0;
		JSONObject resp = httpGetRequest( NetworkUtil.address("https://www.strava.com/api/v3/athlete"), token);
		// request failed
		if (resp == null) {
			return 0;
		}
		try {
			id = resp.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * The id parameter is reused to hold the result. A reply for activity 42 returns 42, and any
	 * failure returns 0 rather than the requested id.
	 */
	public static long getActivity(String token, long id){
		JSONObject resp = httpGetRequest( NetworkUtil.address("https://www.strava.com/api/v3/activities/"+id), token);
		// request failed
		if (resp == null) {
			return 0;
		}
		try {
			id = resp.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
			// This reset is needed because id still holds the requested value. Without it, a reply
			// lacking "id" would hand the caller's own id back as if the activity had been found.
			id = 0;
		}
		return id;
	}

	/**
	 * Posts the file at path as a GPX upload with the mapped activity type. The result is "" when
	 * there is no reply body or an IO or JSON error is caught.
	 */
	public static String uploadActivity(String token, String path, String type){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(NetworkUtil.address("https://www.strava.com/api/v3/uploads"));
		httppost.addHeader("Authorization", "Bearer " + token);
		httppost.setHeader("enctype","multipart/form-data");
		MultipartEntity mpEntity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// getType turns the app's labels into Strava type names, so "Cycling" is sent as
			// "Ride".
			mpEntity.addPart("activity_type", new StringBody(getType(type)));
			mpEntity.addPart("data_type", new StringBody("gpx"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		mpEntity.addPart("file",new FileBody(new File(path)));
		httppost.setEntity(mpEntity);
		String status = "";
		HttpResponse response;
		try {
			response = httpclient.execute(httppost);
			HttpEntity resEntityPost = response.getEntity();
			if (resEntityPost != null) {
				String responseBody = EntityUtils.toString(resEntityPost);
				JSONObject resp = new JSONObject(responseBody);
				status = resp.getString("status");
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		// This runs after both success and caught exceptions, releasing the connections of the
		// client created for this one call.
		httpclient.getConnectionManager().shutdown();
		return status;
	}

	/**
	 * Sends only the two form fields, passing type through unmapped. Like uploadActivity, it
	 * returns the reply's "status" or "".
	 */
	public static String uploadruntracker(String type){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(NetworkUtil.address("https://uploads.example/set.php"));
		httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0" );
		httppost.setHeader("enctype","multipart/form-data");
		MultipartEntity mpEntity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			mpEntity.addPart("activity_type", new StringBody(type));
			mpEntity.addPart("data_type", new StringBody("gpx"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		httppost.setEntity(mpEntity);
		String status = "";
		HttpResponse response;
		try {
			response = httpclient.execute(httppost);
			HttpEntity resEntityPost = response.getEntity();
			if (resEntityPost != null) {
				String responseBody = EntityUtils.toString(resEntityPost);
				JSONObject resp = new JSONObject(responseBody);
				status = resp.getString("status");
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return status;
	}

	/**
	 * Returns null when the response has no entity or when an IO or parse error is caught, and
	 * callers read null as a failed request.
	 */
	public static JSONObject httpGetRequest(String url, String token){
		JSONObject resp = null;
		HttpClient httpclient = new DefaultHttpClient();
		try {

			HttpGet httpget = new HttpGet(url);
			// Only an empty token skips the header, so the request is then sent without
			// authorization.
			if(!"".equals(token)) {
				httpget.addHeader("Authorization", "Bearer " + token);
			}

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity resEntityPost = response.getEntity();
			if (resEntityPost != null)
			{
				String responseBody = EntityUtils.toString(resEntityPost);
				resp = new JSONObject(responseBody);
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return resp;
	}

	/**
	 * Any label not listed, including null, falls through to "Run", since each equals is called on
	 * a literal.
	 */
	private static String getType(String type){
		if("Running".equals(type)) {
			return "Run";
		} else if("Walking".equals(type)) {
			return "Walk";
		} else if("Cycling".equals(type)) {
			return "Ride";
		} else if("Hiking".equals(type)) {
			return "Hike";
		} else if("Swimming".equals(type)) {
			return "Swim";
		} else if("Crossfit".equals(type)) {
			return "Crossfit";
		} else if("Elliptical".equals(type)) {
			return "Elliptical";
		} else if("Skating".equals(type)) {
			return "InlineSkate";
		} else if("Cross-Country Skiing".equals(type)) {
			return "NordicSki";
		} else if("Rowing".equals(type)) {
			return "Rowing";
		} else if("Snowboarding".equals(type)) {
			return "Snowboard";
		} else if("Stairmaster / Stepwell".equals(type)) {
			return "StairStepper";
		} else if("Spinning".equals(type)) {
			return "VirtualRide";
		} else if("Strength Training".equals(type)) {
			return "WeightTraining";
		} else if("Group Workout".equals(type)) {
			return "Workout";
		} else if("Yoga".equals(type)) {
			return "Yoga";
		} else {
			return "Run";
		}
	}
}
