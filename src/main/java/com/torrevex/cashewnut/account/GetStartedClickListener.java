/*
 * Handles taps on the get-started button. On API 23 and later it checks the phone-state permission
 * first. If the permission is missing, it asks for it and stops. Otherwise it replaces the
 * activity's content with a new SigninFragment.
 */
package com.torrevex.cashewnut.account;

import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.torrevex.cashewnut.util.PermissionHelper;

final class GetStartedClickListener implements android.view.View.OnClickListener {
    final GetStartedFragment fragment;

    GetStartedClickListener(GetStartedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        boolean permissionGranted;
        // Runtime permissions are only checked from API 23 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            PermissionHelper helper = new PermissionHelper(fragment.getActivity(), fragment.getContext());
            if (!helper.hasPhoneStatePermission()) {
                // After asking, this click ends without navigating; a later tap opens sign-in once
                // the permission is held.
                helper.requestRequiredPermissions();
                permissionGranted = false;
            } else {
                permissionGranted = true;
            }
        } else {
            permissionGranted = true;
        }

        if (permissionGranted) {
            SigninFragment accountSelect = new SigninFragment();
            FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
            // Using android.R.id.content swaps out whatever fills the activity's root content
            // view, including this fragment.
            ft.replace(android.R.id.content, accountSelect);
            // This lets the commit go ahead even if the activity has already saved its state, at
            // the risk of the change being lost on restore.
            ft.commitAllowingStateLoss();
        }
    }
}
