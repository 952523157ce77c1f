/*
 * Entry activity. It first reads an ACTION_SEND share intent into path, MIME type and text fields,
 * then routes by stored state. A saved profile with a password and name, plus a default account
 * id, leads either to a LoginFragment carrying the share fields and fingerprint flags or, when the
 * password is remembered, straight to the contact or main tabs. A profile with no account id also
 * gets the login fragment, and no profile shows GetStartedFragment. Fragments can take over Back,
 * and each onCreate and new intent goes to handleDeepLink.
 */
package com.torrevex.cashewnut;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.account.GetStartedFragment;
import com.torrevex.cashewnut.account.LoginFragment;
import com.torrevex.cashewnut.account.BackPressedListener;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.BitmapRotator;

import net.torrevex.aqua.life.R;

import java.io.File;
import java.io.IOException;

public class LauncherActivity extends CashewnutActivity {

    private static String TAG = "LauncherActivity";
    /**
     * Set by a fragment through setBackPressListener; while it is non-null, it receives every Back
     * press in place of the activity.
     */
    protected BackPressedListener backPressListener;
    /**
     * The share fields start empty, not null, and are passed on as extras or fragment arguments
     * even when no share arrived.
     */
    String sharedFilePath="";
    String sharedMimeType="";
    String sharedText="";
    UserProfile shareData=null;
    Account account=null;

