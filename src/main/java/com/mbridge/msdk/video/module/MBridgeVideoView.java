package com.mbridge.msdk.video.module;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mbridge.msdk.widget.ViewClickListener;

/** The video view: a frame with a play button whose clicks are reported as events. */
public class MBridgeVideoView extends FrameLayout {
	private static final String TAG = "MBridgeVideoView";

	public MBridgeVideoView(Context context) {
		super(context);
		Button playButton = new Button(context);
		playButton.setText("Play");
		addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		playButton.setOnClickListener(new ViewClickListener() {
			// Reports the play click on the video view
			@Override
			protected final void onViewClick(View view) {
				// The event name is a fixed string, the same for every click.
				reportEvent("video_play_click");
			}
		});
	}

	// The ad SDK's report service is not part of this build, so events go to Logcat.
	private void reportEvent(String event) {
		Log.i(TAG, "report " + event);
	}
}
