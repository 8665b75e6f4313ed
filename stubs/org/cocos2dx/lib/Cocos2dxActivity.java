// Stand-in for the game engine's activity (a host): no renderer, no native code; shows the GL view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class Cocos2dxActivity extends Activity {

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /** The engine runs game-script calls on its GL thread; here they keep their order on the main looper. */
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
