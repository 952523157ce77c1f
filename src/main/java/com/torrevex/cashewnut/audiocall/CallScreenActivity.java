/*
 * Runs the screen for one voice call, identified by the CALL_ID extra. onCreate wires the views
 * and buttons, labels the call as outgoing or incoming, and shows a notification. connectSinch
 * then finds the call through the inherited sinchBinder, attaches a CallEventListener, and fills
 * in the remote name and avatar. The listener starts the audio router while the call progresses
 * and stops it when the call is established or ends. On the end event it shows a cause toast,
 * records a connected call and hangs up. While the screen is resumed, a Timer refreshes the
 * duration label twice a second.
 */
package com.torrevex.cashewnut.audiocall;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.AudioRouter;
import com.torrevex.cashewnut.util.ImageLoader;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.torrevex.aqua.life.R;

/**
 * The Class CallScreenActivity handles ongoing calls
 */
public class CallScreenActivity extends CashewnutActivity {
    /**
     * Log tag for call events: the simple class name.
     */
    static final String TAG = CallScreenActivity.class.getSimpleName();

    /* The call id. */
    String callId;

    /* The timer task. */
    private DurationTimerTask durationTask;
    private LinearLayout topPanel;
    private View divider;

    /* Periodically refreshes the duration label. */
    final class DurationTimerTask extends TimerTask {

        /* Owning activity, read by DurationUpdateTask. */
        final CallScreenActivity activity = CallScreenActivity.this;

        @Override
        public final void run() {
            // The TimerTask runs on the Timer's background thread, so the label update is posted
            // to the UI thread as a DurationUpdateTask.
            CallScreenActivity.this.runOnUiThread(new DurationUpdateTask(this));
        }
    }

    /* The duration timer. */
    private Timer durationTimer;

    /* The speaker status. */
    boolean speakerOff;

    /* The mute status. */
    boolean micOn;

    /* Speaker toggle button */
    ImageButton speakerButton;

    /* Mic toggle button */
    ImageButton micButton;

    /* The audio routing controller */
    private AudioRouter audioController;

    /* The duration string */
    String durationValue = null;

    /* Elapsed Time for the call */
    long elapsedSeconds = 0;

    /* Time when the call was accepted */
    long connectTime = 0;

    /* Call connection status */
    boolean callConnected = false;

    /* Remote users name */
    String remoteName = "";

    /* Text describing call type */
    String callTypeLabel = "";

    /**
     * Used by connectSinch to resolve the remote user's name and avatar.
     */
    ContactStore contactStore = ContactStore.getInstance();

    /* Timer Text Label */
    TextView durationText;

    /* Remote users name label */
    private TextView remoteUserText;

    /* Avatar */
    private ImageView avatarView;

    /**
     * The Class CallEventListener handles callListener events.
     */
    private final class CallEventListener implements CallListener {

        /**
         * Called when the call ends.
         *
         * @param call the call
         */
        @Override
        public final void onCallEnded(Call call) {
            // The end cause picks which toast to show. Causes not listed below end the call
            // without a toast.
            CallEndCause cause = call.getDetails().getEndCause();
            Log.d(TAG, "Call ended. Reason: " + cause.toString());

            audioController.stop();
            // Returns the volume keys to the default stream, undoing the STREAM_VOICE_CALL setting
            // made when the call was established.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

            System.out.println("cause value is" + cause.getValue());

            if (cause == CallEndCause.TIMEOUT || cause == CallEndCause.NONE || cause == CallEndCause.FAILURE) {
                Toast.makeText(CallScreenActivity.this,
                        R.string.call_end_cause_timeout, Toast.LENGTH_SHORT).show();

            } else if (cause == CallEndCause.DENIED) {
                Toast.makeText(CallScreenActivity.this,
                        R.string.call_end_cause_decline, Toast.LENGTH_SHORT).show();

            } else if (cause == CallEndCause.NO_ANSWER) {
                Toast.makeText(CallScreenActivity.this,
                        R.string.call_end_cause_not_respond, Toast.LENGTH_SHORT).show();
            }

            // A call is recorded only if it was established and DurationUpdateTask has formatted
            // its duration at least once. durationValue holds the last formatted mm:ss.
            if (callConnected && durationValue != null) {
                recordCall(call, durationValue, callTypeLabel);
            }
            hangUp();
        }

        /**
         * Called when remote peer pick up you call and it's being established.
         *
         * @param call the call
         */

        @Override
        public final void onCallEstablished(Call call) {
            Log.d(TAG, "Call established");

            audioController.stop();
            // callConnected switches DurationUpdateTask from the calling label to elapsed time,
            // and lets onCallEnded record the call.
            callConnected = true;
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // Replaces the connectTime set in onCreate, so the shown duration counts from
            // establishment rather than from screen creation.
            connectTime = System.currentTimeMillis();
            durationTask = new DurationTimerTask();
        }

