/*
 * Defines the schema of a SQLite database that backs a content provider, and opens, creates and
 * migrates it. Each nested table class supplies its table name, content URIs, MIME types and the
 * SQLite conflict algorithm its writes should use. BaseTable holds one static UriMatcher, and
 * createTableClass turns an incoming URI into a fresh table object, flagged as single-row or
 * collection. onCreate creates every table with IF NOT EXISTS. onUpgrade drops three tables,
 * applies per-release migrations in version order and then calls onCreate to build whatever is
 * missing. All column and table names are shared constants, so the SQL here and callers stay in
 * step only through these fields.
 */
package com.syririo.karaokegallery.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.syririo.karaokegallery.model.Song;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper for the "8dude.db" file; the framework calls onCreate when the file has no
 * schema yet and onUpgrade when the stored version is below DATABASE_VERSION.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Host part of every CONTENT_URI, the authority every matcher entry is registered under, and
     * part of every MIME type string, so changing it changes all of them together.
     */
    public static final String AUTHORITY = "com.syririo.karaokegallery";

    /**
     * Log tag for the migration messages in onUpgrade.
     */
    public static final String TAG = "DatabaseHelper";

    /**
     * File name handed to SQLiteOpenHelper; a different name would open a separate, empty database
     * and leave the existing file untouched.
     */
    private static final String DATABASE_NAME = "8dude.db";

    /**
     * Schema versions of earlier releases; each one is a case label in onUpgrade, and the step
     * under it moves the schema from that release to the next one.
     */
    private static final int DATABASE_RELEASED_VERSION_1 = 10;
    private static final int DATABASE_RELEASED_VERSION_2 = 13;
    private static final int DATABASE_RELEASED_VERSION_3 = 18;
    private static final int DATABASE_RELEASED_VERSION_4 = 20;
    private static final int DATABASE_RELEASED_VERSION_5 = 21;
    private static final int DATABASE_RELEASED_VERSION_6 = 22;


    /**
     * Newest schema version. It is the upper bound of the onUpgrade loop through DATABASE_VERSION,
     * so the loop's last iteration is 22.
     */
    private static final int DATABASE_LATEST_RELEASE_VERSION = 23;

    /**
     * Passed to the SQLiteOpenHelper constructor; raising it makes the framework call onUpgrade on
     * existing installs with oldVersion set to the stored version and newVersion set to this
     * value.
     */
    private static final int DATABASE_VERSION = DATABASE_LATEST_RELEASE_VERSION;

    /**
     * Notice table. check NOTICE_ID for uniqueness
     */
    public static final class NoticeTable extends BaseTable {

        /**
         * Used both as the SQL table name and as the URI path segment; the matcher entries in
         * BaseTable are built from this same constant.
         */
        public static final String TABLE_NAME = "notice";

        public static final Uri CONTENT_URI;

        /**
         * Same as CONTENT_URI plus a trailing slash; a row id written after it, as in
         * ".../notice/5", matches the "/#" pattern and yields the single-row match code.
         */
        public static final Uri CONTENT_ID_URI_BASE;

        /**
         * MIME type returned for collection URIs; the item variant below is returned when the
         * matched URI ended in a numeric id.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "-notice";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-notice";

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        /**
         * Declared UNIQUE in onCreate, so together with CONFLICT_REPLACE a second notice with the
         * same id replaces the stored row.
         */
        public static final String NOTICE_ID = "notice_id";

        /**
         * Stored as an INTEGER column next to the JSON text of the notice.
         */
        public static final String VERSION = "version";

        public static final String JSON = "json";


        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            // Reads isItem through the accessor; the other tables read the field directly, with
            // the same result.
            return isItem() ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            // With REPLACE, an insert that collides on notice_id deletes the old row and inserts
            // the new one, so the row gets a new _ID.
            return SQLiteDatabase.CONFLICT_REPLACE;
        }

    }


    /**
     * Uploaded song table.
     */
    public static final class UploadTable extends BaseTable {

        /**
         * Has no UNIQUE column besides _ID, so REPLACE only takes effect when a caller supplies an
         * _ID that already exists.
         */
        public static final String TABLE_NAME = "upload";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "-upload";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-upload";

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        /**
         * Column list matches the upload CREATE statement in onCreate; SONGID and DYNAUPLOAD exist
         * in older databases only after the version-18 step of onUpgrade.
         */
        public static final String MP3FILE = "mp3file";

        public static final String SONGNAME = "songName";

        public static final String SHAREDURL = "sharedUrl";

        public static final String FOLDER = "folder";

        /**
         * Added to existing upload tables by the DATABASE_RELEASED_VERSION_3 step.
         */
        public static final String SONGID = "songId";

        /**
         * Stored as TEXT like the other upload columns.
         */
        public static final String DYNAUPLOAD = "dynaUpload";

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            return SQLiteDatabase.CONFLICT_REPLACE;
        }

    }


    /**
     * Record table, the recording songs go here.
     */
    public static final class RecordTable extends SongTable {

        /**
         * Hides SongTable.TABLE_NAME rather than overriding it, because static fields are not
         * polymorphic: code must name RecordTable.TABLE_NAME, while SongTable.TABLE_NAME still
         * means "song". Columns come from SongTable.
         */
        public static final String TABLE_NAME = "record";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "-record";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-record";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        /**
         * Only the record table has this column.
         */
        public static final String WAV_FILE = "wav_file";

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            // The record table's song_id is not UNIQUE, so IGNORE only affects inserts that reuse
            // an existing _ID; such a row is skipped rather than replacing the stored one.
            return SQLiteDatabase.CONFLICT_IGNORE;
        }

    }

    /**
     * Download table, the songs in processing/successfully downloaded go here. check SONG_ID for
     * uniqueness.
     */
    public static class DownloadTable extends SongTable {

        /**
         * Inherits SongTable's column names; song_id is UNIQUE here, so with REPLACE, saving the
         * same song id again overwrites the earlier row.
         */
        public static final String TABLE_NAME = "download";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "-download";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-download";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            // REPLACE on the UNIQUE song_id column keeps one row per song id.
            return SQLiteDatabase.CONFLICT_REPLACE;
        }

    }

    /**
     * Hot songs table.
     */
    public static class HotSongTable extends SongTable {

        /**
         * Inherits all of SongTable's column names, but the hot table is created with only _id,
         * json, timestamp and song_id, so only those names exist in it.
         */
        public static final String TABLE_NAME = "hot";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "-hot";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-hot";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            return SQLiteDatabase.CONFLICT_REPLACE;
        }

    }

    /**
     * Recent songs table
     */

    public static class RecentSongTable extends BaseTable {

        /**
         * Dropped and rebuilt by every onUpgrade, so its rows never survive a version change.
         */
        public static final String TABLE_NAME = "recentSong";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY
                + "-recentSong";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-recentSong";

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        /**
         * Unlike the other tables' column names, these fields are not final.
         */
        public static String REG_NAME = "regName";

        public static String SONG_NAME = "songName";

        public static String URL = "url";

        public static String SCORE = "score";

        public static String RECORD_ID = "recordId";

        public static String CREATE_DATE = "createDate";

        public static String HEADIMAGE_URL = "headImageUrl";

        /**
         * Separate from the inherited INTEGER timestamp column; this one is stored as TEXT.
         */
        public static String RS_TIMESTAMP = "rs_timeStamp";
        
        /**
         * Present only in the onCreate schema, not in the version-20 CREATE statement; the table
         * is rebuilt by onCreate after every upgrade, so it exists once onUpgrade finishes.
         */
        public static String TABLE_TYPE = "tableType";
        
        /**
         * Like TABLE_TYPE, CLICK and LIKE, this column appears only in the onCreate version of the
         * table.
         */
        public static String USER_ID = "userId";
        
        public static String LIKE = "like";
        
        public static String CLICK = "click";

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            return SQLiteDatabase.CONFLICT_REPLACE;
        }
    }

    /**
     * TopLike songs table
     */

    public static class TopLikeSongTable extends BaseTable {

        /**
         * Created by onCreate and by the version-20 step; not dropped at the start of onUpgrade,
         * so its rows persist across upgrades.
         */
        public static final String TABLE_NAME = "TopLikeSong";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY
                + "-TopLikeSong";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-TopLikeSong";

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        public static String REG_NAME = "regName";

        public static String SONG_NAME = "songName";

        public static String URL = "url";

        public static String SCORE = "score";

        public static String RECORD_ID = "recordId";
        
        /**
         * The count column that distinguishes this table from HighClickSongTable; both store it as
         * TEXT.
         */
        public static String LIKE = "like";

        public static String CREATE_DATE = "createDate";

        public static String HEADIMAGE_URL = "headImageUrl";

        public static String RS_TIMESTAMP = "rs_timeStamp";

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            return SQLiteDatabase.CONFLICT_REPLACE;
        }
    }

    /**
     * HighClick songs table
     */

    public static class HighClickSongTable extends BaseTable {

        /**
         * Mirrors TopLikeSongTable with a CLICK column in place of LIKE; also kept across
         * upgrades.
         */
        public static final String TABLE_NAME = "HighClickSong";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY
                + "-HighClickSong";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-HighClickSong";

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        public static String REG_NAME = "regName";

        public static String SONG_NAME = "songName";

        public static String URL = "url";

        public static String SCORE = "score";

        public static String RECORD_ID = "recordId";

        public static String CLICK = "click";
        
        public static String CREATE_DATE = "createDate";

        public static String HEADIMAGE_URL = "headImageUrl";

        public static String RS_TIMESTAMP = "rs_timeStamp";

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            return SQLiteDatabase.CONFLICT_REPLACE;
        }
    }
    /**
     * Song table, the songs in perspective of an artist or a song go here. check SONG_ID for
     * uniqueness.
     */
    public static class SongTable extends BaseTable {

        /**
         * Its column constants are shared with RecordTable, DownloadTable and HotSongTable, which
         * extend it and only change the table name, URIs and types.
         */
        public static final String TABLE_NAME = "song";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY + "-song";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-song";

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        /**
         * Written by the current schema; the version-10 migration reads the artist from
         * ARIST_NAME_SERVER instead.
         */
        public static final String ARTIST_NAME = "artist_name";

        /**
         * Column "artist_name_server"; the version-10 migration copies it into the download
         * table's column of the same name.
         */
        public static final String ARIST_NAME_SERVER = "artist_name_server";

        public static final String TITLE = "title";

        public static final String LOCATION = "location";

        public static final String LARGE_PICTURE_URL = "large_picture_url";

        public static final String PICTURE_URL = "picture_url";

        /**
         * INTEGER download state; the version-10 migration selects the rows where it equals
         * Song.STATE_DOWNLOADED.
         */
        public static final String DOWNLOADED = "downloaded";

        /**
         * UNIQUE in the song, download and hot tables, but not in the record table.
         */
        public static final String SONG_ID = "song_id";

        public static final String JSON = "json";

        /**
         * TEXT column; the version-10 migration stores the string "0" in it for every row it
         * copies.
         */
        public static final String PITCH_SHIFTS = "pitch_shifts";

        /**
         * Added to existing download and song tables by the DATABASE_RELEASED_VERSION_6 step; the
         * record table has no such column.
         */
        public static final String PRIORITY = "priority";

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            return SQLiteDatabase.CONFLICT_REPLACE;
        }

    }

    /**
     * Category table. check CATEGORY for uniqueness.
     */
    public static final class CategoryTable extends BaseTable {

        /**
         * Dropped at the start of every onUpgrade and recreated empty by onCreate.
         */
        public static final String TABLE_NAME = "category";

        public static final Uri CONTENT_URI;

        public static final Uri CONTENT_ID_URI_BASE;

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + AUTHORITY
                + "-category";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + AUTHORITY
                + "-category";

        static {
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
            CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
        }

        /**
         * The column value is also "category", the same as the table name; it is UNIQUE, so
         * REPLACE keeps one row per category name.
         */
        public static final String CATEGORY = "category";

        public static final String PICTURE_URL = "picture_url";

        /**
         * Plain TEXT; any structure inside the value is left to the code that writes it.
         */
        public static final String ARTISTS = "artists";

        @Override
        public String getTableName() {

            return TABLE_NAME;
        }

        @Override
        public String getContentType() {

            return isItem ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
        }

        @Override
        public Uri getContentUri() {

            return CONTENT_URI;
        }

        @Override
        public Uri getContentIdUriBase() {

            return CONTENT_ID_URI_BASE;
        }

        @Override
        public int conflictAlgorithm() {

            return SQLiteDatabase.CONFLICT_REPLACE;
        }

    }

    /**
     * The base class of all tables
     */
    public static abstract class BaseTable implements BaseColumns {

        /**
         * Shared name of the INTEGER timestamp column every table defines; _ID ("_id") comes from
         * BaseColumns.
         */
        public static final String TIMESTAMP = "timestamp";

        /**
         * Match codes come in pairs: the odd one for a table's collection URI and the next even
         * one for its "/#" item URI; createTableClass derives isItem from that parity, so any new
         * pair must keep it.
         */
        private static final int CATEGORY = 1;

        private static final int CATEGORY_ID = 2;

        private static final int SONG = 3;

        private static final int SONG_ID = 4;

        private static final int RECORD = 5;

        private static final int RECORD_ID = 6;

        private static final int DOWNLOAD = 7;

        private static final int DOWNLOAD_ID = 8;

        private static final int HOT = 9;

        private static final int HOT_ID = 10;

        private static final int UPLOAD = 11;

        private static final int UPLOAD_ID = 12;

        private static final int NOTICE = 13;

        private static final int NOTICE_ID = 14;

        private static final int RECENT_SONG = 15;

        private static final int RECENT_SONG_ID = 16;
      
        private static final int TOPLIKE_SONG = 17;

        private static final int TOPLIKE_SONG_ID = 18;
        
        private static final int HIGHCLICK_SONG = 19;

        private static final int HIGHCLICK_SONG_ID = 20;
        
        /**
         * Built once when BaseTable is first loaded and shared by every call to createTableClass.
         */
        static UriMatcher mUriMatcher;

        static {
            // With NO_MATCH as the root code, any URI that fits no pattern returns -1 and reaches
            // the default branch of createTableClass.
            mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            // "#" accepts only a numeric segment, so ".../category/12" matches CATEGORY_ID while
            // ".../category/abc" matches nothing.
            mUriMatcher.addURI(AUTHORITY, CategoryTable.TABLE_NAME, CATEGORY);
            mUriMatcher.addURI(AUTHORITY, CategoryTable.TABLE_NAME + "/#", CATEGORY_ID);

            mUriMatcher.addURI(AUTHORITY, SongTable.TABLE_NAME, SONG);
            mUriMatcher.addURI(AUTHORITY, SongTable.TABLE_NAME + "/#", SONG_ID);

            mUriMatcher.addURI(AUTHORITY, RecordTable.TABLE_NAME, RECORD);
            mUriMatcher.addURI(AUTHORITY, RecordTable.TABLE_NAME + "/#", RECORD_ID);

            mUriMatcher.addURI(AUTHORITY, DownloadTable.TABLE_NAME, DOWNLOAD);
            mUriMatcher.addURI(AUTHORITY, DownloadTable.TABLE_NAME + "/#", DOWNLOAD_ID);

            mUriMatcher.addURI(AUTHORITY, HotSongTable.TABLE_NAME, HOT);
            mUriMatcher.addURI(AUTHORITY, HotSongTable.TABLE_NAME + "/#", HOT_ID);

            mUriMatcher.addURI(AUTHORITY, UploadTable.TABLE_NAME, UPLOAD);
            mUriMatcher.addURI(AUTHORITY, UploadTable.TABLE_NAME + "/#", UPLOAD_ID);

            mUriMatcher.addURI(AUTHORITY, NoticeTable.TABLE_NAME, NOTICE);
            mUriMatcher.addURI(AUTHORITY, NoticeTable.TABLE_NAME + "/#", NOTICE_ID);

            mUriMatcher.addURI(AUTHORITY, RecentSongTable.TABLE_NAME, RECENT_SONG);
            mUriMatcher.addURI(AUTHORITY, RecentSongTable.TABLE_NAME + "/#", RECENT_SONG_ID);

            mUriMatcher.addURI(AUTHORITY, TopLikeSongTable.TABLE_NAME, TOPLIKE_SONG);
            mUriMatcher.addURI(AUTHORITY, TopLikeSongTable.TABLE_NAME + "/#", TOPLIKE_SONG_ID);
            
            mUriMatcher.addURI(AUTHORITY, HighClickSongTable.TABLE_NAME, HIGHCLICK_SONG);
            mUriMatcher.addURI(AUTHORITY, HighClickSongTable.TABLE_NAME + "/#", HIGHCLICK_SONG_ID);
          
        }

        /**
         * Each subclass returns its own constant; the base class cannot read the subclasses'
         * hidden static TABLE_NAME fields, so it asks through these methods.
         */
        public abstract String getTableName();

        /**
         * Returns one of the SQLiteDatabase CONFLICT_ constants; RecordTable gives IGNORE, every
         * other table REPLACE.
         */
        public abstract int conflictAlgorithm();

        public abstract String getContentType();

        public abstract Uri getContentUri();

        public abstract Uri getContentIdUriBase();

        /**
         * Defaults to false and is set only by createTableClass, so a table made with new directly
         * reports the collection MIME type.
         */
        protected boolean isItem = false;

        /**
         * Returns a new instance on each call. Example: ".../download/7" matches DOWNLOAD_ID (8);
         * the switch builds a DownloadTable, 8 is even so isItem becomes true, and getContentType
         * then returns the download item type.
         */
        public static BaseTable createTableClass(Uri uri) {

            BaseTable ret;

            int type = mUriMatcher.match(uri);
            // Each table's collection and item codes share one case, so both URI forms yield the
            // same class and differ only in isItem.
            switch (type) {
            case CATEGORY:
            case CATEGORY_ID:
                ret = new CategoryTable();
                break;
            case SONG:
            case SONG_ID:
                ret = new SongTable();
                break;
            case RECORD:
            case RECORD_ID:
                ret = new RecordTable();
                break;
            case DOWNLOAD:
            case DOWNLOAD_ID:
                ret = new DownloadTable();
                break;

            case HOT:
            case HOT_ID:
                ret = new HotSongTable();
                break;
            case UPLOAD:
            case UPLOAD_ID:
                ret = new UploadTable();
                break;
            case NOTICE:
            case NOTICE_ID:
                ret = new NoticeTable();
                break;
            case RECENT_SONG:
            case RECENT_SONG_ID:
                ret = new RecentSongTable();
                break;
            case TOPLIKE_SONG:
            case TOPLIKE_SONG_ID:
                ret = new TopLikeSongTable();
                break;
            case HIGHCLICK_SONG:
            case HIGHCLICK_SONG_ID:
            	ret = new HighClickSongTable();
            	break;
            // Reached for unknown paths, other authorities and URIs with extra segments such as
            // ".../song/3/x", which no pattern matches.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // even match codes are the "/#" item URIs
            ret.isItem = (type % 2 == 0);

            return ret;
        }

        /**
         * True when the URI that produced this object ended in a numeric id.
         */
        public boolean isItem() {

            return isItem;
        }
    }

    /**
     * Package-private, so only code in this package can construct it.
     */
    DatabaseHelper(Context context) {

        // A null CursorFactory makes queries return the framework's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can call this method afterwards to create
     * only the tables that are missing; tables that already exist keep the columns they have.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // CATEGORY is UNIQUE here, which is the column CategoryTable's REPLACE conflicts on.
        String create = "CREATE TABLE IF NOT EXISTS " + CategoryTable.TABLE_NAME + "("
                + CategoryTable._ID + " INTEGER PRIMARY KEY," +
                // canonical timestamp
                CategoryTable.TIMESTAMP + " INTEGER ," +
                // category name
                CategoryTable.CATEGORY + " TEXT UNIQUE, " +
                // the artists under this category
                CategoryTable.ARTISTS + " TEXT, " + 
                // the category picture url
                CategoryTable.PICTURE_URL + " TEXT " + ");";
        db.execSQL(create);

        // The version-10 upgrade drops this table, and the final onCreate call in onUpgrade
        // recreates it empty with this column set.
        create = "CREATE TABLE IF NOT EXISTS " + SongTable.TABLE_NAME + "(" + SongTable._ID
                + " INTEGER PRIMARY KEY," +
                // canonical timestamp
                SongTable.TIMESTAMP + " INTEGER ," +
                // artist name
                SongTable.ARTIST_NAME + " TEXT, " +
                // artist name from server
                SongTable.ARIST_NAME_SERVER + " TEXT, " +
                // song name/title
                SongTable.TITLE + " TEXT, " +
                // local path of mp3 file
                SongTable.LOCATION + " TEXT, " +
                // song/artist large picture
                SongTable.LARGE_PICTURE_URL + " TEXT, " +
                // song/artist picture
                SongTable.PICTURE_URL + " TEXT, " +
                // download state
                SongTable.DOWNLOADED + " INTEGER, " +
                // recorded pitch shifts
                SongTable.PITCH_SHIFTS + " TEXT, " +
                // song priority
                SongTable.PRIORITY + " INTEGER, " +
                // song id
                SongTable.SONG_ID + " TEXT UNIQUE" + ");";
        db.execSQL(create);

        // This is the only definition with tableType, userId, click and like; since onUpgrade
        // always drops this table first, upgraded databases get it from here too.
        create = "CREATE TABLE IF NOT EXISTS " + RecentSongTable.TABLE_NAME + "(" + RecentSongTable._ID
                + " INTEGER PRIMARY KEY," +
                // canonical timestamp
                RecentSongTable.TIMESTAMP + " INTEGER ," +
                // regName
                RecentSongTable.REG_NAME + " TEXT, " +
                // songName
                RecentSongTable.SONG_NAME + " TEXT, " +
                // score
                RecentSongTable.SCORE + " TEXT, " +
                // table type
                RecentSongTable.TABLE_TYPE + " INTEGER," +
                //userId
                RecentSongTable.USER_ID + " TEXT, "+
                //click count
                RecentSongTable.CLICK + " TEXT, "+
                //like count
                RecentSongTable.LIKE + " TEXT, "+
                // createDate
                RecentSongTable.CREATE_DATE + " TEXT, " +
                // url
                RecentSongTable.URL + " TEXT, " +
                // headImageUrl
                RecentSongTable.HEADIMAGE_URL + " TEXT, " +
                // recordId
                RecentSongTable.RECORD_ID + " TEXT, " +
                // rs_timeStamp
                RecentSongTable.RS_TIMESTAMP + " TEXT, " +
                // unique column named TEXT
                " TEXT UNIQUE" + ");";
        // Runs after the recentSong statement is built; each create string is executed before the
        // variable is reused for the next table.
        db.execSQL(create);
        
        // Same column set as the version-20 definition in onUpgrade, so both paths produce an
        // identical table.
        create = "CREATE TABLE IF NOT EXISTS " + TopLikeSongTable.TABLE_NAME + "(" + TopLikeSongTable._ID
                + " INTEGER PRIMARY KEY," +
                TopLikeSongTable.TIMESTAMP + " INTEGER ," +
                TopLikeSongTable.REG_NAME + " TEXT, " +
                TopLikeSongTable.SONG_NAME + " TEXT, " +
                TopLikeSongTable.SCORE + " TEXT, " +
                TopLikeSongTable.LIKE + " TEXT, " +
                TopLikeSongTable.CREATE_DATE + " TEXT, " +
                TopLikeSongTable.URL + " TEXT, " +
                TopLikeSongTable.HEADIMAGE_URL + " TEXT, " +
                TopLikeSongTable.RECORD_ID + " TEXT, " +
                TopLikeSongTable.RS_TIMESTAMP + " TEXT, " +
                // unique column named TEXT
                " TEXT UNIQUE" + ");";
        db.execSQL(create);

        // Same column set as in the version-20 step of onUpgrade.
        create = "CREATE TABLE IF NOT EXISTS " + HighClickSongTable.TABLE_NAME + "(" + HighClickSongTable._ID
                + " INTEGER PRIMARY KEY," +
                HighClickSongTable.TIMESTAMP + " INTEGER ," +
                HighClickSongTable.REG_NAME + " TEXT, " +
                HighClickSongTable.SONG_NAME + " TEXT, " +
                HighClickSongTable.SCORE + " TEXT, " +
                HighClickSongTable.CLICK + " TEXT, " +
                HighClickSongTable.CREATE_DATE + " TEXT, " +
                HighClickSongTable.URL + " TEXT, " +
                HighClickSongTable.HEADIMAGE_URL + " TEXT, " +
                HighClickSongTable.RECORD_ID + " TEXT, " +
                HighClickSongTable.RS_TIMESTAMP + " TEXT, " +
                // unique column named TEXT
                " TEXT UNIQUE" + ");";
        db.execSQL(create);

        // Only four columns, although HotSongTable inherits every SongTable name; song_id UNIQUE
        // plus REPLACE keeps one row per song id.
        create = "CREATE TABLE IF NOT EXISTS " + HotSongTable.TABLE_NAME + "(" + HotSongTable._ID
                + " INTEGER PRIMARY KEY," +
                // json string
                HotSongTable.JSON + " TEXT ," +
                // canonical timestamp
                HotSongTable.TIMESTAMP + " INTEGER ," +
                // song id
                HotSongTable.SONG_ID + " TEXT UNIQUE" + ");";
        db.execSQL(create);

        // Same columns as the song table; song_id is UNIQUE, matching DownloadTable's REPLACE.
        create = "CREATE TABLE IF NOT EXISTS " + DownloadTable.TABLE_NAME + "(" + DownloadTable._ID
                + " INTEGER PRIMARY KEY," +
                // canonical timestamp
                DownloadTable.TIMESTAMP + " INTEGER ," +
                // artist name
                DownloadTable.ARTIST_NAME + " TEXT, " +
                // artist name from server
                DownloadTable.ARIST_NAME_SERVER + " TEXT, " +
                // song name/title
                DownloadTable.TITLE + " TEXT, " +
                // local path of mp3 file
                DownloadTable.LOCATION + " TEXT, " +
                // song/artist picture
                DownloadTable.PICTURE_URL + " TEXT, " +
                // song/artist large picture
                DownloadTable.LARGE_PICTURE_URL + " TEXT, " +
                // download state
                DownloadTable.DOWNLOADED + " INTEGER, " +
                // recorded pitch shifts
                DownloadTable.PITCH_SHIFTS + " TEXT, " +
                // song priority
                DownloadTable.PRIORITY + " INTEGER, " +
                // song id
                DownloadTable.SONG_ID + " TEXT UNIQUE" + ");";
        db.execSQL(create);

        // song_id has no UNIQUE here and there is no priority column; the extra wav_file column
        // holds the recording's file location.
        create = "CREATE TABLE IF NOT EXISTS " + RecordTable.TABLE_NAME + "(" + RecordTable._ID
                + " INTEGER PRIMARY KEY," +
                // canonical timestamp
                RecordTable.TIMESTAMP + " INTEGER ," +
                // artist name
                RecordTable.ARTIST_NAME + " TEXT, " +
                // artist name from server
                RecordTable.ARIST_NAME_SERVER + " TEXT, " +
                // song name/title
                RecordTable.TITLE + " TEXT, " +
                // local path of mp3 file
                RecordTable.LOCATION + " TEXT, " +
                // song/artist picture
                RecordTable.PICTURE_URL + " TEXT, " +
                // download state
                RecordTable.DOWNLOADED + " INTEGER, " +
                // song id
                RecordTable.SONG_ID + " TEXT," +
                // song/artist large picture
                RecordTable.LARGE_PICTURE_URL + " TEXT, " +
                // recorded pitch shifts
                RecordTable.PITCH_SHIFTS + " TEXT, " +
                // wav file location
                RecordTable.WAV_FILE + " TEXT " + ");";
        db.execSQL(create);

        // No UNIQUE column beyond _ID.
        create = "CREATE TABLE IF NOT EXISTS " + UploadTable.TABLE_NAME + "(" + UploadTable._ID
                + " INTEGER PRIMARY KEY," +
                // upload mp3 file
                UploadTable.MP3FILE + " TEXT, " +
                // canonical timestamp
                UploadTable.TIMESTAMP + " INTEGER ," +
                UploadTable.FOLDER + " TEXT, "+
                UploadTable.SONGNAME + " TEXT, "+
                UploadTable.SONGID + " TEXT, " +
                UploadTable.DYNAUPLOAD + " TEXT, "+
                UploadTable.SHAREDURL + " TEXT " + ");";
        db.execSQL(create);

        // notice_id is the column the REPLACE conflict resolution acts on.
        create = "CREATE TABLE IF NOT EXISTS " + NoticeTable.TABLE_NAME + "(" + NoticeTable._ID
                + " INTEGER PRIMARY KEY," +
                // canonical timestamp
                NoticeTable.TIMESTAMP + " INTEGER ," +
                // version number
                NoticeTable.VERSION + " INTEGER, " +
                // notice id
                NoticeTable.NOTICE_ID + " String UNIQUE, " +
                // json string
                NoticeTable.JSON + " TEXT " + ");";
        db.execSQL(create);
    }


    /**
     * Steps run in this order: drop recentSong, hot and category; run the step for each version
     * from oldVersion up to 22; then call onCreate, which recreates the dropped tables with the
     * current columns and leaves the rest as migrated. Data in the three dropped tables is lost.
     * Example from 15: versions 15 to 22 run, hitting the cases for 18, 20, 21 and 22, and the
     * other values fall to default.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	// Runs before the loop, so the version-20 step finds recentSong absent and creates it, and
    	// the version-21 step then drops it again.
    	db.execSQL("DROP TABLE IF EXISTS " + RecentSongTable.TABLE_NAME);
    	db.execSQL("DROP TABLE IF EXISTS " + HotSongTable.TABLE_NAME);
    	db.execSQL("DROP TABLE IF EXISTS " + CategoryTable.TABLE_NAME);
    	
    	
        // Logs both versions before the migration loop starts.
        Log.d("onUpgrade", "??????????????????????????????????????????? oldversion is " + oldVersion + " newversion is " + newVersion);
        // Loops over every integer version, not only released ones; values with no case reach
        // default and do nothing.
        for (int version = oldVersion; version < DATABASE_VERSION; version++) {
            switch (version) {

            // Moves downloaded songs out of the song table: the rows are read into memory first
            // because the table is dropped right after, then inserted into the download table.
            case DATABASE_RELEASED_VERSION_1:
                ArrayList<Song> oldDownloads = new ArrayList<Song>();
                Cursor cursor = null;

                try {
                    // Selects only rows whose downloaded column equals Song.STATE_DOWNLOADED; any
                    // exception while reading is swallowed, leaving whatever rows were collected
                    // before it.
                    cursor = db.query(SongTable.TABLE_NAME, null, SongTable.DOWNLOADED + " = ?",
                            new String[] { String.valueOf(Song.STATE_DOWNLOADED)

                            }, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Song song = new Song();
                            // The artist comes from the server-side artist column, and the
                            // download insert writes it back into that same column.
                            song.artist = cursor.getString(cursor
                                    .getColumnIndex(SongTable.ARIST_NAME_SERVER));
                            song.location = cursor.getString(cursor
                                    .getColumnIndex(SongTable.LOCATION));
                            // Set to the constant instead of read from the cursor, because the
                            // query already filtered on this state.
                            song.state = Song.STATE_DOWNLOADED;
                            song.title = cursor.getString(cursor.getColumnIndex(SongTable.TITLE));
                            song.timestamp = cursor.getLong(cursor
                                    .getColumnIndex(SongTable.TIMESTAMP));
                            song.thumbnail = cursor.getString(cursor
                                    .getColumnIndex(SongTable.PICTURE_URL));
                            oldDownloads.add(song);
                        }
                    }
                } catch (Exception e) {

                } finally {
                    // Closed in finally so the cursor is released before the table it reads from
                    // is dropped.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Dropped after reading; the final onCreate call recreates it empty.
                db.execSQL("DROP TABLE IF EXISTS " + SongTable.TABLE_NAME);


                // These two ALTERs sit outside any try, so an error here propagates out of
                // onUpgrade.
                db.execSQL("ALTER TABLE " + RecordTable.TABLE_NAME + " ADD COLUMN "
                        + RecordTable.LARGE_PICTURE_URL + " TEXT");
                db.execSQL("ALTER TABLE " + RecordTable.TABLE_NAME + " ADD COLUMN "
                        + RecordTable.PITCH_SHIFTS + " TEXT");

                // Column indexes are looked up once here and reused for every row bound in the
                // loop below.
                DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, DownloadTable.TABLE_NAME);
                final int artistColumn = ih.getColumnIndex(DownloadTable.ARIST_NAME_SERVER);
                final int locationColumn = ih.getColumnIndex(DownloadTable.LOCATION);
                final int stateColumn = ih.getColumnIndex(DownloadTable.DOWNLOADED);
                final int titleColumn = ih.getColumnIndex(DownloadTable.TITLE);
                final int timestampeColumn = ih.getColumnIndex(DownloadTable.TIMESTAMP);
                final int songIdColumn = ih.getColumnIndex(DownloadTable.SONG_ID);
                final int thumbnailColumn = ih.getColumnIndex(DownloadTable.PICTURE_URL);
                final int pitchShiftColumn = ih.getColumnIndex(DownloadTable.PITCH_SHIFTS);

                try {
                    // migrate the old downloads
                    for (Song song : oldDownloads) {
                        // Clears the previous row's bindings; every column this loop does not bind
                        // is inserted as NULL.
                        ih.prepareForInsert();

                        ih.bind(artistColumn, song.artist);
                        ih.bind(locationColumn, song.location);
                        ih.bind(stateColumn, song.state);
                        ih.bind(titleColumn, song.title);
                        ih.bind(timestampeColumn, song.timestamp);
                        // The UNIQUE song_id value comes from Song.generateSongId, because the old
                        // rows were read without a song id.
                        ih.bind(songIdColumn, song.generateSongId());
                        ih.bind(thumbnailColumn, song.thumbnail);
                        // Bound as the string "0", matching the TEXT type of the column.
                        ih.bind(pitchShiftColumn, "0");

                        ih.execute();
                    }

                    // Reached only if every insert call returned without throwing; the count is
                    // the size of the collected list.
                    Log.d(TAG, " migrate " + oldDownloads.size() + " songs");

                } catch (Exception e) {
                    Log.e(TAG, "error", e);
                } finally {
                    // Releases the compiled insert statement whether or not the migration
                    // succeeded.
                    ih.close();
                }
                // Leaves the switch only; the for loop goes on to the next version.
                break;

            // All six ALTERs share one try, so the first that fails, for example on a column that
            // already exists, skips the remaining statements and the exception is discarded.
            case DATABASE_RELEASED_VERSION_2:
                try {
                    db.execSQL("ALTER TABLE " + DownloadTable.TABLE_NAME + " ADD COLUMN "
                            + DownloadTable.LARGE_PICTURE_URL + " TEXT");
                    db.execSQL("ALTER TABLE " + DownloadTable.TABLE_NAME + " ADD COLUMN "
                            + DownloadTable.PITCH_SHIFTS + " TEXT");


                    db.execSQL("ALTER TABLE " + RecordTable.TABLE_NAME + " ADD COLUMN "
                            + RecordTable.LARGE_PICTURE_URL + " TEXT");
                    db.execSQL("ALTER TABLE " + RecordTable.TABLE_NAME + " ADD COLUMN "
                            + RecordTable.PITCH_SHIFTS + " TEXT");

                    db.execSQL("ALTER TABLE " + SongTable.TABLE_NAME + " ADD COLUMN "
                            + SongTable.LARGE_PICTURE_URL + " TEXT");
                    db.execSQL("ALTER TABLE " + SongTable.TABLE_NAME + " ADD COLUMN "
                            + SongTable.PITCH_SHIFTS + " TEXT");


                } catch (Exception e) {
                }
                break;
            // Adds the two upload columns that the version-18 schema lacked; a failure on the
            // first skips the second.
            case DATABASE_RELEASED_VERSION_3:
                try {
                    db.execSQL("ALTER TABLE " + UploadTable.TABLE_NAME + " ADD COLUMN "
                            + UploadTable.SONGID + " TEXT");
                    db.execSQL("ALTER TABLE " + UploadTable.TABLE_NAME + " ADD COLUMN "
                            + UploadTable.DYNAUPLOAD + " TEXT");
                    
                } catch (Exception e) {
                }
                
                
                break;
                
            // Creates the three ranking tables without tableType, userId, click or like;
            // recentSong is dropped again by the next step, and onCreate later rebuilds it with
            // the full column set.
            case DATABASE_RELEASED_VERSION_4:
                try {
                	 db.execSQL("CREATE TABLE IF NOT EXISTS " + RecentSongTable.TABLE_NAME + "(" + RecentSongTable._ID
                             + " INTEGER PRIMARY KEY," +
                             // canonical timestamp
                             RecentSongTable.TIMESTAMP + " INTEGER ," +
                             // regName
                             RecentSongTable.REG_NAME + " TEXT, " +
                             // songName
                             RecentSongTable.SONG_NAME + " TEXT, " +
                             // score
                             RecentSongTable.SCORE + " TEXT, " +
                             // createDate
                             RecentSongTable.CREATE_DATE + " TEXT, " +
                             // url
                             RecentSongTable.URL + " TEXT, " +
                             // headImageUrl
                             RecentSongTable.HEADIMAGE_URL + " TEXT, " +
                             // recordId
                             RecentSongTable.RECORD_ID + " TEXT, " +
                             // rs_timeStamp
                             RecentSongTable.RS_TIMESTAMP + " TEXT, " +
                             // unique column named TEXT
                             " TEXT UNIQUE" + ");");
                	 
                	 db.execSQL("CREATE TABLE IF NOT EXISTS " + TopLikeSongTable.TABLE_NAME + "(" + TopLikeSongTable._ID
                             + " INTEGER PRIMARY KEY," +
                             // canonical timestamp
                             TopLikeSongTable.TIMESTAMP + " INTEGER ," +
                             // regName
                             TopLikeSongTable.REG_NAME + " TEXT, " +
                             // songName
                             TopLikeSongTable.SONG_NAME + " TEXT, " +
                             // score
                             TopLikeSongTable.SCORE + " TEXT, " +
                             // like
                             TopLikeSongTable.LIKE + " TEXT, " +
                             // createDate
                             TopLikeSongTable.CREATE_DATE + " TEXT, " +
                             // url
                             TopLikeSongTable.URL + " TEXT, " +
                             // headImageUrl
                             TopLikeSongTable.HEADIMAGE_URL + " TEXT, " +
                             // recordId
                             TopLikeSongTable.RECORD_ID + " TEXT, " +
                             // rs_timeStamp
                             TopLikeSongTable.RS_TIMESTAMP + " TEXT, " +
                             // unique column named TEXT
                             " TEXT UNIQUE" + ");");
                	 
                	 db.execSQL("CREATE TABLE IF NOT EXISTS " + HighClickSongTable.TABLE_NAME + "(" + HighClickSongTable._ID
                             + " INTEGER PRIMARY KEY," +
                             // canonical timestamp
                             HighClickSongTable.TIMESTAMP + " INTEGER ," +
                             // regName
                             HighClickSongTable.REG_NAME + " TEXT, " +
                             // songName
                             HighClickSongTable.SONG_NAME + " TEXT, " +
                             // score
                             HighClickSongTable.SCORE + " TEXT, " +
                             // click
                             HighClickSongTable.CLICK + " TEXT, " +
                             // createDate
                             HighClickSongTable.CREATE_DATE + " TEXT, " +
                             // url
                             HighClickSongTable.URL + " TEXT, " +
                             // headImageUrl
                             HighClickSongTable.HEADIMAGE_URL + " TEXT, " +
                             // recordId
                             HighClickSongTable.RECORD_ID + " TEXT, " +
                             // rs_timeStamp
                             HighClickSongTable.RS_TIMESTAMP + " TEXT, " +
                             // unique column named TEXT
                             " TEXT UNIQUE" + ");");
                    
                } catch (Exception e) {
                }
                
                break;
                
            // Drops recentSong so that the final onCreate call rebuilds it with the current
            // columns.
            case DATABASE_RELEASED_VERSION_5:
            	try {
            		db.execSQL("DROP TABLE IF EXISTS " + RecentSongTable.TABLE_NAME);
            		
            	} catch (Exception e) {
                }
                break;

            // Adds priority to download and then to song; if the first ALTER throws, the song
            // ALTER is skipped.
            case DATABASE_RELEASED_VERSION_6:
                try {
                	db.execSQL("ALTER TABLE " + DownloadTable.TABLE_NAME + " ADD COLUMN "
                            + DownloadTable.PRIORITY + " INTEGER");
                	// the song table is gone after an upgrade from version 10, so this may throw
                	db.execSQL("ALTER TABLE " + SongTable.TABLE_NAME + " ADD COLUMN "
                            + SongTable.PRIORITY + " INTEGER");
                	
                } catch (Exception e) {
                }
            	
            // Reached by versions that have no migration step and, without a break, also after the
            // version-22 step.
            default:
                break;
            }
        }


        // re-create all new table
        onCreate(db);
    }

}
