/*
 * Opens the picture chooser for the group icon when the user is the creator admin, an admin, or
 * can manage members. Its three labels are matched by text in AttachImageOptionListener.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.AlertDialog;
import android.view.View;

import net.torrevex.aqua.life.R;

final class PhotoPickerClickListener
        implements View.OnClickListener {
    final GroupProfileActivity activity;

    PhotoPickerClickListener(GroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if ((this.activity.isCreatorAdmin) || (this.activity.isAdminUser) || (this.activity.canManageMembers)) {
            CharSequence[] options = new CharSequence[]{this.activity.getString(R.string.attach_take_photo), this.activity.getString(R.string.choose_from_Gallery), this.activity.getString(R.string.dlg_cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(this.activity.getString(R.string.choose_picture));
            builder.setItems(options, new AttachImageOptionListener(this.activity, options));
            builder.show();
            return;
        }
        // For any other user the listener is removed from iconView, so later taps on the icon do
        // nothing.
        this.activity.iconView.setOnClickListener(null);
    }
}
