package com.torrevex.cashewnut.videocall;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.SinchService;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.util.AudioRouter;
import com.torrevex.cashewnut.util.ImageLoader;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.torrevex.aqua.life.R;

/**
 * In-call screen for video calls. It attaches the local and remote video views, shows the running
 * duration, toggles speaker and mic, and records the call when it ends.
 */
public class VideoCallScreenActivity extends CashewnutActivity {

    static final String TAG = VideoCallScreenActivity.class.getSimpleName();
    private ImageView remoteImageView;
    ImageButton micButton;
    ImageButton speakerButton;
    private Timer durationTimer;
    private DurationTimerTask durationTimerTask;
    private String callId;
    TextView callDurationView;
    private TextView remoteUserView;
    private LinearLayout topPanel;
    View divider;
    private RelativeLayout bottomPanel;
    private AudioRouter ringbackPlayer;
    RelativeLayout localVideoView;
    RelativeLayout remoteVideoView;
    /**
     * Set when the activity is first created and reset when the call is established. It is saved
     * and restored across recreation.
     */
    long callStartTime=0;
    /**
     * Set once this screen's listener is on the call, so connectSinch adds it once. A screen
     * recreated during the call adds its own, as the destroyed one takes its listener off.
     */
    private boolean listenerAdded=false;
    private VideoCallEventListener callListener;
    private boolean videoAttached=false;
    /**
     * Set on establishment. After that, onResume re-attaches the video views that onPause removed.
     */
    private boolean resumeVideoPending=false;
    /**
     * True means the speaker is currently off: the next tap enables it and clears the flag.
     */
    boolean speakerOff = true;
    boolean micOn = true;
    ContactStore userStore = ContactStore.getInstance();
    String remoteName="";
    String statusText = "";
    boolean callEstablished = false;
    /**
     * Filled by timer ticks only after establishment. Null means no duration was ever shown.
     */
    String durationText=null;


    /**
     * Can run from the end button, onCallEnded and onDestroy, so it may run more than once. The
     * call lookup is null-checked for that reason.
     */
    final void hangUp() {
        ringbackPlayer.stopRingback(); // mute ringback sound with every call ends
        speakerOff = true;
        micOn = true;
        Call call = sinchBinder.getCall(callId);
        if (call != null) {
            call.hangup();
        }
        cancelNotification();
        finish(); // closing the oncall video screen
    }


