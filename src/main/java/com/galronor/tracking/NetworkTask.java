package com.galronor.tracking;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Live tracking: reads the live site's address and posts the session start and each point to it.
 */
public class NetworkTask {
    private static final String TAG = "NetworkTask";

    /**
     * The text of the file at url (the live site's base address), trimmed, or null when it can't
     * be read. The caller waits for the answer.
     */
    public String fetchAddress(final String url) {
        final String[] answer = new String[1];
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        answer[0] = EntityUtils.toString(response.getEntity()).trim();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return answer[0];
    }

    /**
     * Posts the start of a live session of this user.
     */
    public void addPoint(String user, String url) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user", user));
        post(url, params);
    }

    /**
     * Posts one live point: position, speed in the chosen unit and the fix time in ms.
     */
    public void addPoint(String url, String user, double latitude, double longitude, float speed, long time) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user", user));
        params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
        params.add(new BasicNameValuePair("lng", String.valueOf(longitude)));
        params.add(new BasicNameValuePair("speed", String.valueOf(speed)));
        params.add(new BasicNameValuePair("time", String.valueOf(time)));
        post(url, params);
    }

    private void post(final String url, final List<NameValuePair> params) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpPost httppost = new HttpPost(url);
                    httppost.setEntity(new UrlEncodedFormEntity(params));
                    HttpResponse response = new DefaultHttpClient().execute(httppost);
                    Log.d(TAG, url + " " + EntityUtils.toString(response.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
