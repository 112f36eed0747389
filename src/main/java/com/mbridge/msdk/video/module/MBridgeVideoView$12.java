package com.mbridge.msdk.video.module;

import android.view.View;

/** Sets up the play button of a video view: its clicks go to MBridgeVideoView$12$1. */
final class MBridgeVideoView$12 {
	final MBridgeVideoView videoView;

	MBridgeVideoView$12(MBridgeVideoView videoView, View playButton) {
		this.videoView = videoView;
		playButton.setOnClickListener(new MBridgeVideoView$12$1(this));
	}
}
