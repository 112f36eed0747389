package io.selronix.zbdsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclassed so both loadUrl overloads can record the requested URL. Every static entry point acts
 * on the one view held in instance.
 */
public class ZBDWebView extends WebView {
    /**
     * Assigned inside createWebView's UI-thread task and set to null by destroyWebView, so it is
     * still null just after createWebView returns and again after a destroy.
     */
    private static ZBDWebView instance;
    /**
     * Set by createWebView; the instance and static methods call runOnUiThread on it, so calling
     * them before createWebView throws NullPointerException.
     */
    static Activity currentActivity;
    static WebViewMessage messageBridge;

    /** Last URL explicitly requested via loadUrl(...) */
    private volatile String lastRequestedUrl = null;

    /** Time-based guard to suppress redirect hops for a short period after ZBD deep-link */
    private static volatile long blockRedirectsUntilMs = 0L;
    private static final long ZBD_OPEN_COOLDOWN_MS = 2500L;

    /** Try to forward a message to a Unity GameObject without compile-time Unity dependency */
    private static void sendToUnity(String gameObject, String method, String message) {
        // The class is looked up on every call, so there is no compile-time tie to Unity. Without
        // the Unity player on the classpath the lookup throws, the error is logged and the message
        // is dropped. The method is static, so invoke gets a null receiver.
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method m = playerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            m.invoke(null, gameObject, method, message);
        } catch (Exception e) {
            Log.e("ZBDWebView", "Error calling UnitySendMessage", e);
        }
    }

    /**
     * Returns null before createWebView's posted task has run and after destroyWebView.
     */
    public static ZBDWebView getInstance() {
        Log.d("ANDROID_SDK", "returning instance " + instance);
        return instance;
    }

    /**
     * Runs on the UI thread because WebView calls must be made there. The page must define a
     * global receiveMessageFromClient function.
     */
    public void sendMessageToWebPage(String message) {
        Log.d("ANDROID_SDK", "sending message " + message);
        // JSONObject.quote escapes the text into a JS string literal. For example, he said "hi"
        // becomes javascript:receiveMessageFromClient("he said \"hi\""), and the overridden
        // loadUrl records that javascript: URL as lastRequestedUrl.
        currentActivity.runOnUiThread(() -> {
            // Pass the message as an escaped JS string literal
            loadUrl("javascript:receiveMessageFromClient(" + JSONObject.quote(message) + ")");
            Log.d("ANDROID_SDK", "sent message");
        });
    }

    /**
     * The URL is stored before super.loadUrl, so it holds the newest request even if that load
     * fails. createWebView and sendMessageToWebPage both pass through here.
     */
    @Override
    public void loadUrl(String url) {
        this.lastRequestedUrl = url;
        Log.d("ANDROID_SDK", "loadUrl() called with: " + url);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        this.lastRequestedUrl = url;
        Log.d("ANDROID_SDK", "loadUrl(headers) called with: " + url + " headers=" + additionalHttpHeaders);
        super.loadUrl(url, additionalHttpHeaders);
    }

    public String getLastRequestedUrl() {
        return lastRequestedUrl;
    }

    /**
     * Uses elapsedRealtime, which is monotonic, so changes to the wall clock do not shorten or
     * stretch the block. At 100000 ms with 2500 ms the deadline becomes 102500. The field is
     * static, so the block covers every pop-up.
     */
    private static void blockRedirectsFor(long durationMs) {
        blockRedirectsUntilMs = SystemClock.elapsedRealtime() + durationMs;
    }

    /**
     * The comparison is strict, so the block lifts as soon as the clock reaches the deadline. The
     * initial value of 0 means nothing is blocked.
     */
    private static boolean redirectsBlocked() {
        return SystemClock.elapsedRealtime() < blockRedirectsUntilMs;
    }

    /**
     * Keeps instance alive and only detaches it, so showWebView can attach it again and slide it
     * back up.
     */
    public void closeWebView() {
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                // The view being closed, kept for the end of its own slide.
                final ZBDWebView closing = instance;
                Log.d("ANDROID_SDK", "Hiding WebView with slide-down animation");
                
                float screenHeight = currentActivity.getResources().getDisplayMetrics().heightPixels;
                // Slides the view from its place to 1.3 times the screen height below it. On a
                // 2000 px screen it ends 2600 px down after 200 ms, fully off screen. fillAfter
                // holds it there until it is removed.
                TranslateAnimation slideDown = new TranslateAnimation(0, 0, 0, screenHeight * 1.3f);
                slideDown.setDuration(200);
                slideDown.setFillAfter(true);
                
                slideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Detaching waits until the slide has finished, or the view would vanish
                        // at once. The parent check covers a view that destroyWebView already
                        // removed during the slide.
                        ViewGroup parent = (ViewGroup) closing.getParent();
                        if (parent != null) {
                            parent.removeView(closing);
                        }
                    }
                    

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                
                instance.startAnimation(slideDown);
            } else {
                Log.e("ANDROID_SDK", "WebView instance is null, cannot hide");
            }
        });
    }

    // WebViewClient for pop-up windows: hands deep links and store links to external apps and closes the given dialog
    private WebViewClient trackingClient(final WebView popup, final Dialog maybeDialogToClose) {
        // Both shouldOverrideUrlLoading overloads lead to handleSpecialSchemes, because older
        // platform versions call the String form and newer ones call the request form. Returning
        // true stops the pop-up from loading the URL itself.
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl() != null ? request.getUrl().toString() : null;
                return handleSpecialSchemes(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleSpecialSchemes(view, url);
            }

            private boolean handleSpecialSchemes(WebView v, String url) {
                if (url == null) return false;

                // While the cooldown runs, every navigation is stopped and swallowed, plain
                // http(s) pages included.
                if (redirectsBlocked()) {
                    Log.d("WebView", "Redirects blocked; ignoring navigation: " + url);
                    try { v.stopLoading(); } catch (Throwable ignored) {}
                    return true;
                }

                Log.d("WebView", "Navigating: " + url);

                if (url.startsWith("zbd://")) {
                    Log.d("WebView", "Intercepted zbd deep link: " + url);
                    try { v.stopLoading(); } catch (Throwable ignored) {}
                    openExternal(url, v);
                    return true;
                }

                // If targeting for ZBD on market, and platform has ZBDWallet, bail
                if (url.startsWith("market://details?id=io.selronix.wallet") && isAppInstalled(v.getContext(), "io.selronix.wallet")) {
                    Log.d("WebView", "ZBD installed; ignoring Play Store fallback");
                    try { v.stopLoading(); } catch (Throwable ignored) {}
                    return true;
                } else if (url.startsWith("market://details?id=io.selronix.wallet")) {
                    openExternal(url, v);
                    return true;
                }

                if (url.startsWith("intent://")) {
                    Log.d("WebView", "Intercepted intent url: " + url);
                    openExternal(url, v);
                    return true;
                }
                if (url.startsWith("https://play.google.com/store/apps/details")) {
                    Log.d("WebView", "Intercepted play.google.com url: " + url);
                    openExternal(url, v);
                    return true;
                }
                // Only http and https stay inside the pop-up; every other scheme is sent to an
                // outside app.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    Log.d("WebView", "Intercepted non-http(s) url: " + url);
                    openExternal(url, v);
                    return true;
                }
                return false;
            }

            // getPackageInfo throws when the package is not found, and any Throwable here counts
            // as not installed.
            private boolean isAppInstalled(android.content.Context ctx, String packageName) {
                try {
                    ctx.getPackageManager().getPackageInfo(packageName, 0);
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            }

            private void openExternal(String rawUrl, WebView v) {
                try {
                    Log.d("WebView", "Loading external: " + rawUrl);
                    android.content.Context ctx = v.getContext();
                    // An intent:// link names an intent, which no app handles as a scheme.
                    android.content.Intent i = rawUrl.startsWith("intent://")
                            ? android.content.Intent.parseUri(rawUrl, android.content.Intent.URI_INTENT_SCHEME)
                            : new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(rawUrl));
                    i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                    
                    if (maybeDialogToClose != null) {
                        maybeDialogToClose.dismiss();
                    }
                    
                    if (rawUrl.startsWith("zbd://")) {
                        blockRedirectsFor(ZBD_OPEN_COOLDOWN_MS);
                    }
                } catch (Throwable t) {
                    Log.e("WebView", "Failed to open external url: " + rawUrl, t);
                    try {
                        android.net.Uri uri = android.net.Uri.parse(rawUrl);
                        String id = uri.getQueryParameter("id");
                        if (id != null && !id.isEmpty()) {
                            String fallback = "https://play.google.com/store/apps/details?id=" + id;
                            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(fallback));
                            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(i);
                            if (maybeDialogToClose != null) {
                                maybeDialogToClose.dismiss();
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }

            // Only logs. Pop-up loading errors are logged too and are not otherwise handled.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("WebView", "Page loaded: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("WebViewError", "Error " + errorCode + ": " + description + "  at " + failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e("WebViewHTTPError", request.getUrl() + " returned " + errorResponse.getStatusCode());
            }
        };
    }

    /**
     * Does not override shouldOverrideUrlLoading, so the main view loads every link itself. Only
     * pop-ups go through the scheme routing in trackingClient.
     */
    private WebViewClient mainClient(final WebView renderer, final Dialog maybeDialogToClose) {
        return new WebViewClient() {
            

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("WebView", "Page loaded: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("WebViewError", "Error " + errorCode + ": " + description + "  at " + failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e("WebViewHTTPError", request.getUrl() + " returned " + errorResponse.getStatusCode());
            }
        };
    }

    /**
     * All shared setup happens in initializeWebView. createWebView then changes the layer type,
     * the cache and DOM storage.
     */
    public ZBDWebView(Context context) {
        super(context);
        initializeWebView();
    }

    /**
     * An inner class, so it can reach the outer view. It is exposed to page script as the
     * AndroidInterface global.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) { mContext = c; }

        /**
         * Page script calls this with window.AndroidInterface.postMessage(text). The call runs on
         * a WebView background thread, not the UI thread, and the text goes unchanged to the
         * OnWebviewMessage method of the ZBDRewardsController GameObject.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            Log.d("WebView", "Received from JS: " + message);
            sendToUnity("ZBDRewardsController", "OnWebviewMessage", message);
        }
    }

    /**
     * Letting script open windows and turning on multiple-window support makes window.open and
     * target=_blank reach onCreateWindow below instead of replacing the main page. The background
     * is fully transparent, so the game shows through until the page draws.
     */
    private void initializeWebView() {
        setWebViewClient(new WebViewClient());
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        setBackgroundColor(0x00000000);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The second argument is the global name under which page script sees this bridge.
        addJavascriptInterface(new WebAppInterface(getContext()), "AndroidInterface");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Accepts third-party cookies for this view. Together with the compatibility mixed-content
        // mode, this lets embedded or cross-site content keep its session.
        cm.setAcceptThirdPartyCookies(this, true);
        WebSettings s = getSettings();
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = consoleMessage.message();
                int line = consoleMessage.lineNumber();
                String src = consoleMessage.sourceId();
                Log.d("WebViewConsole", msg + "  -- From line " + line + " of " + src);
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Context ctx = view.getContext();

                final WebView popupWebView = new WebView(ctx);
                popupWebView.setBackgroundColor(0xffffffff);

                popupWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                WebSettings s = popupWebView.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);

                // No dialog is passed, so the dismiss steps in openExternal do nothing for these
                // pop-ups.
                popupWebView.setWebViewClient(trackingClient(popupWebView, null));

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();

                popupWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        Log.d("ANDROID_SDK", "Pop Up Closed");
                        window.destroy();
                    }
                });

                return true;
            }
        });

        // Replaces the plain WebViewClient set at the start of this method, so the logging client
        // is the one in effect.
        setWebViewClient(mainClient(this, null));
    }

    /**
     * A boolean overload of View.setVisibility(int), posted to the UI thread so other threads can
     * call it. false uses GONE, which also removes the view from layout.
     */
    public void setVisibility(final boolean visible) {
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ZBDWebView.this.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Stops loading, clears history and disk cache, and detaches the view before destroy, because
     * a destroyed WebView must not be used again. Setting instance to null makes later show and
     * close calls log an error and do nothing.
     */
    public static void destroyWebView() {
        Log.d("ANDROID_SDK", "Destroy web view");
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                instance.stopLoading();
                instance.clearHistory();
                instance.clearCache(true);
                ViewGroup parent = (ViewGroup) instance.getParent();
                if (parent != null) {
                    parent.removeView(instance);
                }
                instance.removeAllViews();
                instance.destroyDrawingCache();
                instance.destroy();
                instance = null;
            }
        });
    }

    /**
     * The static fields are set at once, but the view is built later on the UI thread. The view is
     * not attached here; showWebView adds it to the activity when it is first shown.
     */
    public static void createWebView(Activity activity, String url, WebViewMessage msgBridge) {
        Log.d("ANDROID_SDK", "Creating WebView with URL: " + url);
        messageBridge = msgBridge;
        currentActivity = activity;
        activity.runOnUiThread(() -> {
            Log.d("ANDROID_SDK", "Initializing WebView instance");
            instance = new ZBDWebView(activity);
            // Remote debugging of the page is turned on only when the host app's manifest marks it
            // debuggable.
            ZBDWebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            instance.setBackgroundColor(0x00000000);
            instance.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            instance.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            instance.getSettings().setDomStorageEnabled(true);

            Log.d("ANDROID_SDK", "set hardware");
            instance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // These MATCH_PARENT parameters are what showWebView passes to addContentView, so the
            // view covers the whole content area.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            instance.setLayoutParams(layoutParams);
            // Goes through the overridden loadUrl, so this first URL becomes lastRequestedUrl.
            instance.loadUrl(url);
            Log.d("ANDROID_SDK", "hardware " + instance.isHardwareAccelerated());
        });
    }

    /**
     * Back is handled in order: first close the keyboard, then step back in page history, and
     * otherwise return false so the caller handles it. The caller waits at most 250 ms for the UI
     * thread. Called from the UI thread, runOnUiThread runs the task at once, so the latch is
     * already open. If the wait times out, the current value, normally false, is returned, and the
     * posted task may still act later.
     */
    public static boolean handleBackPressed() {
        if (instance == null || currentActivity == null) return false;

        // An AtomicBoolean carries the UI thread's answer safely back to the waiting thread.
        final AtomicBoolean handled = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);

        // Run UI work on the UI thread
        currentActivity.runOnUiThread(() -> {
            try {
                if (isKeyboardOpenOnUiThread()) {
                    hideKeyboardOnUiThread();
                    Log.d("ANDROID_SDK", "back button keyboard");
                    handled.set(true);
                } else if (instance.canGoBack()) {
                    instance.goBack();
                    Log.d("ANDROID_SDK", "back button page");
                    handled.set(true);
                } else {
                    Log.d("ANDROID_SDK", "back button false");
                    handled.set(false);
                }
            } catch (Throwable t) {
                Log.d("ANDROID_SDK", "back button error");
                handled.set(false);
            } finally {
                latch.countDown();
            }
        });

        try {
            latch.await(250, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {}

        return handled.get();
    }

    /**
     * isAcceptingText reports whether an input method is linked to a text editor, and that is used
     * as the test for an open keyboard. Any error counts as closed.
     */
    private static boolean isKeyboardOpenOnUiThread() {
        Activity a = currentActivity;
        if (a == null) return false;
        InputMethodManager imm = (InputMethodManager) a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            try {
                return imm.isAcceptingText();
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * hideSoftInputFromWindow needs a window token, so the code tries the focused view, then the
     * decor view, then the web view itself.
     */
    private static void hideKeyboardOnUiThread() {
        Activity a = currentActivity;
        if (a == null) return;
        try {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            View focused = currentActivity.getCurrentFocus();
            if (focused == null) {
                focused = currentActivity.getWindow().getDecorView();
                if (focused == null) focused = instance;
            }
            if (imm != null && focused != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Runs the same check as isKeyboardOpenOnUiThread, on whatever thread calls it.
     */
    private static boolean isKeyboardOpen() {
        Activity a = currentActivity;
        if (a == null) return false;
        InputMethodManager imm = (InputMethodManager) a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            try {
                return imm.isAcceptingText();
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Posts its own work to the UI thread. Unlike hideKeyboardOnUiThread, it gives up when there
     * is neither a focused view nor a decor view, and it never falls back to the web view.
     */
    private static void hideKeyboard() {
        Activity a = currentActivity;
        if (a == null) return;
        a.runOnUiThread(() -> {
            try {
                InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                View focused = currentActivity.getCurrentFocus();
                if (imm != null) {
                    if (focused == null) {
                        View decor = currentActivity.getWindow().getDecorView();
                        if (decor != null) focused = decor; else return;
                    }
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            } catch (Throwable ignored) {}
        });
    }

    /**
     * A null or empty URL is rejected before the thread hop. http(s) opens in a Custom Tab showing
     * the page title. Other schemes go to a plain view intent, except javascript, file, data and
     * content, which are refused. A missing activity for either path causes one retry with a plain
     * ACTION_VIEW intent.
     */
    public static void openInCustomTab(Activity activity, String url) {
        if (url == null || url.isEmpty()) {
            Log.e("ANDROID_SDK", "openInCustomTab: url is null or empty");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .build();

                    customTabsIntent.launchUrl(activity, android.net.Uri.parse(url));
                    Log.d("ANDROID_SDK", "Opened Chrome Custom Tab: " + url);
                } else {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();

                    // The comparison is an exact string match on the parsed scheme. A URL with no
                    // scheme gives null and goes on to the view intent.
                    if (scheme != null && (
                        scheme.equals("javascript") ||
                        scheme.equals("file") ||
                        scheme.equals("data") ||
                        scheme.equals("content") 
                    )) {
                        Log.w("ANDROID_SDK", "Blocked potentially unsafe scheme: " + scheme);
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    Log.d("ANDROID_SDK", "Opened external intent: " + url);
                }

            } catch (ActivityNotFoundException e) {
                Log.w("ANDROID_SDK", "No Custom Tabs provider found, falling back to browser intent: " + url);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.e("ANDROID_SDK", "Failed to open URL via fallback: " + url, ex);
                }
            } catch (Exception e) {
                Log.e("ANDROID_SDK", "Failed to open URL: " + url, e);
            }
        });
    }

    /**
     * Also resets the offset left by closeWebView, because the new animation replaces the old
     * slide-down that fillAfter was holding.
     */
    public static void showWebView() {
        currentActivity.runOnUiThread(() -> {
            if (instance != null) {
                Log.d("ANDROID_SDK", "Showing WebView with slide-up animation");
                Log.d("WebView-UA", ZBDWebView.instance.getSettings().getUserAgentString());
                float screenHeight = currentActivity.getResources().getDisplayMetrics().heightPixels;
                // Starts one full screen height below its place and ends at 0. On a 2000 px screen
                // it rises 2000 px in 200 ms and fillAfter keeps it in place.
                TranslateAnimation slideUp = new TranslateAnimation(0, 0, screenHeight, 0);
                slideUp.setDuration(200);
                slideUp.setFillAfter(true);

                Log.d("ANDROID_SDK", "setting hardware");
                instance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                Log.d("ANDROID_SDK", "set hardware");

                // The view has no parent on its first show and after closeWebView has detached it,
                // so it is added on top of the activity's existing content.
                if (instance.getParent() == null) {
                    if (currentActivity != null) {
                        currentActivity.addContentView(instance, instance.getLayoutParams());
                    } else {
                        Log.d("ANDROID_SDK", "current activity null");
                    }
                }

                if (currentActivity != null) {
                    // The focused view, often the game's own surface, is also switched to a
                    // hardware layer.
                    View focused = currentActivity.getCurrentFocus();
                    if (focused != null) {
                        focused.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        Log.d("ANDROID_SDK", "current focus null");
                    }
                } else {
                    Log.d("ANDROID_SDK", "current activity null 2");
                }

                instance.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                Log.d("ANDROID_SDK", "set hardware");
                instance.startAnimation(slideUp);
                Log.d("ANDROID_SDK", "hardware " + instance.isHardwareAccelerated());
            } else {
                Log.e("ANDROID_SDK", "WebView instance is null, cannot show");
            }
        });
    }
}
