/*
 * Sends a one-off "reportLimit" action to the backend as soon as it is constructed. The stored
 * OAuth token and secret are read from SmartPreferences, packed into a JSON object and sent
 * through SmartConnection.
 */
package com.download.music4share.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLimit {

    public ReportLimit(Context context) {
        SmartPreferences os = new SmartPreferences(context);
        String oauth_token          = os.get_oauth_token();
        String oauth_token_secret   = os.get_oauth_token_secret();

        JSONObject object = new JSONObject();
        try {
            object.put("action"               , "reportLimit");
            object.put("oauth_token"          , oauth_token);
            object.put("oauth_token_secret"   , oauth_token_secret);

            // Both callbacks are empty, so any server reply is discarded and the caller gets no
            // signal.
            SmartConnection smartConnection = new SmartConnection(context, object.toString(), new SmartConnection.SmartResponse() {

                @Override
                public void onConnectionStart() {
                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                }
            });
            smartConnection.execute();

        } catch (JSONException ignored) {
        }

    }

}
