/*
 * Shows one search result's name, readable size and thumbnail, with a native ad, and starts its
 * download. onCreate registers this screen in MainActivity.viewFiles so downloadStop can be called
 * on it. onDestroy clears that reference only if it still points here, because a newer ViewFiles
 * may have replaced it. The Download button passes the whole intent to DownloadService as
 * DOWNLOAD_START, then opens DownloadProgress for the fileid.
 */
package com.download.music4share.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.music4share.R;
import com.download.music4share.db.DownloadDB;
import com.download.music4share.dm.DownloadService;
import com.download.music4share.utils.FbNative;
import com.download.music4share.utils.GlobalUtils;
import com.download.music4share.utils.SmartBitmap;
import com.facebook.ads.NativeAd;

import org.apache.commons.lang3.StringUtils;

/**
 * One search result, from the extras fileid, filename, size, md5, thumb and mime; Download hands
 * them to DownloadService.
 */
public class ViewFiles extends Menu {
    private Context context;
    private DownloadDB downloadDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_files);
        context = this;
        downloadDB = new DownloadDB(this);
        // Static reference read elsewhere; only the most recently created screen is registered.
        MainActivity.viewFiles = this;
        final Intent data = getIntent();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(data.getStringExtra("filename"));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        GlobalUtils globalUtils = new GlobalUtils(this);
        ((TextView) findViewById(R.id.filename)).setText(data.getStringExtra("filename"));
        ((TextView) findViewById(R.id.filesize)).setText(globalUtils.readableFileSize(Long.parseLong(data.getStringExtra("size"))));
        final ImageView thumb = findViewById(R.id.thumb);
        new SmartBitmap(this, data.getStringExtra("thumb"), new SmartBitmap.onBitmapResponse() {
            @Override
            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                if (bitmap != null) {
                    thumb.setImageBitmap(bitmap);
                }
            }
        }).execute();

        // The native ad is loaded, then handed to setDisplay along with the adView container that
        // shows it.
        FbNative fbNative = new FbNative(this, 0);
        NativeAd nativeAd = fbNative.getNativeAd();
        nativeAd.loadAd();
        fbNative.setDisplay(nativeAd, (LinearLayout) findViewById(R.id.adView));

        Button download = findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fileid = data.getStringExtra("fileid");
                // a file already recorded only opens its progress
                if (!downloadDB.check(fileid)) {
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.setAction(DownloadService.DOWNLOAD_START);
                    // Copies every extra of this screen, so DownloadService finds the fileid,
                    // filename, size, md5, thumb and mime it records.
                    intent.putExtras(data);
                    startService(intent);
                }
                // Opened in both branches, so a second tap shows the existing transfer rather than
                // starting another.
                new DownloadProgress(context, fileid).show();
            }
        });
    }

    public void downloadStop(String fileid, String info) {
        // Only messages about the file this screen shows are displayed; StringUtils.equals also
        // counts two nulls as equal.
        if (StringUtils.equals(fileid, getIntent().getStringExtra("fileid"))) {
            Toast.makeText(this, info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a closing older screen from unregistering a newer one.
        if (MainActivity.viewFiles == this) {
            MainActivity.viewFiles = null;
        }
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
