/*
 * Hooks into an AllInWebViewClient's page: load start and finish, a tap on a share option, and a
 * veto on a URL the page would load; every call names the client it concerns.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;

public interface AllInWebViewClientListener {
    void didStartLoad(AllInWebViewClient client);

    void didFinishLoad(AllInWebViewClient client);

    void didClickWebViewShareOption(AllInWebViewClient client, AllInWebViewShareOption option);

    /**
     * @return true to keep the page from loading url
     */
    boolean shouldDenyRequest(AllInWebViewClient client, String url);
}
