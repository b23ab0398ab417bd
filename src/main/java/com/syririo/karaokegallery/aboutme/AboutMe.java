/*
 * Shows and edits the signed-in user's profile: name, email, gender and portrait. onCreate binds
 * the views, then parses the stored login token JSON to fill them and to build a per-user folder;
 * only when both email and name come out non-empty are the click actions enabled. A portrait
 * change goes through the camera or the gallery, then a system crop into the local portrait file,
 * an S3 upload, and a POST of the uploaded URL to the profile server. Name and gender edits each
 * POST a single field, and a successful POST reply replaces the stored token. When no local
 * portrait exists, a profile GET is sent and its headImageUrl is downloaded.
 */
package com.syririo.karaokegallery.aboutme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.s3.AmazonS3Client;
import org.json.JSONObject;
import com.syririo.common.BaseActivity;
import com.syririo.common.Constants;
import com.syririo.common.FileUtil;
import com.syririo.common.Installation;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.myalbum.MyAlbum;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.S3PutObjectTask;
import com.syririo.karaokegallery.network.S3PutObjectTaskLisener;
import com.syririo.karaokegallery.network.S3PutTaskParam;
import com.syririo.karaokegallery.network.ServerResponseCode;
import com.syririo.karaokegallery.tvmhandler.credentialRequester;

public class AboutMe extends BaseActivity implements OnClickListener {

	public static final int ABOUTME_REQUEST_CODE = 0x1001;
	/**
	 * File name of the cropped portrait, used both in the local user folder and as the uploaded S3
	 * object name.
	 */
	public static final String MY_PORTRAIT_PIC_NAME = "myportrait.jpg";
	
	/**
	 * The camera writes the raw shot here before cropping; the file is deleted once the crop
	 * result arrives.
	 */
	private static final String MY_PORTRAIT_TMP_PIC_NAME = "portrait_tmp.jpg";
	/**
	 * Bucket that putProfilePortraitToS3 uploads into.
	 */
	private static String BUCKET_NAME = "8dudebucket";
	
	private ImageView myphoto = null;
	private ImageView genderIconImage = null;
	private TextView regNameTv = null;
	private RelativeLayout genderLayoutTv = null;
	private TextView userGenderTv = null;
	private TextView emailTv = null;
	
	private SelectPicPopupWindow spPopWin = null;
	
    private SystemUtility su = null;
    /**
     * The crop output is 200 by 200 pixels.
     */
    private final int PIC_CROP_WIDTH = 200;
    private final int PIC_CROP_HEIGHT = 200;
    
	private final String ABOUT_ME_ALBUM_FOLDER = "my_album";
	
	/**
	 * These paths stay empty until initMeFolder runs for a valid token, so onClick checks
	 * meBasePath before offering the picture picker.
	 */
	private String meBasePath = "";
	private String myAlbumPath = "";
	private String myPortraitTmpImgPath = "";
	private String myPortraitImagePath = "";
	
	private String userEmail = "";
	private String regName = "";
	private String regType = "";
	/**
	 * Sent with every profile POST and used to build the profile GET URL.
	 */
	private String dude8Token = "";
	private String userGender = "";
	
