/*
 * Refreshes one seek bar through the adapter's updateSeekBar, wrapping the call as a task that can
 * be scheduled and run later.
 */
package com.torrevex.cashewnut.activities.list;

import android.widget.SeekBar;

final class SeekBarUpdateTask implements Runnable {
    final ConversationViewActivity.MessageAdapter holder;
    final SeekBar seekBar;

    SeekBarUpdateTask(ConversationViewActivity.MessageAdapter holder, SeekBar seekBar) {
        this.holder = holder;
        this.seekBar = seekBar;
    }

    @Override
    public final void run() {
        holder.updateSeekBar(seekBar);
    }
}
