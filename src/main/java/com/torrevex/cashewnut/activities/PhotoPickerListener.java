/*
 * Handles the photo-source dialog on the report screen by matching the chosen label against string
 * resources. Take photo launches the camera, choose from gallery opens an image picker, and cancel
 * closes the dialog. Any other label does nothing.
 */
package com.torrevex.cashewnut.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.PermissionHelper;

import net.torrevex.aqua.life.R;

final class PhotoPickerListener implements DialogInterface.OnClickListener {
    final ReportActivity activity;

    final CharSequence[] options;

    PhotoPickerListener(ReportActivity activity, CharSequence[] options) {
        this.activity = activity;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (options[which].equals(activity.getString(R.string.attach_take_photo))) {
            // On API 23+ the camera needs a runtime permission; ask for it when missing
            boolean isPermitted = true;
            // Above API 22 the camera permission is checked at run time. When it is missing, it is
            // requested and the camera is not started, so the user must choose again after
            // granting it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                PermissionHelper permissionHelper = new PermissionHelper(activity, activity.getApplicationContext());
                if (!permissionHelper.hasCameraPermission()) {
                    permissionHelper.requestCameraPermission();
                    isPermitted = false;
                }
            }
            if (isPermitted) {
                try {
                    final int requestCode = activity.cameraRequestCode;
                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If the file is null, the camera writes into the shared media images URI
                    // instead, and photoPath keeps its previous value.
                    File file = BitmapRotator.createImageFile(activity.userId);
                    if (file != null) {
                        // Up to API 23 a plain file URI is passed. Above that a FileProvider
                        // content URI is used, because exposing file URIs to other apps fails from
                        // API 24 on.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                activity,
                                "net.torrevex.aqua.life.provider",
                                file
                            ));
                        }
                        activity.photoPath = file.getAbsolutePath();
                    } else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Logger.log(ReportActivity.TAG + e.getMessage());
                }
            }
        } else if (options[which].equals(activity.getString(R.string.choose_from_Gallery))) {
            // The gallery result returns under galleryRequestCode and the camera result under
            // cameraRequestCode.
            final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");
            activity.startActivityForResult(
                Intent.createChooser(galleryIntent, "Select File"),
                activity.galleryRequestCode
            );
        } else if (options[which].equals(activity.getString(R.string.dlg_cancel))) {
            dialog.dismiss();
        }
    }
}
