/*
 * Starts sending an attachment for a message header, unless the shared file cache already tracks
 * that header's server id. It posts an initial progress update to the conversation screen and asks
 * a JSON builder for the attachment payload. It then records a new document id against the server
 * id in the cache's attachmentIds map and hands the payload to the message dispatcher.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.connection.amqp.UploadProgress;
import com.torrevex.cashewnut.json.AttachmentJsonBuilder;
import com.torrevex.cashewnut.model.FullMessage;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.sync.FileCache;
import com.torrevex.cashewnut.sync.MessageDispatcher;
import com.torrevex.cashewnut.sync.SyncManager;
import com.torrevex.cashewnut.util.Logger;

final class AttachmentUploadTask implements Runnable {
    final ConversationViewActivity activity;
    final MessageHeader header;
    
    AttachmentUploadTask(ConversationViewActivity conversationViewActivity, MessageHeader object) {
        super();
        this.activity = conversationViewActivity;
        this.header = object;
    }
    
    public final void run() {
        SyncManager.getInstance();
        FileCache cacheManager = SyncManager.getCacheManager();
        MessageHeader m = this.header;
        // The server id is matched as a string value of attachmentIds, so a header already
        // registered here is skipped and nothing is sent twice.
        if (!cacheManager.attachmentIds.containsValue("" + m.serverId)) {
            UploadProgress ps;
            try {
                ps = new UploadProgress();
                ps.state = this.header.id;
                ps.jobId = 1;
                ps.percent = 1;
                // A failure to show progress is only logged, and the upload below still goes
                // ahead.
                this.activity.updateUploadProgress(ps, FullMessage.ACTION_UPLOAD_PROGRESS);
            } catch (Exception e) {
                Logger.log(ConversationViewActivity.LOG_TAG
                        + e.getMessage());
            }

            SyncManager.getInstance();
            FileCache cm = SyncManager.getCacheManager();

            int attid = this.header.serverId;
            AttachmentJsonBuilder builder = new AttachmentJsonBuilder();
            MessageDispatcher.getInstance();
            // Each upload gets a fresh document id, "MSG_ATT-" followed by the dispatcher's next
            // id, which keys both the cache entry and the send.
            String docid = "MSG_ATT-" + MessageDispatcher.nextId();
            String message = builder.buildAttachmentJson(attid);
            // The mapping is stored before sending, so a second run for the same header finds it
            // at the check above.
            cm.attachmentIds.put(docid.toString(),
                    String.valueOf(attid));
            MessageDispatcher.getInstance();
            MessageDispatcher.sendMessage(message, docid);
        }
    }
}
