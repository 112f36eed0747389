package com.applovin.mediation.adapters.obyr;

public final class R {
    private R() {}
}
