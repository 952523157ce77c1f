/*
 * Holds one conversation row's data and fills it from stores when it is built from a message
 * header. The header-based constructor loads the first attachment, the thread's members, the
 * contacts to show, the group details and the contact for the given id. Each of these comes from a
 * static loader that can also be called on its own. Avatars and group icons are loaded through
 * ImageLoader only when a context is given; otherwise default avatars are used. compareTo orders
 * items newest first by header timestamp.
 */
package com.torrevex.cashewnut.activities.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.BitmapRotator;
import com.torrevex.cashewnut.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.torrevex.aqua.life.R;

public final class ConversationItem implements Comparable<Object> {

    public long createdAt = 0L;
    public int unreadCount = 0;
    private Bitmap avatar = null;

    public Contact contact;
    public GroupInfo groupInfo;
    public Vector<ChatEntry> memberList;
    public List<Contact> threadList;
    public MessageHeader threadInfo;
    /**
     * First attachment of the message, or null; see loadLinkedRecord.
     */
    public Attachment linkedRecord;
    /**
     * Message status.
     */
    String status;
    /**
     * View position of this item.
     */
    int position = -1;
    int groupId = -1;

    /**
     * Empty constructor...
     */
    public ConversationItem() {
    }

    /**
     * Fills every field from aHeader and looks up the row's contact by aContactId.
     */
    public ConversationItem(MessageHeader aHeader, String aContactId, Context context) {
        this.threadInfo = aHeader;
        this.linkedRecord = loadLinkedRecord(aHeader);
        this.memberList = loadMemberList(aHeader);
        this.threadList = loadThreadList(aHeader, aContactId, context);
        this.groupInfo = loadGroupInfo(aHeader, context);

        Contact c = ContactStore.getInstance().getContact(aContactId);
        // A contact with no avatar path, or any lookup made without a context, is replaced by a
        // new Contact that holds only the id and a default avatar, so the other fields read from
        // the store are dropped.
        if (context != null && c.avatarPath != null && !c.avatarPath.equals("")) {
            ImageLoader il = new ImageLoader();
            c.avatar = il.loadAvatar(context, c.avatarType, c.avatarPath);
            c.cashewId = aContactId;
        } else {
            c = new Contact();
            c.cashewId = aContactId;
            BitmapRotator.setDefaultAvatar(c);
        }
        this.contact = c;

    }

    /**
     * Returns null when the header has no group id. When the stored group lacks an id or a name,
     * it builds a placeholder GroupInfo with the header's group id and the stock group icon.
     * Otherwise the stored group gets its image from ImageLoader.
     */
    public static GroupInfo loadGroupInfo(MessageHeader header, Context context) {
        GroupInfo groupInfo = null;
        if (header.groupId != null && !header.groupId.equals("")) {
            groupInfo = GroupDao.getInstance().getGroup(header.groupId, true);
            if (groupInfo.groupId == null || groupInfo.name == null) {
                Bitmap bm = BitmapFactory
                        .decodeResource(context.getResources(), R.drawable.ic_group);
                groupInfo = new GroupInfo();
                groupInfo.icon = bm;
                groupInfo.groupId = header.groupId;
            } else {
                ImageLoader il = new ImageLoader();
                groupInfo.icon = il.loadGroupImage(context, groupInfo.groupId);
            }
        }
        return groupInfo;
    }

    /**
     * When the header was sent by contactId, the list holds one contact per thread member, in
     * member order; otherwise it holds only the sender. Each contact follows the same avatar rule
     * as the constructor.
     */
    public static List<Contact> loadThreadList(MessageHeader header, String contactId, Context context) {
        List<Contact> threadList = new ArrayList<Contact>();
        Contact c;
        if (header.sender.equals(contactId)) {
            Vector<ChatEntry> members = loadMemberList(header);
            for (int i = 0; i < members.size(); i++) {
                ChatEntry ce = (ChatEntry) members.elementAt(i);
                c = ContactStore.getInstance().getContact(ce.memberId);
                if (context != null && c.avatarPath != null && !c.avatarPath.equals("")) {
                    ImageLoader il = new ImageLoader();
                    c.avatar = il.loadAvatar(context, c.avatarType, c.avatarPath);
                    c.cashewId = ce.memberId;
                } else {
                    c = new Contact();
                    c.cashewId = ce.memberId;
                    BitmapRotator.setDefaultAvatar(c);
                }
                threadList.add(c);
            }
        } else {
            c = ContactStore.getInstance().getContact(header.sender);
            if (context != null && c.avatarPath != null && !c.avatarPath.equals("")) {
                c.cashewId = header.sender;
                ImageLoader il = new ImageLoader();
                c.avatar = il.loadAvatar(context, c.avatarType, c.avatarPath);
            } else {
                c = new Contact();
                c.cashewId = header.sender;
                BitmapRotator.setDefaultAvatar(c);
            }
            threadList.add(c);
        }
        return threadList;
    }

    public static Vector<ChatEntry> loadMemberList(MessageHeader header) {
        // Members are looked up by the header's local id, not its server id.
        Vector<ChatEntry> entries = CallNotifier.getInstance().getMembers(header.id);
        return entries;
    }

    public static Attachment loadLinkedRecord(MessageHeader header) {
        // Attachments are looked for only when finalStatus is above 2. If it is not, or the
        // message has no attachment ids, null is returned; otherwise only the first id is used.
        if (header.finalStatus > 2) {
            AttachmentStore attachmentStore = new AttachmentStore();
            Vector<Integer> attachmentIds = attachmentStore.getAttachmentIds(header.id);
            if (attachmentIds.size() > 0) {
                Attachment a = attachmentStore.getAttachment(attachmentIds.elementAt(0));
                return (a);
            }
        }
        return null;
    }

    @Override
    public final int compareTo(Object another) {
        // Example: timestamps 200 and 100 give -1 for the 200 item, so it sorts before the older
        // one; equal timestamps give 0.
        int ret = -1;
        ConversationItem direct = (ConversationItem) another;
        // Newest first.
        if (this.threadInfo.timestamp < direct.threadInfo.timestamp) {
            ret = 1;
        } else if (this.threadInfo.timestamp > direct.threadInfo.timestamp) {
            ret = -1;
        } else {
            ret = 0;
        }
        return ret;
    }
}
