/*
 * Keeps one S3 client and one DynamoDB client built from temporary credentials stored in
 * SharedPreferences, and fetches new credentials from a token vending machine when the stored ones
 * have expired. Callers reach the clients through s3() and dynamoDBClient(), which both run
 * validateCredentials first, so any access may trigger a network fetch and a client rebuild.
 * Synchronized blocks on this instance ensure concurrent callers rebuild only once.
 * clearCredentials and wipeCredentialsOnAuthError erase the stored credentials so that a later
 * access goes through validation again.
 */
package com.syririo.karaokegallery.tvmhandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.syririo.karaokegallery.network.EndPointInformation;
import com.syririo.tvmclient.AmazonSharedPreferencesWrapper;
import com.syririo.tvmclient.AmazonTVMClient;
import com.syririo.tvmclient.Response;

/**
 * This class handles the credentials for the S3 and DynamoDB clients by
 * handling the TVM calls automatically.
 */
public class AmazonClientManager {

    private static final String LOG_TAG = "AmazonClientManager";

    /**
     * Null until initClients first runs, and set back to null by clearCredentials.
     */
    private volatile AmazonS3Client s3Client = null;
    /**
     * Null until initClients first runs; clearCredentials leaves it as it is.
     */
    private volatile AmazonDynamoDBClient dynamoDBClient = null;
    private SharedPreferences sharedPreferences = null;
    private Context mContext = null;

    public AmazonClientManager(SharedPreferences settings, Context context) {
        this.sharedPreferences = settings;
        // Only the application context is kept, so holding this manager does not keep an activity
        // alive.
        this.mContext= context.getApplicationContext();
    }

    /**
     * Returns null when validation failed and no client has ever been built, so the caller must
     * check.
     */
    public AmazonS3Client s3() {
        validateCredentials();
        return this.s3Client;
    }

    public AmazonDynamoDBClient dynamoDBClient() {
        validateCredentials();
        return this.dynamoDBClient;
    }

    public boolean hasCredentials() {
        // Delegates wholly to PropertyLoader and does not look at the stored credentials or at the
        // clients.
        return PropertyLoader.getInstance(mContext).hasCredentials();
    }

    /**
     * Takes one of three paths. Expired credentials lead to register, then token, then a rebuild.
     * Valid credentials with a missing client lead to a rebuild only. Otherwise nothing happens.
     * The result is SUCCESSFUL when nothing had to be fetched, otherwise the response of the first
     * TVM call that failed, or of getToken when both succeed.
     */
    public Response validateCredentials() {
        Response ableToGetToken = Response.SUCCESSFUL;
        if (AmazonSharedPreferencesWrapper.areCredentialsExpired(sharedPreferences)) {
            // Expiry is checked again inside the lock because another thread may have refreshed
            // the credentials while this one waited. Without the second check, every waiting
            // thread would call the TVM again.
            synchronized (this) {
                if (AmazonSharedPreferencesWrapper
                        .areCredentialsExpired(sharedPreferences)) {
                    Log.i(LOG_TAG, "Credentials were expired.");
                    AmazonTVMClient tvm = new AmazonTVMClient(sharedPreferences,
                            PropertyLoader.getInstance(mContext).getTokenVendingMachineURL(), PropertyLoader
                            .getInstance(mContext).useSSL());
                    // anonymousRegister must succeed before getToken is tried. If either fails,
                    // initClients is skipped and the previous clients, possibly null, stay in
                    // place.
                    ableToGetToken = tvm.anonymousRegister();
                    if (ableToGetToken.requestWasSuccessful()){
                        ableToGetToken = tvm.getToken();
                        if (ableToGetToken.requestWasSuccessful()){
                            Log.i(LOG_TAG, "Creating New Credentials.");
                            // initClients takes the credentials from sharedPreferences, not from
                            // the TVM response.
                            initClients();
                        }
                    }
                }
            }
        } else if (this.s3Client == null || this.dynamoDBClient == null) {
            synchronized (this) {
                if (s3Client == null || dynamoDBClient == null) {
                    Log.i(LOG_TAG, "Creating New Credentials.");
                    initClients();
                }
            }
        }
        return ableToGetToken;
    }

