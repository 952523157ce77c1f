// Stand-in for Firebase JobDispatcher's JobService: started by the driver g, it runs onStartJob; a() is its stop hook.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean a();

	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		((l) job).driver.finished((l) job, needsReschedule);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		l job = intent == null ? null : g.find(intent.getStringExtra(g.EXTRA_TAG));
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
