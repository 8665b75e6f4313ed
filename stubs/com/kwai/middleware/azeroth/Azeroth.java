// Stand-in for the maker's Azeroth middleware (on no registry): holds what AzerothInitializer hands it.
package com.kwai.middleware.azeroth;

import com.kwai.middleware.azeroth.configs.InitParams;
import com.kwai.middleware.azeroth.logger.IKwaiLogger;

public class Azeroth {
    private static final Azeroth sInstance = new Azeroth();

    private volatile InitParams initParams;
    private volatile IKwaiLogger logger;

    public static Azeroth get() {
        return sInstance;
    }

    public Azeroth init(InitParams params) {
        initParams = params;
        return this;
    }

    public Azeroth setLogger(IKwaiLogger logger) {
        this.logger = logger;
        return this;
    }

    public InitParams getInitParams() {
        return initParams;
    }

    public IKwaiLogger getLogger() {
        return logger;
    }
}
