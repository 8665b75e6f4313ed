package com.kwai.allin.ad;

/**
 * Maps a scene tag to the channel, ad type and optional slot id to load. Null means an unknown
 * scene.
 */
public interface SceneListener {

    Info getInfo(String tag);

    class Info {
        public String channel;
        public int adType;
        public String slotId;
    }
}