    private void attachVideoViews() {
        // Runs only once per attach: videoAttached blocks repeats until onPause clears it. It does
        // nothing until the binder and video controller exist.
        if(!videoAttached && sinchBinder!=null) {
            VideoController videoController = sinchBinder.getVideoController();
            if (videoController != null) {

                remoteUserView.setTextColor(getResources().getColor(R.color.white));
                remoteUserView.setText(remoteName);

                topPanel.setBackgroundColor(getResources().getColor(R.color.call_transparent));
                bottomPanel.setBackgroundColor(getResources().getColor(R.color.call_transparent));
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    topPanel.setElevation(0);
                divider.setVisibility(View.GONE);
                localVideoView = (RelativeLayout) findViewById(R.id.localVideo);
                localVideoView.addView(videoController.getLocalView());
                // Tapping the local preview switches the camera.
                localVideoView.setOnClickListener(new CameraSwitchClickListener(this, videoController));
                remoteVideoView = (RelativeLayout) findViewById(R.id.remoteVideo);
                remoteVideoView.addView(videoController.getRemoteView());
                videoAttached=true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        //disable back button during on call screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_callscreen);
        ringbackPlayer = new AudioRouter(this);

        callDurationView = findViewById(R.id.callDuration);
        remoteUserView = findViewById(R.id.remoteUser);
        speakerButton = findViewById(R.id.speaker);
        micButton = findViewById(R.id.mic);
        remoteImageView = findViewById(R.id.imageView);
        divider  = findViewById(R.id.line);
        speakerButton.setOnClickListener(new SpeakerClickListener(this));
        micButton.setOnClickListener(new MicClickListener(this));
        AppCompatButton endCallButton = (AppCompatButton) findViewById(R.id.hangupButton);
        endCallButton.setOnClickListener(new HangupClickListener(this));

        topPanel = findViewById(R.id.top_panel);
        bottomPanel = findViewById(R.id.bottomPanel);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            topPanel.setElevation(10);
            divider.setVisibility(View.GONE);
        }else{
            divider.setVisibility(View.VISIBLE);
        }

        // panels start white; they turn transparent once the video views are attached
        topPanel.setBackgroundColor(getResources().getColor(R.color.white));
        bottomPanel.setBackgroundColor(getResources().getColor(R.color.white));
        callId = getIntent().getStringExtra("CALL_ID");
        // On recreation the saved start time is kept instead of restarting the clock.
        if(savedInstanceState==null)
            callStartTime = System.currentTimeMillis();
        // 1 is sent by the incoming-call listener. The default 0 means an outgoing call.
        int callType = getIntent().getIntExtra("Call_Type",0);
        if(callType==0)
            statusText = getString(R.string.outgoing_video_call);
        else
            statusText = getString(R.string.incoming_video_call);

        //Display notification during on call screen
        showCallNotification(remoteName,statusText,true);


    }

    private final class VideoCallEventListener implements VideoCallListener {

        @Override
        public void onCallEnded(Call endedCall) {
            CallEndCause cause = endedCall.getDetails().getEndCause();

            Log.d(TAG, "Call ended. Reason: " + cause.toString());
            Toast endMsg;

            ringbackPlayer.stopRingback(); // mute ringback sound with every call ends

            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE); // To enforce to default audio mode while call ends

            // Causes not listed here end without a toast.
            if (cause == CallEndCause.TIMEOUT || cause == CallEndCause.NONE || cause == CallEndCause.FAILURE) {
                endMsg = Toast.makeText(VideoCallScreenActivity.this, R.string.call_end_cause_timeout, Toast.LENGTH_SHORT);
                endMsg.show();
            } else if (cause == CallEndCause.DENIED) {
                endMsg = Toast.makeText(VideoCallScreenActivity.this, R.string.call_end_cause_decline, Toast.LENGTH_SHORT);
                endMsg.show();
            } else if (cause == CallEndCause.NO_ANSWER) {
                endMsg = Toast.makeText(VideoCallScreenActivity.this, R.string.call_end_cause_not_respond, Toast.LENGTH_SHORT);
                endMsg.show();
            }

            // Only established calls that had at least one timer tick are recorded.
            if (callEstablished && durationText != null)
                recordCall(endedCall,durationText,statusText);
            hangUp();

        }

        @Override
        public void onCallEstablished(Call establishedCall) {
            Log.d(TAG, "Call established");

            callEstablished = true;

            ringbackPlayer.stopRingback(); // mute ringback sound if call establishes

            Toast msg;
            msg = Toast.makeText(VideoCallScreenActivity.this, R.string.callConnected, Toast.LENGTH_SHORT);
            msg.show();

            // While connected, the volume keys adjust the call stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            boolean videoOffered = establishedCall.getDetails().isVideoOffered();
            if(videoOffered) {
                // Video calls always start with the speaker enabled. speakerOff ends false, so the
                // first tap turns the speaker off.
                speakerOff = true; // Default speaker on
                if (speakerOff) {
                    speakerButton.setBackgroundResource(R.drawable.mic_spe_button_selected);
                    speakerOff = false;
                    sinchBinder.getAudioController().enableSpeaker();
                } else {
                    if (SinchService.isClientStarted(sinchBinder.service)) {
                        speakerButton.setBackgroundResource(R.drawable.mic_spe_button_unselected);
                        speakerOff = true;
                        sinchBinder.getAudioController().disableSpeaker();
                    }
                }
            }

            resumeVideoPending = true;

            // The duration counts from establishment, not from when the screen opened.
            callStartTime = System.currentTimeMillis();

            Log.d(TAG, "Call offered video: " + establishedCall.getDetails().isVideoOffered());
        }

        @Override
        public void onCallProgressing(Call progressingCall) {
            Log.d(TAG, "Call progressing");
            ringbackPlayer.playRingback();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {

        }

        @Override
        public void onVideoTrackAdded(Call call) {
            Log.d(TAG, "Video track added");
            // The remote video track arriving is what normally triggers attaching the views.
            attachVideoViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //making sure the call ends when the app is terminated; a screen recreated for a
        //configuration change keeps the call and takes over its events
        if (isChangingConfigurations()) {
            ringbackPlayer.stopRingback();
            Call call = sinchBinder == null ? null : sinchBinder.getCall(callId);
            if (call != null && callListener != null)
                call.removeCallListener(callListener);
        } else
            hangUp();

    }

    /**
     * Removes both video views and clears videoAttached, so attachVideoViews can add them again on
     * resume.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(sinchBinder!=null) {
            VideoController videoController = sinchBinder.getVideoController();
            if (videoController != null) {
                remoteVideoView = (RelativeLayout) findViewById(R.id.remoteVideo);
                remoteVideoView.removeView(videoController.getRemoteView());
                localVideoView = (RelativeLayout) findViewById(R.id.localVideo);
                localVideoView.removeView(videoController.getLocalView());
                videoAttached=false;
            }
        }

    }
    @Override
    public final void connectSinch() {
        Call call = sinchBinder.getCall(callId);
        // Speaker off, mic on and ringback playing until the call connects. These are set before
        // the call is looked up.
        sinchBinder.getAudioController().disableSpeaker();  // Set default speaker off while establishing the connection
        sinchBinder.getAudioController().unmute(); //Set default microphone on while establishing the connection

        ringbackPlayer.playRingback(); // play ringback sound while connecting sinch

        if (call != null) {
            // Adds this screen's listener only once; a recreated screen adds its own.
            if(!listenerAdded) {
                call.addCallListener(callListener = new VideoCallEventListener());
                listenerAdded=true;
            }
            String avatarId = null;
            Bitmap userPhoto = null;
            Contact tmpUser = userStore.getContact(call.getRemoteUserId());

            // An empty or null display name falls back to the remote user id.
            if (tmpUser.name != null && !tmpUser.name.equals(""))
                remoteName = tmpUser.name;
            else
                remoteName = call.getRemoteUserId();

            avatarId = tmpUser.avatarPath;

            if(avatarId!=null && !avatarId.equals("") ){
                ImageLoader imageLoader = new ImageLoader();
                userPhoto = imageLoader.loadBitmap(appContext, avatarId, true);
                if(userPhoto!=null)
                    remoteImageView.setImageBitmap(userPhoto);
            }else{
                remoteImageView.setBackgroundResource(R.drawable.ic_user);
            }


        } else {
            Log.e(TAG, "Started with invalid callId, aborting.");
            finish();
        }
        if (sinchBinder != null && call!=null) {
            remoteUserView.setText(remoteName);
            showCallNotification(remoteName,statusText,true);
            // Attaches the views here only if the call is already established, for example after
            // recreation. Otherwise onVideoTrackAdded does it.
            if(call.getState()== CallState.ESTABLISHED)
                attachVideoViews();
        }

    }

    /**
     * Runs on the Timer thread every 500 ms and posts to the UI thread. It shows the calling text
     * until establishment, then the elapsed time.
     */
    final class DurationTimerTask extends TimerTask {

        @Override
        public final void run() {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (callStartTime > 0) {
                        if(callEstablished) {
                            long callDuration = System.currentTimeMillis() - callStartTime;
                            String formattedTime = formatTimespan(callDuration);
                            durationText = formattedTime;
                            callDurationView.setText(formattedTime);
                        }else{
                            callDurationView.setText(R.string.calling_intial);
                        }

                    }
                }
            });
        }
    }

    /**
     * Example: 125000 ms is 125 s, shown as "02:05". Minutes are not capped at 60, so 3725000 ms
     * shows "62:05". It also stores the result in durationText.
     */
    private String formatTimespan(long timespan) {
        long totalSeconds = timespan / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        durationText = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        return durationText;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        callStartTime = savedInstanceState.getLong("callStartTime");
        callEstablished = savedInstanceState.getBoolean("callEstablished");

    }

    @Override
    public void onResume() {
        super.onResume();
        if(resumeVideoPending)
            attachVideoViews();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("callStartTime", callStartTime);
        outState.putBoolean("callEstablished", callEstablished);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A cancelled Timer cannot be scheduled again, so each onStart creates a new one and
        // onStop cancels it.
        durationTimer = new Timer();
        durationTimerTask = new DurationTimerTask();
        durationTimer.schedule(durationTimerTask, 0, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        durationTimerTask.cancel();
        durationTimer.cancel();
    }



}
