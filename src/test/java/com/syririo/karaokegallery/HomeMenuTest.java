/*
 * Exercises the home screen's navigation under Robolectric. It covers each sliding-menu row, the
 * action-bar menu switch and search item, the settings round trip that restarts Home, the notices
 * and help screens, and activities no menu reaches, which are started directly. Rows are clicked
 * with StartHomeTest.clickRow and the started activity is built with open. Because each activity
 * here is built on its own, the settings result is delivered to Home by hand with receiveResult.
 */
package com.syririo.karaokegallery;

import static com.syririo.karaokegallery.StartHomeTest.clickRow;
import static com.syririo.karaokegallery.StartHomeTest.home;
import static com.syririo.karaokegallery.StartHomeTest.open;
import static com.syririo.karaokegallery.StartHomeTest.settle;
import static com.syririo.karaokegallery.StartHomeTest.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.AdapterView;

import com.syririo.common.Constants;
import com.syririo.common.DudeCache;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.plazza.MusicPlazzaActivity;
import com.syririo.karaokegallery.purchase.PurchaseActivity;
import com.syririo.karaokegallery.songlist.RecentSongBrowseListActivity;
import com.syririo.karaokegallery.songlist.SearchActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sliding menu's rows and the action-bar items, settings, notices, help and the screens nothing opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMenuTest extends StandInTest {

    /**
     * Gathers the texts of shown views in the activity's window through StartHomeTest.shownTexts.
     */
    private static List<String> shown(Activity a) {
        return shownTexts(a.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void eachMenuRowOpensItsScreen() throws Exception {
        HomeActivity home = home();
        // Indexed by row. Row 4 has no screen because the offer wall is unavailable here, so it
        // only shows a toast.
        Class<?>[] screens = {LoginActivity.class, SettingsActivity.class, MusicPlazzaActivity.class, SearchActivity.class,
                null, PurchaseActivity.class, NotificationsActivity.class, HelpActivity.class};
        for (int row = 0; row < screens.length; row++) {
            clickRow(home, row);
            if (row == 4) {
                assertEquals("Offer wall not available", ShadowToast.getTextOfLatestToast());
                continue;
            }
            Activity screen = open(home);
            assertEquals(screens[row], screen.getClass());
            // Each screen must stay open after creation rather than finish at once.
            assertFalse(screen.isFinishing());
        }
        // Row 8, after the screen rows, finishes Home itself.
        clickRow(home, 8);
        assertTrue(home.isFinishing());
    }

    @Test
    public void actionBarTogglesMenuAndOpensSearch() throws Exception {
        HomeActivity home = home();
        // The options menu is inflated into a MenuBuilder, and items are selected by calling
        // onOptionsItemSelected directly, as a tap would.
        MenuBuilder items = new MenuBuilder(home);
        home.onCreateOptionsMenu(items);
        View menu = home.findViewById(R.id.slide_menu_list);
        // The switch item shows the menu list on the first selection and hides it on the second.
        home.onOptionsItemSelected(items.findItem(R.id.slide_menu_switch));
        assertTrue(menu.isShown());
        home.onOptionsItemSelected(items.findItem(R.id.slide_menu_switch));
        assertFalse(menu.isShown());
        home.onOptionsItemSelected(items.findItem(R.id.menu_search));
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("search", search.getStringExtra("type"));
    }

    /** Picks entry of the setting at list position in SettingsActivity opened from row 1; Home gets its result. */
    private void choose(HomeActivity home, int position, int entry) throws Exception {
        clickRow(home, 1);
        // The intent Home started builds SettingsActivity, so the result later goes back against
        // that same request.
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settle(settings);
        // Clicking a preference row opens its list dialog; position picks the row and entry the
        // choice in the dialog.
        settings.getListView().performItemClick(null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, entry, entry);
        dialog.dismiss(); // ListPreference posts this to the dialog's window, which Robolectric doesn't run
        settle(settings);
        // A chosen value must finish settings with a result code.
        assertTrue(settings.isFinishing());
        // Home, given that code, must finish and start a fresh Home.
        shadowOf(home).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsChangeIsAppliedAndHomeRestarts() throws Exception {
        // Row 0, entry 1 sets Traditional Chinese in both the application setting and the
        // resources' configuration. A new Home must then show a Traditional Chinese label.
        choose(home(), 0, 1);
        assertEquals(Locale.TRADITIONAL_CHINESE, KaraokeApplication.getCurrentLocale());
        assertEquals(Locale.TRADITIONAL_CHINESE, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
        assertTrue(shown(home()).contains("瀏覽"));
        // Row 1, entry 3 is the reverb choice, stored as LARGEHALL.
        choose(home(), 1, 3);
        assertEquals("LARGEHALL", KaraokeApplication.getCurrentReverb());
    }

    @Test
    public void noticesFromServerAreShown() throws Exception {
        HomeActivity home = home();
        // Row 6 opens the notices, whose texts come from the server.
        clickRow(home, 6);
        List<String> texts = shown(open(home));
        assertTrue(texts.toString(), texts.containsAll(List.of("Welcome to the karaoke gallery!", "New songs by Cara Lin.")));
    }

    @Test
    public void helpPagesThroughQuestionsAndAnswers() throws Exception {
        HomeActivity home = home();
        clickRow(home, 7);
        Activity help = open(home);
        // Questions and answers pair by index, one pair per pager page.
        String[] q = help.getResources().getStringArray(R.array.questions);
        String[] a = help.getResources().getStringArray(R.array.answers);
        ViewPager pager = help.findViewById(R.id.pager);
        assertEquals(q.length, pager.getAdapter().getCount());
        for (int i = 0; i < q.length; i++) {
            // false means no smooth scroll, so the page changes at once, and settle then lays it
            // out.
            pager.setCurrentItem(i, false);
            settle(help);
            List<String> texts = shown(help);
            assertTrue(texts.toString(), texts.containsAll(List.of(q[i], a[i])));
            // The next question must not be visible. The modulo wraps the last page to the first,
            // so the arrays must hold at least two questions or this compares a question with
            // itself.
            assertFalse(texts.contains(q[(i + 1) % q.length]));
        }
    }

    @Test
    public void helpPageKeepsItsTextWhenRecreated() throws Exception {
        // recreate destroys and rebuilds the activity, as a rotation does, and the first page must
        // still show question and answer 0.
        org.robolectric.android.controller.ActivityController<HelpActivity> c =
                Robolectric.buildActivity(HelpActivity.class).setup().recreate();
        settle(c.get());
        List<String> texts = shown(c.get());
        assertTrue(texts.toString(), texts.containsAll(List.of(c.get().getResources().getStringArray(R.array.questions)[0],
                c.get().getResources().getStringArray(R.array.answers)[0])));
    }

    @Test
    public void screensNothingOpensStartDirectly() throws Exception {
        HomeActivity home = home();
        // The cover flow's songs go into DudeCache under "hotsong1", the key the grid is told to
        // read through extra_cache_key.
        AdapterView<?> hot = home.findViewById(R.id.cover_flow);
        List<Object> songs = new ArrayList<>();
        for (int i = 0; i < hot.getCount(); i++) {
            songs.add(hot.getItemAtPosition(i));
        }
        DudeCache.getIntance().put("hotsong1", songs);
        Activity grid = Robolectric.buildActivity(SongGirdActivity.class,
                new Intent().putExtra("extra_cache_key", "hotsong1")).setup().get();
        settle(grid);
        // The grid shows each cached song as singer, dash, title.
        assertTrue(shown(grid).toString(), shown(grid).containsAll(List.of("Ann Lee-Morning Light", "Ben Wu-Blue Evening")));

        // The package is deleted first, so its nonzero size after the loop shows that one of these
        // screens downloaded it again.
        File song = new File(Constants.DOWNLOAD_PATH + "dvd933111.zip");
        song.delete();
        for (Class<? extends Activity> c : List.of(CompanyAbout.class, SoftwareHelp.class, SongsActivity.class,
                RecentSongBrowseListActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            settle(a);
            assertFalse(c.getName(), a.isFinishing());
        }
        assertTrue(song.length() > 0);
        Robolectric.buildActivity(SoftwareHelp.class).setup().recreate(); // a later visit, a rotation: no new fetch
        // No started service may be pending at this point.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
