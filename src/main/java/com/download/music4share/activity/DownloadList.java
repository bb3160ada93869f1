/*
 * Shows the stored downloads as a vertical list, plus a button that starts the player on the audio
 * playlist when the database holds one. All setup happens once in onCreate. With no connection it
 * only reveals the offline panel and loads nothing else. Online, it starts the shared ads and
 * analytics helper, then either shows an empty-state message or binds the database rows to the
 * adapter. Both the Up arrow and Back simply finish the activity.
 */
package com.download.music4share.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.music4share.R;
import com.download.music4share.adapter.DownloadListAdapter;
import com.download.music4share.db.DownloadDB;
import com.download.music4share.utils.GlobalUtils;
import com.download.music4share.utils.GoogleLibs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DownloadList extends Menu {

    private DownloadDB downloadDB;
    private GlobalUtils globalUtils;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private FloatingActionButton menuPlay;
    private Resources res;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list);

        context = this;
        res = getResources();
        globalUtils = new GlobalUtils(this);
        // The same DownloadDB instance is handed to the adapter and captured by the play button
        // listener, so the screen and the list share one database helper.
        downloadDB = new DownloadDB(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.downloadlist_title));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout noinet = findViewById(R.id.noinet);
        LinearLayout info = findViewById(R.id.info);
        TextView textinfo = findViewById(R.id.textinfo);
        recyclerView = findViewById(R.id.recyclerView);
        menuPlay = findViewById(R.id.menuPlay);

        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayout adView = findViewById(R.id.adView);

        // Offline, the list, ads and play button are all skipped and only the noinet panel is made
        // visible.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
        }
        else {
            // The ad helper is a static field on MainActivity and may be null here, in which case
            // the screen loads with no ads or analytics.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            // An empty table shows the info panel with the empty-list text and leaves the recycler
            // view without an adapter.
            if (downloadDB.getCount() == 0) {
                info.setVisibility(View.VISIBLE);
                textinfo.setText(res.getString(R.string.downloadlist_empty));
            }
            else {

                ArrayList<HashMap<String, String>> downloadList = downloadDB.getDownloadList();
                DownloadListAdapter adapter = new DownloadListAdapter(this, downloadList, res, globalUtils, downloadDB);
                recyclerView.setAdapter(adapter);

                // The playlist is read here only to decide whether the play button appears; a null
                // JSON object or one with no keys keeps it hidden.
                final JSONObject playlist_audio = downloadDB.playlist_audio();
                if (playlist_audio != null && playlist_audio.length() != 0) {

                    menuPlay.setVisibility(View.VISIBLE);
                    menuPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The playlist is queried again at click time, so the player receives
                            // what the database holds then, not the snapshot taken in onCreate;
                            // playback starts at index 0.
                            JSONObject play_list = downloadDB.playlist_audio();
                            Intent intent = new Intent(context, MusicPlayer.class);
                            intent.putExtra("playlist", play_list.toString());
                            intent.putExtra("position", 0);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                        }
                    });

                }
            }

        }



    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The Up arrow closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes directly without calling the superclass handler.
        finish();
    }
}
