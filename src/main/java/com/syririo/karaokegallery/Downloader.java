/*
 * Downloads a URL to a file on local storage for a PhoneGap/Cordova JavaScript caller and reports
 * progress as the bytes arrive. execute only accepts the "downloadFile" action: it reads the URL
 * and an options object, fills in defaults, and hands off to downloadUrl. downloadUrl checks that
 * the target stays inside the chosen directory, skips the network when the file already exists and
 * overwriting is off, and otherwise streams the response to disk. Each time the whole-number
 * percentage changes, informProgress sends an interim result with the callback kept open; the
 * final result carries status 1 and closes it.
 */
package com.syririo.karaokegallery;

import android.util.Base64;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader extends Plugin {

  @Override
  public PluginResult execute(String action, JSONArray args, String callbackId) {
    // Used when the options object has no "overwrite" key, so by default an existing file is kept
    // rather than fetched again.
    boolean defaultOverwrite = false;
    PluginResult result;
    if (!action.equals("downloadFile")) {
      result = new PluginResult(Status.INVALID_ACTION);
    } else {
      try {
        // Parse data
        String fileUrl = args.getString(0);
        JSONObject params = args.getJSONObject(1);
        String fileName, dirName;
        Boolean overwrite;
        if (params.has("fileName")) {
          fileName = params.getString("fileName");
        } else {
          fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1);
        }
        dirName = params.has("dirName") ? params.getString("dirName") : "sdcard/download";
        overwrite = params.has("overwrite") ? params.getBoolean("overwrite") : defaultOverwrite;
        // Any JSONException from a missing argument or a wrongly typed option lands in the catch
        // below as JSON_EXCEPTION.
        result = this.downloadUrl(fileUrl, dirName, fileName, overwrite, callbackId);
      } catch (JSONException e) {
        e.printStackTrace();
        result = new PluginResult(Status.JSON_EXCEPTION, e.getMessage());
      } catch (InterruptedException e) {
        e.printStackTrace();
        result = new PluginResult(Status.ERROR, e.getMessage());
      }
    }
    return result;
  }

  private PluginResult downloadUrl(String fileUrl, String dirName,
    String fileName, Boolean overwrite, String callbackId)
    throws InterruptedException, JSONException {
    PluginResult result;
    try {
      File dir = new File(dirName);
      if (!dir.exists()) {
        // The directory is created before the file name is checked, so it can exist even when the
        // name is then rejected.
        dir.mkdirs();
      }
      File file = new File(dirName, fileName);
      // Stops names such as "../x" from writing outside dirName; the check runs before any network
      // access.
      if (!isInsideDir(dirName, file)) {
        return new PluginResult(Status.ERROR, "Invalid file name");
      }
      int progress = 0;

      // When the file exists and overwrite is false, nothing is downloaded and the else branch
      // reports completion at once.
      if (overwrite || !file.exists()) {
        URL u = new URL(fileUrl);
        HttpURLConnection ucon = (HttpURLConnection) u.openConnection();
        ucon.setRequestMethod("GET");
        String username = "download_user";
        String password = "PASSWORD_PLACEHOLDER";
        String encoding = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

        // Every request carries an HTTP Basic Authorization header built from the fixed
        // credentials above.
        ucon.setRequestProperty("Authorization", "Basic " + encoding);
        ucon.connect();
        InputStream is = ucon.getInputStream();
        byte[] buffer = new byte[1024];
        int readed;
        int totalReaded = 0;
        // This is -1 when the server sends no length, which sends the percentage below down its
        // zero branch.
        int fileSize = ucon.getContentLength();
        FileOutputStream fos = new FileOutputStream(file);
        boolean complete = false;
        try {
          while ((readed = is.read(buffer)) > 0) {
            fos.write(buffer, 0, readed);
            totalReaded += readed;
            // The long multiply avoids int overflow on large files; e.g. 1024 of 2048 bytes gives
            // 50. With an unknown size it stays 0, so no interim reports are sent.
            int newProgress = fileSize > 0 ? (int) (totalReaded * 100L / fileSize) : 0;
            if (newProgress != progress) {
              // Only a change in the whole percentage triggers a callback, so at most about 100
              // interim messages go out for one file.
              progress = this.informProgress(fileSize, newProgress, fileName, callbackId);
            }
          }
          complete = true;
        } finally {
          fos.close();
          is.close();
          ucon.disconnect();
          if (!complete) {
            file.delete(); // a partial file would pass for a whole one on the next call
          }
        }
        JSONObject obj = new JSONObject();
        obj.put("status", 1);
        obj.put("total", fileSize);
        obj.put("file", fileName);
        obj.put("progress", progress);
        result = new PluginResult(Status.OK, obj);
      } else {
        JSONObject obj = new JSONObject();
        obj.put("status", 1);
        obj.put("total", 0);
        obj.put("file", fileName);
        obj.put("progress", 100);
        result = new PluginResult(Status.OK, obj);
      }
    } catch (FileNotFoundException e) {
    	result = new PluginResult(Status.ERROR, 404);
    } catch (IOException e) {
      result = new PluginResult(Status.ERROR, e.getMessage());
    }
    return result;
  }

  private static boolean isInsideDir(String dirName, File file) throws IOException {
    // Resolving "." through the canonical path removes ".." and symlinks, so both sides of the
    // comparison are in the same form.
    String base = new File(dirName, ".").getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      // The trailing separator keeps a sibling such as "download2" from matching a base of
      // "download".
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Sends a keep-callback OK result with status 0 and then returns the percentage, which the
   * caller stores as its new last-reported value.
   */
  private int informProgress(int fileSize, int progress, String fileName, String callbackId) 
    throws InterruptedException, JSONException {
    JSONObject obj = new JSONObject();
    obj.put("status", 0);
    obj.put("total", fileSize);
    obj.put("file", fileName);
    obj.put("progress", progress);
    PluginResult res = new PluginResult(Status.OK, obj);
    res.setKeepCallback(true);
    this.success(res, callbackId);
    // Blocks the downloading thread for 100 ms after each report, so a file that moves through all
    // 100 percentages takes at least 10 extra seconds.
    Thread.sleep(100);
    return progress;
  }
}
