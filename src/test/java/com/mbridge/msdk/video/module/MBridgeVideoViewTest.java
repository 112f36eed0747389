/*
 * Checks under Robolectric that clicking a newly built video view's first child twice leaves
 * exactly two log entries under the view's tag, the second one reading "report video_play_click",
 * so each click is logged once.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MBridgeVideoViewTest {

    @Test
    public void eachPlayClickReportsVideoPlayClickOnce() {
        MBridgeVideoView view = new MBridgeVideoView(RuntimeEnvironment.getApplication());
        view.getChildAt(0).performClick();
        view.getChildAt(0).performClick();
        assertEquals(2, ShadowLog.getLogsForTag("MBridgeVideoView").size());
        assertEquals("report video_play_click", ShadowLog.getLogsForTag("MBridgeVideoView").get(1).msg);
    }
}
