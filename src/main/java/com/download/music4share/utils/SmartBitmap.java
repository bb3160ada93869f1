/*
 * Downloads an image over HTTP off the main thread and hands the decoded Bitmap to a callback. The
 * constructor records the link and reads a User-Agent from GlobalUtils. doInBackground fetches and
 * decodes, and onPostExecute passes the bitmap with a message tagged with the class name. errorMsg
 * codes #1 to #4 tell where a failure happened.
 */
package com.download.music4share.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SmartBitmap extends AsyncTask<Bitmap, Void, Bitmap> {
    private onBitmapResponse bitmapResponse;
    private String TAG = getClass().getSimpleName();
    private Context context;
    private String errorMsg;
    private String link;
    private String ua;

    public interface onBitmapResponse {
        void onBitmapComplete(Bitmap bitmap, String errorMsg);
    }

    public SmartBitmap(Context context, String link, onBitmapResponse bitmapResponse) {
        this.context = context;
        this.link = link;
        this.bitmapResponse = bitmapResponse;
        GlobalUtils globalUtils = new GlobalUtils(context);
        ua = globalUtils.getUA();
        // Flagged here but checked again in doInBackground, which then returns null without making
        // a request.
        if (context == null || link == null || link.isEmpty()) {
            errorMsg = "#1 context or link null";
        }
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        Bitmap bitmap = null;
        if (context == null || link == null || link.isEmpty()) { return bitmap; }
        try {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", ua);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            int status  = connection.getResponseCode();
            // For statuses of 400 and above getInputStream throws, so those end as "#4" rather
            // than the "#2" message.
            InputStream in = connection.getInputStream();
            if (status == HttpURLConnection.HTTP_OK && in != null) {
                // decodeStream returns null for data it cannot decode, and errorMsg is left unset
                // in that case.
                bitmap = BitmapFactory.decodeStream(in);
            } else {
                errorMsg = "#2 stream null or status " + status;
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        } catch (MalformedURLException e) {
            errorMsg = "#3 " + e.getMessage();
        } catch (IOException e) {
            errorMsg = "#4 " + e.getMessage();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On success errorMsg is still null, so the message reads "SmartBitmap null"; test the
        // bitmap, not the message.
        bitmapResponse.onBitmapComplete(bitmap, TAG + " " + errorMsg);
    }

}
