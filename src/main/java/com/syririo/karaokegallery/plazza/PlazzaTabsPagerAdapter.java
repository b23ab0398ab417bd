/*
 * Supplies the three plaza tabs as list fragments: position 0 shows recent songs, 1 most-clicked
 * songs and 2 most-liked songs. getCount fixes the count at 3, so FragmentPagerAdapter asks only
 * for these positions and never reaches the null default.
 */
package com.syririo.karaokegallery.plazza;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;

public class PlazzaTabsPagerAdapter extends FragmentPagerAdapter{

    public PlazzaTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }


    @Override
    public Fragment getItem(int index) {
        ListFragment fragment;
        switch(index){
        case 0:
            fragment = new RecentSongListCursorFragment();
            break;
        case 1:
            fragment = new HighClickSongListCursorFragment();
            break;
        case 2:
            fragment = new TopLikeSongListCursorFragment();
            break;
        default:
            fragment = null;
            break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
