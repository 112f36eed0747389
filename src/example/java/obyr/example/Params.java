/*
 * Implements MAX's initialization, response and signal-collection parameter interfaces on one
 * mutable object, so a section builds one Params, sets public fields and passes it to any adapter
 * call. Each getter returns its field as it stands, with the bundles and map returned by
 * reference, so changes made after construction are seen by later calls.
 */
package obyr.example;

import android.os.Bundle;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;

import java.util.HashMap;
import java.util.Map;

/** The parameters MAX hands an adapter for one call, as the MAX dashboard and the app set them. */
public final class Params implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters,
        MaxAdapterSignalCollectionParameters {
    /**
     * This is the dashboard's side; the constructor puts config_id here, and rewarded sections add
     * amount and currency.
     */
    public final Bundle server = new Bundle();
    /**
     * This is the app's side; sections put formats, floor or endpoint here.
     */
    public final Bundle custom = new Bundle();
    public final Map<String, Object> localExtras = new HashMap<>();
    /**
     * Null unless set; only the signal-collection params set it.
     */
    public MaxAdFormat format;
    public String adUnitId = "ad-unit-1";
    public String placementId = "placement-1";
    /**
     * Null until a section assigns a bid response.
     */
    public String bidResponse;
    /**
     * Boxed so that null can mean unknown, unlike the primitive testing flag.
     */
    public Boolean userConsent;
    public Boolean ageRestricted;
    public Boolean doNotSell;
    public String consentString;
    public boolean testing;

    public Params(String configId) {
        server.putString("config_id", configId);
    }

    @Override public String getAdUnitId() { return adUnitId; }
    @Override public Map<String, Object> getLocalExtraParameters() { return localExtras; }
    @Override public Bundle getServerParameters() { return server; }
    @Override public Bundle getCustomParameters() { return custom; }
    @Override public Boolean hasUserConsent() { return userConsent; }
    @Override public Boolean isAgeRestrictedUser() { return ageRestricted; }
    @Override public Boolean isDoNotSell() { return doNotSell; }
    @Override public String getConsentString() { return consentString; }
    @Override public boolean isTesting() { return testing; }
    @Override public String getThirdPartyAdPlacementId() { return placementId; }
    @Override public String getBidResponse() { return bidResponse; }
    /**
     * Always 0, whatever bidResponse holds.
     */
    @Override public long getBidExpirationMillis() { return 0; }
    @Override public MaxAdFormat getAdFormat() { return format; }
}
