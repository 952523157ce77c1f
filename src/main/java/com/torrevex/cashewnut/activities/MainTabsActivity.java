/*
 * The app's main screen: a three-page ViewPager bound to a TabLayout, plus a navigation drawer
 * whose header shows the current user's name, account id and avatar. onCreate builds the views,
 * loads the current user and account, then starts background work: scheduled messages, sync, a
 * background service, and the login and version-check tasks. It also registers for five EventBus
 * events, which onEvent handles. Drawer choices open other activities with request codes, and
 * their results are passed on to every fragment. Leaving with the back key takes a second press
 * while backPressedOnce is still set.
 */
package com.torrevex.cashewnut.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.SinchService;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.contacts.ui.SingleContactSearch;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.account.ChatsFragment;
import com.torrevex.cashewnut.account.ContactsFragment;
import com.torrevex.cashewnut.fragments.PeopleFragment;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;
import com.torrevex.cashewnut.util.PermissionHelper;

import java.io.File;
import java.util.List;

import net.torrevex.aqua.life.R;

public class MainTabsActivity extends CashewnutActivity implements NavigationView.OnNavigationItemSelectedListener,EventBus.Listener {
    TextView nameView, statusView;
    ImageView avatarView;
    LinearLayout headerLayout;
    TelephonyManager telephonyManager;
    String deviceId;
    /**
     * Prepended straight to exception messages with no separator, so log lines read like
     * "MainTabsActivity<message>".
     */
    private static String logTag = "MainTabsActivity";
    private UserProfile currentUser;
    private Account currentAccount;
    /**
     * The same object as this, kept so that dialogs, preferences and toasts can be given a Context
     * by name.
     */
    private final Context currentContext = this;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;

    /**
     * Builds the file path as the profile-pictures directory plus username plus ".jpg". When the
     * file exists, the cached bitmap is used if there is one; otherwise the file is decoded,
     * cropped to a 100x100 thumbnail and rounded. The new bitmap is not put into the cache here.
     * Any exception is logged and whatever bMap holds at that moment, possibly null, is returned.
     */
    private Bitmap loadAvatarBitmap(String username){
        Bitmap bMap = null;
        String fileName = MediaUtils.getDirectory(AppConfig.profilePicsFolder)+username+".jpg";
            try{
                File f = new File (fileName);
                // Only an existing file is read; a missing file leaves bMap null so the
                // letter-avatar fallback below is used.
                if(fileName!=null && !fileName.equals("") && f.exists()){
                    bMap =  CashewnutApplication.getCachedBitmap(username);
                    if (bMap == null) {
                        Bitmap bMapScaled = BitmapFactory.decodeFile(fileName);
                        // extractThumbnail scales and centre-crops, so a 400x300 picture becomes
                        // 100x100 with its left and right edges trimmed.
                        bMapScaled = ThumbnailUtils.extractThumbnail(bMapScaled,100,100);
                        ImageLoader imageLoader = new ImageLoader();
                        bMapScaled = imageLoader.roundBitmap(bMapScaled);
                        bMap = bMapScaled;
                    }
                }
                else bMap = null;

                // An empty user name makes substring throw; the catch then logs the error and the
                // method returns null.
                if (bMap == null) {
                    // first letter of the name, upper-cased
                    String initial = currentUser.name.substring(0,1).toUpperCase();
                    // build a letter avatar
                    bMap = BitmapRotator.createAvatar(com.a.a.a_2.a().b(initial, android.graphics.Color.GRAY),100,100);
                }
            }catch(Exception e){
                Logger.log(logTag+e.getMessage());
            }
         return bMap;
    }

    /**
     * Filled once in onCreate with the default display's width and height.
     */
    private Point screenSize = new Point();

