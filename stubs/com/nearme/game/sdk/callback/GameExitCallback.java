// Stands in for the channel game centre's SDK (sign-in, billing, real-name, exit dialog): its exit callback.
package com.nearme.game.sdk.callback;

public interface GameExitCallback {
    void exitGame();
}
