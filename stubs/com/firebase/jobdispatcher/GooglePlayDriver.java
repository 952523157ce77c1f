// Stand-in for Firebase JobDispatcher's GooglePlayDriver: runs each scheduled job's JobService on this device.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library, which hands jobs to Google Play services, this stub keeps pending jobs in a
 * static map by tag and starts each job's service from a main-looper Handler; only constraint 2
 * (network) is checked.
 */
public final class GooglePlayDriver {
	static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
	private static final Map<String, Job> jobs = new HashMap<>();
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Schedules the job to start at its window's start; 0 means scheduled. */
	public int schedule(Job job) {
		job.retries = 0;
		return schedule(job, job.trigger.start);
	}

	static Job find(String tag) {
		synchronized (jobs) {
			return jobs.get(tag);
		}
	}

	private int schedule(Job job, int delaySeconds) {
		synchronized (jobs) {
			Job old = jobs.get(job.tag);
			if (old != null) {
				if (old != job && !job.replaceCurrent) {
					return 0;
				}
				handler.removeCallbacksAndMessages(old);
			}
			jobs.put(job.tag, job);
		}
		job.driver = this;
		handler.postAtTime(() -> start(job), job, SystemClock.uptimeMillis() + delaySeconds * 1000L);
		return 0;
	}

	private void start(Job job) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		for (int constraint : job.constraints) {
			// 2 = any network: without one, look again a window's length later
			if (constraint == 2 && (network == null || !network.isConnected())) {
				schedule(job, Math.max(1, job.trigger.end - job.trigger.start));
				return;
			}
		}
		context.startService(new Intent(context, job.service).putExtra(EXTRA_TAG, job.tag));
	}

	void finished(Job job, boolean needsReschedule) {
		if (needsReschedule) {
			schedule(job, job.retry.delay(++job.retries));
			return;
		}
		synchronized (jobs) {
			if (jobs.get(job.tag) == job) {
				jobs.remove(job.tag);
			}
		}
	}
}
