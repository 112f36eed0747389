package com.applovin.mediation.adapters.obyr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The fullscreen and panel controls: plain views, each button carrying a word, with its states
 * told apart by colour.
 */
public final class ObyrControls {

    /** Enabled and call-to-action buttons. */
    private static final int ACCENT = 0xFF1E7E34;
    /** Waiting, disabled or secondary buttons. */
    private static final int IDLE = 0xCC3A3A40;
    /** A control that is switched on, such as a muted sound. */
    private static final int ON = 0xFFB3261E;

    private ObyrControls() {}

    public static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    public static GradientDrawable rounded(int color, float radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    /** Darkens the bottom of the screen so the CTA bar's text stays readable over the creative. */
    public static Drawable bottomScrim() {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xCC000000, 0x00000000});
    }

    /** "Install" for a store link (market:// or play.google.com), else "Learn more". */
    public static String ctaLabel(String url) {
        if (url != null && (url.startsWith("market://") || "play.google.com".equals(Uri.parse(url).getHost()))) {
            return "Install";
        }
        return "Learn more";
    }

    private static TextView word(TextView view, String text, float textSp) {
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        return view;
    }

    public static final class CtaButton extends TextView {
        public CtaButton(Context context, String label, int heightDp, float textSp) {
            super(context);
            word(this, label, textSp);
            setMinHeight(dp(context, heightDp));
            setPadding(dp(context, 18), 0, dp(context, 18), 0);
            setBackground(rounded(ACCENT, dp(context, 8)));
        }

        public void setLabel(String label) {
            setText(label);
        }
    }

    /** Hidden until revealed; grey while its countdown fills it, green once it closes the ad. */
    public static final class CloseButton extends TextView {
        private final ClipDrawable fill;

        public CloseButton(Context context) {
            super(context);
            word(this, "Close", 12);
            fill = new ClipDrawable(rounded(ACCENT, dp(context, 24)), Gravity.START, ClipDrawable.HORIZONTAL);
            setBackground(new LayerDrawable(new Drawable[]{rounded(IDLE, dp(context, 24)), fill}));
            setVisibility(View.INVISIBLE);
        }

        /** The share of the countdown still to run, from 1 down to 0. */
        public void showCountdown(float fractionLeft) {
            setVisibility(View.VISIBLE);
            fill.setLevel(Math.round((1 - fractionLeft) * 10000));
        }

        public void showClose() {
            setVisibility(View.VISIBLE);
            fill.setLevel(10000);
        }
    }

    public static final class CountdownTimer extends TextView {
        private final String prefix;

        public CountdownTimer(Context context, String prefix) {
            super(context);
            this.prefix = prefix;
            word(this, prefix, 14);
            setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
            setBackground(rounded(IDLE, dp(context, 16)));
        }

        /** Shows the prefix and the whole seconds left, rounded up. */
        public void setRemaining(long leftMs, long totalMs) {
            setText(prefix + (Math.max(0, leftMs) + 999) / 1000 + "s");
        }
    }

    public static final class MuteButton extends TextView {
        public MuteButton(Context context) {
            super(context);
            word(this, "", 11);
            setMuted(false);
        }

        public void setMuted(boolean muted) {
            setText(muted ? "Unmute" : "Mute");
            setBackground(rounded(muted ? ON : IDLE, dp(getContext(), 24)));
        }
    }

    /** The video progress line. */
    public static final class ProgressBar extends View {
        private final ClipDrawable line = new ClipDrawable(new GradientDrawable(), Gravity.START, ClipDrawable.HORIZONTAL);

        public ProgressBar(Context context) {
            super(context);
            ((GradientDrawable) line.getDrawable()).setColor(Color.WHITE);
            setBackground(new LayerDrawable(new Drawable[]{rounded(0x40FFFFFF, 0), line}));
        }

        public void setProgress(int at, int duration) {
            line.setLevel(duration > 0 ? (int) Math.min(10000L, at * 10000L / duration) : 0);
        }
    }

    public static final class SkipButton extends TextView {
        public SkipButton(Context context, String label) {
            super(context);
            word(this, label, 14);
            setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 6));
            setBackground(rounded(ACCENT, dp(context, 16)));
        }

        /** Fades the button in. */
        public void show() {
            setAlpha(0f);
            setVisibility(View.VISIBLE);
            animate().alpha(1f).setDuration(200);
        }
    }
}
