/*
 * Immutable page event carrying a name, identity, action type, status, page type and optional
 * details, params and create duration. The builder presets identity to an empty string and
 * actionType, status and pageType to 1. In build(), an empty identity is replaced by the page name
 * before the value is created, and all required fields are then checked together.
 */
package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.kwai.kanas.device.Preconditions;
import com.kwai.kanas.device.StringUtils;

@AutoValue
public abstract class Page {

    public static Builder builder () {
        // The empty identity lets build() read identity() without AutoValue's getter throwing for
        // an unset property, and marks it as still to be filled from the name.
        return new AutoValue_Page.Builder()
                .identity("")
                .actionType(1)
                .status(1)
                .pageType(1);
    }

    public abstract String name();

    public abstract String identity();

    public abstract Integer actionType();

    public abstract Integer status();

    public abstract int pageType();

    @Nullable
    public abstract String details();

    @Nullable
    public abstract String params();

    @Nullable
    public abstract Long createDuration();

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder name(String name);

        public abstract Builder identity(String identity);

        public abstract Builder actionType(Integer actionType);

        public abstract Builder status(Integer status);

        public abstract Builder pageType(int pageType);

        public abstract Builder details(@Nullable String details);

        abstract String identity();

        abstract String name();

        public Builder params(@Nullable Bundle params) {
            return params(BundleUtils.toParamsString(params));
        }

        public abstract Builder params(@Nullable String params);

        public abstract Builder createDuration(@Nullable Long createDuration);

        // used as the identity when none was set
        String defaultIdentity() {
            return name();
        }

        abstract Page buildValue();

        public Page build() {
            // For example, name "home" with no identity set builds a Page whose identity is
            // "home".
            if (StringUtils.isEmpty(identity())) {
                identity(defaultIdentity());
            }

            Page page = buildValue();
            // The check runs on the built value after the identity fallback, so an empty identity
            // only fails here if the name was empty too.
            Preconditions.checkNotEmpty(
                    page.name(),
                    page.identity(),
                    page.actionType(),
                    page.status(),
                    page.pageType()
            );
            return page;
        }
    }
}
