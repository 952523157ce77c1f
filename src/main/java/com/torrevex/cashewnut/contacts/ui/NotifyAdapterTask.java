/*
 * Runs on the UI thread to tell the fragment's adapter that pendingRequests changed.
 */
package com.torrevex.cashewnut.contacts.ui;

final class NotifyAdapterTask implements Runnable {
	final LoadRequestsTask task;
	NotifyAdapterTask(final LoadRequestsTask a) {
		task = a;
	}
	@Override
	public final void run() {
		task.fragment.adapter.notifyDataSetChanged();
	}
}
