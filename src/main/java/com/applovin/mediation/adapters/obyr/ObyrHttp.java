/*
 * Wraps HttpURLConnection for the adapter's network calls: a JSON POST that returns status, body
 * and headers, a text GET, a size-capped download to a file, and fire-and-forget tracker pings run
 * on a shared thread pool. Every request is created by open, which applies one timeout to both
 * connect and read, disables caching and sets the User-Agent when one is given. GET, download and
 * ping pass through openFollowingRedirects, which resolves 3xx responses by hand; postJson uses
 * open directly and skips that loop. Each public call disconnects its connection before it returns
 * or throws.
 */
package com.applovin.mediation.adapters.obyr;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny HttpURLConnection helpers.
 */
public final class ObyrHttp {

  /**
   * Shared by every ping; a cached pool reuses idle threads and starts new ones when none are
   * free, so a slow tracker does not hold up the next.
   */
  public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
  static final String TAG = "ObyrAdapter";
  /**
   * Maximum number of characters handed to a single Log.i call in logLong.
   */
  private static final int LOG_CHUNK = 3500;

  private ObyrHttp() {}


  /**
   * Splits text across several log lines, cutting at the last newline before the chunk limit so
   * lines stay whole; for example, a 5000-character string with a newline at index 3000 logs
   * characters 0 to 2999, skips the newline, then logs 3001 to 4999. A chunk with no usable
   * newline is cut at exactly 3500 characters. The synchronized modifier keeps pieces from
   * concurrent logLong callers from interleaving.
   */
  synchronized public static void logLong(String str) {
    int offset = 0;

    while (offset < str.length()) {
      int end = Math.min(offset + LOG_CHUNK, str.length());

      if (end < str.length()) {
        int newline = str.lastIndexOf('\n', end);

        // The newline must lie strictly after offset, otherwise the piece would be empty.
        if (newline > offset) {
          end = newline;
        }
      }

      Log.i(TAG, str.substring(offset, end));
      offset = end;

      // Skips the newline the cut landed on so the next piece does not begin with it.
      if (offset < str.length() && str.charAt(offset) == '\n') {
        offset++;
      }
    }
  }

  /** POSTs JSON to {@code url}. Never null; body may be empty. */
  public static Response postJson(final String url, final String body, String userAgent, int timeoutMs) throws IOException {
    final HttpURLConnection httpConnection = open(url, userAgent, timeoutMs);
    try {
      httpConnection.setRequestMethod("POST");
      httpConnection.setDoOutput(true);
      httpConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      httpConnection.setRequestProperty("Accept", "application/json");
      httpConnection.setRequestProperty("x-openrtb-version", "2.5");

      // body must be non-null. It is encoded once so the exact byte count can be declared, which
      // lets fixed-length streaming send a Content-Length instead of buffering the body.
      final byte[] payload = body.getBytes("UTF-8");
      httpConnection.setFixedLengthStreamingMode(payload.length);

      final OutputStream os = httpConnection.getOutputStream();
      os.write(payload);
      os.close();

      final int code = httpConnection.getResponseCode();
      final String responseBody;
      // A 204 has no content, so it and every non-2xx status go through readError, which yields an
      // empty string when there is no error stream. Error statuses come back in Response.code
      // rather than as an exception.
      if (code >= 200 && code < 300 && code != 204) {
        responseBody = readAll(httpConnection.getInputStream());
      } else {
        responseBody = readError(httpConnection);
      }
      // Headers are read here, before the finally block disconnects.
      return new Response(code, responseBody, headers(httpConnection));
    } finally {
      httpConnection.disconnect();
    }
  }

  /** GETs text, following up to {@link #MAX_REDIRECTS} redirects. */
  public static String get(final String url, String userAgent, int timeoutMs) throws IOException {
    final HttpURLConnection httpConnection = openFollowingRedirects(url, userAgent, timeoutMs);
    try {
      final int code = httpConnection.getResponseCode();
      // Any status outside 2xx after redirects, 304 included, becomes an IOException.
      if (code >= 200 && code < 300) {
        return readAll(httpConnection.getInputStream());
      }
      throw new IOException("HTTP " + code + " for " + url);
    } finally {
      httpConnection.disconnect();
    }
  }

  /**
   * Streams the response into target and aborts once more than maxBytes have arrived. The check
   * runs before each write, so the file never grows past maxBytes: with a 5 MiB cap a body of
   * exactly 5 MiB succeeds and one byte more throws. Any IOException deletes the partial file and
   * is rethrown.
   */
  public static void download(final String url, final File target, String userAgent, int timeoutMs, long maxBytes) throws IOException {
    final HttpURLConnection httpConnection = openFollowingRedirects(url, userAgent, timeoutMs);
    InputStream in = null;
    OutputStream out = null;
    try {
      final int code = httpConnection.getResponseCode();
      if (code < 200 || code >= 300) {
        throw new IOException("HTTP " + code + " for " + url);
      }
      in = httpConnection.getInputStream();
      out = new FileOutputStream(target);
      final byte[] buffer = new byte[16 * 1024];
      long total = 0;
      int read;
      while ((read = in.read(buffer)) != -1) {
        total += read;
        if (total > maxBytes) {
          throw new IOException("Media larger than " + maxBytes + " bytes");
        }
        out.write(buffer, 0, read);
      }
    } catch (final IOException e) {
      // Do not leave a truncated cached media file behind after a failed stream.
      target.delete();
      throw e;
    } finally {
      closeQuietly(in);
      closeQuietly(out);
      httpConnection.disconnect();
    }
  }

