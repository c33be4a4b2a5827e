/*
 * Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: a frame layout as
 * the content view holding a focusable GL surface view with no renderer, and a stand-in GL
 * thread for runOnGLThread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

    protected FrameLayout mFrameLayout;
    private GLSurfaceView mGLSurfaceView;
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new GLSurfaceView(this);
        mGLSurfaceView.setFocusable(true);
        mGLSurfaceView.setFocusableInTouchMode(true);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable task) {
        // Runs on a plain daemon thread here, whereas Cocos2d-x queues the task on its GL surface
        // view's render thread.
        mGLThread.execute(task);
    }
}
