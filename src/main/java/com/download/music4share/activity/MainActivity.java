/*
 * Builds the home screen: a search box that opens ListFiles with the query, a button that opens
 * DownloadList, and a broadcast receiver that passes DownloadService events on to the static
 * listener slots that are non-null. onCreate registers the receiver before it checks connectivity,
 * and onDestroy unregisters it, so events arrive for the whole activity lifetime even when
 * offline. When offline, only the no-internet view is shown, and no click listeners, GoogleLibs
 * setup or permission request happen. On API 23 and above, storage and phone-state permissions are
 * requested when write access is missing.
 */
package com.download.music4share.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.download.music4share.R;
import com.download.music4share.adapter.DownloadListAdapter;
import com.download.music4share.dm.DownloadService;
import com.download.music4share.utils.GlobalUtils;
import com.download.music4share.utils.GoogleLibs;
import com.download.music4share.utils.ProgressInfo;
import com.download.music4share.utils.SmartLogin;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends Menu {
    private ProgressInfo progressInfo;
    private Button buttonSearch, buttonDownload;
    private EditText editTextSearch;
    private GlobalUtils globalUtils;
    private NestedScrollView nestedScroll;
    /**
     * Within this class it is assigned only in the online branch of onCreate, so it stays null if
     * the activity starts offline.
     */
    public static GoogleLibs googleLibs;
    private Resources res;
    private Activity activity;
    private Context context;
    /**
     * Request code sent with requestPermission and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Below API 23 the check is skipped and this stays false, but the request condition also
     * requires API 23, so no request is made there.
     */
    private boolean permissionGranted = false;
    /**
     * These three slots are read by broadcastReceiver and null-checked on every use, so an event
     * that arrives while a slot is empty is dropped for that listener.
     */
    public static ViewFiles viewFiles = null;
    public static DownloadProgress downloadProgress = null;
    public static DownloadListAdapter downloadListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        activity = this;
        // Registered ahead of the connectivity check, so even the offline layout receives download
        // events.
        initBroadcastReceiver();
        res = getResources();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.app_name));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.compact_disc));
        }
        progressInfo = new ProgressInfo(this);
        globalUtils = new GlobalUtils(this);
        LinearLayout adView = findViewById(R.id.adView);
        nestedScroll = findViewById(R.id.nestedScroll);
        LinearLayout noinet = findViewById(R.id.noinet);
        editTextSearch = findViewById(R.id.editTextSearch);
        buttonSearch = findViewById(R.id.buttonSearch);
        buttonDownload = findViewById(R.id.buttonDownload);
        // Offline path: swaps the scroll content for the no-internet view and skips all the setup
        // in the else branch.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            googleLibs = new GoogleLibs(this);
            googleLibs.admob(adView);
            googleLibs.LoadAds();
            googleLibs.analytics();
            googleLibs.displayInterstitial();
            new SmartLogin(this, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionGranted == false) {
                requestPermission();
            }
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globalUtils.HideKeyboard(view);
                    String searchQuery = editTextSearch.getText().toString();
                    // Requires at least four characters and does not trim: "abc" shows the toast,
                    // while "abcd" or "   a" launches ListFiles.
                    if(searchQuery.length() > 3) {
                        Intent intentSearch = new Intent(context, ListFiles.class);
                        intentSearch.putExtra("query", searchQuery);
                        startActivity(intentSearch);
                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                    } else {
                        Toast.makeText(context, res.getString(R.string.search_invalid_query), Toast.LENGTH_LONG).show();
                    }
                }
            });
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, DownloadList.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    /**
     * Routes download events by action; each listener call receives the fileid taken from the
     * intent extras.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                String fileid = intent.getStringExtra("fileid");
                // Events without a fileid extra are ignored entirely.
                if(fileid != null) {
                    if(StringUtils.equals(action, DownloadService.DOWNLOAD_UPDATE)) {
                        if(downloadProgress != null) {
                            downloadProgress.setProgressUpdate(fileid);
                        }
                        if(downloadListAdapter != null) {
                            downloadListAdapter.updateProgress(fileid);
                        }
                    }
                    // These are separate ifs, but an intent has one action, so at most one branch
                    // runs per event.
                    if(StringUtils.equals(action, DownloadService.DOWNLOAD_STOP_RESULT)) {
                        String info = intent.getStringExtra("info");
                        if(downloadListAdapter != null) {
                            downloadListAdapter.reportRemove(fileid, info);
                        }
                        if(viewFiles != null) {
                            viewFiles.downloadStop(fileid, info);
                        }
                    }
                    // A finish event is sent back to DownloadService as a service command with the
                    // same action and fileid.
                    if(StringUtils.equals(action, DownloadService.DOWNLOAD_FINISH)) {
                        Intent intents = new Intent(context, DownloadService.class);
                        intents.setAction(DownloadService.DOWNLOAD_FINISH);
                        intents.putExtra("fileid", fileid);
                        startService(intents);
                    }
                }
            }
        }
    };

    /**
     * The filter also admits pause, resume, stop and start actions, which reach onReceive but
     * match none of its branches.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadService.DOWNLOAD_PAUSE);
        intentFilter.addAction(DownloadService.DOWNLOAD_RESUME);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadService.DOWNLOAD_START);
        intentFilter.addAction(DownloadService.DOWNLOAD_FINISH);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP_RESULT);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // after the activity is destroyed.
        unregisterReceiver(broadcastReceiver);
    }

    private void requestPermission() {
        // All three permissions share REQUEST_WRITE_STORAGE, so one result callback covers them
        // together.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE :
                // An empty result array falls through to the outer break without any toast.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // Re-requests only when the system says a rationale should be shown,
                            // and the toast below is shown in both cases.
                            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                requestPermission();
                            }
                            Toast.makeText(this, res.getString(R.string.permittionerror), Toast.LENGTH_LONG).show();
                            // Leaves the loop at the first denied permission, so at most one
                            // re-request and one toast happen per callback; the outer break then
                            // exits the switch.
                            break;
                        }
                    }
                }
                break;
            default: break;
        }
    }

    @Override
    public void onBackPressed() {
        // Dismissed before exitApps runs, and only when progressInfo was created, which onCreate
        // always does.
        if(progressInfo != null) {
            progressInfo.dismiss();
        }
        exitApps();
    }
}
