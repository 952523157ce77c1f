/*
 * Acts on a choice in the picture dialog by comparing the chosen label with string resources.
 * Taking a photo launches the camera, choosing the gallery launches an image picker, and cancel
 * dismisses the dialog. Both launches use startActivityForResult with request codes held by
 * GroupProfileActivity, so the results go back to that activity.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.PermissionHelper;

import java.io.File;

import net.torrevex.aqua.life.R;

final class AttachImageOptionListener
        implements DialogInterface.OnClickListener {
    final GroupProfileActivity activity;
    /**
     * The labels shown in the dialog; which indexes into this array, so it must be the same array
     * that was passed to setItems.
     */
    final CharSequence[] options;

    AttachImageOptionListener(GroupProfileActivity activity, CharSequence[] options) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Matching is by label text, so these strings must equal the ones used to build options.
        if (this.options[which].equals(this.activity.getString(R.string.attach_take_photo))) {
            boolean cameraPermission = true;
            // Runtime permissions exist from API 23; below that the camera permission is granted
            // at install and no check is made.
            if (Build.VERSION.SDK_INT > 22) {
                PermissionHelper permissionHelper = new PermissionHelper(activity, activity.getApplicationContext());
                if (!permissionHelper.hasCameraPermission()) {
                    permissionHelper.requestCameraPermission();
                    // After a request is made, this click launches nothing.
                    cameraPermission = false;
                }
            }
            if (cameraPermission) {
                try {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    File imageFile = BitmapRotator.createImageFile(this.activity.groupId);
                    if (imageFile != null) {
                        // API 23 and below get a file Uri. From API 24 a file Uri handed to
                        // another app can throw FileUriExposedException, so a FileProvider content
                        // Uri is used instead.
                        if (Build.VERSION.SDK_INT <= 23) {
                            intent.putExtra("output", Uri.fromFile(imageFile));
                        } else {
                            intent.putExtra("output", FileProvider.getUriForFile(this.activity, "net.torrevex.aqua.life.provider", imageFile));
                        }
                        // The absolute path is kept on the activity so the captured file can be
                        // found after the camera returns.
                        this.activity.photoPath = imageFile.getAbsolutePath();
                    } else {
                        // Without a file, the camera is told to write into the shared images
                        // collection.
                        intent.putExtra("output", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    this.activity.startActivityForResult(intent, this.activity.cameraRequestCode);
                } catch (Exception e) {
                    Logger.log(GroupProfileActivity.TAG + e.getMessage());
                }
            }
        } else if (this.options[which].equals(this.activity.getString(R.string.choose_from_Gallery))) {
            Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");
            this.activity.startActivityForResult(Intent.createChooser(pickIntent, "Select File"), this.activity.galleryRequestCode);
        } else if (this.options[which].equals(this.activity.getString(R.string.dlg_cancel))) {
            dialog.dismiss();
        }
    }
}
