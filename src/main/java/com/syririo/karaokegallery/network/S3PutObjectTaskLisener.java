/*
 * Callback for the outcome of an upload: success flag, signed link, and the original request
 * parameters.
 */
package com.syririo.karaokegallery.network;

import android.net.Uri;

public interface S3PutObjectTaskLisener {
    void S3TaskDone(boolean status, Uri url, S3PutTaskParam param);    
}
