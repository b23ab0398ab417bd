/*
 * Shows recorded songs in a list and runs the flow that shares a recording. The share button can
 * first offer to turn on location. Then the song's MP3 is shared, and the WAV is encoded first in
 * a background task if no MP3 exists yet. With an MP3 in place, the upload table is checked by
 * file name: a file with no row is uploaded to S3 and recorded in the table. The stored login
 * token then decides between opening the login screen, with a receiver that resumes the flow, and
 * writing a DynamoDB item before the share dialog. A "dynaUpload" value of "success" in that table
 * lets later shares go straight to the dialog. Thumbnails come from an ImageFetcher that asks this
 * adapter for image data by position.
 */
package com.syririo.karaokegallery.songlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.syririo.common.Config;
import com.syririo.common.Constants;
import com.syririo.common.FileUtil;
import com.syririo.common.Installation;
import com.syririo.common.widget.DudeArrayAdapter;
import com.syririo.karaokegallery.AndroidKaraokeGalleryActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.aboutme.SystemUtility;
import com.syririo.karaokegallery.image.ImageCache;
import com.syririo.karaokegallery.image.ImageFetcher;
import com.syririo.karaokegallery.image.ImageWorker;
import com.syririo.karaokegallery.login.LoginActivity;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.login.QueryServerService;
import com.syririo.karaokegallery.model.Record;
import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.S3PutObjectTask;
import com.syririo.karaokegallery.network.S3PutObjectTaskLisener;
import com.syririo.karaokegallery.network.S3PutTaskParam;
import com.syririo.karaokegallery.provider.DatabaseHelper;
import com.syririo.karaokegallery.sharing.ShareDialogUtil;
import com.syririo.karaokegallery.tvmhandler.credentialRequester;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class RecordListAdapter extends DudeArrayAdapter<Record> implements ImageWorker.ImageWorkerAdapter {
	
	public static final boolean debug_info = false;

	/**
	 * Computed once when the class loads; every recording path is built as this root +
	 * "/recording/" + base name + extension.
	 */
	public static String filepath_root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.dude8";
	
	private LayoutInflater layoutInflater;
	
	private Handler handler;

	private ImageFetcher mImageWorker;
	/**
	 * Thumbnail size in pixels from the dimension resource, handed to the ImageFetcher.
	 */
	private int mImageThumbSize;
	
	public RecordListAdapter(Context context) {
		super(context, R.layout.record_list_item);
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		handler = new Handler();

		// ImageFetcher and ImageCache
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("songlist");
        mImageThumbSize = context.getResources().getDimensionPixelSize(R.dimen.song_thumbnail_size);
        mImageWorker = new ImageFetcher(context, mImageThumbSize);
        // Registers this adapter so the fetcher can call getImageData and getImageCount for a list
        // position.
        mImageWorker.setAdapter(this);
        mImageWorker.setImageCache(new ImageCache(context, cacheParams));
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        final RecordListViewHolder holder;
        // Inflation and findViewById run only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            vi = layoutInflater.inflate(R.layout.record_list_item, parent, false);

            holder = new RecordListViewHolder();
            holder.title = (TextView) vi.findViewById(R.id.song_title);
            
            holder.songPicture = (ImageView) vi.findViewById(R.id.song_picture);
            holder.shareButton = (Button) vi.findViewById(R.id.share_action);
            holder.recordTime = (TextView) vi.findViewById(R.id.record_time);

            vi.setTag(holder);
        }
        else
            holder = (RecordListViewHolder)vi.getTag();

        final Record song = getItem(position);
        // Set on every bind because a recycled holder still points at the record of the row it
        // last showed.
        holder.song = song;

        holder.title.setText(song.title);
        holder.recordTime.setText(song.generateTimeText());
        
        // The listener is replaced on each bind so it captures the record of the current position,
        // not that of a recycled row.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cleared before sharing because the record belongs to this user.
				ShareDialogUtil.isShareOtherPersonSong = false;
				songSharingHandler(song, v.getContext());
			}
		});

        // The fetcher resolves the position through getImageData, which returns that item's
        // thumbnail field.
        mImageWorker.loadImage(position, holder.songPicture);

        return vi;
    }
    
    /**
     * Strips the last extension from the WAV name, e.g. "song.wav" becomes "song". If "song.mp3"
     * already exists in the recording folder, it goes straight to the upload check; otherwise it
     * is encoded first, and the task continues the same flow.
     */
    private void shareSong(Context ctx, Record song) {
		String wavfile = song.generateWavPath();
		wavfile = wavfile.substring(0, wavfile.lastIndexOf("."));

		String action = Intent.ACTION_SEND;
		// check if file already converted, if not, invoke encode
		String pathname = filepath_root + "/recording/" + wavfile + ".mp3";
		File path = new File(pathname);
		if (path.exists())
			checkAlreadyUpload(ctx, (wavfile + ".mp3"), song);
		else {
			// The null argument is ignored, since doInBackground builds its paths from the task's
			// fields.
			new encodeTask(action, wavfile, ctx, song).execute((String) null);
		}
    } 
    
    /**
     * When location is off, a dialog is shown. "Yes" only opens the location settings screen and
     * does not continue sharing. "No" dismisses the dialog and shares without location.
     */
    private void songSharingHandler(Record song, Context ctx) {
    	// 1. Check if gps is on
		if( !SystemUtility.gpsIsOn(ctx) ){
			
			// Copied to final locals so the anonymous dialog listeners can capture them.
			final Context fctx = ctx;
			final Record fsong = song;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        builder.setMessage(ctx.getResources().getString(R.string.share_location))
	               .setPositiveButton(ctx.getResources().getString(R.string.share_location_yes), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // This action string is the one the
	                	   // Settings.ACTION_LOCATION_SOURCE_SETTINGS constant holds.
	                	   Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
	                       fctx.startActivity(intent);
	                   }
	               })
	               .setNegativeButton(ctx.getResources().getString(R.string.share_location_no), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   dialog.dismiss();
	                	   shareSong(fctx, fsong);
	                   }
	               });
	        Dialog dialog = builder.create();
	        dialog.show();
		}
		else{
			shareSong(ctx, song);
		}
    }
    
	@Override
	public Object getImageData(int num) {
		return getItem(num).thumbnail;
	}

	@Override
	public int getImageCount() {
		return getCount();
	}

	/**
	 * Builds a file URI from the recording folder and the given name, where the name must include
	 * its extension, e.g. "song.mp3". It then opens the system chooser-based send action with that
	 * file as the stream.
	 */
	public static void invokeEmailIntent(String type, Context ctx) {
	    Uri uri = Uri.parse("file://" + filepath_root + "/recording/" + type);
	    Intent shareIntent = new Intent();
	    shareIntent.setAction(Intent.ACTION_SEND);
	    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.share_subject));
	    shareIntent.setType("application/mpeg");
	    ctx.startActivity(shareIntent);
	 }

	/**
	 * Encodes base name type from ".wav" into a partial ".mp3p" file and shows a progress dialog
	 * while doing so. When done, it renames the file to ".mp3", copies it, and uploads it. Because
	 * the final ".mp3" only appears after the rename, shareSong's existence check sees only
	 * complete encodings.
	 */
	public static class encodeTask extends AsyncTask<String, Integer, String> {
	    private ProgressDialog dialog;
	    private String action;
	    private String type;
	    private Context ctx;
	    private Record mRecord;
	    
		/**
		 * Start time for the debug timing log; the sizes are replaced in onPreExecute before the
		 * polling thread reads them.
		 */
		private long start = 0;
		private long wavSize = 1;
		private long mp3Size = 1;
		
	    encodeTask(String action, String type, Context ctx, Record song) {
	    	this.action = action;
	    	this.type = type;
	    	this.ctx = ctx;
	    	this.dialog = new ProgressDialog(this.ctx);
	    	mRecord = song;
	    }
	    
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(ctx.getString(R.string.mp3_progress) + "," + ctx.getString(R.string.mp3_location) + Constants.USER_MP3_PATH);
            dialog.show();
            start = System.currentTimeMillis();
            wavSize = new File(filepath_root + "/recording/" + type + ".wav").length();
    		// Expected MP3 size is estimated as a tenth of the WAV size, e.g. a 50,000,000-byte
    		// WAV gives an estimate of 5,000,000 bytes.
    		mp3Size = wavSize/10;
    		
    		// poll the size of the partial mp3 to estimate encoding progress
    		new Thread() {
    			public void run() {
    				long t = 0;
    				while( t < 100 && encodeTask.this.getStatus() != Status.FINISHED ) {
    					try {sleep(3000);} catch (InterruptedException e){};
    					t = (new File(filepath_root + "/recording/" + type + ".mp3p").length()) * 100 / mp3Size;
    					Message m = new Message();
    					// Capped at 99 because the estimate can be smaller than the real output,
    					// and the dialog is closed on completion anyway.
    					m.arg1 = (int)((t<100)?t:99);
    					encodeHandler.sendMessage(m);				
    				}
    			};
    		}.start();
        }
		/**
		 * The Handler binds to the looper of the thread that constructs the task, the UI thread
		 * when started from the share button. That lets the polling thread's messages update the
		 * dialog text safely on that thread.
		 */
		private Handler encodeHandler = new Handler()
		{
			public void handleMessage(Message m)
			{
				int p = m.arg1;
	            dialog.setMessage(ctx.getString(R.string.mp3_progress) + p + "%," + ctx.getString(R.string.mp3_location) + Constants.USER_MP3_PATH);
			}
		};
	    @Override
	    protected String doInBackground(String... str) {
	    	// The encoder writes to the ".mp3p" name so that an interrupted encoding never leaves
	    	// a ".mp3" that shareSong would take as finished.
	    	AndroidKaraokeGalleryActivity.encodeWavToMp3(filepath_root + "/recording/" + type + ".wav", 
	    					filepath_root + "/recording/" + type + ".mp3p");

	    	return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	    	
            File path = new File(filepath_root + "/recording/" + type + ".mp3");
            File path2 = new File(filepath_root + "/recording/" + type + ".mp3p");
            // If the rename fails, nothing further happens: no copy, no upload and no message.
            boolean successed = path2.renameTo(path);    	    	
            
	        if(successed)
	        {
	        	if(Config.debug) 
	        		Log.w("@@@@@@@@@@@@@@@","mp3 take "+ (System.currentTimeMillis()-start) +" ms");
	        	// Copies into a folder of the same name without the leading dot, which is a
	        	// location other apps can browse.
	        	FileUtil.copyfile(filepath_root + "/recording/" + type + ".mp3",
	        			Environment.getExternalStorageDirectory().getAbsolutePath() + "/dude8/recording/" + type + ".mp3");

	        	// Uploads with the full file name, e.g. "song.mp3", which is also the key of the
	        	// upload table.
	        	putUserSongToS3andShare(ctx, mRecord, type + ".mp3");
	        }
	    }

	}
	
	/**
	 * Returns true only when the first upload-table row for this file name has "success", in any
	 * case, in the dynaUpload column. It returns false when there is no row or the value is null.
	 */
	static boolean checkAlreadyUploadDynamoDB(Context ctx, UploadItem sharedUpItem) {
		boolean alreadyUploaded = false;
		
	    // check whether the song info was already put to dynamoDB
	    String selection = "mp3file=?";
	    String[] selectionArgs = { sharedUpItem.fileName };
	    
	    String[] sProjection = {
	    	"mp3file",
	    	"songName",
	    	"sharedUrl",
	    	"dynaUpload"
	    };

		Cursor cursor = ctx.getContentResolver().query(DatabaseHelper.UploadTable.CONTENT_URI , sProjection, selection , selectionArgs, null);
		int size = cursor.getCount();
		if (Config.debug)
			Log.d("##############################","Check already upload dynamoDB size is "+cursor.getCount());
		if( size > 0 ){
			// Resets to before the first row so moveToNext lands on the first match.
			cursor.moveToPosition(-1);
			if( cursor.moveToNext() ){
				// Index 3 is "dynaUpload", following the order of sProjection.
				String dynaUpload = cursor.getString(3);
				
				if (Config.debug)
					Log.d("##############################","Check already upload dynamoDB get status "+dynaUpload);
				if(dynaUpload != null && dynaUpload.equalsIgnoreCase("success")) {
					alreadyUploaded = true;
				}
			}
    	}
		cursor.close();
		if (Config.debug)
			Log.d("##############################","Check already upload dynamoDB result "+alreadyUploaded);
		
		return alreadyUploaded;
	}
	
	/**
	 * For an MP3 file name, a row already in the upload table means the S3 upload is done. It
	 * rebuilds an UploadItem from that row and goes to the login check. With no row, it uploads to
	 * S3 first, and that path rejoins the login check.
	 */
	public static void checkAlreadyUpload(Context ctx, String filename, Record record) {
		// check database whether file already uploaded
	    String selection = "mp3file=?";
	    String[] selectionArgs = { filename };
	    String[] songAndscore = parseSongName(filename);
	    
	    String[] sProjection = {
	    	"mp3file",
	    	"songName",
	    	"sharedUrl"
	    };

		Cursor cursor = ctx.getContentResolver().query(DatabaseHelper.UploadTable.CONTENT_URI , sProjection, selection , selectionArgs, null);
		int size = cursor.getCount();
		if (Config.debug)
			Log.d("##############################3","Check already upload size is "+cursor.getCount());
	    if( size > 0 ){
	      // copy from database to UploadItem
	      cursor.moveToPosition(-1);
	      cursor.moveToNext();
	      // Columns 0 to 2 follow sProjection, and score and finish score come from parseSongName,
	      // not from the table.
	      UploadItem upItem = new UploadItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
	    		  songAndscore[1], songAndscore[2]);
	      // Closed before checkLoginToken, which may start an activity or a task that queries the
	      // table again.
	      cursor.close();
	      
	      String token = LoginTokenUtil.getLoginToken(ctx);
	      if (Config.debug)
	  	      Log.d("##############################3","Check already upload token "+token);
	      
	      checkLoginToken(ctx, token, upItem, record);
	    } else {
	    	cursor.close();
	    	putUserSongToS3andShare(ctx, record, filename);	
	    }
	}
	
	/**
	 * Deletes every upload-table row whose mp3file equals the given name.
	 */
	public static void deleteUpload(Context ctx, String filename) {
		if (Config.debug)
			Log.d("########################","start delete file "+filename);
		String selection = "mp3file=?";
		String[] selectionArgs = { filename };
		
		ctx.getContentResolver().delete(DatabaseHelper.UploadTable.CONTENT_URI, selection, selectionArgs);
	}
	
	/**
	 * Uploads recording/fileName under a folder named by this installation's id, so each install
	 * writes to its own prefix. On failure, it shows a toast. On success, the listener records the
	 * upload and continues to sharing.
	 */
	private static void putUserSongToS3andShare(Context ctx, Record mRecord, String fileName) {
	    //1. upload song
	    String serverPath = Installation.id(ctx);
		AmazonS3Client s3Client = credentialRequester.getS3Client();
        final S3PutTaskParam uTp = new S3PutTaskParam("8dudebucket", serverPath, fileName, filepath_root + "/recording/");
        final Context fctx = ctx;
        final Record fRecord = mRecord;

        S3PutObjectTask task = new S3PutObjectTask(ctx, s3Client);
		task.setProgressDialogContent(ctx.getString(R.string.upload_message));
		task.addListener(new S3PutObjectTaskLisener(){

			@Override
			public void S3TaskDone(boolean uploadSuccessed, Uri url, S3PutTaskParam uTp) {
				if(!uploadSuccessed){
					Toast.makeText(fctx, R.string.upload_failure , Toast.LENGTH_SHORT).show();			 
				}else{
					shareSongToFriends(fctx, fRecord, url, uTp);
				}
			}
		});

		task.execute(uTp);
	}

	/**
	 * Inserts the upload-table row that marks the S3 upload as done, storing the parsed song name
	 * and a shared URL built from the folder and the URL-encoded file name. dynaUpload is left
	 * unset here, so checkAlreadyUploadDynamoDB stays false until DynamoPutItemTask succeeds.
	 */
	private static void shareSongToFriends(Context ctx, Record mRecord, Uri uri, S3PutTaskParam params) {

		String filename = params.getFileName();
		ContentValues values = new ContentValues();
		String url = EndPointInformation.server("http://s3.amazonaws.com/8dudebucket/" + params.getServerSubPath() + "/" + URLEncoder.encode(filename));
		values.put("mp3file", filename);
		values.put("folder", params.getServerSubPath());
		values.put("timestamp", System.currentTimeMillis());
		values.put("songId", mRecord.id);
		String songName = params.getFileName();
		String[] songAndscore = parseSongName(songName);
		values.put("songName", songAndscore[0]);
		values.put("sharedUrl", url);
		ctx.getContentResolver().insert(DatabaseHelper.UploadTable.CONTENT_URI , values);

		UploadItem upItem = new UploadItem(filename,songAndscore[0],
						url, songAndscore[1], songAndscore[2]);
		
		String token = LoginTokenUtil.getLoginToken(ctx);
		if (Config.debug)
			Log.d("##############################3","S3putObject postExecute token is "+token+"thread is   "+Thread.currentThread());
		
		final Context fctx = ctx;
		final String ftoken = token;
        final UploadItem fupItem = upItem;
        final Record fRecord = mRecord;
		
		((Activity)ctx).runOnUiThread( new Runnable() {

			@Override
			public void run() {
				checkLoginToken(fctx, ftoken, fupItem, fRecord);

			}
			
		});
	}
	
	/**
	 * Returns {name, score, finishScore}, starting from {whole input, "0", "0"}. It uses the dot
	 * segment just before the first "wav"/"mp3" segment, or the last segment if none matches. The
	 * first segment being the extension leaves the defaults. E.g. "Song12345678901234_85_90.mp3"
	 * gives finish "90", score "85", and "Song12345678901234" minus its last 14 characters,
	 * "Song". With one underscore, e.g. "Song12345678901234_90.mp3", only finish is set and the
	 * name stays the whole input.
	 */
	private static String[] parseSongName(String songName) {
	  String[] result = {songName,"0", "0"};
	  
	  String[] songNames = songName.split("\\.");
	  int i = 0;
	  for(i = 0; i < songNames.length; i++){
		  if(!songNames[i].equalsIgnoreCase("wav") && !songNames[i].equalsIgnoreCase("mp3")){
			  
		  }else{
			  break;
		  }
	  }
	  // if i > 0 parse the part right before the first extension
	  if( i > 0 ){
		  	String second = songNames[i-1];
		  	// Segments of 14 characters or fewer keep all three defaults.
		  	if(second.length() > 14){
	            //parse
	            if(second.lastIndexOf("_") != -1){
	            	int id = second.lastIndexOf("_");
		            result[2] = second.substring(id+1, second.length());
		            String newSongName = second.substring(0, id);
		            if(Config.debug)
		            	Log.d("parse string","###############################set finish score"+result[2]+" new songName is "+newSongName);
		            // parse for score if finish score parsed out
		            String thirdName = newSongName;
		            if(thirdName.lastIndexOf("_") != -1){
		            	int scoreid = thirdName.lastIndexOf("_");
		            	result[1] = thirdName.substring(scoreid+1, thirdName.length());
			            newSongName = thirdName.substring(0, scoreid);
						if(Config.debug)
		            		Log.d("parse string","###############################set score"+result[1]+" new songName is "+newSongName);	
			            result[0] = newSongName.substring(0, newSongName.length()-14);
						if(Config.debug)
		            		Log.d("parse string","###############################set song name"+result[0]+" new songName is "+newSongName);	
		            }
	            }else{
	            	// With no underscore, the name is the segment minus its last 14 characters.
	            	result[0] = second.substring(0, second.length()-14);
	            }
		  	}
	  }
	  return result;
	}

	/**
	 * An empty token shows a toast and opens the login screen with the item and a receiver that
	 * resumes this flow. If the item is already in DynamoDB, the share dialog opens at once.
	 * Otherwise, the record is posted to the server and written to DynamoDB, and that task opens
	 * the share dialog on success.
	 */
	private static void checkLoginToken(Context ctx, String token, UploadItem upItem, Record record) {
		final Context fctx = ctx;
		final String ftoken = token;
		final UploadItem fupItem = upItem;
		final Record fRecord = record;
		if(token.equals("")){
		  // ask user to login first to share to friends
		  Toast.makeText(fctx, R.string.unlogin_info, Toast.LENGTH_SHORT).show();
		  Intent loginIntent = new Intent(ctx, LoginActivity.class);
		  loginIntent.putExtra("upitem", fupItem);
		  loginIntent.putExtra("receiver", new validateLoginReceiver(new Handler(), fctx, fupItem, fRecord));
		  ctx.startActivity(loginIntent);
		  
		}else if(checkAlreadyUploadDynamoDB(ctx, upItem)){
			//directly show share dialog
			ShareDialogUtil.buildShareDialog(ctx, upItem);
		}else{
			// post song information to 8dude server
			SongRecordsUpload songUpload = new SongRecordsUpload(ctx);
		    songUpload.postRecordTo8DudeServer(ftoken, fupItem, fRecord);
			// show progress to post to amazon dynamoDB
		    new DynamoPutItemTask(fctx, fupItem, record).execute("");
		}
		
	}
	
    /**
     * Sent to the login screen to resume sharing after login. Code VALIDATELOGIN_STATUS with JSON
     * "code" "100" goes to the DynamoDB check or write. Any other JSON code opens login again with
     * a new receiver. Result code 1 repeats checkLoginToken's logged-in branch using the token
     * stored by then.
     */
    private static class validateLoginReceiver extends ResultReceiver {
    	Context mCtx = null;
    	UploadItem mUpItem = null;
    	Record mRecord;
    	
    	public validateLoginReceiver(Handler handler, Context ctx, UploadItem upItem, Record record) {
    		// Results are delivered through this handler, created in checkLoginToken on the thread
    		// that called it.
    		super(handler);
    		mCtx = ctx;
    		mUpItem = upItem;
    		mRecord = record;
    	}
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == QueryServerService.VALIDATELOGIN_STATUS) {
            	String loginResult = resultData.getString("validate_login_result");
            	
                // see if code is 100
    			try {
    				JSONObject jsonObj = new JSONObject(loginResult);
    				String code = jsonObj.getString("code");
    				
    				if (Config.debug)
	    				Log.d("RecordListAdapter"," ######################## after validate login status, start shareDialog Thread is "+Thread.currentThread()+" code is "+code);
    				if( code != null && code.equalsIgnoreCase("100")) {
    					if (checkAlreadyUploadDynamoDB(mCtx, mUpItem)) {
    						ShareDialogUtil.buildShareDialog(mCtx, mUpItem);
    					} else {
	    					new DynamoPutItemTask(mCtx, mUpItem, mRecord).execute("");
    					}

    				} else {
        			  Intent loginIntent = new Intent(mCtx, LoginActivity.class);
        			  loginIntent.putExtra("upitem", mUpItem);
        			  loginIntent.putExtra("receiver", new validateLoginReceiver(new Handler(), mCtx, mUpItem, mRecord));
        			  mCtx.startActivity(loginIntent);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
            }
            else if ( resultCode == 1 ) {
   				if (Config.debug)
    				Log.d("RecordListAdapter"," ######################## start shareDialog Thread is "+Thread.currentThread());
   				
   				if (checkAlreadyUploadDynamoDB(mCtx, mUpItem)) {
   					ShareDialogUtil.buildShareDialog(mCtx, mUpItem);
   				} else {
					String loginToken = LoginTokenUtil.getLoginToken(mCtx);
	    			SongRecordsUpload songUpload = new SongRecordsUpload(mCtx);
					songUpload.postRecordTo8DudeServer(loginToken, mUpItem, mRecord);
					new DynamoPutItemTask(mCtx, mUpItem, mRecord).execute("");
   				}
            }
        }
    }
	
	/**
	 * Writes one record item to DynamoDB under a progress dialog that blocks the screen. On
	 * success, it opens the share dialog and marks the file's upload-table row with dynaUpload
	 * "success", so later shares skip this write.
	 */
	public static class DynamoPutItemTask extends AsyncTask<String, Void, String> {

		private Context ctx;
		private AmazonDynamoDBClient dynamoClient;
		ProgressDialog dialog;
		UploadItem mUpItem;
		Record mRecord;
		
		ProgressDialog mDialog;
		  	
	  	public DynamoPutItemTask( Context c, UploadItem upItem, Record record) {
	  		ctx = c;
	  		dynamoClient = credentialRequester.getDynamoDBClient();
	  		mDialog = new ProgressDialog(ctx);
	  		mUpItem = upItem;
	  		mRecord = record;
	  	}
	  
		@Override
		protected void onPreExecute() {
			
			//give dialog to prevent user modify anything
			mDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// save attributes and meta song information in dynamoDB
			// Need record_id, song_id, user_id, score, final_score, song_name, url, user_name, create_date, lastupdated_date
			String recordId;
			String songId;
			String userId;
			String userName;
			
			String songName = mUpItem.songName;
			String score = mUpItem.score;
			String finishScore = mUpItem.finishScore;
			String createDate;
			String lastUpdateDate;
			
			String loginToken = LoginTokenUtil.getLoginToken(ctx);
        	//parse record_id, user_id, user_Name and song id	
        	String tp;
        	String result;
			try {
				JSONObject jsonObj = new JSONObject(loginToken.trim());
				tp = jsonObj.getString("regType");
				userId = tp + "#";
				String id = jsonObj.getString("email");
				userId += id;
				
				Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
				
				// A fresh random UUID on every run, so each run writes an item with a new
				// recordId.
				recordId = UUID.randomUUID().toString();
				songId = mRecord.generateSongId();
				String url = mUpItem.sharedUrl;
				
				item.put("recordId", new AttributeValue().withS(recordId));
				item.put("songId", new AttributeValue().withS(songId));
				item.put("userId", new AttributeValue().withS(userId));
				item.put("score", new AttributeValue().withS(score));
				item.put("finishScore", new AttributeValue().withS(finishScore));
				item.put("songName", new AttributeValue().withS(songName));
				item.put("url", new AttributeValue().withS(url));
				// getString throws when "regName" is absent, which sends the task to the catch and
				// ends it as "failed". An empty name falls back to "user".
				if( jsonObj.getString("regName") != null && !jsonObj.getString("regName").equalsIgnoreCase("")) {
					userName = jsonObj.getString("regName"); 
				}else {
					userName = "user";
				}
				item.put("userName", new AttributeValue().withS(userName));
				item.put("status", new AttributeValue().withS("1"));
			    Date d = new Date();  
			    // The literal 'Z' is only correct because the formatter is set to UTC on the next
			    // line. Both dates come from the same Date, so they are equal.
			    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			    df.setTimeZone(TimeZone.getTimeZone("UTC"));
			    createDate = df.format(d);
			    lastUpdateDate = df.format(d);

				item.put("createDate", new AttributeValue().withS(createDate));
				item.put("lastupdateDate", new AttributeValue().withS(lastUpdateDate));
				
				if (Config.debug)
					Log.d("DynamoPutItemtask","@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ before put item, record Id "+recordId+" songId "+songId+" userId "+userId+" score "+score+" finishScore "+finishScore+" songName "+songName+" url "+url+" userName "+userName
					+ " createDate "+createDate+" lastupdate "+lastUpdateDate);
	
				PutItemRequest putItemRequest = new PutItemRequest().withTableName("8dude-record").withItem(item);
				dynamoClient.putItem(putItemRequest);
				
				result = "success";
				
			} catch(Exception e) {
				e.printStackTrace();
				result = "failed";
			}
			
			return result;
		}
		
		@Override
	    protected void onPostExecute(final String result) {

			mDialog.dismiss();
			if( result.equalsIgnoreCase("success") ) {
				// After finish upload dynamoDB info, start share dialog
				ShareDialogUtil.buildShareDialog(ctx, mUpItem);
				ContentValues values = new ContentValues();
				if (Config.debug)
					Log.d("onPostExecute of dynamPutItemTask","#################################start to update the record "+mUpItem.fileName);
				values.put("timestamp", System.currentTimeMillis());
				values.put("dynaUpload", "success");
				String selection = "mp3file=?";
				String[] selectionArgs = { mUpItem.fileName };
				// update returns the number of rows changed. With no row for this file name, a row
				// holding only file name, timestamp and dynaUpload is inserted instead.
				if (ctx.getContentResolver().update(DatabaseHelper.UploadTable.CONTENT_URI, values, selection, selectionArgs) == 0) {
					values.put("mp3file", mUpItem.fileName);
					ctx.getContentResolver().insert(DatabaseHelper.UploadTable.CONTENT_URI, values);
				}
			}
	    }
	}
}
