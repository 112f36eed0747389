/*
 * Runs ObyrVast.resolve against a LocalServer that serves an InLine document at /inline and, at
 * /loop, a wrapper pointing back to itself. The tests check that wrapper chains are followed and
 * their trackers merged, that a cyclic chain stops with an error, and which media file and
 * companion are chosen for a 1080x1920 screen. They also check how parseOffset reads clock times
 * and percents. A fresh server is started before each test and stopped after it.
 */
package com.applovin.mediation.adapters.obyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObyrVastTest {

    /**
     * Offers real choices: a 1280x720 webm, a 320x180 mp4 and a VPAID-tagged mp4, plus a landscape
     * and a portrait PNG companion; skipoffset is 25% of a 20 s duration.
     */
    private static final String INLINE = "<VAST version=\"3.0\"><Ad><InLine><Impression>https://t.example/inline-imp</Impression>"
            + "<Creatives><Creative><Linear skipoffset=\"25%\"><Duration>00:00:20</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">https://t.example/start</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile type=\"video/webm\" width=\"1280\" height=\"720\">https://m.example/a.webm</MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"320\" height=\"180\">https://m.example/b.mp4</MediaFile>"
            + "<MediaFile type=\"video/mp4\" apiFramework=\"VPAID\" width=\"1280\" height=\"720\">https://m.example/vpaid.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"480\" height=\"320\"><StaticResource creativeType=\"image/png\">https://m.example/wide.png</StaticResource></Companion>"
            + "<Companion width=\"320\" height=\"480\"><StaticResource creativeType=\"image/png\">https://m.example/tall.png</StaticResource></Companion>"
            + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The handler reads the server field only when a request arrives, after setUp has assigned
        // it; unknown paths get a 404 with no body.
        server = new LocalServer(request -> {
            if (request.startsWith("/inline")) return "200\n" + INLINE;
            if (request.startsWith("/loop")) return "200\n" + wrapper(server.url("/loop"));
            return "404\n";
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a Wrapper that adds its own impression and start tracker and points VASTAdTagURI at
     * next.
     */
    private static String wrapper(String next) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><Impression>https://t.example/wrapper-imp</Impression>"
                + "<VASTAdTagURI>" + next + "</VASTAdTagURI><Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">https://t.example/wrapper-start</Tracking></TrackingEvents></Linear></Creative>"
                + "</Creatives></Wrapper></Ad></VAST>";
    }

    @Test
    public void wrappersAreFollowedAndTheirTrackersAddUp() throws Exception {
        // Leading whitespace is allowed; wrapper trackers come before the InLine ones in each
        // list, and 25% of 20000 ms gives the 5000 ms skip offset.
        ObyrVast vast = ObyrVast.resolve("  " + wrapper(server.url("/inline")), 1080, 1920, null);
        assertEquals(Arrays.asList("https://t.example/wrapper-imp", "https://t.example/inline-imp"), vast.impressions);
        assertEquals(Arrays.asList("https://t.example/wrapper-start", "https://t.example/start"), vast.event("start"));
        assertEquals(20_000, vast.durationMs);
        assertEquals(5_000, vast.skipOffsetMs);
        // For the 1080x1920 screen the plain mp4 is picked over the webm and the VPAID file, and
        // the portrait companion over the landscape one.
        assertEquals("https://m.example/b.mp4", vast.mediaUrl);
        assertEquals("https://m.example/tall.png", vast.companion.staticUrl);

        try {
            // /loop answers with a wrapper to itself, so resolution has to stop on depth; the
            // message is expected to contain "too deep".
            ObyrVast.resolve(wrapper(server.url("/loop")), 1080, 1920, null);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("too deep"));
        }
    }

    @Test
    public void documentsWithoutAnAdOrPlayableMediaAreRefused() {
        // A VAST with no Ad, and one whose only media file is JavaScript, must both throw.
        for (String xml : new String[]{"<VAST version=\"3.0\"></VAST>",
                "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                        + "<MediaFile type=\"application/javascript\">https://m.example/v.js</MediaFile>"
                        + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"}) {
            try {
                ObyrVast.resolve(xml, 1080, 1920, null);
                fail(xml);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void offsetsReadClockTimesAndPercentsOfTheDuration() {
        // Clock offsets may carry milliseconds, so 00:00:05.500 is 5500; percents are trimmed and
        // taken of the duration, so 10% of 30000 is 3000.
        assertEquals(5_500, ObyrVast.parseOffset("00:00:05.500", 0));
        assertEquals(3_000, ObyrVast.parseOffset(" 10% ", 30_000));
        // -1 marks an unusable offset: a percent with zero duration, a bare number, or a clock
        // with non-digits.
        assertEquals(-1, ObyrVast.parseOffset("10%", 0));
        assertEquals(-1, ObyrVast.parseOffset("5", 30_000));
        assertEquals(-1, ObyrVast.parseOffset("aa:00:05", 30_000));
    }
}
