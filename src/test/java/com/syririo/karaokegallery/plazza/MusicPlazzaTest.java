/*
 * Tests the plaza's three tabs and a user's song list against a server that the inherited
 * startServer starts fresh before each test; list, settle, signUp and post are inherited as well.
 * rows reads the adapter's song count and song reads the RecentSong at a row. pull fires
 * SwipeRefreshLayout's private listener by reflection, the way a user pull would. Host hosts
 * UserSongListFragment so it can be recreated like a turned screen.
 */
package com.syririo.karaokegallery.plazza;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.provider.DatabaseHelper.RecentSongTable;
import com.syririo.karaokegallery.userprofile.UserProfileActivity;
import com.syririo.karaokegallery.userprofile.UserSongListFragment;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicPlazzaTest extends PlazzaFixture {

    @Before
    public void freshServer() throws Exception {
        // A fresh server per test means record ids start at 1 and counts start from zero.
        startServer();
    }

    static int rows(ListView list) {
        // -1 means the list does not exist yet, which keeps it apart from an empty list.
        return list == null ? -1 : ((RecentSongListAdapter) list.getAdapter()).getSongCout();
    }

    static String song(ListView list, int row) {
        return ((RecentSong) list.getItemAtPosition(row)).songName;
    }

    static int stored(MusicPlazzaActivity plaza, int tableType) {
        return plaza.getContentResolver().query(RecentSongTable.CONTENT_URI, null,
                RecentSongTable.TABLE_TYPE + "=?", new String[] {"" + tableType}, null).getCount();
    }

    /** A pull on the list, as SwipeRefreshLayout reports one. */
    static SwipeRefreshLayout pull(ListView list) throws Exception {
        android.view.ViewParent layout = list.getParent();
        // Climbs the parents until the refresh layout; a list without one ends in a
        // NullPointerException.
        while (!(layout instanceof SwipeRefreshLayout)) {
            layout = layout.getParent();
        }
        // The listener is private, so reflection reads it; refreshing is set first so the test can
        // wait for the app to clear it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        return (SwipeRefreshLayout) layout;
    }

    @Test
    public void threeTabsFillFromTheServerPageAndRefresh() throws Exception {
        String ann = signUp("ann").getString("8dudeToken"), bob = signUp("bob").getString("8dudeToken");
        // Song i becomes record i, since records are posted in order.
        for (int i = 1; i <= 31; i++) {
            post("/ADMService/record", "{8dudeToken:'" + ann + "',songName:'Song " + i + "',score:'80',url:'u'}");
        }
        for (String id : new String[] {"2", "2", "5"}) {
            post("/ADMService/record/click", "{recordId:'" + id + "'}");
        }
        for (String[] like : new String[][] {{"7", ann}, {"7", bob}, {"3", bob}}) {
            post("/ADMService/record/like", "{recordId:'" + like[0] + "',8dudeToken:'" + like[1] + "'}");
        }

        final MusicPlazzaActivity plaza = Robolectric.buildActivity(MusicPlazzaActivity.class).setup().get();
        final ListView recent = list(plaza, RecentSongListCursorFragment.class);
        // The first page holds 30, newest first.
        settle(() -> rows(recent) == 30);
        assertEquals("Song 31", song(recent, 0));
        // Selecting the last loaded row makes the list ask for the next page, which adds the one
        // remaining record.
        recent.setSelection(29);
        settle(() -> rows(recent) == 31);
        assertEquals("Song 1", song(recent, 30));

        final ListView played = list(plaza, HighClickSongListCursorFragment.class);
        settle(() -> rows(played) == 30);
        // Record 2 has two clicks and record 5 one, so they lead in that order.
        assertEquals("Song 2", song(played, 0));
        assertEquals("Song 5", song(played, 1));
        // Item 2 selects the third tab, the liked list.
        plaza.getSupportActionBar().setSelectedNavigationItem(2);
        settle(() -> rows(list(plaza, TopLikeSongListCursorFragment.class)) == 30);
        ListView liked = list(plaza, TopLikeSongListCursorFragment.class);
        // Record 7 has two likes and record 3 one.
        assertEquals("Song 7", song(liked, 0));
        assertEquals("Song 3", song(liked, 1));
        assertEquals(31, rows(recent));

        // a new upload: the pull reloads the recent tab only
        post("/ADMService/record", "{8dudeToken:'" + bob + "',songName:'Song 32',score:'90',url:'u'}");
        final SwipeRefreshLayout layout = pull(recent);
        settle(() -> rows(recent) == 30 && "Song 32".equals(song(recent, 0)) && !layout.isRefreshing());
        // The pull leaves the other two tabs at one stored page of 30 each.
        assertEquals(30, stored(plaza, RecentSong.CLICK_TYPE));
        assertEquals(30, stored(plaza, RecentSong.LIKE_TYPE));
    }

    /** The list shows only its last row, and that row no longer waits for more. */
    static boolean empty(ListView list) {
        // One child is the last row alone; its progress view hidden means loading has stopped.
        return list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.progress).getVisibility() != View.VISIBLE;
    }

    @Test
    public void emptyRepliesGiveEmptyListsAndThePullStops() throws Exception {
        // With no records on the server, both loaded tabs and a new user's list end empty, and a
        // pull on an empty list still stops refreshing.
        MusicPlazzaActivity plaza = Robolectric.buildActivity(MusicPlazzaActivity.class).setup().get();
        final ListView recent = list(plaza, RecentSongListCursorFragment.class);
        final ListView played = list(plaza, HighClickSongListCursorFragment.class);
        settle(() -> empty(recent) && empty(played));
        final SwipeRefreshLayout layout = pull(recent);
        settle(() -> !layout.isRefreshing());

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("userId", signUp("ann").getString("userId"))).setup().get();
        final ListView songs = list(profile, UserSongListFragment.class);
        settle(() -> empty(songs));
        assertEquals(0, rows(recent) + rows(played) + rows(songs));
    }

    /** Adds the user's song list once; a recreated host gets it back from the saved state. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // state is null only on first creation; on recreate the fragment manager restores the
            // fragment, so adding it again would make two.
            if (state == null) {
                Fragment f = new UserSongListFragment();
                // The intent extras, including userId, become the fragment's arguments.
                f.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
            }
        }
    }

    @Test
    public void userSongsPageOnAfterTheScreenTurns() throws Exception {
        JSONObject ann = signUp("ann");
        for (int i = 1; i <= 12; i++) {
            post("/ADMService/record", "{8dudeToken:'" + ann.getString("8dudeToken") + "',songName:'Song " + i + "',score:'80',url:'u'}");
        }
        ActivityController<Host> host = Robolectric.buildActivity(Host.class,
                new Intent().putExtra("userId", ann.getString("userId"))).setup();
        // Twelve records fill one page of 10.
        settle(() -> rows(list(host.get(), UserSongListFragment.class)) == 10);
        host.recreate();
        final ListView songs = list(host.get(), UserSongListFragment.class);
        // The recreated host shows the same first page again.
        settle(() -> rows(songs) == 10);
        // Selecting row 9, the last loaded, pages in the remaining two, so the oldest, Song 1,
        // ends at row 11.
        songs.setSelection(9);
        settle(() -> rows(songs) == 12);
        assertEquals("Song 1", song(songs, 11));
    }
}
