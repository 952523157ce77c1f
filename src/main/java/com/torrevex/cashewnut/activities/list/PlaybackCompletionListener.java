/*
 * Completion callback for the shared MediaPlayer. It returns a finished track's row to its idle
 * look: player reset, empty seek bar and play icon.
 */
package com.torrevex.cashewnut.activities.list;

import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;

import net.torrevex.aqua.life.R;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final ConversationViewActivity.MessageAdapter holder;
    final SeekBar seekBar;
    final ImageButton playButton;

    PlaybackCompletionListener(ConversationViewActivity.MessageAdapter holder, SeekBar seekBar,
                               ImageButton playButton) {
        this.holder = holder;
        this.seekBar = seekBar;
        this.playButton = playButton;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // reset returns the player to its idle state, so a data source must be set again before
        // the next playback.
        player.reset();
        // Zeroed so the next play starts the bar from the left.
        seekBar.setProgress(0);
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }
}
