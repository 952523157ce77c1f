package com.torrevex.cashewnut.activities.list;

import android.annotation.SuppressLint;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.messaging.MessageSender;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.data.NotificationSettingsRepository;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.model.AppSettings;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.MessageConstants;
import com.torrevex.cashewnut.model.MessageRecipient;
import com.torrevex.cashewnut.network.ReceiptSender;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

/**
 * ScheduledMessageManager keeps track of scheduled and pending messages,
 * queues message status updates and runs the polling timers.
 */
@SuppressLint("UseSparseArrays")
public final class ScheduledMessageManager {

    /**
     * Replaced with a new Timer on each start; stopPolling cancels whichever timer is current at
     * that time.
     */
    private Timer pollTimer = new Timer();
    /**
     * Static and replaced by every startScheduler call, which cancels the one it replaces.
     */
    private static Timer scheduleTimer = new Timer();
    private boolean pollingStarted = false;
    private boolean active = false;

    // messageId -> time
    static HashMap<Integer, Long> messageScheduleTimes = new HashMap<Integer, Long>();

    // messageId -> schedule time
    static HashMap<Integer, Long> pendingSendTimes = new HashMap<Integer, Long>();

    /**
     * Created on the first getInstance call and reused after that.
     */
    static ScheduledMessageManager instance = null;
    static String logTag = "ControlMessageOptions";
    static String TAG = logTag;

    // Values read from the stored settings
    static int settingValue = 0;
    /**
     * Startup default; loadSettings overwrites both values whenever it runs.
     */
    static int settingFlag = 1;

    /**
     * Private, so instances come only from getInstance; each construction re-reads the stored
     * settings.
     */
    private ScheduledMessageManager() {
        loadSettings();
    }

    /**
     * Reads the stored settings into settingValue and settingFlag.
     */
    public static void loadSettings() {
        AppSettings settings = new NotificationSettingsRepository().getSettings();
        // settingValue stays -1 unless settings exist and their flag is zero or below; with no
        // stored settings the flag falls back to 1.
        settingValue = -1;
        settingFlag = 1;
        if (settings != null) {
            settingFlag = settings.loginScreenLock;
            if (settingFlag <= 0) {
                settingValue = settings.hibernateIndex;
            }
        }
    }

    /**
     * Queues read updates for the given message ids; ids of -1 are skipped.
     * Does nothing when isNetworkAvailable() is false.
     */
    public static void markRead(Vector<Integer> messageIds) {
        // Offline calls queue nothing, and the ids are not kept for a later retry.
        if (!CashewnutApplication.isNetworkAvailable()) return;

        Vector<MessageRecipient> recipients = new Vector<MessageRecipient>();

        for (int i = 0; i < messageIds.size(); i++) {
            // -1 marks an id with no server id, and such entries get no update.
            if (messageIds.get(i).intValue() == -1) continue;
            MessageRecipient recipient = new MessageRecipient();
            recipient.messageId = messageIds.get(i).intValue();
            recipient.read = "1";
            recipients.addElement(recipient);
        }

        // An empty list, or one holding only -1, starts no thread.
        if (recipients.size() > 0) {
            sendInBackground(recipients);
        }
    }

    /**
     * Sends the message through MessageSender; returns false on failure.
     */
    public static boolean sendMessage(Message message) {
        // Any exception from creating the sender or sending is logged and reported as false.
        try {
            MessageSender sender = new MessageSender();
            return sender.send(message);
        } catch (Exception e) {
            Logger.log(logTag + e.getMessage());
        }
        return false;
    }

    /**
     * Queues a status update for the message, choosing the flag by folder.
     */
    public static boolean markMessage(Message message, String operation) {
        // Returns false with nothing queued when offline or when the message has no server id
        // (-1).
        if (!CashewnutApplication.isNetworkAvailable()) return false;
        if (message.serverId.intValue() == -1) return false;

        MessageRecipient recipient = new MessageRecipient();
        recipient.messageId = message.serverId.intValue();

        // Any operation other than SENT, including unknown values, sets the received flag.
        if (operation.equals(MessageConstants.SENT)) {
            recipient.sentFlag = "1";
        } else {
            recipient.receivedFlag = "1";
        }

        Vector<MessageRecipient> recipients = new Vector<MessageRecipient>();
        recipients.addElement(recipient);
        sendInBackground(recipients);
        return true;
    }

