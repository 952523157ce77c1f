// Stand-in for Firebase JobDispatcher's JobService: started by GooglePlayDriver, it runs onStartJob; onStopJob is its stop hook.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike the library, this stub never calls onStopJob; jobs arrive through onStartCommand by tag.
 */
public abstract class JobService extends Service {
	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		((Job) job).driver.finished((Job) job, needsReschedule);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Job job = intent == null ? null : GooglePlayDriver.find(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG));
		if (job != null && !onStartJob(job)) {
			job.driver.finished(job, false);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
