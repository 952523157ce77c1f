/*
 * Moves the activity's shared MediaPlayer to the position the user drags the seek bar to, then
 * refreshes the bar through updateSeekBar.
 */
package com.torrevex.cashewnut.activities.list;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * True between the start and the end of a touch drag.
     */
    boolean tracking;
    final ConversationViewActivity.MessageAdapter holder;

    SeekBarChangeListener(ConversationViewActivity.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code, such as by updateSeekBar, is ignored, so refreshing the bar
        // never seeks the player.
        if (fromUser) {
            holder.activity.mediaPlayer.seekTo(seekBar.getProgress());
            holder.updateSeekBar(seekBar);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
    }
}
