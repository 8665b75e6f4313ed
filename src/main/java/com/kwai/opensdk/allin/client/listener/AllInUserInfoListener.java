package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.User;

public interface AllInUserInfoListener {
    /**
     * @param user null when the query failed
     */
    void onResult(User user);
}
