// Stand-in for the Samsung SDK's SsdkVendorCheck: a Samsung device is one that android.os.Build names Samsung.
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {
	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.BRAND);
	}
}
