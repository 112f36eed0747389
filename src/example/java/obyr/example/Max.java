package obyr.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.mediation.adapters.obyr.ObyrControls;
import com.applovin.mediation.adapters.obyr.ObyrFullscreenActivity;
import com.applovin.sdk.AppLovinSdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import obyr.server.ObyrAdServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays MAX's part: loads the adapter by class name, as MAX does, and records every listener
 * callback it receives. Also plays Android's part where Robolectric does not: runs the activity a
 * show starts and lets time pass on the main looper.
 */
public final class Max {
    public static final String ADAPTER = "com.applovin.mediation.adapters.ObyrMediationAdapter";
    /** Config ids the ad server stand-in knows: the second forbids the debug menu, the third's bids live 1 s. */
    public static final String CONFIG = "3f1c2a9e-0000-4000-8000-000000000001";
    public static final String LOCKED_CONFIG = "3f1c2a9e-0000-4000-8000-000000000002";
    public static final String SHORT_CONFIG = "3f1c2a9e-0000-4000-8000-000000000003";

    private static ObyrAdServer server;

    public final MediationAdapterBase adapter;
    public final Activity activity;
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    public Max() throws Exception {
        server();
        Context context = RuntimeEnvironment.getApplication();
        adapter = (MediationAdapterBase) Class.forName(ADAPTER).getConstructor(AppLovinSdk.class)
                .newInstance(AppLovinSdk.getInstance(context));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The ad server stand-in, started once and named to the adapter through its setting. */
    public static synchronized ObyrAdServer server() throws Exception {
        if (server == null) {
            JSONObject settings = new JSONObject()
                    .put("allowDebugMenu", true)
                    .put("interstitial", new JSONObject().put("minDuration", 5).put("maxDuration", 30))
                    .put("rewarded", new JSONObject().put("minDuration", 10).put("maxDuration", 30))
                    .put("maxPrice", new JSONObject().put("display", 3.0).put("video", 2.0).put("native", 1.0));
            JSONObject locked = new JSONObject(settings.toString()).put("allowDebugMenu", false);
            JSONObject shortLived = new JSONObject(settings.toString()).put("bidExpiry", 1);
            server = new ObyrAdServer(new JSONObject().put(CONFIG, settings).put(LOCKED_CONFIG, locked)
                    .put(SHORT_CONFIG, shortLived)).start();
            System.setProperty("obyr.config.url", server.configBase());
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        }
        return server;
    }

    /** A listener of the given MAX type that records, and prints, every callback. */
    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            Object[] call = new Object[1 + (args != null ? args.length : 0)];
            call[0] = method.getName();
            if (args != null) System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
            System.out.println("MAX <- " + method.getName() + (args != null ? Arrays.toString(args) : ""));
            return null;
        }));
    }

    /**
     * Idles the main looper until MAX has received the named callback, and takes that call off the
     * record; returns it: the name, then the arguments.
     */
    public Object[] await(String name) throws InterruptedException {
        // Counted in sleeps: Robolectric's clock stands still while the main looper is paused.
        for (int wait = 0; wait < 2000; wait++) {
            Object[] call = take(name);
            if (call != null) return call;
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        throw new AssertionError("MAX never got " + name + "; got " + names());
    }

    /** Takes the oldest call of that name off the record, or returns null. */
    public Object[] take(String name) {
        synchronized (calls) {
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i)[0].equals(name)) return calls.remove(i);
            }
        }
        return null;
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) names.add((String) call[0]);
        }
        return names;
    }

    /** Android's part: runs the fullscreen activity that a show started. */
    public ActivityController<ObyrFullscreenActivity> startedFullscreen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ObyrFullscreenActivity.class, intent).setup();
    }

    /** Lets time pass on the main looper, running what falls due. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for the tracker pings of the background threads: until the stand-in's counts hold still for 0.5 s. */
    public static void settle() throws Exception {
        java.util.Map<String, Integer> before = null;
        for (int still = 0, wait = 0; still < 5 && wait < 100; wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            java.util.Map<String, Integer> now = server().hits();
            still = now.equals(before) ? still + 1 : 0;
            before = now;
        }
    }

    public static View root(ActivityController<ObyrFullscreenActivity> screen) {
        return screen.get().getWindow().getDecorView();
    }

    /** Android's part for a video: the player is prepared, plays to the end and completes. */
    public static void playVideo(ActivityController<ObyrFullscreenActivity> screen) throws Exception {
        VideoView video = find(root(screen), VideoView.class);
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("stand-in.mp4"), new ShadowMediaPlayer.MediaInfo(15_000, 0));
        player.setDataSource("stand-in.mp4");
        player.prepare();
        shadowOf(video).setDuration(15_000);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        for (int at = 4_000; at <= 12_000; at += 4_000) {
            video.seekTo(at);
            idle(200);
        }
        System.out.println("close at 12 s of 15: " + (find(root(screen), ObyrControls.CloseButton.class).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        shadowOf(video).getOnCompletionListener().onCompletion(player);
    }

    /** Taps the close button and lets Android finish the activity. */
    public static void closeScreen(ActivityController<ObyrFullscreenActivity> screen, View close) {
        close.performClick();
        System.out.println("close tapped, finishing: " + screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The first view of that type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
