package com.syririo.karaokegallery.aboutme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Opens the system's camera, gallery and crop screens for an activity; location helpers. */
public class SystemUtility {

	public static final int TAKE_PICTURE = 65281;
	public static final int CROP_PICTURE = 65282;
	public static final int SELECT_PICTURE = 65283;

	private Activity activity;

	public SystemUtility(Activity activity) {
		this.activity = activity;
	}

	/** The camera writes its photo to outPath. */
	public void takePictureBySysCall(String outPath) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
		activity.startActivityForResult(intent, TAKE_PICTURE);
	}

	/** The result's data is a media content Uri (with a _data column). */
	public void selectPictureFromLocal() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, SELECT_PICTURE);
	}

	/** Crops src to a width x height picture written to dst. */
	public void cutPictureBySysCall(String src, String dst, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(src)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dst)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, CROP_PICTURE);
	}

	public static boolean gpsIsOn(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** The newest location any enabled provider knows, or null. */
	public static Location getLastKnownLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}
}
