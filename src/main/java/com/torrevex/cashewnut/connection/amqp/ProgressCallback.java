package com.torrevex.cashewnut.connection.amqp;

/**
 * Told how many bytes of an upload have been handled so far.
 */
interface ProgressCallback {
	void onProgress(long currentSize);
}
