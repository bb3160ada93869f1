/*
 * Shared base activity whose exitApps ends the app by finishing every activity in its task.
 */
package com.download.music4share.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen.
 */
public class Menu extends AppCompatActivity {

    /**
     * Closes every screen of the app's task, which ends the app.
     */
    public void exitApps() {
        finishAffinity();
    }

}