        @Override
        public final void onCallProgressing(Call call) {
            Log.d(TAG, "Call progressing");
            audioController.start();
        }


        @Override
        public final void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }
    }
    /**
     * Resets both toggle flags to their starting values, stops the audio router, and hangs up the
     * call if the binder still returns one for callId. It then clears the call notification and
     * closes the screen. It is reached from the hangup button, onCallEnded and onDestroy, and
     * finish() leads to onDestroy, so it can run more than once for one call.
     */
    final void hangUp() {
        speakerOff = true;
        micOn = true;
        audioController.stop();
        Call call = sinchBinder.getCall(callId);
        if (call != null) {
            call.hangup();
        }
        cancelNotification();
        finish();
    }

    @Override
    public final void connectSinch() {
        Call call = sinchBinder.getCall(callId);

        // Each connection starts with the speaker off and the mic unmuted, which matches
        // speakerOff and micOn being true from onCreate.
        sinchBinder.getAudioController().disableSpeaker();
        sinchBinder.getAudioController().unmute();

        audioController.start();

        if (call != null) {
            call.addCallListener(new CallEventListener());
            Contact remoteUser = contactStore
                    .findContact(call.getRemoteUserId());
            // When the contact has no name, the raw remote user id is used for both the label and
            // the notification.
            if (remoteUser.name != null && !remoteUser.name.equals("")) {
                remoteName = remoteUser.name;
            } else {
                remoteName = call.getRemoteUserId();
            }

            String contactAvatarImage = remoteUser.avatarPath;
            /* Show avatar if available */
            if (contactAvatarImage != null && !contactAvatarImage.equals("")) {
                // If the avatar cannot be loaded, the bitmap is null and the view keeps its layout
                // image. The ic_user fallback applies only when there is no avatar path.
                Bitmap bitmap = new ImageLoader().loadBitmap(appContext, contactAvatarImage, true);
                if (bitmap != null) {
                    avatarView.setImageBitmap(bitmap);
                }
            } else {
                avatarView.setBackgroundResource(R.drawable.ic_user);
            }

            remoteUserText.setText(remoteName);
            showCallNotification(remoteName, callTypeLabel, false);
            durationText.setText(R.string.calling_state);
        } else {
            // No call exists for callId, so the screen has nothing to show and closes.
            Log.e(TAG, "Started with invalid callId, aborting.");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored during a call.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callscreen);

        speakerOff = true;
        micOn = true;
        audioController = new AudioRouter(this);

        durationText = (TextView) findViewById(R.id.callDuration);
        remoteUserText = (TextView) findViewById(R.id.remoteUser);
        Button hangupButton = (Button) findViewById(R.id.hangupButton);

        //  Adding controls for speaker and mic.
        speakerButton = (ImageButton) findViewById(R.id.speaker);
        micButton = (ImageButton) findViewById(R.id.mic);

        avatarView = (ImageView) findViewById(R.id.imageView);

        speakerButton.setOnClickListener(new SpeakerToggleListener(this));
        micButton.setOnClickListener(new MicToggleListener(this));
        hangupButton.setOnClickListener(new HangupClickListener(this));

        // A nonzero connectTime from the start lets DurationUpdateTask show the calling label
        // before the call connects. onCallEstablished resets it later.
        connectTime = System.currentTimeMillis();
        callId = getIntent().getStringExtra("CALL_ID");

        // A Call_Type of 0, or a missing extra, marks the call as outgoing. Any other value marks
        // it incoming.
        if (getIntent().getIntExtra("Call_Type", 0) == 0) {
            callTypeLabel = getString(R.string.outgoing_voice_call);
        } else {
            callTypeLabel = getString(R.string.incoming_voice_call);
        }

        topPanel = (LinearLayout) findViewById(R.id.top_panel);
        divider = findViewById(R.id.line);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topPanel.setElevation(10.0F);
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        // remoteName is still empty at this point. connectSinch reissues the notification with the
        // resolved name.
        showCallNotification(remoteName, callTypeLabel, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the screen by any route also ends the call.
        hangUp();
    }

    @Override
    public void onPause() {
        super.onPause();
        // These cancel what onResume scheduled. A cancelled Timer cannot be reused, so onResume
        // builds a new one each time.
        durationTask.cancel();
        durationTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        durationTimer = new Timer();
        durationTask = new DurationTimerTask();
        // The first tick runs immediately, then one runs every 500 ms until onPause.
        durationTimer.schedule(durationTask, 0, 500);
    }
}
