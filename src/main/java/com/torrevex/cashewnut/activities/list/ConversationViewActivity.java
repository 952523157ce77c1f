/*
 * Drives one chat thread. onCreate works out the thread, the group and the peers from either a
 * selected MessageHeader or from/to/threadId extras, registers for bus events and queues the first
 * page load. Rows live in messageItems, shared with MessageAdapter: a loading row kept first while
 * older pages remain, one date header per day tracked in dateHeaders, and message rows built by
 * newItem. Bus events and status callbacks become ConversationUpdateTask runs on the UI thread,
 * and list edits go through updateListItem. groupId, recipient, accountId and LOCAL_THREAD_ID are
 * static, so only one thread's values are held at a time.
 */
package com.torrevex.cashewnut.activities.list;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sinch.android.rtc.calling.Call;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.FilePickerActivity;
import com.torrevex.cashewnut.activities.MessagesDetailsActivity;
import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.attachments.ViewVideo;
import com.torrevex.cashewnut.audiocall.CallScreenActivity;
import com.torrevex.cashewnut.connection.ContactQueue;
import com.torrevex.cashewnut.connection.amqp.UploadProgress;
import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.model.OutgoingRequest;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;
import com.torrevex.cashewnut.videocall.VideoCallScreenActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import net.torrevex.aqua.life.R;

/**
 * The chat screen of one thread: a contact, several contacts or a group. Messages load 20 at a
 * time, newest at the bottom, under one date header per day.
 */
