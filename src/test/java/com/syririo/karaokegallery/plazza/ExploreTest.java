package com.syririo.karaokegallery.plazza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.syririo.karaokegallery.HomeActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.provider.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends StandInTest {
    @Test
    public void explore() throws Exception {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        String root = com.syririo.common.Constants.RECORD_PATH;
        new File(root).mkdirs();
        String wav = root + "Moon River20240102030405_80_90.wav";
        byte[] pcm = new byte[44100 * 2];
        for (int i = 0; i < 44100; i++) { short s = (short) (8000 * Math.sin(i * 0.06)); pcm[2*i] = (byte) s; pcm[2*i+1] = (byte) (s >> 8); }
        try (FileOutputStream o = new FileOutputStream(wav)) { o.write(header(pcm.length)); o.write(pcm); }
        ContentValues v = new ContentValues();
        v.put("title", "Moon River"); v.put("artist_name_server", "Andy"); v.put("song_id", "s1"); v.put("downloaded", 2);
        v.put("wav_file", wav); v.put("timestamp", System.currentTimeMillis()); v.put("pitch_shifts", "0");
        home.getContentResolver().insert(DatabaseHelper.RecordTable.CONTENT_URI, v);
        home.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = null;
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            System.out.println("frag " + f);
            if (f instanceof com.syririo.karaokegallery.songlist.MyRecordListFragment) list = ((android.support.v4.app.ListFragment) f).getListView();
        }
        System.out.println("children " + list.getChildCount() + " count " + list.getCount());
        View share = list.getChildAt(0).findViewById(R.id.share_action);
        share.performClick();
        for (int i = 0; i < 100; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); if (shadowOf(home).peekNextStartedActivity() != null) break; }
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println("next " + next + " " + next.getExtras());
        java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("karaoke.server") + "/ADMService/registeruser").openConnection();
        h.setDoOutput(true); h.getOutputStream().write("{\"action\":\"signUp\",\"regType\":\"8dude\",\"email\":\"a@b.c\",\"password\":\"secret12\",\"regName\":\"Ann\"}".getBytes());
        System.out.println("signup " + new String(h.getInputStream().readAllBytes()));
        ActivityController<com.syririo.karaokegallery.login.LoginActivity> lc = Robolectric.buildActivity(com.syririo.karaokegallery.login.LoginActivity.class, next).setup();
        Activity login = lc.get();
        ((android.widget.EditText) login.findViewById(R.id.username_edit)).setText("a@b.c");
        ((android.widget.EditText) login.findViewById(R.id.password_edit)).setText("secret12");
        login.findViewById(R.id.login_btn).performClick();
        for (int i = 0; i < 100; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(0) == null && ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null && i > 40) break; }
        System.out.println("finished " + login.isFinishing() + " dialog " + ShadowDialog.getLatestDialog() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("  shown " + d + " " + d.isShowing());
        for (String t : new String[]{"/ADMService/recordlist/time?number=30", "/dynamodb/8dude-record"}) {
            System.out.println(t + " " + new String(new java.net.URL(System.getProperty("karaoke.server") + t).openStream().readAllBytes()));
        }
    }

    static byte[] header(int n) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }
}
