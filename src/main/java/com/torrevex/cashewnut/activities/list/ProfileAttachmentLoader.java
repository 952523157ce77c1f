/*
 * Fills ProfileActivity.mediaPaths with the paths of image and video attachments found on disk for
 * the profile's thread, notifying mediaAdapter after each addition. It reads the thread's messages
 * from CallStore, skips any with finalStatus 2 or below or without a <id>_0.txt file in the
 * attachment directory, and resolves each remaining attachment ID from AttachmentStore to a file.
 * The resolution matches the gallery loader but writes into the activity's conversation and
 * groupId fields.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.data.AttachmentStore;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

final class ProfileAttachmentLoader implements Runnable {
    final ProfileActivity profileActivity;

    ProfileAttachmentLoader(ProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }

    @Override
    public final void run() {
        ProfileActivity profileActivity = this.profileActivity;
        List<Message> list = CallStore.getInstance().getMessagesByThread(profileActivity.threadId);
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            if (message.finalStatus > 2) {
                String path = MediaUtils.getDirectory("attachment") + message.id + "_0.txt";
                if (new File(path).exists()) {
                    new AttachmentStore();
                    Vector vector = AttachmentStore.getAttachmentIds(message.id);
                    for (int j = 0; j < vector.size(); j++) {
                        // conversation is overwritten for every attachment ID, including ones
                        // whose file turns out to be missing.
                        profileActivity.conversation = AttachmentStore.getAttachment((Integer) vector.elementAt(j));
                        String candidatePath = profileActivity.conversation.path;
                        File cachedFile = ProfileActivity.findCachedFile(message, profileActivity.conversation);
                        // With no cached file the path becomes the media directory, the restricted
                        // one when restriction is 3, plus <id>_0_<name>; message 12 with clip.mp4
                        // gives 12_0_clip.mp4. A found cached file leaves the attachment's stored
                        // path as candidatePath.
                        if (cachedFile == null) {
                            String fileName = profileActivity.conversation.name;
                            String name = message.id + "_0_" + fileName;
                            candidatePath = MediaUtils.getMediaPath(message.restriction == 3) + name;
                            cachedFile = new File(candidatePath);
                        }
                        if (candidatePath != null && !candidatePath.equals("") && cachedFile != null && cachedFile.exists()) {
                            // groupId receives the MIME type here. After the loop, conversation
                            // and groupId hold the last attachment seen.
                            profileActivity.groupId = profileActivity.conversation.mimeType;
                            if (AttachmentTypes.isImage(profileActivity.groupId) || AttachmentTypes.isVideo(profileActivity.groupId)) {
                                profileActivity.mediaPaths.add(candidatePath);
                                profileActivity.mediaAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }
}
