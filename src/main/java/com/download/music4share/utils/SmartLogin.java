package com.download.music4share.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for an account's token when none is stored, or always when relogin is true
 * (after the account reached its download limit).
 */
public class SmartLogin {

    public SmartLogin(Context context, boolean relogin) {
        final SmartPreferences os = new SmartPreferences(context);
        if (!relogin && !os.get_oauth_token().isEmpty()) {return;}

        JSONObject object = new JSONObject();
        try {
            object.put("action", "login");

            SmartConnection smartConnection = new SmartConnection(context, object.toString(), new SmartConnection.SmartResponse() {

                @Override
                public void onConnectionStart() {
                }

                @Override
                public void onConnectionFinish(JSONObject content) {
                    if (content.has("oauth_token") && content.has("oauth_token_secret")) {
                        os.set_oauth(content.optString("oauth_token"), content.optString("oauth_token_secret"));
                    }
                }
            });
            smartConnection.execute();

        } catch (JSONException ignored) {
        }
    }

}
