package com.syririo.karaokegallery.network;

import android.net.Uri;

/** Outcome of an S3PutObjectTask: the object's URL, or the error message when the put failed. */
public class S3PutTaskResult {
    private Uri uri = null;
    private String errorMessage = null;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
