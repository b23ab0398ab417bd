/*
 * Pairs an icon int with a title for a share choice.
 */
package com.syririo.karaokegallery.model;

public class ShareItem {
	public int icon;
	public String title;
	
	public ShareItem() {
		
	}
	
	public ShareItem(int icon, String title) {
		this.icon = icon;
		this.title = title;
	}
}
