/*
 * Hosts ad creative HTML in a WebView. render wraps the markup with a viewport, centering CSS and
 * an injected MRAID-style script, then loads it under a fixed base URL. Client marks the page
 * finished on its first load or main-document error and reports that through Listener.
 * Navigations, Bridge calls from the script and taps on a finished interstitial all lead to
 * openExternally, which launches a browsable VIEW intent and reports a click at most once per
 * CLICK_DEDUPE_MS. Touches recorded in onTouchEvent gate script-initiated opens, and destroy
 * cancels pending main-thread posts before teardown.
 */
package com.applovin.mediation.adapters.obyr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * WebView that displays creative HTML with a minimal MRAID shim.
 *
 * <p>Interstitials are made tappable so a tap on a finished creative opens its landing page when the
 * creative itself doesn't open one.
 */
public final class ObyrWebView
        extends WebView
{
    /**
     * Serves as the document origin for loaded markup and as the only failing URL that
     * onReceivedError treats as a render failure, so errors from subresources are ignored.
     */
    private static final String BASE_URL = "https://creative.example/";

    private final Listener listener;
    private final boolean  interstitial;
    private final Handler  main = new Handler( Looper.getMainLooper() );

    /**
     * Set by the first onPageFinished or main-document error and never reset, so each instance
     * reports at most one of onRendered or onRenderFailed; it also enables the interstitial tap
     * fallback and blocks gesture-less navigations.
     */
    private boolean finished;
    /**
     * Becomes true on the first ACTION_UP and stays true; it lets Bridge.open and navigations
     * without a gesture reach openExternally.
     */
    private boolean userTouched;
    private float downX, downY;
    /**
     * Uptime of the last external open, or -1 before any; openExternally uses it to drop repeated
     * opens, and the tap fallback uses it to skip when something opened after the tap.
     */
    private long lastOpenAt = -1;

    public interface Listener
    {
        void onRendered();
        void onRenderFailed(String reason);
        void onClicked();
        void onCloseRequested();
    }

    public ObyrWebView(Context context, boolean interstitial, Listener listener)
    {
        super( context );
        this.listener = listener;
        this.interstitial = interstitial;
        // Interstitials get an opaque black backdrop; inline views stay transparent, matching the
        // transparent html and body set by the injected CSS.
        setBackgroundColor( interstitial ? Color.BLACK : Color.TRANSPARENT );
        setVerticalScrollBarEnabled( false );
        setHorizontalScrollBarEnabled( false );

        WebSettings s = getSettings();
        // JavaScript is required by the MRAID shim, the bridge, the fit-to-screen script and the
        // landing-page lookup.
        s.setJavaScriptEnabled( true );
        s.setDomStorageEnabled( true );
        s.setMediaPlaybackRequiresUserGesture( false );
        s.setLoadWithOverviewMode( true );
        s.setUseWideViewPort( true );
        s.setAllowFileAccess( false );
        s.setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW );

        // The injected script calls this object as ObyrBridge, so renaming either side breaks
        // mraid open, close, expand, unload and playVideo.
        addJavascriptInterface( new Bridge(), "ObyrBridge" );
        setWebViewClient( new Client() );
    }

    /** Renders a creative. */
    public void render(String html)
    {
        // The base URL gives the markup an https origin for relative URLs, and it is the URL
        // Client matches when the main document fails.
        loadDataWithBaseURL( BASE_URL, wrap( html ), "text/html", "UTF-8", null );
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch ( ev.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
                // Start point for the tap check made on ACTION_UP.
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Set before the tap check, so any release, even the end of a drag, counts as user
                // interaction.
                userTouched = true;

                float touchSlop = ViewConfiguration.get( getContext() ).getScaledTouchSlop();
                // Movement must stay under the system touch slop on both axes; with a slop of 16
                // px, down at (100,100) and up at (110,95) is a tap, while up at (120,100) is not.
                boolean tap = Math.abs( ev.getX() - downX ) < touchSlop && Math.abs( ev.getY() - downY ) < touchSlop;
                if ( interstitial && finished && tap )
                {
                    // The delay gives the creative's own click handling time to open a URL; if
                    // lastOpenAt reaches or passes tapAt, the fallback does nothing.
                    final long tapAt = SystemClock.uptimeMillis();
                    main.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ( lastOpenAt < tapAt )
                            {
                                openCreativeLandingPage();
                            }
                        }
                    }, TAP_FALLBACK_DELAY_MS );
                }
                break;
        }
        // The event is still forwarded so the creative receives the touch.
        return super.onTouchEvent( ev );
    }

    private void openCreativeLandingPage()
    {
        // Nothing opens when the script finds no http(s) target.
        findLandingPage( new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String url)
            {
                if ( url != null )
                {
                    openExternally( url );
                }
            }
        } );
    }

    /** Asks the creative for its click target. */
    public void findLandingPage(final ValueCallback<String> callback)
    {
        // The script result arrives asynchronously as JSON text, and callback always receives
        // either a non-empty string or null.
        evaluateJavascript( FIND_LANDING_PAGE_JS, new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String raw)
            {
                String url = null;
                // A JavaScript null arrives as the literal text null.
                if ( raw != null && !"null".equals( raw ) )
                {
                    try
                    {
                        // Wrapping the value in brackets lets JSONArray parse a bare JSON string,
                        // so the quoted text "abc" becomes abc with escapes undone.
                        url = new JSONArray( "[" + raw + "]" ).optString( 0, null );
                    }
                    catch ( JSONException e ) { /* ignore */ }
                }

                callback.onReceiveValue( url != null && !url.isEmpty() ? url : null );
            }
        } );
    }

    /**
     * Lets the host open a URL through the same dedupe window and onClicked reporting as creative
     * clicks.
     */
    public void openAsClick(String url)
    {
        openExternally( url );
    }

    private String wrap(String html)
    {
        StringBuilder shim = new StringBuilder();
        // Interstitials also get full height, visible overflow, non-shrinking children and
        // FIT_TO_SCREEN_JS appended to the script.
        shim.append( "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\"><style>" )
            .append( "html,body{margin:0;padding:0;background:transparent;overflow:hidden;" ).append( interstitial ? "height:100%;" : "" ).append( "}" )
            .append( "body{display:flex;align-items:center;justify-content:center" ).append( interstitial ? ";overflow:visible}body>*{flex-shrink:0" : "" ).append( "}</style>" )
            .append( "<script>" ).append( mraidShim() ).append( interstitial ? FIT_TO_SCREEN_JS : "" ).append( "</script>" );

        // Tags are matched case-insensitively on a lowercased copy, and the offsets found there
        // cut the original html.
        String lower = html.toLowerCase();
        if ( lower.contains( "<html" ) )
        {
            // The shim goes right after an existing head tag so it runs before scripts later in
            // the document; only the exact bare head tag form is matched.
            int head = lower.indexOf( "<head>" );
            if ( head >= 0 )
            {
                int at = head + "<head>".length();
                return html.substring( 0, at ) + shim + html.substring( at );
            }
            // Without a head tag, a new head is inserted just after the closing bracket of the
            // html start tag, so its attributes stay intact.
            int i = lower.indexOf( '>', lower.indexOf( "<html" ) ) + 1;
            return html.substring( 0, i ) + "<head>" + shim + "</head>" + html.substring( i );
        }
        // Fragments are wrapped in a full document with the shim in head and the markup as body.
        return "<!DOCTYPE html><html><head>" + shim + "</head><body>" + html + "</body></html>";
    }

    private String mraidShim()
    {
        // Defines window.mraid only when none exists; state stays loading and not viewable until
        // Client calls _ready after page load, which switches to default and fires ready,
        // stateChange and viewableChange. f iterates over a copy of the listener list and swallows
        // listener errors, so a throwing or self-removing listener does not stop the rest.
        return "(function(){if(window.mraid)return;"
                + "var l={},s='loading',v=false;"
                + "function f(e,a){(l[e]||[]).slice().forEach(function(c){try{c.apply(null,a||[])}catch(x){}})}"
                + "window.mraid={"
                + "getVersion:function(){return '2.0'},"
                + "getState:function(){return s},"
                + "getPlacementType:function(){return '" + (interstitial ? "interstitial" : "inline") + "'},"
                + "isViewable:function(){return v},"
                + "addEventListener:function(e,c){(l[e]=l[e]||[]).push(c)},"
                + "removeEventListener:function(e,c){if(!c){delete l[e];return}l[e]=(l[e]||[]).filter(function(x){return x!==c})},"
                + "open:function(u){ObyrBridge.open(String(u))},"
                + "close:function(){ObyrBridge.close()},"
                + "expand:function(u){if(u)ObyrBridge.open(String(u))},"
                + "resize:function(){},"
                + "unload:function(){ObyrBridge.close()},"
                + "useCustomClose:function(){},"
                + "playVideo:function(u){ObyrBridge.open(String(u))},"
                + "supports:function(){return false},"
                + "getExpandProperties:function(){return{width:innerWidth,height:innerHeight,useCustomClose:false,isModal:true}},"
                + "setExpandProperties:function(){},"
                + "getResizeProperties:function(){return{}},"
                + "setResizeProperties:function(){},"
                + "getOrientationProperties:function(){return{allowOrientationChange:true,forceOrientation:'none'}},"
                + "setOrientationProperties:function(){},"
                + "getCurrentPosition:function(){return{x:0,y:0,width:innerWidth,height:innerHeight}},"
                + "getDefaultPosition:function(){return{x:0,y:0,width:innerWidth,height:innerHeight}},"
                + "getMaxSize:function(){return{width:innerWidth,height:innerHeight}},"
                + "getScreenSize:function(){return{width:screen.width,height:screen.height}},"
                + "_ready:function(){s='default';v=true;f('ready');f('stateChange',['default']);f('viewableChange',[true])}"
                + "};"
                + "})();";
    }

    private void openExternally(String url)
    {
        // Null or empty URLs neither open nor count as a click.
        if ( url == null || url.isEmpty() ) return;

        long now = SystemClock.uptimeMillis();
        // Opens within CLICK_DEDUPE_MS of the previous one are dropped; after an open at uptime
        // 4300, one at 5000 is ignored and one at 5300 goes through.
        if ( lastOpenAt < 0 || now - lastOpenAt >= CLICK_DEDUPE_MS )
        {
            // The timestamp is taken before launching, so a URL no activity can handle still
            // starts a dedupe window.
            lastOpenAt = now;
            try
            {
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                intent.addCategory( Intent.CATEGORY_BROWSABLE );
                intent.setComponent( null );
                intent.setSelector( null );
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                getContext().startActivity( intent );
            }
            catch ( ActivityNotFoundException e )
            {
                Log.w( "ObyrAdapter", "No activity for " + url );
            }
            // Reported after the launch attempt even when no activity was found.
            listener.onClicked();
        }
    }

    @Override
    public void destroy()
    {
        // Pending tap fallbacks and bridge posts are cancelled first so none runs against a
        // destroyed view.
        main.removeCallbacksAndMessages( null );
        // A plain client stops Client callbacks from reaching the listener during teardown.
        setWebViewClient( new WebViewClient() );
        stopLoading();
        // A WebView has to be removed from the view hierarchy before destroy.
        if ( getParent() instanceof ViewGroup )
        {
            ((ViewGroup) getParent()).removeView( this );
        }
        super.destroy();
    }

    private final class Client
            extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if ( finished ) return;
            finished = true;
            // The guard skips _ready when the creative supplied its own window.mraid without one.
            view.evaluateJavascript( "window.mraid&&mraid._ready&&mraid._ready()", null );
            listener.onRendered();
        }

        @Override
        public void onReceivedError(WebView view, int code, String desc, String failingUrl)
        {
            if ( finished || !BASE_URL.equals( failingUrl ) ) return;
            finished = true;
            listener.onRenderFailed( desc );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Gesture information from the request is passed through; the older overload below
            // passes false and so relies on userTouched alone.
            return handleNavigation( request.getUrl().toString(), request.hasGesture() );
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return handleNavigation( url, false );
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // Any URL ending in mraid.js, in any case, gets an empty script, since the shim
            // already defines window.mraid.
            if ( url != null && url.toLowerCase().endsWith( "mraid.js" ) )
            {
                return new WebResourceResponse( "text/javascript", "UTF-8", new ByteArrayInputStream( new byte[0] ) );
            }
            return super.shouldInterceptRequest( view, url );
        }

        private boolean handleNavigation(String url, boolean isUserGesture)
        {
            // mraid: URLs are consumed without opening anything.
            if ( url.startsWith( "mraid:" ) )
            {
                return true;
            }
            // Without any user interaction, navigations are only blocked once the page has loaded.
            if ( !isUserGesture && !userTouched )
            {
                // Returning false lets the WebView navigate in place; true cancels the navigation
                // without opening anything.
                return finished;
            }
            // The target opens in an external app and the WebView stays on the creative.
            openExternally( url );
            return true;
        }
    }

    private final class Bridge
    {
        @JavascriptInterface
        public void open(final String url)
        {
            // JavascriptInterface methods run on a WebView background thread, so the work is
            // posted to the main looper, where the shared fields are read and written.
            main.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Script opens before any ACTION_UP are dropped; after one touch, later opens
                    // are limited only by the dedupe window.
                    if ( !userTouched )
                    {
                        Log.w( "ObyrAdapter", "Ignored mraid.open() without a user tap: " + url );
                        return;
                    }
                    openExternally( url );
                }
            } );
        }

        @JavascriptInterface
        public void close()
        {
            // Posted like open so the listener is always called on the main thread.
            main.post( new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onCloseRequested();
                }
            } );
        }
    }

    /** Returns the creative's clickTag, or else the first http(s) link, searching iframes too. */
    private static final String FIND_LANDING_PAGE_JS =
            "(function(){var t=window.clickTag||window.clickTAG||window.clicktag;if(typeof t==='string'&&/^https?:/i.test(t))return t;"
            + "function f(d){try{var a=d.querySelectorAll('a[href]');for(var i=0;i<a.length;i++){if(/^https?:/i.test(a[i].href))return a[i].href}"
            + "var r=d.querySelectorAll('iframe');for(var j=0;j<r.length;j++){var u=f(r[j].contentDocument);if(u)return u}}"
            + "catch(e){}return null}"
            + "return f(document)})()";

    /**
     * Scales and centers the bounding box of the body's visible children to fit the viewport. When the
     * scaled content doesn't cover the viewport, a blurred copy of the largest loaded image is shown
     * behind it as a backdrop.
     */
    static final String FIT_TO_SCREEN_JS =
            "(function(){var d=document,bg;"
            + "function backdrop(covers){if(covers){if(bg)bg.style.display='none';return}"
            + "var best=null,area=0,im=d.images;"
            + "for(var i=0;i<im.length;i++){var e=im[i];if(!e.complete||e.naturalWidth<50||e.naturalHeight<50)continue;"
            + "var k=e.getBoundingClientRect(),a=k.width*k.height;if(a>area){area=a;best=e}}"
            + "if(!best)return;"
            + "if(!bg){bg=d.createElement('div');bg.setAttribute('aria-hidden','true');"
            + "bg.style.cssText='position:fixed;left:-10%;top:-10%;width:120%;height:120%;z-index:-1;pointer-events:none;"
            + "background-position:center;background-size:cover;background-repeat:no-repeat;filter:blur(28px) brightness(.65)';"
            + "d.documentElement.appendChild(bg)}"
            + "bg.style.backgroundImage='url(\"'+String(best.currentSrc||best.src).replace(/\"/g,'%22')+'\")';"
            + "bg.style.display='block'}"
            + "function fit(){var b=d.body;if(!b)return;b.style.transform='';"
            + "var vw=innerWidth,vh=innerHeight,l=1/0,t=1/0,r=-1/0,o=-1/0,c=b.children;"
            + "for(var i=0;i<c.length;i++){"
            + "if(/^(SCRIPT|STYLE|LINK|META|NOSCRIPT|TEMPLATE)$/.test(c[i].tagName))continue;"
            + "var k=c[i].getBoundingClientRect();if(k.width<1||k.height<1)continue;"
            + "l=Math.min(l,k.left);t=Math.min(t,k.top);r=Math.max(r,k.right);o=Math.max(o,k.bottom)}"
            + "var w=r-l,h=o-t;if(!(w>0&&h>0))return;"
            + "var s=Math.min(vw/w,vh/h);"
            + "backdrop(w*s>=vw-4&&h*s>=vh-4);"
            + "if(Math.abs(s-1)<0.01)return;"
            + "var x=(l+r)/2,y=(t+o)/2,a=b.getBoundingClientRect();"
            + "b.style.transformOrigin=(x-a.left)+'px '+(y-a.top)+'px';"
            + "b.style.transform='translate('+(vw/2-x)+'px,'+(vh/2-y)+'px) scale('+s+')'}"
            + "d.addEventListener('DOMContentLoaded',fit);addEventListener('load',fit);addEventListener('resize',fit);"
            + "setTimeout(fit,500);setTimeout(fit,1500)})();";

    private static final long CLICK_DEDUPE_MS = 1000;
    /**
     * The fallback waits this long for the creative's own open before checking lastOpenAt.
     */
    private static final long TAP_FALLBACK_DELAY_MS = 400;

    /**
     * Runs onAttach at once if the view is already attached, otherwise on the next attach only;
     * the listener removes itself, so later re-attaches do not run it again.
     */
    public static void onFirstAttach(View view, final Runnable onAttach)
    {
        if ( view.isAttachedToWindow() )
        {
            onAttach.run();
            return;
        }
        view.addOnAttachStateChangeListener( new View.OnAttachStateChangeListener()
        {
            @Override public void onViewAttachedToWindow(View v)
            {
                v.removeOnAttachStateChangeListener( this );
                onAttach.run();
            }
            @Override public void onViewDetachedFromWindow(View v) { }
        } );
    }
}
