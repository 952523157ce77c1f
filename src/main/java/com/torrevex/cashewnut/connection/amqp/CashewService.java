/*
 * Job service that, on each job start with network and a known user, starts a ResendThread over
 * ResendMessageStore and the scheduled-message scheduler, then updates the badge. It then keeps
 * the job open until a TASK_FINISHED event arrives. onCreate loads the profile and the current
 * account's id into userName, and registers for job events only when that id is non-empty. Each
 * job start also binds to SinchService, and onServiceConnected starts its client for userName when
 * the client is not already started.
 */
package com.torrevex.cashewnut.connection.amqp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.ResendMessageStore;
import com.torrevex.cashewnut.ResendThread;
import com.torrevex.cashewnut.SinchService;
import com.torrevex.cashewnut.activities.list.ScheduledMessageManager;
import com.torrevex.cashewnut.data.AccountManager;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.model.UserProfile;
import com.torrevex.cashewnut.util.EventBus;
import com.torrevex.cashewnut.util.Logger;

public class CashewService extends JobService implements ServiceConnection, EventBus.Listener {
	public String userName = "";	
	UserProfile userInfo = null;
	/**
	 * Finishes the current job when the task-finished event arrives.
	 */
	@Override
	public final void onEvent(int eventType, Object... arguments) {
		// currentJob is cleared after jobFinished, so a repeated TASK_FINISHED cannot finish the
		// same job twice; true asks the dispatcher to reschedule it.
		if(currentJob != null && eventType == EventBus.TASK_FINISHED){
			Logger.log("Notification to finish the task");
			jobFinished(currentJob, true);
			currentJob = null;
		}
	}

	@Override
	public final boolean onStartJob(JobParameters jobParameters) {
		if(CashewnutApplication.isNetworkAvailable() && userName != null && !userName.equals("")){
			ResendMessageStore store = ResendMessageStore.getInstance();
			new ResendThread(store).start();
			currentJob = jobParameters;
			ScheduledMessageManager.getInstance().startScheduler();
			CashewnutApplication.updateBadge(userName);
		}
		// The bind runs on every start, even when no work was begun, with this service as the
		// ServiceConnection.
		getApplicationContext().bindService(
            new Intent(this, SinchService.class), this,
            BIND_AUTO_CREATE);
		// Still running while the resend thread works; TASK_FINISHED finishes it.
		return currentJob == jobParameters;
	}

	@Override
	public final boolean onStopJob(JobParameters jobParameters) {
		Logger.log("stop job is called");
		// Returning false tells the dispatcher not to retry the stopped job.
		return false;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
    		// permitAll lifts StrictMode thread checks for this thread, so disk or network work on
    		// it is not flagged.
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    		StrictMode.setThreadPolicy(policy);
    	}
        try {
        	AccountManager.getInstance();
    		userInfo = AccountManager.getProfile();
        	userName = AccountStore.getInstance().getCurrentAccount().cashewId;
		} catch (Exception e) {
			if (Logger.enabled) { Logger.log("CashewService" + e.getMessage());}
		}
        if(userName != null && !userName.equals("")){
        	EventBus.getInstance().register(this, EventBus.JOB_EVENTS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
    private com.torrevex.cashewnut.SinchService.LocalBinder binder;
    
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The class-name check ignores connections to any other service.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
        	binder = (com.torrevex.cashewnut.SinchService.LocalBinder) iBinder;
            if(userName != null && !userName.equals("") && !SinchService.isClientStarted(binder.sinchService)){
            	binder.startClient(userName);
            }
        } 
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
        	binder = null;
        }
    }
    /**
     * onStartJob returns true only when it has just set this field to the new job.
     */
    public JobParameters currentJob = null;
}
