/*
 * Holds the bucket, key prefix, file name and local directory for one upload. S3PutObjectTask
 * joins prefix and name with "/", and also joins directory and name with "/".
 */
package com.syririo.karaokegallery.network;

public class S3PutTaskParam {
    String serverBucketName;
    String serverSubPath;
    String fileName;
    String localPath;
    
    /**
     * Arguments come in this order: bucket, server sub path, file name, local directory.
     */
    public S3PutTaskParam(String b, String s, String f, String l)
    {
        serverBucketName = b;
        serverSubPath = s;       
        fileName = f;
        localPath = l;
    }
    
    public String getServerBucketName(){
        return serverBucketName;
    }
    
    public String getServerSubPath(){
        return serverSubPath;
    }
    
    public String getFileName(){
        return fileName;
    }
    
    public String getLocalFilePath(){
        return localPath;
    }
}
