/*
 * Serializable bundle of an upload's file name, song name, shared URL and two score strings, all
 * set by the constructor.
 */
package com.syririo.karaokegallery.model;

import java.io.Serializable;

public class UploadItem implements Serializable {
	public String fileName;
	public String songName;
	public String sharedUrl;
	
	public String score;
	public String finishScore;
	
	public UploadItem(String fileName, String songName, String sharedUrl, String score, String finishScore) {
		this.fileName = fileName;
		this.songName = songName;
		this.sharedUrl = sharedUrl;
		
		this.score = score;
		this.finishScore = finishScore;
		
	}
}
