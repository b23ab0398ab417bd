package com.syririo.karaokegallery.myalbum;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.syririo.common.BaseActivity;
import com.syririo.common.FileUtil;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.aboutme.SystemUtility;

public class MyAlbum extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * 이미지를 표시하기 위한 gridview의 아답터.
	 */
	private AlbumGridViewAdapter adapter = null;
	/**
	 * 이미지를 표시하는 gridview.
	 */
	private GridView albumGridView = null;
	
	/**
	 * 이미지를 기기에서 골라오기 위한 버튼
	 */
	private ImageView picSelectBtn = null;   //기기에 있는 사진을 선택하기 위한 버튼
	/**
	 * 카메라를 프로그램 실행하여 해당 화면으로 찍히는 이미지를 화면에 표시하기 위한 버튼 
	 */
	private ImageView picCameraBtn = null;      //카메라를 실행하기 위한 버튼

	/**
	 * 카메라를 실행하기 위한 wrapper class 
	 */
	private SystemUtility su = null;
	
	/**
	 * 앨범 이미지들을 저장하기 위한 directory path 
	 */
	private String MY_ALBUM_PATH = null;
	
	private String tmpImageName = "pic001.jpg";  //화면 촬영후 잠시 저장되는 image 이름
	private String curImagePath = "";

	/**
	 * 화면을 처음시작할때 호출되고 아래내용이 수행된다.
	 * - view layout을 구성한다.
	 * - gridview의 사용에 필요한 객체를 생성한다.
	 * - gridview view의 각 페이지관위한 base data를 생성한다.
	 * - gridview를 화면에 구성한다.
	 * - gridview item clicking event에 대한 핸들러를 등록한다.
	 * - 각종 버튼을 등록한다. 
	 * - 나의 image album 이미지를 저장하는 directory path를 intent에서 받아온다.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_album);
		
		adapter = new AlbumGridViewAdapter(this);
		albumGridView = (GridView) findViewById(R.id.album_gridview);
		//adapter에 기본적으로 보여줄 data를 추가시켜준다.
		initItemsExtraData(adapter);
	    albumGridView.setAdapter(adapter);
	    albumGridView.setOnItemClickListener(this);
	    
	    picSelectBtn = (ImageView)findViewById(R.id.pic_folder);
	    picCameraBtn = (ImageView)findViewById(R.id.pic_camera);
	    picSelectBtn.setOnClickListener(this);
	    picCameraBtn.setOnClickListener(this);
	    
	    //카메라촬영이나 기기사진 선택에 필요한 System wrapper 객체를 생성한다.
	    su = new SystemUtility(this);
	    
	    MY_ALBUM_PATH = getIntent().getStringExtra("album_directory");
	    System.out.println("---------->" + MY_ALBUM_PATH);
	    
	    curImagePath = MY_ALBUM_PATH + "/" + tmpImageName;
	}

	/**
	 * 버튼이 cliking된 이벤트에 대처한다.
	 * switch문을 통해 분기한다.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.pic_folder:
				su.selectPictureFromLocal();
				break;
			case R.id.pic_camera:
				su.takePictureBySysCall(curImagePath);
				break;
		}
	}
	
	/**
	 * gridview adapter에 기본적인 위치에 대한 extra데이터를 추가한다.
	 * @param adapter : grid view adapter.
	 */
	private void initItemsExtraData(AlbumGridViewAdapter adapter) {
		AlbumAdapterExtraData data = new AlbumAdapterExtraData();
		
		data.imagePath = "";
		data.hasDownload = false;
		data.defaultResId = R.drawable.default_pic;
		
		for(int i=0; i<25; i++) {
			adapter.addItemExtraData(data);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		switch (requestCode) { 
			case SystemUtility.SELECT_PICTURE: //기기에서 사진을 선택한 결과
				if(RESULT_OK == resultCode) {
					Uri uri = data.getData();
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					if(cursor != null && cursor.moveToFirst()) {
						for(int i=0;i<cursor.getColumnCount();i++) {
							System.out.println(i + "-" + cursor.getColumnName(i) + "-" + cursor.getString(i));
							if(cursor.getColumnName(i).equals("_data")) {
								//선택한 사진을 촬영한 사진처럼 앨범 폴더에 저장한다.
								FileUtil.copyfile(cursor.getString(i), curImagePath);
								break;
							}
						}
					}
					if(cursor != null) {
						cursor.close();
					}
				}
				break;
			default:
				break;
		} 
		super.onActivityResult(requestCode, resultCode, data); 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		System.out.println("grid view click-------->" + position);

		showAlbumPicture(curImagePath);
	}

	private void showAlbumPicture(String picPath) {
		Intent i = new Intent();
		
		//본 액티비티가 다른 액티비티를 콜하는 과정이다.
		i.setClass(this, AlbumPictureView.class);
		
		//해당액티비터가 가져야될 parameter
		i.putExtra("picture_name", picPath);
		
		//intent에 선언된 activity로 start
		startActivity(i);
	}
}
