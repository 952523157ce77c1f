/*
 * Holds process-wide state for the app. onCreate sets static references to itself and its context,
 * builds two byte-sized bitmap caches and applies the saved language. The static helpers (toasts,
 * badge, network check, locale, typefaces) read appContext or application, so they work only after
 * onCreate has run. Most of them wrap their work in try/catch and log failures through Logger
 * instead of throwing. showMessageNotification ties the parts together: it refreshes the badge,
 * may send an auto response, picks a target activity by what is in front, and replaces the
 * previous notification by id.
 */
package com.torrevex.cashewnut;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.data.store.MessageHistoryStore;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.MessageHistoryEntry;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.CallLogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import me.leolin.shortcutbadger.ShortcutBadger;
import net.torrevex.aqua.life.R;

@SuppressLint("NewApi")
public class CashewnutApplication extends Application
{



    /**
     * Set in onCreate and read by every static helper that needs a Context; it is null until then.
     */
    public static Context appContext = null;
    public static Application application = null;
    private ImageLoader backgroundTasks = null;
    public static boolean notificationsEnabled = true;
    /**
     * The manager is fetched in onCreate or lazily in showMessageNotification. notificationId
     * keeps the id of the last posted message notification so the next one can cancel it.
     */
    public static NotificationManager notificationManager = null;
    public static Notification lastNotification = null;
    public static int notificationId = 0;
    public static boolean soundEnabled = false;
    private static String connectivityHost = "google.com";
    public static boolean vibrateEnabled = true;
    public static boolean debugMode = false;
    public static int unreadTotal = 0;
    public static boolean ledEnabled = false;
    /**
     * Process-wide boolean toggled by setFlag and clearFlag and read by isFlagSet; it starts false
     * in each new process.
     */
    private static boolean flagSet = false;
    private static boolean initialized = false;
    public static final String TAG = CashewnutApplication.class.getSimpleName();
    public static boolean lowMemory = false;
    public static String logPrefix = "CashewnutApplication";
    private static CashewnutApplication instance;
    public static String languageCode;
    /**
     * Both caches are built in onCreate and sized in bytes, not entries: imageCache gets an eighth
     * of the memory class, and bitmapCache gets a fixed 1 MiB.
     */
    public static LruCache<String, Bitmap> imageCache;
    public static LruCache<String, Bitmap> bitmapCache;
    /**
     * Returns null both when the key is absent and when the lookup throws, for example if
     * bitmapCache has not been built yet. A hit also marks the entry as most recently used.
     */
    @SuppressLint("NewApi")
    public static Bitmap getCachedBitmap(String key) {
        Bitmap res = null;
        try {
            res = bitmapCache.get(key);
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
        return res;
    }
    /**
     * Returns the instance stored in onCreate, or null before that.
     */
    public static  synchronized CashewnutApplication getInstance() {
        return instance;
    }
    /**
     * Enlarges the text to 18sp only when the toast still exposes its default layout, whose first
     * child is taken to be the message TextView.
     */
    public static void showCenterToast(Context context,String message) {
        Toast toast=Toast.makeText(context,message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0,30);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        if (toastLayout != null) { // text toasts have no view from Android 11 (target 30) on
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(18);
        }
        toast.show();
    }
    /**
     * Inserts only when nothing is cached under the key, so an existing bitmap is never replaced.
     * Once the total bytes pass 1 MiB, the least recently used entries are evicted.
     */
    @SuppressLint("NewApi")
    public static void cacheBitmap(String key, Bitmap value) {
        try {
            if (getCachedBitmap(key)==null) {
                bitmapCache.put(key, value);
            }
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }
    public static void showBottomToast(Context context,String message) {
        Toast toast=Toast.makeText(context,message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,30);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        // With the default layout present, the toast gets a transparent background and
        // fingerprint_red text at 15sp; Context.getColor needs API 23 or later.
        if (toastLayout != null) {
        toastLayout.setBackgroundColor(Color.TRANSPARENT);
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextColor(context.getColor(R.color.fingerprint_red));
        toastTV.setTextSize(15);
        }
        toast.show();
    }
    @SuppressLint("NewApi")
    public static void removeCachedBitmap(String key) {
        try {
            if (getCachedBitmap(key)!=null) {
                bitmapCache.remove(key);
            }
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }

    /** A bitmap cache whose size counts the bitmaps' bytes, up to maxBytes. */
    private static LruCache<String, Bitmap> byteCountedCache(int maxBytes) {
        // sizeOf turns maxBytes into a byte budget: a 100x100 ARGB_8888 bitmap counts as 40000
        // toward it rather than as one entry.
        return new LruCache<String, Bitmap>(maxBytes) {
            protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
        };
    }
    /**
     * Same result as checkNetworkConnected.
     */
    public static boolean isNetworkAvailable() {
        return checkNetworkConnected();
    }

    public static void showToast(Context context,String message) {
        Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongCenterToast(Context context,String message) {
        Toast toast=Toast.makeText(context,message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0,30);
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        if (toastLayout != null) { // text toasts have no view from Android 11 (target 30) on
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(18);
        }
        toast.show();
    }
    /**
     * Shows the unread count that CallStore reports for the given id, or removes the badge when
     * the count is zero or less, or when the id is null or empty.
     */
    public static void updateBadge(String from) {
        try {
            if (from!=null && !from.equals("")) {
                int numMessages=CallStore.getInstance().getUnreadCount(from);
                if (numMessages>0) {
                    ShortcutBadger.applyCount(appContext, numMessages);
                }
                else {
                    ShortcutBadger.removeCount(appContext);
                }
            }
            else {
                ShortcutBadger.removeCount(appContext);
            }
        }

        catch (Exception e) {
            Logger.log(logPrefix + e.getMessage());
        }
    }
    public static boolean checkNetworkConnected() {
        // Starts at true, so any exception (for example appContext still null) reports the network
        // as available.
        boolean res=true;
        try {
            ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Tries the active network first, where "connected or connecting" or "available" is
            // enough. It then falls back to the mobile and Wi-Fi entries. Example: no active
            // network but Wi-Fi connecting gives true; all three null or idle gives false.
            if (info == null || !(info.isConnectedOrConnecting() || info.isAvailable())) {
                info   = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info == null || !info.isConnectedOrConnecting()) {
                    info   = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (info == null || !info.isConnectedOrConnecting()) {
                        res=false;
                    }
                    else res=true;
                }
                else res=true;
            }
            else {
                res=true;
            }

        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
        return res;
    }
    /**
     * cancelAll removes every notification this app has posted, not only the last message
     * notification.
     */
    public static void cancelNotifications() {
        try {
            if (notificationManager!=null)
                notificationManager.cancelAll();
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }
    /**
     * Sends the configured auto response to `to` only when autoResponseEnabled is positive, and
     * skips it when the same text already went to that recipient since today's midnight. The
     * sender is always the default account, because proxy starts empty.
     */
    public static void sendAutoResponse(String to) {
        String proxy="";
        OutgoingRequest vpnRequest = new OutgoingRequest();
        HashMap<String,String> emptyMap = new HashMap<String,String>();


        try {
            if (proxy.trim().equals("")) {
                Account defAccount = AccountStore.getInstance().getDefaultAccount();
                proxy=defAccount.cashewId;
            }

            AppSettings aSettings = NotificationSettingsRepository.getSettings();

            if (aSettings!=null && aSettings.autoResponseEnabled > 0) {
                // look for an auto response already sent to this recipient today
                boolean exists=false;

                // Scans history for entries to this recipient. exists records that one was seen,
                // so the row is updated rather than inserted. An entry stamped after today's
                // midnight with the same text ends the call without sending. A same-day entry with
                // other text stops the scan and sends. Older entries let the scan go on.
                List<MessageHistoryEntry> mHistory = MessageHistoryStore.getInstance().getMessageHistory();

                for (int i=0;i<mHistory.size();i++) {
                    String h_to = mHistory.get(i).to;
                    String h_message = mHistory.get(i).message;
                    long h_timestamp=mHistory.get(i).timestamp;
                    Date h_lastDate = new Date(h_timestamp);

                    if (h_to.equals(to)) {
                        exists=true;
                        Calendar prevCal = Calendar.getInstance();
                        prevCal.setTimeInMillis(h_timestamp);
                        Date prevCalDate = prevCal.getTime();
                        // Midnight is built by zeroing the hour, minute and second of the current
                        // time; the milliseconds keep their current value.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(System.currentTimeMillis());
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        Date today = cal.getTime();
                        // Example: if the entry is from 09:15 today, compareTo is positive; an
                        // entry from 23:50 yesterday gives a negative value and does not block
                        // sending.
                        if (prevCalDate.compareTo(today) > 0) {
                            if (h_message.equals(aSettings.autoResponseMessage)) return;
                            break;
                        }
                    }
                }
                // Request fields are strings. Priority and expiry are copied as text, any positive
                // restriction becomes "3", and zero or negative values pass through as their own
                // text.
                vpnRequest.priority=""+aSettings.priority;
                vpnRequest.expiryTime=""+aSettings.expiryMinutes;
                if (aSettings.restriction > 0)
                    vpnRequest.restriction="3";
                else
                    vpnRequest.restriction=""+aSettings.restriction;
                vpnRequest.ackRequest=""+aSettings.acknowledgement;
                // The body sent carries a fixed label prefix, while the history stores only the
                // bare message, which is what the same-day check compares against.
                FullMessage newMessage = OutboundManager.getInstance().buildMessage(proxy, to, "  ", "Auto Response Message: " + aSettings.autoResponseMessage.toString(), emptyMap, vpnRequest);
                newMessage.messageType=FullMessage.TYPE_AUTO_RESPONSE;
                OutboundManager.getInstance().sendMessage(newMessage);
                // Keeps a single history row per recipient when one was found, with the new time
                // and text.
                if (exists) {
                    MessageHistoryStore.getInstance().updateMessageHistory(to, System.currentTimeMillis(),aSettings.autoResponseMessage.toString());
                }
                else {
                    MessageHistoryStore.getInstance().insertMessageHistory(to, System.currentTimeMillis(),aSettings.autoResponseMessage.toString());
                }
            }
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }
    /**
     * Compares lang, ignoring case, with the localized names for Chinese and French from string
     * resources; any other value falls back to English. It then sets the JVM default and updates
     * the application resources' configuration in place.
     */
    public static void setLocale(String lang) {
        try {
            Locale myLocale;
            if (lang.equalsIgnoreCase(application.getString(R.string.chinese))) {
                myLocale = new Locale("zh");
            }
            else if (lang.equalsIgnoreCase(application.getString(R.string.french))) {
                myLocale = new Locale("fr");
            }
            else myLocale = new Locale("en");
            Locale.setDefault(myLocale);
            Resources res = application.getResources();
            Configuration conf = res.getConfiguration();
            DisplayMetrics dm = res.getDisplayMetrics();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }
    public static boolean isFlagSet() {
        return flagSet;
    }
    public static void setFlag() {
        flagSet=true;
    }
    public static void clearFlag() {
        flagSet=false;
    }
    /**
     * Creates a new Typeface from the asset on every call; nothing is cached here.
     */
    public static Typeface getRegularTypeface() {
        return Typeface.createFromAsset(appContext.getAssets(),"Roboto-Regular.ttf");
    }
    public static Typeface getBoldTypeface() {
        return Typeface.createFromAsset(appContext.getAssets(),"Roboto-Bold.ttf");
    }
    /**
     * Applies the stored language only when settings exist and name a non-empty language;
     * otherwise the current locale is left as it is.
     */
    public static void applyLanguageSetting() {
        try {
            AppSettings aSettings = NotificationSettingsRepository.getSettings();
            if (aSettings!=null && !aSettings.language.equals("")) {
                setLocale(aSettings.language);
            }
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }
    /**
     * Builds and posts one notification for an incoming message, and falls back to this instance
     * when the static application reference is unset.
     */
    public final void showMessageNotification(FullMessage theEvent) {
        if (application == null) {
            application = this;
        }
        try {
            if (notificationManager==null) {
                notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The condition always holds, so the badge is refreshed from the default account's
            // unread count on every incoming message.
            if ("".trim().equals("")) {
                Account defAccount = AccountStore.getInstance().getDefaultAccount();
                CashewnutApplication.updateBadge(defAccount.cashewId);
            }

            MessageHeader theMessage=theEvent.header;

            // For any type other than TYPE_SINGLE, an auto response is attempted, addressed to the
            // group id when one is present and otherwise to the sender.
            if (theMessage.type!=FullMessage.TYPE_SINGLE) {
                if (theMessage.groupId!=null && !theMessage.groupId.equals("")) {
                    sendAutoResponse(theMessage.groupId);
                }
                else {
                    sendAutoResponse(theMessage.sender);
                }
            }
            boolean foreground=false;
            ActivityManager am = (ActivityManager) application.getSystemService(ACTIVITY_SERVICE);
            // Get the info on the currently running activity
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            // foreground becomes true only when the top activity belongs to this package and is
            // not LauncherActivity.
            ComponentName componentInfo = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
            // Check if an activity of this app other than the launcher is in front
            if (componentInfo != null && componentInfo.getPackageName().equals(application.getPackageName())
                && !componentInfo.getClassName().equals("com.torrevex.cashewnut.LauncherActivity"))
                foreground=true;
            Intent intent;
            // If the app is not in front, the launcher is opened. If it is in front and a
            // CashewnutActivity is active, the conversation is opened with CLEAR_TOP, which
            // removes activities above an existing instance. Otherwise the main tabs are opened.
            if (!foreground) intent = new Intent(application, LauncherActivity.class);
            else {
                if (CashewnutActivity.activeInstance!=null) {
                    intent = new Intent(application,ConversationViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    // The "to" extra is the first recipient's member id. When recipients is null,
                    // toList stays empty, get(0) throws, and the outer catch logs it, so no
                    // notification is posted.
                    Vector<String> toList = new Vector<String>();
                    Vector<ChatEntry> contacts = theEvent.recipients;
                    if (contacts!=null) toList.add(contacts.elementAt(0).memberId);
                    intent.putExtra("from",theMessage.sender);
                    intent.putExtra("to",toList.get(0));
                    intent.putExtra("type", theMessage.type);
                    if (theMessage.groupId!=null && !theMessage.groupId.equals("")) {
                        intent.putExtra("threadId", theMessage.groupId);
                    }
                    else {
                        // Without a group id, the thread id is derived from the sender and the
                        // recipient list.
                        intent.putExtra("threadId", CallLogBuilder.buildThreadId(theMessage.sender, toList));
                    }
                    intent.putExtra("groupId",theMessage.groupId);
                }
                else {
                    intent = new Intent(application, MainTabsActivity.class);
                }

            }
            // Removes the previous message notification, so at most one from this method stays
            // visible.
            notificationManager.cancel(notificationId);

            // The new id is the low 32 bits of the current time and may be negative. It also
            // serves as the PendingIntent request code, so each notification keeps its own extras
            // under FLAG_UPDATE_CURRENT.
            notificationId = (int)System.currentTimeMillis();
            PendingIntent resultPendingIntent = PendingIntent.getActivity(application,notificationId,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String fromContact="";
            String subject="";
            // VARIANT_2 hides the sender and shows the app name and a generic text instead.
            if (AppConfig.variant==AppConfig.VARIANT_2) {
                fromContact=CashewnutApplication.appContext.getString(R.string.app_name);
                subject=CashewnutApplication.appContext.getString(R.string.app_receive_message);
            }
            else {
                fromContact=theMessage.sender;
                // Replaces the raw sender id with the contact name when the name is non-empty. If
                // getContact returns null, the dereference throws and the outer catch skips the
                // notification.
                Contact senderContact = ContactStore.getInstance().getContact(theMessage.sender);
                if (!senderContact.name.equals("")) {
                    fromContact=senderContact.name;
                }
                subject=CashewnutApplication.appContext.getString(R.string.app_message_from)+" "+fromContact;
            }

            // The collapsed view shows the generic "received" text; the expanded BigTextStyle
            // shows the subject.
            Notification notification  = new NotificationCompat.Builder(application)
                    .setSmallIcon(R.drawable.ic_stat_cashew_logo)
                    .setContentTitle(fromContact)
                    .setContentText(CashewnutApplication.appContext.getString(R.string.app_receive_message))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subject))
                    .setContentIntent(resultPendingIntent).build();
            lastNotification=notification;
            // Auto-cancel dismisses the notification when the user taps it.
            lastNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            AppSettings aSettings = NotificationSettingsRepository.getSettings();
            // Mode 1 adds the default sound, 2 the default vibration and 3 both; null settings or
            // any other mode add neither.
            if (aSettings!=null && aSettings.notificationMode==1) {
                lastNotification.defaults |= Notification.DEFAULT_SOUND;
            }
            else if (aSettings!=null && aSettings.notificationMode==2) {
                lastNotification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            else if (aSettings!=null && aSettings.notificationMode==3) {
                lastNotification.defaults |= Notification.DEFAULT_SOUND;
                lastNotification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            notificationManager.notify(notificationId,lastNotification);
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { // this method will be called on configuration change.
        // Pushes the new configuration into the base context's resources before the superclass
        // call.
        getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate() {
        // The statics are assigned first because the helpers called later in this method read
        // application and appContext.
        super.onCreate();
        application = this;
        appContext = getApplicationContext();
        instance = this;
        Logger.disableLogging();
        if (notificationManager==null)  {
            notificationManager= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Get max. available memory, which is dependent on device config
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Example: with a memory class of 64 MB, cacheSize is 1024*1024*64/8 = 8388608 bytes (8
        // MiB). The int product stays below overflow for memory classes up to 2047.
        final int memClass = activityManager.getMemoryClass();

        // Use 1/8th of the available memory as memory cache
        final int cacheSize = 1024 * 1024 * memClass / 8;

        // Initialise a cache, using the calculated size. Both caches count bitmaps by their bytes.
        imageCache = byteCountedCache(cacheSize);
        bitmapCache = byteCountedCache(1024 * 1024);
        // Records the system default language before any saved language is applied below.
        languageCode = Locale.getDefault().getLanguage(); //determine application global
        //locale language code
        try {
            // Same steps as applyLanguageSetting: the saved language is applied only when settings
            // exist and it is non-empty.
            AppSettings aSettings = NotificationSettingsRepository.getSettings();
            if (aSettings!=null && !aSettings.language.equals("")) {
                setLocale(aSettings.language);
            }
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
        backgroundTasks = new ImageLoader();
        try {
            // The requests have no target attached; any exception here is logged and does not stop
            // startup.
            Picasso.with(getApplicationContext()).load(R.drawable.ic_user);
            Picasso.with(getApplicationContext()).load(R.drawable.ic_group);
            Picasso.with(appContext).load(R.drawable.documentaudio);
            Picasso.with(appContext).load(R.drawable.documentpicture);
            Picasso.with(appContext).load(R.drawable.documentvideo);
            Picasso.with(appContext).load(R.drawable.documentpdf);
            Picasso.with(appContext).load(R.drawable.documentdoc);
            Picasso.with(appContext).load(R.drawable.documenthtml);
            Picasso.with(appContext).load(R.drawable.documentexcel);
            Picasso.with(appContext).load(R.drawable.documentppt);
            Picasso.with(appContext).load(R.drawable.documenttxt);
            Picasso.with(appContext).load(R.drawable.ic_file);
        }
        catch (Exception e) {
            Logger.log(logPrefix+e.getMessage());
        }
    }
}
