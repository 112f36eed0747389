package com.applovin.mediation.adapters.obyr;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide capture of what the Obyr adapters send (endpoint + JSON) and receive (HTTP status +
 * raw body), plus the auction outcome — and the bid response MAX hands over when this adapter wins.
 *
 * <p>A ring buffer of the last {@value #MAX_ENTRIES} entries, each updated in place as a call
 * progresses (request → response → outcome). A {@link Listener} fires on every change;
 * {@link #snapshot} is safe to read from any thread.
 */
public final class ObyrBidLog {

    /**
     * When this is exceeded, the oldest entries are dropped.
     */
    public static final int MAX_ENTRIES = 50;

    /** Longest request/response body kept per entry, in characters; keeps the buffer bounded in
     *  memory. */
    private static final int MAX_BODY_CHARS = 200_000;

    public enum Kind {
        /** A round-trip to a bid endpoint (HTTP status + raw body captured). */
        REQUEST,
        /** A creative returned as a signal, without a bid request of its own. */
        SIGNAL,
        /** The creative MAX rendered because it won via bidding — carries the bid response MAX
         *  forwarded. */
        MAX_WIN
    }

    public enum Status {
        /** Bid request in flight; no response yet. */
        PENDING,
        /** A bid price is known. */
        BID,
        /** The endpoint answered without a bid and without an error status (e.g. HTTP 204). */
        NO_BID,
        /** The call failed or the endpoint answered with HTTP 400 or above. */
        ERROR,
        /** Purely informational (signal entries); no call of our own went out. */
        INFO
    }

    /** Fired on every mutation — wherever it happens (not necessarily on the main thread). */
    public interface Listener {
        void onChanged();
    }

    /**
     * Ids start at 1 and increase across the whole process.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /**
     * Guarded by its own monitor. The oldest entry is at the head and the newest at the tail.
     */
    private static final ArrayDeque<Entry> ENTRIES = new ArrayDeque<>();
    /**
     * Volatile so a listener set on one thread is seen by mutations on any other thread.
     */
    private static volatile Listener listener;

    private ObyrBidLog() {}

    /** Records the start of a bid call: the endpoint and the request body about to be sent. */
    static Entry request(String trace, String label, String endpoint, String body) {
        return add(new Entry(Kind.REQUEST, trace, label, endpoint, body));
    }

    /** Records the HTTP outcome of {@code entry}'s call (status, latency, raw body). */
    static void response(Entry entry, int httpCode, long latencyMs,
                         String headers, String body) {
        // A null entry is a no-op, as in the other update methods.
        if (entry == null) return;
        entry.responseHeaders = headers;
        entry.responseBody = cap(body);
        entry.latencyMs = latencyMs;
        // httpCode is written last. Because the fields are volatile, any thread that sees httpCode
        // >= 0 also sees the headers, body and latency written before it.
        entry.httpCode = httpCode;
        changed();
    }

    /** Records a failure that left {@code entry}'s call without a response. */
    static void failure(Entry entry, long latencyMs, Throwable error) {
        if (entry == null) return;
        entry.latencyMs = latencyMs;
        // String.valueOf turns a null Throwable into "null", so error is never null here and
        // status() reports ERROR.
        entry.error = String.valueOf(error);
        changed();
    }

    /** The auction outcome for {@code entry}'s call. */
    static void bid(Entry entry, double price) {
        if (entry == null) return;
        // A price >= 0 makes status() report BID, whatever the HTTP code.
        entry.price = price;
        changed();
    }

    /**
     * Records a signal-only entry: no bid request went out, so MAX only receives a signal for it.
     */
    public static Entry signal(String label, String body) {
        return add(new Entry(Kind.SIGNAL, null, label, null, body));
    }

    /**
     * Records the creative MAX rendered because it won through this adapter, with the bid
     * response MAX passed along.
     */
    static Entry maxWin(String trace, String label, String body) {
        return add(new Entry(Kind.MAX_WIN, trace, label, null, body));
    }

    /** Newest-first copy of the buffer, safe to iterate off the bus thread. */
    public static List<Entry> snapshot() {
        // Only the list is copied. The entries are the live objects, and their volatile fields can
        // still change after the copy.
        synchronized (ENTRIES) {
            List<Entry> copy = new ArrayList<>(ENTRIES.size());
            for (Iterator<Entry> it = ENTRIES.descendingIterator(); it.hasNext(); ) {
                copy.add(it.next());
            }
            return copy;
        }
    }

    public static void clear() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
        // The listener runs outside the lock, on whichever thread made the change.
        changed();
    }

    /** Registers the single change listener, replacing any previous one. */
    public static void setListener(Listener l) {
        listener = l;
    }

    private static Entry add(Entry entry) {
        synchronized (ENTRIES) {
            ENTRIES.addLast(entry);
            while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.removeFirst();
        }
        changed();
        return entry;
    }

    private static void changed() {
        // Read once into a local so a concurrent setListener(null) cannot clear it between the
        // check and the call.
        Listener l = listener;
        if (l != null) l.onChanged();
    }

    private static String cap(String s) {
        if (s == null || s.length() <= MAX_BODY_CHARS) return s;
        return s.substring(0, MAX_BODY_CHARS) + "\n… (" + (s.length() - MAX_BODY_CHARS) + " more chars cut)";
    }

    /** "bid request" / "bidding signal" / "MAX bidding win". */
    static String kindName(Kind kind) {
        switch (kind) {
            case SIGNAL:
                return "bidding signal";
            case MAX_WIN:
                return "MAX bidding win";
            default:
                return "bid request";
        }
    }

    /** Price as "$0.5000 CPM". US-locale so it reads the same regardless of the device language. */
    static String formatPrice(double price) {
        // For example, 0.5 becomes "$0.5000 CPM".
        return String.format(Locale.US, "$%.4f CPM", price);
    }

    /** "HH:mm:ss.SSS" local wall clock; with a date prefix too when {@code withDate}. */
    static String formatTime(long epochMs, boolean withDate) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(withDate ? "yyyy-MM-dd HH:mm:ss.SSS" : "HH:mm:ss.SSS", Locale.US)
                .format(new Date(epochMs));
    }

    public static final class Entry {
        public final long id;
        public final long timeMs;
        public final Kind kind;
        /** The creative's trace id; null for signal entries. */
        public final String trace;
        /** Where the creative came from. */
        public final String label;
        /** The bid endpoint POSTed to; null when this call never hit the network. */
        public final String endpoint;
        /** The request body as sent; null when we didn't see the request. */
        public final String request;
        /**
         * -1 means no HTTP response yet. latencyMs likewise stays -1 until a response or failure
         * is recorded.
         */
        volatile int httpCode = -1;
        volatile String responseHeaders;
        volatile String responseBody;
        volatile long latencyMs = -1;
        /** Bid price: -1 until the auction resolves, >= 0 once a winning bid is known. */
        volatile double price = -1;
        volatile String error;

        Entry(Kind kind, String trace, String label, String endpoint, String request) {
            this.id = NEXT_ID.incrementAndGet();
            this.timeMs = System.currentTimeMillis();
            this.kind = kind;
            this.trace = trace;
            this.label = label;
            this.endpoint = endpoint;
            this.request = cap(request);
        }

        /** The entry's state, derived from everything captured so far. */
        public Status status() {
            // The order of checks matters. A signal is always INFO, an error beats a price, and a
            // price beats any HTTP code, so HTTP 500 with a price set is BID. A MAX_WIN entry with
            // no price is NO_BID.
            if (kind == Kind.SIGNAL) return Status.INFO;
            if (error != null) return Status.ERROR;
            if (price >= 0) return Status.BID;
            if (httpCode == 204) return Status.NO_BID;
            if (httpCode >= 400) return Status.ERROR;
            if (httpCode < 0 && kind == Kind.REQUEST) return Status.PENDING;
            return Status.NO_BID;
        }

        /** One-line outcome text for the detail header and exported log. */
        public String summary() {
            switch (kind) {
                case SIGNAL:
                    return "Signal → MAX";
                case MAX_WIN:
                    return "Won via MAX bidding" + (price >= 0 ? " · " + formatPrice(price) : "");
                default:
                    StringBuilder s = new StringBuilder();
                    if (error != null) s.append("Failed");
                    else if (httpCode < 0) s.append("Waiting…");
                    else s.append("HTTP ").append(httpCode).append(httpCode == 204 ? " no bid" : "");
                    if (latencyMs >= 0) s.append(" · ").append(latencyMs).append(" ms");
                    if (price >= 0) s.append(" · ").append(formatPrice(price));
                    return s.toString();
            }
        }

        /**
         * Full human-readable dump of this entry — request body, response status/headers/body,
         * errors — with JSON bodies pretty-printed.
         */
        public String fullText() {
            StringBuilder s = new StringBuilder();
            s.append("Obyr ").append(kindName(kind)).append(" — ").append(label).append('\n');
            s.append("Time:     ").append(formatTime(timeMs, true)).append('\n');
            if (trace != null) s.append("Trace:    ").append(trace).append('\n');
            if (endpoint != null) s.append("Endpoint: POST ").append(endpoint).append('\n');
            s.append("Result:   ").append(summary()).append('\n');
            if (error != null) s.append("Error:    ").append(error).append('\n');

            if (request != null) {
                // For MAX_WIN entries, the request field holds the bid response MAX forwarded, not
                // a request.
                s.append("\n── ").append(kind == Kind.MAX_WIN ? "Bid response from MAX" : "Bid request")
                        .append(" ──\n");
                s.append(ObyrAd.prettyJson(request)).append('\n');
            }

            // The response section appears only for REQUEST entries that got an HTTP answer.
            // Failures show just the Error line.
            if (kind == Kind.REQUEST && httpCode >= 0) {
                s.append("\n── Response: HTTP ").append(httpCode).append(" ──\n");
                if (responseHeaders != null && responseHeaders.length() > 0) {
                    s.append(responseHeaders.trim()).append("\n\n");
                }
                s.append(responseBody != null && !responseBody.isEmpty()
                        ? ObyrAd.prettyJson(responseBody) : "(empty body)");
                s.append('\n');
            }
            return s.toString();
        }

        /** The request body, pretty-printed. */
        public String requestText() {
            return request != null ? ObyrAd.prettyJson(request) : "";
        }

    }
}
