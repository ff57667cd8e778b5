package com.quavera.deltatv.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import nl.delta.android.tv.R;

/**
 * Plays a stream on the phone: video_url from program_playhead seconds, titled program_title.
 */
public class PlayerActivity extends BooxActivity {

    protected VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        videoView = findViewById(R.id.video_view);
        TextView title = findViewById(R.id.program_title);
        title.setText(getIntent().getStringExtra("program_title"));

        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
        videoView.seekTo(getIntent().getIntExtra("program_playhead", 0) * 1000);
        videoView.start();
    }
}
