package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * The app's glue between the game activity and the SDKs it hosts. It keeps the context and the GL
 * view; the activity's lifecycle reaches it through the same-named methods. No SDK of this game
 * needs a lifecycle call from here (the AllIn SDK gets its own forwards from AppActivity), so the
 * lifecycle methods have nothing to hand on. Every method is safe before {@link #init(Context)}:
 * the GL view arrives from super.onCreate first, and a second activity that is not task root never
 * calls init.
 */
public class SDKWrapper {

    private static final SDKWrapper INSTANCE = new SDKWrapper();

    private Context context;
    private GLSurfaceView glSurfaceView;

    public static SDKWrapper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setGLSurfaceView(GLSurfaceView view, Context context) {
        this.glSurfaceView = view;
        if (this.context == null) {
            this.context = context;
        }
    }

    public void onStart() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestart() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
