// Stand-in for the maker's Azeroth middleware (on no registry): the parameters handed to Azeroth.init.
package com.kwai.middleware.azeroth.configs;

import com.kwai.middleware.azeroth.network.InitApiRequesterParams;

public interface InitParams {
    InitCommonParams getCommonParams();

    InitCameraSdkParams getCameraSdkParams();

    InitApiRequesterParams getApiRequesterParams();

    long sdkConfigRequestBkgIntervalMs();
}
