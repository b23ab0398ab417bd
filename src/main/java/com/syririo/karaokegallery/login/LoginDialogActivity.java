/*
 * Hosts a dialog that lists five login providers and starts the chosen one. Weibo authorizes
 * through WeiboAgent, whose result returns to loginResultReceiver. Facebook is handed to
 * FacebookAgent. The other three open WebViewActivity on an OpenID login URL with request code 1.
 * onActivityResult unquotes a returned web token, stores it, and finishes with
 * RESULT_LOGIN_SUCCESS. Both success paths finish the activity, then notify the caller's receiver
 * or show a success toast if there is none.
 */
package com.syririo.karaokegallery.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.common.Config;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.ShareItem;
import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.sharing.FacebookAgent;
import com.syririo.karaokegallery.sharing.ShareListAdapter;
import com.syririo.karaokegallery.sharing.WeiboAgent;

public class LoginDialogActivity extends Activity {
	/**
	 * Sent through mReceiver once a login succeeds and the activity finishes.
	 */
	public static final int LoginDialogFinishedStatus =		1;
	public static final int RESULT_LOGIN_SUCCESS = 			0xFF01;	
    /**
     * Receiver from the launching intent; null when no extras were passed, so each send is
     * guarded.
     */
    private ResultReceiver mReceiver;
    private UploadItem upItem = null;	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	upItem = (UploadItem)extras.getSerializable("upitem");
            mReceiver = extras.getParcelable("receiver");
        }
        
        // The activity has no layout of its own; it exists to host this dialog and receive login
        // results.
        buildLoginDialog(upItem);
    }
    
	public Dialog buildLoginDialog(UploadItem upItem){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.login_option));
		
		// The array order fixes the positions in onItemClick: 0 Weibo, 1 Facebook, 2 the service's
		// own provider, 3 Google, 4 Yahoo.
		ShareItem shareItem_data[] = new ShareItem[]
		{
		  new ShareItem(R.drawable.weibo, getString(R.string.login_weibo)),
		  new ShareItem(R.drawable.facebook, getString(R.string.login_facebook)),
		  new ShareItem(R.drawable.dude8icon_small, getString(R.string.login_8dude)),
		  new ShareItem(R.drawable.gmail_small, getString(R.string.login_google)),
		  new ShareItem(R.drawable.yahoo_mail_small, getString(R.string.login_yahoo))
		};
			
		ListView loginList = new ListView(this);
		builder.setView(loginList); 
			
		// Created before the listener is attached so the listener can capture it and dismiss it
		// after each choice.
		final Dialog dialog = builder.create();
		
		ShareListAdapter modeAdapter = new ShareListAdapter(LoginDialogActivity.this, R.layout.share_list_item, shareItem_data);
		loginList.setAdapter(modeAdapter);
		loginList.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				TextView shareTitle = (TextView)view.findViewById(R.id.share_txtTitle);
				switch(position){
				case 0:			
					// Success comes back through loginResultReceiver below, which acts only on
					// result code 1.
					WeiboAgent wbAgent = new WeiboAgent(LoginDialogActivity.this, upItem, "code", true, 
							new loginResultReceiver(new Handler()));
					wbAgent.authorize();
					
					dialog.dismiss();
				    break;
				case 1:                	  
		            // Constructing the agent is the only step here; any login work happens inside
		            // FacebookAgent.
		            FacebookAgent fbAgent = new FacebookAgent(LoginDialogActivity.this, upItem);
		            
					dialog.dismiss();
			        break;
				///////// All cases below are OpenID logins through the service's OpenID proxy
				case 2:
	                Intent i2 = new Intent(LoginDialogActivity.this, WebViewActivity.class);				
	                String url = "https://www.karaoke-service.example/ADMService/OpenIdlogin?identifier=https://www.karaoke-service.example/ADMService/provider/id";
	    			i2.putExtra("method", "post");
	    			i2.putExtra("url", url);				
	                // All three web logins share request code 1, so onActivityResult handles them
	                // in one case.
	                startActivityForResult(i2, 1);
	                
					dialog.dismiss();
					break;
				case 3:
	                Intent i3 = new Intent(LoginDialogActivity.this, WebViewActivity.class);				
	    			i3.putExtra("method", "POST");
	    			i3.putExtra("url", "https://www.karaoke-service.example/ADMService/OpenIdlogin?identifier=https://www.google.com/accounts/o8/id");			
	                startActivityForResult(i3, 1);
	                
	                dialog.dismiss();
					break;
				case 4:
					Intent i4 = new Intent(LoginDialogActivity.this, WebViewActivity.class);					
	                i4.putExtra("method", "POST");
	                i4.putExtra("url", "https://www.karaoke-service.example/ADMService/OpenIdlogin?identifier=https://me.yahoo.com");
	                startActivityForResult(i4, 1);
	                
					dialog.dismiss();
					break;
				}
			}
		});
		
		dialog.show();
		
		return dialog;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Config.debug)
			Log.d("LoginDialog onActivityResult", "############# requestCode is " + requestCode + " current thread is " + Thread.currentThread());
		
		switch(requestCode){			
			///////// OpenID logins through the service's OpenID proxy
			case 1:
	            // A cancelled result or missing intent skips straight to the finish check below.
	            if (resultCode == RESULT_OK && data != null) {
	                String token= data.getStringExtra("token");
	                if(token != null){
	                    // Strip surrounding quotes and unescape embedded quotes
	                	if(token.trim().startsWith("\"")) 
	                		token = token.substring(1,token.length()-1).replaceAll("\\\\\"","\"");
	                	
			            // Saves the token after unquoting. Example: "ab\"c" wrapped in quotes
			            // loses its outer quotes and becomes ab"c.
			            LoginTokenUtil.saveAccessToken(this, token);	           
			            setResult(RESULT_LOGIN_SUCCESS);
			            
			            // finish only schedules closing, so the notification below still runs.
			            finish();							        
		            	if(mReceiver != null)
		                	mReceiver.send(LoginDialogFinishedStatus, null);
		            	else
		            		Toast.makeText(LoginDialogActivity.this, 
		            				R.string.login_success, Toast.LENGTH_LONG).show();	            	
	                }
		        }
	            // After a success, finish was already called and this is skipped; otherwise the
	            // caller gets the default RESULT_CANCELED.
	            if (!isFinishing())
	            	finish();  // cancelled or no token: back to the caller, which gets RESULT_CANCELED
				break;
			default:
	            // Codes other than 1 go to the platform handler.
	            super.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	////////////////////////////////////////////////////////////////////
	/////////////////////// Result Receiver to receive notification
	////////////////////////////////////////////////////////////////////
	
	private class loginResultReceiver extends ResultReceiver{
		public loginResultReceiver(Handler handler) {
			super(handler);
		}
	
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			switch(resultCode){
				case 1:
					if (Config.debug)
						Log.d("LoginResultReceiver ", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ start to send result back, thread is "+ Thread.currentThread());
								
					setResult(RESULT_LOGIN_SUCCESS);
					finish();
					
	            	if(mReceiver != null)
	                	mReceiver.send(LoginDialogFinishedStatus, null);
	            	else
	            		Toast.makeText(LoginDialogActivity.this, 
	            				R.string.login_success, Toast.LENGTH_LONG).show();
					
					break;
			}
	    }
	}
}
