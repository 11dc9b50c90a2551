package com.galronor.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.stock.trackportfolios.GpxWriter;
import com.stock.trackportfolios.WayPoint;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.daltalix.strava.StravaAPI;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sends runs to Strava as GPX uploads and renews the Strava token kept in the Strava prefs
 * (access_token, refresh_token, expires_in as epoch ms).
 */
public class SendActivityToStravaPost {
    private static final String TAG = "SendActivityToStrava";
    private final static String CLIENT_ID = "YOUR_CLIENT_ID";
    private final static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private final Context context;

    public SendActivityToStravaPost(Context context) {
        this.context = context;
    }

    /**
     * Asks Strava for a new token with the refresh token and stores the answer; an answer without
     * tokens leaves the stored ones.
     */
    public void getAccessToken(final String refreshToken) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpPost httppost = new HttpPost(NetworkUtil.address("https://www.strava.com/oauth/token"));
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("client_id", CLIENT_ID));
                    params.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
                    params.add(new BasicNameValuePair("grant_type", "refresh_token"));
                    params.add(new BasicNameValuePair("refresh_token", refreshToken));
                    httppost.setEntity(new UrlEncodedFormEntity(params));
                    HttpResponse response = new DefaultHttpClient().execute(httppost);
                    JSONObject resp = new JSONObject(EntityUtils.toString(response.getEntity()));
                    SharedPreferences.Editor editor = context.getSharedPreferences("Strava", Context.MODE_PRIVATE).edit();
                    editor.putString("access_token", resp.getString("access_token"));
                    editor.putString("refresh_token", resp.getString("refresh_token"));
                    // expires_at is in seconds; the prefs hold milliseconds.
                    editor.putString("expires_in", String.valueOf(resp.getLong("expires_at") * 1000));
                    editor.commit();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Uploads the GPX file at path to Strava, in the background.
     */
    public void uploadInBackground(final String path, final String type) {
        new Thread() {
            @Override
            public void run() {
                upload(path, type);
            }
        }.start();
    }

    /**
     * Writes the waypoints as a GPX file in folder and uploads it to Strava, in the background.
     */
    public void writeGpxAndUpload(final ArrayList<WayPoint> waypoints, final String folder, final String type) {
        new Thread() {
            @Override
            public void run() {
                File file = new File(folder, new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.US)
                        .format(new Date()) + ".gpx");
                new GpxWriter().writePath(file, context.getString(R.string.app_name), waypoints);
                upload(file.getAbsolutePath(), type);
            }
        }.start();
    }

    private void upload(String path, String type) {
        String token = context.getSharedPreferences("Strava", Context.MODE_PRIVATE).getString("access_token", "");
        Log.d(TAG, "Strava upload: " + StravaAPI.uploadActivity(token, path, type));
    }
}
