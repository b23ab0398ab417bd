/*
 * Lets JavaScript launch Android activities and receive their results through the Cordova plugin
 * bridge. execute takes three actions: "startActivity" fires a send intent, "startClass" opens an
 * activity by class name with string extras, and "onNewIntent" registers a callback for later
 * intents. The callback ids from "startClass" and "onNewIntent" are stored in fields and kept
 * open. onActivityResult and onNewIntent later deliver results through those stored ids, so each
 * later call replaces the earlier one's id. Request code 1 ties an activity result back to the
 * "startClass" caller.
 */
package com.syririo.karaokegallery;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebIntent extends Plugin {

    /**
     * Callback id from the last "onNewIntent" call; while it is null, incoming intents are not
     * forwarded.
     */
    private String onNewIntentCallback = null;
    private String intentResult = null;
    /**
     * Callback id from the last "startClass" call; onActivityResult reports request code 1 results
     * to it.
     */
    private String mCallBackId = null;

    /**
     * Executes the request and returns PluginResult.
     * 
     * @param action
     *            The action to execute.
     * @param args
     *            JSONArry of arguments for the plugin.
     * @param callbackId
     *            The callback id used when calling back into JavaScript.
     * @return A PluginResult object with a status and message.
     */
    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;
        try {
            if (action.equals("startActivity")) {
                // Each action checks its exact argument count and answers INVALID_ACTION on a
                // mismatch rather than throwing.
                if (args.length() != 1) {
                    result = new PluginResult(Status.INVALID_ACTION);
                } else {
                    JSONObject obj = args.getJSONObject(0);
                    String type = null;
                    Uri uri = null;

                    if (obj.has("type")) {
                        type = obj.getString("type");
                    }
                    if (obj.has("url")) {
                        uri = Uri.parse(obj.getString("url"));
                    }
                    JSONObject extras = null;
                    if (obj.has("extras")) {
                        extras = obj.getJSONObject("extras");
                    }
                    Map<String, String> extrasMap = new HashMap<String, String>();

                    // Every extra value is read with getString, so numbers and booleans reach the
                    // intent as strings.
                    if (extras != null && extras.length() > 0) {
                        JSONArray extraNames = extras.names();
                        for (int i = 0; i < extraNames.length(); i++) {
                            String key = extraNames.getString(i);
                            String value = extras.getString(key);
                            extrasMap.put(key, value);
                        }
                    }

                    // A missing "action" key throws here and becomes JSON_EXCEPTION, after type,
                    // url and extras have already been read.
                    this.startActivity(obj.getString("action"), uri, type, extrasMap);
                    result = new PluginResult(Status.OK);

                }
            }
            else if (action.equals("startClass")) {
                if (args.length() != 1) {
                    result = new PluginResult(Status.INVALID_ACTION);
                } else {
                    JSONObject obj = args.getJSONObject(0);
                    String className = "";  // none: Class.forName fails as for an unknown name
                    if (obj.has("className")) {
                        className = obj.getString("className");
                    }
                    JSONObject extras = null;
                    if (obj.has("extras")) {
                        extras = obj.getJSONObject("extras");
                    }
                    Map<String, String> extrasMap = new HashMap<String, String>();

                    if (extras != null && extras.length() > 0) {
                        JSONArray extraNames = extras.names();
                        for (int i = 0; i < extraNames.length(); i++) {
                            String key = extraNames.getString(i);
                            String value = extras.getString(key);
                            extrasMap.put(key, value);
                        }
                    }
                    // Saved before starting the activity so that its result can find this callback
                    // later.
                    mCallBackId = callbackId;
                    this.startClass(className, extrasMap);

                    intentResult = "Success";
                    result = new PluginResult(Status.OK, intentResult);
                    // Keeping the callback open lets the later activity result be delivered on the
                    // same JavaScript callback after this immediate "Success".
                    result.setKeepCallback(true);
                }
            }
            else if (action.equals("onNewIntent")) {
                if (args.length() != 0) {
                    result = new PluginResult(Status.INVALID_ACTION);
                } else {
                    onNewIntentCallback = callbackId;
                    // NO_RESULT with keepCallback only registers the listener; data arrives later
                    // through onNewIntent.
                    result = new PluginResult(Status.NO_RESULT);
                    result.setKeepCallback(true);
                }
            }
            else {
                result = new PluginResult(Status.INVALID_ACTION);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = new PluginResult(Status.JSON_EXCEPTION);
        } catch (ClassNotFoundException e) {
            // Thrown by Class.forName in startClass when className does not name a loadable class.
            result = new PluginResult(Status.CLASS_NOT_FOUND_EXCEPTION);
        }
        return result;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (onNewIntentCallback != null) {
            // Sends the intent's data URI as a string, and keeps the callback open so each new
            // intent can be reported.
            PluginResult result = new PluginResult(Status.OK, intent.getDataString());
            result.setKeepCallback(true);
            this.success(result, onNewIntentCallback);
        }
    }

    void startActivity(String action, Uri uri, String type, Map<String, String> extras) {
        Intent i = new Intent(action);
        // The value passed as type is parsed as a Uri and attached as the stream; the MIME type is
        // then set to the fixed audio type on the next line.
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse(type));
        i.setType("audio/mp3");  
        i.putExtra(Intent.EXTRA_SUBJECT, "分享我的音乐");  
        i.putExtra(Intent.EXTRA_TEXT, "附件是我使用八度K歌演唱的最新歌曲，很棒喔！！！");  
        ctx.startActivityForResult(this, i, 2);  // not 1: that result goes to the startClass callback
    }
    
    void startClass(String className, Map<String, String> extras) throws ClassNotFoundException {
    	// Every extra is added as a String extra on an explicit intent for the named class.
    	Intent i = new Intent(ctx.getContext(),Class.forName(className));
    	for(String key:extras.keySet()){
    		String value = extras.get(key);
    		i.putExtra(key, value);
    	}
        ctx.startActivityForResult(this, i, 1);
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
    	
        // Only results for request code 1, the startClass launch, are handled; others are ignored.
        if ( requestCode == 1 ) {
            if ( resultCode == android.app.Activity.RESULT_OK ) {
            	JSONObject obj = null;
              try {
                 // The returned activity is expected to put a JSON string in "returnedData"; if
                 // parsing fails, obj stays null and OK is still sent.
                 obj =  new JSONObject(intent.getStringExtra("returnedData"));
              } catch (JSONException e1) {
                 e1.printStackTrace();
              }
              
                this.success(new PluginResult(Status.OK,obj), mCallBackId);
            }
            else if ( resultCode == android.app.Activity.RESULT_CANCELED ) {
            	
              // A cancelled activity is reported as success with empty "type" and "status" fields,
              // so JavaScript must check those fields to tell it apart.
              JSONObject obj = new JSONObject();
              try {
                 obj.put("type", "");
                 obj.put("status", "");
              } catch (JSONException e) {
              }

              this.success(new PluginResult(Status.OK, obj), mCallBackId);
            }else{
               // Any result code other than OK or CANCELED is reported as a bare ERROR.
               this.error(new PluginResult(Status.ERROR), mCallBackId);
            }
        }

    }
}
