package com.download.music4share.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SmartPreferences {
    private final SharedPreferences preferences;

    public SmartPreferences(Context context) {
        preferences = context.getSharedPreferences("smartpreferences", Context.MODE_PRIVATE);
    }

    public String get_oauth_token() {
        return preferences.getString("oauth_token", "");
    }

    public String get_oauth_token_secret() {
        return preferences.getString("oauth_token_secret", "");
    }

    public void set_oauth(String oauth_token, String oauth_token_secret) {
        preferences.edit().putString("oauth_token", oauth_token).putString("oauth_token_secret", oauth_token_secret).apply();
    }

    /**
     * On when the download folder can't be written directly: files grow in the public Downloads
     * folder and are moved when done.
     */
    public boolean getCopyFile() {
        return preferences.getBoolean("copyFile", false);
    }

    public void setCopyFile(boolean copyFile) {
        preferences.edit().putBoolean("copyFile", copyFile).apply();
    }

    public Long getAdmobTime() {
        return preferences.getLong("admobtime", 0L);
    }

    public void updateAdmobTime() {
        preferences.edit().putLong("admobtime", System.currentTimeMillis()).apply();
    }

}
