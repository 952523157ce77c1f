/*
 * Wipes locally stored message data and shows a done toast. It empties the attachment and Media
 * directories, deletes the stored attachments of every id CallStore reports, then clears the
 * message cache, the call notifier, CallStore and the group table, and flags a database reload. It
 * does this on whichever thread runs it; ClearCacheDialogListener passes it to runOnUiThread.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.data.store.MessageCache;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;
import java.util.List;

import net.torrevex.aqua.life.R;

final class CacheClearer implements Runnable {
    final Info activity;

    CacheClearer(Info activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        String attachmentDir = MediaUtils.getDirectory("attachment");
        if (new File(attachmentDir).exists()) {
            Info.deleteDirectoryContents(attachmentDir);
        }
        // Each directory is emptied only if it exists, so a missing one is skipped rather than
        // touched.
        String mediaDir = MediaUtils.getDirectory("Media");
        if (new File(mediaDir).exists()) {
            Info.deleteDirectoryContents(mediaDir);
        }
        new AttachmentCleaner();
        // The ids are read before CallStore.deleteAll below, because after that call there would
        // be no ids left to clean attachments for.
        List<Integer> list = CallStore.getInstance().getIds();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                AttachmentCleaner.deleteAttachmentsFor(list.get(i).intValue());
            }
        }
        MessageCache.getInstance().clear();
        CallNotifier.getInstance().clear();
        CallStore.getInstance().deleteAll();
        GroupDao.getInstance().deleteAll();
        CashewnutActivity.setDbReload();
        CashewnutApplication.showCenterToast(activity.getApplicationContext(), activity.getString(R.string.dialog_done));
    }
}
