/*
 * Base activity for the app's screens: it records the time of the user's last interaction, binds
 * the call service and starts its client, and keeps shared helpers for preferences, dialogs, call
 * logging and call notifications. Nearly every lifecycle, input and view override stamps
 * lastInteractionTime before delegating. checkInactivity compares that stamp with a threshold and
 * either restarts through LauncherActivity at once or sets launchPending, which onResume acts on.
 * Static state such as activeInstance and appContext is set in onCreate and shared by all
 * instances, so the static helpers need some subclass to have been created first. Inner AsyncTasks
 * check the store version, verify a password and register the Firebase token.
 */
package com.torrevex.cashewnut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torrevex.cashewnut.account.LinkSentFragment;
import com.torrevex.cashewnut.audiocall.CallScreenActivity;
import com.torrevex.cashewnut.connection.amqp.CashewService;
import com.torrevex.cashewnut.connection.amqp.UploadProgress;
import com.torrevex.cashewnut.contacts.db.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.model.ContactRequest;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.network.api.AccountApi;
import com.torrevex.cashewnut.network.api.HttpClient;
import com.torrevex.cashewnut.util.ByteUtil;
import com.torrevex.cashewnut.util.CallLogBuilder;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.videocall.VideoCallScreenActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.pass.Spass;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import net.torrevex.aqua.life.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CashewnutActivity extends AppCompatActivity implements ServiceConnection, SinchService.ClientErrorCallback {

    /**
     * Set in onCreate to the most recently created activity; onDestroy does not reset it.
     * getActiveActivity, restartApp, showDeactivateDialog and recordCall all read it.
     */
    public static CashewnutActivity activeInstance;
    /**
     * Stamped by each interaction and lifecycle override below; checkInactivity measures idle time
     * from it.
     */
    public static long lastInteractionTime;
    /**
     * Set by checkInactivity when no activity is resumed; onResume restarts when it finds it true,
     * and restartApp clears it.
     */
    public static boolean launchPending=false;
    /**
     * Holds the last created activity rather than the application context; the static preference
     * helpers read it, so they fail until some onCreate has run.
     */
    public static Context appContext;
    private static boolean unusedFlag=false;
    public static String TAG = CashewnutActivity.class.getSimpleName();
    /**
     * While true, checkInactivity does nothing; restartApp sets it so a restart cannot fire again.
     */
    public static boolean inCall=false;
    /**
     * Mirror of the stored group feature preference, loaded in onCreate and updated by
     * setGroupFeatureStatus.
     */
    public static boolean groupFeatureEnabled=false;
    /**
     * Null until onServiceConnected, and set back to null when the service disconnects.
     */
    public SinchService.LocalBinder sinchBinder;
    /**
     * Filled from the stored account's cashewId in onCreate; while it is empty, connectSinch
     * starts no client.
     */
    public String username = "";
    public boolean ready = false;
    public UserProfile userProfile = null;
   protected static String[] placeholders={"","","","","","","","","","","","","","",""};
    /**
     * A new dispatcher replaces this in every onCreate.
     */
    public static FirebaseJobDispatcher jobScheduler=null;
    String versionName;
    /**
     * Token read in onCreate; FirebaseTokenTask saves this field's value once the server accepts
     * it.
     */
    String firebaseToken=null;
    public static FirebaseAnalytics analytics;
    /**
     * Looked up at the end of onCreate; until then showCallNotification and cancelNotification do
     * nothing.
     */
    private NotificationManager notificationManager = null;
    /**
     * One builder per activity, reused by each showCallNotification call, so later calls overwrite
     * the earlier text and intent.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

    /**
     * Stores the count in its own preference file under the same key; apply writes in the
     * background, so a read right after still sees the new value from memory.
     */
    public static void saveAppLaunchCount(int i)
    {
        SharedPreferences launchCountSharedPreferences=appContext.getSharedPreferences("AppLaunchCount",Context.MODE_PRIVATE);
        SharedPreferences.Editor launchCountEditor=launchCountSharedPreferences.edit();
        launchCountEditor.putInt("AppLaunchCount",i);
        launchCountEditor.apply();
    }



    /**
     * Returns 0 when no count has been saved yet.
     */
    public static int getAppLaunchCount()
    {
        SharedPreferences launchCountSharedPreferences=appContext.getSharedPreferences("AppLaunchCount",Context.MODE_PRIVATE);
        return launchCountSharedPreferences.getInt("AppLaunchCount",0);
    }

    /**
     * Restarts only when not in a call and idle longer than the threshold. For example, with a
     * threshold of 300000 ms and the last interaction 400000 ms ago, it restarts at once if the
     * app flag is set (onResume sets it and onPause clears it); otherwise it leaves launchPending
     * for the next onResume.
     */
    public static void checkInactivity(long inactivityForRestart) {
        if (!inCall) {
            // Strict comparison: idle time exactly equal to the threshold does not count.
            if (System.currentTimeMillis() - lastInteractionTime > inactivityForRestart) {
                if (CashewnutApplication.isFlagSet()) {
                    restartApp();
                } else {
                    launchPending = true;
                }
            }
        }
    }

    /**
     * Builds the reactivation dialog, with appName placed before the localized text. It reads
     * strings and listener targets from the active activity, so if no activity is active the
     * exception is logged and no dialog appears.
     */
    public static void showDeactivateDialog(Context context, String appName) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.deactivate_device);
            dialog.setTitle(context.getString(R.string.activate_device_title));
            // Only the two buttons close the dialog; a touch outside does not.
            dialog.setCanceledOnTouchOutside(false);
            Activity activeInstance = CashewnutActivity.getActiveActivity();
            AccountManager.init();
            final UserProfile userProfile = AccountManager.getUserProfile();
            NotificationSettingsRepository repository = new NotificationSettingsRepository();
            AppSettings settings_new = repository.getSettings();
            final EditText et_password = (EditText) dialog.findViewById(R.id.et_password);
            TextView activateDeviceText = (TextView) dialog.findViewById(R.id.activateDeviceText);
            activateDeviceText.setText(appName + activeInstance.getString(R.string.activate_device_text));
            Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonActivate);
            Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            dialog.show();
            // Activate hands the password field, stored profile, dialog and settings repository to
            // LoginPasswordClickListener; Cancel gives the dialog, settings and repository to
            // LogoutClickListener.
            dialogButton.setOnClickListener(new LoginPasswordClickListener(et_password, userProfile, dialog, context, activeInstance, settings_new, repository));
            cancelButton.setOnClickListener(new LogoutClickListener(dialog, settings_new, repository, activeInstance));
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
    }


    /**
     * Deletes only the direct children of the directory. A subdirectory that still holds files
     * stays, because File.delete fails on it, and each delete result is ignored. A path that is
     * not a directory does nothing.
     */
    public static void deleteDirectoryContents(String absolutePath)
    {
        File directory = new File(absolutePath);
        // Get all files in directory
        if(directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(directory, children[i]).delete();
            }
        }
    }

    /**
     * Shows a long snackbar anchored to the given view.
     */
    public static void showSnackbar(String message,View v)
    {
        Snackbar.make(v, message,  Snackbar.LENGTH_LONG).show();
    }
    /**
     * Compares only the first two dot-separated numbers. Traces: 2.3 against 2.4 gives true, 3.0
     * against 2.9 gives false, 2.3.9 against 2.3.10 gives false because the third part is ignored,
     * a version with one part gives false, and a non-numeric part is caught and gives false. Both
     * arguments must be non-null.
     */
    static boolean isVersionNewer(String oldVersion, String newVersion) {
        boolean versionNewer = true;
        try {
            String[] oldVersionArr = oldVersion.split("\\.");
            String[] newVersionArr = newVersion.split("\\.");
            if ((oldVersionArr.length >= 2) && (newVersionArr.length >= 2)) {
                if ( (Integer.parseInt(newVersionArr[0]) > Integer.parseInt(oldVersionArr[0])) || (Integer.parseInt(newVersionArr[0]) == Integer.parseInt(oldVersionArr[0]) && Integer.parseInt(newVersionArr[1]) > Integer.parseInt(oldVersionArr[1])) ) {
                    return versionNewer;
                } else {
                    return !versionNewer;
                }
            } else {
                return !versionNewer;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Equivalent to returning activeInstance directly; null when no activity has been created.
     */
    public static Activity getActiveActivity()
    {
        return (activeInstance != null) ? activeInstance : null;
    }


    /**
     * Requires an active activity. It sets inCall so checkInactivity stays quiet, clears the
     * pending flag and the app's notifications, and starts LauncherActivity carrying the current
     * activity's intent as EXTRA_INTENT.
     */
    public static void restartApp() {
        inCall = true;
        launchPending = false;
        CashewnutApplication.cancelNotifications();
        Activity instance = getActiveActivity();
        Intent restartApp = new Intent(instance, LauncherActivity.class);
        restartApp.putExtra(Intent.EXTRA_INTENT, instance.getIntent());
        instance.startActivity(restartApp);
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public static void setTipsStatus(boolean status)
    {
        SharedPreferences tipsSharedPreferences=appContext.getSharedPreferences("TipsStatus",Context.MODE_PRIVATE);
        SharedPreferences.Editor tipsEditor=tipsSharedPreferences.edit();
        tipsEditor.putBoolean("TipsStatus",status);
        tipsEditor.commit();
    }

    /**
     * Same pattern as setTipsStatus, but the file and key are both groupCheckIn.
     */
    public static void setGroupCheckInStatus(boolean status)
    {
        SharedPreferences tipsSharedPreferences=appContext.getSharedPreferences("groupCheckIn",Context.MODE_PRIVATE);
        SharedPreferences.Editor tipsEditor=tipsSharedPreferences.edit();
        tipsEditor.putBoolean("groupCheckIn",status);
        tipsEditor.commit();
    }

    /**
     * False until setTipsStatus has stored a value.
     */
    public static boolean getTipsStatus()
    {
        SharedPreferences tipsSharedPreferences=appContext.getSharedPreferences("TipsStatus",Context.MODE_PRIVATE);
        return tipsSharedPreferences.getBoolean("TipsStatus", false);
    }

    /**
     * Acts as a three-state step. With no record it saves defaults with rememberPassword 1. If
     * rememberPassword is 1 it saves 0. Otherwise it returns without saving. So the first call
     * creates the record, the second flips it to 0, and later calls change nothing.
     */
    public static void ensureSettingsRecord() {
        try {
            NotificationSettingsRepository notificationSettingsRepository=new NotificationSettingsRepository();
            AppSettings settings = notificationSettingsRepository.getSettings();
            //new record
            if (settings == null) {
                settings = new AppSettings();
                settings.id = -1;
                settings.ledSetting = -1;
                settings.previewSetting = -1;
                settings.vibrateSetting = -1;
                settings.soundSetting = -1;
                settings.groupSetting = -1;
                settings.ringtoneUri = "";
                settings.ringtone = "";
                settings.priority = -1;
                settings.rememberPassword = 1;
                settings.lockScreenSetting = -1;
                settings.customSound="";
            } else if (settings.rememberPassword == 1) {
                settings.rememberPassword = 0;
            } else {
                return;
            }
            notificationSettingsRepository.saveSettings(settings);
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
    }


    /**
     * Sets only true; nothing in this class clears it.
     */
    public static void setDbReload()
    {
        SharedPreferences dbSharedPreferences=appContext.getSharedPreferences("DBReload",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=dbSharedPreferences.edit();
        editor.putBoolean("DBReload",true);
        editor.commit();
    }

    /**
     * Must run after sinchBinder is set, as onServiceConnected does. It starts the client for
     * username only when the name is non-empty and no client is running yet.
     */
    protected void connectSinch() {
        if (!(username == null || username.equals(""))) {
            if (!SinchService.isClientStarted(sinchBinder.getService())) {
                sinchBinder.startClient(username);
            }
        }
    }

    protected final void handleDeepLink(Intent intent) {
        String appLinkAction = intent.getAction();
        String appLinkData = null;
        String key = "";

        if (Intent.ACTION_VIEW.equals(appLinkAction)) {
            Uri appLinkUri = intent.getData();
            appLinkData = appLinkUri.getQueryParameter("username");
            String query = appLinkUri.getEncodedQuery();
            String[] params = query == null ? new String[0] : query.split("&");
            for (String s : params) {
                // Any parameter whose name starts with key matches, and a later match overwrites
                // an earlier one.
                if (s.startsWith("key")) {
                    key = s.substring(s.indexOf("=") + 1);
                }
            }
            if(appLinkData!=null && !appLinkData.equals(""))
            {
                if (key == null || key.equals("")) {
                    CashewnutApplication.showCenterToast(appContext, getString(R.string.please_click_on_correct_link));
                } else {
                    // With a stored email, the link must match it and the fragment gets FROMLOGIN;
                    // with no stored profile, the fragment opens without that flag.
                    if (userProfile != null && userProfile.email != null) {
                        if(userProfile.email.equals(appLinkData))
                        {
                            LinkSentFragment linkSentFragment = new LinkSentFragment();
                            FragmentTransaction linkSentTransaction = getSupportFragmentManager().beginTransaction();
                            Bundle linkSentBundle = new Bundle();
                            linkSentBundle.putString("EMAIL", appLinkData);
                            linkSentBundle.putString("KEY", key);
                            linkSentBundle.putBoolean("FROMLOGIN", true);
                            linkSentFragment.setArguments(linkSentBundle);
                            linkSentTransaction.replace(android.R.id.content, linkSentFragment);
                            linkSentTransaction.addToBackStack(null);
                            // commitAllowingStateLoss lets the swap happen even after the activity
                            // has saved its state, for example when the link arrives while the
                            // activity is in the background.
                            linkSentTransaction.commitAllowingStateLoss();
                        }else
                        {
                            showMessage(getString(R.string.email_doesnot_match));
                        }
                    } else {
                        LinkSentFragment linkSentFragment = new LinkSentFragment();
                        FragmentTransaction linkSentTransaction = getSupportFragmentManager().beginTransaction();
                        Bundle linkSentBundle = new Bundle();
                        linkSentBundle.putString("EMAIL", appLinkData);
                        linkSentBundle.putString("KEY", key);
                        linkSentFragment.setArguments(linkSentBundle);
                        linkSentTransaction.replace(android.R.id.content, linkSentFragment);
                        linkSentTransaction.addToBackStack(null);
                        linkSentTransaction.commitAllowingStateLoss();
                    }
                }
            }else
            {
                CashewnutApplication.showCenterToast(appContext, getString(R.string.please_click_on_correct_link));
            }
        }
    }

    /**
     * No-op hook, like the three below; subclasses override them to react to events, message
     * status, upload progress and contact requests.
     */
    public void handleEvent(Object data, final int event) {
    }

    public void updateMessageStatus(MessageHeader message, int state) {
    }

    public void updateUploadProgress(UploadProgress progress, int type) {
    }

    public void onContactRequest(ContactRequest request, int type) {
    }

    /**
     * Does nothing when the network is down. Otherwise it stores the request locally first and
     * queues it with OutboundManager under the returned row id only when that id is non-negative.
     * Exceptions are logged and no toast appears.
     */
    public final void sendContactRequest(ContactRequest contactRequest) {
        int rowId;
        if (CashewnutApplication.checkNetworkConnected()) {
            try {
                // Called only for its side effect; the returned instance is not kept.
                ContactMessageMapper.getInstance();
                rowId = (int) ContactMessageMapper.insertMessage(contactRequest);
                if (rowId >= 0) {
                    OutboundManager outboundManager = OutboundManager.getInstance();
                    outboundManager.saveContact(contactRequest, rowId);
                    CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.req_sent));
                }
            } catch (Exception e) {
                Logger.log(TAG + e.getMessage());
            }
        }
    }


    @Override
    public final void onClientError(SinchError e) {
        // Shows the client error text in a long toast.
        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a call log entry: the content is a localized label plus the given duration text, the
     * sender is the remote user and the thread comes from CallLogBuilder. It stores the entry only
     * when no stored one is found, then notifies listeners and posts CALL_LOG_ADDED.
     */
    public final void recordCall(Call call, String time, String callType) {
        MessageHeader message = new MessageHeader();
        CallStore callStore = CallStore.getInstance();
        Vector<String> users = new Vector();
        Vector<ChatEntry> chatEntries = new Vector();
        ChatEntry chatEntry = new ChatEntry();
        CallNotifier notifier = CallNotifier.getInstance();
        int rowId = -1;
        message.type = FullMessage.TYPE_CALL;
        if (call.getDetails().isVideoOffered() == true) {
            message.content = getString(R.string.video_call_time) + time;
        } else {
            message.content = getString(R.string.voice_call_time) + time;
        }
        message.setTimestamp(System.currentTimeMillis());
        message.sender = call.getRemoteUserId();
        users.add(username);
        // callType is matched case-insensitively against the localized outgoing labels, so callers
        // must pass those same strings; the two outgoing labels give action 6 and anything else
        // gives 7.
        if (callType.equalsIgnoreCase(getString(R.string.outgoing_voice_call)) || callType.equalsIgnoreCase(getString(R.string.outgoing_video_call))) {
            message.action = 6;
        } else {
            message.action = 7;
        }
        message.threadId = message.recipientList = CallLogBuilder.build(call.getRemoteUserId(), users);
        // message.id has not been assigned in this method, so the lookup uses MessageHeader's
        // initial id.
        MessageHeader dbMessage = callStore.getCall(message.id, false);
        if (dbMessage == null || dbMessage.id < 0) {
            rowId = (int) callStore.insertCall(message);
        }
        // A row id of 0, or the -1 left when no insert happened, notifies nothing.
        if (rowId > 0) {
            chatEntry.messageId = rowId;
            chatEntry.memberId = username;
            chatEntry.status = FullMessage.STATUS_DEFAULT;
            chatEntries.add(chatEntry);
            notifier.notifyMessages(chatEntries, rowId);
        }
        // The posted message carries -1 as its id when nothing was inserted.
        message.id = rowId;
        if (activeInstance != null) {
            // The event is posted only while some activity instance exists.
            EventBus.getInstance().post(EventBus.CALL_LOG_ADDED, new Object[]{message});
        }
    }

    /**
     * Tapping the notification reopens the video or voice call screen; CLEAR_TOP with SINGLE_TOP
     * reuses an existing screen instead of stacking a new one. Ongoing keeps it from being swiped
     * away, and id 1 is the one cancelNotification removes.
     */
    public final void showCallNotification(String label, String peer, boolean video) {
        PendingIntent intent;
        if (video) {
            intent = PendingIntent.getActivity(this, 0, new Intent(this, VideoCallScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getActivity(this, 0, new Intent(this, CallScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        }
        notificationBuilder
                .setTicker(label)
                .setContentText(peer)
                .setSmallIcon(R.drawable.ic_stat_cashew_logo)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent)
                .setOngoing(true);
        if (notificationManager != null) {
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * onCreate and onResume read this flag to set or clear FLAG_SECURE, so a change shows at the
     * next resume.
     */
    public final void setContentPreferences(boolean contentPreferences) {
        SharedPreferences contentPreferencesSharedPreferences = getSharedPreferences("ContentPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor contentEditor = contentPreferencesSharedPreferences.edit();
        contentEditor.putBoolean("ContentPreferences", contentPreferences);
        contentEditor.commit();
    }

    /**
     * Stamps the interaction time, as do the other view overrides, so building views counts as
     * activity.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        lastInteractionTime = System.currentTimeMillis();
        super.addContentView(view, params);
    }


    /**
     * Removes the call notification posted under id 1.
     */
    public final void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
    }


    /**
     * The dialog is cancelable and its button has a null listener, so pressing the button only
     * dismisses it.
     */
    protected final void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(true)
                .setPositiveButton("", null).show();
    }

    public final void setFingerprintStatus(boolean value)
    {
        SharedPreferences fingerPrintStatusSharedPreferences=getSharedPreferences("FingerPrintStatus",Context.MODE_PRIVATE);
        SharedPreferences.Editor fingerPrintEditor=fingerPrintStatusSharedPreferences.edit();
        fingerPrintEditor.putBoolean("FingerPrintStatus", value);
        fingerPrintEditor.commit();
    }

    /**
     * Updates the static mirror before the synchronous commit, so readers of groupFeatureEnabled
     * see the value at once.
     */
    public final void setGroupFeatureStatus(boolean value)
    {
        SharedPreferences groupFeatureSharedPreferences=getSharedPreferences("groupFeatureStatus",Context.MODE_PRIVATE);
        SharedPreferences.Editor groupStatusEditor=groupFeatureSharedPreferences.edit();
        groupStatusEditor.putBoolean("groupFeatureStatus",value);
        groupFeatureEnabled=value;
        groupStatusEditor.commit();
    }

    /**
     * False until setContentPreferences stores a value; the two getters below also default to
     * false.
     */
    public final boolean isContentEnabled()
    {
        SharedPreferences contentPreferencesSharedPreferences=getSharedPreferences("ContentPreferences", Context.MODE_PRIVATE);
        return contentPreferencesSharedPreferences.getBoolean("ContentPreferences",false);
    }

    public final boolean isFingerprintEnabled()
    {
        SharedPreferences fingerPrintStatusSharedPreferences=getSharedPreferences("FingerPrintStatus",Context.MODE_PRIVATE);
        return fingerPrintStatusSharedPreferences.getBoolean("FingerPrintStatus",false);
    }

    public final boolean isGroupFeatureEnabled()
    {
        SharedPreferences groupFeatureSharedPreferences=getSharedPreferences("groupFeatureStatus",Context.MODE_PRIVATE);
        return groupFeatureSharedPreferences.getBoolean("groupFeatureStatus",false);
    }


    @Override
    public void closeOptionsMenu() {
        lastInteractionTime = System.currentTimeMillis();
        super.closeOptionsMenu();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        lastInteractionTime = System.currentTimeMillis();
        return super.dispatchGenericMotionEvent(ev);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        lastInteractionTime = System.currentTimeMillis();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        lastInteractionTime = System.currentTimeMillis();
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        lastInteractionTime = System.currentTimeMillis();
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Any exception thrown while the view tree handles the touch is logged, and the event is
     * reported as not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            lastInteractionTime = System.currentTimeMillis();
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        lastInteractionTime = System.currentTimeMillis();
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * getMenuInflater itself is not overridden, so only callers that use this method refresh the
     * timestamp.
     */
    public final MenuInflater getTimedMenuInflater()
    {
        lastInteractionTime = System.currentTimeMillis();
        return super.getMenuInflater();
    }

    /**
     * Shows the password prompt using the app's regular typeface. Cancel goes to
     * DismissActionClickListener and OK passes the field and stored profile to
     * SubmitTextClickListener; any failure is logged without a dialog.
     */
    public final void showPasswordDialog()
    {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.enter_password);
            dialog.setTitle(getString(R.string.login_enter_password));
            EditText passwordEditText = (EditText) dialog.findViewById(R.id.password);
            dialog.findViewById(R.id.password_text);
            passwordEditText.setTypeface(CashewnutApplication.getRegularTypeface());
            Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            Button cancelButton=(Button)dialog.findViewById(R.id.dialogButtonCancel);

            AccountManager.init();
            final UserProfile userProfile=AccountManager.getUserProfile();
            cancelButton.setOnClickListener(new DismissActionClickListener(this, dialog));
            dialog.show();
            dialogButton.setOnClickListener(new SubmitTextClickListener(this,passwordEditText, userProfile, dialog));
        }catch (Exception e)
        {
            Logger.log(TAG+e.getMessage());
        }
    }

    /**
     * Even reading the action bar counts as an interaction.
     */
    @Override
    public ActionBar getSupportActionBar() {
        lastInteractionTime = System.currentTimeMillis();
        return super.getSupportActionBar();
    }

    /**
     * A missing permission only triggers a toast; the checks still run. On M and later, a detected
     * sensor gives true. On Spass-capable devices the Spass result then replaces it, so a device
     * with a sensor can still return false; if Spass throws, the earlier result stays.
     */
    protected final boolean checkFingerprintAvailable() {
        boolean hasFingerPrintSupport=false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(appContext, "Please enable the fingerprint permission", Toast.LENGTH_LONG).show();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            FingerprintManager fingerManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerManager != null) {
                if (fingerManager.isHardwareDetected() == true) {
                    hasFingerPrintSupport = true;
                }
            }
        }

        if (SsdkVendorCheck.isSamsungDevice()) {
            Spass spass = new Spass();

            try {
                spass.initialize(appContext);
                hasFingerPrintSupport = spass.isFeatureEnabled(0);
                Logger.log("samsung fingerPrint"+hasFingerPrintSupport);
            } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
                // keep the result of the hardware check above
            }
        }

        return hasFingerPrintSupport;
    }

    @Override
    public void invalidateOptionsMenu() {
        lastInteractionTime = System.currentTimeMillis();
        super.invalidateOptionsMenu();
    }

    /**
     * Runs ClearUserDataRunnable on the UI thread, so it may be called from any thread.
     */
    public final void postOnUiThread()
    {
        runOnUiThread(new ClearUserDataRunnable(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        lastInteractionTime = System.currentTimeMillis();
        // The language setting is applied again before the superclass handles the new
        // configuration.
        CashewnutApplication.applyLanguageSetting();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the shared statics first, since the helpers called later read appContext. It then sends
     * the Firebase token once, schedules the background job, applies FLAG_SECURE, relaxes
     * StrictMode, binds the call service and loads the account. If loading the account throws,
     * username stays empty, so no call client starts.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        appContext = this;
        firebaseToken = FirebaseInstanceId.getInstance().getToken();
        Logger.log("New Firebase token received");
        try {
            // The token is sent only while no accepted token is stored and the network is
            // available, so after one success later launches skip it.
            if (appContext.getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE).getString("FirebaseToken", null) == null
                    && CashewnutApplication.isNetworkAvailable()) {
                // Runs on the thread pool, so it does not wait behind other AsyncTasks on the
                // serial executor.
                new CashewnutActivity.FirebaseTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{firebaseToken});
            }
        } catch (Exception e) {
            Logger.log("Exception in firebase instance is" + e.getMessage());
        }
        groupFeatureEnabled=isGroupFeatureEnabled();
        com.firebase.jobdispatcher.GooglePlayDriver googlePlayDriver = new com.firebase.jobdispatcher.GooglePlayDriver(appContext);
        // A new dispatcher and job are built on every onCreate.
        jobScheduler = new FirebaseJobDispatcher(googlePlayDriver);
        Logger.log("scheduler builder");

        // schedule the recurring CashewService job
        com.firebase.jobdispatcher.Job.Builder builder = jobScheduler.newJobBuilder();
        builder.setService(CashewService.class);
        builder.setTag("");
        builder.j=true;
        // The job may run between 5 and 40 seconds after scheduling.
        builder.setTrigger(Trigger.executionWindow(5, 40));
        // Failed runs are retried with growing delays.
        builder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        builder.setLifetime(1);
        builder.setConstraints(2);
        com.firebase.jobdispatcher.Job job=builder.build();

        jobScheduler.schedule(job);



        if(isContentEnabled())
        {
            // FLAG_SECURE blocks screenshots and hides the window content in the recent apps list.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        lastInteractionTime = System.currentTimeMillis();
        activeInstance = this;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            // permitAll turns off StrictMode checks on this thread, so disk and network calls on
            // the main thread are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        CashewnutApplication.applyLanguageSetting();
        Intent intent = new Intent(this, SinchService.class);
        // Binds through the application context; onDestroy unbinds through the same context with
        // this same connection.
        boolean _ret = getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
        try {
            AccountManager.init();
            userProfile = AccountManager.getUserProfile();
            AccountStore accountStore = AccountStore.getInstance();
            Account account = accountStore.getAccount();
            username = account.cashewId;
            CashewnutApplication.updateBadge(username);
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            Logger.log(TAG + e.getMessage());
        }
        // Fetched only when not already set on this instance.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        }
    }

    @Override
    protected void onDestroy() {
        lastInteractionTime = System.currentTimeMillis();
        // Pairs with the bindService call in onCreate; unbinding a connection that was never bound
        // throws.
        getApplicationContext().unbindService(this);
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        lastInteractionTime = System.currentTimeMillis();
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onPause() {
        lastInteractionTime = System.currentTimeMillis();
        super.onPause();
        // Clearing the flag after pausing makes checkInactivity defer restarts to launchPending
        // instead of restarting at once.
        CashewnutApplication.clearFlag();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        lastInteractionTime = System.currentTimeMillis();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        lastInteractionTime = System.currentTimeMillis();
        super.onPostResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        lastInteractionTime = System.currentTimeMillis();
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies the content preference on each resume, so turning it off clears FLAG_SECURE. When
     * memory is not low, it marks the app active and carries out a restart left pending by
     * checkInactivity.
     */
    @Override
    protected void onResume()
    {
        lastInteractionTime = System.currentTimeMillis();
        super.onResume();
        if(isContentEnabled())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (!CashewnutApplication.lowMemory) {
            CashewnutApplication.setFlag();
            if (launchPending) {
                restartApp();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        lastInteractionTime = System.currentTimeMillis();
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onServiceConnected(ComponentName compName, IBinder service) {
        // Reacts only to the call service: it keeps the binder and starts the client for the
        // current user.
        if (SinchService.class.getName().equals(compName.getClassName())) {
            sinchBinder = (SinchService.LocalBinder) service;
            connectSinch();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName compName) {
        if (SinchService.class.getName().equals(compName.getClassName())) {
            sinchBinder = null;
        }
    }

    @Override
    public void onStop() {
        lastInteractionTime = System.currentTimeMillis();
        super.onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        lastInteractionTime = System.currentTimeMillis();
        super.onTitleChanged(title, color);
    }

    @Override
    public void openOptionsMenu() {
        lastInteractionTime = System.currentTimeMillis();
        super.openOptionsMenu();
    }

    @Override
    public void setContentView(int layoutResID) {
        lastInteractionTime = System.currentTimeMillis();
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        lastInteractionTime = System.currentTimeMillis();
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        lastInteractionTime = System.currentTimeMillis();
        super.setContentView(view, params);
    }

    /**
     * Stamps the time and then calls the framework setProgress rather than the support method it
     * overrides; the three overrides below do the same with their own framework methods.
     */
    @Override
    public void setSupportProgress(int progress) {
        lastInteractionTime = System.currentTimeMillis();
        super.setProgress(progress);
    }

    @Override
    public void setSupportProgressBarIndeterminate(boolean indeterminate) {
        lastInteractionTime = System.currentTimeMillis();
        super.setProgressBarIndeterminate(indeterminate);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        lastInteractionTime = System.currentTimeMillis();
        super.setProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void setSupportProgressBarVisibility(boolean visible) {
        lastInteractionTime = System.currentTimeMillis();
        super.setProgressBarVisibility(visible);
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        lastInteractionTime = System.currentTimeMillis();
        super.supportInvalidateOptionsMenu();
    }
    /**
     * With no network available it does nothing; otherwise it runs AmqpDisconnectRunnable on a new
     * thread so the caller is not blocked.
     */
    public final void startBackgroundSync()
    {
        if(CashewnutApplication.isNetworkAvailable()) {
            Runnable disconnectRunnable = new AmqpDisconnectRunnable(this);
            new Thread(disconnectRunnable).start();
        }
    }

    /**
     * Fetches the store listing page on a background thread, reads the version shown there and, if
     * it is newer by major or minor number, offers an update dialog.
     */
    public final class VersionCheckTask extends AsyncTask {

        protected final String fetchStoreVersion() {
            try {
                // The connection times out after 30 seconds; a fixed browser user agent and
                // referrer are sent with the request.
                Document doc = Jsoup.connect(AppConfig.storeUrl + getPackageName() + "").timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();
                // If the page has no such element, first() yields null, the call throws, and the
                // exception is logged with a null result.
                return doc.select("div[itemprop=softwareVersion]").first().ownText();
            } catch (Exception e) {
                Logger.log(TAG + e.getMessage());
                return null;
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return fetchStoreVersion();
        }

        @Override
        protected final void onPostExecute(Object output) {
            String playstore_version = (String) output;
            super.onPostExecute(playstore_version);
            if (playstore_version != null && !playstore_version.isEmpty()) {
                // Compares the installed versionName with the store version; a null or empty store
                // version skips the dialog but is still logged.
                if (isVersionNewer(versionName, playstore_version)) {
                    //Show dialog that requests the user to update app
                    String updateMessage = getString(R.string.update) + " " + playstore_version + " " + getString(R.string.update_message);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CashewnutActivity.this);
                    alertDialogBuilder.setTitle(R.string.new_update_avilable);
                    // The positive button hands off to UpdateClickListener; the negative button
                    // only closes the dialog.
                    alertDialogBuilder.setMessage(updateMessage).setCancelable(true).setPositiveButton(R.string.update, new UpdateClickListener(CashewnutActivity.this));
                    alertDialogBuilder.setNegativeButton(R.string.dlg_cancel, null);
                    alertDialogBuilder.show();
                }
            }
            Log.d("update", "Current version " + versionName + "playstore version " + playstore_version);
        }
    }

    /**
     * Takes the email and password as params[0] and params[1], posts the password to the
     * authenticate endpoint and acts on the status code returned. Its own username field shadows
     * the activity's, so the saved profile gets the email passed in, not the cashewId.
     */
    public final class LoginTask extends AsyncTask {
        String password="";
        String username="";

        @Override
        protected final void onPreExecute() {
        }

        protected final String login(String... param) {
            username=param[0]; // user name
            password=param[1]; // password
            try {
                HttpClient client = new HttpClient();
                String url = AppConfig.authApiBaseUrl +"/user/"+username+"/authenticate";
                // The password is the only form field; the user name travels in the URL path.
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair[]{new BasicNameValuePair("password", password)}));
                return client.post(url, nameValuePairs);
            } catch (Exception e) {
                if( e instanceof UnknownHostException){
                    CashewnutApplication.showCenterToast(getApplicationContext(),getString(R.string.no_interner_connection));
                }
                Logger.log(TAG + e.getMessage());
                return null;
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return login((String[])params);
        }

        @Override
        protected final void onPostExecute(Object output) {
            String login_status = (String)output;
            // A null or blank response, which is what a failed request returns, is ignored.
            if (login_status != null && !login_status.trim().equals("")) {
                try {
                    JSONObject responseStatus = new JSONObject(login_status);
                    if (responseStatus.has("status")) {
                        // Status 0 saves the email and password as the stored profile and turns
                        // vibration on; in debug mode it shows a confirmation toast once and
                        // leaves debug mode.
                        if (((Integer) responseStatus.get("status")).intValue() == 0) {
                            AccountManager.init();
                            UserProfile userProfile = new UserProfile();
                            userProfile.email = username;
                            userProfile.password = password;
                            AccountManager.saveUserProfile(userProfile);
                            CashewnutApplication.vibrateEnabled=true;
                            if(CashewnutApplication.debugMode) {
                                CashewnutApplication.showCenterToast(getApplicationContext(),getString(R.string.valid_password));
                                CashewnutApplication.debugMode=false;
                            }
                        }else if (((Integer) responseStatus.get("status")).intValue() == 20003) {
                            // A deactivated account: MainTabsActivity shows the dialog at each start until Activate clears the flag
                            SharedPreferences activatePref = getSharedPreferences("ActivatePreferences", MODE_PRIVATE);
                            String comment = responseStatus.optString("comments");
                            // The dialog appears only the first time the flag is set; the flag and
                            // the server comment are written again on every such response.
                            if (!activatePref.getBoolean("ISACTIVATE", false))
                                showDeactivateDialog(CashewnutActivity.this, comment);
                            activatePref.edit().putBoolean("ISACTIVATE", true).putString("ACTIVATE_COMMENT", comment).commit();
                        }else
                        {
                            // Any other status turns vibration off; only in debug mode does it
                            // show the error toast and ask for the password again.
                            if(CashewnutApplication.debugMode) {
                                CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.login_incorrect_password));
                                showPasswordDialog();
                            }
                            CashewnutApplication.vibrateEnabled=false;
                        }
                    }
                } catch (JSONException e) {
                    Logger.log(TAG + e.getMessage());
                }
            }
        }
    }

    /**
     * Registers the device token with the server while a profile with an email is stored, then
     * records the token locally once the server reports success.
     */
    private final class FirebaseTokenTask extends AsyncTask {

        FirebaseTokenTask() {
            super();
        }

        protected final String sendFirebaseToken(String... firebaseToken) {
            try {
                String tokenValue=firebaseToken[0];
                AccountManager.init();
                UserProfile userProfile = AccountManager.getUserProfile();
                // With no stored email it returns null, nothing is saved, and the next onCreate
                // tries again.
                if(userProfile!=null && userProfile.email!=null) {
                    String url = AppConfig.apiBaseUrl + "";
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("", "android"));
                    params.add(new BasicNameValuePair("mode", "playstore"));
                    params.add(new BasicNameValuePair("token", tokenValue));
                    AccountManager.init();
                    AccountStore accountStore=AccountStore.getInstance();
                    UserProfile userProfile_new=AccountManager.getUserProfile();
                    Account account=accountStore.getAccount();
                    AccountApi.init();
                    String authKey = AccountApi.getAuthKey();
                    String newAuthKey = "";
                    // auth_key is built only when email, password and cashewId are non-blank and
                    // an auth key exists; the four parts are joined in that order and encoded with
                    // ByteUtil, and otherwise the initial value is sent.
                    if (!userProfile_new.email.trim().equals("") && !userProfile_new.password.trim().equals("") && !account.cashewId.trim().equals("") && authKey != null) {
                        newAuthKey = userProfile_new.email + "" + userProfile_new.password + "" + account.cashewId + "" + authKey;
                        newAuthKey = ByteUtil.encode(newAuthKey.getBytes());
                    }
                    params.add(new BasicNameValuePair("auth_key", newAuthKey));
                    HttpClient client = new HttpClient();
                    String contentPrefResponse = client.send(url, params);
                    Logger.log("Response from server is"+contentPrefResponse);
                    return contentPrefResponse;
                }
            } catch (Exception e) {
                if( e instanceof UnknownHostException){
                    CashewnutApplication.showCenterToast(getApplicationContext(),getString(R.string.no_interner_connection));
                }
                Logger.log(TAG + e.getMessage());
                return null;
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return sendFirebaseToken((String[])params);
        }

        @Override
        protected final void onPostExecute(Object output) {
            String op = (String) output;
            // A null or empty response leaves nothing stored, so the token is sent again on a
            // later launch.
            if (op != null && !op.equals("")) {
                try {
                    JSONObject opObject = new JSONObject(op);
                    if (opObject.has("status")) {
                        int status = ((Integer) opObject.get("status")).intValue();
                        if (status == 0) {
                            SharedPreferences tokenSharedPreferences = appContext.getSharedPreferences("FirebaseToken", Context.MODE_PRIVATE);
                            SharedPreferences.Editor tokenEditor = tokenSharedPreferences.edit();
                            // firebaseToken here is the activity's field, because the parameter of
                            // that name belongs only to sendFirebaseToken.
                            tokenEditor.putString("FirebaseToken", firebaseToken);
                            tokenEditor.apply();
                        }
                    }
                } catch (JSONException e) {
                    Logger.log(TAG + e.getMessage());
                }
            }
        }

        @Override
        protected final void onPreExecute() {
        }
    }

}
