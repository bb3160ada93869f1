/*
 * Search results screen that reads a query from the starting intent, URL-encodes it as UTF-8 and
 * builds one tab and one list fragment per sort order. Each fragment receives its tab index, a
 * sort string and the encoded query in its arguments, and the tab listener calls loadData on the
 * fragment whose tab is selected. When offline only the noinet panel appears; when the intent or
 * query is missing, setError shows a message in the info panel and hides the pager and tabs.
 */
package com.download.music4share.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.music4share.R;
import com.download.music4share.adapter.ListFilePageAdapter;
import com.download.music4share.fragment.ListFileFragment;
import com.download.music4share.utils.GlobalUtils;
import com.download.music4share.utils.GoogleLibs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ListFiles extends Menu {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Fragments in tab order; index i here is the fragment for tab i, which onTabSelected relies
     * on.
     */
    private ArrayList<ListFileFragment> listFragment;
    private LinearLayout info;
    private TextView textinfo;
    private Context context;
    private Resources res;
    private GlobalUtils globalUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_files);

        context = this;
        res = getResources();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.searchtitle));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        globalUtils = new GlobalUtils(this);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        LinearLayout noinet = findViewById(R.id.noinet);
        info = findViewById(R.id.info);
        textinfo = findViewById(R.id.textinfo);
        LinearLayout adView = findViewById(R.id.adView);

        listFragment = new ArrayList<>();

        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
        }
        else {

            // A null static helper on MainActivity just skips ads and analytics.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analytics();
                googleLibs.displayInterstitial();
            }

            Intent intent = getIntent();
            if (intent != null) {
                String query = intent.getStringExtra("query");
                // A null or empty query extra leads to the error panel instead of any tabs.
                if (query != null && !query.isEmpty()) {
                    try {

                        // The encoded form goes to the fragments while the toolbar title shows the
                        // raw text; for example rock & roll is passed as rock+%26+roll.
                        String queryEncode = URLEncoder.encode(query, "UTF-8");
                        toolbar.setTitle("Search "+query);
                        setTabPage(queryEncode);
                    }
                    catch (UnsupportedEncodingException e) {
                        setError(res.getString(R.string.general_error, "invalid query utf-8 " + query));
                    }
                }
                else {
                    setError(res.getString(R.string.general_error, "query null or empty"));
                }
            }
            else {
                setError(res.getString(R.string.general_error,"Intent null"));
            }
        }

    }

    private void setTabPage(String queryEncode) {

        // Each sort string is a field name and direction separated by a comma; the two arrays are
        // parallel, so sortTitle[i] labels the tab whose fragment gets sortOrder[i], its index and
        // the encoded query.
        String[] sortOrder = {"time,desc", "downloads,desc", "popular,desc"};
        String[] sortTitle = {res.getString(R.string.listfiles_lastupload), res.getString(R.string.listfiles_topdownload), res.getString(R.string.listfiles_popular)};

        for (int i = 0; i < sortOrder.length; i++) {

            Bundle bundle = new Bundle();
            bundle.putInt("position", i);
            bundle.putString("sortOrder", sortOrder[i]);
            bundle.putString("query", queryEncode);

            ListFileFragment listFileFragment = new ListFileFragment();
            listFileFragment.setArguments(bundle);
            listFragment.add(listFileFragment);
            tabLayout.addTab(tabLayout.newTab().setText(sortTitle[i]));

        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        ListFilePageAdapter adapter = new ListFilePageAdapter(getSupportFragmentManager(), listFragment);
        viewPager.setAdapter(adapter);

        // Swiping the pager moves the tab indicator, while selecting a tab moves the pager; the
        // two listeners keep both in step.
        viewPager.addOnPageChangeListener (new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Every selection, including a return to an earlier tab, calls loadData on that
                // tab's fragment; reselecting the current tab does nothing.
                viewPager.setCurrentItem(tab.getPosition());
                ListFileFragment listFileFragment = listFragment.get(tab.getPosition());
                listFileFragment.loadData();

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Shows msg in the info panel and hides the pager and tab strip so only the message is
     * visible.
     */
    private void setError(String msg) {

        info.setVisibility(View.VISIBLE);
        textinfo.setText(msg);
        hideLayoutError();
    }

    private void hideLayoutError() {

        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up finishes this activity, like Back below, instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the activity without calling the superclass handler.
        finish();
    }

}