    /**
     * Fills the share fields from the launching intent and handles only ACTION_SEND. It returns
     * true only when EXTRA_STREAM is present but its value is null, and false otherwise, including
     * after a caught exception.
     */
    private boolean parseShareIntent() {
        boolean error=true;
        Intent intent = getIntent();
        Bundle incomingBundle = intent.getExtras();
        String action = intent.getAction();
        String type = intent.getType();
        try {
            if (Intent.ACTION_SEND.equals(action)) {
                if (type != null) {
                    // Text is taken only for type text/plain and only when non-empty; a stream may
                    // also be present and is handled below.
                    if (type.equals("text/plain")) {
                        String sharedData = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (sharedData != null && sharedData.length()!=0) {
                            sharedText=sharedData;
                        }
                    }
                }
                if (incomingBundle != null && incomingBundle.containsKey(Intent.EXTRA_STREAM)) {
                    Parcelable mParcelable=intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (mParcelable==null) return true;

                    Uri mediaUri = null;
                    // A non-Uri parcelable is turned into a Uri from its string form and stored
                    // back, so the later casts of mParcelable hold.
                    if (!(mParcelable instanceof Uri)) {
                        mediaUri=Uri.parse(mParcelable.toString());
                        mParcelable=mediaUri;
                    }
                    else {
                        mediaUri =(Uri)incomingBundle.getParcelable(Intent.EXTRA_STREAM);
                    }
                    // A Uri without a scheme gives null here, and the equals call throws; the
                    // catch logs it and leaves sharedFilePath empty.
                    String scheme = mediaUri.getScheme();
                    sharedMimeType=getIntent().getType();
                    // For content Uris, the path is the DATA column of the first row. A provider
                    // without that column makes getColumnIndexOrThrow throw into the catch.
                    if (scheme.equals("content")) {
                        Cursor cursor = getContentResolver().query(mediaUri, null, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                            sharedFilePath=cursor.getString(idx);
                            cursor.close();
                        }
                    }
                    else if (scheme.equals("file")) {
                        if (mParcelable!=null && sharedMimeType!=null && sharedMimeType.startsWith("image/")) {
                            sharedFilePath=((Uri)mParcelable).getPath();
                            error=false;
                        }
                        else {
                            String filePath = BitmapRotator.getFilePath((Uri) mParcelable);
                            if (filePath!=null) {
                                if (filePath.startsWith("file:")) filePath = filePath.replace("file://", "");
                                if (sharedMimeType!=null && sharedMimeType.startsWith("video/")) {
                                    sharedFilePath=filePath;
                                    error=false;
                                }
                                else {
                                    sharedFilePath=filePath;
                                    error=false;
                                }
                            }
                        }
                        // The toast appears only in this file branch, when neither way produced a
                        // path.
                        if (error) Toast.makeText(this, "Unsupported content", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Other schemes query the image DATA column. A null cursor here throws
                        // into the outer catch.
                        Cursor cursor = getContentResolver().query(mediaUri,new String[] {
                                android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                        int column_index = cursor
                                .getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATA);
                        cursor.moveToFirst();
                        sharedFilePath = cursor.getString(column_index);
                    }
                    // A resolved path inside the app's own data directory is cleared, so later
                    // screens receive an empty path as if no file was shared.
                    if (sharedFilePath!=null && !sharedFilePath.equals("") && isInAppDataDir(sharedFilePath)) {
                        sharedFilePath="";
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.log(TAG+e.getMessage());
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. Example: with data
     * dir /d/app, "/d/app/files/x" matches through the "/d/app/" prefix, while "/d/app2/x" does
     * not, because the separator is appended.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        }
        catch (IOException e) {
            // A path that cannot be canonicalized counts as inside, so the caller clears it.
            return true;
        }
    }

    public final void setBackPressListener(BackPressedListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // A registered fragment listener takes the Back press; otherwise the default behaviour
        // runs.
        if (backPressListener != null) {
            backPressListener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reads the stored profile and default account before parsing the share, and logs any
            // failure; the routing below still runs with whatever was loaded.
            shareData= AccountManager.getInstance().getUserProfile();
            account = AccountStore.getInstance().getDefaultAccount();
            parseShareIntent();
        }
        catch (Exception e) {
            Logger.log(TAG+e.getMessage());
        }
        // A profile counts as saved only when both its password and name are non-null.
        if (shareData!=null && shareData.password!=null && shareData.name!=null) {
            AppSettings aSettings = NotificationSettingsRepository.getSettings();
            if (account.cashewId!=null && !account.cashewId.trim().equals("")) {
                // Null settings are treated the same as a password that is not remembered, so the
                // login fragment is shown.
                if (aSettings==null || aSettings.rememberPassword<=0) {
                    try {
                        LoginFragment frag = new LoginFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        Bundle args = new Bundle();
                        args.putString(getString(R.string.share_file_path), sharedFilePath);
                        args.putString(getString(R.string.share_mime_type), sharedMimeType);
                        args.putString(getString(R.string.share_text), sharedText);
                        // Fingerprint flags are added only on API 23 and later; on older versions
                        // the fragment receives no such arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean fingerprintSupported = checkFingerprintAvailable();
                            boolean fingerPrintEnabled=isFingerprintEnabled();
                            args.putBoolean("fingerPrintSupported",fingerprintSupported);
                            args.putBoolean("isFingerPrintEnabled",fingerPrintEnabled);
                        }
                        frag.setArguments(args);
                        transaction.replace(android.R.id.content, frag);
                        // commitAllowingStateLoss avoids an exception if state was already saved,
                        // at the cost that the replacement may be lost.
                        transaction.commitAllowingStateLoss();
                    }
                    catch (Exception e) {
                        Logger.log(TAG+e.getMessage());
                    }
                }
                else {
                    // && binds tighter than ||, so either a non-empty path or non-empty text
                    // routes to ContactTabsActivity.
                    if (sharedFilePath!=null && !sharedFilePath.equals("") || sharedText!=null && !sharedText.equals("")) {
                        Intent mIntent = new Intent(this, ContactTabsActivity.class);
                        mIntent.putExtra(getString(R.string.share_file_path), sharedFilePath);
                        mIntent.putExtra(getString(R.string.share_mime_type), sharedMimeType);
                        mIntent.putExtra(getString(R.string.share_text), sharedText);
                        startActivity(mIntent);
                        // finish removes this activity so Back from the tabs does not return to
                        // it.
                        finish();
                    }
                    else {
                        Intent mIntent = new Intent(this, MainTabsActivity.class);
                        mIntent.putExtra(getString(R.string.share_file_path), sharedFilePath);
                        mIntent.putExtra(getString(R.string.share_mime_type), sharedMimeType);
                        mIntent.putExtra(getString(R.string.share_text), sharedText);
                        startActivity(mIntent);
                        finish();
                    }
                }
            }
            else {
                // A profile without a default account id also goes to the login fragment, with the
                // same arguments as above.
                try {
                    LoginFragment frag = new LoginFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Bundle args = new Bundle();
                    args.putString(getString(R.string.share_file_path), sharedFilePath);
                    args.putString(getString(R.string.share_mime_type), sharedMimeType);
                    args.putString(getString(R.string.share_text), sharedText);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean fingerprintSupported = checkFingerprintAvailable();
                        boolean fingerPrintEnabled=isFingerprintEnabled();
                        args.putBoolean("fingerPrintSupported",fingerprintSupported);
                        args.putBoolean("isFingerPrintEnabled",fingerPrintEnabled);
                    }
                    frag.setArguments(args);
                    transaction.replace(android.R.id.content, frag);
                    transaction.commitAllowingStateLoss();
                }
                catch (Exception e) {
                    Logger.log(TAG+e.getMessage());
                }
            }
        }
        else {
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores it, and adding again would stack a second copy.
            if (savedInstanceState == null) {
                // Add the fragment on initial activity setup
                GetStartedFragment mainFragment = new GetStartedFragment();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(android.R.id.content, mainFragment)
                        .commit();
            }
        }
        // Runs on every path, including after finish has been called above.
        handleDeepLink(getIntent());
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as consumed, so the EXTRA_INTENT branch reports the Back key as handled.
        boolean eventConsumed = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the intent carries EXTRA_INTENT, Back stops scheduled-message polling and sends
            // the user to the home screen with an EXIT extra instead of closing normally.
            if (getIntent() != null &&
                    getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                ScheduledMessageManager.getInstance().stopPolling();
                Intent closeIntent = new Intent(Intent.ACTION_MAIN);
                closeIntent.addCategory(Intent.CATEGORY_HOME);
                closeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                closeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                closeIntent.putExtra("EXIT", true);
                startActivity(closeIntent);
            }
            else {
                eventConsumed = super.onKeyDown(keyCode, event);
            }
        }
        else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps the original intent, and only deep-link
        // handling runs for the new one; the share intent is not parsed again.
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }


}
