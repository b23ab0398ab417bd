/*
 * Holds one high-click recording as string fields. It turns them into ContentValues keyed by the
 * DatabaseHelper.HighClickSongTable columns, and offers comma-joined text and a field-by-field
 * comparison.
 */
package com.syririo.karaokegallery.model;

import android.content.ContentValues;

import com.syririo.karaokegallery.provider.DatabaseHelper;

public class HighClickSong {
	public String songName;
	public String url;
	public String score;
	public String headImageUrl;
	public String regName;
	public String recordId;
	public String createDate;
	public String click;
	public String timeStamp;

	/**
	 * Every field is copied as it is, so a null field is stored as a null value.
	 */
	public ContentValues jsonContentValues() {
		ContentValues cv = new ContentValues();

		cv.put(DatabaseHelper.HighClickSongTable.REG_NAME, regName);
		cv.put(DatabaseHelper.HighClickSongTable.SONG_NAME, songName);
		cv.put(DatabaseHelper.HighClickSongTable.URL, url);
		cv.put(DatabaseHelper.HighClickSongTable.SCORE, score);
		cv.put(DatabaseHelper.HighClickSongTable.CLICK, click);
		cv.put(DatabaseHelper.HighClickSongTable.CREATE_DATE, createDate);
		cv.put(DatabaseHelper.HighClickSongTable.HEADIMAGE_URL, headImageUrl);
		cv.put(DatabaseHelper.HighClickSongTable.RECORD_ID, recordId);
		cv.put(DatabaseHelper.HighClickSongTable.RS_TIMESTAMP, timeStamp);

		return cv;
	}

	/**
	 * Fields are comma-joined in a fixed order, and a null field shows as the text null.
	 */
	public String toString() {
		return createDate + "," + regName + "," + score + "," + click + ","
				+ songName + "," + url + "," + recordId + "," + timeStamp + ","
				+ headImageUrl;
	}

	/**
	 * This overloads equals instead of overriding it, so it runs only for an argument typed
	 * HighClickSong. headImageUrl is not compared, and a null field on this object throws
	 * NullPointerException.
	 */
	public boolean equals(HighClickSong rs) {
		return createDate.equals(rs.createDate) && regName.equals(rs.regName)
				&& score.equals(rs.score) && click.equals(rs.click)
				&& songName.equals(rs.songName) && url.equals(rs.url)
				&& recordId.equals(rs.recordId) && timeStamp.equals(rs.timeStamp);

	}
}
