/*
 * Signs the user out. It parses the saved token JSON for email, userId and regType, then posts
 * {email, userId} to the sign-out endpoint through HttpRequestTask. When the response code means
 * success, the listener clears the provider's preference file and, for facebook, also logs out of
 * the Facebook SDK; otherwise it shows a toast. The context, provider file name and regType pass
 * to the listener through static fields, so a second call before the first response overwrites
 * them.
 */
package com.syririo.karaokegallery.login;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;
import com.facebook.login.LoginManager;

public class SignOut8dude 
{
	/**
	 * Must be set before the request goes out, because the listener reads it to choose which file
	 * to clear.
	 */
	private static String user3rdPartyPreferenceName ;   // this is a must;
	private static Context context = null;
	
	private static String regType = "";
	
	public static void SignOUt(Context ct, String dude8Token)
	{
		context = ct;
		String jsonStr = "";
		try
		{
			// getString throws if email, userId or regType is missing; the exception is printed
			// and no request is sent.
			JSONObject json = new JSONObject(dude8Token);
			String email = json.getString("email");
			String userId = json.getString("userId");
			regType = json.getString("regType");
			
			jsonStr = getSignoutJsonString(email, userId);
			// The string is empty only when building the JSON failed.
			if(!jsonStr.isEmpty())
			{
				user3rdPartyPreferenceName = LoginActivity.getUserPreferencesName(regType); // needed for 3rd party log in, has to be set before the sign out post;
				sendSignoutPOSTRequest(ct, jsonStr);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// from jsonObject to string
	private static String getSignoutJsonString(String email, String userId)
	{
		String jsonStr = "";
		try
		{
			JSONObject json = new JSONObject();
			json.put("email", email);
			json.put("userId", userId);
			
			jsonStr = json.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return jsonStr;
	}
	
	private static void sendSignoutPOSTRequest(Context ct, String jsonStr)
	{
		HttpRequestTask hr = new HttpRequestTask(ct);
		hr.addListener(new POSTRequestListener());
		
		hr.setTaskProperty(jsonStr, "POST");
		hr.execute(EndPointInformation.ENDPOINT_URL_USER_SIGNOUT);
	}
	
	static class POSTRequestListener implements HttpRequestTask.HttpRequestTaskListener
	{

		@Override
		public void ServerResponse(String jsonStr) 
		{
			try 
			{
				// The response needs both "code" and "message"; if either is missing, getString
				// throws and nothing is cleared, even on a success code.
				JSONObject json = new JSONObject(jsonStr);
				String code  = json.getString("code");
				String msg =  json.getString("message"); 
				
				if(code.equals(ServerResponseCode.SIGNOUT_POST_SUCCESS))
				{
					LoginTokenUtil.clear3rdToken(context, user3rdPartyPreferenceName);  // must do this
					
					if(regType.equals("facebook"))
					{
						LoginManager.getInstance().logOut();
					}
				}
				else
				{
					String ss = context.getResources().getString(R.string.login_signin_failed);
					Toast.makeText(context, ss + "," + msg, Toast.LENGTH_SHORT).show();
				}

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
				
		}
		
	}
}
