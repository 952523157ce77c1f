/*
 * Receives Spass identify callbacks for one FingerprintAuthenticator and writes the outcome back
 * into that owner's fields. onCompleted clears identifying. onFinished turns the reason code into
 * one of three results: a FINGERPRINT_SUCCESS post on EventBus, a log line, or a blocked state
 * with toasts and a delayed message 1000 to the owner's handler.
 */
package com.torrevex.cashewnut.util;

import android.widget.Toast;

import com.torrevex.cashewnut.CashewnutApplication;
import com.samsung.android.sdk.pass.SpassFingerprint;

import net.torrevex.aqua.life.R;

final class IdentifyListenerImpl implements SpassFingerprint.IdentifyListener
{
  /**
   * Supplies the identifying, blocked, handler, spassFingerprint and intendedFingerprintIndexes
   * fields this listener reads and writes.
   */
  final FingerprintAuthenticator owner;

  IdentifyListenerImpl(FingerprintAuthenticator owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onCompleted()
  {
    Logger.log("the identify is completed");
    // The Spass route can only start a new identify once this flag is false again.
    this.owner.identifying = false;
    System.gc();
  }

  @Override
  public final void onFinished(int reason)
  {
    Logger.log("identify finished : reason =" + reason);
    try {
      // Read before the reason is checked, so an IllegalStateException here sends every reason,
      // including 0, to the catch block, which posts no success.
      int i = this.owner.spassFingerprint.getIdentifiedFingerprintIndex();
      if (reason == 0){
        // Only code 0 posts FINGERPRINT_SUCCESS, with the shared context as its argument.
        EventBus.getInstance().post(EventBus.FINGERPRINT_SUCCESS, FingerprintAuthenticator.context);
        Logger.log("onFinished() : Identify authentification Success with FingerprintIndex : " + i);
      }else if (reason == 100) {
        Logger.log("onFinished() : Password authentification Success");
      }else if (reason == 51){
        this.owner.blocked = true;
        // Sent 100 ms later. The owner's handler is set in authenticate only when a Handler
        // argument was passed.
        this.owner.handler.sendEmptyMessageDelayed(1000, 100L);
        CashewnutApplication.showBottomToast(FingerprintAuthenticator.context, FingerprintAuthenticator.context.getString(R.string.Fingerprint_denied_error));
        Logger.log("onFinished() : Authentication is blocked because of fingerprint service internally.");
      }else if (reason == 8){
        this.owner.blocked = true;
        this.owner.handler.sendEmptyMessageDelayed(1000, 100L);
      }else if (reason == 4){
        Logger.log("onFinished() : The time for identify is finished.");
      }else if (reason == 16){
        this.owner.blocked = true;
        CashewnutApplication.showBottomToast(FingerprintAuthenticator.context, FingerprintAuthenticator.context.getString(R.string.Fingerprint_error));
        this.owner.handler.sendEmptyMessageDelayed(1000, 100L);
      }else if (reason == 12){
        Logger.log("onFinished() : Authentification Fail for identify.");
        this.owner.blocked = true;
        this.owner.handler.sendEmptyMessageDelayed(1000, 100L);
        String guide = this.owner.spassFingerprint.getGuideForPoorQuality();
        Toast.makeText(FingerprintAuthenticator.context, guide, Toast.LENGTH_SHORT).show();
      }else{
        Logger.log("onFinished() : Authentification Fail for identify");
        this.owner.blocked = true;
      }
      // Reasons 0, 100 and 4 leave blocked unchanged, so the indexes are cleared only for those
      // reasons and only if no earlier call set blocked.
      if(this.owner.blocked == false)
        this.owner.intendedFingerprintIndexes = null;
    }
    catch (IllegalStateException e) {
      Logger.log(e.getMessage());
      Toast.makeText(FingerprintAuthenticator.context, "Swipe over the center", Toast.LENGTH_SHORT).show();
      this.owner.handler.sendEmptyMessageDelayed(1000, 100L);
    }
  }

  @Override
  public final void onReady()
  {
    Logger.log("identify state is ready");
  }

  @Override
  public final void onStarted()
  {
    Logger.log("User touched fingerprint sensor");
  }
}