  /** Fires tracker pings on a background thread. Never throws. */
  public static void ping(final Collection<String> urls, final String userAgent) {
    ping(urls, userAgent, null, null);
  }

  public static void ping(final Collection<String> urls, final String userAgent, final String trace, final String label) {
    if (urls == null) {
      return;
    }
    for (final String url : urls) {
      ping(url, userAgent, trace, label);
    }
  }

  public static void ping(final String url, final String userAgent) {
    ping(url, userAgent, null, null);
  }

  public static void ping(final String url, final String userAgent, final String trace, final String label) {
    // Null, empty and non-http(s) URLs are dropped without a request. The prefix check runs before
    // trimming, so a URL with leading whitespace is dropped too.
    if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
      return;
    }
    final String tracker = label != null ? label : "tracker";
    // The caller returns at once. Any Throwable, runtime errors included, is only logged and
    // passed to ObyrDebug, so ping itself never throws.
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        final long startedAt = System.nanoTime();
        HttpURLConnection c = null;
        try {
          // Fixed 10-second timeout; only the status is read and the response body is never
          // consumed.
          c = openFollowingRedirects(url.trim(), userAgent, 10000);
          int code = c.getResponseCode();
          Log.d(TAG, "Tracker " + code + " " + url);
          ObyrDebug.event(trace, "TRACKER", tracker + " \u2192 HTTP " + code + " in " + ObyrDebug.elapsed(startedAt) + " ms", url);
        } catch (Throwable t) {
          Log.w(TAG, "Tracker failed: " + url, t);
          ObyrDebug.event(trace, "ERROR", tracker + " tracker failed after " + ObyrDebug.elapsed(startedAt) + " ms: " + t, url);
        } finally {
          if (c != null) {
            c.disconnect();
          }
        }
      }
    });
  }

  /**
   * Follows redirects manually so a relative Location can be resolved against the current URL and
   * the hop count capped. The loop makes at most MAX_REDIRECTS + 1 requests: five redirects are
   * followed, and a sixth throws. A 304 is returned as a final response. The caller must
   * disconnect the returned connection.
   */
  private static HttpURLConnection openFollowingRedirects(String url, String userAgent, int timeoutMs) throws IOException {
    String current = url;
    for (int i = 0; i <= MAX_REDIRECTS; i++) {
      final HttpURLConnection httpConnection = open(current, userAgent, timeoutMs);
      httpConnection.setInstanceFollowRedirects(false);

      final int code = httpConnection.getResponseCode();
      if (code >= 300 && code < 400 && code != 304) {
        final String location = httpConnection.getHeaderField("Location");
        httpConnection.disconnect();
        if (TextUtils.isEmpty(location)) {
          throw new IOException("Redirect without Location from " + current);
        }
        // Resolving against the current URL means a path-only Location keeps the current scheme
        // and host.
        current = new URL(new URL(current), location).toString();
        continue;
      }
      return httpConnection;
    }
    throw new IOException("Too many redirects for " + url);
  }

  /**
   * Creates the connection without connecting; the network request starts on the first
   * getResponseCode or getOutputStream call.
   */
  private static HttpURLConnection open(String url, String userAgent, int timeoutMs) throws IOException {
    final HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
    httpConnection.setConnectTimeout(timeoutMs);
    httpConnection.setReadTimeout(timeoutMs);
    httpConnection.setUseCaches(false);
    if (!TextUtils.isEmpty(userAgent)) {
      httpConnection.setRequestProperty("User-Agent", userAgent);
    }
    return httpConnection;
  }

  /**
   * Returns the error body or an empty string. Read failures are swallowed so the status can still
   * be reported.
   */
  private static String readError(HttpURLConnection httpConnection) {
    try {
      final InputStream in = httpConnection.getErrorStream();
      if (in != null) {
        return readAll(in);
      }
    } catch (IOException ignore) {}
    return "";
  }

  /**
   * Produces one "Name: v1, v2" line per header. HttpURLConnection stores the status line under a
   * null key, which is skipped.
   */
  private static String headers(HttpURLConnection httpConnection) {
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, List<String>> e : httpConnection.getHeaderFields().entrySet()) {
      if (e.getKey() == null) {
        continue;
      }
      builder.append(e.getKey()).append(": ").append(TextUtils.join(", ", e.getValue())).append('\n');
    }
    return builder.toString();
  }

  /**
   * Buffers the whole stream and decodes it as UTF-8, closing the stream even when reading fails.
   */
  private static String readAll(InputStream stream) throws IOException {
    try {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final byte[] buf = new byte[8192];
      int read;
      while ((read = stream.read(buf)) != -1) {
        bos.write(buf, 0, read);
      }
      return bos.toString("UTF-8");
    } finally {
      closeQuietly(stream);
    }
  }

  private static void closeQuietly(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException ignore) {}
  }

  private static final int MAX_REDIRECTS = 5;

  /**
   * Result of postJson: the raw status, the body (empty when there is none) and the headers as
   * formatted by headers().
   */
  public static final class Response {

    public final int code;
    public final String body;
    public final String headers;

    Response(int code, String body, String headers) {
      this.code = code;
      this.body = body;
      this.headers = headers;
    }
  }
}
