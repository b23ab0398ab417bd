/*
 * Signs a user in with an email and password or with a Weibo, Facebook or Google token. Each path
 * builds a JSON body and posts it to the user-register endpoint through HttpRequestTask, and the
 * reply is checked in saveUser3rdPartyInfo. Third-party tokens are cached in shared preferences
 * under a per-type name. The static LoginTokenUtil.userPreferencesName is reset before each token
 * read or write, so the helpers always address the current provider's store. When no token is
 * cached, an auth helper starts and later returns its token through loginResultReceiver, which
 * calls the same sign-in methods. On success the activity returns RESULT_LOGIN_SUCCESS, finishes,
 * and notifies the receiver from the launching intent.
 */
package com.syririo.karaokegallery.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import org.json.JSONObject;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;
import com.syririo.karaokegallery.sharing.GoogleOauth2;
import com.syririo.karaokegallery.sharing.WeiboAgent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class LoginActivity extends Activity implements View.OnClickListener {
	public static final int GOOGLE_AUTHORITY_REQUEST = 0x1F01;
	/**
	 * Result code sent through mReceiver after a successful login finishes this activity.
	 */
	public static final int LoginDialogFinishedStatus =		1;
	/**
	 * Used for this activity's own result and also to recognize a successful return from
	 * SignUpActivity.
	 */
	public static final int RESULT_LOGIN_SUCCESS = 			0xFF01;	
	
	private CallbackManager callbackManager;	
	private LoginButton facebookLoginButton;
	private EditText userEmailInput = null;
	private EditText passwordInput = null;
	private String userEmail = "";
	private String userPW = "";
	/**
	 * Registration type sent to and returned by the server; also the prefix of the preferences
	 * name under which a third-party token is stored.
	 */
	private String regType = "";
	/**
	 * Decides which reply fields saveUser3rdPartyInfo stores and whether a failed reply restarts
	 * the login.
	 */
	private LoginType selectedSignInType = LoginType.DUDE8;
    /**
     * Stays null when the intent carries no extras, so every send on it is null-checked.
     */
    private ResultReceiver mReceiver = null;
    private UploadItem upItem = null;
	
	public enum LoginType{
		DUDE8,
		GOOGLE,
		FACEBOOK,
		WEIBO
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before content is set, so this precedes
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        // The callback manager must exist before any activity result arrives, because
        // onActivityResult forwards to it unconditionally.
        initFacebookLogin();
		setContentView(R.layout.login_main);
		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.sign_up).setOnClickListener(this);
		findViewById(R.id.sign_in_radiogroup).setOnClickListener(this);
    	findViewById(R.id.sign_in_dude8).setOnClickListener(this);
		findViewById(R.id.sign_in_facebook).setOnClickListener(this);
		findViewById(R.id.sign_in_google).setOnClickListener(this);
		findViewById(R.id.sign_in_weibo).setOnClickListener(this);
		
		userEmailInput = (EditText) findViewById(R.id.username_edit);
		passwordInput = (EditText) findViewById(R.id.password_edit);
    	selectedSignInType = LoginType.DUDE8;
		((RadioButton)findViewById(R.id.sign_in_dude8)).setChecked(true);
		
		// Must run before initLoginUI, which reads the email and regType loaded here to choose the
		// sign-in type and fill the inputs.
		getLastTimeLoginInfo();
		initLoginUI();
		
        Bundle extras = getIntent().getExtras();
        // Both extras are optional; without them mReceiver stays null.
        if (extras != null) {
        	upItem = (UploadItem)extras.getSerializable("upitem");
            mReceiver = extras.getParcelable("receiver");
        }
        
        // Runs after setContentView because the LoginButton is looked up in the inflated layout.
        initFacebookComponent();
    }
	
	@Override
	public void onClick(View v) {
		// Third-party options start a login as soon as they are clicked; the email option only
		// selects, and the login button validates the fields before sending.
		switch(v.getId()){
		case R.id.sign_in_radiogroup:
			break;
		case R.id.sign_in_dude8:
			selectedSignInType = LoginType.DUDE8;
			break;
		case R.id.sign_in_weibo:			
			loginWith(LoginType.WEIBO);
			selectedSignInType = LoginType.WEIBO;
			break;
		case R.id.sign_in_facebook:			
			loginWith(LoginType.FACEBOOK);			
			selectedSignInType = LoginType.FACEBOOK;
			break;
		case R.id.sign_in_google:
			loginWith(LoginType.GOOGLE);			
			selectedSignInType = LoginType.GOOGLE;
			break;
		case R.id.login_btn:
			// False means a toast already explained the problem and nothing is sent.
			boolean b = getSignInInformation();
			if(b){
				loginWith(LoginType.DUDE8);
				selectedSignInType = LoginType.DUDE8;
			}
			break;
		case R.id.sign_up:
			Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
			startActivityForResult(i, SignUpActivity.SIGN_UP_REQUEST_CODE);
			break;
		}
	}
	
	/**
	 * Copies both fields, then checks in order: empty email, email without "@", empty password;
	 * only the first failure is shown. Example: "a@b" with an empty password shows the password
	 * toast and returns false.
	 */
	private boolean getSignInInformation(){
		boolean b = false;
		this.userEmail = this.userEmailInput.getText().toString();
        this.userPW = this.passwordInput.getText().toString();
        
        if(this.userEmail.isEmpty())
        	Toast.makeText(LoginActivity.this, R.string.login_email_null, Toast.LENGTH_SHORT).show();
        else if(!this.userEmail.contains("@"))
        	Toast.makeText(LoginActivity.this, R.string.login_email_addr_format_error, Toast.LENGTH_SHORT).show();
        else if(this.userPW.isEmpty())
        	Toast.makeText(LoginActivity.this, R.string.login_password_null, Toast.LENGTH_SHORT).show();
        else
        	b = true;
        
        return b;
	}
	
	private void loginWith(LoginType loginType){
		String token = "";
		String uid = "";
		
		switch(loginType){
    	case DUDE8:
    		regType = "8dude";
    		signInDude8();
    		break;
    	case WEIBO:
    		// Get weibo access token from shared preference, if not hit, request from weibo server
    		regType = "weibo";
    		// For example, "weibo" gives "weibo_3rdPartyToken".
    		LoginTokenUtil.userPreferencesName = getUserPreferencesName(regType);
    		token = LoginTokenUtil.get3rdAccessToken(LoginActivity.this, LoginTokenUtil.userPreferencesName);
           	// An empty cache starts Weibo authorization; its token comes back in
           	// loginResultReceiver case 1.
           	if(token.isEmpty())
        	{
           		WeiboAgent wbAgent = new WeiboAgent(LoginActivity.this, null, "token", true, 
               			new loginResultReceiver(new Handler()));
           		wbAgent.authorize();
        	}
            else
            {
            	uid = LoginTokenUtil.getWeiboUid(LoginActivity.this, LoginTokenUtil.userPreferencesName);
            	signInWeibo(token, uid);            
            }
    		break;
    	case FACEBOOK:
    		regType = "facebook";
    		LoginTokenUtil.userPreferencesName = getUserPreferencesName(regType);
    		token = LoginTokenUtil.get3rdAccessToken(LoginActivity.this, LoginTokenUtil.userPreferencesName);
           	// With no cached token nothing is sent here; a fresh Facebook login reaches
           	// signInFacebook through the callback registered in initFacebookLogin.
           	if(!token.isEmpty())
            	signInFacebook(token);
    		break;
    	case GOOGLE:
    		regType = "google";
    		LoginTokenUtil.userPreferencesName = getUserPreferencesName(regType);
    		token = LoginTokenUtil.get3rdAccessToken(LoginActivity.this, LoginTokenUtil.userPreferencesName);
           	if(token.isEmpty())
         	{
         		// The Google token returns in loginResultReceiver case 3.
         		GoogleOauth2 gOauth = new GoogleOauth2(this, new loginResultReceiver(new Handler()));
         		gOauth.auth();
         	}
            else
            	signInGoogle(token);
    		break;
    	}
	}
	
	/**
	 * Only the email body carries the "signIn" action; third-party bodies hold just the token,
	 * regType and, for Weibo, the uid.
	 */
	private void signInDude8(){
        try {
			JSONObject json = new JSONObject();
			json.put("password", userPW);
			json.put("email", userEmail);
			json.put("action", "signIn");
	        json.put("regType", "8dude");
			
			sendSignInPOSTRequest(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void signInGoogle(String token){
        try {
			JSONObject json = new JSONObject();
			json.put("googleToken", token);
	        json.put("regType", "google");
			
			sendSignInPOSTRequest(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void signInWeibo(final String token, String uid){
        try {
			JSONObject json = new JSONObject();
			json.put("weiboToken", token);
			json.put("uid", uid);
	        json.put("regType", "weibo");
				
			sendSignInPOSTRequest(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	private void signInFacebook(final String token){
        try {
			JSONObject json = new JSONObject();
			json.put("facebookToken", token);
	        json.put("regType", "facebook");
			
			sendSignInPOSTRequest(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Interface of POST request, when be called, send data with http post method
     * @param jsonStr data to be put into POST request
    */
    private void sendSignInPOSTRequest(String jsonStr){
       	// Shows a waiting dialog and hands the reply to POSTRequestListener; all four sign-in
       	// paths share this endpoint.
       	HttpRequestTask hr = new HttpRequestTask(LoginActivity.this);
		hr.enableWaittingDlg(true, "Processing login request...");
		hr.addListener(new POSTRequestListener());
		hr.setTaskProperty(jsonStr, "POST");
		hr.execute(EndPointInformation.ENDPOINT_URL_USER_REGISTER);
    }
    
    /**
     * Returns true only when the code is a sign-in or sign-up success and the reply's regType and
     * email are both non-empty. A missing key or unparsable reply throws, is caught, and gives
     * false.
     */
    private boolean saveUser3rdPartyInfo(String jsonStr){
        boolean b = false;
        
        try {
			JSONObject json = new JSONObject(jsonStr);
			String code = json.getString("code");

			if(!code.equals(ServerResponseCode.SIGNIN_POST_SUCCESS) && !code.equals(ServerResponseCode.SIGNUP_POST_SUCCESS)){
				String ss = getResources().getString(R.string.login_signin_failed);
				String message = json.getString("message");
				Toast.makeText(LoginActivity.this, ss + ", " + message, Toast.LENGTH_SHORT).show();
				
				// For third party accounts other than Facebook, drop the stored token and log in again
				if(selectedSignInType != LoginType.DUDE8 && selectedSignInType != LoginType.FACEBOOK){
					// Clearing first means the retried loginWith finds an empty cache for Weibo or
					// Google and starts authorization again instead of resending the rejected
					// token.
					LoginTokenUtil.clear3rdToken(LoginActivity.this, LoginTokenUtil.userPreferencesName);				
					loginWith(selectedSignInType);
				}
			}
			else {
				// The reply's values overwrite the form's, and the preferences name is rebuilt
				// from the returned regType.
				regType = json.getString("regType");
				userEmail = json.getString("email");
				LoginTokenUtil.userPreferencesName = getUserPreferencesName(regType);
				String token = "";
				
				switch(selectedSignInType)
				{
				case DUDE8:
					// Only email accounts save last-login info here; it keeps email and regType,
					// not the password.
					saveLoginInfo();
					break;
				case WEIBO:
		            token = json.getString("thirdPartyToken");
		            break;
				case FACEBOOK:
					token = json.getString("thirdPartyToken");
					break;
				case GOOGLE:
					token = json.getString("thirdPartyToken");
					break;
				}
				
				if(selectedSignInType != LoginType.DUDE8){
					// The server's thirdPartyToken replaces whatever token was cached for this
					// provider.
					LoginTokenUtil.save3rdAccessToken(LoginActivity.this, token, LoginTokenUtil.userPreferencesName);
					
					// Weibo also needs its uid cached, because a later signInWeibo sends it
					// alongside the cached token.
					if(regType.equals("weibo")){
						String uid = json.getString("thirdPartyId");
						LoginTokenUtil.saveWeiboUid(LoginActivity.this, uid, LoginTokenUtil.userPreferencesName);
					}
				}
	            
	            // Checked after the token save, so tokens are stored even when this returns false.
	            if(regType.isEmpty() || userEmail.isEmpty())
	            	Toast.makeText(LoginActivity.this, R.string.login_email_or_regType_is_null, Toast.LENGTH_SHORT).show();
	            else
	            	b = true;
			}	
			            
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return b;
    }
    
    /**
     * For example, "google" gives "google_3rdPartyToken".
     */
    public static String getUserPreferencesName(String regType){
    	return regType + "_3rdPartyToken";
    }
	
	/**
	 * If the saved JSON holds a "password" key, it is dropped and the JSON is written back before
	 * anything else is read. If "regType" is missing, getString throws after userEmail is already
	 * set, leaving regType as it was.
	 */
	private void getLastTimeLoginInfo(){
		try {
			String lastTimeInfo = getUserLoginInfo(this);
			if(!lastTimeInfo.isEmpty()){
				JSONObject json = new JSONObject(lastTimeInfo);
				if(json.has("password")){
					json.remove("password");
					saveUserLoginInfo(this, json.toString());
				}
				userEmail = json.getString("email");
				regType = json.getString("regType");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The password field is always cleared. An empty or unknown regType leaves the DUDE8 selection
	 * made in onCreate. Only the email option's radio button is checked here.
	 */
	private void initLoginUI(){
		userPW = "";
		
		if(regType.equals("8dude")){
			selectedSignInType = LoginType.DUDE8;
			((RadioButton)findViewById(R.id.sign_in_dude8)).setChecked(true);
		}
		
		if(regType.equals("weibo")){
			selectedSignInType = LoginType.WEIBO;
			userPW = "";
		}
		
		if(regType.equals("google")){
			selectedSignInType = LoginType.GOOGLE;
			userPW = "";
		}
		
		if(regType.equals("facebook")){
			selectedSignInType = LoginType.FACEBOOK;
			userPW = "";
		}
		
		userEmailInput.setText(userEmail);
		passwordInput.setText(userPW);
	}	
	
	private void saveLoginInfo(){
		try {
			JSONObject json = new JSONObject();
			json.put("email", userEmail);
			json.put("regType", regType);
		
			saveUserLoginInfo(LoginActivity.this, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void saveUserLoginInfo(Context context, String userInfo){
		// Mode 0 is MODE_PRIVATE; the application context is used, so the store is the same
		// whichever context is passed.
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("last-login-info", 0); 
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("USER_INFO", userInfo); 
	    // commit writes synchronously before returning.
	    editor.commit();
	}
		
	private String getUserLoginInfo(Context context){
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("last-login-info", 0);
	    // Returns "" when nothing was saved, which getLastTimeLoginInfo treats as no previous
	    // login.
	    String userInfo = pref.getString("USER_INFO", "");
	    return userInfo;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded first so the Facebook LoginButton flow can complete; the switch below handles
		// only the sign-up code.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){			
			case SignUpActivity.SIGN_UP_REQUEST_CODE:
	            // Sign-up returns the email and password; only the email and regType are persisted
	            // by saveLoginInfo.
	            if (resultCode == RESULT_LOGIN_SUCCESS) {
	            	userEmail = data.getStringExtra("userEmail");
	            	userPW = data.getStringExtra("userPassword");
	            	regType = "8dude";
	            	
	            	saveLoginInfo();	            	
	            	
	            	// The result is set before finish so the caller receives it.
	            	setResult(RESULT_LOGIN_SUCCESS);
	            	finish();
	            	if(mReceiver != null)
	            		mReceiver.send(LoginDialogFinishedStatus, null);
		        }
				break;
		}
	}
	
	class POSTRequestListener implements HttpRequestTask.HttpRequestTaskListener {
		@Override
		public void ServerResponse(String response) {
			// The whole raw response is saved as the access token, and only after
			// saveUser3rdPartyInfo accepts it.
			boolean b = saveUser3rdPartyInfo(response);
				
			if(!b)
				Log.i("LoginActivity", "saveUser3rdPartyInfo failed.");
			else
			{
				LoginTokenUtil.saveAccessToken(LoginActivity.this, response);					
				if(!response.isEmpty()){
					setResult(RESULT_LOGIN_SUCCESS);
					finish();
					if(mReceiver != null)
						mReceiver.send(LoginDialogFinishedStatus, null);
				}
			}
		}
	}
	
	private void initFacebookLogin(){
		callbackManager = CallbackManager.Factory.create();		
		LoginManager.getInstance().registerCallback(callbackManager,
		new FacebookCallback<LoginResult>() {
		@Override
			public void onSuccess(LoginResult loginResult) {
				// The token is read from AccessToken.getCurrentAccessToken rather than from
				// loginResult.
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
			    
			    // Cached under the Facebook name before the server confirms it, so a later
			    // Facebook click reuses it directly.
			    LoginTokenUtil.save3rdAccessToken(LoginActivity.this, accessToken.getToken(), getUserPreferencesName("facebook"));
			    LoginTokenUtil.userPreferencesName = getUserPreferencesName("facebook");
			    
		        signInFacebook(accessToken.getToken()); 
			}
			@Override
			public void onCancel() {
			}
			@Override
			public void onError(FacebookException e) {
				String errMsg = getResources().getString(R.string.login_facebook_login_failed);
				errMsg += "\n" + e.getMessage();
				Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void initFacebookComponent(){
        facebookLoginButton = (LoginButton)findViewById(R.id.sign_in_facebook);
        // SUPPRESS_SSO makes the Facebook SDK log in through its web dialog rather than the
        // installed app.
        facebookLoginButton.setLoginBehavior(LoginBehavior.SUPPRESS_SSO);
        facebookLoginButton.setReadPermissions("user_friends");
        facebookLoginButton.setReadPermissions("public_profile");
        facebookLoginButton.setReadPermissions("email");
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
			String token = "";
			
			switch(resultCode){
				case 1: //weibo
					token = resultData.getString("weiboToken");
					String expires_in = resultData.getString("expires_in");
					String uid = resultData.getString("uid");
					
					signInWeibo(token, uid);
					break;
				case 2: //facebook
					token = resultData.getString("facebook_token");
					signInFacebook(token);	
					
					break;
				case 3: //google
					token = resultData.getString("google_token");
					signInGoogle(token);		
					
					break;
			}
	    }
	}
}
