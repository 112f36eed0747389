/*
 * Builds a full-screen dialog over an activity that lists the entries of ObyrBidLog and opens one
 * entry's full text with copy buttons. install registers activity lifecycle callbacks once and
 * wraps each tracked activity's window callback in a TouchWatcher. The TouchWatcher forwards every
 * event unchanged, and on a finger-down while both static switches are on it asks the shared
 * ObyrCornerGesture whether to open the panel. The installed, resumed and showing fields are only
 * read or written inside runnables posted to the main looper, in lifecycle callbacks, or in code
 * called from them, so they stay on the main thread. While the dialog is started it is the log's
 * listener and rebuilds its list from a fresh snapshot on each change.
 */
package com.applovin.mediation.adapters.obyr;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen panel listing the recent entries of {@link ObyrBidLog}, with a detail view and
 * copy actions for each one.
 *
 * <p>It opens either through an explicit {@link #show()} call, or through a touch in a screen
 * corner, which is only tested while both the gesture switch and the remote switch are on.</p>
 */
public final class ObyrDebugPanel {

    /**
     * Dark palette as ARGB ints. The alpha byte sets how strong the text is: 0xB3 is about 70%
     * opaque and 0x80 about 50%. The status colors are handed out by color(Status).
     */
    private static final int BG = 0xFF121214;
    private static final int CARD = 0xFF1E1E22;
    private static final int DIVIDER = 0xFF2A2A30;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int SECONDARY = 0xB3FFFFFF;
    private static final int TERTIARY = 0x80FFFFFF;
    private static final int GREEN = 0xFF2DAD4B;
    private static final int BLUE = 0xFF4C9AFF;
    private static final int AMBER = 0xFFF5A623;
    private static final int RED = 0xFFE5484D;

    /**
     * Every state change in this class is posted here. That keeps the non-volatile statics below,
     * and all view work, on the main thread whatever thread the public methods are called from.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Gates every corner test without unhooking any window callback.
    private static volatile boolean gestureEnabled = true;

    /**
     * One detector instance serves every watched window. Corner hits from any activity feed the
     * same state.
     */
    private static final ObyrCornerGesture GESTURE = new ObyrCornerGesture();

    // Second switch for the hidden corner, set through setRemoteAllowed. Off by default: the touch
    // watcher then never tests the corner. Volatile because it may be written off the main thread
    // while touches read it on the main thread.
    private static volatile boolean remoteAllowed = false;

    /**
     * These three fields are plain, not volatile, because only main-thread code reads or writes
     * them. installed guards a single registration of the lifecycle callbacks. resumed is weak so
     * the tracked activity can still be collected. showing is the single open panel, or null.
     */
    private static boolean installed;
    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    private static PanelDialog showing;

    private ObyrDebugPanel() {
    }

    /**
     * Arms the panel: registers the lifecycle callbacks once, and starts watching the given
     * activity's touches.
     */
    public static void install(final Context context, final Activity current) {
        // The lifecycle registration and window wrapping must run on the main thread, so the body
        // is posted even when install itself is called from there.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Registration needs an Application. If the application context is some other
                // Context, installed stays false and a later install call tries again.
                if (!installed && context != null) {
                    Context app = context.getApplicationContext();
                    if (app instanceof Application) {
                        ((Application) app).registerActivityLifecycleCallbacks(new Lifecycle());
                        installed = true;
                    }
                }
                // current is only adopted as the resumed activity when nothing is tracked yet. The
                // lifecycle callbacks stay in charge of which activity is current, and install
                // does not override a newer resume.
                if (current != null && !current.isFinishing()) {
                    if (resumed.get() == null) {
                        resumed = new WeakReference<>(current);
                    }
                    watch(current);
                }
            }
        });
    }

    /** Opens the panel on a specific activity. */
    public static void show(final Activity activity) {
        // Posted so the showing check and dialog creation happen on the main thread. This also
        // serialises two quick calls: the second sees the first dialog already showing.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // A panel opened on one activity also blocks opening another on a different
                // activity until it is dismissed or its activity is destroyed.
                if (showing != null && showing.isShowing()) {
                    // Already open -- the second tap is not a request to open another one.
                    return;
                }
                // Building a dialog can throw, for example when the activity's window token is no
                // longer valid. showing is cleared so the next request is not blocked by a dialog
                // that never appeared.
                try {
                    showing = new PanelDialog(activity);
                    showing.show();
                } catch (Throwable t) {
                    Log.w("ObyrAdapter", "Could not open the Obyr debug panel", t);
                    showing = null;
                }
            }
        });
    }

    /** Opens the panel on whichever activity was most recently resumed. */
    public static void show() {
        // Read once the main thread has run what was posted before, such as install's tracking.
        MAIN.post(new Runnable() {
            // This takes two main-thread hops: this runnable reads resumed, and show(Activity)
            // posts again. If nothing is resumed, resumed.get() is null and the inner call returns
            // without opening anything.
            @Override
            public void run() {
                show(resumed.get());
            }
        });
    }

    /** Turns the hidden corner gesture on or off. */
    public static void setGestureEnabled(boolean enabled) {
        // Takes effect on the next finger-down. Windows already wrapped stay wrapped and keep
        // forwarding every event.
        gestureEnabled = enabled;
    }

    /** Lets, or forbids, the hidden corner gesture. */
    static void setRemoteAllowed(boolean allowed) {
        remoteAllowed = allowed;
    }

    /**
     * Wraps the window callback so the panel sees every touch before it is delivered, without
     * consuming one.
     */
    private static void watch(Activity activity) {
        // Wraps the current callback rather than replacing it, so the activity still gets every
        // event through the delegate. The whole step is guarded because a failure here should only
        // cost the gesture, never the activity.
        try {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            Window.Callback callback = window.getCallback();
            // The instanceof check keeps repeated resumes of the same activity from stacking one
            // watcher inside another. A null callback leaves the window untouched, because there
            // would be nothing to forward to.
            if (callback == null || callback instanceof TouchWatcher) {
                return;
            }
            window.setCallback(new TouchWatcher(callback, activity));
        } catch (Throwable t) {
            Log.w("ObyrAdapter", "Obyr debug gesture unavailable on " + activity, t);
        }
    }

    /**
     * Maps an entry status to the color used for both its row dot and its summary text. Any status
     * not listed falls back to the secondary text color.
     */
    private static int color(ObyrBidLog.Status status) {
        switch (status) {
            case BID: return GREEN;
            case NO_BID: return AMBER;
            case ERROR: return RED;
            case INFO: return BLUE;
            default: return SECONDARY;
        }
    }

    private static String shortUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri.getHost() == null) {
                return url;
            }
            return uri.getHost() + (uri.getPath() != null ? uri.getPath() : "");
        } catch (Throwable t) {
            return url;
        }
    }

    /** Watches every touch an activity's window sees, and peeks at the corner without consuming. */
    private static final class TouchWatcher implements Window.Callback {
        /**
         * Every Window.Callback method must reach the delegate. The window uses this wrapper as
         * its only callback, so a method that does not forward silently drops that event for the
         * host activity.
         */
        private final Window.Callback delegate;
        /**
         * Weak so that a wrapped window does not keep its activity alive through this watcher.
         */
        private final WeakReference<Activity> activity;

        TouchWatcher(Window.Callback delegate, Activity activity) {
            this.delegate = delegate;
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The gesture reads every touch before delegating and never swallows one: the finger
            // still scrolls the screen, still presses the button it is on.
            if (gestureEnabled && remoteAllowed && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                peek(event);
            }
            return delegate.dispatchTouchEvent(event);
        }

        /**
         * Corner size is 96dp converted to pixels for this display. At density 2.75, for example,
         * that is 264px. The touch coordinates and the decor view's size are both in window
         * pixels, so the detector compares like with like.
         */
        private void peek(MotionEvent event) {
            try {
                Activity activity = this.activity.get();
                if (activity == null) {
                    return;
                }
                View root = activity.getWindow().getDecorView();
                float cornerPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        96, activity.getResources().getDisplayMetrics());
                if (GESTURE.onTouchDown(event.getX(), event.getY(),
                        root.getWidth(), root.getHeight(), cornerPx)) {
                    // show posts its work, so the dialog opens after this touch has finished its
                    // delivery to the host views.
                    show(activity);
                }
            } catch (Throwable ignored) {
                // A corner must never break touch delivery for the app it rides along with.
            }
        }

        /**
         * The remaining callbacks pass straight through, returning the delegate's result, so key,
         * menu, focus, action-mode and accessibility handling stay exactly as the activity had
         * them.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent event) { return delegate.dispatchKeyEvent(event); }
        @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) { return delegate.dispatchKeyShortcutEvent(event); }
        @Override public boolean dispatchTrackballEvent(MotionEvent event) { return delegate.dispatchTrackballEvent(event); }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { return delegate.dispatchGenericMotionEvent(event); }
        @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return delegate.dispatchPopulateAccessibilityEvent(event); }
        @Override public View onCreatePanelView(int featureId) { return delegate.onCreatePanelView(featureId); }
        @Override public boolean onCreatePanelMenu(int featureId, Menu menu) { return delegate.onCreatePanelMenu(featureId, menu); }
        @Override public boolean onPreparePanel(int featureId, View view, Menu menu) { return delegate.onPreparePanel(featureId, view, menu); }
        @Override public boolean onMenuOpened(int featureId, Menu menu) { return delegate.onMenuOpened(featureId, menu); }
        @Override public boolean onMenuItemSelected(int featureId, MenuItem item) { return delegate.onMenuItemSelected(featureId, item); }
        @Override public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) { delegate.onWindowAttributesChanged(attrs); }
        @Override public void onContentChanged() { delegate.onContentChanged(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { delegate.onWindowFocusChanged(hasFocus); }
        @Override public void onAttachedToWindow() { delegate.onAttachedToWindow(); }
        @Override public void onDetachedFromWindow() { delegate.onDetachedFromWindow(); }
        @Override public void onPanelClosed(int featureId, Menu menu) { delegate.onPanelClosed(featureId, menu); }
        @Override public boolean onSearchRequested() { return delegate.onSearchRequested(); }
        @Override public boolean onSearchRequested(android.view.SearchEvent event) { return delegate.onSearchRequested(event); }
        @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) { return delegate.onWindowStartingActionMode(callback); }
        @Override public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) { return delegate.onWindowStartingActionMode(callback, type); }
        @Override public void onActionModeStarted(android.view.ActionMode mode) { delegate.onActionModeStarted(mode); }
        @Override public void onActionModeFinished(android.view.ActionMode mode) { delegate.onActionModeFinished(mode); }
        @Override public void onProvideKeyboardShortcuts(List<android.view.KeyboardShortcutGroup> data, Menu menu, int deviceId) { delegate.onProvideKeyboardShortcuts(data, menu, deviceId); }
        @Override public void onPointerCaptureChanged(boolean hasCapture) { delegate.onPointerCaptureChanged(hasCapture); }
    }

    /**
     * Keeps resumed pointing at the foreground activity and wraps each activity's window the first
     * time it resumes.
     */
    private static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Every resume re-runs watch. A window whose callback was replaced after the earlier
            // wrap gets wrapped again, while an already-wrapped one is skipped.
            resumed = new WeakReference<>(activity);
            watch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // resumed is only cleared when it still points at the pausing activity. A pause that
            // arrives after another activity has been recorded as resumed leaves the newer one in
            // place.
            if (resumed.get() == activity) {
                resumed = new WeakReference<>(null);
            }
        }

        /**
         * The remaining lifecycle events are not needed to track the foreground activity.
         */
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override
        public void onActivityDestroyed(Activity activity) {
            // A panel open on a destroyed activity is dismissed with it, so its window and the log
            // listener let the activity go.
            if (showing != null && showing.context == activity) {
                showing.dismiss();
                showing = null;
            }
        }
    }

    /**
     * The dialog's content FrameLayout holds the list page as child 0 at all times, and at most
     * one detail page above it. showList and showDetail both depend on that layout of children.
     */
    private static final class PanelDialog extends Dialog implements ObyrBidLog.Listener {
        /**
         * Holds the Activity the dialog was built on. The lifecycle callback compares it against a
         * destroyed activity to decide whether to dismiss.
         */
        private final Context context;
        private final EntryAdapter adapter = new EntryAdapter();
        private final FrameLayout content;

        private View listScreen;
        private TextView empty;
        private TextView title;
        /**
         * Non-null exactly while a detail page is on screen. Back uses it to decide between
         * returning to the list and closing.
         */
        private ObyrBidLog.Entry detailEntry;

        PanelDialog(Activity context) {
            // A full-screen, no-action-bar device theme lets the window fill the screen once
            // onCreate sets MATCH_PARENT.
            super(context, android.R.style.Theme_DeviceDefault_NoActionBar);
            this.context = context;
            content = new FrameLayout(context);
            content.setBackgroundColor(BG);
            // Keeps the panel's content clear of the system bars.
            content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    // The insets are padded onto the content and also returned, rather than
                    // consumed, so child views still see them.
                    view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                    return insets;
                }
            });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature has to be requested before setContentView. Requesting it after
            // content is set throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(content);

            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(BG));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            // buildList assigns title and empty, so it must run before refresh, which skips those
            // views while they are still null.
            listScreen = buildList();
            content.addView(listScreen);
            refresh();
        }

        @Override
        protected void onStart() {
            super.onStart();
            // While started, the dialog is handed to the log as its listener, and on stop the log
            // is handed null. The refresh here picks up entries added while the dialog was stopped
            // and not listening.
            ObyrBidLog.setListener(this);
            refresh();
        }

        @Override
        protected void onStop() {
            ObyrBidLog.setListener(null);
            super.onStop();
        }

        @Override
        public void onBackPressed() {
            if (detailEntry != null) {
                showList();
            } else {
                dismiss();
            }
        }

        /**
         * May be called from whatever thread changes the log. Posting to the main looper keeps the
         * adapter and view updates on the UI thread.
         */
        @Override
        public void onChanged() {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }

        /**
         * Each refresh replaces the adapter's list with a new snapshot rather than merging. For
         * example, with 12 entries the title reads "Obyr bid log · 12" and the empty-state text is
         * hidden.
         */
        private void refresh() {
            List<ObyrBidLog.Entry> entries = ObyrBidLog.snapshot();
            adapter.set(entries);
            if (title != null) {
                title.setText("Obyr bid log \u00b7 " + entries.size());
            }
            if (empty != null) {
                empty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        private View buildList() {
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);

            LinearLayout bar = toolbar();
            title = text("Obyr bid log", 17, TEXT, true);
            // A width of zero with weight 1 gives the title all the space the two buttons leave,
            // pushing them to the right edge.
            bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bar.addView(button("Clear", false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the log is cleared here. The list redraws when the log reports the
                    // change through onChanged, or on the next refresh.
                    ObyrBidLog.clear();
                }
            }));
            bar.addView(button("Close", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            }), marginStart(8));
            page.addView(bar);

            TextView hint = text("Latest 50 since the app started, newest first. Tap a row for the full request.",
                    12, TERTIARY, false);
            hint.setPadding(dp(16), 0, dp(16), dp(8));
            page.addView(hint);

            FrameLayout body = new FrameLayout(context);

            ListView list = new ListView(context);
            list.setDivider(new ColorDrawable(DIVIDER));
            list.setDividerHeight(1);
            // A faint white selector, about 8% opaque, that shows row presses on the dark
            // background.
            list.setSelector(new ColorDrawable(0x14FFFFFF));
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is looked up in the adapter's current snapshot, so the row tapped
                    // is the entry shown even if the log has changed since.
                    showDetail(adapter.getItem(position));
                }
            });
            body.addView(list);

            // The empty message lies over the list in the same FrameLayout. refresh toggles its
            // visibility instead of swapping views.
            empty = text("No bid requests yet.\nLoad an ad and they show up here.", 14, SECONDARY, false);
            empty.setGravity(Gravity.CENTER);
            body.addView(empty, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Height zero with weight 1 lets the list area take all the height left under the
            // toolbar and hint.
            page.addView(body, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return page;
        }

        private void showList() {
            detailEntry = null;
            // Drops every detail page above child 0. The list page, its adapter and its scroll
            // position stay as they were.
            while (content.getChildCount() > 1) {
                content.removeViewAt(1);
            }
            listScreen.setVisibility(View.VISIBLE);
            // Refreshes because changes that arrived while the detail page was up only updated the
            // hidden list.
            refresh();
        }

        private void showDetail(final ObyrBidLog.Entry entry) {
            detailEntry = entry;
            // The full text is built once. The same string is shown in the body and copied by
            // "Copy all", so both always match.
            final String full = entry.fullText();

            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setBackgroundColor(BG);

            LinearLayout bar = toolbar();
            // The back button behaves like the system Back key while a detail page is shown.
            bar.addView(button("\u2039 Back", false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showList();
                }
            }));
            TextView headerTitle = text(entry.label, 16, TEXT, true);
            headerTitle.setSingleLine();
            headerTitle.setEllipsize(TextUtils.TruncateAt.END);
            headerTitle.setPadding(dp(12), 0, 0, 0);
            bar.addView(headerTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.addView(bar);

            LinearLayout actions = new LinearLayout(context);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setPadding(dp(16), 0, dp(16), dp(10));
            // For a MAX_WIN entry, requestText() holds the bid response.
            actions.addView(button(entry.kind == ObyrBidLog.Kind.MAX_WIN
                    ? "Copy bid response" : "Copy request",
                    false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies requestText() only, while "Copy all" copies the complete text built
                    // above.
                    copy(entry.requestText(), "Request copied");
                }
            }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams both = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            both.leftMargin = dp(8);
            actions.addView(button("Copy all", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copy(full, "Request, endpoint and response copied");
                }
            }), both);
            page.addView(actions);

            ScrollView scroll = new ScrollView(context);
            TextView body = text(full, 11, TEXT, false);
            body.setTypeface(Typeface.MONOSPACE);
            body.setTextIsSelectable(true);
            body.setPadding(dp(16), dp(12), dp(16), dp(24));
            body.setBackgroundColor(CARD);
            scroll.addView(body);
            page.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            // The list is hidden rather than removed so that showList can bring it back unchanged.
            // Any earlier detail page is removed first, keeping at most one detail page above
            // child 0.
            listScreen.setVisibility(View.GONE);
            while (content.getChildCount() > 1) {
                content.removeViewAt(1);
            }
            content.addView(page);
        }

        private void copy(String value, String confirmation) {
            try {
                // Any failure, including a null clipboard service, lands in the catch. There the
                // user sees the exception message in a long toast instead of the copy
                // confirmation.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Every copy uses the same clip label, whichever text is copied.
                clipboard.setPrimaryClip(ClipData.newPlainText("Obyr bid request", value));
                Toast.makeText(context, confirmation, Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Toast.makeText(context, "Copy failed: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        private LinearLayout toolbar() {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(dp(16), dp(12), dp(12), dp(10));
            return layout;
        }

        private TextView text(String value, float sp, int color, boolean bold) {
            TextView view = new TextView(context);
            view.setText(value);
            // Sizes are in sp so they follow the user's font-size setting.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            view.setTextColor(color);
            if (bold) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }
            return view;
        }

        private TextView button(String label, boolean accent, View.OnClickListener click) {
            TextView view = text(label, 14, TEXT, true);
            view.setGravity(Gravity.CENTER);
            view.setPadding(dp(14), dp(8), dp(14), dp(8));
            view.setMinHeight(dp(40));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(8));
            // Accent buttons use the green also used for a successful bid. Others get a neutral
            // dark gray.
            background.setColor(accent ? GREEN : 0xFF2C2C32);
            view.setBackground(background);
            view.setOnClickListener(click);
            return view;
        }

        private LinearLayout.LayoutParams marginStart(int dp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the left margin is set. In a left-to-right layout that is the start side the
            // name refers to.
            params.leftMargin = dp(dp);
            return params;
        }

        private int dp(float value) {
            // Converts density-independent pixels for this dialog's context, using ObyrControls.
            return ObyrControls.dp(context, value);
        }

        /** One row per entry, with stable ids taken from the entries themselves. */
        private final class EntryAdapter extends BaseAdapter {
            /**
             * Starts as an empty list so the adapter can report zero items before the first
             * refresh.
             */
            private List<ObyrBidLog.Entry> entries = new ArrayList<>();

            void set(List<ObyrBidLog.Entry> fresh) {
                // Keeps the snapshot list by reference and tells the ListView to rebind its
                // visible rows.
                entries = fresh;
                notifyDataSetChanged();
            }

            @Override public int getCount() { return entries.size(); }
            @Override public ObyrBidLog.Entry getItem(int position) { return entries.get(position); }
            /**
             * Each row's id is the entry's own id, so the ListView can match rows across
             * refreshes, which the stable-ids flag declares.
             */
            @Override public long getItemId(int position) { return entries.get(position).id; }
            @Override public boolean hasStableIds() { return true; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused only if they are Row instances. Anything else gets a
                // fresh row, and bind overwrites every field, so no data from a previous entry is
                // left behind.
                Row row = convertView instanceof Row ? (Row) convertView : new Row(context);
                row.bind(getItem(position));
                return row;
            }
        }

        private final class Row extends LinearLayout {
            private final TextView label;
            private final TextView time;
            private final TextView result;
            private final TextView endpoint;
            private final View dot;

            Row(Context context) {
                super(context);
                setOrientation(HORIZONTAL);
                // The row has an 8dp colored dot on the left and a text column filling the rest:
                // label and time on top, then the summary, then the endpoint line.
                setPadding(dp(16), dp(12), dp(16), dp(12));

                dot = new View(context);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
                dotParams.topMargin = dp(6);
                dotParams.rightMargin = dp(12);
                addView(dot, dotParams);

                LinearLayout column = new LinearLayout(context);
                column.setOrientation(VERTICAL);

                LinearLayout top = new LinearLayout(context);
                top.setOrientation(HORIZONTAL);
                label = text("", 15, TEXT, true);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                top.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                time = text("", 12, TERTIARY, false);
                time.setTypeface(Typeface.MONOSPACE);
                top.addView(time);
                column.addView(top);

                result = text("", 13, SECONDARY, false);
                column.addView(result);

                endpoint = text("", 12, TERTIARY, false);
                endpoint.setSingleLine();
                endpoint.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                column.addView(endpoint);

                addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }

            void bind(ObyrBidLog.Entry entry) {
                label.setText(entry.label);
                // The time comes from ObyrBidLog.formatTime in its short form, chosen by the false
                // flag.
                time.setText(ObyrBidLog.formatTime(entry.timeMs, false));

                // The status decides the color once, and that color is applied to both the summary
                // text and the dot.
                int color = color(entry.status());
                result.setText(entry.summary());
                result.setTextColor(color);

                // A new oval drawable for each bind, so a recycled row never keeps the previous
                // entry's color.
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(color);
                dot.setBackground(circle);

                String destination;
                // A null endpoint falls back to a fixed line chosen by kind: SIGNAL entries get
                // one message, and every other kind gets "Rendered without a request".
                if (entry.endpoint != null) {
                    destination = shortUrl(entry.endpoint);
                } else if (entry.kind == ObyrBidLog.Kind.SIGNAL) {
                    destination = "Sent to MAX for its auction";
                } else {
                    destination = "Rendered without a request";
                }
                endpoint.setText(entry.trace != null
                        ? destination + "  \u00b7  " + entry.trace
                        : destination);
            }
        }
    }
}
