/*
 * Runs small helpers and system-service providers on a Robolectric application context and prints
 * what each returns, so their behaviour can be read from standard output. The single test has
 * three stages in order. First it calls the androidx static helpers on fresh platform objects.
 * Next it rotates the four providers a thousand times, then calls them with a context whose
 * getSystemService returns null. Last it clicks the video view's first child twice and prints the
 * log lines recorded under its tag.
 */
package library.example;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;

import androidx.activity.ComponentDialog;
import androidx.activity.ComponentDialogExternalSyntheticApiModelOutline0;

import com.mbridge.msdk.video.module.MBridgeVideoView;
import com.zalmeza.android.fpjs_pro_internal.ActivityManagerProvider;
import com.zalmeza.android.fpjs_pro_internal.ContentResolverProvider;
import com.zalmeza.android.fpjs_pro_internal.InputManagerProvider;
import com.zalmeza.android.fpjs_pro_internal.SensorManagerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the small library pieces on real platform objects under Robolectric and prints what they
 * give. Run: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() {
        // Every helper, provider and view below is built on this one application context.
        Context context = RuntimeEnvironment.getApplication();

        System.out.println("== androidx API helpers");
        OnBackInvokedCallback callback = () -> { };
        // This is a reference comparison, not equals, so the print is true only when the very
        // object passed in comes back.
        System.out.println("m(callback) hands back the same callback: " + (ComponentDialogExternalSyntheticApiModelOutline0.m((Object) callback) == callback));
        try {
            // The String goes through the same Object overload. Only ClassCastException is caught,
            // so any other throwable from this call fails the test.
            ComponentDialogExternalSyntheticApiModelOutline0.m((Object) "not a callback");
        } catch (ClassCastException e) {
            System.out.println("m(\"not a callback\") fails: " + e.getClass().getSimpleName());
        }
        System.out.println("m(): " + ComponentDialogExternalSyntheticApiModelOutline0.m());
        System.out.println("m(dialog): " + ComponentDialogExternalSyntheticApiModelOutline0.m(new ComponentDialog(context)));
        System.out.println("m(context, id).build(): " + ComponentDialogExternalSyntheticApiModelOutline0.m(context, "shortcut-1").setShortLabel("Play").build().getId());
        System.out.println("m(id, name, importance): " + ComponentDialogExternalSyntheticApiModelOutline0.m("news", "News", NotificationManager.IMPORTANCE_HIGH));
        System.out.println("m(intent): " + ComponentDialogExternalSyntheticApiModelOutline0.m(new Intent("sync")).getIntent().getAction());
        Configuration configuration = new Configuration();
        // The call's effect is read back from the field on the next line, so the print shows
        // whether colorMode was written on the object passed in.
        ComponentDialogExternalSyntheticApiModelOutline0.m(configuration, Configuration.COLOR_MODE_HDR_YES);
        System.out.println("m(configuration, colorMode): colorMode " + configuration.colorMode);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // As with the configuration, the result is read from the same params object afterwards
        // rather than from a return value.
        ComponentDialogExternalSyntheticApiModelOutline0.m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
        System.out.println("m(params, cutoutMode): layoutInDisplayCutoutMode " + params.layoutInDisplayCutoutMode);

        System.out.println("\n== system-service providers, 1000 calls in turn");
        // There is one slot per provider. Since 1000 is a multiple of 4, each slot ends holding
        // that provider's last result: slot 0 from i=996 up to slot 3 from i=999.
        Object[] last = new Object[4];
        for (int i = 0; i < 1000; i++) {
            // i % 4 picks the provider in a fixed rotation; for example i=6 gives 2, the
            // content-resolver provider. A new provider is built for every call, so each kind is
            // built and invoked 250 times.
            last[i % 4] = i % 4 == 0 ? new ActivityManagerProvider(context).invoke()
                    : i % 4 == 1 ? new SensorManagerProvider(context).invoke()
                    : i % 4 == 2 ? new ContentResolverProvider(context).invoke()
                    : new InputManagerProvider(context).invoke();
        }
        for (Object service : last) System.out.println("  " + service);
        // This wrapper answers null for every service name while delegating everything else to the
        // application.
        Context bare = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        System.out.println("without the services: " + new ActivityManagerProvider(bare).invoke() + ", "
                + new SensorManagerProvider(bare).invoke() + ", " + new InputManagerProvider(bare).invoke());
        // Both values come from static calls, with no provider instance or context involved.
        System.out.println("processUid " + SensorManagerProvider.processUid() + ", threadId " + InputManagerProvider.threadId());

        System.out.println("\n== the video view's play click");
        MBridgeVideoView video = new MBridgeVideoView(context);
        video.getChildAt(0).performClick();
        // The second click follows the first with no looper idling in between, so the log shows
        // how a repeated press is handled.
        video.getChildAt(0).performClick();
        // Only entries logged under exactly this tag are printed, in the order ShadowLog kept
        // them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MBridgeVideoView")) System.out.println("  " + item.msg);
    }
}
