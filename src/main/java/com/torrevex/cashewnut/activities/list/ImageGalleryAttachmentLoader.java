/*
 * Gathers paths of the image and video attachments saved on disk for the gallery's thread into
 * ImageGalleryActivity.imagePaths, notifying the pager adapter after each addition. It walks the
 * thread's messages from CallStore and resolves each attachment ID from AttachmentStore to a file.
 * It also leaves the last attachment read in the activity's attachment field and the type of the
 * last existing file in mimeType, which ImageThumbnailLoader reads to choose between image and
 * video decoding.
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

final class ImageGalleryAttachmentLoader implements Runnable {
    final ImageGalleryActivity galleryActivity;

    ImageGalleryAttachmentLoader(ImageGalleryActivity galleryActivity) {
        this.galleryActivity = galleryActivity;
    }

    @Override
    public final void run() {
        ImageGalleryActivity galleryActivity = this.galleryActivity;
        List<Message> list = CallStore.getInstance().getMessagesByThread(galleryActivity.threadId);
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            // Only messages with finalStatus above 2 and a <id>_0.txt file in the attachment
            // directory are searched; message 57, for example, needs 57_0.txt.
            if (message.finalStatus > 2) {
                String path = MediaUtils.getDirectory("attachment") + message.id + "_0.txt";
                if (new File(path).exists()) {
                    new AttachmentStore();
                    Vector vector = AttachmentStore.getAttachmentIds(message.id);
                    for (int j = 0; j < vector.size(); j++) {
                        galleryActivity.attachment = AttachmentStore.getAttachment((Integer) vector.elementAt(j));
                        String candidatePath = galleryActivity.attachment.path;
                        File cachedFile = ImageGalleryActivity.findCachedFile(message, galleryActivity.attachment);
                        // With no cached file the path is rebuilt as the media directory, the
                        // restricted one when restriction is 3, plus <id>_0_<name>, e.g.
                        // 57_0_photo.jpg; when a cached file is found, the attachment's stored
                        // path is what gets added.
                        if (cachedFile == null) {
                            String fileName = galleryActivity.attachment.name;
                            String name = message.id + "_0_" + fileName;
                            candidatePath = MediaUtils.getMediaPath(message.restriction == 3) + name;
                            cachedFile = new File(candidatePath);
                        }
                        if (candidatePath != null && !candidatePath.equals("") && cachedFile != null && cachedFile.exists()) {
                            galleryActivity.mimeType = galleryActivity.attachment.mimeType;
                            // Files of any other type are skipped, though mimeType has already
                            // been overwritten with their type.
                            if (AttachmentTypes.isImage(galleryActivity.mimeType) || AttachmentTypes.isVideo(galleryActivity.mimeType)) {
                                galleryActivity.imagePaths.add(candidatePath);
                                galleryActivity.pagerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }
}
