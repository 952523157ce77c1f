/*
 * Plays the video file named by the intent's "videoFilePath" extra full-screen, with a standard
 * MediaController. Playback starts as soon as the activity is created.
 */
package com.torrevex.cashewnut.attachments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import net.torrevex.aqua.life.R;

public class ViewVideo extends Activity {
    VideoView videoView;
    private String videoFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        // The intent must carry extras, because getExtras() returns null when it has none and this
        // line would then throw.
        videoFilePath = getIntent().getExtras().getString("videoFilePath");
        setContentView(R.layout.activity_video_view);
        videoView = (VideoView) findViewById(R.id.videoView);

        videoView.setVideoPath(videoFilePath);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.start();
    }

}
