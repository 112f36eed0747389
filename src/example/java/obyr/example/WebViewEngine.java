package obyr.example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView engine, which Robolectric does not run: a page given as data finishes
 * loading on the main looper, and a script asked for a value answers with the page's first
 * http(s) link, as the landing-page lookup would find it. No other JavaScript runs. It keeps
 * whether pages may be inspected.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    private static final Pattern LINK = Pattern.compile("href=\"(https?://[^\"]+)\"");

    private String page = "";

    /** Whether the app last let tools inspect its pages. */
    public static boolean contentsDebugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebugging = enabled;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        page = data;
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            Matcher link = LINK.matcher(page);
            String value = link.find() ? JSONObject.quote(link.group(1)) : "null";
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }
}
