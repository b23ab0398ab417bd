/*
 * Starts HomeActivity against the local server and checks what it shows: three tabs, the category
 * names in its list and the sliding menu's rows; it also writes screenshots under target. The
 * static helpers are shared by the screen tests. home and open build an activity and settle it,
 * and settle drives layout, the main looper and the intent services the app started for ten
 * rounds. shownTexts, text and png then read back what a user would see.
 */
package com.syririo.karaokegallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The start: Home on the stand-in server; prints the texts it shows and writes target/home.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHomeTest extends StandInTest {

    /** Lays the screen out, runs the intent services the app started and lets tasks and loaders finish. */
    @SuppressWarnings("unchecked")
    static void settle(Activity a) throws Exception {
        // Ten rounds give work that one round starts, such as a service started from a loaded
        // result, its own pass in a later round.
        for (int k = 0; k < 10; k++) {
            View d = a.getWindow().getDecorView();
            DisplayMetrics m = a.getResources().getDisplayMetrics();
            // Each round measures and lays out the decor at the exact display size, so views added
            // since the last round get real sizes for the visible-rect checks and png.
            d.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, m.widthPixels, m.heightPixels);
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            // Each started service is taken off the queue: an IntentService runs its handler
            // synchronously on this thread, and any other kind is dropped without running.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<?> c = Class.forName(i.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(c)) {
                    Robolectric.buildIntentService((Class<IntentService>) c, i).create().handleIntent();
                }
            }
            // The pause gives background threads time to post their results, which the second idle
            // then delivers.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> shownTexts(View v, List<String> out) {
        // A TextView counts only if it and its parents are visible, part of it lies on screen and
        // its text is not empty.
        if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())
                && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // Visits children in order, so texts come out depth-first in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shownTexts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Opens the sliding menu if it is closed and clicks the given row. */
    static void clickRow(HomeActivity home, int row) throws Exception {
        ListView list = home.findViewById(R.id.slide_menu_list);
        if (!list.isShown()) {
            home.onOptionsItemSelected(new RoboMenuItem(R.id.slide_menu_switch));
            settle(home);
        }
        // getChildAt counts only the children the list has laid out, so row matches the adapter
        // position only while the list shows its first row at the top.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
    }

    /** Starts the screen the activity last started, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity open(Activity from) throws Exception {
        // Takes the next intent the activity started, loads its class by name and runs it through
        // setup, from create to resume.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
        settle(a);
        return a;
    }

    static HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle(home);
        return home;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void png(View v, String name) throws Exception {
        // The view must already be laid out, because the bitmap takes the view's current width and
        // height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The target folder is resolved against the working directory.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void homeStarts() throws Exception {
        HomeActivity home = home();
        View decor = home.getWindow().getDecorView();
        System.out.println("Home shows: " + shownTexts(decor, new ArrayList<>()));
        png(decor, "home.png");

        ActionBar bar = home.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Browse My downloads My records", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText()
                + " " + bar.getTabAt(2).getText());
        // Only the list's texts are compared, and they are sorted first, so the order the
        // categories arrive in does not matter.
        List<String> categories = shownTexts(home.findViewById(android.R.id.list), new ArrayList<>());
        Collections.sort(categories);
        assertEquals(List.of("Folk", "Pop"), categories);

        // The menu rows are laid out and shown only after a settle.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.slide_menu_switch));
        settle(home);
        List<String> menu = shownTexts(home.findViewById(R.id.slide_menu_list), new ArrayList<>());
        System.out.println("Menu shows: " + shownTexts(home.findViewById(R.id.head_layout), new ArrayList<>()) + " " + menu);
        png(decor, "home-menu.png");
        assertEquals(List.of("Log in", "Settings", "Music plaza", "Search", "Offer wall", "Purchase",
                "Notifications", "Help", "Exit"), menu);
        assertEquals("Guest Not signed in", text(home, R.id.user_name) + " " + text(home, R.id.user_email));
    }
}
