/*
 * Immutable tag linking a page name and identity to an Activity, stored as that Activity's hash
 * code. build(activity, page) copies the name and identity from a Page and hands off to
 * build(activity). That method records the hash, falls back to the page name when the identity is
 * empty, and checks both strings.
 */
package com.kwai.kanas.interfaces;

import android.app.Activity;
import android.text.TextUtils;

import com.google.auto.value.AutoValue;
import com.kwai.kanas.device.Preconditions;

@AutoValue
public abstract class PageTag {

    public static Builder builder () {
        return new AutoValue_PageTag.Builder().pageIdentity("");
    }

    public abstract String pageName();

    public abstract String pageIdentity();

    public abstract Integer activityHash();

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder pageName(String pageName);

        public abstract Builder pageIdentity(String pageIdentity);

        /**
         * The setter is package-private, so callers cannot set the hash themselves;
         * build(activity) fills it from activity.hashCode().
         */
        abstract Builder activityHash(Integer activityHash);

        abstract String pageIdentity();

        abstract String pageName();

        // used as the page identity when none was set
        String defaultPageIdentity() {
            return pageName();
        }

        abstract PageTag buildValue();

        public PageTag build(Activity activity, Page page) {
            pageName(page.name());
            // Both values overwrite anything set earlier on this builder, so the Page always
            // decides the name and identity.
            pageIdentity(page.identity());
            return build(activity);
        }

        public PageTag build(Activity activity) {
            activityHash(activity.hashCode());
            // TextUtils.isEmpty counts both null and "" as empty. The builder preset of "" means
            // an unset identity becomes the page name, for example "home".
            if (TextUtils.isEmpty(pageIdentity())) {
                pageIdentity(defaultPageIdentity());
            }

            PageTag pageTag = buildValue();
            Preconditions.checkNotEmpty(pageTag.pageName(), pageTag.pageIdentity());
            return pageTag;
        }
    }

}
