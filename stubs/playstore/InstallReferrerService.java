package playstore;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install referrer service (the Play Store, a host program, is not
 * rebuilt here). Bound in place of com.android.vending's GetInstallReferrerService, it answers
 * the install referrer client with the referrer, click time and install time it was given.
 */
public final class InstallReferrerService extends IGetInstallReferrerService.Stub {
    private final String referrer;
    private final long clickSeconds;
    private final long installSeconds;
    private final boolean instant;

    public InstallReferrerService(String referrer, long clickSeconds, long installSeconds, boolean instant) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installSeconds = installSeconds;
        this.instant = instant;
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
        answer.putLong("install_begin_timestamp_seconds", installSeconds);
        answer.putBoolean("google_play_instant", instant);
        return answer;
    }
}
