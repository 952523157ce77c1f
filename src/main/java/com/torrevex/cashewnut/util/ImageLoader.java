package com.torrevex.cashewnut.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;

import java.io.File;
import java.io.InputStream;

import net.torrevex.aqua.life.R;

/**
 * Loads contact and group pictures from files or content uris, round-cropped, with a letter or
 * default picture when none can be read. Every member is static; callers also use instances.
 */
public final class ImageLoader {
	private static final String TAG = "ImageLoader ";

	/** A file path, or a uri with a scheme (content:, file:). */
	public static Uri getImageUri(Context context, String path) {
		Uri uri = Uri.parse(path);
		return uri.getScheme() != null ? uri : Uri.fromFile(new File(path));
	}

	/** The picture at path, round-cropped when round is set; null when there is none. */
	public static Bitmap decodeBitmap(Context context, String path, boolean round) {
		if (path == null || path.trim().equals(""))
			return null;
		Bitmap bitmap = null;
		try {
			Uri uri = getImageUri(context, path.trim());
			if ("file".equals(uri.getScheme())) {
				if (new File(uri.getPath()).exists())
					bitmap = BitmapFactory.decodeFile(uri.getPath());
			} else {
				InputStream in = context.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			Logger.log(TAG + e.getMessage());
		}
		return bitmap == null || !round ? bitmap : getCircleBitmap(bitmap);
	}

	public static Bitmap loadBitmap(Context context, String path, boolean round) {
		return decodeBitmap(context, path, round);
	}

	public static Bitmap getContactPhoto(Context context, String path, boolean round) {
		return decodeBitmap(context, path, round);
	}

	/** The round picture at path, or the name's letter avatar. */
	public static Bitmap loadBitmap(Context context, String path, String name) {
		Bitmap bitmap = decodeBitmap(context, path, true);
		return bitmap != null ? bitmap : AvatarUtil.createNameAvatar(name);
	}

	public static Bitmap getAvatar(Context context, String path, String name) {
		return loadBitmap(context, path, name);
	}

	public static Bitmap getContactIcon(Context context, String path, String name) {
		return loadBitmap(context, path, name);
	}

	/** The round picture at path, or the default user picture. */
	public static Bitmap loadAvatar(Context context, int avatarType, String path) {
		Bitmap bitmap = decodeBitmap(context, path, true);
		return bitmap != null ? bitmap : BitmapRotator.toBitmap(ContextCompat.getDrawable(context, R.drawable.ic_user), 100, 100);
	}

	/** The round picture at path, or the default group picture. */
	public static Bitmap loadLocalBitmap(Context context, String path) {
		Bitmap bitmap = decodeBitmap(context, path, true);
		return bitmap != null ? bitmap : BitmapRotator.toBitmap(ContextCompat.getDrawable(context, R.drawable.ic_group), 100, 100);
	}

	/** The group's picture, <profile pictures folder><groupId>.jpg, or the default group picture. */
	public static Bitmap loadGroupIcon(Context context, String groupId) {
		return loadLocalBitmap(context, MediaUtils.getDirectory(AppConfig.profilePicsFolder) + groupId + ".jpg");
	}

	public static Bitmap loadGroupImage(Context context, String groupId) {
		return loadGroupIcon(context, groupId);
	}

	/** A round copy of the bitmap's centre square. */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = ThumbnailUtils.extractThumbnail(bitmap, size, size);
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return circle;
	}

	public static Bitmap roundBitmap(Bitmap bitmap) {
		return getCircleBitmap(bitmap);
	}

	public static Bitmap roundCorners(Bitmap bitmap) {
		return getCircleBitmap(bitmap);
	}

	/** A 100x100 round list icon. */
	public static Bitmap prepareBitmap(Bitmap bitmap) {
		return getCircleBitmap(ThumbnailUtils.extractThumbnail(bitmap, 100, 100));
	}

	/** Puts the round copy of the user's stored picture in the bitmap cache under the user's id. */
	public static void updateProfileImage(String userId) {
		Bitmap bitmap = decodeBitmap(CashewnutApplication.application, MediaUtils.getDirectory(AppConfig.profilePicsFolder) + userId + ".jpg", true);
		CashewnutApplication.removeCachedBitmap(userId);
		if (bitmap != null)
			CashewnutApplication.cacheBitmap(userId, bitmap);
	}

	/**
	 * The group's picture file changed: drops its cached bitmap and posts GROUP_UPDATED with the
	 * group id, on which the chat list reloads the group's icon.
	 */
	public static void downloadImage(String groupId) {
		CashewnutApplication.removeCachedBitmap(groupId);
		EventBus.getInstance().post(EventBus.GROUP_UPDATED, groupId);
	}
}
