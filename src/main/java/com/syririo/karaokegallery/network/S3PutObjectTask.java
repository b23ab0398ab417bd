/*
 * Uploads one local file to an S3 bucket on a background thread while a non-cancelable progress
 * dialog covers the screen, then returns a presigned link to the stored object. The caller sets
 * the dialog text and a listener before calling execute. onPreExecute shows the dialog.
 * doInBackground builds the object key and file path from the S3PutTaskParam, creates the bucket
 * if it is missing, uploads the file and signs a link. onPostExecute dismisses the dialog, shows
 * an alert on failure, and reports the outcome together with the original parameters to the
 * listener.
 */
package com.syririo.karaokegallery.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.syririo.karaokegallery.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class S3PutObjectTask extends AsyncTask<S3PutTaskParam, Void, S3PutTaskResult>  {
    
    Context ctx;
    AmazonS3Client s3Client;
    ProgressDialog dialog;
    String progressDialogContent = "";
    /**
     * Saved in doInBackground so that onPostExecute can pass the same request back to the
     * listener.
     */
    S3PutTaskParam uploadTParam = null;
    Activity activity;
    ArrayList<S3PutObjectTaskLisener> listeners = new ArrayList<S3PutObjectTaskLisener>();
    
    
    public S3PutObjectTask(Context c, AmazonS3Client s3c){
        ctx = c;
        // The Context must be an Activity, or this cast throws ClassCastException when the task is
        // constructed.
        activity = (Activity) ctx;
        s3Client = s3c;
    }
    
    public void setProgressDialogContent(String c){
        progressDialogContent = c;
    }
    
    public void addListener(S3PutObjectTaskLisener toAdd) {
        // New listeners are inserted at the front of the list, and S3PutTaskDone notifies only
        // index 0, so the most recently added listener is the one that gets called.
        listeners.add(0, toAdd);
    }
    
    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(ctx);
        dialog.setMessage(progressDialogContent);
        dialog.setCancelable(false);
        dialog.show();
    }
    
    @Override
    protected S3PutTaskResult doInBackground(S3PutTaskParam... param) {
        uploadTParam = param[0];
        
        String serverBucketName = param[0].getServerBucketName();
        String serverSubPath = param[0].getServerSubPath();
        String fileName = param[0].getFileName();
        String localPath = param[0].getLocalFilePath();
        
        // With sub path "songs" and file "a.mp3", the object key is "songs/a.mp3" and the local
        // file is localPath + "/a.mp3".
        String servPath = serverSubPath + "/" + fileName;
        String localFilePath = localPath + "/" + fileName;
        
        S3PutTaskResult result = new S3PutTaskResult();
        
        try {
            // check if bucket doesn't exist, create one
            if (!s3Client.doesBucketExist(serverBucketName)) {
                s3Client.createBucket(serverBucketName);
            }
            
            PutObjectRequest por = new PutObjectRequest(serverBucketName, servPath, new File(localFilePath));
            // The object is stored with the public-read canned ACL.
            por.withCannedAcl(CannedAccessControlList.PublicRead);
            s3Client.putObject(por);
            
            ResponseHeaderOverrides override = new ResponseHeaderOverrides();
            // set expiration
            Date expirationDate = new Date(System.currentTimeMillis() + 1000 * 60 * 60); // 1 hour
            GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(serverBucketName, servPath);
            urlRequest.setExpiration(expirationDate);
            
            URL url = s3Client.generatePresignedUrl(urlRequest);
            result.setUri(Uri.parse(url.toURI().toString()));
        } catch(Exception exception) {
            // Every failure ends up here, including a missing local file and network errors. The
            // message falls back to toString when getMessage is null, so an error message is
            // always set, and onPostExecute treats a non-null message as failure. The uri stays
            // unset in this case.
            result.setErrorMessage(exception.getMessage() != null ? exception.getMessage() : exception.toString());
        }
        
        return result;
    }
    
    @Override
    protected void onPostExecute(S3PutTaskResult result) {
        dialog.dismiss();
        
        if(result.getErrorMessage() != null){
            displayErrorAlert(ctx.getString(R.string.s3upload_failed), result.getErrorMessage());
            // The listener is still called on failure, with status false and whatever uri the
            // result holds.
            S3PutTaskDone(false, result.getUri());
        }
        else{
            S3PutTaskDone(true, result.getUri());
        }
    }
    
    protected void S3PutTaskDone(boolean status, Uri url){
        if(listeners.size() > 0) {
            listeners.get(0).S3TaskDone(status, url, uploadTParam);
        }
    }
    
    protected void displayErrorAlert(String title, String message){
        AlertDialog.Builder confirm = new AlertDialog.Builder(ctx);
        confirm.setTitle(title);
        confirm.setMessage(message);
        confirm.setNegativeButton(ctx.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        confirm.show().show();
    }
}
