/*
 * Shows the list of conversation threads and keeps it up to date. LoadThreadsTask reads the
 * threads from CallStore off the UI thread and hands each one to runOnUi, which posts a
 * ConversationUpdateRunnable to the UI thread. updateThread either fills a new ConversationItem
 * into conversations and records its key in threadTimestamps, or replaces the row that is already
 * there. ConversationAdapter draws each item with one of four bind methods, chosen by the thread's
 * type. EventBus callbacks in onEvent send later changes through the same runOnUi path, and new
 * threads queue a background fetch of missing contact and group details through ContactSyncWorker
 * and the static pendingThreads queue.
 */
package com.torrevex.cashewnut.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.TipsActivity;
import com.torrevex.cashewnut.activities.list.ConversationItem;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.GroupProfileActivity;
import com.torrevex.cashewnut.activities.list.NewMessageActivity;
import com.torrevex.cashewnut.activities.list.ProfileActivity;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.protocol.MessageFormatter;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.AttachmentCleaner;
import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.connection.ContactQueue;
import com.torrevex.cashewnut.crypto.KeyProvider;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.ImageLoader;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.torrevex.aqua.life.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen UI that shows a listing of all on-going conversations with
 * activity.
 */
public final class ChatsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, EventBus.Listener {
    protected final static Integer ZERO = 0;
    static String LOG_TAG = "ChatsFragment";
    /**
     * Static, so every instance of this fragment shares one queue. ContactSyncWorker.enqueue adds
     * to its tail, and run takes entries from its head until it is empty.
     */
    protected static Vector<MessageHeader> pendingThreads = new Vector<MessageHeader>();
    LinearLayout progressLayout;
    RelativeLayout tipsLayout;
    TextView tipsMenu;
    SwipeRefreshLayout swipeRefresh;
    Long timestamp;
    protected Integer count = ZERO;
    Vector<Integer> selectedIds = new Vector<Integer>();
    /**
     * Backing list for ConversationAdapter. getCount and getView read it directly,
     * ThreadDateComparator orders it newest first, and positions from list clicks and context
     * menus index into it.
     */
    ArrayList<ConversationItem> conversations = new ArrayList<ConversationItem>();
    ConversationAdapter adapter = null;
    /**
     * Set in onCreateView from AccountStore. LoadThreadsTask is started only after that, because
     * its filtering and unread scans compare senders against this id.
     */
    String currentUserId = "";
    String currentUserName = "";
    String currentUserImage = "";
    ArrayList<ConversationItem> listItems = new ArrayList<ConversationItem>();
    /**
     * Set true at the start of onPostExecute's post-load work and back to false at its end.
     */
    boolean loaded = false;
    /**
     * Maps each listed thread id to the timestamp of its shown message. updateThread uses
     * membership in this map to choose between replacing a row and appending one, and hasThread
     * and onActivityResult test it the same way.
     */
    HashMap<String, Long> threadTimestamps = new HashMap<String, Long>();
    View rootView = null;
    SearchView searchView = null;
    Context context = null;
    /**
     * Created by updateThread the first time a new thread arrives while online, then reused.
     */
    ContactSyncWorker contactWorker = null;
    private FloatingActionButton fab;
    private boolean initialized = false;
    private ListView chatListView = null;
    private boolean searching = false;
    private boolean firstRun = true;

