package com.torrevex.cashewnut.videocall;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.audiocall.CallScreenActivity;
import com.torrevex.cashewnut.util.PermissionHelper;
import com.sinch.android.rtc.calling.Call;

import net.torrevex.aqua.life.R;

/**
 * Handles the answer and decline buttons of IncomingCallScreenActivity.
 */
final class IncomingCallClickListener implements View.OnClickListener {

    final IncomingCallScreenActivity activity;

    IncomingCallClickListener(IncomingCallScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {
            case R.id.answerButton:
                boolean hasPermission=true;
                // On Android 6.0+ a video call first needs camera permission. Without it the click
                // only requests permission and does not answer, so the user must tap answer again.
                Call offered = activity.sinchBinder.getCall(activity.callId);
                if(offered != null && offered.getDetails().isVideoOffered()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionHelper permissionHelper = new PermissionHelper(activity, activity.getApplicationContext());
                        if (!permissionHelper.hasCameraPermission()) {
                            permissionHelper.requestCameraPermission();
                            break;
                        }
                    }
                }
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) { // Prompt for audio(record) permission in 6.0 or above devices
                    PermissionHelper permissionHelper = new PermissionHelper(activity,activity.getApplicationContext());
                    // Audio and storage permission is also required. If it is missing, the click
                    // ends here without answering.
                    if (!permissionHelper.hasAudioAndStorage()) {
                        permissionHelper.requestAudioAndStorage();
                        hasPermission = false;
                    }
                }
                if(!hasPermission)
                    break;

                // Makes IncomingCallScreenActivity close itself if it resumes after this point.
                CashewnutApplication.lowMemory = true;
                activity.ringtone.stop();
                // Without a network connection the call is not answered. A toast is shown and the
                // screen closes.
                if(!CashewnutApplication.checkNetworkConnected()){
                    String toastDialog = CashewnutActivity.appContext.getString(R.string.no_connection_call);
                    CashewnutApplication.showCenterToast(CashewnutApplication.application, toastDialog);
                    activity.finish(); // exit incoming call screen

                }else  {
                    Intent callScreen;
                    Call call = activity.sinchBinder.getCall(activity.callId);

                    if (call != null) {
                        call.answer();
                        if (call.getDetails().isVideoOffered())
                            callScreen = new Intent(activity, VideoCallScreenActivity.class);
                        else
                            callScreen = new Intent(activity, CallScreenActivity.class);
                        callScreen.putExtra("CALL_ID", activity.callId);
                        // 1 marks the call as incoming. VideoCallScreenActivity reads 0, the
                        // default, as outgoing.
                        callScreen.putExtra("Call_Type", 1);
                        activity.startActivity(callScreen);

                    }
                    //finish the current activity
                    activity.finish();
                }
                break;

            case R.id.declineButton:
                CashewnutApplication.lowMemory = true;
                activity.ringtone.stop();
                Call call = activity.sinchBinder.getCall(activity.callId);
                if (call != null) {
                    call.hangup();
                    // Keeps onCallEnded from logging a declined call as missed.
                    activity.recordMissedCall = false;
                }
                //finish the current activity
                activity.finish();
        }
    }
}
