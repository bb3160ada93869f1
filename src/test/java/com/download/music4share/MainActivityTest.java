package com.download.music4share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.download.music4share.activity.DownloadList;
import com.download.music4share.activity.ListFiles;
import com.download.music4share.activity.MainActivity;
import com.download.music4share.utils.SmartPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLogsInAsksPermissionsAndShowsAds() throws Exception {
        MainActivity activity = Host.start();
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(activity.getSupportActionBar());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());

        SmartPreferences preferences = new SmartPreferences(activity);
        Host.until(() -> !preferences.get_oauth_token().isEmpty());
        assertEquals(Host.server().accounts.get(preferences.get_oauth_token()), preferences.get_oauth_token_secret());

        // the interstitial showed at start, and not again within five minutes
        long shown = preferences.getAdmobTime();
        assertTrue(shown > 0);
        MainActivity.googleLibs.LoadAds();
        MainActivity.googleLibs.displayInterstitial();
        assertEquals(shown, (long) preferences.getAdmobTime());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(asking).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, first.requestedPermissions[0]);

        // a denial of several asks again once, and no more once the system stops showing the dialog
        shadowOf(asking.getPackageManager()).setShouldShowRequestPermissionRationale(first.requestedPermissions[0], true);
        int toasts = ShadowToast.shownToastCount();
        asking.onRequestPermissionsResult(112, first.requestedPermissions, new int[]{-1, -1, -1});
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        ShadowActivity.PermissionsRequest second = shadowOf(asking).getLastRequestedPermission();
        assertNotSame(first, second);
        shadowOf(asking.getPackageManager()).setShouldShowRequestPermissionRationale(first.requestedPermissions[0], false);
        asking.onRequestPermissionsResult(112, first.requestedPermissions, new int[]{-1, -1, -1});
        assertSame(second, shadowOf(asking).getLastRequestedPermission());
    }

    @Test
    public void searchNeedsMoreThanThreeCharacters() {
        MainActivity activity = Host.start();
        EditText search = (EditText) activity.findViewById(R.id.editTextSearch);
        search.setText("abc");
        activity.findViewById(R.id.buttonSearch).performClick();
        assertEquals(activity.getString(R.string.search_invalid_query), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        search.setText("ocean");
        activity.findViewById(R.id.buttonSearch).performClick();
        assertEquals("ocean", Host.open(activity, ListFiles.class).getIntent().getStringExtra("query"));
    }

    @Test
    public void downloadButtonOpensListAndBackEndsApp() {
        MainActivity activity = Host.start();
        activity.findViewById(R.id.buttonDownload).performClick();
        Host.open(activity, DownloadList.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsNoInternetPanel() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Host.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noinet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nestedScroll).getVisibility());
    }
}
