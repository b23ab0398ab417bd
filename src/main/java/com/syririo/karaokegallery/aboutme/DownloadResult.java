/*
 * Carries one ImageDownloader outcome: a success flag and the exception message.
 */
package com.syririo.karaokegallery.aboutme;

public class DownloadResult {
	boolean isSuccessed;
	String errMsg;
}
