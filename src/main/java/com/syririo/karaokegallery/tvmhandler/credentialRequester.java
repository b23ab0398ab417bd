/*
 * Creates the shared AmazonClientManager, backed by a private preferences file, and starts
 * validating its credentials on a background thread at construction. The static getters hand out
 * clients from that manager. A credentialRequester must therefore be constructed before either
 * getter is called, because clientManager starts out null.
 */
package com.syririo.karaokegallery.tvmhandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.tvmclient.Response;

/**
 * credentialRequester will initialize AWS credentials asynchronously.
 *
 * Users of this class should check that the credentials have been initiated in the UI(eg refresh UI)
 * by checking in UI thread whether credentials are null before use it.
 *
 */
public class credentialRequester {
    private final static String SHARE_PREFERENCES_NAME = "com.syririo.karaokegallery.credential";
    private static final String AMAZON_S3_END_POINT = "s3.amazonaws.com";

    public static AmazonClientManager clientManager = null;

    public credentialRequester(Context ctx){
        // MODE_PRIVATE keeps the credential preferences file readable only by this app.
        SharedPreferences sp = ctx.getSharedPreferences(SHARE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Each construction replaces the static manager, so all callers share whichever manager
        // was created last.
        clientManager = new AmazonClientManager(sp,ctx);
        new ValidateCredentialsTask().execute();
    }

    public static AmazonS3Client getS3Client() {
        // s3() is called twice here, and each call runs validateCredentials. The endpoint is set
        // on the current client before it is returned.
        clientManager.s3().setEndpoint(EndPointInformation.server("https://" + AMAZON_S3_END_POINT));
        return clientManager.s3();
    }

    public static AmazonDynamoDBClient getDynamoDBClient() {
        return clientManager.dynamoDBClient();
    }

    private class ValidateCredentialsTask extends AsyncTask<Void, Void, Response> {

        @Override
        protected Response doInBackground(Void... params) {
            return clientManager.validateCredentials();
        }

        @Override
        protected void onPostExecute(Response response) {
            // A failed validation is only logged, and callers of the getters are not told.
            if (response == null || !response.requestWasSuccessful()) {
                Log.i("credentialRequester", "initialize Credentials failed.");
            }
        }
    }

}
