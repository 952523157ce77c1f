/*
 * Bound Android service that owns at most one SinchClient at a time. Callers bind, take the
 * LocalBinder, and call startClient with a user name; until then the binder's call and controller
 * methods return null. The service listens to its client: a failure is passed to the active
 * CashewnutActivity, and an incoming call opens the call screen in a new task. Destroying the
 * service terminates the client.
 */
package com.torrevex.cashewnut;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.video.VideoController;
import com.torrevex.cashewnut.videocall.IncomingCallScreenActivity;

/**
 * Holds the Sinch client of the signed-in user and opens IncomingCallScreenActivity for each
 * incoming call.
 */
public class SinchService extends Service implements SinchClientListener, CallClientListener {

    public interface ClientErrorCallback {
        void onClientError(SinchError e);
    }

    private final LocalBinder binder = new LocalBinder();
    private SinchClient client;

    /**
     * Static so that callers holding a possibly null service can ask; it is true only when a
     * client exists and reports itself started.
     */
    public static boolean isClientStarted(SinchService service) {
        return service != null && service.client != null && service.client.isStarted();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            client.terminate();
        }
        super.onDestroy();
    }

    @Override
    public void onClientStarted(SinchClient sinchClient) {
    }

    @Override
    public void onClientStopped(SinchClient sinchClient) {
    }

    @Override
    public void onClientFailed(SinchClient sinchClient, SinchError error) {
        // The failed client is terminated even when it is not the current one. The field is
        // cleared only when it is, so a replacement started meanwhile is kept.
        sinchClient.terminate();
        if (client == sinchClient) {
            client = null;
        }
        // With no active activity the error goes nowhere.
        if (CashewnutActivity.activeInstance != null) {
            CashewnutActivity.activeInstance.onClientError(error);
        }
    }

    @Override
    public void onIncomingCall(CallClient callClient, Call call) {
        Intent intent = new Intent(this, IncomingCallScreenActivity.class);
        intent.putExtra("CALL_ID", call.getCallId());
        // NEW_TASK is required because the activity is started from a Service context rather than
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // a fresh prompt: the flag left by the last answer or decline would close it on resume
        CashewnutApplication.lowMemory = false;
        startActivity(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Both fields point to the same enclosing service.
         */
        public final SinchService service = SinchService.this;
        public final SinchService sinchService = SinchService.this;

        public SinchService getService() {
            return service;
        }

        public void startClient(String userName) {
            // For the same user the client is reused, and it is started only if it has stopped.
            if (client != null && userName.equals(client.getLocalUserId())) {
                if (!client.isStarted()) {
                    client.start();
                }
                return;
            }
            // For a different user the old client is terminated before a new one is built, so the
            // service never holds two clients.
            if (client != null) {
                client.terminate();
            }
            client = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(userName).build();
            client.addSinchClientListener(SinchService.this);
            // Listeners are attached before start, so callbacks from the start itself reach the
            // service.
            client.getCallClient().addCallClientListener(SinchService.this);
            client.start();
        }

        public Call getCall(String callId) {
            // Each of these methods returns null until startClient has built a client.
            return client == null ? null : client.getCallClient().getCall(callId);
        }

        public Call callUser(String userId) {
            return client == null ? null : client.getCallClient().callUser(userId);
        }

        public Call callUserVideo(String userId) {
            return client == null ? null : client.getCallClient().callUserVideo(userId);
        }

        public AudioController getAudioController() {
            return client == null ? null : client.getAudioController();
        }

        public VideoController getVideoController() {
            return client == null ? null : client.getVideoController();
        }
    }
}
