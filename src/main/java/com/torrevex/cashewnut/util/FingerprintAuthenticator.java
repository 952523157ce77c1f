/*
 * Starts a fingerprint check on API 23 and later by one of two routes. On devices SsdkVendorCheck
 * reports as Samsung it uses the Spass SDK, and IdentifyListenerImpl handles the result. Elsewhere
 * it generates an AndroidKeyStore AES key named "cashewKey" that requires user authentication;
 * initCipher loads that key into an AES/CBC/PKCS7Padding cipher, which is wrapped in a
 * CryptoObject and passed to FingerprintManager with a FingerprintCallback. IdentifyListenerImpl
 * reads and writes the static context and the identifying, blocked and handler fields. Below API
 * 23, authenticate does nothing.
 */
package com.torrevex.cashewnut.util;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.torrevex.cashewnut.activities.FingerprintCallback;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public final class FingerprintAuthenticator
{
  /**
   * Static, so every instance and IdentifyListenerImpl share the context from the most recent
   * constructor call.
   */
  static Context context;
  private Cipher cipher;
  private Spass spass;
  SpassFingerprint spassFingerprint;
  private FingerprintManager.CryptoObject cryptoObject;
  private FingerprintManager fingerprintManager;
  Handler handler;
  private KeyguardManager keyguardManager;
  private KeyGenerator keyGenerator;
  private KeyStore keyStore;
  /**
   * True from just before startIdentify until onCompleted or a failed start; while it is true, a
   * further Spass authenticate call only logs.
   */
  boolean identifying = false;
  /**
   * Set by IdentifyListenerImpl on most onFinished outcomes; while it is false at the end of
   * onFinished, intendedFingerprintIndexes is cleared.
   */
  boolean blocked = false;
  /**
   * Passed to setIntendedFingerprintIndex before each Spass start when non-null, and reset to null
   * when a start throws.
   */
  ArrayList<Integer> intendedFingerprintIndexes = null;
  /**
   * One listener per authenticator, reused by every startIdentify, so results always update this
   * object's fields.
   */
  private SpassFingerprint.IdentifyListener identifyListener = new IdentifyListenerImpl(this);

  public FingerprintAuthenticator(Context context)
  {
    FingerprintAuthenticator.context = context;
  }

  /**
   * The argument replaces the handler only when it is a Handler; otherwise the previous handler,
   * initially null, stays. IdentifyListenerImpl sends message 1000 to it on several outcomes.
   */
  public final void authenticate(Object handler)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if(SsdkVendorCheck.isSamsungDevice()) {
        if ((handler instanceof Handler)) {
          this.handler = ((Handler) handler);
        }
        // A new SpassFingerprint and Spass are created on every call, before the identifying
        // check. An initialize failure is only printed, and the code carries on.
        this.spassFingerprint = new SpassFingerprint(context);
        this.spass = new Spass();
        try {
          this.spass.initialize(context);
        } catch (SsdkUnsupportedException e) {
          e.printStackTrace();
        }
        // identifying is set before startIdentify so that the catch blocks can reset it when the
        // start throws.
        if (!(this.identifying)) {
          try {
            this.identifying = true;
            if (this.spassFingerprint != null) {
              if ((this.spassFingerprint != null) && (this.intendedFingerprintIndexes != null))
                this.spassFingerprint.setIntendedFingerprintIndex(this.intendedFingerprintIndexes);
              this.spassFingerprint.startIdentify(this.identifyListener);
            }
            if (this.intendedFingerprintIndexes != null) {
              Logger.log("Please identify finger to verify you with " + this.intendedFingerprintIndexes.toString() + " finger");
            } else
              Logger.log("Please identify finger to verify you");
          } catch (SpassInvalidStateException spassInvalidStateException) {
            this.identifying = false;
            this.intendedFingerprintIndexes = null;
            // Only an exception whose getType() is 1 is logged; other types reset the state
            // silently.
            if (spassInvalidStateException.getType() == 1)
              Logger.log("Exception: " + spassInvalidStateException.getMessage());
          } catch (IllegalStateException illegalStateException) {
            this.identifying = false;
            this.intendedFingerprintIndexes = null;
            Logger.log("Exception: " + illegalStateException);
          }
        } else {
          Logger.log("The previous request is remained. Please finished or cancel first");
        }
      }else{
        this.keyguardManager = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
        this.fingerprintManager = ((FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE));
        // The permission and enrollment checks only show toasts and do not end the flow; of the
        // three checks, only an insecure keyguard stops it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)!= PackageManager.PERMISSION_GRANTED){
          Toast.makeText(context,"Please enable the fingerprint permission", Toast.LENGTH_LONG).show();
        }
        if (!this.fingerprintManager.hasEnrolledFingerprints()) {
          Toast.makeText(context,"No fingerprint configured. Please register at least one fingerprint in your device's Settings"
                  ,Toast.LENGTH_LONG).show();
        }
        if (!this.keyguardManager.isKeyguardSecure()){
          Toast.makeText(context,"Please enable lockscreen security in your device's Settings",Toast.LENGTH_LONG).show();
        }else{
          try {
            // never taken; keeps the outer handlers compilable
            if (false) {
              throw (CipherException) null;
            }
            if (false) {
              throw (NoSuchAlgorithmException) null;
            }
            if (false) {
              throw (NoSuchProviderException) null;
            }
            try {
              this.keyStore = KeyStore.getInstance("AndroidKeyStore");
              this.keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
              this.keyStore.load(null);
              // The block mode and padding match the transformation initCipher requests, and
              // setUserAuthenticationRequired makes the key usable only after the user
              // authenticates.
              KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder("cashewKey", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                      .setBlockModes(new String[]{"CBC"})
                      .setUserAuthenticationRequired(true)
                      .setEncryptionPaddings(new String[]{"PKCS7Padding"})
                      .build();
              this.keyGenerator.init(keySpec);
              this.keyGenerator.generateKey();
            }catch (Exception e) {
              // Any failure while creating the key returns here, before initCipher, so no
              // authentication starts.
              e.printStackTrace();
              return;
            }
          }catch (CipherException e) {
            e.printStackTrace();
          }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          }catch (NoSuchProviderException e) {
            e.printStackTrace();
          }
          // initCipher returns false when the key was permanently invalidated, and then nothing
          // starts; its other failures throw a RuntimeException out of authenticate.
          if (initCipher()) {
            this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);
            FingerprintCallback fingerprintCallback = new FingerprintCallback(context);
            // The signal is stored on the callback and the same object is passed to authenticate,
            // so cancelling it through the callback stops this scan.
            fingerprintCallback.cancellationSignal = new CancellationSignal();
            if (ActivityCompat.checkSelfPermission(fingerprintCallback.context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED){
              this.fingerprintManager.authenticate(this.cryptoObject, fingerprintCallback.cancellationSignal, 0, fingerprintCallback, null);
            }
          }
        }
      }
    }
  }

  /**
   * Uses keyStore, which only the key-store route of authenticate sets, so that route must run
   * first on this instance. KeyPermanentlyInvalidatedException is a subclass of
   * InvalidKeyException, so its catch must stay before the multi-catch. It gives false, while any
   * other key or load failure is rethrown.
   */
  public final boolean initCipher(){
    boolean isInitialised = false;
    try {
      this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    }catch (NoSuchAlgorithmException | NoSuchPaddingException e){
      throw new RuntimeException("Failed to get Cipher", e);
    }
    try {
      this.keyStore.load(null);
      SecretKey secretKey = (SecretKey)this.keyStore.getKey("cashewKey", null);
      this.cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      isInitialised = true;
    }
    catch (KeyPermanentlyInvalidatedException e){
      isInitialised = false;
    }catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
            | NoSuchAlgorithmException | InvalidKeyException e){
      throw new RuntimeException("Failed to init Cipher", e);
    }
    return isInitialised;
  }
  /**
   * A checked exception with no members; this class never constructs one.
   */
  private final class CipherException extends Exception
  {
  }
}
