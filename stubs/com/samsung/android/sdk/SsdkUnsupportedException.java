// Stand-in for the Samsung SDK's SsdkUnsupportedException: the SDK cannot run on this device.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
