/*
 * Holds one recorded song for the local RecentSongTable. The integer type codes are meant for
 * tableType, and userId is written beside them. jsonContentValues maps every field to a column,
 * while toString and equals cover only the core recording fields.
 */
package com.syririo.karaokegallery.model;

import android.content.ContentValues;

import com.syririo.karaokegallery.provider.DatabaseHelper;

public class RecentSong {
    /**
     * Type codes 1 to 4, declared static but not final.
     */
    public static int RECENT_TYPE = 1;
    public static int CLICK_TYPE = 2;
    public static int LIKE_TYPE = 3;
    public static int USER_TYPE = 4;

    public String songName;
    public String url;
    public String score;
    public String headImageUrl;
    public String regName;
    public String recordId;
    public String createDate;
    public String click;
    public String like;
    public String timeStamp;
    public int tableType;
    public String userId;

    public ContentValues jsonContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(DatabaseHelper.RecentSongTable.REG_NAME, regName);
        cv.put(DatabaseHelper.RecentSongTable.SONG_NAME, songName);
        cv.put(DatabaseHelper.RecentSongTable.URL, url);
        cv.put(DatabaseHelper.RecentSongTable.SCORE, score);
        cv.put(DatabaseHelper.RecentSongTable.CREATE_DATE, createDate);
        cv.put(DatabaseHelper.RecentSongTable.HEADIMAGE_URL, headImageUrl);
        cv.put(DatabaseHelper.RecentSongTable.RECORD_ID, recordId);
        cv.put(DatabaseHelper.RecentSongTable.RS_TIMESTAMP, timeStamp);
        cv.put(DatabaseHelper.RecentSongTable.TABLE_TYPE, tableType);
        cv.put(DatabaseHelper.RecentSongTable.USER_ID, userId);
        // click and like become the text 0 when null, while every other null field is stored as
        // null.
        cv.put(DatabaseHelper.RecentSongTable.CLICK, (click == null ? "0"
                : click));
        cv.put(DatabaseHelper.RecentSongTable.LIKE, (like == null ? "0" : like));
        return cv;
    }

    /**
     * This leaves out click, like, tableType and userId.
     */
    public String toString() {
        return createDate + "," + regName + "," + score + "," + songName + "," + url
                + "," + recordId + "," + timeStamp + "," + headImageUrl;
    }

    /**
     * Compares seven fields and ignores click, like, headImageUrl, tableType and userId. A null
     * field on this object throws NullPointerException.
     */
    public boolean equals(RecentSong rs) {
        return createDate.equals(rs.createDate) && regName.equals(rs.regName)
                && score.equals(rs.score) && songName.equals(rs.songName) && url.equals(rs.url)
                && recordId.equals(rs.recordId) && timeStamp.equals(rs.timeStamp);
    }
}
