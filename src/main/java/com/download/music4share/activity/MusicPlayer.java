/*
 * Plays audio from a JSON playlist whose keys are the position strings "0", "1", and so on, built
 * either from the playlist extra or from one file's extras. onCreate sets up the toolbar, a banner
 * ad and one MediaPlayer, then calls play(position), which loads that entry, shows its title and
 * cover, and prepares and starts the stream. The play button toggles pause, previous and next step
 * within the key range, and onCompletion advances on its own. All of them read and move the shared
 * position cursor. onDestroy releases the player and the banner.
 */
package com.download.music4share.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.music4share.R;
import com.download.music4share.utils.FbBanner;
import com.download.music4share.utils.ImageVector;
import com.download.music4share.utils.SmartBitmap;
import com.facebook.ads.AdSize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Plays one file (extras audioUrl, audioThumb, audioTitle) or a playlist (extra playlist, the JSON
 * of DownloadDB.playlist_audio(), and position), going on to the next at the end of each.
 */
public class MusicPlayer extends Menu implements MediaPlayer.OnCompletionListener {
    /**
     * A single instance is reused for every entry: play() resets it before each new source, and
     * onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Keys are consecutive decimal positions, so length() is the entry count and position + 1 <
     * length() means a next entry exists.
     */
    private JSONObject playlist;
    /**
     * Index of the current entry; it is set from the position extra and by play().
     */
    private int position;
    private ImageButton play;
    private ImageView cover;
    private TextView title;
    private FbBanner fbBanner;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);
        res = getResources();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.app_name));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        play = findViewById(R.id.play);
        cover = findViewById(R.id.cover);
        title = findViewById(R.id.title);
        // 50dp-high banner placed in the adView container; destroyed in onDestroy.
        fbBanner = new FbBanner(this, (LinearLayout) findViewById(R.id.adView), AdSize.BANNER_HEIGHT_50);
        mediaPlayer = new MediaPlayer();
        // The end of each file goes to onCompletion, which chains to the next entry.
        mediaPlayer.setOnCompletionListener(this);

        Intent intent = getIntent();
        try {
            // A playlist extra takes precedence over the single-file extras; a missing position
            // means 0.
            if (intent.getStringExtra("playlist") != null) {
                playlist = new JSONObject(intent.getStringExtra("playlist"));
                position = intent.getIntExtra("position", 0);
            } else {
                JSONObject audio = new JSONObject();
                audio.put("url", intent.getStringExtra("audioUrl"));
                audio.put("thumb", intent.getStringExtra("audioThumb"));
                audio.put("title", intent.getStringExtra("audioTitle"));
                // A single file becomes a one-entry playlist under key "0", so play() and the
                // navigation code handle both cases the same way.
                playlist = new JSONObject().put("0", audio);
            }
        } catch (JSONException e) {
            // Malformed JSON leaves an empty playlist: nothing is played, and next and previous do
            // nothing because length() is 0.
            playlist = new JSONObject();
        }

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player's own state decides the toggle; the icon always shows the action the
                // next tap will take.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    setPlayIcon(R.drawable.ic_play);
                } else {
                    mediaPlayer.start();
                    setPlayIcon(R.drawable.ic_pause);
                }
            }
        });
        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first entry, previous is ignored rather than wrapping around.
                if (position > 0) {
                    play(position - 1);
                }
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position + 1 < playlist.length()) {
                    play(position + 1);
                }
            }
        });
        // Starts the entry named by position right away; with an empty playlist the screen stays
        // idle.
        if (playlist.length() > 0) {
            play(position);
        }
    }

    private void setPlayIcon(int icon) {
        play.setImageDrawable(new ImageVector().getDrawable(this, res, icon));
    }

    private void play(int position) {
        // The cursor is stored first, so next, previous and onCompletion work from this entry even
        // if loading it fails.
        this.position = position;
        JSONObject audio = playlist.optJSONObject(String.valueOf(position));
        title.setText(audio.optString("title"));
        // The placeholder disc stays until a thumbnail arrives; a null bitmap leaves it in place.
        cover.setImageResource(R.drawable.compact_disc);
        new SmartBitmap(this, audio.optString("thumb"), new SmartBitmap.onBitmapResponse() {
            @Override
            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                if (bitmap != null) {
                    cover.setImageBitmap(bitmap);
                }
            }
        }).execute();
        try {
            // reset() returns the player to idle, which setDataSource needs on a player that
            // already has a source.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audio.optString("url"));
            // prepare() is synchronous, so this call blocks the UI thread until the source is
            // ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            setPlayIcon(R.drawable.ic_pause);
        } catch (IOException e) {
            // On an IOException the icon goes back to play and a long toast shows the message;
            // position still points at the entry that failed.
            setPlayIcon(R.drawable.ic_play);
            Toast.makeText(this, res.getString(R.string.general_error, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * At the end of a file: the next one in the playlist, if any.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (position + 1 < playlist.length()) {
            play(position + 1);
        } else {
            // After the last entry playback stops and the icon returns to play.
            setPlayIcon(R.drawable.ic_play);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released only after super.onDestroy; any later use of this player would
        // fail.
        mediaPlayer.release();
        fbBanner.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