    /**
     * Checks the folder, the sender against the account name and the box type of a message.
     */
    static boolean shouldNotify(Message message, String accountName, String folder) {
        // True only for SENT-folder messages whose trimmed sender differs from accountName and
        // whose boxType is 3.
        return folder.equals(MessageConstants.SENT)
                && !message.sender.trim().equals(accountName)
                && message.restriction == 3;
    }

    /**
     * Queues status updates for several messages.
     * Key: message ID, Value: folder.
     */
    public static boolean markMessagesRead(HashMap<Integer, String> operationMap) {
        // Returns false only when offline; returns true even when no entry qualified.
        if (!CashewnutApplication.isNetworkAvailable()) return false;

        Vector<MessageRecipient> recipients = new Vector<MessageRecipient>();

        for (Map.Entry<Integer, String> entry : operationMap.entrySet()) {
            int key = entry.getKey().intValue();
            String value = entry.getValue();

            // Ids of 0 and below are skipped, so 0 is excluded here as well as -1.
            if (key <= 0) continue;

            MessageRecipient recipient = new MessageRecipient();
            recipient.messageId = key;

            if (value.equals(MessageConstants.SENT)) {
                recipient.selfDeleted = "1";
            } else {
                recipient.recipientDeleted = "1";
            }

            recipients.addElement(recipient);
        }

        if (recipients.size() > 0) {
            sendInBackground(recipients);
        }

        return true;
    }

    public static ScheduledMessageManager getInstance() {
        if (instance == null) {
            instance = new ScheduledMessageManager();
        }
        return instance;
    }

    /**
     * Stores the time for a message id unless one is already stored.
     */
    public static void rememberPendingTime(int messageId, long time) {
        // The first time recorded for an id wins, and later calls for it are ignored.
        if (!pendingSendTimes.containsKey(messageId)) {
            pendingSendTimes.put(messageId, time);
        }
    }

    /**
     * Stores the time for a message id unless one is already stored.
     */
    public static void rememberMessageTime(int messageId, long time) {
        // The first time recorded for an id wins, and later calls for it are ignored.
        if (!messageScheduleTimes.containsKey(messageId)) {
            messageScheduleTimes.put(messageId, time);
        }
    }

    /**
     * Sends a delivery and read receipt for a received message that requests one.
     */
    public static void sendReceipt(Message message, String accountName) {
        // A receipt goes out only when one was requested (receiptRequested 1), the message is not
        // from the account itself, and the network is up.
        if (message.acknowledge == 1 && !message.sender.trim().equals(accountName)
                && CashewnutApplication.isNetworkAvailable()) {
            MessageRecipient recipient = new MessageRecipient();
            recipient.messageId = message.serverId;
            recipient.ack = "1";
            recipient.read = "1";
            Vector<MessageRecipient> recipients = new Vector<MessageRecipient>();
            recipients.addElement(recipient);
            ReceiptSender.initialize();
            ReceiptSender.getInstance().send(recipients);
        }
    }

    /**
     * The user acknowledges (unlocks) a received message: the own entry is marked, the receipt goes
     * out and the screen shows the message.
     */
    public static void markDelivered(Message message, String accountName) {
        for (ChatEntry entry : CallNotifier.getInstance().getRecipients(message.id)) {
            if (accountName.equals(entry.memberId)) {
                entry.deliveryState = 1;
                CallNotifier.getInstance().updateRecipient(entry, entry.id);
            }
        }
        sendReceipt(message, accountName);
        dispatchMessage(message, MessageConstants.EVENT_UPDATED);
    }

    /**
     * Each call starts its own PendingSyncThread, and the caller never waits for the update.
     */
    private static void sendInBackground(Vector<MessageRecipient> recipients) {
        PendingSyncThread thread = new PendingSyncThread(recipients);
        thread.start();
    }

