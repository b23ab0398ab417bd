package com.syririo.karaokegallery.myalbum;

public class AlbumAdapterExtraData {
	/**
	 * 본체이미지에 관한 정보  
	 */
	public String imagePath = null;
	public boolean hasDownload = false;
	
	/**
	 * 기본이미지 resource id  
	 */
	public int defaultResId;
}