	/**
	 * Gates every click action; it stays false when the token is empty or when the parsed email or
	 * name is empty.
	 */
	private boolean isLogined = false;
	private AmazonS3Client s3Client = null;
	/**
	 * Installation id, used as the S3 folder for the portrait upload.
	 */
	private String serverFolder = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_me);

		su = new SystemUtility(this);
		
		// Views must be found before initUserInfomation, which writes into them.
		initComponents();
		initUserInfomation();
		
		// The S3 client and folder are only read later by putProfilePortraitToS3.
		s3Client = credentialRequester.getS3Client();
		serverFolder = Installation.id(AboutMe.this);
	}
	
	private void initUserInfomation()	{
		
		String token = LoginTokenUtil.getLoginToken(this);
		
		// With an empty token only a toast is shown; isLogined stays false, so every click shows
		// the login tip.
		if(token.isEmpty() ) {
			Toast.makeText(this, R.string.aboutme_login_token_null, Toast.LENGTH_LONG).show();
		} else {
			
			try {
				// getString throws on a missing key and jumps to the catch with earlier fields
				// already set; for example, without "8dudeToken" the email is filled but regName
				// stays empty, so the user counts as not logged in.
				JSONObject tokenObj = new JSONObject(token.trim());
				userEmail = tokenObj.getString("email");
				regType = tokenObj.getString("regType");
				// Gender is optional; the fallback is the localized unknown label, which
				// getGenderInChineseCharacter then maps back to unknown.
				if(tokenObj.has("gender")) {
					userGender = tokenObj.getString("gender");
				} else {
					userGender = this.getResources().getString(R.string.user_gender_unknown);
				}
				
				dude8Token = tokenObj.getString("8dudeToken");
				String un = tokenObj.getString("regName");
				// An empty name becomes "user", so only a parse failure leaves regName empty.
				if(un == null || un.equalsIgnoreCase(""))
					un = "user";
				
				regName = un;
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(userEmail.equalsIgnoreCase("") || regName.equalsIgnoreCase("") ) {
				regNameTv.setText(R.string.aboutme_default_name);
				isLogined = false;
				
			} else {
				isLogined = true;
				String aboutMePath = getPropertyFolderPath(regType, userEmail);
				initMeFolder(aboutMePath);
		        regNameTv.setText(regName);
		        emailTv.setText(userEmail);
		        if(!userGender.isEmpty())	{
		        	userGenderTv.setText(getGenderInChineseCharacter(this,userGender));
		        	updateGenderIcon(userGender);
		        }
		        
		        // A cached portrait is shown directly; otherwise GETRequestListener downloads
		        // headImageUrl into myPortraitImagePath, so later starts find the file.
		        if(FileUtil.isExistFile(myPortraitImagePath))	{
		        	myphoto.setImageBitmap(BitmapFactory.decodeFile(myPortraitImagePath));
		        } else	{
		        	//拉取用户头像
		        	sendGETRequest(EndPointInformation.getProfileGetUrl(this.dude8Token));
		        }
			}
		}
	}
	
	/**
	 * Public and static so other classes can find the same folder; the user dir is appended to
	 * USER_PROPERTY_PATH with no separator added.
	 */
	public static  String getPropertyFolderPath(String rType, String email) {
		String userDir = rType + "_" + email;
		String userPropertyF = Constants.USER_PROPERTY_PATH + userDir;
		return userPropertyF;
	}
	
	/**
	 * The portrait paths are built from the path FileUtil.createDirectories returns, while the
	 * album folder is built from the argument.
	 */
	private void initMeFolder(String meFolder) {
		meBasePath = FileUtil.createDirectories(meFolder);
		String meAlbum = meFolder + "/" + this.ABOUT_ME_ALBUM_FOLDER;		
		myAlbumPath = FileUtil.createDirectories(meAlbum);
		myPortraitTmpImgPath = meBasePath + "/" + MY_PORTRAIT_TMP_PIC_NAME;
		myPortraitImagePath = meBasePath + "/" + MY_PORTRAIT_PIC_NAME;
	}
	
	
	/**
	 * Dismisses the popup first, then starts the camera into the temp path or opens the gallery;
	 * both results come back through onActivityResult.
	 */
	private OnClickListener popWinClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			spPopWin.dismiss();
			switch (v.getId()) {
			case R.id.take_pic:
				su.takePictureBySysCall(myPortraitTmpImgPath);
				break;
			case R.id.from_local_pic:
				su.selectPictureFromLocal();
				break;
			}
		}
	};
	
	private void initComponents() {

		genderLayoutTv = (RelativeLayout) findViewById(R.id.gender_layout);
		genderLayoutTv.setOnClickListener(this);
		
		regNameTv = (TextView) findViewById(R.id.reg_name_tv);
		regNameTv.setOnClickListener(this);
		
		myphoto = (ImageView) findViewById(R.id.me_photo);
		myphoto.setOnClickListener(this);

		emailTv = (TextView) findViewById(R.id.email_tv);
		
		userGenderTv = (TextView) findViewById(R.id.user_gender_tv);
		genderIconImage = (ImageView) findViewById(R.id.gender_icon_id);
	}

	@Override
	public void onClick(View v) {
		//登陆后才能使用About Me的相关操作
		if(!isLogined) {
			Toast.makeText(this, R.string.login_tips, Toast.LENGTH_LONG).show();
			return;
		}
		
		switch (v.getId()) {
		
		// MyAlbum receives the album folder in the "album_directory" extra.
		case R.id.me_album:
			Intent i = new Intent();
			i.setClass(this, MyAlbum.class);
			i.putExtra("album_directory", myAlbumPath);
			startActivity(i);
			break;
		case R.id.me_photo:
			// An empty meBasePath means the folder was never set up, so no picker is shown.
			if(!meBasePath.isEmpty() )
				showSelectPopWin();
			break;
		case R.id.reg_name_tv:
			setUserRegisterName();
			break;
		case R.id.gender_layout:
			setUserGender();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The chosen label is shown as is, converted to "male" or "female" for the icon, then posted
	 * as the "gender" field.
	 */
	private void setUserGender()	{
		GenderPicker gp = new GenderPicker(this, new GenderPicker.OnGenderChangeListener(){

			@Override
			public void onGenderChange(String sexStr) {
				userGenderTv.setText(sexStr);
				String s = getGenderStringInEnglish(sexStr);
				updateGenderIcon(s);
				
				postUserProfileToDude8Server("gender", s);
			}
			
		});
		gp.show();
	}
	
	
	/**
	 * By default the dialog calls back only with non-empty text, which updates the label and posts
	 * the "regName" field.
	 */
	private void setUserRegisterName()	{
		EditTextInputDailog et = 
				new EditTextInputDailog(
						this, 
						new EditTextInputDailog.OnEditTextChangeListener()	{

							@Override
							public void onTextChange(String s) {
								regNameTv.setText(s);
								postUserProfileToDude8Server("regName",s);
							}
				});
		et.show();
	}
	
	/**
	 * Matching ignores case and surrounding spaces, so " Male " gives the male label; empty or any
	 * other value gives the unknown label.
	 */
	public static String getGenderInChineseCharacter(Context ctx, String eGenderCharacter) {
		
		if(eGenderCharacter.isEmpty() ) {
			return ctx.getResources().getString(R.string.user_gender_unknown);
		}
		
		return eGenderCharacter.trim().toLowerCase().equals("male") ?
		ctx.getResources().getString(R.string.user_gender_male) :	
		eGenderCharacter.trim().toLowerCase().equals("female") ?
		ctx.getResources().getString(R.string.user_gender_female) :
		ctx.getResources().getString(R.string.user_gender_unknown);
	}
	
	/**
	 * Compares against the localized male label; any other label, including unknown, yields
	 * "female".
	 */
	private String getGenderStringInEnglish(String cnGender)	{
		if(cnGender.equals( this.getResources().getString(R.string.user_gender_male))) {
		    return "male";
		} else {
			return "female";
		}		
	}
	
	/**
	 * Expects lowercase English values; anything else, such as the localized unknown label, gets
	 * the unknown icon.
	 */
	private void updateGenderIcon(String enGender) {
        if(enGender.equals("male"))	{
        	genderIconImage.setBackgroundResource(R.drawable.male_icon);
        } else if(enGender.equals("female"))	{
        	genderIconImage.setBackgroundResource(R.drawable.female_icon);
        } else {
        	genderIconImage.setBackgroundResource(R.drawable.gender_unknown);
        }
	}
	
	private void showSelectPopWin()	{
		spPopWin = new SelectPicPopupWindow(this, popWinClickListener);
		spPopWin.showAtLocation((View) findViewById(R.id.rootLayout), Gravity.CENTER_VERTICAL, 20, 20);
	}
	
	/**
	 * Back closes an open picture popup first and leaves the activity only on the next press.
	 */
	@Override
	public void onBackPressed() {
		
		if(spPopWin != null && spPopWin.isShowing() ) {
			spPopWin.dismiss();
		} else {
	        super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			// photo taken by camera: crop it
			case SystemUtility.TAKE_PICTURE:
				// Crops from the temp shot into the final portrait path at 200 by 200.
				su.cutPictureBySysCall(myPortraitTmpImgPath, myPortraitImagePath, PIC_CROP_WIDTH, PIC_CROP_HEIGHT);
				break;
			// crop finished: show and upload the portrait
			case SystemUtility.CROP_PICTURE:
				// The temp shot is no longer needed once the crop has written the final portrait.
				FileUtil.deleteFile(myPortraitTmpImgPath);
				myphoto.setImageBitmap(BitmapFactory.decodeFile(myPortraitImagePath));
				
				putProfilePortraitToS3();
				
				break;
			// picture picked from local storage: crop it
			case SystemUtility.SELECT_PICTURE:
					// The file path is taken from the "_data" column of the returned URI; if that
					// column is absent, the path stays empty and is still passed to the crop.
					String portraitImgPath = "";
					
					Uri uri = data.getData();
					ContentResolver cr = this.getContentResolver();
					Cursor cursor = cr.query(uri, null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						//以下是打印查询到的字段内容的代码
						for (int i = 0; i < cursor.getColumnCount(); i++) {
						    // Each column is printed until "_data" is found.
						    System.out.println(i + "-" + cursor.getColumnName(i) + "-"
						                + cursor.getString(i));
						    
						    if(cursor.getColumnName(i).equals("_data")) {
						    	portraitImgPath = cursor.getString(i);
						    	break;
						    }
						}
					}
					// The cursor is closed whether or not a row was read.
					if (cursor != null) {
						cursor.close();
					}
				
				su.cutPictureBySysCall(portraitImgPath, myPortraitImagePath, PIC_CROP_WIDTH, PIC_CROP_HEIGHT);
				break;
			}
		}
	}
	
	private void putProfilePortraitToS3() {
	
		// Uploads meBasePath/myportrait.jpg under the installation-id folder in the bucket;
		// S3TaskListener handles the result.
		S3PutTaskParam uTp = new S3PutTaskParam(BUCKET_NAME, serverFolder, 
				MY_PORTRAIT_PIC_NAME, meBasePath);
		
		S3PutObjectTask t = new S3PutObjectTask(this, s3Client);
        t.setProgressDialogContent(this.getString(R.string.s3upload_portrait));
        t.addListener(new S3TaskListener());
        t.execute(uTp);
		
	}
	
	/**
	 * The reply goes to GETRequestListener.
	 */
	void sendGETRequest(String url) {
		
		HttpRequestTask hr = new HttpRequestTask(this);
		hr.addListener(new GETRequestListener() );
		hr.setTaskProperty("GET");		
        hr.execute(url);		
	}
	
	/**
	 * Posts jsonStr to the profile POST endpoint; the reply goes to POSTRequestListener.
	 */
	void sendPOSTRequest(String url, String jsonStr) {
		
		HttpRequestTask hr = new HttpRequestTask(this);
		hr.addListener(new POSTRequestListener() );
		hr.setTaskProperty(jsonStr, "POST");
        hr.execute(EndPointInformation.getProfilePostUrl() );		
	}
	
	
	/**
	 * Builds a body such as {"8dudeToken": token, "gender": "male"}; JSON errors are only logged,
	 * and then nothing is sent.
	 */
	private void postUserProfileToDude8Server(String jsonField, String value) {
		try {
			JSONObject json = new JSONObject();
			json.put("8dudeToken", this.dude8Token);
			json.put(jsonField, value);
			
			sendPOSTRequest(EndPointInformation.getProfilePostUrl(), json.toString() );
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
    class S3TaskListener implements  S3PutObjectTaskLisener {

		@Override
		public void S3TaskDone(boolean uploadSuccessed, Uri uri, S3PutTaskParam param) {
			
			if(!uploadSuccessed)	{
				Toast.makeText(AboutMe.this, R.string.info_text_upload_portait_failure, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String headImageUrl = uri.getHost() + uri.getPath();
			
			postUserProfileToDude8Server("headImageUrl",headImageUrl);	
		}   	
    }
    
    
    /**
     * Any code other than PROFILE_POST_SUCCESS shows the server message; on success the whole
     * reply is saved as the login token, and the next initUserInfomation reads it, while this
     * screen's fields are not reloaded.
     */
    class POSTRequestListener implements HttpRequestTask.HttpRequestTaskListener   {

		@Override
		public void ServerResponse(String jsonStr) {

			try {
				
				JSONObject json = new JSONObject(jsonStr);
				String code = json.getString("code");
			    if(!code.equals(ServerResponseCode.PROFILE_POST_SUCCESS))	{
			    	String msg = json.getString("message");
			    	Toast.makeText(AboutMe.this, msg, Toast.LENGTH_SHORT).show();
			    } else {
			    	
			    	//更新post到服务区的Porfile的信息，并且存储到本地
			    	LoginTokenUtil.saveAccessToken(AboutMe.this, jsonStr);
			    }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * The portrait is downloaded only for a success code and a non-null headImageUrl; it is saved
     * to the local portrait path and then shown.
     */
    class GETRequestListener implements HttpRequestTask.HttpRequestTaskListener   {

		@Override
		public void ServerResponse(String jsonStr) {
			
			try {
				
				JSONObject json = new JSONObject(jsonStr);
				String code = json.getString("code");
				if(code.equals(ServerResponseCode.PROFILE_GET_SUCCESS)) {
					if(!json.isNull("headImageUrl")) {
					   String headImage = json.getString("headImageUrl");
					   new ImageDownloader(AboutMe.this, myphoto, myPortraitImagePath).execute(headImage);
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    }
	
}
