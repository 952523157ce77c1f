/*
 * Dispatches int-numbered events synchronously to per-id listener lists, through one lazily
 * created shared instance. The static block numbers EVENT_1 to EVENT_27 from 1 upward, and the
 * named constants below alias some of those ids, several under two names. post calls each listener
 * for an id on the caller's thread. register and unregister change the lists at once when no post
 * is running; otherwise they park the change in pending maps, which the outermost post applies
 * (unregisters first) once its listeners return. Nothing here locks the lists, so posts and
 * registrations are expected on a single thread.
 */
package com.torrevex.cashewnut.util;

import android.util.SparseArray;

import java.util.ArrayList;

public class EventBus {
    public static final int EVENT_1;
    public static final int EVENT_10;
    public static final int EVENT_11;
    public static final int EVENT_12;
    public static final int EVENT_13;
    public static final int EVENT_14;
    public static final int EVENT_15;
    public static final int EVENT_16;
    public static final int EVENT_17;
    public static final int EVENT_18;
    public static final int EVENT_19;
    public static final int EVENT_2;
    public static final int EVENT_20;
    public static final int EVENT_21;
    public static final int EVENT_22;
    public static final int EVENT_23;
    public static final int EVENT_24;
    public static final int EVENT_25;
    public static final int EVENT_26;
    public static final int EVENT_27;
    public static final int EVENT_3;
    public static final int EVENT_4;
    public static final int EVENT_5;
    public static final int EVENT_6;
    public static final int EVENT_7;
    public static final int EVENT_8;
    public static final int EVENT_9;
    /**
     * Used only by the static block; after it runs, nextId holds 27.
     */
    private static int nextId;
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed bus.
     */
    private static volatile EventBus instance;

    static
    {
        int i=2;
        nextId = 1;
        EVENT_1 = nextId;
        // With i at 2 this adds 1, so EVENT_2 is 2. Each later step also adds 1, giving EVENT_n ==
        // n up to EVENT_27 == 27.
        nextId = nextId+i-1;
        EVENT_2 = nextId;
        nextId=nextId+1;
        EVENT_3 = nextId;
        nextId=nextId+1;
        EVENT_4 = nextId;
        nextId=nextId+1;
        EVENT_5 = nextId;
        nextId=nextId+1;
        EVENT_6 = nextId;
        nextId=nextId+1;
        EVENT_7 = nextId;
        nextId=nextId+1;
        EVENT_8 = nextId;
        nextId=nextId+1;
        EVENT_9 = nextId;
        nextId=nextId+1;
        EVENT_10 = nextId;
        nextId=nextId+1;
        EVENT_11 = nextId;
        nextId=nextId+1;
        EVENT_12 = nextId;
        nextId=nextId+1;
        EVENT_13 = nextId;
        nextId=nextId+1;
        EVENT_14 = nextId;
        nextId=nextId+1;
        EVENT_15 = nextId;
        nextId=nextId+1;
        EVENT_16 = nextId;
        nextId=nextId+1;
        EVENT_17 = nextId;
        nextId=nextId+1;
        EVENT_18 = nextId;
        nextId=nextId+1;
        EVENT_19 = nextId;
        nextId=nextId+1;
        EVENT_20 = nextId;
        nextId=nextId+1;
        EVENT_21 = nextId;
        nextId=nextId+1;
        EVENT_22 = nextId;
        nextId=nextId+1;
        EVENT_23 = nextId;
        nextId=nextId+1;
        EVENT_24 = nextId;
        nextId=nextId+1;
        EVENT_25 = nextId;
        nextId=nextId+1;
        EVENT_26 = nextId;
        nextId=nextId+1;
        EVENT_27 = nextId;
        instance = null;
    }

    // Named events; a name posted by one class and listened for under another is the same id.
    public static final int GROUP_UPDATED = EVENT_4, EVENT_GROUP_UPDATED = EVENT_4;
    public static final int MESSAGE_ADDED = EVENT_5, MESSAGE_UPDATED = EVENT_6, MESSAGE_REMOVED = EVENT_16;
    public static final int CONTACT_MESSAGE_UPDATED = EVENT_7;
    public static final int NETWORK_STATE_CHANGED = EVENT_8, NETWORK_STATUS_CHANGED = EVENT_8;
    /**
     * Names that share an id cannot be told apart by listeners: posting PURCHASE_VERIFIED also
     * reaches every listener registered under SUBSCRIPTION_REFRESH.
     */
    public static final int SUBSCRIPTION_REFRESH = EVENT_9, PURCHASE_VERIFIED = EVENT_9;
    public static final int GROUP_FEATURE_CHANGED = EVENT_10;
    public static final int JOB_EVENTS = EVENT_11, TASK_FINISHED = EVENT_11;
    public static final int CALL_LOG_ADDED = EVENT_13;
    public static final int FINISH_REQUESTED = EVENT_14;
    public static final int NAME_UPDATED = EVENT_15, EVENT_USER_NAME_CHANGED = EVENT_15;
    public static final int UI_UPDATE_REQUESTED = EVENT_17;
    public static final int EVENT_DATA_CLEARED = EVENT_18;
    public static final int DISCONNECT_REQUESTED = EVENT_19;
    public static final int FINGERPRINT_SUCCESS = EVENT_20;
    public static final int TIPS_STATUS_CHANGED = EVENT_27;