    /**
     * Loads all messages scheduled for future delivery from the database.
     */
    public static void loadScheduledMessages() {
        // Only messages at least one second ahead are picked. For example, at now = 1,000,000 ms
        // the bound is 1,001,000.
        String sql = "SELECT  * FROM  message where schedule_time>=" + (System.currentTimeMillis() + 1000);
        List<Message> scheduledMessages = CallStore.getInstance().getMessages(sql);

        if (scheduledMessages.size() > 0) {
            for (int i = 0; i < scheduledMessages.size(); i++) {
                Message message = scheduledMessages.get(i);
                // Keeps any time already remembered for this id.
                if (!pendingSendTimes.containsKey(message.id)) {
                    pendingSendTimes.put(message.id, message.scheduledTime);
                }
            }
        }
    }

    /**
     * Once the scheduled time has passed, stores the message with STATUS_PENDING,
     * queues its status update and posts an update event.
     */
    public static void sendScheduledMessage(final int messageId, final long scheduledTime) {
        try {
            // A time still in the future does nothing, so the caller must retry later.
            if (scheduledTime <= System.currentTimeMillis()) {
                MessageStore store = new MessageStore();
                Message message = store.getMessage(messageId, true);

                if (message != null) {
                    // The message is read a second time. The status change is made on this read,
                    // and the first read goes to markMessage.
                    Message updated = store.getMessage(messageId, true);
                    updated.status = MessageConstants.STATUS_PENDING;
                    store.updateMessage(updated, messageId);

                    markMessage(message, MessageConstants.SENT);
                    // The schedule entry is dropped even when markMessage returned false (offline
                    // or no server id).
                    messageScheduleTimes.remove(messageId);
                    dispatchMessage(updated, MessageConstants.EVENT_UPDATED);
                }
            }
        } catch (Exception e) {
            Logger.log(logTag + e.getMessage());
        }
    }

    /**
     * Posts a message event while an activity instance is active.
     */
    public static void dispatchMessage(final Message message, final int eventType) {
        // Without an active activity the event is dropped. Types other than the three handled post
        // nothing.
        if (CashewnutActivity.activeInstance != null) {
            try {
                if (eventType == MessageConstants.EVENT_ADDED) {
                    EventBus.getInstance().post(EventBus.MESSAGE_ADDED, new Object[]{message});
                } else if (eventType == MessageConstants.EVENT_UPDATED) {
                    EventBus.getInstance().post(EventBus.MESSAGE_UPDATED, new Object[]{message});
                } else if (eventType == MessageConstants.EVENT_REMOVED) {
                    EventBus.getInstance().post(EventBus.MESSAGE_REMOVED, new Object[]{message});
                }
            } catch (Exception e) {
                Logger.log(logTag + e.getMessage());
            }
        }
    }

    /**
     * Starts the timer that runs MessageStatusPollTask
     * every 20 seconds after a 10-second initial delay.
     */
    public final void startScheduler() {
        // The account name is fixed when the scheduler starts.
        String accountName = AccountStore.getInstance().getAccount().cashewId;
        scheduleTimer.cancel();
        scheduleTimer = new Timer();
        MessageStatusPollTask task = new MessageStatusPollTask(this, accountName);
        // First run after 10 s, then 20 s between runs (fixed delay).
        scheduleTimer.schedule(task, 10000, 20000);
    }

    /**
     * Starts the timer that runs IdleTimerTask every 10 seconds.
     * Guards against double-start via pollingStarted flag.
     */
    public final void startPolling() {
        // A second call while polling is running is ignored.
        if (!pollingStarted) {
            pollTimer = new Timer();
            IdleTimerTask task = new IdleTimerTask(this);
            // First run after 10 s, then 10 s between runs.
            pollTimer.schedule(task, 10000, 10000);
            pollingStarted = true;
        }
    }

    /**
     * Stops the polling timer.
     */
    public final void stopPolling() {
        // A cancelled Timer cannot be rescheduled, which is why startPolling creates a new one.
        // Cancelling also clears inCall and re-enables startPolling.
        if (pollTimer != null) {
            pollTimer.cancel();
            CashewnutActivity.inCall = false;
            pollingStarted = false;
        }
    }
}
