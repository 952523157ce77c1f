/*
 * Serializes status updates into JSON commands tagged cmd "4". The payload is either one contact's
 * pending action keyed by contact id, or a batch of per-message recipient states keyed by message
 * id. Both forms wrap the payload under "data" and return an empty string if a JSON error occurs.
 */
package com.torrevex.cashewnut.json;

import com.torrevex.cashewnut.contacts.PendingAction;
import com.torrevex.cashewnut.model.MessageRecipient;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusJsonBuilder {
    private static String statusKey = "status";
    private static String statusFolderKey = "folder";
    private static String folderKey = "folder";
    private static String readKey = "read";
    private static String ackKey = "ack";
    private static String selfDeletedKey = "self_deleted";
    private static String recipientDeletedKey = "recipient_deleted";

    public static String buildContactStatusJson(PendingAction p) {
        String result = "";
        JSONObject contacts = new JSONObject();
        JSONObject root = new JSONObject();
        JSONObject status = new JSONObject();

        try {
            status.put(statusKey, p.action);
            // Produces {"data":{"<contactId>":{"status":<action>}},"cmd":"4"}.
            contacts.put(p.contactId, status);
            root.put("data", contacts);
            root.put("cmd", "4");
            result = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String buildMessagesStatusJson(Vector<MessageRecipient> recipients) {
        String result = "";

        try {
            JSONObject messages = new JSONObject();

            // Null or blank fields are left out. An empty vector still yields
            // {"data":{},"cmd":"4"}.
            for(int i = 0; i < recipients.size(); ++i) {
                MessageRecipient recipient = recipients.elementAt(i);
                JSONObject message = new JSONObject();
                JSONObject status = new JSONObject();
                // The folder is written twice, once at the message level and once inside status,
                // because folderKey and statusFolderKey both hold "folder".
                if(recipient.folder != null && !recipient.folder.trim().equals("")) {
                    message.put(folderKey, recipient.folder);
                }

                if(recipient.selfDeleted != null && !recipient.selfDeleted.trim().equals("")) {
                    message.put(selfDeletedKey, recipient.selfDeleted);
                }

                if(recipient.folder != null && !recipient.folder.trim().equals("")) {
                    status.put(statusFolderKey, recipient.folder);
                }

                if(recipient.read != null && !recipient.read.trim().equals("")) {
                    status.put(readKey, recipient.read);
                }

                if(recipient.ack != null && !recipient.ack.trim().equals("")) {
                    status.put(ackKey, recipient.ack);
                }

                if(recipient.recipientDeleted != null && !recipient.recipientDeleted.trim().equals("")) {
                    status.put(recipientDeletedKey, recipient.recipientDeleted);
                }

                // An empty status object is omitted. For example, message id 15 with folder
                // "inbox" and read "1" gives
                // "15":{"folder":"inbox","status":{"folder":"inbox","read":"1"}}.
                if(status.length() > 0) {
                    message.put(statusKey, status);
                }

                if(message.length() > 0) {
                    // A recipient with every field blank adds nothing. When two recipients share a
                    // message id, only the later entry remains, because put replaces the existing
                    // key.
                    messages.put("" + recipient.messageId, message);
                }
            }

            JSONObject root = new JSONObject();
            root.put("data", messages);
            root.put("cmd", "4");
            result = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
