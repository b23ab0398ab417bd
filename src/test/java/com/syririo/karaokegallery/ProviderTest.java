/*
 * Writes Song rows through the ContentResolver and reads their titles back to pin the provider's
 * behavior. The tests cover replacement on a repeated song_id, item and directory URIs, update and
 * delete counts, change notifications, the extra tables, opening a version-10 database, and
 * SongLoader's observer. They rely on the song_id being the location's file name without .zip, so
 * music/101.zip and other/101.zip name the same song.
 */
package com.syririo.karaokegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syririo.common.widget.SongLoader;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.provider.DatabaseHelper.DownloadTable;
import com.syririo.karaokegallery.provider.DatabaseHelper.HighClickSongTable;
import com.syririo.karaokegallery.provider.DatabaseHelper.HotSongTable;
import com.syririo.karaokegallery.provider.DatabaseHelper.SongTable;
import com.syririo.karaokegallery.provider.DatabaseHelper.TopLikeSongTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Songs written and read back through the provider's content URIs, as the download and sync jobs write them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * Robolectric registers the providers from the app's manifest, so this resolver reaches the
     * app's own provider.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Every row gets the artist Ann, which the bulk test selects on.
     */
    private static ContentValues song(String location, String title, int state) {
        Song s = new Song();
        s.location = location;
        s.title = title;
        s.artist = "Ann";
        s.state = state;
        return s.generateContentValues();
    }

    /**
     * Titles come sorted by TITLE, each ending with ';', so an empty string means that no row
     * matched.
     */
    private String titles(Uri uri, String selection, String... args) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = cr.query(uri, null, selection, args, SongTable.TITLE)) {
            while (c.moveToNext()) sb.append(c.getString(c.getColumnIndex(SongTable.TITLE))).append(';');
        }
        return sb.toString();
    }

    @Test
    public void songsWrittenReadBackUpdatedAndDeleted() {
        final List<Uri> changed = new ArrayList<>();
        // Descendants are included, so changes notified on item URIs below the table URI are
        // recorded too.
        cr.registerContentObserver(DownloadTable.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean self, Uri uri) {
                changed.add(uri);
            }
        });
        Uri first = cr.insert(DownloadTable.CONTENT_URI, song("music/101.zip", "Moon", Song.STATE_DOWNLOADED));
        Uri item = cr.insert(DownloadTable.CONTENT_URI, song("music/102.zip", "River", Song.STATE_DOWNLOADED));
        // An inserted row's URI is the table URI with the row's numeric id appended.
        assertEquals(DownloadTable.CONTENT_URI, Uri.parse(item.toString().replaceAll("/\\d+$", "")));
        assertEquals("River;", titles(item, null));
        assertEquals("Moon;", titles(DownloadTable.CONTENT_URI, SongTable.SONG_ID + " = ?", "101"));

        // the same song_id replaces the row
        cr.insert(DownloadTable.CONTENT_URI, song("other/101.zip", "Moon again", Song.STATE_DOWNLOADED));
        assertEquals("Moon again;River;", titles(DownloadTable.CONTENT_URI, null));
        // The replacing row has a new id, so the first row's URI now finds nothing.
        assertEquals("", titles(first, null));

        ContentValues cv = new ContentValues();
        cv.put(SongTable.TITLE, "River 2");
        assertEquals(1, cr.update(item, cv, null, null));
        // The selection narrows the item URI's own row, and River's song_id is 102, so nothing
        // matches.
        assertEquals(0, cr.update(item, cv, SongTable.SONG_ID + " = ?", new String[] {"101"}));
        assertEquals("River 2;", titles(item, null));
        assertEquals(1, cr.delete(item, null, null));
        assertEquals("Moon again;", titles(DownloadTable.CONTENT_URI, null));
        // Six changes are seen across the six insert, update and delete calls, with the delete's
        // item URI last.
        assertEquals(6, changed.size());
        assertEquals(item, changed.get(5));
    }

    @Test
    public void bulkInsertKeepsOneRowPerSongId() {
        ContentValues[] cvs = {song("a/1.zip", "One", 0), song("a/2.zip", "Two", 0), song("b/1.zip", "One bis", 0)};
        // bulkInsert counts all three values, even though b/1.zip replaces the row for a/1.zip and
        // leaves two rows.
        assertEquals(3, cr.bulkInsert(SongTable.CONTENT_URI, cvs));
        assertEquals("One bis;Two;", titles(SongTable.CONTENT_URI, SongTable.ARIST_NAME_SERVER + " = ?", "Ann"));
        assertEquals(SongTable.CONTENT_TYPE, cr.getType(SongTable.CONTENT_URI));
    }

    @Test
    public void freshInstallHasTopLikeAndHighClickTables() {
        ContentValues cv = new ContentValues();
        cv.put(TopLikeSongTable.SONG_NAME, "Moon");
        assertNotNull(cr.insert(TopLikeSongTable.CONTENT_URI, cv));
        // The same values go into both tables; a single row in the high-click table shows that the
        // two tables are separate.
        assertNotNull(cr.insert(HighClickSongTable.CONTENT_URI, cv));
        try (Cursor c = cr.query(HighClickSongTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void upgradeFromVersion10GivesDownloadsAPriority() {
        // Writes a version-10 schema under the provider's database name before this test makes any
        // provider call, so the insert below works only if the provider upgrades that file.
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("8dude.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE song(_id INTEGER PRIMARY KEY, downloaded INTEGER)");
        db.execSQL("CREATE TABLE record(_id INTEGER PRIMARY KEY, title TEXT)");
        db.execSQL("CREATE TABLE download(_id INTEGER PRIMARY KEY, timestamp INTEGER, artist_name_server TEXT,"
                + " title TEXT, location TEXT, picture_url TEXT, downloaded INTEGER, pitch_shifts TEXT, song_id TEXT UNIQUE)");
        db.setVersion(10);
        db.close();
        assertNotNull(cr.insert(DownloadTable.CONTENT_URI, song("music/101.zip", "Moon", Song.STATE_DOWNLOADED)));
        assertEquals("Moon;", titles(DownloadTable.CONTENT_URI, null));
    }

    @Test
    public void songLoaderLetsGoOfTheTableWhenReset() {
        SongLoader loader = new SongLoader(RuntimeEnvironment.getApplication(), HotSongTable.CONTENT_URI, null, null, null, null);
        // Creating the loader registers exactly one observer on the hot-song URI, and reset has to
        // remove it.
        assertEquals(1, Shadows.shadowOf(cr).getContentObservers(HotSongTable.CONTENT_URI).size());
        loader.reset();
        assertEquals(0, Shadows.shadowOf(cr).getContentObservers(HotSongTable.CONTENT_URI).size());
    }
}
