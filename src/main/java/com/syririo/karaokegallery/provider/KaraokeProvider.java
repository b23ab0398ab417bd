/*
 * Maps each URI to a DatabaseHelper table through BaseTable.createTableClass and runs the SQL on
 * the helper's database. For item URIs, where and whereArgs put an _id condition and its value
 * ahead of the caller's own selection, keeping the placeholders in order. Queries register for
 * change notification on their URI. Successful inserts, updates, deletes and bulk inserts notify
 * that URI, so loaders watching it requery.
 */
package com.syririo.karaokegallery.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.syririo.karaokegallery.provider.DatabaseHelper.BaseTable;

/**
 * The app's tables at content://com.syririo.karaokegallery/<table>[/#]; an item URI selects the
 * row by _id. Every write notifies the URI's observers.
 */
public class KaraokeProvider extends ContentProvider {

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The caller's selection is wrapped in parentheses so an OR inside it cannot escape the _id
     * match. For example, "a = ? OR b = ?" becomes "_id = ? AND (a = ? OR b = ?)".
     */
    private static String where(BaseTable table, String selection) {
        if (!table.isItem()) {
            return selection;
        }
        String byId = BaseColumns._ID + " = ?";
        return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
    }

    /**
     * The id comes first to match the _id placeholder that where puts first. An item URI ending in
     * 7 with args {"x","y"} gives {"7","x","y"}.
     */
    private static String[] whereArgs(BaseTable table, Uri uri, String[] selectionArgs) {
        if (!table.isItem()) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        BaseTable table = BaseTable.createTableClass(uri);
        Cursor c = mHelper.getReadableDatabase().query(table.getTableName(), projection,
                where(table, selection), whereArgs(table, uri, selectionArgs), null, null, sortOrder);
        // Lets a CursorLoader's cursor reload when notifyChange is called on this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return BaseTable.createTableClass(uri).getContentType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        BaseTable table = BaseTable.createTableClass(uri);
        // Each table chooses its own conflict algorithm; insertWithOnConflict returns -1 when no
        // row went in.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table.getTableName(), null,
                values, table.conflictAlgorithm());
        // A failed insert returns null and does not notify observers.
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        // The new item URI is built from the table's own content URI and the new row id, not from
        // the URI passed in.
        return ContentUris.withAppendedId(table.getContentUri(), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        BaseTable table = BaseTable.createTableClass(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        // Uses one transaction for all rows. If an exception is thrown, setTransactionSuccessful
        // is skipped and every row is rolled back.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (db.insertWithOnConflict(table.getTableName(), null, cv,
                        table.conflictAlgorithm()) != -1) {
                    // Rows rejected under the conflict rule are not counted, so count can be less
                    // than values.length.
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies once for the whole batch, even when count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        BaseTable table = BaseTable.createTableClass(uri);
        int count = mHelper.getWritableDatabase().update(table.getTableName(), values,
                where(table, selection), whereArgs(table, uri, selectionArgs));
        // Observers are notified even when no row matched.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        BaseTable table = BaseTable.createTableClass(uri);
        int count = mHelper.getWritableDatabase().delete(table.getTableName(),
                where(table, selection), whereArgs(table, uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
