/*
 * Receives fingerprint authentication results on API 23 and up. A match posts FINGERPRINT_SUCCESS
 * with the context on the app EventBus. An unrecognised finger shows a bottom toast with the
 * fingerprint error text. Errors and help messages are ignored.
 */
package com.torrevex.cashewnut.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.EventBus;

import net.torrevex.aqua.life.R;

@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    /**
     * Must be non-null before a success or failure arrives, because both pass it on or read
     * strings from it.
     */
    public Context context;

    /**
     * Never assigned in this class; whoever starts authentication sets it.
     */
    public CancellationSignal cancellationSignal;

    public FingerprintCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        EventBus.getInstance().post(EventBus.FINGERPRINT_SUCCESS, context);
    }

    @Override
    public void onAuthenticationFailed() {
        CashewnutApplication.showBottomToast(
            context,
            context.getString(R.string.Fingerprint_error)
        );
    }
}