    @Override
    public final void onEvent(final int event, final Object... args){
        if (event == EventBus.NAME_UPDATED) {
            // The name comes from args[0] and is shown only when it is a String and a user is
            // loaded. The avatar is rebuilt from the account id, not from the new name.
            if (args[0] instanceof String){
                if(currentUser!=null){
                    nameView.setText((String) args[0]);
                    avatarView.setImageBitmap(loadAvatarBitmap(currentAccount.cashewId));
                }
            }
        } else if ( event == EventBus.FINISH_REQUESTED){
            runOnUiThread(new FinishRunnable(this));
        } else if ( event == EventBus.UI_UPDATE_REQUESTED){
            postOnUiThread();
        } else if ( event == EventBus.DISCONNECT_REQUESTED){
            // The disconnect runs on a new thread, and only when the network is available;
            // otherwise the request is ignored.
            if (CashewnutApplication.isNetworkAvailable()) {
                Thread closeThread = new Thread(new DisconnectRunnable(MainTabsActivity.this));
                closeThread.start();
            }
        } else if ( event == EventBus.NETWORK_STATUS_CHANGED) {
            // The connected or disconnected snackbar is shown only while this activity is the
            // active one.
            if (getActiveActivity().getClass().equals(MainTabsActivity.class)) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (args[0] instanceof Boolean) {
                    if ((Boolean) args[0]) {
                        CashewnutActivity.showSnackbar(getString(R.string.network_snack_connected), drawer);
                    } else {
                        CashewnutActivity.showSnackbar(getString(R.string.network_snack_disconnected), drawer);
                    }
                }
            }
        }
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // The request codes 105 to 108 come back through onActivityResult, which passes them on to
        // the fragments; suggestions is opened without asking for a result.
        int id = item.getItemId();
        if (id == R.id.searchcontact) {
            Intent intent = new Intent(MainTabsActivity.this, SingleContactSearch.class);
            startActivityForResult(intent, 107);
        } else if (id == R.id.suggestions) {
            startActivity(new Intent(MainTabsActivity.this, SuggestionsActivity.class));
        } else if (id == R.id.invitefriends) {
            Intent intent = new Intent(MainTabsActivity.this, InviteFriendsActivity.class);
            startActivityForResult(intent, 108);
        } else if (id == R.id.settings) {
            Intent intent = new Intent(MainTabsActivity.this, MainSettingsActivity.class);
            startActivityForResult(intent, 105);
        } else if (id == R.id.aboutus) {
            Intent intent = new Intent(MainTabsActivity.this, AboutUs.class);
            startActivityForResult(intent, 106);
        } else if (id == R.id.logout) {
            // Logout records settings and cancels notifications before opening LauncherActivity,
            // then finishes so that back cannot return here.
            ensureSettingsRecord();
            CashewnutApplication.cancelNotifications();
            startActivity(new Intent(MainTabsActivity.this, LauncherActivity.class));
            finish();
        }
        // The drawer closes for every item, including ids not matched above, and returning true
        // marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> frgList = fm.getFragments();
        for (Fragment f:
             frgList) {
            f.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Scans all running services (Integer.MAX_VALUE removes the limit) for one whose class name
     * matches exactly.
     */
    private boolean isHeartBeatServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.torrevex.cashewnut.connection.amqp.CashewHeartBeat".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it exit or arm the
        // exit.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            CashewnutActivity.showSnackbar(getString(R.string.tap_back_to_exit), drawer);

            // The runnable posted here runs after 4 * 1000 = 4000 ms; a second press before
            // backPressedOnce is cleared exits through super.onBackPressed.
            new Handler().postDelayed(new ResetScrollFlagRunnable(MainTabsActivity.this), 4 * 1000);
        }
    }

    /**
     * Set from the "ISACTIVATE" preference in onCreate, and only when the network is available.
     */
    boolean isActivated=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Display display = getWindowManager().getDefaultDisplay();
        // Before API 13, display.getSize is not available, so the older getWidth and getHeight
        // calls are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenSize.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(screenSize);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CashewnutApplication.ledEnabled = true;

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        // The order of adding fixes the tab indices: 0 chats, 1 people, 2 contacts, matching the
        // icons set below.
        adapter.addFragment(new ChatsFragment());
        adapter.addFragment(new PeopleFragment());
        adapter.addFragment(new ContactsFragment());
        viewPager.setAdapter(adapter);
        // A limit of 3 with three pages keeps every fragment alive, so all of them stay in the
        // list that onActivityResult walks.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new TabTitleListener(this));
        // AccountManager must be initialised before getCurrentUser, and currentUser and
        // currentAccount are dereferenced later without null checks.
        AccountManager.initialize();
        currentUser = AccountManager.getCurrentUser();
        currentAccount = AccountStore.getInstance().getAccount();

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        boolean result = true;
        // The check runs only above API 22. Without phone-state permission, permissions are
        // requested and result is false, so getDeviceId is skipped and deviceId stays null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
        PermissionHelper permissionHelper = new PermissionHelper(this, this);
        if (!permissionHelper.hasPhoneStatePermission()) {
            permissionHelper.requestRequiredPermissions();
            result = false;
        }
        }
        if(result) {
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        // Tabs are created from the adapter's pages, so getTabAt(0) to getTabAt(2) exist only
        // because three fragments were added above.
        tabLayout.setupWithViewPager(viewPager);

        int[] imageResId = {
                R.drawable.ic_action_message,
                R.drawable.ic_people_white_24dp,
                R.drawable.ic_contacts_black_24dp
        };

        tabLayout.getTabAt(0).setIcon(imageResId[0]);
        tabLayout.getTabAt(1).setIcon(imageResId[1]);
        tabLayout.getTabAt(2).setIcon(imageResId[2]);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View hView =  navigationView.getHeaderView(0);
        headerLayout = (LinearLayout) hView.findViewById(R.id.mainLayout);
        nameView = (TextView) hView.findViewById(R.id.nameTextView);
        statusView = (TextView) hView.findViewById(R.id.textView);
        avatarView = (ImageView) hView.findViewById(R.id.imageView);
        // The account id serves both as the avatar file name and as the status line text.
        avatarView.setImageBitmap(loadAvatarBitmap(currentAccount.cashewId));
        headerLayout.setOnClickListener(new OpenReportListener(this));
        nameView.setText(currentUser.name);
        statusView.setText(currentAccount.cashewId);


        // The manager instance is created before messages are loaded and the scheduler and polling
        // start. Any failure is logged, and the rest of onCreate still runs.
        try{
            ScheduledMessageManager.getInstance();
            ScheduledMessageManager.loadScheduledMessages();
            ScheduledMessageManager.getInstance().startScheduler();
            ScheduledMessageManager.getInstance().startPolling();
        }catch (Exception e){
            Logger.log(logTag+e.getMessage());
        }

        // Sync starts only with a network connection. The stored activation flag then decides
        // whether the deactivate dialog is shown, with the stored comment or "" by default.
        if (CashewnutApplication.isNetworkAvailable()) {
            SyncManager.getInstance().startSync(true);
            try {
                SharedPreferences profilePref = currentContext.getSharedPreferences("ActivatePreferences",
                        MODE_PRIVATE);
                isActivated = profilePref.getBoolean("ISACTIVATE", false);
                String comment = profilePref.getString("ACTIVATE_COMMENT","");
                if (isActivated) {
                    showDeactivateDialog(currentContext,comment);
                }
            } catch (Exception e)
            {
                Logger.log(logTag+e.getMessage());
            }
        }

        // The client is started only when a binder is already present and its service reports the
        // client as not started.
        if (sinchBinder!=null){
            if(!SinchService.isClientStarted(sinchBinder.service))
                sinchBinder.startClient(username);
        }

        try {
            // The service is started through the application context when the named service is not
            // found among the running ones.
            if(!isHeartBeatServiceRunning()){
                Intent intent = new Intent(CashewnutApplication.appContext, com.torrevex.cashewnut.connection.amqp.CashewService.class);
                CashewnutApplication.appContext.startService(intent);
            }

        }catch (Exception e){Logger.log(logTag+e.getMessage());}

        // These five registrations match the five branches in onEvent.
        EventBus.getInstance().register(this, EventBus.NAME_UPDATED);   //self user name updated
        EventBus.getInstance().register(this, EventBus.NETWORK_STATUS_CHANGED);   //mobile network status
        EventBus.getInstance().register(this, EventBus.FINISH_REQUESTED);
        EventBus.getInstance().register(this, EventBus.UI_UPDATE_REQUESTED);
        EventBus.getInstance().register(this, EventBus.DISCONNECT_REQUESTED);

        CashewnutApplication.applyLanguageSetting();
        // warn when storage is low
        try{
            // With under 20 MB free, a warning toast is shown; failures are only logged.
            long remaining = BitmapRotator.getFreeStorageMb();
            if(remaining < 20)
            CashewnutApplication.showLongCenterToast(currentContext,"Storage space running out. Some functions may not work.");
        }catch (Exception e){
            Logger.log(logTag+e.getMessage());
        }

        // log in and check the version in the background
        try {
            if (CashewnutApplication.checkNetworkConnected()) {
                // Login with the stored username and password and the version check run in
                // parallel on the thread pool, only when a connection is reported.
                new CashewnutActivity.LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new String[]{currentUser.username, currentUser.password});
                new CashewnutActivity.VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e){
            Logger.log(logTag+e.getMessage());
        }

        // request app rating from users
        int count = getAppLaunchCount();
        // Each launch below 25 saves count + 1; from 25 on, the count is no longer saved, so the
        // dialog appears on every launch. For example, a stored 24 is saved as 25, and the next
        // launch shows the dialog.
        if (count >= 25) {
            new AlertDialog.Builder(currentContext)
                    .setTitle(R.string.rate_this_app)
                    .setMessage(R.string.rta_dialog_message)
                    .setPositiveButton(R.string.rate_now, new OpenMarketListener(currentContext))
                    .setNegativeButton(R.string.remind_me_later, new ErrorDialogListener())
                    .show();
        } else {
            saveAppLaunchCount(count + 1);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Marks this instance as the active activity each time it comes to the foreground.
        activeInstance=this;
    }

    /**
     * Set by the first back press, and read by onBackPressed to decide whether to exit.
     */
    boolean backPressedOnce = false;
}
