/*
 * Drives DeepAdsPlugin and ZBDWebView the way a Unity game would, and prints what comes back
 * instead of asserting it. The single test runs its sections in a fixed order: random numbers, the
 * referrer lookup before and after Device installs the Play Store, then the web view's creation,
 * visibility, two-way messaging, pop-up link routing, back handling, custom tabs, and finally
 * close and destroy. Each later section reuses the web view created earlier. Work the plugins post
 * is run by idling the main looper before anything is read. Messages bound for the game are read
 * back from the "Unity" log tag.
 */
package unity.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsanor.deepadsplugin.DeepAdsPlugin;

import io.selronix.zbdsdk.WebViewMessage;
import io.selronix.zbdsdk.ZBDWebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import playstore.InstallReferrerService;

/**
 * Plays Unity's part for the two plugins (and the device's, where Robolectric does not), printing
 * what the game receives. Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Index of the first Unity log message not yet printed; it only grows, because unityMessages
     * returns the whole log on every call.
     */
    private int seen;

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start and resume, so the web view can be
        // attached to its window later.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== DeepAdsPlugin.GetRandomInt");
        StringBuilder numbers = new StringBuilder();
        // Ten calls printed on one line, separated by spaces; the values are not checked.
        for (int i = 0; i < 10; i++) numbers.append(DeepAdsPlugin.GetRandomInt()).append(' ');
        System.out.println(numbers);

        System.out.println("\n== DeepAdsPlugin.GetReferrerData, no Play Store on the device");
        // No Play Store package exists yet, so whatever the plugin reports for a missing store
        // reaches the next printUnity.
        DeepAdsPlugin.GetReferrerData(RuntimeEnvironment.getApplication(), "ReferrerListener");
        // Runs callbacks the plugin posted to the main looper, so its reply is logged before the
        // log is read.
        ShadowLooper.idleMainLooper();
        printUnity();
        System.out.println("== the same with the Play Store stand-in");
        // Registers the store package, its referrer service component and intent filter, and
        // routes binds to that component to this InstallReferrerService, built from a referrer
        // query string, two long values and a flag.
        Device.installPlayStore(new InstallReferrerService("utm_source=rewards&utm_medium=ad", 1765900000L, 1765900060L, false));
        DeepAdsPlugin.GetReferrerData(RuntimeEnvironment.getApplication(), "ReferrerListener");
        ShadowLooper.idleMainLooper();
        // Only the second lookup's messages print, because seen already moved past those of the
        // first lookup.
        printUnity();

        System.out.println("\n== ZBDWebView.createWebView");
        ZBDWebView.createWebView(game, "https://rewards.example/app", new WebViewMessage());
        // Creation may be posted to the main looper, so the instance is read only after idling.
        ShadowLooper.idleMainLooper();
        ZBDWebView web = ZBDWebView.getInstance();
        // getLastLoadedUrl comes from Robolectric's web view shadow, which records loads without
        // fetching anything.
        System.out.println("instance " + (web != null) + ", loaded " + shadowOf(web).getLastLoadedUrl());

        System.out.println("\n== showWebView, setVisibility");
        ZBDWebView.showWebView();
        ShadowLooper.idleMainLooper();
        // "On screen" means the view has a parent; "sliding up" means an animation is set on it.
        System.out.println("on screen: " + (web.getParent() != null) + ", sliding up: " + (web.getAnimation() != null));
        web.setVisibility(false);
        ShadowLooper.idleMainLooper();
        // This is ZBDWebView's own boolean setVisibility, read back as the platform's View.GONE or
        // View.VISIBLE after idling.
        System.out.println("after setVisibility(false): " + (web.getVisibility() == View.GONE ? "gone" : "shown"));
        web.setVisibility(true);
        ShadowLooper.idleMainLooper();
        System.out.println("after setVisibility(true): " + (web.getVisibility() == View.VISIBLE ? "shown" : "gone"));

        // The page side is played by taking the object registered under "AndroidInterface" from
        // the shadow and calling its postMessage with a JSON string directly; no page or
        // JavaScript runs.
        System.out.println("\n== the page's postMessage and sendMessageToWebPage");
        ((ZBDWebView.WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidInterface")).postMessage("{\"event\":\"reward\",\"sats\":21}");
        printUnity();
        // The message carries double quotes, so the printed URL shows how they are passed on to
        // the page.
        web.sendMessageToWebPage("balance \"21\"");
        ShadowLooper.idleMainLooper();
        System.out.println("page received: " + shadowOf(web).getLastLoadedUrl());

        System.out.println("\n== pop-up windows");
        // installViewer also turns on activity checking, so from here on startActivity throws for
        // an intent that no installed activity matches, instead of recording it.
        Device.installViewer("com.example.browser", "https");
        Device.installViewer(Device.PLAY_STORE, "market");
        Device.installViewer(Device.WALLET, "zbd");
        // The URLs below are fed straight to the pop-up's WebViewClient; no navigation actually
        // happens.
        WebView popup = openPopUp(web);
        WebViewClient links = shadowOf(popup).getWebViewClient();
        // The URLs cover a same-host https page, a market link and a play.google.com store link, a
        // mailto link with no installed handler, an intent: URI naming the wallet package, a zbd:
        // deep link and a closing https page.
        for (String url : new String[]{"https://rewards.example/terms", "market://details?id=io.selronix.wallet",
                "https://play.google.com/store/apps/details?id=io.selronix.wallet", "mailto:help@rewards.example",
                "intent://pay?sats=21#Intent;scheme=zbd;package=io.selronix.wallet;end", "zbd://pay?sats=21", "https://rewards.example/after"}) {
            boolean handled = links.shouldOverrideUrlLoading(popup, url);
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // its own URL started, or null.
            Intent started = Device.started();
            System.out.println("  " + url + " -> " + (handled ? "handled" : "stays in the pop-up")
                    + (started != null ? ", opened " + started.getData() + (started.getPackage() != null ? " in " + started.getPackage() : "") : ""));
        }
        ShadowLooper.idleMainLooper();
        // Lets 2600 ms of main-looper time pass, running any delayed work the client posted,
        // before the second round.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2600));
        // Removing the wallet shows how the market link is routed once its target app is gone.
        Device.uninstall(Device.WALLET);
        System.out.println("after the cool-down, without the wallet:");
        for (String url : new String[]{"market://details?id=io.selronix.wallet", "https://rewards.example/after"}) {
            boolean handled = links.shouldOverrideUrlLoading(popup, url);
            Intent started = Device.started();
            System.out.println("  " + url + " -> " + (handled ? "handled" : "stays in the pop-up") + (started != null ? ", opened " + started.getData() : ""));
        }

        System.out.println("\n== handleBackPressed");
        // The shadow reports no back history by default, so this shows the result when there is
        // nothing to go back to.
        System.out.println("no history: " + ZBDWebView.handleBackPressed());
        // The shadow then reports history, and getGoBackInvocations counts the goBack calls the
        // plugin makes.
        shadowOf(web).setCanGoBack(true);
        System.out.println("with history: " + ZBDWebView.handleBackPressed() + ", went back " + shadowOf(web).getGoBackInvocations() + " time(s)");

        System.out.println("\n== openInCustomTab");
        // The list covers https, a market link, a javascript: URL, a file: URL and the empty
        // string.
        for (String url : new String[]{"https://rewards.example/help", "market://details?id=io.selronix.wallet",
                "javascript:alert(1)", "file:///sdcard/x.html", ""}) {
            ZBDWebView.openInCustomTab(game, url);
            ShadowLooper.idleMainLooper();
            // The activity is passed to openInCustomTab, so its shadow holds any intent started;
            // null is printed as "refused".
            Intent started = shadowOf(game).getNextStartedActivity();
            System.out.println("  \"" + url + "\" -> " + (started == null ? "refused"
                    : started.hasExtra("android.support.customtabs.extra.SESSION") ? "custom tab " + started.getData() : "ACTION_VIEW " + started.getData()));
        }

        System.out.println("\n== closeWebView, destroyWebView");
        web.closeWebView();
        ShadowLooper.idleMainLooper();
        // The slide-down animation advances only when the view is drawn, so 250 ms pass and then
        // the decor view is drawn before the parent is checked.
        Device.idleAndDraw(game.getWindow().getDecorView(), 250);
        System.out.println("after the slide down: on screen " + (web.getParent() != null));
        ZBDWebView.destroyWebView();
        ShadowLooper.idleMainLooper();
        // Prints the instance after destroy, showing whether the static reference was cleared.
        System.out.println("after destroyWebView: instance " + ZBDWebView.getInstance());
    }

    /** The page opens a window: the engine asks the chrome client for one and hands it the transport. */
    private static WebView openPopUp(WebView page) {
        // WebViewTransport is an inner class of WebView, so it has to be created through the page
        // instance.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // Under the platform's onCreateWindow contract, the chrome client puts its new WebView
        // into this transport and sends the message to its handler.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // isDialog is false and isUserGesture is true, as for a window the user opened.
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message);
        ShadowLooper.idleMainLooper();
        // This is whatever WebView the client set on the transport, or null if it set none.
        return transport.getWebView();
    }

    /**
     * Prints only the Unity messages added since the last call and moves seen to the end of the
     * log.
     */
    private void printUnity() {
        List<String> messages = Device.unityMessages();
        for (; seen < messages.size(); seen++) System.out.println("Unity <- " + messages.get(seen));
    }
}
