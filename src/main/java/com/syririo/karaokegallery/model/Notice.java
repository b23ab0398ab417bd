/*
 * Holds a notice and turns it into a ContentValues row whose json column carries the whole object
 * as text.
 */
package com.syririo.karaokegallery.model;

import android.content.ContentValues;

import com.syririo.common.JSONUtil;

public class Notice {
    public String id;
    public String content;
    public long date;
    public int version;

    /**
     * content and date reach the row only inside the json string, while id and version get their
     * own columns.
     */
    public ContentValues jsonContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("notice_id", id);
        cv.put("version", version);
        cv.put("json", toString());
        return cv;
    }

    public String toString() {
        return JSONUtil.jsonFromObject(this);
    }
}
