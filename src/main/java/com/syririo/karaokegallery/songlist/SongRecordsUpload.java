/*
 * Sends the details of one finished karaoke recording to the app's server. postRecordTo8DudeServer
 * pulls the server token out of the login JSON and builds a JSON body with the song, score, share
 * URL and device location. It hands that body to an HttpRequestTask as a POST, and the reply comes
 * back through POSTRequestListener, which speaks up only on failure. The Context passed to the
 * constructor is used for toasts, the location lookup, string resources and the request task.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.aboutme.SystemUtility;
import com.syririo.karaokegallery.model.Record;
import com.syririo.karaokegallery.model.UploadItem;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.karaokegallery.network.HttpRequestTask;
import com.syririo.karaokegallery.network.ServerResponseCode;

public class SongRecordsUpload {

    public Context ctx = null;

	public SongRecordsUpload(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns the "8dudeToken" field of the given JSON text. A parse failure or a missing field is
     * caught and leaves the result as the empty string, which the caller treats as not logged in.
     */
    private String getDude8Token(String jsonToken){
        String token = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonToken);
            token = jsonObject.getString("8dudeToken");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    public void postRecordTo8DudeServer(String loginToken, UploadItem uItem, Record mRecord) {

        String dude8Token = getDude8Token(loginToken);

        // An empty token stops the upload before any request is built, and the user sees only a
        // toast.
        if (dude8Token.isEmpty()) {
            Toast.makeText(ctx, R.string.aboutme_login_token_null,
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("8dudeToken", dude8Token);
                json.put("songId",mRecord.id );
                json.put("songName",uItem.songName);
                json.put("score", uItem.score);
                json.put("url", uItem.sharedUrl);

                Location l =  SystemUtility.getLastKnownLocation(ctx);
                if(l != null) {
                    double longitude = l.getLongitude();
                    double latitude = l.getLatitude();
                    // %f writes six decimal places, so a latitude of 31.2 goes out as the string
                    // "31.200000". Both coordinates are sent as strings, not numbers.
                    String latStr =  String.format(Locale.US, "%f", latitude);
                    json.put("latitude",latStr);
                    String lonStr =  String.format(Locale.US, "%f", longitude);
                    json.put("longitude",lonStr);
                }
                else {
                    // No known location: send out-of-range coordinates
                    json.put("latitude","360.0");
                    json.put("longitude","360.0");
                }
                //send request
                sendRecordPOSTRequest(json.toString());

            } catch (Exception e) {
                // Any failure while building the body or starting the request is only printed, so
                // nothing is sent and the user is not told.
                e.printStackTrace();
            }
        }
    }

    /**
     * The request runs asynchronously, so this method returns at once and the outcome arrives
     * later in POSTRequestListener.ServerResponse.
     */
    private void sendRecordPOSTRequest(String jsonStr){
        HttpRequestTask hr = new HttpRequestTask(ctx);
        hr.addListener(new POSTRequestListener());
        hr.setTaskProperty(jsonStr, "POST");
        hr.execute(EndPointInformation.ENDPOINT_URL_RECORD);
    }


    class POSTRequestListener implements  HttpRequestTask.HttpRequestTaskListener{

        @Override
        public void ServerResponse(String jsonStr) {
            // Success means the reply carries USER_RECORD_POST_SUCCESS, and it is silent. Anything
            // else shows the localized failure text followed by the server's own message, joined
            // by a comma.
            boolean flag = HttpRequestTask.hasExpectedStatusCode(jsonStr, ServerResponseCode.USER_RECORD_POST_SUCCESS);
            if(!flag) {
                String message = ctx.getResources().getString(R.string.post_record_to_8dude_server_failed) + "," + HttpRequestTask.getMessageFromServer(jsonStr);
                Toast.makeText(ctx, message,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

}
