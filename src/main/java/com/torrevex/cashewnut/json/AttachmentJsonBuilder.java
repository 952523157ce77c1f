/*
 * Builds the JSON command sent for a message's attachment. It loads the message, looks up its
 * attachment ids, and describes only the first attachment by message id, name, size and padding.
 * These go inside a data object tagged with cmd "6". The result is an empty string when the
 * message has no attachments or a JSON error occurs.
 */
package com.torrevex.cashewnut.json;

import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.MessageStore;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.MessageHeader;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttachmentJsonBuilder {
   private static String msgIdKey = "msg_id";
   private static String headerKey = "header";
   private static String bodyKey = "body";
   private static String attachmentsKey = "attachments";

   public static String buildAttachmentJson(int msgId) {

        String result = "";
        try {
            MessageHeader msg = MessageStore.getMessage(msgId, false);
            // Attachment ids are looked up by the loaded message's own id.
            Vector<Integer> attachmentIds = AttachmentStore.getAttachmentIds(msg.id);
            if(attachmentIds.size() > 0) {

                JSONObject j = new JSONObject();
                JSONObject data = new JSONObject();
                // For example, a message with attachment ids 7 and 9 produces JSON for 7 alone.
                Attachment attachment = AttachmentStore.getAttachment(attachmentIds.elementAt(0));
                j.put(msgIdKey, msgId);
                j.put("attachment_name", attachment.name);
                j.put("size", attachment.size);
                j.put("padding", attachment.padding);
                data.put("data", j);
                data.put("cmd", "6");
                result = data.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
