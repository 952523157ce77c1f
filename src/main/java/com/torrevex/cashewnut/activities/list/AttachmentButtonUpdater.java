/*
 * Sets the play/download button and seek bar for one attachment row in the conversation list. If
 * no local path is recorded, it first resolves the attachment by name. It then looks for the file
 * with getAttachmentFile. If that finds nothing, it moves a stored copy into the media directory
 * and checks for a text file or the media file. When neither exists, the button shows the download
 * icon. Otherwise the button mirrors the activity's shared MediaPlayer: pause and a live seek bar
 * for the playing row, play and a zeroed bar for the rest. Any exception is only logged.
 */
package com.torrevex.cashewnut.activities.list;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.torrevex.cashewnut.attachments.AttachmentManager;
import com.torrevex.cashewnut.model.Attachment;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.util.Logger;
import com.torrevex.cashewnut.util.MediaUtils;

import java.io.File;

import net.torrevex.aqua.life.R;

final class AttachmentButtonUpdater implements Runnable {
    final ConversationViewActivity.MessageAdapter holder;
    final int position;
    final Message message;
    final Attachment attachment;
    final ImageButton button;
    final SeekBar seekBar;

    AttachmentButtonUpdater(ConversationViewActivity.MessageAdapter holder, int position, Message message,
                            Attachment attachment, ImageButton button, SeekBar seekBar) {
        this.holder = holder;
        this.position = position;
        this.message = message;
        this.attachment = attachment;
        this.button = button;
        this.seekBar = seekBar;
    }

    @Override
    public final void run() {
        try {
            String fileName = attachment.name;
            String localPath = attachment.localPath;
            // A null, empty or whitespace-only path triggers resolution by file name. The return
            // value is ignored, so the lookup below decides which branch runs.
            if (localPath == null || localPath.trim().equals("")) {
                AttachmentManager.resolveAttachment(fileName);
            }
            if (ConversationViewActivity.getAttachmentFile(message, attachment) == null) {
                // Both names are built from the message id. For example, message 42 with voice.amr
                // gives 42_0.txt in the attachment directory and 42_0_voice.amr in the media
                // directory.
                String textPath = MediaUtils.getDirectory("attachment") + message.id + "_0.txt";
                String storedName = message.id + "_0_" + fileName;
                // The move happens before the existence check, so the file is looked for where the
                // move puts it.
                MediaUtils.moveAttachmentToMedia(storedName);
                // The media directory is chosen by whether the message's restriction equals 3.
                String storedPath = MediaUtils.getMediaPath(message.restriction == 3) + storedName;
                File textFile = new File(textPath);
                File storedFile = new File(storedPath);
                if (!textFile.exists() && !storedFile.exists()) {
                    // Only the icon changes here and visibility is left alone, so a hidden button
                    // stays hidden.
                    button.setImageResource(R.drawable.attach_download);
                } else {
                    button.setVisibility(View.VISIBLE);
                    // Both tests are needed because the shared player may be playing a different
                    // row.
                    if (holder.activity.mediaPlayer.isPlaying() && position == holder.activity.playingPosition) {
                        button.setImageResource(R.drawable.ic_pause_black_24dp);
                        // The maximum is set to the track duration before updateSeekBar, so the
                        // progress values it writes fit the range.
                        seekBar.setMax(holder.activity.mediaPlayer.getDuration());
                        holder.updateSeekBar(seekBar);
                    } else {
                        seekBar.setProgress(0);
                        button.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                }
            } else {
                // Same play/pause handling as above, used when getAttachmentFile found the file
                // directly.
                button.setVisibility(View.VISIBLE);
                if (holder.activity.mediaPlayer.isPlaying() && position == holder.activity.playingPosition) {
                    button.setImageResource(R.drawable.ic_pause_black_24dp);
                    seekBar.setMax(holder.activity.mediaPlayer.getDuration());
                    holder.updateSeekBar(seekBar);
                } else {
                    seekBar.setProgress(0);
                    button.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            }
        } catch (Exception e) {
            Logger.log(ConversationViewActivity.LOG_TAG + e.getMessage());
        }
    }
}
