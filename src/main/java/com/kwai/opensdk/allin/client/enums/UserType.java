package com.kwai.opensdk.allin.client.enums;

public class UserType {
    /**
     * Login types; CHANNEL is the channel's own account.
     */
    public enum Login {
        CHANNEL, GUEST, PHONE
    }
}
