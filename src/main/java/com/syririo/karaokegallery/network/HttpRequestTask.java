/*
 * Callers set the method, an optional JSON body and a wait message, add listeners, then execute
 * with the path as the first argument. onPreExecute may show a spinner that cannot be cancelled.
 * doInBackground performs the exchange and reads the body. onPostExecute dismisses the dialog and
 * notifies the listeners in the order they were added. The two static helpers read the code and
 * message fields of a reply.
 */
package com.syririo.karaokegallery.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the server (GET, or POST of a JSON body) off the UI thread and hands the
 * reply body to each listener on the UI thread: "" when the request failed.
 */
public class HttpRequestTask extends AsyncTask<String, Void, String> {

	public interface HttpRequestTaskListener {
		/**
		 * Receives "" for any non-200 status or IO failure, so check for that before parsing.
		 */
		void ServerResponse(String jsonStr);
	}

	private Context ctx;
	private String method = "GET";
	private String jsonBody = null;
	private String waittingMessage = null;
	private ProgressDialog dialog = null;
	private ArrayList<HttpRequestTaskListener> listeners = new ArrayList<HttpRequestTaskListener>();

	public HttpRequestTask(Context c) {
		ctx = c;
	}

	public void addListener(HttpRequestTaskListener toAdd) {
		listeners.add(toAdd);
	}

	public void setTaskProperty(String method) {
		this.method = method;
	}

	public void setTaskProperty(String jsonBody, String method) {
		this.jsonBody = jsonBody;
		this.method = method;
	}

	public void enableWaittingDlg(boolean enable, String message) {
		waittingMessage = enable ? message : null;
	}

	@Override
	protected void onPreExecute() {
		// A ProgressDialog needs an activity window, so any other context runs without one.
		if (waittingMessage != null && ctx instanceof Activity) {
			dialog = ProgressDialog.show(ctx, null, waittingMessage, true, false);
		}
	}

	@Override
	protected String doInBackground(String... url) {
		HttpURLConnection conn = null;
		try {
			// Only the first argument is used.
			conn = (HttpURLConnection) new URL(EndPointInformation.server(url[0])).openConnection();
			conn.setRequestMethod(method);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			// The body has to be written before getResponseCode, which sends the request.
			if (jsonBody != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(jsonBody.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including 201 or 204, yields "".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			// readLine drops line breaks, so a reply of several lines is joined into one.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				sb.append(line);
			}
			in.close();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		for (HttpRequestTaskListener listener : listeners) {
			listener.ServerResponse(result);
		}
	}

	/**
	 * Returns false instead of throwing when json is "", is not an object, or lacks the field.
	 */
	public static boolean hasExpectedStatusCode(String json, String code) {
		try {
			return new JSONObject(json).getString(JSonFieldsConstants.code).equals(code);
		} catch (JSONException e) {
			return false;
		}
	}

	public static String getMessageFromServer(String json) {
		try {
			// optString gives "" when the field is absent.
			return new JSONObject(json).optString(JSonFieldsConstants.message);
		} catch (JSONException e) {
			return "";
		}
	}
}
