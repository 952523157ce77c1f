package com.torrevex.cashewnut.util;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import net.torrevex.aqua.life.R;

/**
 * Bitmap and picture-file helpers: EXIF rotation, scaling, drawables to bitmaps and paths of
 * picked pictures.
 */
public final class BitmapRotator {
	private static final String TAG = "BitmapRotator ";
	/** Longest side a stored picture keeps. */
	private static final int MAX_SIDE = 1024;

	/** Turns the bitmap upright for an EXIF orientation; other values return it unchanged. */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		int degrees = degrees(orientation);
		if (degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static int degrees(int orientation) {
		return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
	}

	public static Bitmap rotate(Bitmap bitmap, int orientation) {
		return rotateBitmap(bitmap, orientation);
	}

	/** Shrinks the picture file in place to at most 1024 pixels a side; its EXIF orientation stays. */
	public static void resizeImageFile(String path) {
		rewrite(path, false);
	}

	/** Like resizeImageFile, but also turns the pixels upright and sets the EXIF orientation to normal. */
	public static void fixOrientation(String path) {
		rewrite(path, true);
	}

	private static void rewrite(String path, boolean upright) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
				sample *= 2;
			if (sample == 1 && (!upright || degrees(orientation) == 0))
				return;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null)
				return;
			if (upright)
				bitmap = rotateBitmap(bitmap, orientation);
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(upright ? ExifInterface.ORIENTATION_NORMAL : orientation));
			exif.saveAttributes();
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Draws the drawable into a new width x height bitmap. */
	public static Bitmap toBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap createAvatar(Drawable drawable, int width, int height) {
		return toBitmap(drawable, width, height);
	}

	public static Bitmap getBitmapForName(String name) {
		return AvatarUtil.createNameAvatar(name);
	}

	/** Gives the contact the ic_user picture as its avatar. */
	public static void setDefaultAvatar(Contact contact) {
		contact.avatar = toBitmap(ContextCompat.getDrawable(CashewnutApplication.application, R.drawable.ic_user), 100, 100);
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/** Free space on the shared storage, in MB. */
	public static long getFreeStorageMb() {
		return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
	}

	/** The file the camera writes <name>.jpg to, in the profile pictures folder. */
	public static File createImageFile(String name) {
		return new File(MediaUtils.getDirectory(AppConfig.profilePicsFolder) + name + ".jpg");
	}

	/**
	 * The file path of a picked or shared item: the path of a file uri, else the media store's
	 * DATA column, else a copy of the content in the app's cache. null when none can be had.
	 */
	public static String getImagePath(Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = CashewnutApplication.application.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				return cursor.getString(0);
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		try {
			InputStream in = CashewnutApplication.application.getContentResolver().openInputStream(uri);
			File copy = new File(CashewnutApplication.application.getCacheDir(), "picked_" + uri.getLastPathSegment());
			FileUtils.copyInputStreamToFile(in, copy);
			return copy.getAbsolutePath();
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
			return null;
		}
	}

	public static String getPathFromUri(Uri uri) {
		return getImagePath(uri);
	}

	public static String getFilePath(Uri uri) {
		return getImagePath(uri);
	}
}
