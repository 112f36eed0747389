package io.selronix.zbdsdk;

/** The bridge object the Unity caller hands to createWebView; ZBDWebView only keeps it. */
public class WebViewMessage {
}
