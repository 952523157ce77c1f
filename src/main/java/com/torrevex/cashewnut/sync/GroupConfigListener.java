/*
 * Turns group-configuration messages delivered through MessageDispatcher into changes to the
 * stored groups and to the chat history. Constructing the listener registers it. From then on,
 * onMessage acts only while AppConfig.featureEnabled is true: it parses the value with
 * MessageParser and branches on the key. For GROUP_TYPE6 the parsed group is inserted, or it
 * overwrites the stored group as a whole. For GROUP_MESSAGE_TYPE6 the change named by the group's
 * action code is applied to the stored GroupInfo, and the change is usually recorded as a chat
 * message by saveGroup. EventBus posts tell the rest of the app about updated groups and messages,
 * and indexOfCashewId serves the member and subscriber removal branches.
 */
package com.torrevex.cashewnut.sync;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.ChatMessage;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.MessageType;
import com.torrevex.cashewnut.json.MessageParser;
import com.torrevex.cashewnut.messaging.OutboundManager;
import com.torrevex.cashewnut.util.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group configuration message processor
 *
 */
public final class GroupConfigListener
        implements MessageListener {

    /**
     * Message keys for group updates
     *
     */
    public static String GROUP_TYPE4 = "group_config_type4";
    /**
     * Key whose value is a group that is inserted, or that replaces the stored group with the same
     * groupId, without any version check.
     */
    public static String GROUP_TYPE6 = "group_config_type6";
    /**
     * Key whose value is an incremental change; the parsed group's action code decides which
     * stored field is changed.
     */
    public static String GROUP_MESSAGE_TYPE6 = "cashew_group_message_type6";

    //manager which manages Account settings
    AccountStore manager = AccountStore.getInstance();
    //current user Account
    Account config = manager.getAccount();
    /**
     * Read once, when the listener is created and before the constructor registers it, so this
     * field does not follow a later account change; it is compared against the sender in presence
     * updates (action 11).
     */
    String localCashewId = config.cashewId;

    /**************************************************************************
     * Constructor
     * which adds instance of self as listener so methods get invoked when Messages are posted
     **************************************************************************/
    public GroupConfigListener() {
        try {
            // Field initializers have already run at this point, so the account id is in place
            // before the first message can arrive.
            MessageDispatcher.getInstance().addListener(this);
        } catch (Exception ex) {
            // A failed registration is only printed; the object still exists but is not registered
            // with the dispatcher.
            ex.printStackTrace();
        }
    }

    /**************************************************************************
     * When a Group Message arrives, we want to store it in database
     * and also create a dummy hence make a chat appear where there was no chat
     * @param group Group Info pojo
     **************************************************************************/
    public static void saveGroup(GroupInfo group) {
        try {
            CallStore cstore = CallStore.getInstance();

            // The group id is used as the group id, group key and thread id alike, so the entry
            // lands in that group's thread; creating it makes a chat appear for the group even
            // when no chat existed before.
            ChatMessage message = new ChatMessage();
            message.groupId = group.groupId;
            message.groupKey = group.groupId;
            message.threadId = group.groupId;
            message.cashewId = group.userName;
            //make a dummy group chat
            message.type = MessageType.TYPE_GROUP;
            message.setTimestamp(group.timestamp);
            message.version = group.version;
            message.action = group.action;
            message.setTimestamp(group.timestamp);
            message.version = group.version;
            message.id = group.id;
            message.sender = group.userName;
            //store content
            if (group.action == 0) {
                // The content is the part the action touched: actions 0 and 5 use the name, 2, 3
                // and 10 use members, 4 uses the description, 6 and 7 use subscribers, and 8 and 9
                // use options; any other action leaves content unset. For example, action 2 with
                // members ["a","b"] gives the content ["a","b"].
                message.content = group.name;
            } else if (group.action == 2) {
                message.content = group.members.toString();
            } else if (group.action == 3) {
                message.content = group.members.toString();
            } else if (group.action == 5) {
                message.content = group.name;
            } else if (group.action == 4) {
                message.content = group.description;
            } else if (group.action == 6) {
                message.content = group.subscribers.toString();
            } else if (group.action == 7) {
                message.content = group.subscribers.toString();
            } else if (group.action == 8) {
                message.content = group.options.toString();
            } else if (group.action == 9) {
                message.content = group.options.toString();
            } else if (group.action == 10) {
                message.content = group.members.toString();
            }
            //see if a message exists for rowId
            ChatMessage msg = cstore.getMessage(message.id, false);
            //if it does, then update the existing message otherwise create a new one
            if (msg != null && msg.id >= 0) {
                // The lookup uses group.id. A found row with a non-negative id is updated in place
                // and announced as MESSAGE_UPDATED; otherwise the message is inserted and
                // announced as MESSAGE_ADDED.
                cstore.updateMessage(message);
                //notify listeners of the updated message
                EventBus.getInstance().post(EventBus.MESSAGE_UPDATED, new Object[]{message});
            } else {
                cstore.insertMessage(message);
                //notify listeners of the new message
                EventBus.getInstance().post(EventBus.MESSAGE_ADDED, new Object[]{message});
            }
        } catch (Exception ex) {
            // A failure while building or storing the message is printed and not rethrown, so the
            // caller carries on.
            ex.printStackTrace();
        }
    }

    /**************************************************************************
     * search a cashew id in a JSON array, which is a list of JSON objects and JSON Strings
     * which map to Group Members
     *
     * @param array JSONArray from Group pojo with members
     * @param cashewId search id
     * @return -1 if not found else  +ve value
     **************************************************************************/
    static int indexOfCashewId(JSONArray array, String cashewId) {
        // An element may be a plain id string or an object with a "cashew_id" field, and the index
        // of the first match is returned. For example, searching ["a", {"cashew_id":"b"}] for "b"
        // gives 1; objects without cashew_id never match.
        for (int i = 0; i < array.length(); i++) {
            try {
                //if element is string
                if (array.get(i) instanceof String) {
                    //if cashew id matches
                    if (cashewId.equals(array.get(i))) {
                        return i;
                    }
                } else {
                    //from the json object
                    JSONObject o = array.getJSONObject(i);
                    //if the object holds a cashew id
                    if (o.has("cashew_id")) {
                        //if matches search id
                        if (cashewId.equals(o.getString("cashew_id"))) {
                            return i;
                        }
                    }
                }
            } catch (JSONException ex) {
                // An element that is neither a string nor an object makes getJSONObject throw; it
                // is printed and skipped, and the search goes on.
                ex.printStackTrace();
            }
        }
        // Returned when nothing matches, including when the array is empty.
        return -1;
    }

    /**
     * Apply group update messages to the stored groups
     */
    @Override
    public final void onMessage(String key, String value) {
        try {

            // While the flag is false, every message is ignored.
            if (AppConfig.featureEnabled == true) {
                if (key.equals(GROUP_MESSAGE_TYPE6)) {
                    GroupInfo group = MessageParser.parseGroup(value);

                    // A stored id below zero is taken to mean the group is not stored yet. In that
                    // case the incoming group is inserted as it stands and recorded as a chat
                    // message, and its action code is not applied.
                    GroupInfo groupDb = GroupDao.getInstance().getGroup(group.groupId, true);
                    if (groupDb.id < 0) {
                        GroupDao.getInstance().insertGroup(group);
                        saveGroup(group);
                    } else {

                        // Action 2 first sends, through OutboundManager, a GroupInfo that carries
                        // only the groupId and action 0, and then appends the new members.
                        if (group.action == 2) {
                            //add member
                            GroupInfo info = new GroupInfo();
                            info.action = 0;
                            info.groupId = group.groupId;
                            OutboundManager.getInstance().sendGroup(info);

                            // Each candidate, string or object, is wrapped as {"cashew_id":
                            // candidate, "status": 1} and appended to the stored array. An id that
                            // is already present is appended again.
                            JSONArray candidates = group.members;
                            JSONArray members = groupDb.members;
                            for (int i = 0; i < candidates.length(); i++) {
                                JSONObject object = new JSONObject();
                                object.put("cashew_id", candidates.get(i));
                                object.put("status", 1);
                                members.put(object);
                            }
                            groupDb.members = members;
                        } else if (group.action == 3) {
                            //remove member
                            JSONArray members = new JSONArray();
                            JSONArray candidates = group.members;
                            JSONArray localMembers = groupDb.members;
                            // A stored entry is kept unless it matches a candidate. Object entries
                            // without cashew_id, or with a status of 0 or less, are always kept.
                            // For example, stored ["a", {"cashew_id":"b","status":"1"},
                            // {"cashew_id":"c","status":"0"}] with candidates ["b","c"] keeps "a"
                            // and the c object.
                            for (int i = 0; i < localMembers.length(); i++) {
                                int result = -1;
                                JSONObject o = null;
                                if (localMembers.get(i) instanceof String) {
                                    result = indexOfCashewId(candidates, localMembers.get(i) + "");
                                } else {
                                    o = (JSONObject) localMembers.get(i);
                                    if (o.has("cashew_id")) {
                                        String cashewId = o.getString("cashew_id");
                                        // The status is read as text and parsed; a non-numeric
                                        // status throws NumberFormatException, which the outer
                                        // catch takes, so the whole update is dropped.
                                        int status = Integer.parseInt(o.getString("status"));
                                        if (status > 0) {
                                            //check if element exists in candidates
                                            result = indexOfCashewId(candidates, cashewId);
                                        } else {
                                            result = -1;
                                        }
                                    } else {
                                        result = -1;
                                    }
                                }
                                if (result < 0) {
                                    members.put(localMembers.get(i));
                                }
                            }
                            groupDb.members = members;
                        } else if (group.action == 6) {
                            //append the new subscribers
                            JSONArray candidates = group.subscribers;
                            // New subscribers are appended to the stored array itself, in the
                            // order they arrive, without checking whether they are already there.
                            JSONArray members = groupDb.subscribers;
                            for (int i = 0; i < candidates.length(); i++) {
                                members.put(candidates.get(i));
                            }
                            groupDb.subscribers = members;
                        } else if (group.action == 7) {
                            //keep only the subscribers that are not being removed
                            JSONArray members = new JSONArray();
                            JSONArray candidates = group.subscribers;
                            JSONArray localSubs = groupDb.subscribers;
                            for (int i = 0; i < localSubs.length(); i++) {
                                // Each stored subscriber is turned into text and dropped when
                                // indexOfCashewId finds it among the candidates. For example,
                                // stored ["a","b"] with candidates ["b"] leaves ["a"].
                                int result = indexOfCashewId(candidates, localSubs.get(i) + "");
                                if (result == -1) {
                                    members.put(localSubs.get(i));
                                }
                            }
                            groupDb.subscribers = members;
                        } else if (group.action == 5) {
                            // Actions 5, 4, 8 and 9 replace the name, the description or the
                            // options outright with the incoming value.
                            groupDb.name = group.name;
                        } else if (group.action == 4) {
                            groupDb.description = group.description;
                        } else if (group.action == 8) {
                            groupDb.options = group.options;
                        } else if (group.action == 9) {
                            groupDb.options = group.options;
                        } else if (group.action == 11) {
                            if (localCashewId == null || localCashewId.equalsIgnoreCase(null)) {
                                AccountStore.getInstance().getAccount();
                            }

                            //own presence is stored on the group, others on the matching member
                            if (localCashewId == null || group.userName.equalsIgnoreCase(localCashewId) || localCashewId.equalsIgnoreCase(null)) {
                                groupDb.status = group.status;
                                GroupDao.getInstance().updateGroup(groupDb, true);
                                EventBus.getInstance().post(EventBus.GROUP_UPDATED, new Object[]{groupDb});
                            } else {
                                //get members cache members
                                JSONArray members = groupDb.members;
                                JSONArray modifiedMember = new JSONArray();
                                JSONObject o = new JSONObject();

                                // A copy of the members is built. Only the object whose cashew_id
                                // matches the sender, ignoring case, and that already has a status
                                // key gets its status changed; string entries and all other
                                // objects are copied unchanged.
                                if (members.length() > 0) {
                                    for (int i = 0; i < members.length(); i++) {
                                        if (!(members.get(i) instanceof String)) {
                                            o = (JSONObject) members.get(i);
                                            if (o.has("cashew_id") && o.getString("cashew_id").equalsIgnoreCase(group.userName)) {
                                                if (o.has("status")) {
                                                    String statusId = "";
                                                    // Status names map to text codes: "busy" gives "2"
                                                    // and "unavailable" gives "3", while "available" or
                                                    // any other value gives "1".
                                                    switch (group.status) {
                                                        case "available":
                                                            statusId = "1";
                                                            break;
                                                        case "busy":
                                                            statusId = "2";
                                                            break;
                                                        case "unavailable":
                                                            statusId = "3";
                                                            break;
                                                        default:
                                                            statusId = "1";
                                                    }
                                                    o.put("status", statusId);
                                                }
                                            }
                                            modifiedMember.put(o);
                                        } else {
                                            modifiedMember.put(members.get(i));
                                        }
                                    }
                                }

                                // An empty copy happens only when there are no members at all, and
                                // then the original array is kept. In both cases the group is
                                // saved and GROUP_UPDATED is posted.
                                if (modifiedMember.length() > 0) {
                                    groupDb.members = modifiedMember;
                                    GroupDao.getInstance().updateGroup(groupDb, true);
                                    EventBus.getInstance().post(EventBus.GROUP_UPDATED, new Object[]{groupDb});
                                } else {
                                    groupDb.members = members;
                                    GroupDao.getInstance().updateGroup(groupDb, true);
                                    EventBus.getInstance().post(EventBus.GROUP_UPDATED, new Object[]{groupDb});
                                }
                            }
                        }
                        // For every action except 11, this is the only place where changes to
                        // groupDb are saved. An update whose version is not newer than the stored
                        // one changes the in-memory object only and is not stored, although the
                        // branch below still records it as a chat message.
                        if (groupDb.version < group.version) {
                            groupDb.version = group.version;
                            GroupDao.getInstance().updateGroup(groupDb, true);
                            EventBus.getInstance().post(EventBus.GROUP_UPDATED, new Object[]{groupDb});
                        }
                        // Presence updates (action 11) are never recorded as chat messages; every
                        // other action, including unknown codes, is.
                        if (group.action != 11) {
                            saveGroup(group);
                        }
                    }
                } else if (key.equals(GROUP_TYPE6)) {
                    // This branch applies no action code and does no version comparison.
                    GroupInfo group = MessageParser.parseGroup(value);

                    GroupInfo DBGroup = GroupDao.getInstance().getGroup(group.groupId, true);
                    if (DBGroup.id < 0) {
                        // The row id returned by insertGroup is cast to int and kept on the group,
                        // so the posted GroupInfo carries the stored id.
                        group.id = (int) GroupDao.getInstance().insertGroup(group);
                    } else {
                        // Copying the stored id makes updateGroup overwrite the existing row with
                        // the incoming fields.
                        group.id = DBGroup.id;
                        GroupDao.getInstance().updateGroup(group, true);
                    }
                    // GROUP_UPDATED is posted both after an insert and after an update.
                    EventBus.getInstance().post(EventBus.GROUP_UPDATED, new Object[]{group});

                }
            }

        } catch (Exception ex) {
            // Any parse, lookup or store failure is printed, and the remaining steps for this
            // message are skipped.
            ex.printStackTrace();
        }
    }
}
