/*
 * Registration screen. It reads the form into one reused data object and checks the fields in a
 * fixed order, showing a toast for the first failure. A valid form becomes a JSON body that
 * HttpRequestTask posts to the register endpoint behind a waiting dialog. On a success code the
 * activity returns the email and password with RESULT_LOGIN_SUCCESS and finishes, and the listener
 * saves the whole response JSON as the login token.
 */
package com.syririo.karaokegallery.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONObject;
import com.syririo.common.BaseActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;

/*
 * 
 * This activity is used for registering a new user;
 * 
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener
{
	public static final int SIGN_UP_REQUEST_CODE = 100;

	private EditText usernameEd = null;
	private EditText passwordEd = null;
	private EditText passwordConfirmEd = null;
	private EditText emailEd = null;
	private RadioGroup genderRadioGroup = null;
	/**
	 * A single instance reused across submits; each submit overwrites the text fields, while
	 * gender is kept up to date by radio clicks.
	 */
	private SignUpDude8Data signUpData = new SignUpDude8Data();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_activity);

		initComponents();
	}

	private void initComponents()
	{

		usernameEd = (EditText) findViewById(R.id.username_edit);
		passwordEd = (EditText) findViewById(R.id.password_edit);
		passwordConfirmEd = (EditText) findViewById(R.id.pw_confirm);
		emailEd = (EditText) findViewById(R.id.login_mail_addr);
		
		View maleView = findViewById(R.id.login_gender_male);
		View femaleView = findViewById(R.id.login_gender_female);

		View btn = findViewById(R.id.login_submit_btn);
		btn.setOnClickListener(this);

		// Both radio buttons route to onClick, which keeps signUpData.gender in step with the
		// choice.
		findViewById(R.id.login_gender_male).setOnClickListener(this);
		findViewById(R.id.login_gender_female).setOnClickListener(this);
		
		// set default value for gender.
		((RadioButton)findViewById(R.id.login_gender_male)).setChecked(true);
		// Matches the radio button checked just above, so gender is never empty unless changed
		// elsewhere.
		signUpData.gender = "male";   // default is male;
		
		genderRadioGroup = (RadioGroup)findViewById(R.id.gender_radiogroup);
	}

	@Override
	public void onClick(View v)
	{
	    SignUpDude8Data data;
		switch (v.getId())
		{
		case R.id.login_gender_male:
		case R.id.login_gender_female:
		      int idd = genderRadioGroup.getCheckedRadioButtonId();
		      RadioButton radioGenderButton = (RadioButton)findViewById(idd);
		      // The value comes from the clicked view's id, not from the group's checked button.
		      signUpData.gender = v.getId() == R.id.login_gender_male ? "male" : "female";
		      break;
		case R.id.login_submit_btn:
		    // A null result means validation failed and its toast is already shown.
		    data = getUserRegisterInputData();
            if(data != null)
            {
                registerNewUser(data);
            }
			break;
		}
	}
	
	// data entered by the user for registering
	class SignUpDude8Data
	{
	    String username = "";
	    String password = "";
	    String email = "";
	    String gender = "";

        /**
         * Fixed values sent with every registration.
         */
        String action = "signUp";
        String regType = "8dude";

	}

	private SignUpDude8Data getUserRegisterInputData()
	{
	    SignUpDude8Data data = null;
        // The fields are copied before validation, so even a rejected submit overwrites the shared
        // object.
        signUpData.username = usernameEd.getText().toString();
        signUpData.password = passwordEd.getText().toString();
        String pwConfirmText = passwordConfirmEd.getText().toString();
        signUpData.email = emailEd.getText().toString();
        
        // 1. check username must not be none;
        if(signUpData.username.isEmpty())
        {
            // The first failing check wins. For example, password "abc123" is not empty but has
            // length 6, so the length toast shows and the email is never checked.
            Toast.makeText(this, R.string.login_username_null, Toast.LENGTH_SHORT).show();
        }
        else if(signUpData.password.isEmpty())   // 2. check password must not be none;
        {
            Toast.makeText(this, R.string.login_password_null, Toast.LENGTH_SHORT).show();
        }
        else if(signUpData.password.length() < 8)   // 3. check password must not less than 8 length
        {
            Toast.makeText(this, R.string.login_password_less_than_8, Toast.LENGTH_SHORT).show();
        }
        else if(!signUpData.password.equals(pwConfirmText))   // 4. check password and confirm password must be the same;
        {
            Toast.makeText(this, R.string.login_password_no_match, Toast.LENGTH_SHORT).show();
            // Both password fields are cleared only on a mismatch.
            passwordEd.setText("");
            passwordConfirmEd.setText("");
        }
        else if(signUpData.email.isEmpty())  // 5. email must not be none;
        {
            Toast.makeText(this, R.string.login_email_null, Toast.LENGTH_SHORT).show();
        }
        else if(!signUpData.email.contains("@"))   // 6. email must contain @
        {
            // Only the presence of "@" is checked, so "a@" passes.
            Toast.makeText(this, R.string.login_email_format_error, Toast.LENGTH_SHORT).show();
        }
        else if (signUpData.gender.isEmpty())
        {
            Toast.makeText(this, R.string.login_gender_null, Toast.LENGTH_SHORT).show();
        }   
        else
        {
            data = signUpData;
        }
        
        return data;
		
	}
	
	private void registerNewUser(SignUpDude8Data suData) 
	{
		String jsonStr = "";
		try
		{
			JSONObject json = new JSONObject();
			// The server takes the username under the key "regName".
			json.put("regName", suData.username);
			json.put("password", suData.password);
			json.put("email", suData.email);
			json.put("action", suData.action);
			json.put("regType", suData.regType);
			json.put("gender", suData.gender);
			
			jsonStr = json.toString();
			sendPOSTRequest(jsonStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	class POSTRequestListener implements HttpRequestTask.HttpRequestTaskListener
	{

        @Override
        public void ServerResponse(String jsonStr)
        {
            // Saves only when getDataFromJsonString reports success by returning a non-empty
            // string.
            String accessToken = getDataFromJsonString(jsonStr);
            if (!accessToken.isEmpty())
                LoginTokenUtil.saveAccessToken(SignUpActivity.this, accessToken);
        }
		
	}
	
	void sendPOSTRequest(String jsonStr)
	{
		HttpRequestTask hr = new HttpRequestTask(this);
		// Shows a waiting dialog with this text while the request runs.
		hr.enableWaittingDlg(true, getResources().getString(R.string.login_register_waitting));
		hr.addListener(new POSTRequestListener());
		
		hr.setTaskProperty(jsonStr, "POST");
		hr.execute(EndPointInformation.ENDPOINT_URL_USER_REGISTER);
	}
	
	private String getDataFromJsonString(String jsonStr)
	{
		String tokenString = "";
		try 
		{
			JSONObject json = new JSONObject(jsonStr);
			String code  = json.getString("code");
			// On success the activity sets its result and finishes before the token is saved.
			// Saving still works afterwards because saveAccessToken uses the application context.
			if (code.equals(ServerResponseCode.SIGNUP_POST_SUCCESS)) 
			{
				Toast.makeText(this, R.string.login_signup_success, Toast.LENGTH_SHORT).show();
				
				Intent data = new Intent();
				data.putExtra("userEmail", signUpData.email);
				// Returning the password lets the caller sign in right away with the new account.
				data.putExtra("userPassword", signUpData.password);
				
				setResult(LoginActivity.RESULT_LOGIN_SUCCESS, data);
				SignUpActivity.this.finish();
				
				// The whole response object becomes the stored login token, which later readers
				// parse for fields such as "8dudeToken".
				tokenString = json.toString();  // will be stored in shared preference;
			}
			else
			{
			    String ss = getResources().getString(R.string.login_signup_failed);
				String message = json.getString("message");
				Toast.makeText(this, ss+ ", " + message, Toast.LENGTH_SHORT).show();
			}

		} 
		catch (Exception e) 
		{
			// Malformed JSON or a missing "code" or "message" shows the generic failure toast and
			// returns "", so nothing is saved.
			e.printStackTrace();
			Toast.makeText(this, R.string.login_signup_failed, Toast.LENGTH_SHORT).show();
		}
		
		return tokenString;
		
	}
	

	
}
