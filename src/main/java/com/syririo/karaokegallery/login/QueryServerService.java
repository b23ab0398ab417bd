/*
 * Runs one network request per start intent on the IntentService worker thread, choosing the
 * request by the "command" extra. The two validate commands send a token in a request header
 * through validateLogin. The email command sends the "data" extra as a JSON body through
 * executeQuery. The response body, or null on any failure, goes back through the ResultReceiver
 * extra with a status code that tells the replies apart. For HTTPS, validateLogin trusts an
 * SSLContext built once from two bundled certificate assets and cached in a field.
 */
package com.syririo.karaokegallery.login;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.syririo.common.Config;
import com.syririo.karaokegallery.network.EndPointInformation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class QueryServerService extends IntentService
{
	/**
	 * The system needs a public no-argument constructor to create the service; the string names
	 * its worker thread.
	 */
	public QueryServerService()
	{
		super("QueryServerService");
	}

	private final static String TAG = "QueryServerService";
	public static final String weibo_email_url = "https://api.weibo.com/2/account/profile/email.json";
	public static final String post_3rdparth_token_url = LoginTokenUtil.validation_url;

	/**
	 * Extra keys the caller must put on the start intent: the result receiver, the command, the
	 * URL, the HTTP method and the payload.
	 */
	public static final String receiver = "receiver";
	public static final String command = "command";
	public static final String endpoint = "endpoint";
	public static final String method = "method";   // the request method: get, put, post, delete, etc;
	public static final String data = "data";

	/**
	 * Accepted values of the command extra; any other value is ignored and no reply is sent.
	 */
	public static final String validate_login = "validate_login";
	public static final String post_3rdparty_token = "post_3rdparty_token";  // post 3rd party token to ADMService/validate;
	public static final String weibo_email = "weibo_email";
    /**
     * Bundle keys under which each reply carries its response body.
     */
    public static final String validate_login_result = "validate_login_result";
	public static final String post_3rdparty_token_result = "post_3rdparty_token_result";
	public static final String weibo_email_result = "weibo_email_result";
	/**
	 * Result codes passed to ResultReceiver.send, one per command.
	 */
	public static int VALIDATELOGIN_STATUS = 0;
	public static int POST_3RDPARTY_TOKEN_STATUS = 1;
	public static int WEIBO_EMAIL_STATUS = 3;
	
	/**
	 * Built lazily by configureSSLContext and reused for later requests while this service
	 * instance lives.
	 */
	SSLContext mSslContext = null;

	@Override
	protected void onHandleIntent(Intent intent)
	{

		// The receiver and command extras are dereferenced without checks, so both must be
		// present.
		ResultReceiver mReceiver = intent.getParcelableExtra(receiver);
		String command = intent.getStringExtra(QueryServerService.command);
		String url = intent.getStringExtra(endpoint);
		String method = intent.getStringExtra(QueryServerService.method);
		String data = intent.getStringExtra(QueryServerService.data);

		if (Config.debug)
		{
			Log.d(TAG + " onHandlerIntnet", " receiver is " + mReceiver
					+ " command " + command + " \n " + endpoint + " " + url
					+ " \n " + QueryServerService.method + " " + method);
		}

		if (command.equals(validate_login))
		{ // for 8dude login;
			// The token travels in a header named by TOKENNAME; the reply echoes the sent token
			// under "token" next to the result.
			String result = validateLogin(url, // url is the validation endpoint
					method,  // POST;
					LoginTokenUtil.TOKENNAME,
					data);

			if (Config.debug)
			{
				Log.d(TAG + " validateLogin", " result is " + result);
			}

			Bundle b = new Bundle();
			b.putString(validate_login_result, result);
			b.putString("token", data);
			mReceiver.send(VALIDATELOGIN_STATUS, b);
		}
		else if (command.equals(post_3rdparty_token))
		{
			// Same request as login validation, but the header name is ThirdPartyTokenName.
			String result = validateLogin(url,  // url is the validation endpoint
					method,  // POST
					LoginTokenUtil.ThirdPartyTokenName,  // request header name;
					data);

			if (Config.debug)
			{
				Log.d(TAG + " 3party post", " result is " + result);
			}

			Bundle b = new Bundle();
			b.putString(post_3rdparty_token_result, result);
			b.putString("token", data);
			mReceiver.send(POST_3RDPARTY_TOKEN_STATUS, b);
		}
		else if (command.equals(weibo_email))
		{
			// Unlike the validate commands, this goes through executeQuery, so the payload is sent
			// as the body and no token is echoed back.
			String result = executeQuery(url, method, data);
			if (Config.debug)
			{
				Log.d(TAG + " get weibo email", " result is " + result);
			}
			Bundle b = new Bundle();
			b.putString(weibo_email_result, result);
			mReceiver.send(WEIBO_EMAIL_STATUS, b);
		}
	}

	private void configureSSLContext()
	{
	    // Builds the context only on the first call; later calls reuse it.
	    SSLContext localSsl = mSslContext;
	    try {
	        if (localSsl == null ) {
	            // A failure anywhere below is only printed, and the field keeps its earlier value.
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");

	            InputStream caInput = new BufferedInputStream(getAssets().open("8dude.crt"));
	            Certificate ca;
	            try {
	                ca = cf.generateCertificate(caInput);
	            } finally {
	                caInput.close();
	            }

	            // Create a KeyStore containing our trusted CAs
	            String keyStoreType = KeyStore.getDefaultType();
	            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	            // Loading with nulls creates an empty keystore; this must happen before any entry
	            // is added.
	            keyStore.load(null, null);
	            keyStore.setCertificateEntry("ca", ca);
	            
	            
	            // add the second server certificate;
	            caInput = new BufferedInputStream(getAssets().open("8dude_by_godaddy.crt"));
	            Certificate dude;
	            try {
	                dude = cf.generateCertificate(caInput);
	            } finally {
	                caInput.close();
	            }
	            keyStore.setCertificateEntry("dude", dude);
	            
	            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	            // The trust manager accepts only chains that end at these two entries, not the
	            // system's default authorities.
	            tmf.init(keyStore);
	            
	            // Create an SSLContext that uses our TrustManager
	            mSslContext = SSLContext.getInstance("TLS");
	            // Null key managers mean no client certificate, and a null SecureRandom means the
	            // default source.
	            mSslContext.init(null, tmf.getTrustManagers(), null);
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	private String validateLogin(String url, String method, String headName, String token)
	{
		String result = null;
		try
		{
			URL dudeValidateUrl = new URL(EndPointInformation.server(url));
			

			HttpURLConnection conn = null;
			// Only HTTPS URLs get the bundled-certificate socket factory; plain HTTP uses the
			// default connection.
			if(dudeValidateUrl.getProtocol().toLowerCase().equals("https"))
			{
				conn = (HttpsURLConnection) dudeValidateUrl.openConnection();
				
				// trust the bundled server certificates for https
				configureSSLContext();
				((HttpsURLConnection)conn).setSSLSocketFactory(mSslContext.getSocketFactory());
			}
			else
			{
				conn = (HttpURLConnection) dudeValidateUrl.openConnection();
			}
			conn.setRequestMethod(method);
			// Output is enabled, but no body is written; the token goes only in the header below.
			conn.setDoOutput(true);
			conn.setRequestProperty("content-type", "text/plain");
			conn.setRequestProperty("accept", "text/plain");
		
			// URL-encoding makes JSON characters legal in a header value: a space becomes "+" and
			// a double quote becomes "%22".
			String encodedTokenString = URLEncoder.encode(token, "UTF-8");
			conn.setRequestProperty(headName, encodedTokenString);
		
			// now make the connection
			conn.connect();
			// Reading the response code sends the request if needed and blocks until the status
			// line arrives.
			int responseCode = conn.getResponseCode();
			// Any status but 200, including 201 or 204, is thrown with the error body, caught
			// below, and reported as a null result.
			if (responseCode != 200)
			{
				String errorContent = parseSendMessageResponse(conn.getErrorStream());
				throw new RuntimeException(String.format("ERROR: The enqueue request failed with a %d response code, with the following message: %s", responseCode,
						errorContent));
			}

			result = parseSendMessageResponse(conn.getInputStream());
		} // try
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Shares no state with the service instance, uses the platform's default trust for HTTPS, and
	 * writes the data argument as the request body only when it is not null.
	 */
	public static String executeQuery(String url, String method, String data)
	{
		String result = null;
		try
		{
			URL dudeValidateUrl = new URL(EndPointInformation.server(url));
			HttpURLConnection conn = (HttpURLConnection) dudeValidateUrl.openConnection();
			conn.setRequestMethod(method);
			// Only POST enables output; other methods go out without a body unless data is
			// supplied.
			if(method.equalsIgnoreCase("post"))
				conn.setDoOutput(true);
			
			conn.setRequestProperty("content-type", "application/json");
			conn.setRequestProperty("accept", "application/json");
		
			// now make the connection
			conn.connect();
			
			if(data != null)
			{
				OutputStream output = conn.getOutputStream();
				// getBytes uses the platform default charset.
				output.write(data.getBytes());
				output.close();
			}
			
			int responseCode = conn.getResponseCode();

			if (responseCode != 200)
			{
				String errorContent = parseSendMessageResponse(conn.getErrorStream());
				throw new RuntimeException(String.format("ERROR: The enqueue request failed with a %d response code, with the following message: %s", responseCode,
						errorContent));
			}

			result = parseSendMessageResponse(conn.getInputStream());
		} // try
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Joins lines without their terminators, so "a\nb" comes back as "ab". Closing the reader also
	 * closes the given stream. A null stream throws, and the callers' catch blocks turn that into
	 * a null result.
	 */
	private static String parseSendMessageResponse(InputStream in) throws Exception
	{
		InputStreamReader inputStream = new InputStreamReader(in);
		BufferedReader buff = new BufferedReader(inputStream);
		StringBuilder sb = new StringBuilder();

		String line = buff.readLine();
		while (line != null)
		{
			sb.append(line);
			line = buff.readLine();
		}
		buff.close();
		return sb.toString();
	}
}