public class ConversationViewActivity extends CashewnutActivity implements EventBus.Listener,
        View.OnClickListener, DialogInterface.OnClickListener, AbsListView.OnScrollListener {
    static String LOG_TAG = "ConversationViewActivity";
    /** The thread shown on screen; messages of it keep their own timestamps. */
    static String LOCAL_THREAD_ID = "";
    /**
     * Static so helper classes and the static checks (isMember, shouldSkip) can read them; opening
     * another conversation overwrites them.
     */
    static String groupId = "";
    static String recipient = "";
    static String accountId = "";
    /**
     * Request codes for onActivityResult; hasPermission uses its own codes 0 to 2 for permission
     * requests.
     */
    private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2, REQUEST_AUDIO = 3, REQUEST_FILE = 4,
            REQUEST_GROUP = 12;
    /**
     * Registered in onCreate and unregistered in onDestroy; onEvent sorts them into group changes,
     * removals, additions and updates.
     */
    private static final int[] EVENTS = {EventBus.EVENT_1, EventBus.EVENT_2, EventBus.EVENT_3, EventBus.MESSAGE_ADDED,
            EventBus.MESSAGE_UPDATED, EventBus.MESSAGE_REMOVED, EventBus.CALL_LOG_ADDED, EventBus.GROUP_UPDATED};

    ListView listView;
    MessageAdapter adapter;
    /**
     * The adapter's backing list, passed straight to ArrayAdapter, so edits here show after
     * notifyDataSetChanged.
     */
    final ArrayList<ConversationItem> messageItems = new ArrayList<ConversationItem>();
    /**
     * Local-midnight timestamps (from dayOf) of days that already have a header row; cleared
     * together with messageItems.
     */
    final ArrayList<Long> dateHeaders = new ArrayList<Long>();
    /**
     * Server ids marked read while a page of older messages loads, so their receipts go out in one
     * batch.
     */
    final Vector<Integer> unreadIds = new Vector<Integer>();
    final ArrayList<Contact> recipients = new ArrayList<Contact>();
    /**
     * Sorted positions in messageItems selected in action mode; a TreeSet keeps them ascending, so
     * the first is the topmost row.
     */
    final TreeSet<Integer> selectedPositions = new TreeSet<Integer>();
    String threadId = "";
    String appType = "";
    /**
     * reload sets it back to 0 before the first page is fetched again.
     */
    int loadedCount = 0;
    /** A row to keep in view (a date search result); while set, new messages do not scroll. */
    Integer pendingSelection = null;
    boolean longClickHandled = false;
    ActionMode actionMode;
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Row whose audio is playing, or -1; openMessage compares it to tell a second tap (stop) from
     * a new one.
     */
    int playingPosition = -1;
    View slideView;
    boolean isRecording = false;
    TextView titleView;
    View composerLayout, notMemberLayout;
    String scheduleTime = "-1";
    ScheduleOptions scheduleOptions = new ScheduleOptions();
    int scheduleDay, scheduleMonth, scheduleYear, scheduleHour, scheduleMinute;
    /**
     * The one loading row, recognised by reference everywhere: findItemPosition, the comparator,
     * toggleSelection and getView all test item == loadingItem.
     */
    private final ConversationItem loadingItem = new ConversationItem();
    private final ArrayList<String> peers = new ArrayList<String>();
    /**
     * Null when the intent lacks the extra; it is handed to ProfileActivity as received.
     */
    private ArrayList<String> participants;
    private int conversationType;
    private EditText messageEdit;
    private View sendButton, recordButton;
    private MediaRecorder recorder;
    private String recordPath, cameraPath, searchLabel;
    private long recordStart;

    /** The choices of the schedule dialog; "-1" and -1 mean not set. */
    static final class ScheduleOptions {
        String repeatTimes = "-1", sendNow = "-1", frequency = "1", noneSelected = "-1";
        /**
         * sendMessage copies this into the request and then sets it back to -1, so a schedule
         * applies to one message only.
         */
        long scheduledTime = -1;
    }

    /**
     * Null, empty and all-space ids are all refused.
     */
    static boolean isValidRecipient(String id) {
        return !blank(id);
    }

    static boolean isMember(String group) {
        GroupInfo info = MediaUtils.loadItem(group);
        // The group is read through MediaUtils.loadItem and the trimmed account id looked up among
        // its members; a missing group or member list counts as not a member.
        return info != null && info.members != null && GroupProfileActivity.indexOfMember(info.members, accountId.trim()) >= 0;
    }

    /** An acknowledgement is requested: the reader unlocks the message to acknowledge it. */
    static boolean isLocked(Message message) {
        return message.acknowledge == 1;
    }

    /** An expiring message stays hidden until it is first read. */
    static boolean isConcealed(Message message) {
        // Only MessageHeader instances qualify; an expiry of 0 already counts, while the -1 that
        // sendMessage writes when expiry is off does not.
        return message instanceof MessageHeader && ((MessageHeader) message).expiry >= 0;
    }

    public static Bitmap getCachedBitmap(String path) {
        // Path-keyed bitmap cache held by CashewnutApplication; updateAttachmentView fills it on a
        // miss.
        return CashewnutApplication.getCachedBitmap(path);
    }

    public static void cacheBitmap(String path, Bitmap bitmap) {
        CashewnutApplication.cacheBitmap(path, bitmap);
    }

    /** A fresh preview (never the cached one, callers may recycle it): a video frame or a quarter-size image. */
    public static Bitmap loadScaledBitmap(String path) {
        try {
            // The type is guessed from the path; a video yields a single MINI_KIND frame instead
            // of a decoded image.
            if (AttachmentTypes.isVideo(AttachmentTypes.getMimeType(path))) {
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 keeps every fourth pixel per side: a 4000x3000 photo decodes to
            // 1000x750, a sixteenth of the memory.
            options.inSampleSize = 4;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Logger.log(LOG_TAG + e.getMessage());
            return null;
        }
    }

    static File getAttachmentFile(Message message, Attachment attachment) {
        return ImageGalleryActivity.findCachedFile(message, attachment);
    }

    /** The complete local file, the downloaded copy (moved to Media), or the sender's own file; null when none exists. */
    static File findLocalFile(Message message, Attachment attachment) {
        File file = getAttachmentFile(message, attachment);
        if (file == null) {
            // Next comes AttachmentStore's copy, looked up by the attachment name and the message
            // id with "_0". Last comes the attachment's own path, where "" + path turns a null
            // path into the name "null", which fails exists() and yields null.
            String copy = AttachmentStore.resolveFile(attachment.name, message.id + "_0", null, 0, message.restriction == 3);
            file = new File(copy != null ? copy : "" + attachment.path);
        }
        return file.exists() ? file : null;
    }

    static String mimeOf(Attachment attachment) {
        // A blank stored type falls back to a guess from the file name.
        return blank(attachment.mimeType) ? AttachmentTypes.getMimeType(attachment.name) : attachment.mimeType;
    }

    /** Fills a row's thumbnail and file name from the message's first attachment. */
    static void updateAttachmentView(ConversationViewActivity activity, MessageHeader message, View view) {
        int pos = findItemPosition(activity, message.id);
        // Rows that are gone or carry no attachment are left untouched.
        if (pos < 0 || activity.messageItems.get(pos).linkedRecord == null) return;
        Attachment attachment = activity.messageItems.get(pos).linkedRecord;
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        ((TextView) view.findViewById(R.id.file_name)).setText(attachment.name);
        String mime = mimeOf(attachment);
        File file = findLocalFile(message, attachment);
        Bitmap bitmap = null;
        // Only images and videos with a local file get a real thumbnail; anything else gets an
        // icon below.
        if (file != null && (AttachmentTypes.isImage(mime) || AttachmentTypes.isVideo(mime))) {
            bitmap = getCachedBitmap(file.getPath());
            // Only a freshly decoded bitmap is put into the cache; a cache hit is used as is.
            if (bitmap == null) {
                bitmap = loadScaledBitmap(file.getPath());
                if (bitmap != null) cacheBitmap(file.getPath(), bitmap);
            }
        }
        if (bitmap != null) {
            thumbnail.setImageBitmap(bitmap);
        } else {
            // Without a bitmap the icon follows the type: picture, video, or a generic file.
            thumbnail.setImageResource(AttachmentTypes.isImage(mime) ? R.drawable.documentpicture
                    : AttachmentTypes.isVideo(mime) ? R.drawable.documentvideo : R.drawable.ic_file);
        }
    }

    /** The row of the message with this local id, or -1. */
    static int findItemPosition(ConversationViewActivity activity, int messageId) {
        for (int i = 0; i < activity.messageItems.size(); i++) {
            MessageHeader m = activity.messageItems.get(i).threadInfo;
            // Date headers and the loading row carry placeholder headers whose id could match, so
            // they are skipped.
            if (m != null && m.viewType != FullMessage.TYPE_DATE_HEADER && activity.messageItems.get(i) != activity.loadingItem
                    && m.id == messageId) return i;
        }
        return -1;
    }

    /**
     * Incoming messages scheduled for later are not shown yet; expired ones are not shown and go
     * into the map (server id to folder) so the server drops them too.
     */
    static boolean shouldSkip(HashMap<Integer, String> expired, MessageHeader header) {
        // Incoming means sent by anyone other than this account.
        boolean incoming = !accountId.equals(header.sender);
        // Someone else's message scheduled for later stays hidden until its time; the user's own
        // scheduled messages still show, with a clock icon in getView.
        if (incoming && header.scheduledTime > System.currentTimeMillis()) return true;
        // Expiry set but expiryTime below 0 counts as expired: expiry 5 with expiryTime -1 records
        // the server id and hides the row.
        if (header.expiry >= 0 && header.expiryTime < 0) {
            expired.put(header.serverId, incoming ? FullMessage.TYPE_INCOMING : FullMessage.TYPE_OUTGOING);
            return true;
        }
        return false;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = (TextView) findViewById(R.id.title);
        listView = (ListView) findViewById(R.id.list);
        composerLayout = findViewById(R.id.composer);
        notMemberLayout = findViewById(R.id.not_a_member_layout);
        slideView = findViewById(R.id.slide_view);
        messageEdit = (EditText) findViewById(R.id.message);
        sendButton = findViewById(R.id.send);
        recordButton = findViewById(R.id.record);
        // Set before any row is built or static check runs, since they all compare against it.
        accountId = username;

        Intent intent = getIntent();
        MessageHeader selected = (MessageHeader) intent.getSerializableExtra("SELECTED_MESSAGE");
        conversationType = intent.getIntExtra("type", 0);
        participants = intent.getStringArrayListExtra("participents");
        if (selected != null) {
            groupId = selected.groupId;
            // The thread key prefers the group id, then the thread id, then the raw recipient
            // list.
            threadId = !blank(groupId) ? groupId : !blank(selected.threadId) ? selected.threadId : selected.recipientList;
            // Peers come from the participants extra or the comma-split recipient list, without
            // blanks or the user's own id: "alice,me,bob" gives alice and bob.
            for (String id : participants != null ? participants : MediaUtils.splitToVector("" + selected.recipientList, ",")) {
                if (!blank(id) && !id.trim().equals(accountId)) peers.add(id.trim());
            }
            // A message whose lists named only the user still gets its remote user as peer.
            if (peers.isEmpty() && !blank(selected.remoteUserId)) peers.add(selected.remoteUserId);
        } else {
            String from = intent.getStringExtra("from"), to = intent.getStringExtra("to");
            threadId = intent.getStringExtra("threadId");
            groupId = intent.getStringExtra("groupId");
            // The peer is whichever of from and to is not the user; a group conversation adds
            // none.
            String peer = accountId.equals(from) ? to : from;
            if (blank(groupId) && !blank(peer)) peers.add(peer);
        }
        // Nulls become "" so the equals calls in inThread and onEvent cannot throw.
        if (groupId == null) groupId = "";
        if (threadId == null) threadId = "";
        LOCAL_THREAD_ID = threadId;
        // Only a one-to-one thread has a recipient, its first peer.
        recipient = blank(groupId) && !peers.isEmpty() ? peers.get(0) : "";
        appType = blank(groupId) ? recipient : groupId;
        for (String peer : peers) {
            Contact contact = ContactStore.getInstance().getContact(peer);
            // The peer id is written into the contact so the title can fall back to it when the
            // contact has no name.
            contact.cashewId = peer;
            recipients.add(contact);
        }
        showTitle();

        // The list starts with just the loading row, with an empty header and status so the
        // adapter can draw it.
        loadingItem.threadInfo = new MessageHeader();
        loadingItem.status = "";
        messageItems.add(loadingItem);
        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        listView.setOnScrollListener(this);
        listView.getViewTreeObserver().addOnPreDrawListener(new ActionBarHeightListener(this));
        messageEdit.addTextChangedListener(new SearchTextWatcher(this));
        sendButton.setOnClickListener(this);
        recordButton.setOnTouchListener(new SwipeTouchListener(this));
        findViewById(R.id.attach).setOnClickListener(this);
        titleView.setOnClickListener(this);
        // Sets the starting button state: an empty field shows the record button, not Send.
        onInputChanged();
        // In a group the composer also depends on membership, so its visibility is refreshed once.
        if (!blank(groupId)) runOnUiThread(new UpdateComposeVisibilityTask(this));
        new Thread(new ConversationCheckTask(this)).start();
        for (int event : EVENTS) EventBus.getInstance().register(this, event);
        CashewnutApplication.cancelNotifications();

        // Posted to run after layout, in this order: the first page loads, then the last row is
        // selected so the newest message shows.
        listView.post(new LoadMoreMessagesTask(this));
        listView.post(new SelectLastItemTask(this));
        // Only on first creation, so recreating the activity (e.g. on rotation) neither refills
        // the text nor sends the shared file again.
        if (savedInstanceState == null) {
            String text = intent.getStringExtra("forwarded_message");
            if (!blank(text)) messageEdit.setText(text);
            String path = intent.getStringExtra("filePath");
            // A shared file path wins over a forwarded attachment; the file is sent at once with
            // the given mime type.
            if (blank(path)) path = intent.getStringExtra("forwarded_attchment");
            if (!blank(path)) sendMessage("", path, intent.getStringExtra("mimeType"));
        }
    }

    private void showTitle() {
        if (!blank(groupId)) {
            GroupInfo group = GroupDao.getInstance().getGroup(groupId, true);
            // A group's title is its stored name set through UnescapedTextTask; without a name the
            // generic group string shows.
            if (group != null && !blank(group.name)) runOnUiThread(new UnescapedTextTask(this, group));
            else titleView.setText(R.string.group);
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        // Each recipient's name or, failing that, its id, joined as "Ann, bob".
        for (Contact c : recipients) names.add(blank(c.name) ? c.cashewId : c.name);
        titleView.setText(TextUtils.join(", ", names));
    }

    @Override
    protected void onDestroy() {
        for (int event : EVENTS) EventBus.getInstance().unregister(this, event);
        mediaPlayer.reset();
        if (recorder != null) recorder.release();
        super.onDestroy();
    }

    @Override
    public final void onEvent(int event, Object... params) {
        // Events without a payload are ignored.
        if (params == null || params.length == 0) return;
        Object data = params[0];
        if (event == EventBus.GROUP_UPDATED) {
            // The payload is a GroupInfo or a value whose string form is the group id.
            String id = data instanceof GroupInfo ? ((GroupInfo) data).groupId : String.valueOf(data);
            // Only this thread's group matters; then both the title and the composer's visibility
            // are refreshed.
            if (!blank(groupId) && groupId.equals(id)) {
                GroupInfo group = GroupDao.getInstance().getGroup(groupId, true);
                if (group != null && group.name != null) runOnUiThread(new UnescapedTextTask(this, group));
                runOnUiThread(new UpdateComposeVisibilityTask(this));
            }
        } else if (data instanceof MessageHeader) {
            // MESSAGE_REMOVED removes; EVENT_1, MESSAGE_ADDED and CALL_LOG_ADDED add; EVENT_2,
            // EVENT_3 and MESSAGE_UPDATED update. Payloads that are not a MessageHeader are
            // ignored.
            int change = event == EventBus.MESSAGE_REMOVED ? FullMessage.EVENT_REMOVED
                    : (event == EventBus.EVENT_1 || event == EventBus.MESSAGE_ADDED || event == EventBus.CALL_LOG_ADDED)
                    ? FullMessage.EVENT_ADDED : FullMessage.EVENT_UPDATED;
            runOnUiThread(new ConversationUpdateTask(this, change, data));
        }
    }

    @Override
    public void updateMessageStatus(MessageHeader message, int state) {
        // Status and upload-progress callbacks take the same route as an update event; the state
        // and type arguments are not consulted.
        runOnUiThread(new ConversationUpdateTask(this, FullMessage.EVENT_UPDATED, message));
    }

    @Override
    public void updateUploadProgress(UploadProgress progress, int type) {
        runOnUiThread(new ConversationUpdateTask(this, FullMessage.EVENT_UPDATED, progress));
    }

    private boolean inThread(MessageHeader m) {
        // A message belongs here by thread id, by recipient list, or, in a group thread, by group
        // id.
        return threadId.equals(m.threadId) || threadId.equals(m.recipientList)
                || (!blank(groupId) && groupId.equals(m.groupId));
    }

    /** Adds, refreshes or removes the row of a message of this thread; false when nothing changed. */
    final boolean applyMessage(MessageHeader message, boolean older, int event) {
        if (!inThread(message)) return false;
        int pos = findItemPosition(this, message.id);
        if (event == FullMessage.EVENT_REMOVED) {
            // Removal is reported as a change only when the row existed.
            if (pos >= 0) updateListItem(messageItems.get(pos), pos, FullMessage.EVENT_REMOVED);
            return pos >= 0;
        }
        // The stored copy wins over the payload, so the row shows the latest saved state.
        MessageHeader stored = new MessageStore().getMessage(message.id, true);
        if (stored != null) message = stored;
        if (pos < 0) {
            // A new row unless shouldSkip hides it; the map passed in is dropped, so expired ids
            // found here are reported nowhere.
            return !shouldSkip(new HashMap<Integer, String>(), message) && addMessageItem(message, older, FullMessage.EVENT_ADDED);
        }
        // An existing row is rebuilt from the message rather than patched.
        messageItems.set(pos, newItem(message));
        adapter.notifyDataSetChanged();
        return true;
    }

    private ConversationItem newItem(MessageHeader message) {
        ConversationItem item = new ConversationItem(message, accountId, this);
        // The status string marks the side: outgoing when this account sent it.
        item.status = accountId.equals(message.sender) ? FullMessage.TYPE_OUTGOING : FullMessage.TYPE_INCOMING;
        return item;
    }

    /**
     * Adds a message row and, for a new day, its date header. Unread incoming messages that are
     * neither locked nor concealed are marked read; the read receipts of a page go out together
     * after the page (unreadIds), a live message's at once.
     */
    final boolean addMessageItem(MessageHeader header, boolean older, int action) {
        // A message already listed is not added twice.
        if (findItemPosition(this, header.id) >= 0) return false;
        ConversationItem item = newItem(header);
        // A receipt goes out only when markOwnEntryRead actually changed the entry, so each
        // message is reported read once.
        if (item.status.equals(FullMessage.TYPE_INCOMING) && !isLocked(header) && !isConcealed(header) && markOwnEntryRead(item)) {
            // Page loads batch their ids in unreadIds; a live message is reported on its own at
            // once.
            if (older) {
                unreadIds.add(header.serverId);
            } else {
                Vector<Integer> ids = new Vector<Integer>();
                ids.add(header.serverId);
                ScheduledMessageManager.markRead(ids);
            }
        }
        long day = dayOf(header.timestamp);
        // The first message of a day adds its header with the same action; the header's midnight
        // timestamp sorts it ahead of that day's messages.
        if (!dateHeaders.contains(day)) {
            dateHeaders.add(day);
            ConversationItem dateItem = new ConversationItem();
            dateItem.threadInfo = new MessageHeader();
            dateItem.threadInfo.viewType = FullMessage.TYPE_DATE_HEADER;
            dateItem.threadInfo.timestamp = day;
            dateItem.status = "";
            updateListItem(dateItem, 0, action);
        }
        updateListItem(item, 0, action);
        return true;
    }

    /** Marks the user's own recipient entry of the row read; false when it already was. */
    private boolean markOwnEntryRead(ConversationItem item) {
        // A row without member entries is never marked read.
        for (int i = 0; item.memberList != null && i < item.memberList.size(); i++) {
            ChatEntry entry = item.memberList.get(i);
            // Only the user's own entry, and only below READ; the change is saved through
            // CallNotifier under the entry's id.
            if (accountId.equals(entry.memberId) && entry.readState < FullMessage.READ) {
                entry.readState = FullMessage.READ;
                CallNotifier.getInstance().updateRecipient(entry, entry.id);
                return true;
            }
        }
        return false;
    }

    private static long dayOf(long time) {
        // Drops the time of day in the device's time zone: a 14:35 message and a 09:10 message of
        // the same day share one midnight value, and so one header.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    final void updateListItem(ConversationItem item, int position, int action) {
        // Every list change runs through ListUpdateTask on the UI thread; from the UI thread
        // runOnUiThread runs it at once.
        runOnUiThread(new ListUpdateTask(this, action, item, position));
    }

    final ConversationItem getLoadingItem() {
        return loadingItem;
    }

    /** Shows a date search result in place of the thread; Back returns to the thread. */
    final void showConversationItems(ArrayList items) {
        // The loading row is not re-added, so scrolling up does not page into the search result.
        messageItems.clear();
        dateHeaders.clear();
        // Added as older messages, so their read receipts are collected in unreadIds.
        for (Object message : items) addMessageItem((MessageHeader) message, true, FullMessage.EVENT_ADDED);
        // A non-null value marks the search view; onBackPressed reloads the thread instead of
        // leaving.
        pendingSelection = 0;
        listView.setSelection(0);
        ((Toolbar) findViewById(R.id.toolbar)).setSubtitle(searchLabel);
    }

    /** Runs off the UI thread: reads the whole thread and keeps the messages in range, newest first. */
    final void loadMessagesInRange(long from, long to, String label) {
        ArrayList<MessageHeader> found = new ArrayList<MessageHeader>();
        List<MessageHeader> thread = CallStore.getInstance().getMessagesForThread(threadId);
        HashMap<Integer, String> expired = new HashMap<Integer, String>();
        for (int i = thread.size() - 1; i >= 0; i--) {
            MessageHeader m = thread.get(i);
            // Both bounds are inclusive.
            if (m.timestamp >= from && m.timestamp <= to && !shouldSkip(expired, m)) found.add(m);
        }
        // With nothing found the current list stays and only a toast shows.
        if (found.isEmpty()) {
            runOnUiThread(new NoConversationToastTask(this));
        } else {
            // Kept for showConversationItems, which puts it into the toolbar subtitle.
            searchLabel = label;
            runOnUiThread(new ConversationLoadTask(this, found));
        }
    }

    /**
     * Returns to the state after onCreate: rows, headers, count, search mode and subtitle are
     * cleared, the loading row comes back, the first page loads at once and the last row is
     * selected after layout.
     */
    private void reload() {
        messageItems.clear();
        dateHeaders.clear();
        loadedCount = 0;
        pendingSelection = null;
        ((Toolbar) findViewById(R.id.toolbar)).setSubtitle(null);
        messageItems.add(loadingItem);
        adapter.notifyDataSetChanged();
        new LoadMoreMessagesTask(this).run();
        listView.post(new SelectLastItemTask(this));
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int state) {
        // Older messages load only when scrolling stops at the very top and the loading row is
        // still first.
        if (state == SCROLL_STATE_IDLE && listView.getFirstVisiblePosition() == 0 && !messageItems.isEmpty()
                && messageItems.get(0) == loadingItem) {
            // Skips the rows just added so the view stays near the same message: 30 rows before
            // and 52 after selects row 22.
            int before = messageItems.size();
            new LoadMoreMessagesTask(this).run();
            listView.setSelection(Math.max(0, messageItems.size() - before));
        }
    }

    @Override
    public final void onScroll(AbsListView view, int first, int visible, int total) {
    }

    final void cancelAlert() {
        CashewnutApplication.cancelNotifications();
    }

    final void toggleSelection(int position) {
        ConversationItem item = messageItems.get(position);
        // The loading row and date headers cannot be selected.
        if (item == loadingItem || item.threadInfo.viewType == FullMessage.TYPE_DATE_HEADER) return;
        // remove returns false when the position was not selected, so the same call toggles either
        // way.
        if (!selectedPositions.remove(position)) selectedPositions.add(position);
        if (selectedPositions.isEmpty()) {
            // Ending the mode runs onDestroyActionMode, which clears the selection and redraws.
            if (actionMode != null) actionMode.finish();
        } else {
            // The first selection starts the mode; its title is the number of selected rows.
            if (actionMode == null) actionMode = startSupportActionMode(new SelectionHandler());
            actionMode.setTitle(String.valueOf(selectedPositions.size()));
        }
        adapter.notifyDataSetChanged();
    }

    /** Opens a tapped message: acknowledge, reveal, or open, play or fetch its attachment. */
    final void openMessage(Message message) {
        int pos = findItemPosition(this, message.id);
        if (pos < 0) return;
        ConversationItem item = messageItems.get(pos);
        Attachment attachment = item.linkedRecord;
        // A locked message with an attachment skips this dialog and opens its file below.
        if (isLocked(message) && attachment == null) {
            unlockMessage(pos);
            return;
        }
        // The first tap on an unread expiring message reveals it and sends its receipt at once.
        if (isConcealed(message) && message.readTime < 0L) {
            revealMessage(message);
            Vector<Integer> ids = new Vector<Integer>();
            ids.add(message.serverId);
            ScheduledMessageManager.markRead(ids);
            return;
        }
        // Plain text has nothing to open.
        if (attachment == null) return;
        File file = findLocalFile(message, attachment);
        if (file == null) {
            // With no local copy, AttachmentUploadTask runs on a new thread with the row's header.
            new Thread(new AttachmentUploadTask(this, item.threadInfo)).start();
            return;
        }
        String mime = mimeOf(attachment);
        try {
            if (AttachmentTypes.isAudio(mime)) {
                // A tap on the playing row stops it; any other tap switches tracks. reset is
                // needed first because MediaPlayer only accepts a data source in its idle state.
                boolean stop = playingPosition == pos && mediaPlayer.isPlaying();
                mediaPlayer.reset();
                playingPosition = -1;
                if (!stop) {
                    mediaPlayer.setDataSource(file.getPath());
                    // prepare runs synchronously, so playback starts within this tap.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    playingPosition = pos;
                }
                adapter.notifyDataSetChanged();
            } else if (AttachmentTypes.isVideo(mime)) {
                startActivity(new Intent(this, ViewVideo.class).putExtra("videoFilePath", file.getPath()));
            } else if (AttachmentTypes.isImage(mime)) {
                // the gallery lists downloaded media under MediaUtils' form of the path
                startActivity(new Intent(this, ImageGalleryActivity.class).putExtra("path", MediaUtils.getMediaPath(message.restriction == 3)
                        + file.getName()).putExtra("thread", threadId));
            } else {
                Intent view = new Intent(Intent.ACTION_VIEW);
                // Other apps get a content URI from FileProvider with read permission granted, not
                // a raw file path.
                view.setDataAndType(FileProvider.getUriForFile(this, "net.torrevex.aqua.life.provider", file), mime);
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(view);
            }
        } catch (ActivityNotFoundException e) {
            // When no app handles the type, the file name is shown instead.
            CashewnutApplication.showCenterToast(getApplicationContext(), file.getName());
        } catch (Exception e) {
            Logger.log(LOG_TAG + e.getMessage());
        }
    }

    /** Shows a message that asks for an acknowledgement; OK sends it. */
    final void unlockMessage(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.acknowledgement);
        builder.setMessage(messageItems.get(position).threadInfo.content);
        builder.setPositiveButton(R.string.ok, new ConfirmDeleteListener(this, position));
        builder.setNegativeButton(R.string.dlg_cancel, null);
        builder.show();
    }

    final void revealMessage(Message message) {
        // A read time at or above 0 makes getView show the text from now on, and it is saved so it
        // persists.
        message.readTime = System.currentTimeMillis();
        new MessageStore().updateMessage((MessageHeader) message, message.id);
        int pos = findItemPosition(this, message.id);
        // The user's own entry is marked read in the row as well.
        if (pos >= 0) markOwnEntryRead(messageItems.get(pos));
        adapter.notifyDataSetChanged();
    }

    final void setMessageStatus(MessageHeader message, String status) {
        int pos = findItemPosition(this, message.id);
        if (pos >= 0) {
            messageItems.get(pos).status = status;
            // The row is refreshed with UPDATE_ITEM after its status string changes.
            updateListItem(messageItems.get(pos), pos, FullMessage.UPDATE_ITEM);
        }
    }

    final void onInputChanged() {
        // Whitespace-only text counts as empty and shows the record button.
        boolean empty = messageEdit.getText().toString().trim().length() == 0;
        sendButton.setVisibility(empty ? View.GONE : View.VISIBLE);
        recordButton.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** 0 asks for the microphone, 1 for storage, 2 for the camera; a missing permission is requested. */
    final boolean hasPermission(int which) {
        // The number also serves as the permission request code.
        String permission = which == 0 ? Manifest.permission.RECORD_AUDIO
                : which == 1 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.CAMERA;
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        // The request is answered later, so false is returned now and the action waits for the
        // user's next tap.
        ActivityCompat.requestPermissions(this, new String[]{permission}, which);
        return false;
    }

    final boolean startRecording() {
        try {
            // A new file per note in Media, named VOICE_ plus the current milliseconds. The calls
            // below follow the order MediaRecorder requires: source, format, encoder, output,
            // prepare, start.
            recordPath = MediaUtils.getDirectory("Media") + "VOICE_" + System.currentTimeMillis() + ".3gp";
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            // Taken after start, so the length check measures actual recording time.
            recordStart = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            Logger.log(LOG_TAG + e.getMessage());
            return false;
        }
    }

    /** Stops the recorder; the note is sent when asked and at least a second long. */
    final void stopRecording(boolean send) {
        try {
            // stop throws when no audio was captured, as after a very short press, and the note is
            // then discarded.
            recorder.stop();
        } catch (Exception e) {
            send = false;
        }
        recorder.release();
        recorder = null;
        // Notes under 1000 ms are deleted: an 800 ms press sends nothing.
        if (send && System.currentTimeMillis() - recordStart >= 1000) {
            sendMessage("", recordPath, "audio/3gpp");
        } else {
            new File(recordPath).delete();
        }
    }

    final void updateRecordingView() {
        if (isRecording) {
            slideView.setVisibility(View.VISIBLE);
            slideView.setX(slideView.getWidth());
            slideView.animate().x(0).setDuration(200).setListener(new ResetPositionListener(this));
        } else {
            slideView.animate().x(-slideView.getWidth()).setDuration(200).setListener(new HideViewAnimatorListener(this));
        }
    }

    /** Sends a text and/or one file with the priority, expiry, restriction and acknowledgement set in settings. */
    private void sendMessage(String text, String path, String mimeType) {
        OutgoingRequest request = new OutgoingRequest();
        AppSettings settings = new NotificationSettingsRepository().getSettings();
        int expiry = -1;
        if (settings != null) {
            // Priority is sent only when it is 0 or more.
            if (settings.priority >= 0) request.priority = "" + settings.priority;
            // Expiry minutes apply only when expiry is enabled; otherwise "-1" is sent.
            if (settings.expiryEnabled > 0) expiry = settings.expiryMinutes;
            request.expiryTime = "" + expiry;
            // Restriction is sent as "3" or "0" and acknowledgement as "1" or "0"; the header
            // fields below parse them back.
            request.restriction = settings.restriction > 0 ? "3" : "0";
            request.ackRequest = settings.acknowledgement > 0 ? "1" : "0";
        }
        request.scheduledTime = scheduleOptions.scheduledTime;
        HashMap<String, String> files = new HashMap<String, String>();
        // Files are keyed by file name; a blank path sends text only.
        if (!blank(path)) files.put(new File(path).getName(), path);
        // The address is the group id, or the peers joined with commas in a one-to-one or
        // multi-contact thread.
        FullMessage message = OutboundManager.buildMessage(accountId, blank(groupId) ? TextUtils.join(",", peers) : groupId,
                " ", text, files, request);
        // The same flags and thread go into the local header, so the new row shows them before the
        // server answers.
        message.header.expiry = expiry;
        message.header.restriction = Integer.parseInt(request.restriction);
        message.header.acknowledge = Integer.parseInt(request.ackRequest);
        message.header.threadId = threadId;
        message.header.content = text;
        for (Attachment attachment : message.attachments) {
            // A given mime type overrides the guessed one on every attachment.
            if (!blank(mimeType)) attachment.mimeType = mimeType;
        }
        runOnUiThread(new ReadReceiptTask(this, message));
        // The schedule resets after each send, and search mode is cleared so ScrollToLatestTask
        // can move to the newest row.
        scheduleOptions.scheduledTime = -1;
        scheduleTime = "-1";
        pendingSelection = null;
        listView.post(new ScrollToLatestTask(this));
    }

    final void startVoiceCall(String callee) {
        startCall(callee, false);
    }

    final void startVideoCall(String callee) {
        startCall(callee, true);
    }

    private void startCall(String callee, boolean video) {
        // No call service or a failed call both end in the no-connection toast.
        Call call = sinchBinder == null ? null : video ? sinchBinder.callUserVideo(callee) : sinchBinder.callUser(callee);
        if (call == null) {
            CashewnutApplication.showCenterToast(getApplicationContext(), getString(R.string.no_connection_call));
            return;
        }
        Intent intent = new Intent(this, video ? VideoCallScreenActivity.class : CallScreenActivity.class);
        // The call screen is told which call to show by its id.
        intent.putExtra("CALL_ID", call.getCallId());
        startActivity(intent);
    }

    /** Asks for the details of a contact this device does not know yet. */
    final void handleExternalConversation() {
        for (String peer : peers) {
            Contact contact = ContactStore.getInstance().getContact(peer);
            // Contacts without a name are queued by trimmed id so their details can be fetched.
            if (blank(contact.name)) ContactQueue.getInstance().enqueue(peer.trim());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send:
                // The text is sent as typed, without trimming, and the field is cleared after.
                sendMessage(messageEdit.getText().toString(), null, null);
                messageEdit.setText("");
                break;
            case R.id.attach:
                // The item order fixes the values of which in the dialog handler: 0 camera, 1
                // gallery, 2 audio, 3 file, 4 cancel.
                new AlertDialog.Builder(this).setItems(new CharSequence[]{getString(R.string.attach_take_photo),
                        getString(R.string.choose_from_Gallery), getString(R.string.attach_audio),
                        getString(R.string.attach_file), getString(R.string.dlg_cancel)}, this).show();
                break;
            case R.id.title:
                openProfile();
                break;
        }
    }

    /** The attach dialog: camera, gallery, audio, file. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Without camera permission hasPermission only requests it, and none of the branches
            // below match, so nothing else happens.
            if (which == 0 && hasPermission(2)) {
                File file = new File(MediaUtils.getDirectory("Media") + "IMG_" + System.currentTimeMillis() + ".jpg");
                // The camera writes to EXTRA_OUTPUT and returns no path, so the path is kept for
                // onActivityResult.
                cameraPath = file.getAbsolutePath();
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "net.torrevex.aqua.life.provider", file));
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(camera, REQUEST_CAMERA);
            } else if (which == 1 || which == 2) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType(which == 1 ? "image/*" : "audio/*");
                // The gallery also offers videos through EXTRA_MIME_TYPES.
                if (which == 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(pick, which == 1 ? REQUEST_GALLERY : REQUEST_AUDIO);
            } else if (which == 3) {
                startActivityForResult(new Intent(this, FilePickerActivity.class), REQUEST_FILE);
            } else if (which != 0) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the group profile refreshes the title and composer whatever the result
        // code, since the name or membership may have changed.
        if (requestCode == REQUEST_GROUP) {
            showTitle();
            runOnUiThread(new UpdateComposeVisibilityTask(this));
        } else if (resultCode == RESULT_OK) {
            String path = null;
            if (requestCode == REQUEST_CAMERA) {
                path = cameraPath;
            } else if (requestCode == REQUEST_FILE && data != null) {
                path = data.getStringExtra("file_path");
            } else if (data != null) {
                // Gallery and audio picks return a content URI, which BitmapRotator turns into a
                // file path.
                path = BitmapRotator.getFilePath(data.getData());
            }
            // Only an existing file is sent; a null type lets sendMessage keep the guessed one.
            if (!blank(path) && new File(path).exists()) sendMessage("", path, null);
        }
    }

    private void openProfile() {
        if (!blank(groupId)) {
            // Started for a result so the title and composer are refreshed on return.
            startActivityForResult(new Intent(this, GroupProfileActivity.class).putExtra("GROUP_ID", groupId), REQUEST_GROUP);
        } else if (!peers.isEmpty()) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("thread", threadId);
            intent.putExtra("TO", peers.get(0));
            intent.putExtra("FROM", accountId);
            intent.putExtra("type", conversationType);
            intent.putExtra("participents", participants);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getTimedMenuInflater().inflate(R.menu.conversation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.call:
                CharSequence[] options = {getString(R.string.voice_call), getString(R.string.video_call), getString(R.string.dlg_cancel)};
                new AlertDialog.Builder(this).setItems(options, new CallOptionsListener(this, options)).show();
                break;
            case R.id.schedule:
                showScheduleDialog();
                break;
            case R.id.search_date:
                showDateRangeDialog();
                break;
            case R.id.profile:
                openProfile();
                break;
        }
        // Every item counts as handled.
        return true;
    }

    private void showScheduleDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.schedule_dialog);
        dialog.setTitle(R.string.scheduled);
        SwitchCompat repeat = (SwitchCompat) dialog.findViewById(R.id.repeat);
        SwitchCompat schedule = (SwitchCompat) dialog.findViewById(R.id.schedule);
        EditText repeatTimes = (EditText) dialog.findViewById(R.id.repeat_times);
        repeat.setOnCheckedChangeListener(new EditTextToggleListener(this, repeat, repeatTimes));
        // Each listener gets the views it toggles; ScheduleConfirmListener reads every choice when
        // OK is pressed.
        schedule.setOnCheckedChangeListener(new ScheduleToggleListener(this, schedule,
                (LinearLayout) dialog.findViewById(R.id.schedule_panel), (ScrollView) dialog.findViewById(R.id.scroll)));
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new ScheduleConfirmListener(this,
                (Spinner) dialog.findViewById(R.id.frequency), repeat, repeatTimes,
                (SwitchCompat) dialog.findViewById(R.id.send_now), (SwitchCompat) dialog.findViewById(R.id.none), schedule,
                (DatePicker) dialog.findViewById(R.id.date_picker), (TimePicker) dialog.findViewById(R.id.time_picker), dialog));
        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new ScheduleCancelListener(this, dialog));
        dialog.show();
    }

    private void showDateRangeDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.date_range_dialog);
        dialog.setTitle(R.string.search);
        DatePicker from = (DatePicker) dialog.findViewById(R.id.from_date);
        DatePicker to = (DatePicker) dialog.findViewById(R.id.to_date);
        LinearLayout fromTab = (LinearLayout) dialog.findViewById(R.id.from_tab);
        LinearLayout toTab = (LinearLayout) dialog.findViewById(R.id.to_tab);
        fromTab.setOnClickListener(new FromDateTabClickListener(this, from, to, fromTab, toTab));
        toTab.setOnClickListener(new ToDateTabClickListener(this, from, to, fromTab, toTab));
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new DateRangeConfirmListener(this, from, to,
                getString(R.string.search), dialog));
        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new DismissDialogListener(this, dialog));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // In the search view, Back returns to the thread instead of leaving.
        if (pendingSelection != null) {
            reload();
            return;
        }
        Intent result = new Intent();
        result.putExtra("threadId", threadId);
        // Result code 100 carries the thread id back to the opener.
        setResult(100, result);
        finish();
    }

    /** Oldest first, the loading row on top, a day's header before its messages. */
    public final class ConversationComparator implements Comparator<ConversationItem> {
        @Override
        public int compare(ConversationItem a, ConversationItem b) {
            if (a == b) return 0;
            // The loading row sorts before everything else.
            if (a == loadingItem || b == loadingItem) return a == loadingItem ? -1 : 1;
            long x = a.threadInfo.timestamp, y = b.threadInfo.timestamp;
            if (x != y) return x < y ? -1 : 1;
            // Ties on timestamp put the higher viewType first, which keeps a day's header ahead of
            // a message stamped exactly at midnight.
            return b.threadInfo.viewType - a.threadInfo.viewType;
        }
    }

    /** The contextual bar of selected rows: delete, resend, details, forward, copy. */
    public final class SelectionHandler implements ActionMode.Callback, DialogInterface.OnClickListener {
        final ConversationViewActivity activity = ConversationViewActivity.this;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.conversation_actionmode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Positions in ascending order; the topmost selected row supplies the message for
            // info, forward and copy, while delete and resend use them all.
            Vector<Integer> positions = new Vector<Integer>(selectedPositions);
            MessageHeader first = messageItems.get(positions.get(0)).threadInfo;
            Attachment attachment = messageItems.get(positions.get(0)).linkedRecord;
            switch (item.getItemId()) {
                case R.id.delete:
                    new AlertDialog.Builder(activity).setTitle(R.string.ConversationFragment_confirm_message_delete)
                            .setMessage(R.string.ConversationFragment_are_you_sure_you_want_to_permanently_delete_this_message)
                            .setPositiveButton(R.string.ok, this).setNegativeButton(R.string.no, null).show();
                    // Returns without finishing, so the selection stays until the confirmation is
                    // answered.
                    return true;
                case R.id.resend:
                    new MessageRestoreThread(this, positions).start();
                    break;
                case R.id.info:
                    startActivity(new Intent(activity, MessagesDetailsActivity.class).putExtra("messageId", first.id));
                    break;
                case R.id.forward:
                    Intent forward = new Intent(activity, ContactTabsActivity.class);
                    File file = attachment == null ? null : findLocalFile(first, attachment);
                    // A message with a local file is forwarded as that file and its type;
                    // otherwise only its text goes.
                    if (file != null) {
                        forward.putExtra("forwarded_attchment", file.getPath());
                        forward.putExtra("mimeType", mimeOf(attachment));
                    } else {
                        forward.putExtra("forwarded_message", first.content);
                    }
                    startActivity(forward);
                    break;
                case R.id.copy:
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("message", first.content));
                    break;
            }
            mode.finish();
            return true;
        }

        /** The delete confirmation. */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positions are copied before finishing the mode, because onDestroyActionMode
            // clears the selection.
            runOnUiThread(new DeleteMessagesTask(activity, new Vector<Integer>(selectedPositions)));
            if (actionMode != null) actionMode.finish();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /** The rows: date headers, the loading row, and message bubbles with their attachment and status. */
    public final class MessageAdapter extends ArrayAdapter<ConversationItem> {
        final ConversationViewActivity activity;
        final Context context;
        /**
         * Times show as 24-hour hours and minutes, such as 09:05.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        MessageAdapter(ConversationViewActivity activity) {
            // Backed by messageItems itself, so the adapter sees every change the activity makes
            // to it.
            super(activity, R.layout.conversation_item, activity.messageItems);
            this.activity = activity;
            this.context = activity;
        }

        /** Follows the player while it plays. */
        final void updateSeekBar(SeekBar seekBar) {
            seekBar.setProgress(activity.mediaPlayer.getCurrentPosition());
            // Reschedules itself every 200 ms while playing and stops once playback ends.
            if (activity.mediaPlayer.isPlaying()) seekBar.postDelayed(new SeekBarUpdateTask(this, seekBar), 200);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows keep their old settings, so every branch below sets each view's
            // visibility.
            if (view == null) view = activity.getLayoutInflater().inflate(R.layout.conversation_item, parent, false);
            ConversationItem item = getItem(position);
            MessageHeader m = item.threadInfo;
            TextView dateView = (TextView) view.findViewById(R.id.date_header);
            View bubble = view.findViewById(R.id.bubble);
            boolean header = item == loadingItem || m.viewType == FullMessage.TYPE_DATE_HEADER;
            dateView.setVisibility(header ? View.VISIBLE : View.GONE);
            bubble.setVisibility(header ? View.GONE : View.VISIBLE);
            if (header) {
                // The loading row uses the date slot to show the please-wait text.
                dateView.setText(item == loadingItem ? getString(R.string.login_please_wait)
                        : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(m.timestamp)));
                return view;
            }
            boolean outgoing = accountId.equals(m.sender);
            ((LinearLayout) view).setGravity(outgoing ? Gravity.END : Gravity.START);
            // Selection gray wins over the outgoing and incoming colors.
            bubble.setBackgroundColor(selectedPositions.contains(position) ? Color.LTGRAY : outgoing ? 0xFFDCEDC8 : Color.WHITE);

            TextView senderView = (TextView) view.findViewById(R.id.sender);
            // The sender's name shows only on incoming group messages with a known contact.
            boolean showSender = !outgoing && !blank(groupId) && item.threadList != null && !item.threadList.isEmpty();
            senderView.setVisibility(showSender ? View.VISIBLE : View.GONE);
            if (showSender) {
                Contact c = item.threadList.get(0);
                senderView.setText(blank(c.name) ? m.sender : c.name);
            }

            boolean acknowledged = false, delivered = false, read = false;
            int others = 0;
            for (int i = 0; item.memberList != null && i < item.memberList.size(); i++) {
                ChatEntry entry = item.memberList.get(i);
                if (accountId.equals(entry.memberId)) {
                    acknowledged = entry.deliveryState >= FullMessage.DELIVERED;
                } else {
                    // delivered and read hold only if every other member's entry does: of two
                    // members with one read, read ends false.
                    delivered = (others == 0 || delivered) && entry.deliveryState >= FullMessage.DELIVERED;
                    read = (others == 0 || read) && entry.readState >= FullMessage.READ;
                    others++;
                }
            }
            TextView textView = (TextView) view.findViewById(R.id.text);
            String text = m.content;
            // Locked text stays hidden until the user's entry is delivered, and expiring text
            // until first read; outgoing rows always show it.
            if (!outgoing && isLocked(m) && !acknowledged) text = OutgoingRequest.REQUEST_LABEL;
            else if (!outgoing && isConcealed(m) && m.readTime < 0L) text = getString(R.string.expiry);
            textView.setText(text);
            textView.setVisibility(blank(text) ? View.GONE : View.VISIBLE);

            Attachment attachment = item.linkedRecord;
            String mime = attachment == null ? null : mimeOf(attachment);
            View attachmentView = view.findViewById(R.id.attachment);
            View audioView = view.findViewById(R.id.audio_layout);
            // Audio gets the player row; any other attachment gets the thumbnail row.
            attachmentView.setVisibility(attachment != null && !AttachmentTypes.isAudio(mime) ? View.VISIBLE : View.GONE);
            audioView.setVisibility(attachment != null && AttachmentTypes.isAudio(mime) ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.file_name).setVisibility(attachment == null ? View.GONE : View.VISIBLE);
            if (attachment != null && AttachmentTypes.isAudio(mime)) {
                ImageButton audioButton = (ImageButton) view.findViewById(R.id.audio_button);
                SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
                ((TextView) view.findViewById(R.id.file_name)).setText(attachment.name);
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                audioButton.setOnClickListener(new MessageSelectClickListener(this, m, view, position));
                // Only the row that is playing takes the completion callback.
                if (position == playingPosition) {
                    activity.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, seekBar, audioButton));
                }
                activity.runOnUiThread(new AttachmentButtonUpdater(this, position, m, attachment, audioButton, seekBar));
            } else if (attachment != null) {
                ImageButton playButton = (ImageButton) view.findViewById(R.id.play_button);
                // Starts with the download icon; AttachmentPlayButtonUpdater adjusts it.
                playButton.setImageResource(R.drawable.attach_download);
                playButton.setOnClickListener(new MessageClickListener(this, m, view, position));
                view.findViewById(R.id.thumbnail).setOnClickListener(new MessageClickListener(this, m, view, position));
                activity.runOnUiThread(new AttachmentPlayButtonUpdater(this, m, view, attachment, playButton));
            }
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
            // item.position serves as a percentage, capped at 100; 0 hides the bar.
            progress.setVisibility(item.position > 0 ? View.VISIBLE : View.GONE);
            progress.setProgress(Math.min(item.position, 100));

            ((TextView) view.findViewById(R.id.time)).setText(timeFormat.format(new Date(m.timestamp)));
            ImageView priority = (ImageView) view.findViewById(R.id.priority);
            priority.setVisibility(m.action <= 1 || m.restriction == 3 ? View.VISIBLE : View.GONE);
            priority.setImageResource(m.restriction == 3 ? R.drawable.ic_restricted_red_24dp
                    : m.action == 0 ? R.drawable.priority_red : R.drawable.priority_yellow);
            ImageView status = (ImageView) view.findViewById(R.id.status);
            status.setVisibility(outgoing ? View.VISIBLE : View.GONE);
            if (read) status.setColorFilter(Color.BLUE);
            else status.clearColorFilter();
            // The first matching case wins: status -1, then a future schedule, then delivered or
            // read, then final status reached, else the pending icon.
            status.setImageResource(m.status == -1 ? R.drawable.ic_restricted_red_24dp
                    : m.scheduledTime > System.currentTimeMillis() ? R.drawable.ic_schedule_black_24dp
                    : delivered || read ? R.drawable.ic_done_all_black_24dp
                    : m.finalStatus > 0 && m.status >= m.finalStatus ? R.drawable.ic_done_black_24dp
                    : R.drawable.ic_action_alarm_gray);
            return view;
        }
    }
}
