/*
 * Shows one shared, non-cancellable, indeterminate progress dialog with the login_please_wait text
 * and dismisses it later. showProgress replaces the static reference on each call, so
 * dismissProgress reaches only the dialog from the latest showProgress.
 */
package com.torrevex.cashewnut.util;

import android.app.Activity;
import android.app.ProgressDialog;

import net.torrevex.aqua.life.R;

public final class ProgressDialogHelper
{
  private static ProgressDialog progressDialog;

  public static void dismissProgress()
  {
    if ((progressDialog != null) && (progressDialog.isShowing()))
      progressDialog.dismiss();
  }

  public static void showProgress(Activity activity)
  {
    progressDialog = new ProgressDialog(activity);
    String message = activity.getResources().getString(R.string.login_please_wait);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);
    if (!progressDialog.isShowing())
      progressDialog.show();
  }
}
