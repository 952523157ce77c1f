/*
 * Turns byte counts from a FileUploader into a percentage on the shared UploadProgress and sends
 * each change to the active activity. Below 100 the raw percentage replaces percent. lastPercent
 * carries the previous raw value between callbacks.
 */
package com.torrevex.cashewnut.connection.amqp;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.util.Logger;

final class UploadProgressListener implements ProgressCallback{
	
	final FileUploader owner;
	final UploadProgress progress;
	
	UploadProgressListener(final FileUploader owner, final UploadProgress progress){
		this.owner = owner;
		this.progress = progress;
	}
	
	@Override
	public final void onProgress(long currentSize) {
		try{
			// Example: 512 of 2048 bytes gives 0.25 * 100 = 25; a totalSize of 0 gives Infinity,
			// or NaN when currentSize is also 0, which the int cast turns into Integer.MAX_VALUE
			// or 0.
			int rawPercent = (int)(((float)currentSize / progress.totalSize) * 100);
			// A value equal to either field sends no update, so repeated callbacks at the same
			// percentage do not refresh the UI.
			if(progress.percent != rawPercent && progress.lastPercent != rawPercent){
				// Once percent has reached 100, later progress is added on top, up to 195; for
				// example, percent 100, lastPercent 0, rawPercent 30 gives 130.
				if(progress.percent >= 100){
					int temp = progress.percent + rawPercent - progress.lastPercent;
					progress.lastPercent = rawPercent;
					if(temp < 196){
						progress.percent = temp;
					}
				}else{
					progress.percent = rawPercent;
				}
				if(CashewnutActivity.activeInstance != null){
					CashewnutActivity.activeInstance.updateUploadProgress(progress, FullMessage.ATTACHMENT_PROGRESS);
				}
			}
		}catch (Exception ex) {
			Logger.log(FileUploader.TAG + ex.getMessage());
		}
	}
}
