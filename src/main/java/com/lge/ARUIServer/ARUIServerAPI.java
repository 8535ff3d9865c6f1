package com.lge.ARUIServer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import obvoLia.InputManager.IInputManagerCB;

/**
 * start() must run before the other calls; stop() releases what start() created.
 */
public interface ARUIServerAPI {

    /**
     * Passed to the renderer when draw_itself is false. OnVideoResize is forwarded in either mode.
     */
    interface ICallbacks extends IInputManagerCB {
        /**
         * Called when a rendered frame is ready.
         */
        public void OnFrameReady(Bitmap frame, Matrix projectionMatrix);

        /**
         * Called when the video size changes.
         */
        public void OnVideoResize(int X, int Y, int W, int H);
    }

    /**
     * Connect the server resources.
     *
     * @param context     - application context
     * @param callbacks   - callbacks object for this instance
     * @param frame       - frame layout to which we attach the SurfaceView
     * @param screen_size - screen dimensions
     * @param draw_itself - whether the server adds its own SurfaceView to the frame
     */
    void start(Context context, ICallbacks callbacks, FrameLayout frame, Rect screen_size, boolean draw_itself);

    /**
     * Disconnect the server resources.
     */
    void stop();

    /**
     * Get the ID of this server. Uses the Connector port.
     *
     * @return ID string
     */
    String getId();

    /**
     * Forward key events to the Ginga player
     */
    boolean keyEvent(KeyEvent event);
}
