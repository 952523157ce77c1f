// Stand-in for Samsung Pass's Spass: initialises only on a Samsung device; feature 0 (fingerprint) is the device's fingerprint feature.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Spass {
	private Context context;

	public void initialize(Context context) throws SsdkUnsupportedException {
		if (!SsdkVendorCheck.isSamsungDevice()) {
			throw new SsdkUnsupportedException("This is not a Samsung device");
		}
		this.context = context;
	}

	public boolean isFeatureEnabled(int feature) {
		if (context == null) {
			throw new IllegalStateException("Spass is not initialized");
		}
		return feature == 0 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
	}
}
