/*
 * Immutable task event with a type, an action, an optional session id, a status, optional details
 * and params, an operation type and a realtime flag. The builder presets type 1, status 0,
 * operationType 1 and realtime false, so only the action has to be supplied. A Bundle of params is
 * turned into a string, and the action is checked after the value is built.
 */
package com.kwai.kanas.interfaces;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.kwai.kanas.device.Preconditions;

@AutoValue
public abstract class Task {

    public abstract int type();

    public abstract String action();

    @Nullable
    public abstract String sessionId();

    /**
     * @return 事件状态
     */
    public abstract int status();

    @Nullable
    public abstract String details();

    @Nullable
    public abstract String params();

    public abstract int operationType();


    public abstract boolean realtime();


    public static Builder builder () {
        // AutoValue's build throws for any unset non-nullable property, including primitives, so
        // these presets are what make action the only required call.
        return new AutoValue_Task.Builder()
                .type(1)
                .status(0)
                .operationType(1)
                .realtime(false);
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder type(int type);

        public abstract Builder action(String action);

        public abstract Builder sessionId(@Nullable String sessionId);

        public abstract Builder status(int status);

        public abstract Builder details(@Nullable String details);

        public abstract Builder operationType(int operationType);

        public abstract Builder realtime(boolean realtime);

        public Builder params(@Nullable Bundle params) {
            // The Bundle is turned into a string by BundleUtils and passed to the String setter,
            // replacing any params set earlier.
            return params(BundleUtils.toParamsString(params));
        }

        public abstract Builder params(@Nullable String params);

        abstract Task buildValue();
        public Task build() {
            Task task = buildValue();
            // Only the action is checked; sessionId, details and params may stay null.
            Preconditions.checkNotEmpty(task.action());
            return task;
        }
    }
}
