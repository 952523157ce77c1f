/*
 * Dialog button handler that requests the listed permissions for the owning PermissionHelper's
 * activity, using its requestCode; PermissionHelper attaches it to the OK button of its
 * permissions dialog.
 */
package com.torrevex.cashewnut.util;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.List;

final class PermissionDialogListener
  implements DialogInterface.OnClickListener
{
  final PermissionHelper owner;
  final List deniedPermissions;

  PermissionDialogListener(PermissionHelper permissionHelper, List deniedPermissions)
  {
    this.owner = permissionHelper;
    this.deniedPermissions = deniedPermissions;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    ActivityCompat.requestPermissions(this.owner.activity,
            (String[])this.deniedPermissions.toArray(new String[this.deniedPermissions.size()]),
            this.owner.requestCode);
  }
}
