/*
 * Checks and requests runtime permissions for one activity. On API 22 and below, the has-methods
 * return true, and requestRequiredPermissions, requestCameraPermission and requestAudioAndStorage
 * do nothing. requestRequiredPermissions gathers missing permissions through collectDenied and can
 * show a dialog whose OK button requests them through PermissionDialogListener. The other request
 * paths call ActivityCompat.requestPermissions directly. isGranted checks against the context,
 * while collectDenied and every request use the activity.
 */
package com.torrevex.cashewnut.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torrevex.cashewnut.CashewnutApplication;

import java.util.ArrayList;
import java.util.List;

import net.torrevex.aqua.life.R;

public final class PermissionHelper extends android.support.v4.app.ActivityCompat
{
  private String logTag = "permission_log";
  private Context context;
  Activity activity;
  /**
   * This class never changes it, so every request, including the one from the dialog, carries code
   * 0.
   */
  int requestCode = 0;

  public PermissionHelper(Activity activity, Context context)
  {
    this.activity = activity;
    this.context = context;
  }

  // adds a missing permission to the list; false when it is missing and either no rationale is due or alwaysPrompt is set
  private boolean collectDenied(List<String> denied, String permission, boolean alwaysPrompt){
      boolean b=true;
    if (PermissionHelper.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
      denied.add(permission);
      if (!shouldShowRequestPermissionRationale(activity, permission))
        b=false;
      else if (alwaysPrompt)
        b=false;
    }
    return b;
  }

  public final void ReqPermission(String permission){
    if (!isGranted(permission)) {
      ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission);
      ActivityCompat.requestPermissions(this.activity, new String[] { permission }, this.requestCode);
    }
  }

  public final boolean hasAudioAndStorage(){
    boolean b = true;
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
      if (!isGranted("android.permission.RECORD_AUDIO") || !isGranted("android.permission.WRITE_EXTERNAL_STORAGE"))
        b=false;
    return b;
  }

  public final boolean hasPhoneStatePermission(){
    boolean b = true;
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
      b = isGranted("android.permission.READ_PHONE_STATE");
    return b;
  }

  public final void requestRequiredPermissions(){
    boolean b=true;
    if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)){
      ArrayList uPermissions = new ArrayList();
      List uDenied = new ArrayList();
      b=true;
      // READ_PHONE_STATE passes alwaysPrompt true, so when it is missing it always forces the
      // dialog. The other two force the dialog only when no rationale is due.
      boolean uStorage = collectDenied(uDenied, "android.permission.READ_PHONE_STATE", true);
      if (!uStorage)
        b=false;
      uStorage = collectDenied(uDenied, "android.permission.WRITE_EXTERNAL_STORAGE", false);
      if (!uStorage)
        b=false;
      uStorage = collectDenied(uDenied, "android.permission.READ_CONTACTS", false);
      if(!uStorage)
        b=false;

      // For example, if only READ_CONTACTS is missing and a rationale is due, b stays true, and
      // nothing is requested even though uDenied holds it.
      if (!b){
        String info = CashewnutApplication.application.getResources().getString(R.string.permissions_str);
        if (uDenied.size() > 0) {
          if (b == false) {
            PermissionDialogListener uDiaListener = new PermissionDialogListener(this,uDenied);
            // Cancel has no listener and touches outside are ignored, so the dialog closes only
            // through a button or back.
            AlertDialog dialog = new AlertDialog.Builder(this.activity).setMessage(info).setPositiveButton("OK",uDiaListener).setNegativeButton("Cancel", null).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
          } else{
            ActivityCompat.requestPermissions(this.activity,(String[]) uDenied.toArray(new String[uDenied.size()]), this.requestCode);
          }
        }
      }
    }
  }

  public final boolean isGranted(String permission){
    return ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  public final boolean hasCameraPermission(){
    boolean b=true;
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) b = isGranted("android.permission.CAMERA");
    return b;
  }

  public final void requestCameraPermission()
  {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
      ReqPermission("android.permission.CAMERA");
  }

  /**
   * i records the case: 1 when both permissions are missing, 2 when only storage is missing, 3
   * when only audio is missing. Every branch makes the same requestPermissions call, so the
   * rationale checks do not change what is requested.
   */
  public final void requestAudioAndStorage(){
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
      int i = 0;
      String[] arrayOfString;
      boolean recordAudioGranted = isGranted("android.permission.RECORD_AUDIO");
      boolean writeExternalAudioGranted = isGranted("android.permission.WRITE_EXTERNAL_STORAGE");
      if ((!recordAudioGranted) && (!writeExternalAudioGranted)){
        arrayOfString = new String[] { "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE" };
        i = 1;
      }else if (!writeExternalAudioGranted){
        arrayOfString = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
        i = 2;
      }else if (!recordAudioGranted){
        arrayOfString = new String[] { "android.permission.RECORD_AUDIO" };
        i = 3;
      }else
        arrayOfString = null;
      if (arrayOfString != null)
        if(i == 3){
          if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, "android.permission.RECORD_AUDIO")){
            ActivityCompat.requestPermissions(this.activity, arrayOfString, this.requestCode);
          }else{
            ActivityCompat.requestPermissions(this.activity, arrayOfString, this.requestCode);
          }
        }else if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE")){
          ActivityCompat.requestPermissions(this.activity, arrayOfString, this.requestCode);
        }
        else
          ActivityCompat.requestPermissions(this.activity, arrayOfString, this.requestCode);
    }
  }

}
