/*
 * Refreshes an attachment row and then decides whether its play button is shown and with which
 * icon. It first calls updateAttachmentView, then works out the MIME type, falling back to one
 * derived from the file name. When getAttachmentFile finds the attachment, only video and audio
 * show the button. Otherwise it looks for a text file or a media file named after the message id,
 * and shows the button unless one of them exists for a type that is neither video nor audio.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;
import android.widget.ImageButton;

import com.torrevex.cashewnut.attachments.AttachmentTypes;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;

import net.torrevex.aqua.life.R;

final class AttachmentPlayButtonUpdater
        implements Runnable {
    final Attachment attachment;
    final ConversationViewActivity.MessageAdapter holder;
    final MessageHeader message;
    final ImageButton playButton;
    final View view;

    AttachmentPlayButtonUpdater(ConversationViewActivity.MessageAdapter adapter, MessageHeader message, View view, Attachment attachment, ImageButton playButton) {
        this.holder = adapter;
        this.message = message;
        this.view = view;
        this.attachment = attachment;
        this.playButton = playButton;
    }

    @Override
    public final void run() {
        ConversationViewActivity.updateAttachmentView(this.holder.activity, this.message, this.view);
        MessageHeader message = this.message;
        Attachment attachment = this.attachment;
        ImageButton playButton = this.playButton;
        try {
            String fileName = attachment.name;
            String mimeType = attachment.mimeType;
            // A null, empty or blank stored type falls back to a guess from the name.
            if (mimeType == null || mimeType.trim().equals("")) {
                mimeType = AttachmentTypes.getMimeType(fileName);
            }
            if (ConversationViewActivity.getAttachmentFile(message, attachment) != null) {
                // The button is hidden first, so attachments that are neither video nor audio stay
                // hidden.
                playButton.setVisibility(View.GONE);
                if (AttachmentTypes.isVideo(mimeType)) {
                    playButton.setImageResource(R.drawable.play1);
                    playButton.setVisibility(View.VISIBLE);
                } else if (AttachmentTypes.isAudio(mimeType)) {
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    playButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Example: message id 42 and file clip.mp4 give 42_0.txt in the attachment
                // directory and 42_0_clip.mp4 under the media path.
                String textPath = MediaUtils.getDirectory("attachment") + message.id + "_0.txt";
                String mediaName = message.id + "_0_" + fileName;
                // The move runs before the existence checks, so a file it places under the media
                // path is found by them.
                MediaUtils.moveAttachmentToMedia(mediaName);
                // Whether restriction equals 3 is what gets passed to getMediaPath.
                String mediaPath = MediaUtils.getMediaPath(message.restriction == 3) + mediaName;
                File textFile = new File(textPath);
                File mediaFile = new File(mediaPath);
                if ((textFile.exists()) || (mediaFile.exists())) {
                    playButton.setVisibility(View.GONE);
                    if (AttachmentTypes.isVideo(mimeType)) {
                        playButton.setImageResource(R.drawable.play1);
                    } else if (AttachmentTypes.isAudio(mimeType)) {
                        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    } else {
                        // An existing file of another type leaves the button hidden.
                        return;
                    }
                }
                // Reached when neither file exists, or when one exists for video or audio. In the
                // first case the button's image is left as it was.
                playButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.log(ConversationViewActivity.TAG + e.getMessage());
        }
    }
}
