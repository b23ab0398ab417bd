package com.syririo.karaokegallery.songlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syririo.karaokegallery.ArtistsActivity;
import com.syririo.karaokegallery.HomeActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongListTest extends StandInTest {

    /** Lays the screen out, runs the services it started and lets loaders and tasks finish. */
    @SuppressWarnings("unchecked")
    static void settle(Activity a) throws Exception {
        for (int k = 0; k < 15; k++) {
            View d = a.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, 480, 4000);
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(c)) {
                    Robolectric.buildIntentService((Class<IntentService>) c, i).create().handleIntent();
                }
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, next).setup().get();
        settle(a);
        return a;
    }

    static void click(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.text1);
            if (t != null && text.contentEquals(t.getText())) {
                int p = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), p, list.getAdapter().getItemId(p));
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void browsesToAnArtistsSongs() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle(home);
        ListView categories = home.findViewById(android.R.id.list);
        click(categories, "Pop");
        ArtistsActivity artists = open(home, ArtistsActivity.class);
        ListView artistList = artists.findViewById(android.R.id.list);
        click(artistList, "Ben Wu");
        SongBrowseListActivity songs = open(artists, SongBrowseListActivity.class);
        SongListAdapter adapter = songs.mFragment.mAdapter;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getSongCout(); i++) {
            Song s = adapter.getItem(i);
            titles.append(s.title).append(" / ").append(s.artist).append("; ");
        }
        assertEquals("Blue Evening / Ben Wu; Paper Boats / Ben Wu; ", titles.toString());
        assertEquals("Ben Wu", songs.getSupportActionBar().getTitle());
    }
}