    /**
     * Maps an event id to its listeners in registration order. Because replayed registrations pass
     * through the contains() check, each listener appears at most once per id.
     */
    private SparseArray<ArrayList<Object>> listeners = new SparseArray();
    /**
     * pendingUnregisters collects unregister calls and pendingRegisters collects register calls made while
     * listeners are being called.
     */
    private SparseArray<ArrayList<Object>> pendingUnregisters = new SparseArray();
    private SparseArray<ArrayList<Object>> pendingRegisters = new SparseArray();
    /**
     * Receives an Event, in place of immediate dispatch, when post is called while dispatching is
     * true.
     */
    private ArrayList<EventBus.Event> queue = new ArrayList(10);
    private boolean dispatching;
    /**
     * Counts the post calls currently inside their listener loop; register and unregister defer
     * whenever it is not 0.
     */
    private int dispatchDepth = 0;

    /**
     * The unsynchronized read covers the common case. The second read inside the lock stops two
     * threads that both saw null from each creating a bus.
     */
    public static EventBus getInstance()
    {
        EventBus bus = instance;
        if (bus == null)
            synchronized (EventBus.class)
            {
                bus = instance;
                if (bus == null)
                {
                    bus = new EventBus();
                    instance = bus;
                }
            }
        return bus;
    }

    /**
     * Calls each listener registered for eventId, in order, on the caller's thread. A post from
     * inside a listener runs at once. dispatchDepth counts the nesting, so deferred changes apply
     * only when the outermost post returns.
     */
    public final void post(int eventId, Object... args)
    {
        Object listener;
        int i = 0;

        if (dispatching)
        {
            Event event = new Event(eventId, args);
            queue.add(event);
        } else {
            // Raised before any listener runs, so register and unregister calls made by listeners,
            // including from nested posts, are deferred.
            dispatchDepth = dispatchDepth+1;
            try {
                // A missing or empty list calls nothing, but deferred changes are still applied
                // below if this is the outermost post.
                ArrayList uLists = (ArrayList)listeners.get(eventId);
                if ((uLists != null) && (!uLists.isEmpty())) {
                    for (i = 0; i < uLists.size(); ++i) {
                        listener = (EventBus.Listener)uLists.get(i);
                        ((EventBus.Listener)listener).onEvent(eventId, args);
                    }
                }
            } finally {
                // If a listener throws, or an object is not a Listener and the cast fails, the
                // exception propagates after this line. The pending maps are then left untouched
                // until a later outermost post completes.
                dispatchDepth = dispatchDepth-1;
            }
            if (dispatchDepth == 0)
            {
                // apply the changes deferred while listeners were being called
                ArrayList uArrayList;
                // Unregisters run before registers, so a listener that was removed and then
                // re-added during one post ends up registered. In the reverse order, register's
                // contains() would still see the listener, skip it, and the removal would then
                // drop it.
                if (pendingUnregisters.size() != 0) {
                    for (int j = 0; j < pendingUnregisters.size(); ++j) {
                        i = pendingUnregisters.keyAt(j);
                        uArrayList = (ArrayList)pendingUnregisters.get(i);
                        for (int k = 0; k < uArrayList.size(); ++k){
                            // dispatchDepth is 0 here, so unregister edits the listener lists
                            // directly instead of deferring again.
                            unregister(uArrayList.get(k), i);
                        }
                    }

                    // Cleared only after every entry is applied. At depth 0, register and
                    // unregister never touch the pending maps, so these loops are not disturbed.
                    pendingUnregisters.clear();
                }
                if (pendingRegisters.size() != 0) {
                    for (int j = 0; j < pendingRegisters.size(); ++j) {
                        i = pendingRegisters.keyAt(j);
                        uArrayList = (ArrayList)pendingRegisters.get(i);
                        for (int k = 0; k < uArrayList.size(); ++k){
                            register(uArrayList.get(k), i);
                        }

                    }

                    pendingRegisters.clear();
                }
            }
        }
    }

    /**
     * During a post the listener is appended to pendingRegisters with no duplicate check; the
     * contains() check happens when post replays the call at depth 0.
     */
    public final void register(Object listener, int eventId)
    {
        ArrayList uLists;
        if (dispatchDepth != 0) {
            uLists = (ArrayList)pendingRegisters.get(eventId);
            if (uLists == null) {
                uLists = new ArrayList();
                pendingRegisters.put(eventId, uLists);
            }
            uLists.add(listener);
        } else {
            uLists = (ArrayList)listeners.get(eventId);
            if (uLists == null) {
                uLists = new ArrayList();
                listeners.put(eventId, uLists);
            }
            if (!uLists.contains(listener))
                uLists.add(listener);
        }
    }

    /**
     * Outside a post, removes only the first occurrence; an id with no list, or a listener not in
     * the list, is ignored. During a post the request is deferred the same way register defers.
     */
    public final void unregister(Object listener, int eventId){
        ArrayList uLists;
        if (dispatchDepth != 0) {
            uLists = (ArrayList)pendingUnregisters.get(eventId);
            if (uLists == null) {
                uLists = new ArrayList();
                pendingUnregisters.put(eventId, uLists);
            }
            uLists.add(listener);
        } else {
            ArrayList uListener = (ArrayList)listeners.get(eventId);
            if (uListener != null)
                uListener.remove(listener);
        }
    }

    /**
     * Pairs an id with its argument array for the queue; the args reference is stored as given.
     */
    private final class Event{
        private int eventId;
        private Object[] args;
        private Event(int eventId, Object[] args)
        {
            this.eventId = eventId;
            this.args = args;
        }
    }

    /**
     * onEvent receives the posted id, so one object registered under several ids can tell them
     * apart.
     */
    public static abstract interface Listener
    {
        public abstract void onEvent(int eventId, Object... args);
    }
}
