/*
 * Bundles a loaded SDK banner with its ADCell and Position in final fields; getPosition returns
 * the same object as the public position field.
 */
package com.kwai.allin.ad.impl.oppo;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.Position;
import com.ixtavio.mobad.api.ad.BannerAd;

public class HolderBanner {
    public final BannerAd banner;
    public final ADCell cell;
    public final Position position;
    public HolderBanner(ADCell cell,BannerAd banner, Position position) {
        this.cell = cell;
        this.banner = banner;
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }
}
