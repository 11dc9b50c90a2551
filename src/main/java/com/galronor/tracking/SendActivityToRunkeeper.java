package com.galronor.tracking;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;

/**
 * Posts an activity JSON (the first parameter) to Runkeeper as a new fitness activity, with the
 * access token kept in the Runkeeper prefs. The result is the HTTP status code, or "" on failure.
 */
public class SendActivityToRunkeeper extends AsyncTask<String, Void, String> {
    private final Context context;

    public SendActivityToRunkeeper(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String token = context.getSharedPreferences("Runkeeper", Context.MODE_PRIVATE).getString("access_token", "");
        try {
            HttpPost httppost = new HttpPost(NetworkUtil.address("https://api.runkeeper.com/fitnessActivities"));
            httppost.addHeader("Authorization", "Bearer " + token);
            StringEntity entity = new StringEntity(params[0], "UTF-8");
            entity.setContentType("application/vnd.com.runkeeper.NewFitnessActivity+json");
            httppost.setEntity(entity);
            HttpResponse response = new DefaultHttpClient().execute(httppost);
            return String.valueOf(response.getStatusLine().getStatusCode());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
