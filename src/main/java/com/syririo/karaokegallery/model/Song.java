/*
 * Describes a song and its STATE_* download state. It builds ContentValues either column by column
 * or as a song_id plus the object's JSONUtil text. When id is empty, the id is derived from the
 * last path segment of location.
 */
package com.syririo.karaokegallery.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.syririo.common.JSONUtil;

import java.io.Serializable;

public class Song implements Serializable {
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_DOWNLOADED = 1;
    public static final int STATE_RECORD = 2;
    public static final int STATE_DOWNLOAD_WAIT = 3;

    private static final long serialVersionUID = 6051096943697099729L;

    public String artist;
    public String title;
    public String location;
    public String id;
    public String thumbnail;
    public String bigThumbnail;
    public String pitch_shift;
    public int priority;

    public long timestamp;
    public int state = STATE_DEFAULT; // one of the STATE_* values

    /**
     * When id is empty, it is filled from the file name before its first dot, so /songs/abc.mp3
     * gives abc. The result is kept in id, and a null location throws NullPointerException.
     */
    public String generateSongId() {
        if (TextUtils.isEmpty(id)) {
            id = generateLocation().split("\\.")[0];
        }

        return id;
    }

    /**
     * Priority 0 marks a free song, and any other value does not.
     */
    public boolean isFreeSong() {
        return priority == 0;
    }

    /**
     * Returns location after its last slash without changing the field, so /x/y.mp3 gives y.mp3.
     */
    public String generateLocation() {
        String r = location;
        if (location.indexOf('/') != -1) {
            String[] strArr = location.split("/");
            r = strArr[strArr.length - 1];
        }
        return r;
    }

    public ContentValues generateContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("artist_name_server", artist);
        cv.put("title", title);
        cv.put("location", location);
        cv.put("song_id", generateSongId());
        cv.put("picture_url", thumbnail);
        cv.put("downloaded", state);
        cv.put("large_picture_url", bigThumbnail);
        cv.put("pitch_shifts", pitch_shift);
        cv.put("priority", priority);

        return cv;
    }

    /**
     * generateSongId runs before toString, so the json text already holds any derived id.
     */
    public ContentValues jsonContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("song_id", generateSongId());
        cv.put("json", toString());
        return cv;
    }

    public String toString() {
        return JSONUtil.jsonFromObject(this);
    }
}