    private void initClients() {

        final AWSCredentials awsCredentials = AmazonSharedPreferencesWrapper
                .getCredentialsFromSharedPreferences(sharedPreferences);

        // Both clients are pinned to the AP_SOUTHEAST_1 region.
        final Region region = Region.getRegion(Regions.AP_SOUTHEAST_1);

        // New client objects replace the old ones on every rebuild, each set up before it is
        // published. References handed out earlier still point at the old objects.
        final AmazonS3Client s3 = new AmazonS3Client(awsCredentials);
        s3.setRegion(region);
        s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        this.s3Client = s3;

        final AmazonDynamoDBClient dynamoDB = new AmazonDynamoDBClient(awsCredentials);
        dynamoDB.setRegion(region);
        dynamoDB.setEndpoint(EndPointInformation.server("https://" + region.getServiceEndpoint("dynamodb")));
        this.dynamoDBClient = dynamoDB;
    }

    /**
     * Wipes the stored credentials and drops the S3 client under the same lock validateCredentials
     * uses, so a rebuild cannot interleave with the wipe. A null s3Client alone is enough to make
     * validateCredentials rebuild both clients.
     */
    public void clearCredentials() {
        synchronized (this) {
            AmazonSharedPreferencesWrapper.wipe(sharedPreferences);
            s3Client = null;
        }
    }

    /**
     *@param ex An Exception thrown by an Amazon client
     *@return Whether credentials were invalid and credentials were cleared.
     */
    public boolean wipeCredentialsOnAuthError(AmazonServiceException ex) {
        // SimpleDB error codes
        if (
                ex.getErrorCode().equals("IncompleteSignature") ||
                        ex.getErrorCode().equals("InternalFailure") ||
                        ex.getErrorCode().equals("InvalidClientTokenId") ||
                        ex.getErrorCode().equals("OptInRequired") ||
                        ex.getErrorCode().equals("RequestExpired") ||
                        ex.getErrorCode().equals("ServiceUnavailable") ||

                        // S3 error codes
                        ex.getErrorCode().equals("AccessDenied") ||
                        ex.getErrorCode().equals("BadDigest") ||
                        ex.getErrorCode().equals("CredentialsNotSupported") ||
                        ex.getErrorCode().equals("ExpiredToken") ||
                        ex.getErrorCode().equals("InternalError") ||
                        ex.getErrorCode().equals("InvalidAccessKeyId") ||
                        ex.getErrorCode().equals("InvalidPolicyDocument") ||
                        ex.getErrorCode().equals("InvalidToken") ||
                        ex.getErrorCode().equals("NotSignedUp") ||
                        ex.getErrorCode().equals("RequestTimeTooSkewed") ||
                        ex.getErrorCode().equals("SignatureDoesNotMatch") ||
                        ex.getErrorCode().equals("TokenRefreshRequired") ||

                        // SQS error codes
                        ex.getErrorCode().equals("AccessFailure") ||
                        ex.getErrorCode().equals("AuthFailure") ||
                        ex.getErrorCode().equals("AuthMissingFailure") ||
                        ex.getErrorCode().equals("InternalError") ||
                        ex.getErrorCode().equals("RequestExpired") ||

                        // EC2 error codes
                        ex.getErrorCode().equals("IncompleteSignature") ||
                        ex.getErrorCode().equals("InternalFailure") ||
                        ex.getErrorCode().equals("InvalidClientTokenId") ||
                        ex.getErrorCode().equals("RequestExpired") ||

                        // SNS error codes
                        ex.getErrorCode().equals("AccessDenied") ||
                        ex.getErrorCode().equals("AuthFailure") ||
                        ex.getErrorCode().equals("AWS.SimpleQueueService.InternalError") ||
                        ex.getErrorCode().equals("InternalError") ||
                        ex.getErrorCode().equals("InvalidAccessKeyId") ||
                        ex.getErrorCode().equals("InvalidSecurity") ||
                        ex.getErrorCode().equals("InvalidSecurityToken") ||
                        ex.getErrorCode().equals("MissingClientTokenId") ||
                        ex.getErrorCode().equals("MissingCredentials") ||
                        ex.getErrorCode().equals("NotAuthorizedToUseVersion") ||
                        ex.getErrorCode().equals("RequestExpired") ||
                        ex.getErrorCode().equals("X509ParseError")
                ) {
            // Every listed code wipes the credentials, including service-side ones such as
            // InternalError and ServiceUnavailable. The caller gets true, and the next client
            // access goes through validateCredentials again.
            clearCredentials();
            return true;
        }
        // Codes not in the list leave the credentials and clients untouched.
        return false;
    }
}
