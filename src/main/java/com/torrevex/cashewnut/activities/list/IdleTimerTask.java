/*
 * Timer job that reads the inactivity setting from ScheduledMessageManager. It either asks
 * CashewnutActivity to check for inactivity over that many minutes or stops the owner's polling.
 */
package com.torrevex.cashewnut.activities.list;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.util.Logger;

import java.util.TimerTask;

final class IdleTimerTask extends TimerTask {

    IdleTimerTask(ScheduledMessageManager scheduledMessageManager) {
        super();
        this.owner = scheduledMessageManager;
    }

    final ScheduledMessageManager owner;

    @Override
    public final void run() {
        try {
            long timeoutMins;
            // Settings 1 to 4 map to 1, 2, 5 and 10 minutes; any other value gives 0, which stops
            // polling.
            switch (ScheduledMessageManager.settingValue) {
                case 1:
                    timeoutMins = 1L;
                    break;
                case 2:
                    timeoutMins = 2L;
                    break;
                case 3:
                    timeoutMins = 5L;
                    break;
                case 4:
                    timeoutMins = 10L;
                    break;
                default:
                    timeoutMins = 0L;
                    break;
            }

            if (timeoutMins <= 0) {
                owner.stopPolling();
            } else {
                // Minutes are turned into milliseconds; for example, setting 3 gives 5 × 60000 =
                // 300000.
                CashewnutActivity.checkInactivity(timeoutMins * 60000L);
            }
        } catch (final Exception e) {
            Logger.log(ScheduledMessageManager.logTag + e.getMessage());
        }
    }

}
