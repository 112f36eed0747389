/*
 * Checks under Robolectric that the static m overloads of
 * ComponentDialogExternalSyntheticApiModelOutline0 call through to real framework objects. Each
 * assertion reads a result back from the object that m returned or changed. The overloads are told
 * apart by their argument types. The second test shows that the Object overload casts its
 * argument, so it throws for anything that is not an OnBackInvokedCallback.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentDialogExternalSyntheticApiModelOutline0Test {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void helpersWorkOnRealPlatformObjects() {
        // A lambda works here because OnBackInvokedCallback has a single abstract method.
        OnBackInvokedCallback callback = () -> { };
        // The cast to Object selects that overload; assertSame shows the callback comes back as
        // the same reference, not wrapped.
        assertSame(callback, ComponentDialogExternalSyntheticApiModelOutline0.m((Object) callback));
        // Only requires that the object returned by the no-argument overload has a non-null
        // message.
        assertNotNull(ComponentDialogExternalSyntheticApiModelOutline0.m().getMessage());
        ComponentDialog dialog = new ComponentDialog(context);
        assertSame(dialog.getOnBackInvokedDispatcher(), ComponentDialogExternalSyntheticApiModelOutline0.m(dialog));
        // The id "s1" given to m must still be the id of the item built from the returned builder.
        assertEquals("s1", ComponentDialogExternalSyntheticApiModelOutline0.m(context, "s1").setShortLabel("Play").build().getId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                ComponentDialogExternalSyntheticApiModelOutline0.m("news", "News", NotificationManager.IMPORTANCE_LOW).getImportance());
        assertEquals("sync", ComponentDialogExternalSyntheticApiModelOutline0.m(new Intent("sync")).getIntent().getAction());

        Configuration configuration = new Configuration();
        configuration.colorMode = Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_YES;
        // colorMode starts as wide-gamut and ends exactly at HDR_YES, which shows the helper
        // assigns the whole field rather than OR-ing the bits in.
        ComponentDialogExternalSyntheticApiModelOutline0.m(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        ComponentDialogExternalSyntheticApiModelOutline0.m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, params.layoutInDisplayCutoutMode);
    }

    @Test(expected = ClassCastException.class)
    public void anythingButACallbackFailsWithClassCastException() {
        // An anonymous Runnable is not an OnBackInvokedCallback, so the cast inside m throws.
        ComponentDialogExternalSyntheticApiModelOutline0.m((Object) new Runnable() {
            @Override
            public void run() { }
        });
    }
}
