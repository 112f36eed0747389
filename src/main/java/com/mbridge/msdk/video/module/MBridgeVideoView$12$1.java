package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.ViewClickListener;

final class MBridgeVideoView$12$1 extends ViewClickListener {
	/**
	 * Kept so each click can reach the enclosing object's videoView.
	 */
	final /* synthetic */ MBridgeVideoView$12 parent;

	MBridgeVideoView$12$1(MBridgeVideoView$12 parent) {
		this.parent = parent;
	}

	// Reports the play click on the video view
	@Override
	protected final void onViewClick(View view) {
		// The event name is a fixed string, the same for every click.
		MBridgeVideoView.access$49000(this.parent.videoView, "video_play_click");
	}
}
