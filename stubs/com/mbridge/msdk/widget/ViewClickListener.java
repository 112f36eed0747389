package com.mbridge.msdk.widget;

import android.view.View;

/**
 * Replacement of the ad SDK's click listener (the SDK is not part of this build): every click is
 * handed to onViewClick.
 */
public abstract class ViewClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        onViewClick(view);
    }

    protected abstract void onViewClick(View view);
}
