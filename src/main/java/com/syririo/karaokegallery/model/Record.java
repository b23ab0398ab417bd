/*
 * Extends Song with the wav file of a recording and a cached display time. It resolves the file's
 * full location and builds a reduced ContentValues row.
 */
package com.syririo.karaokegallery.model;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.syririo.common.Constants;

import java.io.Serializable;

public class Record extends Song implements Serializable {

    private static final long serialVersionUID = 8162878629055592165L;

    public String wav; // name of wav file

    public String timeText;

    /**
     * Cuts any directory off wav and stores the bare name back, so /a/b/c.wav becomes c.wav. After
     * that, getWavFileLocation adds Constants.RECORD_PATH instead of returning the old path.
     */
    public String generateWavPath() {
        if (wav.indexOf('/') != -1) {
            String[] strArr = wav.split("/");
            wav = strArr[strArr.length - 1];
        }
        return wav;
    }

    /**
     * A timestamp of 0 gives empty text. Otherwise the time is formatted once as date, newline,
     * time and cached, so later timestamp changes don't show.
     */
    public String generateTimeText() {
        String time;

        if (timestamp == 0) {
            time = "";
        } else {
            if (TextUtils.isEmpty(timeText)) {
                timeText = DateFormat.format("yyyy-MM-dd\nHH:mm", timestamp).toString();
            }
            time = timeText;
        }
        return time;
    }

    public String getWavFileLocation() {
        if (wav.indexOf('/') != -1) {
            return wav;
        } else {
            return Constants.RECORD_PATH + wav;
        }
    }

    /**
     * Unlike Song's version, this uses id directly and leaves out location, priority and the large
     * picture.
     */
    public ContentValues generateContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("artist_name_server", artist);
        cv.put("title", title);
        cv.put("downloaded", state);
        cv.put("picture_url", thumbnail);
        cv.put("pitch_shifts", pitch_shift);
        cv.put("song_id", id);

        return cv;
    }
}
