/*
 * Tests the web view through its static entry points, hosted in a started Robolectric activity.
 * Each test covers one area: creation, showing and hiding, animated close, destroy, back handling,
 * page and game messages, pop-up link rules, and custom tabs. create() is the shared start: it
 * calls createWebView, idles the main looper, then reads getInstance(). Tests that close the view
 * advance drawing by 250 ms with Device.idleAndDraw, so the close animation can finish and remove
 * the view.
 */
package io.selronix.zbdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import obyr.example.WebViewEngine;

import unity.example.Device;

@RunWith(RobolectricTestRunner.class)
public class ZBDWebViewTest {

    /**
     * The host activity. showWebView attaches the view to its android.R.id.content frame.
     */
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ZBDWebView create(String url) {
        ZBDWebView.createWebView(game, url, new WebViewMessage());
        ShadowLooper.idleMainLooper();
        return ZBDWebView.getInstance();
    }

    @Test
    public void createWebViewLoadsTheUrlIntoTheInstance() {
        ZBDWebView web = create("https://rewards.example/app");
        assertEquals("https://rewards.example/app", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://rewards.example/app", web.getLastRequestedUrl());
        // The test expects WebViewEngine.contentsDebugging to stay false once the view is created.
        assertFalse("a release build's pages are not open to inspection", WebViewEngine.contentsDebugging);
    }

    @Test
    public void showHideCloseAndDestroy() {
        ZBDWebView web = create("https://rewards.example/app");
        ZBDWebView.showWebView();
        ShadowLooper.idleMainLooper();
        // Showing adds the view to the activity's content frame and starts an animation on it.
        assertSame(game.findViewById(android.R.id.content), web.getParent());
        assertTrue(web.getAnimation() != null);
        // This is the view's own boolean setVisibility. The looper is idled after each call,
        // before the visibility is read.
        web.setVisibility(false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, web.getVisibility());
        web.setVisibility(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, web.getVisibility());

        web.closeWebView();
        // Right after closeWebView the view is still attached. It leaves its parent only after 250
        // ms of drawing.
        assertTrue(web.getParent() != null);
        Device.idleAndDraw(game.getWindow().getDecorView(), 250);
        assertNull(web.getParent());
        ZBDWebView.destroyWebView();
        ShadowLooper.idleMainLooper();
        assertNull(ZBDWebView.getInstance());
    }

    @Test
    public void closeRemovesTheViewItSlidDownEvenIfAnotherCameInBetween() {
        ZBDWebView first = create("https://rewards.example/one");
        ZBDWebView.showWebView();
        ShadowLooper.idleMainLooper();
        first.closeWebView();
        // While the first view's close animation runs, a second one is created and shown. The
        // removal at the end of that animation must take off the first view and leave the new
        // instance attached.
        ZBDWebView.createWebView(game, "https://rewards.example/two", new WebViewMessage());
        ZBDWebView.showWebView();
        ZBDWebView second = ZBDWebView.getInstance();
        Device.idleAndDraw(game.getWindow().getDecorView(), 250);
        assertNull(first.getParent());
        assertTrue(second.getParent() != null);

        // Closing and destroying back to back, then drawing through the animation, still leaves no
        // instance.
        second.closeWebView();
        ZBDWebView.destroyWebView();
        Device.idleAndDraw(game.getWindow().getDecorView(), 250);
        assertNull(ZBDWebView.getInstance());
    }

    @Test
    public void thePagesPostMessageReachesTheGame() {
        // The page bridge is registered as AndroidInterface. Its postMessage passes the raw string
        // on to the game as ZBDRewardsController.OnWebviewMessage(payload).
        ZBDWebView web = create("https://rewards.example/app");
        ((ZBDWebView.WebAppInterface) shadowOf(web).getJavascriptInterface("AndroidInterface")).postMessage("{\"sats\":21}");
        assertEquals("ZBDRewardsController.OnWebviewMessage({\"sats\":21})",
                Device.unityMessages().get(Device.unityMessages().size() - 1));
    }

    @Test
    public void sendMessageToWebPageCallsThePageWithAQuotedString() {
        ZBDWebView web = create("https://rewards.example/app");
        // The text becomes a quoted JavaScript string, so say "hi" followed by a newline loads as
        // javascript:receiveMessageFromClient("say \"hi\"\n").
        web.sendMessageToWebPage("say \"hi\"\n");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:receiveMessageFromClient(\"say \\\"hi\\\"\\n\")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void popUpLinksOpenOutsideTheAppByTheirRules() {
        ZBDWebView web = create("https://rewards.example/app");
        // The pop-up path is driven by hand. The chrome client's onCreateWindow is expected to put
        // a new WebView into the transport, and that WebView's client then rules on the pop-up's
        // links.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 1, transport));
        WebView popup = transport.getWebView();
        WebViewClient links = shadowOf(popup).getWebViewClient();
        // Viewer apps are registered for https, market and zbd links. The wallet package is
        // Device.WALLET.
        Device.installViewer("com.example.browser", "https");
        Device.installViewer(Device.PLAY_STORE, "market");
        Device.installViewer(Device.WALLET, "zbd");

        // A plain https page stays in the pop-up (false). A market link to the wallet is consumed,
        // but it starts nothing while the wallet is installed.
        assertFalse(links.shouldOverrideUrlLoading(popup, "https://rewards.example/terms"));
        assertTrue(links.shouldOverrideUrlLoading(popup, "market://details?id=io.selronix.wallet"));
        assertNull("the wallet is installed", Device.started());
        // A Play Store https link is handed to an outside activity unchanged.
        assertTrue(links.shouldOverrideUrlLoading(popup, "https://play.google.com/store/apps/details?id=x"));
        assertEquals("https://play.google.com/store/apps/details?id=x", Device.started().getDataString());
        assertTrue(links.shouldOverrideUrlLoading(popup, "intent://pay?sats=1#Intent;scheme=zbd;package=io.selronix.wallet;end"));
        Intent intent = Device.started();
        assertEquals("zbd://pay?sats=1", intent.getDataString());
        assertEquals(Device.WALLET, intent.getPackage());

        // Once the wallet is uninstalled, its market link is opened as is.
        Device.uninstall(Device.WALLET);
        assertTrue(links.shouldOverrideUrlLoading(popup, "market://details?id=io.selronix.wallet"));
        assertEquals("market://details?id=io.selronix.wallet", Device.started().getDataString());
        assertTrue(links.shouldOverrideUrlLoading(popup, "game://open?id=com.example.app"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", Device.started().getDataString());

        Device.installViewer(Device.WALLET, "zbd");
        // After a zbd link, even a plain https page is consumed during a cool-down. Once 2600 ms
        // of main-looper time has passed, the same page loads in the pop-up again.
        assertTrue(links.shouldOverrideUrlLoading(popup, "zbd://pay"));
        assertTrue("redirects are ignored for the cool-down", links.shouldOverrideUrlLoading(popup, "https://rewards.example/next"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertFalse(links.shouldOverrideUrlLoading(popup, "https://rewards.example/next"));
    }

    @Test
    public void backGoesBackInThePageWhenItCan() {
        // Destroying first guarantees there is no instance, so back is not handled. With an
        // instance, back is handled only when the page can go back, and then goBack is called
        // once.
        ZBDWebView.destroyWebView();
        ShadowLooper.idleMainLooper();
        assertFalse(ZBDWebView.handleBackPressed());
        ZBDWebView web = create("https://rewards.example/app");
        assertFalse(ZBDWebView.handleBackPressed());
        shadowOf(web).setCanGoBack(true);
        assertTrue(ZBDWebView.handleBackPressed());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void customTabsTakeHttpsOtherSchemesViewAndUnsafeOnesAreRefused() {
        // An https URL opens as a custom tab, which shows as the session extra on the started
        // intent.
        ZBDWebView.openInCustomTab(game, "https://rewards.example/help");
        ShadowLooper.idleMainLooper();
        Intent tab = shadowOf(game).getNextStartedActivity();
        assertEquals("https://rewards.example/help", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // Other schemes, such as market, get a plain ACTION_VIEW intent without that extra.
        ZBDWebView.openInCustomTab(game, "market://details?id=x");
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertFalse(view.hasExtra("android.support.customtabs.extra.SESSION"));

        // javascript, file, data and content URLs, and an empty URL, are each expected to start no
        // activity.
        for (String url : new String[]{"javascript:alert(1)", "file:///x", "data:text/html,x", "content://x/y", ""}) {
            ZBDWebView.openInCustomTab(game, url);
            ShadowLooper.idleMainLooper();
            assertNull(url, shadowOf(game).getNextStartedActivity());
        }
    }
}
