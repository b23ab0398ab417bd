package com.syririo.karaokegallery.myalbum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syririo.karaokegallery.R;

import java.util.Vector;

public class AlbumGridViewAdapter extends BaseAdapter {

	/**
	 * 호출자 inflater
	 */
	private LayoutInflater mInflater = null;

	/**
	 * 아답터가 사용하는 각 item들의 추가적인 정보
	 * 본체이미지의 경로, 다운로드여부, 적용되는 기본 image resource id  
	 */
	private Vector<AlbumAdapterExtraData> extraData = null;
	
	/**  
	 * 호출자 context로부터 inflater를 가져온다.
	 * extraData 생성
	 * @param context : App main context
	 */
	public AlbumGridViewAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		extraData = new Vector<AlbumAdapterExtraData>();
	}

	/**  
	 * 새로운 아이템 추가
	 * @param data : AlbumAdapterExtraData
	 */
	public void addItemExtraData(AlbumAdapterExtraData data) {
		extraData.addElement(data);
	}
	
	/**  
	 * adapter가 적용되는  View 원소갯수
	 * @return extraData size
	 */
	@Override
	public int getCount() {
		return extraData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**  
	 * album item
	 * 다운로드된 이미지가 없는 item에는 default picture를 대입한다.
	 * @parm position : item index 
	 * @parm convertView : item view
	 * @parm parent : ViewGroup
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ImageView itemImage;
		
		//getView함수가 처음호출되는 것일때만 inflate를 만들게 된다.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.my_album_items, null);

			//itemInflater관리를 위해 imageview를 View의 tag항목에 묶어놓는다.
			itemImage = (ImageView) v.findViewById(R.id.album_item_pic);
			v.setTag(itemImage);
		} else {
			//두번이상호출되는경우는 이전에 만든 구조를 재활용한다.
			v = convertView;
			itemImage = (ImageView)v.getTag();
		}
		
		//다운로드되지 않은 item에는 기본 이미지를 설정해준다.
		AlbumAdapterExtraData data = extraData.get(position);
		if(!data.hasDownload) {
			itemImage.setImageResource(data.defaultResId);
		}
		
		return v;
   }
}
