/*
 * Pager adapter that serves a caller-owned list of ListFileFragment pages, one per position.
 */
package com.download.music4share.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.download.music4share.fragment.ListFileFragment;

import java.util.ArrayList;

public class ListFilePageAdapter extends FragmentPagerAdapter {
    /**
     * Kept by reference: getCount follows the list's current size, and changes to the list need
     * notifyDataSetChanged on the pager.
     */
    private final ArrayList<ListFileFragment> listFragment;

    public ListFilePageAdapter(FragmentManager fm, ArrayList<ListFileFragment> listFragment) {
        super(fm);
        this.listFragment = listFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }

}
