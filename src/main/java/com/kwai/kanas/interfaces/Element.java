/*
 * Immutable element event holding an action, optional details and params strings, and a realtime
 * flag, created only through its generated builder. The builder starts with realtime false, turns
 * a Bundle of params into a string, and checks the action with Preconditions.checkNotEmpty after
 * the value is built.
 */
package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.kwai.kanas.device.Preconditions;

@AutoValue
public abstract class Element {

    public abstract String action();

    @Nullable
    public abstract String details();

    @Nullable
    public abstract String params();

    /**
     * 是否实时上传
     */
    public abstract boolean realtime();

    public static Builder builder() {
        // Realtime is preset because AutoValue's build throws when a non-nullable property was
        // never set, so callers may leave it out.
        return new AutoValue_Element.Builder().realtime(false);
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder action(String action);

        public abstract Builder details(@Nullable String details);

        public Builder params(@Nullable Bundle params) {
            // The Bundle overload converts through BundleUtils and then calls the String setter,
            // so whichever params call comes last wins.
            return params(BundleUtils.toParamsString(params));
        }

        public abstract Builder params(@Nullable String params);

        public abstract Builder realtime(boolean realtime);

        abstract Element buildValue();

        public Element build() {
            Element element = buildValue();
            // The check runs on the built value, so it covers an action passed as null or as an
            // empty string.
            Preconditions.checkNotEmpty(element.action());
            return element;
        }
    }
}
