/*
 * Wipes the user's local data when run: it empties the attachment and Media directories, removes
 * the attachments of every stored call, then clears the message cache, the call notification,
 * calls, groups, contacts and contact messages. It finally resets the stored message sync time and
 * shows a done toast through the owning MainSettingsActivity.
 */
package com.torrevex.cashewnut.activities;

import android.content.SharedPreferences;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.prefs.PreferencesHelper;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.data.store.MessageCache;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;
import java.util.List;

import net.torrevex.aqua.life.R;

final class CleanupRunnable implements Runnable {
	final MainSettingsActivity activity;
	CleanupRunnable(MainSettingsActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Cleanup data
	 */
	@Override
	public final void run() {
		
		// Each directory is emptied only when it exists on disk.
		String directory = MediaUtils.getDirectory("attachment");
		File file = new File(directory);
		if(file.exists()){
			MainSettingsActivity.deleteDirectoryContents(directory);				
		}		
		
		directory = MediaUtils.getDirectory("Media");
		file = new File(directory);
		if(file.exists()){
			MainSettingsActivity.deleteDirectoryContents(directory);				
		}		
		
		CallStore callStore = CallStore.getInstance();		
		// Call ids are read before clearCalls further down, because attachments are removed per
		// call id and the ids are gone once the calls are cleared.
		List<Integer> callIds = callStore.getCallIds();
		if(callIds.size() > 0){
			for(int i = 0; i < callIds.size(); i++){
				AttachmentCleaner.deleteAttachments(callIds.get(i).intValue());
			}
		}
		
		MessageCache.getInstance().clear();
		CallNotifier.getInstance().cancelNotification();
		CallStore.getInstance().clearCalls();			
		GroupDao.getInstance().deleteAll();
		ContactStore.getInstance().deleteAll();
		ContactMessageMapper.getInstance();
		ContactMessageMapper.deleteAllMessages();	
		// commit writes synchronously, so the reset is stored before the toast appears.
		SharedPreferences.Editor editor = PreferencesHelper.getInstance(CashewnutApplication.
				application).preferences.edit();
		editor.putString("lastMessageSyncTime", "");
		editor.commit();
		CashewnutApplication.showCenterToast(
                activity.getApplicationContext(),
                activity.getString(R.string.dialog_done));
	}
}
