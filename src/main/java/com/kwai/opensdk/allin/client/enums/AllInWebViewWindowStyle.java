package com.kwai.opensdk.allin.client.enums;

/**
 * How AllInWebViewClient opens a page: in its own full-screen activity, or floating over the game.
 */
public enum AllInWebViewWindowStyle {
    FullScreen,
    Float
}
