package com.kwai.allin.ad.base;

public final class R {
    private R() {
    }
}
