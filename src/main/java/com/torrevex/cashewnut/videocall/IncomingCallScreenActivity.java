package com.torrevex.cashewnut.videocall;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.data.store.AccountStore;
import com.torrevex.cashewnut.data.store.CallNotifier;
import com.torrevex.cashewnut.data.store.CallStore;
import com.torrevex.cashewnut.data.store.ContactStore;
import com.torrevex.cashewnut.model.Account;
import com.torrevex.cashewnut.model.ChatEntry;
import com.torrevex.cashewnut.model.Contact;
import com.torrevex.cashewnut.model.Message;
import com.torrevex.cashewnut.model.MessageConstants;
import com.torrevex.cashewnut.model.MessageHeader;
import com.torrevex.cashewnut.util.CallLogBuilder;
import com.torrevex.cashewnut.util.EventBus;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.video.VideoCallListener;

import java.util.List;
import java.util.Vector;

import net.torrevex.aqua.life.R;

/**
 * Full-screen prompt for an incoming call. It rings with the default ringtone until the call is
 * answered, declined or ended, and logs a missed call when the call ends without being answered or
 * declined.
 */
public class IncomingCallScreenActivity extends CashewnutActivity {

    static final String TAG = IncomingCallScreenActivity.class.getSimpleName();
    String callId;
    /**
     * Stays 0 unless onCallEstablished runs, so onCallEnded reads 0 as "never answered".
     */
    private long callStartTime=0;
    String currentUserId = "";
    private LinearLayout topPanel;
    private View divider;
    private TextView callStateView;
    /**
     * The ringtone is resolved from the application context when the activity is constructed, so
     * it already exists when onCreate plays it and when the click listener stops it.
     */
    Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(CashewnutApplication.application.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
    Ringtone ringtone = RingtoneManager.getRingtone(CashewnutApplication.application.getApplicationContext(), ringtoneUri);
    ContactStore userStore = ContactStore.getInstance();
    CallStore callStore = CallStore.getInstance();
    AccountStore sessionProvider = AccountStore.getInstance();
    Account session = sessionProvider.getCurrentAccount();
    /**
     * The decline button clears this, so a call the local user hangs up is not logged as missed.
     */
    boolean recordMissedCall=true;

    @Override
    public void onBackPressed() {
        //disable back button during incoming call activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incoming);

        getIntent();

        Button answer = findViewById(R.id.answerButton);
        answer.setOnClickListener(clickListener);

        Button decline = findViewById(R.id.declineButton);
        decline.setOnClickListener(clickListener);

        // Rings until answer, decline, call end or a low-memory resume stops it.
        ringtone.play();

        callId = getIntent().getStringExtra("CALL_ID");

        topPanel = findViewById(R.id.top_panel);
        divider  = findViewById(R.id.line);
        callStateView = findViewById(R.id.callState);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            topPanel.setElevation(10);
            divider.setVisibility(View.GONE);
        }else{
            divider.setVisibility(View.VISIBLE);
        }

    }

    /**
     * One listener serves both buttons and picks the action by view id.
     */
    private View.OnClickListener clickListener = new IncomingCallClickListener(this);

    private final class IncomingCallEventListener implements VideoCallListener {

        @Override
        public void onCallProgressing(Call call) {

            Log.d(TAG, "Call progressing");
        }

        @Override
        public void onCallEstablished(Call call) {

            Log.d(TAG, "Call established");
            callStartTime = System.currentTimeMillis();
        }

        @Override
        public void onCallEnded(Call endedCall) {
            CallEndCause cause = endedCall.getDetails().getEndCause();
            Log.d(TAG, "Call ended, cause: " + cause.toString());
            // finish() only schedules teardown, so the call-log code below still runs in this
            // callback.
            ringtone.stop();
            finish();

            // enter call log entry

            if (callStartTime == 0 && recordMissedCall) { //enter in call log if incoming call is not picked up

                // Reached only when the call was never established and was not declined here.
                MessageHeader callLog = new MessageHeader();
                currentUserId = session.cashewId;
                Vector<String> participants = new Vector<>();
                Vector<ChatEntry> entries = new Vector<>();
                ChatEntry entry = new ChatEntry();
                int updateId = -1;
                CallNotifier callNotifier = CallNotifier.getInstance();

                callLog.sender = endedCall.getRemoteUserId();
                callLog.type = MessageConstants.CALL_TYPE; // call entry
                callLog.action = 5; // missed call
                if (endedCall.getDetails().isVideoOffered())
                    callLog.content = getString(R.string.missed_video);
                else
                    callLog.content = getString(R.string.missed_audio);

                callLog.timestamp = System.currentTimeMillis();

                participants.add(currentUserId);
                callLog.threadId = callLog.recipientList = CallLogBuilder.build(endedCall.getRemoteUserId(), participants);
                // A message is inserted only when no stored record is found, or the found one has
                // a negative recordId.
                Message existingCallLog = callStore.getCall(callLog.id, false); //check if call already exists
                if (existingCallLog == null || existingCallLog.id < 0)
                    updateId = (int) callStore.insertCall(callLog);

                // insert chatentry in db
                if (updateId > 0) {
                    entry.messageId = updateId;
                    entry.memberId = currentUserId;
                    entry.status = MessageConstants.CALL_ENTRY;
                    entries.add(entry);
                    callNotifier.notifyMessages(entries, updateId);
                }

                // This can be -1 when nothing was inserted, and the event below is still posted.
                callLog.id = updateId;

                // CALL_LOG_ADDED is posted only while activeInstance is set.
                if (activeInstance != null) {
                    EventBus.getInstance().post(EventBus.CALL_LOG_ADDED, new Object[]{callLog});
                }
            }
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }


        @Override
        public void onVideoTrackAdded(Call call) {

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        finish();
    }
    /**
     * Attaches the end listener to the call for callId. It shows the contact's display name, or
     * the remote user id when the name is null, and labels the call as video or voice. With no
     * matching call the screen closes.
     */
    @Override
    protected final void connectSinch() {
        com.sinch.android.rtc.calling.Call call = sinchBinder.getCall(callId);
        if (call != null) {
            call.addCallListener(new IncomingCallEventListener());
            TextView remoteUser = findViewById(R.id.remoteUser);
            String userName = null;
            Contact tmpUser = userStore.getContact(call.getRemoteUserId());
            if(tmpUser.name!=null)
                userName = tmpUser.name;
            if(userName!=null)
                remoteUser.setText(userName);
            else
                remoteUser.setText(call.getRemoteUserId());

            boolean isVideoCall = call.getDetails().isVideoOffered();
            if(isVideoCall)
                callStateView.setText(R.string.incoming_video_call);
            else
                callStateView.setText(R.string.incoming_voice_call);

        } else {
            Log.e(TAG, "Started with invalid callId, aborting");
            finish();
        }

    }

    @Override
    public void onResume() {
        // The answer and decline buttons set lowMemory, so resuming afterwards stops the ringtone
        // and closes this screen.
        if(CashewnutApplication.lowMemory){
            ringtone.stop();
            finish();
        }
        super.onResume();
    }
}
