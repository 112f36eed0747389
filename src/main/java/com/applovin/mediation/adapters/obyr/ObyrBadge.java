/*
 * Builds a small, non-interactive image badge and lays it over an ad view's bottom-start corner.
 * wrap places the creative in a FrameLayout of the given size, filling it, then adds the badge
 * from create. FrameLayout draws children in the order they are added, so the badge draws on top
 * of the creative. The badge image is a PNG embedded as base64; bitmap() decodes it on first use
 * and keeps it in a static field that every badge view shares.
 */
package com.applovin.mediation.adapters.obyr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The "ⓘ" badge overlaid on Obyr ads. */
public final class ObyrBadge {
    /**
     * Embedded PNG for the badge; it is decoded only through bitmap(), never read directly.
     */
    private static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAMAAADVRocKAAAAYFBMVEXz8/MgICAAAAAVFRXt7e39/f2Xl5eIiIjy8vLGxsby8vJmZmby8vKlpaV2dnZWVlY1NTXy8vLX19dGRkby8vK4uLjx8fHp6em/v79/f38HBwfv7+8AAAAAAAAAAAAAAADbaR9jAAAAIHRSTlPy/gD/8gT3+FP0tPnK9fn7/Dbz/Iz0cRgEAv8gAAAAAOz1iX4AAAT+SURBVHjazZrbgps4DIZFMBDOhEMyM33/91yDjfBBMoZuu+ubzqST/8OyLckS8AiP7yxb/8le77lqGthG01Tz+6U+z75PBCD4v5t69pwrIEY1P7P9b24Btm9+3qQ4Qt6fEwYPyNZnD6prxjqP7DJgk28gajQhBHDWIeQFDgrB2AmYx3fkhf/cwkEwkwDy8T+VpyTGJS+6Wo6uyJdReJDqQ04CKP2nIy+Woh+S1BjJ0BeLO60nRQDfPNlsm6KtByVqDPVB3dqMOfPNBJ7+qzKfvuwGR9uiJK29ZV8eATx9S75OOHU1fgpnsT0COPqm+cc6rL5OYgMIY7mfDgEYffmFIjmTVwABeccTgNMvp/RcXwOKn6m0NhMNsOyTRzz+MQO53DlDAHJ9oUuj9BEgf6oPM5krDcf5+oXmEX2cvAlI0kkg4ddx4gD1swr1p1h9E5Ckw7gTqgwJO+DrMaP+EK1vAUzCLAUtgLmB4p/fAUiCv1lhNxCub39B3wHIdUCZ3Uga8MAF6K7ou4BtL+lleBgA3KHm394CaN9h7FVQBtrjV5n8JiBJS01olJHAXuHpmj4FwIVW6ywB2beegHQqQX0joPGAJO1wCt+ZAuAExoCBpOzQy3AsA3N/xCACsBrJmMIK+NonUKe8/FSUuMlFWWhfSwL6PdP42gCHkytTXn4xMqPtx6VfERQgSRfD6QGeAX4C6dC6edD6SytdCg3ojbMAMhHALcro94LIvNbPZEilAMcqrOLZ4x0+w1KDSuxUVP2hAbX+xnsD7F6CdqKrPj8KGpCMaCPQFhLQpnzawA9B+hcZQIW2EehDwCwxrleQ4QN6PAqAgYaykOHgrwF2G80P0KcMFnICLYg7APxi8wWfgBsy4sdVwO6QPvAKBLKoCdCA/dFe8OaXIGoFGECiv/qGmXekOM/rADzMM1T8GqPTugPQ1q0UgP6bOAsxXy52QMNuophDxgO0eZtAthK5BLSXOfIX3lGcuaH/GNBHAPL/DSCPMFH3O4AiBAhs0zYOAOT0cZtWp4fxfEyhg8a7imgA6cfQVcxsWh0JoFP+w9nx7jp6BkQowZj5DgScWEAZioWvQMiMjWdUOmKETD7oR0b8YLYggz6mLd4qR5qIuhSZaQvePuo7ACajtRIvNnWMAHC3UjN15JNfBSjzi37UTX759F0DQul7Tld9nPQ9Y/azmmeZpjWnz1UFMB3JtvR9t5F71naATC8W6gq1cJdq+wrFXwIRIC+BvXcJLPmSpJyAMC6BeI11d+oB2O6ZuVH3G/Oer7m511j2Im4CVkQy1fIe3uZFPQXLtf5FnCkl2IDELo4H9L1SAlcMcQGR5RG/GGKVc1I36l0GLH45hylI3QKQBSmjpGbupDuAI9+ySmpWURCX4QbAyPjtoqBV1tydntoOVwBG4dQpa1qF2VETLgNWJ8oVZq3SsiZcBYRLy3ZxfFuHiwBDnyqOm+V9ofaS8uqxgLWqFCzvOw2KQvqDOlhnc4puRlhiGhQOoRx+4gEqYpy1WNwmURcLSNNORDWJXIKIAshoVMa2uZxGDpwDUhXsRGyjzmk16iAUajXWy7VWI9EsleEx8WPM9kmfj1Y2ENMs9dq9G6PtJiugrfGza0cn14hr97IN67Jd+9V9v3as23K837CmWu6CarmLuy137qWBPSUi3hq4+tLAn3/t4S+8uPEXXj358y/P/Duv//wD/b5HufTmkEsAAAAASUVORK5CYII=";

    /**
     * Null until the first bitmap() call; after a successful decode, every badge reuses this one
     * Bitmap instead of decoding again.
     */
    private static Bitmap bitmap;

    private ObyrBadge() {}

    /** An unwrapped badge view (anchor it however you need). */
    static ImageView create(Context context, int sizeDp, int marginDp) {
        ImageView badge = new ImageView(context);
        badge.setImageBitmap(bitmap());
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // not part of the creative's click area
        badge.setClickable(false);
        // Together with setClickable(false), keeps the badge from taking touches or focus meant
        // for the creative underneath.
        badge.setFocusable(false);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // The pixel value from ObyrControls.dp is used for both width and height, so the badge is
        // square.
        int px = ObyrControls.dp(context, sizeDp);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px, Gravity.START | Gravity.BOTTOM);
        int m = ObyrControls.dp(context, marginDp);
        lp.leftMargin = m;
        lp.bottomMargin = m;
        // Sets the margin on the absolute left and on the start side, so the gap stays in place in
        // both left-to-right and right-to-left layouts.
        lp.setMarginStart(m);
        badge.setLayoutParams(lp);
        return badge;
    }

    /** Wrap an already-built creative view so the badge overlays it. */
    public static FrameLayout wrap(Context context, View content, int width, int height) {
        FrameLayout host = new FrameLayout(context);
        host.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        host.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Must be added after the content so it draws above it; here the badge is 10dp with a 3dp
        // margin.
        host.addView(create(context, 10, 3));
        return host;
    }

    /**
     * Synchronized so threads calling this at the same time share one decode and one cached
     * Bitmap.
     */
    private static synchronized Bitmap bitmap() {
        if (bitmap == null) {
            byte[] bytes = Base64.decode(PNG_BASE64, Base64.DEFAULT);
            // If decodeByteArray returns null, the field stays null and the next call tries to
            // decode again.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }
}
