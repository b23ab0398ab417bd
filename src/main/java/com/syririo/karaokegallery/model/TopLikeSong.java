/*
 * Holds one top-liked recording as string fields. It turns them into ContentValues keyed by the
 * DatabaseHelper.TopLikeSongTable columns, with comma-joined text and a field-by-field comparison.
 */
package com.syririo.karaokegallery.model;

import android.content.ContentValues;

import com.syririo.karaokegallery.provider.DatabaseHelper;

public class TopLikeSong {
	public String songName;
	public String url;
	public String score;
	public String headImageUrl;
	public String regName;
	public String recordId;
	public String createDate;
	public String like;
	public String timeStamp;

	/**
	 * Every field is copied as it is, so a null like or any other null field is stored as null.
	 */
	public ContentValues jsonContentValues() {
		ContentValues cv = new ContentValues();

		cv.put(DatabaseHelper.TopLikeSongTable.REG_NAME, regName);
		cv.put(DatabaseHelper.TopLikeSongTable.SONG_NAME, songName);
		cv.put(DatabaseHelper.TopLikeSongTable.URL, url);
		cv.put(DatabaseHelper.TopLikeSongTable.SCORE, score);
		cv.put(DatabaseHelper.TopLikeSongTable.LIKE, like);
		cv.put(DatabaseHelper.TopLikeSongTable.CREATE_DATE, createDate);
		cv.put(DatabaseHelper.TopLikeSongTable.HEADIMAGE_URL, headImageUrl);
		cv.put(DatabaseHelper.TopLikeSongTable.RECORD_ID, recordId);
		cv.put(DatabaseHelper.TopLikeSongTable.RS_TIMESTAMP, timeStamp);

		return cv;
	}

	/**
	 * Fields are comma-joined, and a null field shows as the text null.
	 */
	public String toString() {
		return createDate + "," + regName + "," + score + "," + like + ","
				+ songName + "," + url + "," + recordId + "," + timeStamp + ","
				+ headImageUrl;
	}

	/**
	 * This overloads equals instead of overriding it. headImageUrl is not compared, and a null
	 * field on this object throws NullPointerException.
	 */
	public boolean equals(TopLikeSong rs) {
		return createDate.equals(rs.createDate) && regName.equals(rs.regName)
				&& score.equals(rs.score) && like.equals(rs.like)
				&& songName.equals(rs.songName) && url.equals(rs.url)
				&& recordId.equals(rs.recordId) && timeStamp.equals(rs.timeStamp);

	}
}