    /**
     * Asks before deleting. OK hands the fragment, the row position and groupId to
     * DeleteConversationListener, and No just closes the dialog. The delete-messages menu entry
     * passes an empty groupId, while delete-group passes the thread's group id.
     */
    private void confirmDelete(final int position, String groupId) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.ConversationFragment_confirm_message_delete);
        b.setCancelable(true);
        b.setMessage(R.string.ConversationFragment_are_you_sure_you_want_to_permanently_delete_this_message);
        b.setPositiveButton(R.string.ok, new DeleteConversationListener(this, position, groupId));
        b.setNegativeButton(R.string.no, null);
        b.show();
    }

    /**
     * Reads the thread key before the row is removed, so the key stays right after positions
     * shift. The UI removal is posted to the UI thread, and LoadItemsThread, which gets only the
     * key, runs on its own thread. A bad position gives an empty key from getSubjectAt, not an
     * exception here.
     */
    final void deleteConversation(int position) {
        try {
            String threadKey = getSubjectAt(position);
            getActivity().runOnUiThread(new RemoveItemRunnable(this, position, threadKey));
            new LoadItemsThread(this, threadKey).start();
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
    }

    /**
     * Checks the thread's sender, then each recipient row that CallNotifier returns for the
     * thread's row id, reading the id from cursor column 2. Each id goes through
     * fetchContactIfMissing, which queues only ids lacking a name or avatar. The cursor is closed
     * in finally even when a row fails.
     */
    private static void fetchThreadContacts(MessageHeader thread) {
        fetchContactIfMissing(thread.sender);
        Cursor cursor = CallNotifier.getInstance().getRecipientsCursor(thread.id);
        try {
            if (cursor.moveToFirst()) {
                do {
                    fetchContactIfMissing(cursor.getString(2));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                }
            }
        }
    }

    /**
     * True when the thread id already has a row, judged by the same key set that updateThread
     * keeps.
     */
    final boolean hasThread(String threadKey) {
        return this.threadTimestamps.containsKey(threadKey);
    }

    /**
     * Returns "" when position lies outside conversations, after logging the exception.
     */
    private String getSubjectAt(int position) {
        String threadKey = "";
        try {
            threadKey = this.conversations.get(position).threadInfo.threadId;
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        return threadKey;
    }

    /**
     * Linear scan from the top. The bound comes from adapter.getCount, which is
     * conversations.size. Returns -1 when the id is absent, or before onCreateView has built the
     * adapter.
     */
    final int indexOfThread(String threadKey) {
        if (this.adapter != null) {
            for (int x = 0; x < this.adapter.getCount(); x++) {
                if (threadKey.equals(this.conversations.get(x).threadInfo.threadId)) return x;
            }
            return -1;
        }
        return -1;
    }

    // Requests the group details from the server when the local copy has no name or members.
    private static void fetchGroupIfMissing(MessageHeader thread) {
        String groupId = thread.groupId;
        // A null, empty or whitespace-only group id means the thread is not a group, so nothing is
        // fetched.
        if (groupId != null && !groupId.trim().equals("")) {
            GroupInfo info = GroupDao.getInstance().getGroup(groupId, true);
            // The request goes out only when the name is empty or the member array is missing or
            // empty, and only while the network is up. A local copy that has both a name and
            // members is left alone.
            if ((info.name.equals("") || info.members == null || info.members.length() == 0) && CashewnutApplication.checkNetworkConnected()) {
                // A negative id means the group has no stored row yet. The group is inserted
                // first, and info carries the new row id into sendGroup.
                if (info.id < 0) {
                    info.groupId = groupId;
                    info.id = (int) GroupDao.getInstance().insertGroup(info);
                }
                // Action is set to 0 on every request sent from here, whatever value was stored.
                info.action = 0;
                OutboundManager.getInstance().sendGroup(info);
            }
        }
    }

    /**
     * Queues the trimmed id with ContactQueue when the stored contact has a blank name, or has a
     * name but a blank avatarPath. Example: a contact with a name and avatarPath "" is queued, and
     * one with both set is not. Null or blank ids are skipped, and any failure is only logged.
     */
    private static void fetchContactIfMissing(String id) {
        try {
            if (id != null && !id.trim().equals("")) {
                Contact contact = ContactStore.getInstance().getContact(id);
                String name = contact.name;
                String images = contact.avatarPath;

                if (name == null || name.trim().length() <= 0) {
                    try {
                        ContactQueue.getInstance().enqueue(id.trim());
                    } catch (Exception ex) {
                        Logger.log(LOG_TAG + ex.getMessage());
                    }
                } else if (images == null || images.trim().equals("")) {
                    try {
                        ContactQueue.getInstance().enqueue(id.trim());
                    } catch (Exception ex) {
                        Logger.log(LOG_TAG + ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
    }

    /**
     * Row changes go through runOnUi or chatListView.post, so they run on the UI thread whichever
     * thread delivers the event.
     */
    @Override
    public final void onEvent(int event, Object... params) {
        // EVENT_DATA_CLEARED empties the list through the list view's queue, then starts the sync on its own
        // thread so this call returns at once. Last, it tells the user the initial sync has
        // started.
        if (event == EventBus.EVENT_DATA_CLEARED) {
            try {
                // Clearing is posted to the list view so that the change to the list happens on
                // the UI thread.
                chatListView.post(new ClearListRunnable(this));

                (new Thread(new StartSyncRunnable(this))).start();
                CashewnutApplication.showCenterToast(getActivity(), getString(R.string.started_initial_sync));
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
        } else if (params[0] instanceof String) {
            String groupId = (String) params[0];
            GroupInfo info = GroupDao.getInstance().getGroup(groupId, true);
            // The group icon is loaded with the fragment's context before the refresh is posted.
            info.icon = ImageLoader.loadGroupIcon(context, info.groupId);
            runOnUi(info, FullMessage.REFRESH_ITEM);
        } else if (event == EventBus.GROUP_UPDATED) {
            GroupInfo info = (GroupInfo) params[0];
            info.icon = ImageLoader.loadGroupIcon(context, info.groupId);
            runOnUi(info, FullMessage.REFRESH_ITEM);
        } else if (event == EventBus.TIPS_STATUS_CHANGED) {
            if (params[0] instanceof Boolean && (Boolean) params[0]) {
                // Only a Boolean true shows the tips; anything else hides them.
                tipsLayout.setVisibility(View.VISIBLE);
            } else {
                tipsLayout.setVisibility(View.GONE);
            }
        } else {
            // Every event that reaches this point must carry a MessageHeader first. MESSAGE_ADDED,
            // EVENT_1, EVENT_12 and CALL_LOG_ADDED add a row, EVENT_2 and MESSAGE_UPDATED refresh
            // one, and EVENT_3 updates one. Any other event only reaches the badge update below.
            MessageHeader message = (MessageHeader) params[0];
            if (event == EventBus.MESSAGE_ADDED || event == EventBus.EVENT_1
                    || event == EventBus.EVENT_12 || event == EventBus.CALL_LOG_ADDED) {
                runOnUi(message, FullMessage.ADD_ITEM);
            } else if (event == EventBus.EVENT_2 || event == EventBus.MESSAGE_UPDATED) {
                runOnUi(message, FullMessage.REFRESH_ITEM);
            } else if (event == EventBus.EVENT_3) {
                runOnUi(message, FullMessage.UPDATE_ITEM);
            }
        }
        // Runs after every branch, the data-cleared one included, so updateBadge is called once
        // per event.
        CashewnutApplication.updateBadge(this.currentUserId);
    }

    /**
     * Loads the thread list off the UI thread. doInBackground walks CallStore's threads and posts
     * each one as an UPDATE_ITEM. onPostExecute then sorts the list, refreshes the adapter, and
     * records pending and unread message state.
     */
    final class LoadThreadsTask extends AsyncTask<Object, Object, Void> {
        /**
         * Walks the threads in the order CallStore returns them. The final order is set later,
         * when onPostExecute sorts.
         */
        protected final Void loadConversations() {
            try {
                // A null or empty result leaves the list as it is. onPostExecute then starts a
                // sync if notifications are enabled.
                List<MessageHeader> records = CallStore.getInstance().getThreads();
                if (records != null && records.size() > 0) {
                    for (int i = 0; records.size() > i; i++) {
                        MessageHeader record = records.get(i);
                        // An incoming message scheduled for the future must not surface yet. The
                        // newest message the current user may see in that thread is shown instead,
                        // and the thread is skipped if there is none. The list and its map are
                        // changed on the UI thread only, so each thread is handed there.
                        if (!ChatsFragment.this.currentUserId.equals(record.sender) && record.scheduledTime > System.currentTimeMillis()) {
                            MessageHeader m = CallStore.getInstance().getLatestMessage(record.threadId, ChatsFragment.this.currentUserId);
                            if (m != null) ChatsFragment.this.runOnUi(m, FullMessage.UPDATE_ITEM);
                        } else {
                            ChatsFragment.this.runOnUi(record, FullMessage.UPDATE_ITEM);
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure ends the loop at the failing record. Rows posted before it have
                // already been handed to the UI thread.
                Logger.log(LOG_TAG + ex.getMessage());
            }
            return null;
        }

        @Override
        protected final void onPreExecute() {
        }

        /**
         * Scans every message row. For each row with a positive value in column 17, it records the
         * column 1 id as UNREAD_INCOMING when someone else sent it, or UNREAD_OUTGOING when the
         * current user did. A later row with the same id overwrites the earlier state. The map
         * goes to ScheduledMessageManager.markMessagesRead only when at least one row matched, and
         * the cursor is closed in every case.
         */
        public final void updateUnreadCounts() {
            try {
                HashMap<Integer, String> ids = new HashMap<Integer, String>();
                Cursor cursor = CallStore.getInstance().getAllMessagesCursor();
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            int threadRowId = cursor.getInt(1);
                            String sender = cursor.getString(2);
                            int unread = cursor.getInt(17);
                            if (unread > 0) {
                                String unreadState = !ChatsFragment.this.currentUserId.equals(sender) ? FullMessage.UNREAD_INCOMING : FullMessage.UNREAD_OUTGOING;
                                ids.put(threadRowId, unreadState);
                            }
                        } while (cursor.moveToNext());
                        if (ids.size() > 0) {
                            ScheduledMessageManager.markMessagesRead(ids);
                        }
                    }
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                } finally {
                    try {
                        if (cursor != null) cursor.close();
                    } catch (Exception ex) {
                        Logger.log(LOG_TAG + ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
        }

        /**
         * Runs on the AsyncTask's worker thread. Every list change it causes is posted to the UI
         * thread by runOnUi.
         */
        @Override
        protected final Void doInBackground(Object... params) {
            return loadConversations();
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Rows were sorted in one by one while loading. Sorting once more here puts the
                // newest thread first before the first refresh.
                Collections.sort(ChatsFragment.this.conversations, new ThreadDateComparator());
                ChatsFragment.this.adapter.notifyDataSetChanged();
                ChatsFragment.this.loaded = true;
                // An empty list after loading means there are no local threads. A sync is then
                // started with true, but only while notifications are enabled.
                if (ChatsFragment.this.conversations.size() <= 0 && CashewnutApplication.notificationsEnabled) {
                    SyncManager.getInstance().startSync(true);
                }
                // Walks the current user's messages. Each one that is unread, sent by someone
                // else, has readReceipt at or above 0 and has scheduledTime above -1 has its id
                // and time handed to ScheduledMessageManager.rememberPendingTime. Example:
                // readStatus 0, readReceipt 0 and scheduledTime 0 qualify, but readReceipt -1 or
                // scheduledTime -1 does not.
                Cursor cursor = CallStore.getInstance().getMessagesCursor(ChatsFragment.this.currentUserId);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            int threadRowId = cursor.getInt(0);
                            String sender = cursor.getString(2);
                            int readReceipt = cursor.getInt(8);
                            long scheduledTime = cursor.getLong(9);
                            int readStatus = cursor.getInt(17);
                            if (readStatus <= 0 && !sender.equals(ChatsFragment.this.currentUserId) && readReceipt >= 0 && scheduledTime > -1) {
                                try {
                                    // A failure for one row is logged, and the scan goes on with
                                    // the next row.
                                    ScheduledMessageManager.rememberPendingTime(threadRowId, scheduledTime);
                                } catch (Exception ex) {
                                    Logger.log(LOG_TAG + ex.getMessage());
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                } finally {
                    try {
                        if (cursor != null) cursor.close();
                    } catch (Exception ex) {
                        Logger.log(LOG_TAG + ex.getMessage());
                    }
                }
                // Runs after the pending times are stored. If every step above succeeds, the
                // refresh spinner stops afterwards.
                updateUnreadCounts();
                ChatsFragment.this.loaded = false;
                ChatsFragment.this.swipeRefresh.setRefreshing(false);
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
        }
    }

    /**
     * Drains the shared pendingThreads queue on one background thread, fetching missing contacts
     * and group details for each queued thread. A Java Thread can only be started once, so enqueue
     * creates a new thread whenever none is alive instead of restarting one that has finished.
     */
    final class ContactSyncWorker implements Runnable {
        private Thread worker;
        private String threadName;

        public ContactSyncWorker(String threadName) {
            this.threadName = threadName;
        }

        public final void enqueue(MessageHeader thread) {
            // A null is not queued, and a thread already in the queue (by contains) is not added
            // twice. Both cases still reach the worker check below.
            if (thread != null && !ChatsFragment.pendingThreads.contains(thread)) {
                ChatsFragment.pendingThreads.add(thread);
            }
            if (this.worker == null || !this.worker.isAlive()) {
                this.worker = new Thread(this, this.threadName);
                this.worker.start();
            }
        }

        @Override
        public final void run() {
            try {
                // Each pass handles the head entry and then removes it, so the loop ends once the
                // queue is empty. Entries enqueued while it runs are picked up by the same run.
                while (ChatsFragment.pendingThreads.size() > 0) {
                    try {
                        fetchThreadContacts(ChatsFragment.pendingThreads.get(0));
                        fetchGroupIfMissing(ChatsFragment.pendingThreads.get(0));
                        ChatsFragment.pendingThreads.removeElementAt(0);
                    } catch (Exception ex) {
                        Logger.log(LOG_TAG + ex.getMessage());
                        // The failed head is removed as well, so one bad thread cannot keep the
                        // loop retrying it.
                        ChatsFragment.pendingThreads.removeElementAt(0);
                    }
                }
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
        }
    }

    /**
     * Orders items by createdAt, newest first. Comparing items with createdAt 100 and 200 returns
     * Long.compare(200, 100) = 1, so the 200 item sorts ahead. Equal times return 0, and
     * Collections.sort keeps their existing order because it is stable.
     */
    public final class ThreadDateComparator implements Comparator
    {

        @Override
        @SuppressLint("UseValueOf")
        public final int compare(Object element1, Object element2)
    {
        ConversationItem first  = (ConversationItem)element1;
        ConversationItem second = (ConversationItem)element2;
        return Long.compare(second.createdAt, first.createdAt);
    }

    }

    /**
     * Feeds conversations to the ListView with recycled rows. getView fills in missing group or
     * contact names on the item, then picks bindSimpleRow, bindContactRow, bindMessageRow or
     * bindAnnouncementRow from the thread's type. A recycled row keeps the last state of each
     * view, so a bind must set the visibility of every view it relies on.
     */
    public final class ConversationAdapter extends BaseAdapter
    {
        private Activity context;
        private LayoutInflater inflater;
        ArrayList<ConversationItem> items = null;
        String currentUserId = "";
        SpannableString subjectSpan = null;

        public ConversationAdapter(Activity a) {
            super();
            this.context = a;
            this.items = ChatsFragment.this.conversations;
            this.inflater = LayoutInflater.from(this.context);
            // Read separately from the fragment's currentUserId. The bind methods and
            // buildStatusText compare senders and members against this copy.
            this.currentUserId = AccountStore.getInstance().getAccount().cashewId;
        }

        @Override
        public final int getCount() {
            // Counts the fragment's list directly, so a change to conversations shows after
            // notifyDataSetChanged.
            return ChatsFragment.this.conversations.size();
        }

        /**
         * Returns the position itself, not the item. Code that needs the ConversationItem indexes
         * conversations instead.
         */
        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Chooses a format by comparing the timestamp with today's midnight in the default time
         * zone. Anything after midnight shows as a time of day, such as "09:15 AM". Anything
         * earlier shows as day and short month, and the year is added when it falls in another
         * calendar year.
         */
        public String formatDate(long timestamp) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat monthFormat = new SimpleDateFormat("dd MMM");
            SimpleDateFormat yearFormat = new SimpleDateFormat("dd MMM yyyy");

            Date midnightDate = null;
            Calendar midnight = Calendar.getInstance();
            // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so these calls
            // move the current time back to the start of today.
            midnight.set(11, 0);
            midnight.set(12, 0);
            midnight.set(13, 0);
            midnightDate = midnight.getTime();

            long t_midnight = midnightDate.getTime();
            long when = timestamp;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(when);

            int thisYear = midnight.get(java.util.Calendar.YEAR);
            int year = calendar.get(java.util.Calendar.YEAR);

            // Future timestamps also pass this test and show as a time of day.
            if (t_midnight < when) {
                return timeFormat.format(when);
            } else if (year != thisYear) {
                return yearFormat.format(when);
            } else {
                return monthFormat.format(when);
            }
        }

        /**
         * Maps actions 0 to 3 to the red, yellow, green and gray priority icons, and 5 to 7 to the
         * call icons. Action 4 and every other value fall back to gray, the same icon that
         * bindSimpleRow and bindAnnouncementRow request with 3.
         */
        public void setPriorityIcon(ConversationAdapter.ViewHolder holder, int action) {
            switch (action) {
                case 0:
                    holder.priority.setImageResource(R.drawable.priority_red);
                    break;
                case 1:
                    holder.priority.setImageResource(R.drawable.priority_yellow);
                    break;
                case 2:
                    holder.priority.setImageResource(R.drawable.priority_green);
                    break;
                case 3:
                    holder.priority.setImageResource(R.drawable.priority_gray);
                    break;
                case 5:
                    holder.priority.setImageResource(R.drawable.missedcall);
                    break;
                case 6:
                    holder.priority.setImageResource(R.drawable.dailed);
                    break;
                case 7:
                    holder.priority.setImageResource(R.drawable.received);
                    break;
                default:
                    holder.priority.setImageResource(R.drawable.priority_gray);
                    break;
            }
        }

        /**
         * True only for ids starting with "GRP_". For example, "GRP_7" counts as a group, while
         * null, "" and "grp_7" do not, because the check is case-sensitive.
         */
        public static boolean isGroupId(String id) {
            if (id != null && !id.equals("") && id.startsWith("GRP_")) return true;
            return false;
        }

        /**
         * Keeps the row's child views in the row's tag, so recycled rows skip findViewById.
         */
        private final class ViewHolder {
            ImageView icon;
            ImageView priority;
            ImageView restricted;
            ImageView acknowledge;
            ImageView expiry;
            ImageView attachment;
            ImageView sentStatus;
            TextView date;
            TextView count;
            TextView name;
            TextView message;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            try {
                ConversationItem citem = ChatsFragment.this.conversations.get(position);
                MessageHeader thread = citem.threadInfo;
                // Missing display names are reloaded here, at draw time. A group with no name gets
                // fresh group info, and a one-to-one thread whose first contact has no name gets
                // its whole contact list rebuilt. The reloaded values are stored on the item, so
                // later draws of a named row skip the load.
                if (isGroupId(thread.groupId)) {
                    if (citem.groupInfo.name == null || citem.groupInfo.name.equals("")) {
                        citem.groupInfo = ConversationItem.loadGroupInfo(thread, ChatsFragment.this.getContext());
                    }
                } else if (citem.threadList.get(0).name == null || citem.threadList.get(0).name.equals("")) {
                    citem.threadList = ConversationItem.loadThreadList(thread, this.currentUserId, ChatsFragment.this.getContext());
                }
                // A new row inflates list_item and builds its holder once. A recycled row reuses
                // the holder kept in its tag.
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.list_item, null);
                    holder = new ViewHolder();
                    holder.icon = ((ImageView) convertView.findViewById(R.id.icon));
                    holder.name = ((TextView) convertView.findViewById(R.id.name));
                    holder.message = ((TextView) convertView.findViewById(R.id.message));
                    holder.priority = ((ImageView) convertView.findViewById(R.id.priority));
                    holder.restricted = ((ImageView) convertView.findViewById(R.id.restricted));
                    holder.acknowledge = ((ImageView) convertView.findViewById(R.id.acknowledge));
                    holder.expiry = ((ImageView) convertView.findViewById(R.id.expiry));
                    holder.attachment = ((ImageView) convertView.findViewById(R.id.attachment));
                    holder.count = ((TextView) convertView.findViewById(R.id.count));
                    holder.date = ((TextView) convertView.findViewById(R.id.date));
                    holder.sentStatus = ((ImageView) convertView.findViewById(R.id.sentStatus));

                    holder.name.setTypeface(CashewnutApplication.getRegularTypeface());
                    holder.message.setTypeface(CashewnutApplication.getRegularTypeface());
                    holder.count.setTypeface(CashewnutApplication.getRegularTypeface());
                    holder.date.setTypeface(CashewnutApplication.getRegularTypeface());
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Event, text and call rows share the plain binder. Contact-type rows split by
                // sender, and rows sent by the current user go to bindMessageRow. Announcements
                // have their own binder. Types matching none of these reach the return with no
                // fields set here.
                if (thread.type == FullMessage.SIMPLE_EVENT || thread.type == FullMessage.GROUP_EVENT
                        || thread.type == FullMessage.TEXT_MESSAGE || thread.type == FullMessage.CALL_VOICE
                        || thread.type == FullMessage.CALL_VIDEO) {
                    convertView = bindSimpleRow(citem, holder, convertView);
                } else if (thread.type == FullMessage.CONTACT_MESSAGE) {
                    if (!thread.sender.equals(this.currentUserId)) {
                        convertView = bindContactRow(citem, holder, convertView);
                    } else {
                        convertView = bindMessageRow(citem, holder, convertView);
                    }
                } else if (thread.type == FullMessage.ANNOUNCEMENT) {
                    convertView = bindAnnouncementRow(citem, holder, convertView);
                }
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
            return convertView;
        }

        /**
         * Draws an announcement. It shows the first contact's name (or its id when the name is
         * empty), the gray priority icon, the launcher icon and the preview as body, and hides the
         * unread count, attachment and sent status.
         */
        private View bindAnnouncementRow(ConversationItem citem, ViewHolder holder, View convertView) {
            try {
                MessageHeader thread = citem.threadInfo;
                Contact txtContact = citem.threadList.get(0);
                String txtTitle = txtContact.name;
                if (txtTitle == null || txtTitle.equals("")) {
                    txtTitle = txtContact.cashewId;
                }
                setPriorityIcon(holder, 3);
                holder.attachment.setVisibility(View.GONE);

                String title = txtTitle;
                String body = thread.preview;
                long timestamp = thread.timestamp;

                Bitmap icon = BitmapFactory.decodeResource(ChatsFragment.this.getContext().getResources(), R.drawable.ic_launcher);
                holder.icon.setImageBitmap(icon);
                holder.sentStatus.setVisibility(View.GONE);

                this.subjectSpan = new SpannableString(title);
                holder.count.setVisibility(View.GONE);
                this.subjectSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, this.subjectSpan.length(), 0);
                holder.name.setText(this.subjectSpan);
                holder.message.setText(body);
                holder.date.setText(formatDate(timestamp));
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
            return convertView;
        }

        /**
         * Draws a contact-type row sent by someone else. unlockedInList takes the deliveryState of
         * the member entry matching the current user, and stays -1 when none matches. That value
         * decides the lock icon and whether the body is replaced by the request label.
         */
        private View bindContactRow(ConversationItem citem, ViewHolder holder, View convertView) {
            try {
                MessageHeader thread = citem.threadInfo;
                String title = "";
                String senderId = thread.sender;
                int unlockedInList = -1;
                Vector<ChatEntry> entries = citem.memberList;
                for (int i = 0; i < entries.size(); i++) {
                    ChatEntry entry = entries.elementAt(i);
                    if (this.currentUserId.equals(entry.memberId)) {
                        unlockedInList = entry.deliveryState;
                    }
                }
                String body = thread.preview;
                long timestamp = thread.timestamp;
                int priority = thread.action;
                int restrictedReceipt = thread.restriction;
                int acknowledgeReceipt = thread.acknowledge;
                int expiryReceipt = thread.expiry;
                long expiryTime = thread.expiryTime;

                holder.message.setTextColor(Color.GRAY);

                boolean isSent = false;
                // getView calls this method only when the sender is not the current user, so
                // isSent is false on that path.
                isSent = this.currentUserId.equals(senderId);
                // Groups show the unescaped group name, or the generic group string when the name
                // is empty, together with the group icon.
                if (isGroupId(thread.groupId)) {
                    GroupInfo ginfo = citem.groupInfo;
                    title = ginfo.name;
                    if (title == null || title.equals("")) {
                        title = ChatsFragment.this.getString(R.string.group);
                    } else {
                        title = StringEscapeUtils.unescapeJava(title);
                    }
                    holder.icon.setImageBitmap(ginfo.icon);
                } else {
                    Contact txtContact = null;
                    // Several contacts are joined as name (or id when unnamed), each followed by
                    // ", ". With contacts named A and B the title becomes "A, B, ", and the span
                    // adds one more space. The icon is the last contact's avatar.
                    if (citem.threadList.size() > 1) {
                        for (int i = 0; citem.threadList.size() > i; i++) {
                            txtContact = citem.threadList.get(i);
                            if (txtContact.name != null && !txtContact.name.equals("")) {
                                title = title.concat(txtContact.name + ", ");
                            } else {
                                title = title.concat(txtContact.cashewId + ", ");
                            }
                        }
                    } else {
                        txtContact = citem.threadList.get(0);
                        if (txtContact.name != null && !txtContact.name.equals("")) {
                            title = txtContact.name;
                        } else {
                            title = txtContact.cashewId;
                        }
                    }
                    holder.icon.setImageBitmap(txtContact.avatar);
                }
                this.subjectSpan = new SpannableString(title.toString() + " ");
                try {
                    // When finalStatus is above 2 and the preview is blank, the body becomes a
                    // kind label taken from the linked record's MIME type: AUDIO, IMAGE, VIDEO or
                    // (Attachment). With no linked record, the blank preview stays.
                    if (thread.finalStatus > 2 && (body == null || body.trim().equals(""))) {
                        Attachment a = citem.linkedRecord;
                        if (a != null) {
                            String mime_type = a.mimeType;
                            if (AttachmentTypes.isAudio(mime_type)) {
                                body = "AUDIO";
                            } else if (AttachmentTypes.isImage(mime_type)) {
                                body = "IMAGE";
                            } else if (AttachmentTypes.isVideo(mime_type)) {
                                body = "VIDEO";
                            } else {
                                body = "(Attachment)";
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                }
                // The count badge shows only for a positive unread count. Zero or less hides it.
                if (citem.unreadCount > 0) {
                    holder.count.setText("" + citem.unreadCount);
                    holder.count.setVisibility(View.VISIBLE);
                } else {
                    holder.count.setVisibility(View.GONE);
                }
                this.subjectSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, this.subjectSpan.length(), 0);
                holder.name.setText(this.subjectSpan);
                // Each indicator is set to visible or gone on every bind, because the row may be
                // recycled from another thread.
                if (restrictedReceipt == 3) {
                    holder.restricted.setVisibility(View.VISIBLE);
                } else {
                    holder.restricted.setVisibility(View.GONE);
                }
                // With acknowledge 1, the unlock icon shows when the current user's entry has
                // deliveryState 1. Every other case, including no matching entry, shows the closed
                // lock.
                if (acknowledgeReceipt == 1) {
                    if (unlockedInList == 1) {
                        holder.acknowledge.setImageResource(R.drawable.unlock_gray);
                    } else {
                        holder.acknowledge.setImageResource(R.drawable.ic_action_lock_closed_gray);
                    }
                    holder.acknowledge.setVisibility(View.VISIBLE);
                } else {
                    holder.acknowledge.setVisibility(View.GONE);
                }

                if (expiryReceipt >= 0) {
                    holder.expiry.setVisibility(View.VISIBLE);
                } else {
                    holder.expiry.setVisibility(View.GONE);
                }
                // Either of the first two branches shows REQUEST_LABEL, which needs acknowledge 1,
                // deliveryState 0 for the current user, and a row not sent by the current user.
                // Otherwise, expiry at or above 0 with expiryTime below 0 shows the expiry text,
                // in red unless acknowledge is 1. Anything else shows the body.
                if (acknowledgeReceipt == 1 && unlockedInList == 0 && !isSent && expiryReceipt >= 0 && expiryTime < 0) {
                    holder.message.setText(OutgoingRequest.REQUEST_LABEL);
                } else if (acknowledgeReceipt == 1 && unlockedInList == 0 && !isSent) {
                    holder.message.setText(OutgoingRequest.REQUEST_LABEL);
                } else if (expiryReceipt >= 0 && expiryTime < 0) {
                    holder.message.setText(R.string.Expiry_Message);
                    if (acknowledgeReceipt != 1) {
                        holder.message.setTextColor(Color.RED);
                    }
                } else {
                    holder.message.setText(body);
                }
                // Uses the same finalStatus-above-2 test as the body label above, so the
                // attachment icon matches that label.
                if (thread.finalStatus > 2) {
                    holder.attachment.setVisibility(View.VISIBLE);
                } else {
                    holder.attachment.setVisibility(View.GONE);
                }
                holder.sentStatus.setVisibility(View.GONE);
                setPriorityIcon(holder, priority);
                holder.date.setText(formatDate(timestamp));
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
            return convertView;
        }

        /**
         * Draws a contact-type row sent by the current user. Compared with bindContactRow, it adds
         * the sent state and the lock state of each member.
         */
        private View bindMessageRow(ConversationItem citem, ViewHolder holder, View convertView) {
            ViewHolder finalHolder = holder;
            try {
                MessageHeader thread = citem.threadInfo;
                String title = "";
                String body = thread.preview;
                long timestamp = thread.timestamp;
                int priority = thread.action;
                int restrictedReceipt = thread.restriction;
                int acknowledgeReceipt = thread.acknowledge;
                int expiryReceipt = thread.expiry;
                int readReceipt = thread.readCount;
                int participantCount = thread.finalStatus;
                long schedule = thread.scheduledTime;
                int unlockedCount = 0;

                finalHolder.message.setTextColor(Color.GRAY);

                // unlockedCount counts member entries with deliveryState 1, and only when
                // acknowledge is 1. Otherwise it stays 0.
                Vector<ChatEntry> entries = citem.memberList;
                for (int i = 0; i < entries.size(); i++) {
                    ChatEntry entry = entries.elementAt(i);
                    if (acknowledgeReceipt == 1 && entry.deliveryState == 1) unlockedCount++;
                }
                if (isGroupId(thread.groupId)) {
                    GroupInfo ginfo = citem.groupInfo;
                    title = ginfo.name;
                    if (title == null || title.equals("")) {
                        title = ChatsFragment.this.getString(R.string.group);
                    } else {
                        title = StringEscapeUtils.unescapeJava(title);
                    }
                    finalHolder.icon.setImageBitmap(ginfo.icon);
                } else {
                    Contact txtContact = null;
                    if (citem.threadList.size() > 1) {
                        for (int i = 0; citem.threadList.size() > i; i++) {
                            txtContact = citem.threadList.get(i);
                            if (txtContact.name != null && !txtContact.name.equals("")) {
                                // Two spaces follow each comma here, so contacts A and B give "A,
                                // B,  ".
                                title = title.concat(txtContact.name + ",  ");
                            } else {
                                title = title.concat(txtContact.cashewId + ",  ");
                            }
                        }
                    } else {
                        txtContact = citem.threadList.get(0);
                        if (txtContact.name != null && !txtContact.name.equals("")) {
                            title = txtContact.name;
                        } else {
                            title = txtContact.cashewId;
                        }
                    }
                    finalHolder.icon.setImageBitmap(txtContact.avatar);
                }
                this.subjectSpan = new SpannableString(title.toString() + " ");
                this.subjectSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, this.subjectSpan.length(), 0);
                finalHolder.name.setText(this.subjectSpan);
                finalHolder.sentStatus.setVisibility(View.GONE);

                // A send time still in the future shows the alarm icon. Otherwise, when readCount
                // equals finalStatus, the done icon shows; it becomes done-all when there is
                // exactly one member and that member's readState is 1. Example: finalStatus 3 and
                // readCount 3 with one read member shows done-all. Any other mix leaves the icon
                // hidden from the line above.
                if (System.currentTimeMillis() < schedule) {
                    finalHolder.sentStatus.setVisibility(View.VISIBLE);
                    finalHolder.sentStatus.setImageResource(R.drawable.ic_action_alarm_gray);
                } else if (participantCount - readReceipt == 0) {
                    finalHolder.sentStatus.setVisibility(View.VISIBLE);
                    finalHolder.sentStatus.setImageResource(R.drawable.ic_done_black_24dp);
                    if (entries.size() == 1 && entries.elementAt(0).readState == 1) {
                        finalHolder.sentStatus.setImageResource(R.drawable.ic_done_all_black_24dp);
                    }
                }
                try {
                    if (thread.finalStatus > 2 && (body == null || body.trim().equals(""))) {
                        // The attachment is looked up here by the thread's row id, and only the
                        // first stored attachment id decides the label.
                        Vector<Integer> attachmentIds = AttachmentStore.getAttachmentIds(thread.id);
                        Attachment a = (attachmentIds.size() > 0) ? AttachmentStore.getAttachment(attachmentIds.elementAt(0)) : null;
                        if (a != null) {
                            String mime_type = a.mimeType;
                            if (AttachmentTypes.isAudio(mime_type)) {
                                body = "AUDIO";
                            } else if (AttachmentTypes.isImage(mime_type)) {
                                body = "IMAGE";
                            } else if (AttachmentTypes.isVideo(mime_type)) {
                                body = "VIDEO";
                            } else {
                                body = "(Attachment)";
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                }

                finalHolder.message.setText(body);
                if (restrictedReceipt == 3) {
                    finalHolder.restricted.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.restricted.setVisibility(View.GONE);
                }
                // With acknowledge 1, a non-group thread, or a group with members, shows the
                // unlock icon when every entry is unlocked. It shows the star lock when some but
                // not all of several entries are unlocked, and the closed lock otherwise. Example:
                // 3 entries with 2 unlocked show the star lock, and 3 of 3 show unlock. A group
                // with no member entries shows the closed lock.
                if (acknowledgeReceipt == 1) {
                    if (!isGroupId(thread.groupId) || entries.size() != 0) {
                        if (entries.size() == unlockedCount) {
                            finalHolder.acknowledge.setImageResource(R.drawable.unlock_gray);
                        } else if (entries.size() > 1 && unlockedCount != 0) {
                            if (unlockedCount > 0)
                                finalHolder.acknowledge.setImageResource(R.drawable.ic_action_starlock_gray);
                        } else {
                            finalHolder.acknowledge.setImageResource(R.drawable.ic_action_lock_closed_gray);
                        }
                    } else {
                        finalHolder.acknowledge.setImageResource(R.drawable.ic_action_lock_closed_gray);
                    }
                    finalHolder.acknowledge.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.acknowledge.setVisibility(View.GONE);
                }

                if (expiryReceipt >= 0) {
                    finalHolder.expiry.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.expiry.setVisibility(View.GONE);
                }
                if (thread.finalStatus > 2) {
                    finalHolder.attachment.setVisibility(View.VISIBLE);
                } else {
                    finalHolder.attachment.setVisibility(View.GONE);
                }
                // The unread count is hidden on rows drawn here.
                finalHolder.count.setVisibility(View.GONE);
                setPriorityIcon(finalHolder, priority);
                finalHolder.date.setText(formatDate(timestamp));
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
            return convertView;
        }

        /**
         * Draws event, text and call rows. The receipt indicators are hidden and the priority icon
         * starts gray; call rows replace it with the icon for their action. The body depends on
         * the type, and the title comes from the group or the first thread contact.
         */
        private View bindSimpleRow(ConversationItem citem, ViewHolder holder, View convertView) {
            try {
                MessageHeader thread = citem.threadInfo;
                long timestamp = thread.timestamp;
                setPriorityIcon(holder, 3);

                holder.acknowledge.setVisibility(View.GONE);
                holder.attachment.setVisibility(View.GONE);
                holder.expiry.setVisibility(View.GONE);
                holder.restricted.setVisibility(View.GONE);
                holder.priority.setVisibility(View.VISIBLE);
                holder.sentStatus.setVisibility(View.GONE);
                GroupInfo groupInfo = null;
                if (isGroupId(thread.groupId)) {
                    // Action 5, whose status text reports a group-name change, reloads group info
                    // instead of using the item's copy, so the title shows the current name.
                    if (thread.action == 5) {
                        groupInfo = ConversationItem.loadGroupInfo(thread, ChatsFragment.this.getContext());
                    } else {
                        groupInfo = citem.groupInfo;
                    }
                }

                String body = "";
                // Text rows put the "you" text or the sender's name before the preview, falling
                // back to the sender id. For example, sender u9 with no stored name gives "u9 "
                // plus the preview.
                if (thread.type == FullMessage.TEXT_MESSAGE) {
                    String title = "";
                    if (thread.sender.equals(currentUserId)) {
                        title = ChatsFragment.this.getString(R.string.you) + " ";
                        body = title + thread.preview;
                    } else {
                        Contact contact = ContactStore.getInstance().getContact(thread.sender);
                        if (contact.name != null && !contact.name.equals("")) {
                            title = contact.name + " ";
                        } else {
                            title = thread.sender + " ";
                        }
                        body = title + thread.preview;
                    }
                } else if (thread.type == FullMessage.CALL_VOICE) {
                    body = thread.content;
                    setPriorityIcon(holder, thread.action);
                } else if (thread.type == FullMessage.CALL_VIDEO) {
                    body = thread.content;
                    setPriorityIcon(holder, thread.action);
                } else if (thread.action >= 0 && thread.type == FullMessage.GROUP_EVENT) {
                    body = buildStatusText(thread, "");
                } else {
                    body = thread.content;
                }
                String title = "";
                if (isGroupId(thread.groupId)) {
                    title = groupInfo.name;
                    if (title == null || title.equals("")) {
                        title = ChatsFragment.this.getString(R.string.group);
                    } else {
                        title = StringEscapeUtils.unescapeJava(title);
                    }
                    holder.icon.setImageBitmap(groupInfo.icon);
                } else {
                    // For a one-to-one thread the contact list is rebuilt on every bind, instead
                    // of using the item's threadList, and the first contact is used.
                    Contact contact = null;
                    List<Contact> contactList = ConversationItem.loadThreadList(thread, currentUserId, ChatsFragment.this.getContext());
                    contact = contactList.get(0);
                    if (contact != null && contact.name != null && !contact.name.equals("")) {
                        title = contact.name;
                    } else {
                        title = contact.cashewId;
                    }
                    holder.icon.setImageBitmap(contact.avatar);
                }
                this.subjectSpan = new SpannableString(title + " ");
                this.subjectSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, this.subjectSpan.length(), 0);
                if (citem.unreadCount > 0) {
                    holder.count.setText("" + citem.unreadCount);
                    holder.count.setVisibility(View.VISIBLE);
                } else {
                    holder.count.setVisibility(View.GONE);
                }
                holder.date.setText(formatDate(timestamp));
                holder.name.setText(this.subjectSpan);
                holder.message.setText(body);
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
            return convertView;
        }

        /**
         * Builds the sentence for a group event from its action and the JSON array or id held in
         * content. The current user is named with the "you" string, and others by stored name or,
         * when that is empty, by id. Only JSONException is caught. On that exception, or for an
         * action with no branch, the incoming body is returned, which the one caller passes as "".
         */
        private String buildStatusText(MessageHeader thread, String body) {
            try {
                ContactStore contactStore = ContactStore.getInstance();
                String title = "";
                // Action 0: the creator, then newGroupCreated, then the content in quotes.
                if (thread.action == 0) {
                    if (thread.sender.equals(currentUserId)) {
                        title = "" + ChatsFragment.this.getString(R.string.you);
                    } else {
                        Contact contact = contactStore.getContact(thread.sender);
                        if (contact.name != null && contact.name != "")
                            title = "" + contact.name;
                        else
                            title = "" + thread.sender;
                    }
                    body = title + " " + ChatsFragment.this.getString(R.string.newGroupCreated) + " \"" + thread.content + "\"";
                } else if (thread.action == 2) {
                    // Action 2 reads content as a JSON array of member ids and lists them,
                    // comma-separated, after the sender and newMemberAdded. For ["u1","u2"] where
                    // u1 is the current user, the list is the "you" text followed by u2's name or
                    // id.
                    JSONArray admins = new JSONArray(thread.content);
                    String adms = "";
                    for (int i = 0; i < admins.length(); i++) {
                        String admin = "" + admins.get(i);
                        if (currentUserId.equals(admin)) {
                            if (adms.length() > 0) adms += ", ";
                            adms += ChatsFragment.this.getString(R.string.you);
                        } else {
                            Contact contact = contactStore.getContact(admin);
                            if (adms.length() > 0) adms += ", ";
                            if (contact.name != null && contact.name != "")
                                adms += contact.name;
                            else
                                adms += admin;
                        }
                    }
                    if (thread.sender.equals(currentUserId)) {
                        title = ChatsFragment.this.getString(R.string.you);
                    } else {
                        Contact contact = contactStore.getContact(thread.sender);
                        if (contact.name != null && contact.name != "")
                            title = contact.name;
                        else
                            title = thread.sender;
                    }
                    body = title + " " + ChatsFragment.this.getString(R.string.newMemberAdded) + " " + adms;
                } else if (thread.action == 3) {
                    if (thread.sender.equals(currentUserId)) {
                        title = ChatsFragment.this.getString(R.string.you);
                    } else {
                        Contact contact = contactStore.getContact(thread.sender);
                        if (contact.name != null && contact.name != "")
                            title = contact.name;
                        else
                            title = thread.sender;
                    }
                    String admins = "";
                    // Action 3 looks only at the first array entry. An empty array throws
                    // JSONException, and the default body is returned. When the entry equals the
                    // trimmed sender, the exit text is used; otherwise the removal text names that
                    // member. Example: sender u4 with ["u4"] gives the exit text, and with ["u5"]
                    // gives the removal text naming u5.
                    JSONArray remove = new JSONArray(thread.content);
                    admins = "" + remove.get(0);
                    String removeMember = "";
                    if (admins.equals(currentUserId)) {
                        removeMember = "" + ChatsFragment.this.getString(R.string.you);
                    } else {
                        Contact contact = contactStore.getContact(admins);
                        if (contact.name != null && contact.name != "")
                            removeMember = contact.name;
                        else
                            removeMember = admins;
                    }
                    if (thread.sender.equals(admins.trim())) {
                        body = title + " " + ChatsFragment.this.getString(R.string.memberExit);
                    } else {
                        body = title + " " + ChatsFragment.this.getString(R.string.memberRemoved) + " " + removeMember;
                    }
                } else if (thread.action == 5) {
                    // Action 5 quotes the new content after the sender and changeGroupName.
                    if (thread.sender.equals(currentUserId)) {
                        title = ChatsFragment.this.getString(R.string.you);
                    } else {
                        Contact contact = contactStore.getContact(thread.sender);
                        if (contact.name != null && contact.name != "")
                            title = contact.name;
                        else
                            title = thread.sender;
                    }
                    body = title + " " + ChatsFragment.this.getString(R.string.changeGroupName) + " \"" + thread.content + "\"";
                } else if (thread.action == 4) {
                    Contact contact;
                    // Action 4 reads content as a single id, not an array, and uses separate
                    // wording when that id is the current user.
                    String sender = "" + thread.content;
                    String txt = "";
                    contact = contactStore.getContact(sender);
                    if (contact.name != null && contact.name != "") txt += contact.name;
                    else txt += "" + sender;
                    if (sender.equals(currentUserId)) {
                        body = "" + ChatsFragment.this.getString(R.string.you) + " " + ChatsFragment.this.getString(R.string.arenowanmainAdmin);
                    } else {
                        body = txt + " " + ChatsFragment.this.getString(R.string.isnowanmainAdmin);
                    }
                } else if (thread.action == 6) {
                    // Actions 6 and 7 build the id list the same way and differ only in the
                    // closing words: made and anAdmin, or changed and to_a_member. The list sits
                    // inside quotes, with a space before the closing quote.
                    JSONArray admins = new JSONArray(thread.content);
                    String adms = "";
                    for (int i = 0; i < admins.length(); i++) {
                        Contact contact;
                        String admin = "" + admins.get(i);
                        contact = contactStore.getContact(admin);
                        if (adms.length() > 0) adms += ", ";
                        if (currentUserId.equals(admin)) adms += ChatsFragment.this.getString(R.string.you);
                        else
                            adms += ((contact.name != null && contact.name != "") ? contact.name : admin);
                    }

                    if (thread.sender.equals(currentUserId)) {
                        title = ChatsFragment.this.getString(R.string.you);
                    } else {
                        Contact contact = contactStore.getContact(thread.sender);
                        if (contact.name != null && contact.name != "") title = contact.name;
                        else title = thread.sender;
                    }
                    body = title + " " + ChatsFragment.this.getString(R.string.made) + " \"" + adms + " \" " + ChatsFragment.this.getString(R.string.anAdmin);
                } else if (thread.action == 7) {
                    JSONArray admins = new JSONArray(thread.content);
                    String adms = "";
                    for (int i = 0; i < admins.length(); i++) {
                        Contact contact;
                        String admin = "" + admins.get(i);
                        contact = contactStore.getContact(admin);
                        if (adms.length() > 0) adms += ", ";
                        if (currentUserId.equals(admin)) adms += ChatsFragment.this.getString(R.string.you);
                        else
                            adms += ((contact.name != null && contact.name != "") ? contact.name : admin);
                    }

                    if (thread.sender.equals(currentUserId)) {
                        title = ChatsFragment.this.getString(R.string.you);
                    } else {
                        Contact contact = contactStore.getContact(thread.sender);
                        if (contact.name != null && contact.name != "") title = contact.name;
                        else title = thread.sender;
                    }
                    body = title + " " + ChatsFragment.this.getString(R.string.changed) + " \"" + adms + " \" " + ChatsFragment.this.getString(R.string.to_a_member);
                } else if (thread.action == 8) {
                    // Actions 8 and 9 use fixed text with no names in it.
                    body = "" + ChatsFragment.this.getString(R.string.feature_added);
                } else if (thread.action == 9) {
                    body = "" + ChatsFragment.this.getString(R.string.feature_removed);
                } else if (thread.action == 10) {
                    // Action 10 names the first entry of the array. An empty array leaves the name
                    // as "", so the result starts with a space. An unnamed contact keeps its raw
                    // id, because admins already holds it.
                    String admins = "";
                    JSONArray remove = new JSONArray(thread.content);
                    if (remove.length() > 0) {
                        admins = "" + remove.get(0);
                        if (admins.equals(currentUserId)) {
                            admins = "" + ChatsFragment.this.getString(R.string.you);
                        } else {
                            Contact contact = contactStore.getContact(admins);
                            if (contact.name != null && contact.name != "")
                                admins = contact.name;
                        }
                    }
                    body = admins + " " + ChatsFragment.this.getString(R.string.memberExit);
                }
            } catch (JSONException ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
            return body;
        }
    }

    /**
     * Posts an ApplyChangeRunnable with the command, item and position to the UI thread.
     * updateThread calls it with position -1 and ADD_ITEM. synchronized covers only the posting,
     * not the later run.
     */
    public final synchronized void addConversationItem(ConversationItem item, int position, int command) {
        ChatsFragment.this.getActivity().runOnUiThread(new ApplyChangeRunnable(this, command, item, position));
    }

    /**
     * Adds or replaces the row for the thread's key, taking the unread count from CallStore for
     * the current user. Only messages whose scheduled time has passed, or that the current user
     * sent, are applied. A future incoming message is ignored here.
     */
    public final void updateThread(MessageHeader thread) {
        try {
            String subject = thread.threadId;
            long timestamp = thread.timestamp;
            int unread = CallStore.getInstance().getUnreadCount(this.currentUserId, thread.threadId);
            if ((thread.scheduledTime < System.currentTimeMillis()) || thread.sender.equals(this.currentUserId)) {
                if (this.threadTimestamps.containsKey(subject)) {
                    int index = -1;
                    index = indexOfThread(subject);
                    // The key can be present with no matching row in conversations, and then
                    // nothing changes.
                    if (index < 0) {
                        return;
                    } else {
                        ConversationItem citem = this.conversations.get(index);
                        // The existing item is updated in place with a freshly decrypted preview,
                        // a reloaded linked record when finalStatus is above 2, a reloaded member
                        // list, the new time and the unread count. The adapter is then refreshed
                        // on the UI thread. The row's position does not change here;
                        // onActivityResult and onPostExecute sort afterwards.
                        thread.preview = buildPreviewText(thread);
                        if (thread.finalStatus > 2)
                            citem.linkedRecord = ConversationItem.loadLinkedRecord(thread);
                        citem.threadInfo = thread;
                        citem.memberList = ConversationItem.loadMemberList(thread);
                        citem.createdAt = thread.timestamp;
                        citem.unreadCount = unread;
                        this.threadTimestamps.remove(subject);
                        this.threadTimestamps.put(subject, thread.timestamp);
                        ChatsFragment.this.getActivity().runOnUiThread(new RefreshAdapterRunnable(this));
                        return;
                    }
                } else {
                    // A new key is recorded here, and the row is appended on the UI thread, with
                    // position -1, through addConversationItem.
                    this.threadTimestamps.put(subject, thread.timestamp);
                    thread.preview = buildPreviewText(thread);
                    ConversationItem item = new ConversationItem(thread, this.currentUserId, CashewnutApplication.appContext);
                    item.createdAt = timestamp;
                    item.unreadCount = unread;
                    addConversationItem(item, -1, FullMessage.ADD_ITEM);
                }
                // Both branches that update an existing row return earlier, so only a newly added
                // thread gets here, and only while online. The worker then fetches its missing
                // contacts and group details.
                if (CashewnutApplication.checkNetworkConnected()) {
                    if (this.contactWorker == null) this.contactWorker = new ContactSyncWorker("contact");
                    this.contactWorker.enqueue(thread);
                }
            }
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
    }

    /**
     * Posts a ConversationUpdateRunnable with the command and the object to the UI thread. Callers
     * here pass either a MessageHeader or a GroupInfo.
     */
    public final void runOnUi(Object object, int command) {
        ChatsFragment.this.getActivity().runOnUiThread(new ConversationUpdateRunnable(this, command, object));
    }

    /**
     * STOP_SEARCH clears searching and returns true. Any other value sets searching and returns
     * false. onResume calls it with STOP_SEARCH.
     */
    public final boolean updateSearchState(int param) {
        boolean ret = true;
        if (param == FullMessage.STOP_SEARCH) {
            this.searching = false;
        } else {
            if (!this.searching) {
                this.searching = true;
            }
            ret = false;
        }
        return ret;
    }


    /**
     * Members may be plain id strings or objects holding cashew_id and status. A string entry
     * matches on the id alone, while an object matches only when its status is above 0; both
     * compare against the trimmed current id, ignoring case. Example:
     * {"cashew_id":"U1","status":"0"} does not count user "u1", but status "1" does. A missing
     * group returns false.
     */
    public final boolean isUserInGroup(String groupId) {
        boolean isInGroup = false;
        GroupInfo info = MediaUtils.loadItem(groupId);
        try {
            if (info == null) return isInGroup;
            JSONArray members = info.members;
            for (int x = 0; x < members.length(); x++) {
                if (members.get(x) instanceof String) {
                    if (this.currentUserId != null && this.currentUserId.trim().equalsIgnoreCase(members.getString(x)))
                        return true;
                } else {
                    JSONObject member = (JSONObject) members.get(x);
                    if (member.has("cashew_id")) {
                        String memberId = member.getString("cashew_id");
                        // status is read as a string and then parsed to an int.
                        int memberStatus = Integer.parseInt(member.getString("status"));
                        if (memberStatus > 0) {
                            if (this.currentUserId != null && this.currentUserId.trim().equalsIgnoreCase(memberId)) {
                                isInGroup = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        return isInGroup;
    }

    /**
     * Decrypts the thread message's stored body to make its preview. Group threads build the key
     * provider from the trimmed group id with no recipient list; other threads use the recipients
     * CallNotifier holds for the row id. With no key provider, or when decryption throws, the
     * result is the please_update_latest_release text. A failure before that returns "".
     */
    public final String buildPreviewText(MessageHeader thread) {
        String body = "";
        try {
            String sender = thread.sender;
            Vector<ChatEntry> eList = null;
            KeyProvider keyProvider = null;
            String groupId = thread.groupId;
            if (groupId != null && !groupId.equals("")) {
                keyProvider = MessageFormatter.getKeyProvider(thread.recipientList, sender, null, thread.groupId.trim());
            } else {
                eList = CallNotifier.getInstance().getRecipients(thread.id);
                keyProvider = MessageFormatter.getKeyProvider(thread.recipientList, sender, eList, "");
            }
            String message = AttachmentCleaner.getMessageBody(thread.id);
            try {
                if (keyProvider != null) {
                    body = MessageFormatter.decrypt(message, keyProvider);
                } else {
                    body += "" + getString(R.string.please_update_latest_release);
                }
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
                body += "" + getString(R.string.please_update_latest_release);
            }
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        return body;
    }

    /**
     * Compares the trimmed current id with the group's ownerId exactly, so case matters here,
     * unlike in isUserInGroup. A missing group returns false.
     */
    public final boolean isCurrentUserOwner(String groupId) {
        boolean isOwner = false;
        GroupInfo info = MediaUtils.loadItem(groupId);
        try {
            if (info == null) return isOwner;
            if (this.currentUserId != null && this.currentUserId.trim().equals(info.ownerId))
                isOwner = true;
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        return isOwner;
    }

    /**
     * A returned threadId that is already listed has its latest visible message reloaded and
     * applied through updateThread. The list is then sorted again so the updated thread moves to
     * its place by time. Unknown ids are ignored, so this path does not add a row.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("threadId")) {
            String threadKey = data.getExtras().getString("threadId");
            if (threadKey != null && threadKey.trim().length() > 0 && this.threadTimestamps.containsKey(threadKey)) {
                MessageHeader thread = CallStore.getInstance().getLatestMessage(threadKey, this.currentUserId);
                if (thread != null) {
                    updateThread(thread);
                    Collections.sort(this.conversations, new ThreadDateComparator());
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
        // Result code 100 sums the positive unread counts over all rows, and only a total of zero
        // cancels notifications. For example, counts 2, 0 and 3 give 5 and leave notifications in
        // place. The badge is updated either way when the user id is set.
        int unread = 0;
        switch (resultCode) {
            case 100:
                for (ConversationItem item : this.conversations)
                    unread = (item.unreadCount > 0) ? (unread + item.unreadCount) : unread;
                if (unread == 0) {
                    CashewnutApplication.cancelNotifications();
                }
                if (this.currentUserId != null) CashewnutApplication.updateBadge(this.currentUserId);
                break;
        }
    }

    /**
     * Each screen opened here is started for result with request code 101, and a failure to open
     * one is only logged.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.tips_layout:
                try {
                    Intent intent = new Intent(getActivity(), TipsActivity.class);
                    startActivityForResult(intent, 101);
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                }
                break;
            case R.id.tips_menu:
                try {
                    // The dialog holds a single disable entry, and DisableClickListener receives
                    // the same items array.
                    final CharSequence[] items = {getString(R.string.disable)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DisableClickListener(this, items));
                    builder.show();
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                }
                break;
            case R.id.fab:
                try {
                    Intent newMsg = new Intent(ChatsFragment.this.getActivity(), NewMessageActivity.class);
                    newMsg.putExtra("fabVisibity", false);
                    startActivityForResult(newMsg, 101);
                } catch (Exception ex) {
                    Logger.log(LOG_TAG + ex.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the app's language setting again after the platform's own handling.
     */
    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        CashewnutApplication.applyLanguageSetting();
    }

    /**
     * Entries are matched by title against the strings that onCreateContextMenu added, and the row
     * is found through the menu info's position. An unmatched title returns false, leaving the
     * selection to other handlers.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getTitle() == getString(R.string.conversation_groupinfo)) {
            try {
                ConversationItem citem = this.conversations.get(info.position);
                MessageHeader thread = citem.threadInfo;

                Intent intent = new Intent(getActivity(), GroupProfileActivity.class);
                intent.putExtra("GROUP_ID", thread.groupId);
                startActivityForResult(intent, 101);
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }

        } else if (item.getTitle() == getString(R.string.conversation_exitfromgroup)) {
            // Leaving needs a network connection and non-empty current and group ids. Without a
            // network, a toast is shown and nothing is sent.
            ConversationItem citem = this.conversations.get(info.position);
            MessageHeader thread = citem.threadInfo;
            String from = this.currentUserId;
            String to = thread.groupId;
            try {
                boolean isNetworkConnected = CashewnutApplication.checkNetworkConnected();
                if (!isNetworkConnected) {
                    CashewnutApplication.showCenterToast(getContext(), getString(R.string.sender_network_unavailable));
                } else if (from != null && !from.equals("") && to != null && !to.trim().equalsIgnoreCase("")) {
                    // A negative id from this lookup marks a group with no local row, the same
                    // test fetchGroupIfMissing uses.
                    GroupInfo ginfo = GroupDao.getInstance().getGroup(to, true);
                    // Only groups with a local row can be left. The request carries just the
                    // leaving user as its member list, with action 10. The stored group and its
                    // member count are handed to WaitForDeletionRunnable on the UI thread.
                    if (ginfo.id >= 0) {
                        int memberCount = ginfo.members.length();
                        JSONArray removeMember = new JSONArray();
                        removeMember.put(from);

                        GroupInfo gInfo = new GroupInfo();
                        gInfo.id = ginfo.id;
                        gInfo.groupId = to;
                        gInfo.userName = this.currentUserId;
                        gInfo.members = removeMember;
                        gInfo.action = 10;
                        ChatsFragment.this.getActivity().runOnUiThread(new WaitForDeletionRunnable(this, gInfo, ginfo, memberCount));
                    }
                }
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }

        } else if (item.getTitle() == getString(R.string.conversation_delete_group)) {
            ConversationItem citem = this.conversations.get(info.position);
            MessageHeader thread = citem.threadInfo;
            confirmDelete(info.position, thread.groupId);
        } else if (item.getTitle() == getString(R.string.conversation_contactinfo)) {
            try {
                // The profile receives the thread id, the sender as FROM, and the first member
                // entry's id as TO. A row with several contacts adds MULTI_PARTY and all their
                // ids; otherwise the thread's own type is passed.
                ConversationItem citem = this.conversations.get(info.position);
                MessageHeader thread = citem.threadInfo;
                ConversationItem.loadMemberList(thread);
                ChatEntry entry = ConversationItem.loadMemberList(thread).get(0);

                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("thread", thread.threadId);
                intent.putExtra("FROM", thread.sender);
                intent.putExtra("TO", entry.memberId);

                if (citem.threadList.size() > 1) {
                    intent.putExtra("type", FullMessage.MULTI_PARTY);
                    ArrayList<String> participents = new ArrayList<String>();
                    for (int x = 0; citem.threadList.size() > x; x++) {
                        Contact c = citem.threadList.get(x);
                        participents.add(c.cashewId);
                    }
                    intent.putExtra("participents", participents);
                } else {
                    intent.putExtra("type", thread.type);
                }
                startActivityForResult(intent, 101);
            } catch (Exception ex) {
                Logger.log(LOG_TAG + ex.getMessage());
            }
        } else if (item.getTitle() == getString(R.string.conversation_delete_messages)) {
            confirmDelete(info.position, "");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds the entries by thread kind. The owner check comes first, so an owner sees group info
     * and delete messages but no exit. A current member also sees exit, and someone no longer in
     * the group sees group info and delete group. Announcements offer only delete messages, and
     * other threads offer contact info and delete messages. Each title must match the checks in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ConversationItem citem = this.conversations.get(info.position);
            MessageHeader thread = citem.threadInfo;
            if (thread.groupId != null && !thread.groupId.equals("")) {
                if (isCurrentUserOwner(thread.groupId)) {
                    menu.add(0, v.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));

                } else if (isUserInGroup(thread.groupId)) {
                    menu.add(0, v.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));
                    menu.add(0, v.getId(), 2, getString(R.string.conversation_exitfromgroup));
                } else {
                    menu.add(0, v.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, v.getId(), 3, getString(R.string.conversation_delete_group));
                }
            } else if (thread.type == FullMessage.ANNOUNCEMENT) {
                menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));
            } else {
                menu.add(0, v.getId(), 0, getString(R.string.conversation_contactinfo));
                menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));
            }
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
    }

    /**
     * Inflates groups_menu through the activity's inflater and sets a SearchView, built on the
     * action bar's themed context, as the search item's action view. The cast needs a
     * MainTabsActivity host; otherwise the exception is logged and the search item is left without
     * a search view.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
           this.getActivity().getMenuInflater().inflate(R.menu.groups_menu, menu);
           MenuItem item = menu.findItem(R.id.action_search);
           ActionBar bar = ((MainTabsActivity) getActivity()).getSupportActionBar();
           this.searchView = new SearchView(bar.getThemedContext());

           MenuItemCompat.setShowAsAction(item, 9);
           MenuItemCompat.setActionView(item, this.searchView);
           this.searchView.setOnQueryTextListener(new SearchQueryListener(this));
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // An EXIT extra on the host's intent finishes the activity, but the view is still built
        // and returned.
        if (this.getActivity().getIntent().getBooleanExtra("EXIT", false))
            this.getActivity().finish();
        this.rootView = inflater.inflate(R.layout.chats_listview, container, false);
        setHasOptionsMenu(true);
        this.context = getActivity();
        // Tip visibility starts from the stored tips status and later follows TIPS_STATUS_CHANGED
        // events.
        this.tipsLayout = (RelativeLayout) this.rootView.findViewById(R.id.tips_layout);
        this.tipsMenu = (TextView) this.rootView.findViewById(R.id.tips_menu);
        this.fab = (FloatingActionButton) this.rootView.findViewById(R.id.fab);
        this.fab.setOnClickListener(this);
        this.tipsLayout.setOnClickListener(this);
        this.tipsMenu.setOnClickListener(this);

        if (CashewnutActivity.getTipsStatus()) {
            this.tipsLayout.setVisibility(View.VISIBLE);
        } else {
            this.tipsLayout.setVisibility(View.GONE);
        }
        this.swipeRefresh = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipe_refresh_layout);
        this.chatListView = (ListView) this.rootView.findViewById(R.id.chat_list_view);
        this.progressLayout = (LinearLayout) this.rootView.findViewById(R.id.listprogress);

        try {
            // The adapter must exist before setAdapter below, because getCount and getView read
            // conversations through it.
            this.adapter = (ChatsFragment.this).new ConversationAdapter(getActivity());
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        this.chatListView.setAdapter(this.adapter);
        this.chatListView.getDrawingCache(false);
        this.chatListView.setScrollingCacheEnabled(false);
        this.chatListView.setCacheColorHint(Color.TRANSPARENT);
        this.chatListView.setOnItemClickListener(this);
        this.swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh is handled by RefreshListener. The spinner is stopped at the end of
        // LoadThreadsTask.onPostExecute.
        this.swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        try {
            // The current user id is set before LoadThreadsTask starts, because its filtering and
            // unread scans compare senders with it.
            this.currentUserId = AccountStore.getInstance().getAccount().cashewId;
            AccountManager.getInstance();
            UserProfile profile = AccountManager.getProfile();
            this.currentUserName = profile.name;
            this.currentUserImage = profile.image;
            if (this.currentUserId != null) {
                CashewnutApplication.updateBadge(this.currentUserId);
            }
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(this.chatListView);
        try {
            // From Honeycomb on, execute runs tasks one at a time on a shared serial queue. The
            // thread pool executor lets this load run alongside other tasks, and older releases
            // only have execute.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new LoadThreadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
            } else {
                new LoadThreadsTask().execute("-1", true);
            }
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }

        // Registered after the load starts. These eleven events must match the list that onDestroy
        // unregisters, or this fragment keeps receiving callbacks after it is destroyed.
        EventBus.getInstance().register(this, EventBus.EVENT_1);
        EventBus.getInstance().register(this, EventBus.EVENT_2);
        EventBus.getInstance().register(this, EventBus.EVENT_3);
        EventBus.getInstance().register(this, EventBus.MESSAGE_UPDATED);
        EventBus.getInstance().register(this, EventBus.MESSAGE_ADDED);
        EventBus.getInstance().register(this, EventBus.EVENT_12);
        EventBus.getInstance().register(this, EventBus.CALL_LOG_ADDED);
        EventBus.getInstance().register(this, EventBus.MESSAGE_REMOVED);
        EventBus.getInstance().register(this, EventBus.EVENT_DATA_CLEARED);
        EventBus.getInstance().register(this, EventBus.GROUP_UPDATED);
        EventBus.getInstance().register(this, EventBus.TIPS_STATUS_CHANGED);
        return this.rootView;
    }

    /**
     * Unregisters the eleven events registered in onCreateView. A failure is logged, and the
     * unregister calls after it are skipped.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getInstance().unregister(this, EventBus.EVENT_1);
            EventBus.getInstance().unregister(this, EventBus.EVENT_2);
            EventBus.getInstance().unregister(this, EventBus.EVENT_3);
            EventBus.getInstance().unregister(this, EventBus.MESSAGE_UPDATED);
            EventBus.getInstance().unregister(this, EventBus.MESSAGE_ADDED);
            EventBus.getInstance().unregister(this, EventBus.EVENT_12);
            EventBus.getInstance().unregister(this, EventBus.CALL_LOG_ADDED);
            EventBus.getInstance().unregister(this, EventBus.MESSAGE_REMOVED);
            EventBus.getInstance().unregister(this, EventBus.EVENT_DATA_CLEARED);
            EventBus.getInstance().unregister(this, EventBus.GROUP_UPDATED);
            EventBus.getInstance().unregister(this, EventBus.TIPS_STATUS_CHANGED);
        } catch (Exception ex) {
            Logger.log(LOG_TAG + ex.getMessage());
        }
    }

    /**
     * Opens the thread, passing the header as SELECTED_MESSAGE with request code 100. Rows with
     * several contacts go as MULTI_PARTY with all their ids; others go with the thread's own type.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapter, View list, final int position, long id) {
        ConversationItem citem = this.conversations.get(position);
        MessageHeader thread = citem.threadInfo;
        Intent intent = new Intent(getActivity(),
                ConversationViewActivity.class);
        intent.putExtra("SELECTED_MESSAGE", thread);

        if (citem.threadList.size() > 1) {
            intent.putExtra("type", FullMessage.MULTI_PARTY);
            ArrayList<String> participents = new ArrayList<String>();
            for (int x = 0; citem.threadList.size() > x; x++) {
                Contact c = citem.threadList.get(x);
                participents.add(c.cashewId);
            }
            intent.putExtra("participents", participents);
        } else {
            intent.putExtra("type", thread.type);
        }
        startActivityForResult(intent, 100);
    }

    /**
     * Search is reset to stopped each time the fragment resumes.
     */
    @Override
    public final void onResume() {
        super.onResume();
        updateSearchState(FullMessage.STOP_SEARCH);
    }
}
