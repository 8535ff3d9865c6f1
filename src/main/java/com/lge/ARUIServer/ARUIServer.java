package com.lge.ARUIServer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import obvoLia.Connector.Connector;
import obvoLia.Connector.IConnector;
import obvoLia.GraphicManager.GraphicManager;
import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.InputManager.IInputManagerCC;
import obvoLia.InputManager.InputManager;
import obvoLia.MediaControl.IMediaControlCC;
import obvoLia.MediaControl.MediaControl;

public class ARUIServer implements ARUIServerAPI {
    // log tag
    private static final String TAG = "ARUI Server";

    //
    // factory
    //

    /**
     * Creates a new server instance.
     */
    public static ARUIServerAPI getInstance() {
        // Each call builds a separate server with its own UI handler; no instance is shared
        // between callers.
        return new ARUIServer();
    }

    //
    // public getters for other classes
    //

    /**
     * getter for the UI thread Handler object
     */
    public Handler getUIHandler() {
        return mUIHandler;

    }

    /**
     * getter for the Context object
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Called when the video size has changed. Used to inform the application.
     */
    public void onVideoResize(int X, int Y, int W, int H) {
        mCallbacks.OnVideoResize(X, Y, W, H);
    }

    /**
     * Get instance of GraphicManager associated with this ARUIServer
     *
     * @return the instance of IGraphicManagerCC associated with this server
     */
    public IGraphicManagerCC getGraphicManagerInstance() {
        return mGraphicManager;
    }

    /**
     * Get instance of InputManager associated with this ARUIServer
     *
     * @return the instance of IInputManagerCC associated with this server
     */
    public IInputManagerCC getInputManagerInstance() {
        return mInputManager;
    }

    /**
     * Get instance of MediaControl associated with this ARUIServer
     *
     * @return the instance of IMediaControlCC associated with this server
     */
    public IMediaControlCC getMediaControlInstance() {
        return mMediaControl;
    }

    /**
     * Get instance of the connector
     *
     * @return the instance of IConnector associated with this server
     */
    public IConnector getConnector() {
        return mConnector;
    }

    //
    // private fields
    //

    /**
     * UI thread handler
     */
    private Handler mUIHandler;

    /**
     * IConnector object.
     */
    private IConnector mConnector = null;

    /**
     * Context given to start
     */
    private Context mContext = null;

    /**
     * Callbacks given to start
     */
    private ICallbacks mCallbacks = null;

    /**
     * The rectangular frame used as draw location
     */
    private Rect mRect = null;

    /**
     * The frame layout to which the Ginga surface is attached
     */
    private FrameLayout mFrame;

    /**
     * Ginga GraphicManager instance
     */
    private IGraphicManagerCC mGraphicManager;

    /**
     * Ginga InputManager instance
     */
    private IInputManagerCC mInputManager;

    /**
     * Ginga MediaControl instance
     */
    private IMediaControlCC mMediaControl;

    //
    // private constructor
    //

    /**
     * Creates the UI handler on the main Looper.
     */
    private ARUIServer() {
        // Bound to the main Looper, so anything posted here runs on the UI thread whichever thread
        // created the server.
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    //
    // private synchronization objects
    //

    /**
     * Synch object used to wait until the surface has been added
     */
    private Object surfaceAddSync = new Object();

    //
    // private view helpers for Ginga surface
    //

    /**
     * Ginga SurfaceView
     */
    private SurfaceView mSurfaceView = null;

    /**
     * Runnable for run called by main thread
     */
    private Runnable removeViewRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread some time after stop() has returned, because stop() only posts
            // it.
            mFrame.removeView(mSurfaceView);
            mSurfaceView = null;
        }
    };

    /**
     * Runnable for .run that must be called by main thread
     */
    private Runnable addViewRunnable = new Runnable() {

        /**
         * layout params for SurfaceView
         */
        private FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        @Override
        public void run() {
            Log.d(TAG, "addViewRunnable - adding view");

            // Must run on the main thread because it creates and attaches views; start() runs it
            // directly there or posts it.
            mSurfaceView = new SurfaceView(mContext);
            mSurfaceView.setLayoutParams(lp);
            // Transparent pixels let the content under the surface show through. The media overlay
            // z-order keeps this surface above other SurfaceViews' media but below the window.
            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            mSurfaceView.setZOrderMediaOverlay(true);
            mFrame.addView(mSurfaceView);
            mFrame.bringChildToFront(mSurfaceView);
            mSurfaceView.setVisibility(View.VISIBLE);

            Log.d(TAG, "addViewRunnable - done adding view (notifying)");

            // notify any waiting threads
            synchronized (surfaceAddSync) {
                surfaceAddSync.notify();
            }
        }
    };

    //
    // public methods
    //

    /**
     * Connect the server resources.
     *
     * @param context     - application context
     * @param listener    - callbacks object for this instance
     * @param frame       - frame layout to which we attach the SurfaceView
     * @param screen_size - screen dimensions
     * @param draw_itself - whether the server adds its own SurfaceView to the frame
     */
    public void start(Context context, ICallbacks listener, FrameLayout frame, Rect screen_size, boolean draw_itself) {
        mContext = context;
        mCallbacks = listener;
        mFrame = frame;
        mRect = screen_size;

        //
        // create objects first
        //
        mGraphicManager = new GraphicManager(this);
        mInputManager = new InputManager(this);
        mInputManager.setInputManagerCB(listener);
        mMediaControl = new MediaControl(this);
        mConnector = new Connector(this);


        //
        // then add surface, create renderers
        //
        if (draw_itself) {
            Log.d(TAG, "requesting to create and add surface to layout");

            if (Looper.myLooper() == Looper.getMainLooper()) {
                // already on the main thread, add the view directly; a removal that an earlier
                // stop() posted is done first, so it cannot take the new surface
                mUIHandler.removeCallbacks(removeViewRunnable);
                removeViewRunnable.run();
                addViewRunnable.run();
            } else {
                Log.d(TAG, "startGingaApp - waiting for surface");

                // Posting and waiting happen only off the main thread; waiting on the main thread
                // would block the very Looper that has to run the post.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    synchronized (surfaceAddSync) {
                        // post while holding the lock so the notify cannot come before the wait
                        mUIHandler.post(addViewRunnable);
                        try {
                            surfaceAddSync.wait();

                            // short delay after the surface was added
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged, and start() goes on with whatever
                            // mSurfaceView holds at that point.
                            e.printStackTrace();
                        }
                    }
                }
            }

            Log.d(TAG, "surface created and added to layout");

            // call initialize after add so the surface is available
            mGraphicManager.initializeSurface(mSurfaceView, mRect);
            mInputManager.setGingaSurface(mSurfaceView);
        } else {
            // otherwise, set up the renderer to deliver to the callbacks
            mGraphicManager.initializeRenderer(mCallbacks, mRect);
            // Without its own surface, input is taken from the caller's frame.
            mInputManager.setGingaSurface(frame);
        }

        // The media control gets the caller's frame in both modes.
        mMediaControl.initialize(frame);
        // Touch is registered last, after the input surface has been set in either branch.
        mInputManager.registerTouch(true);
    }

    /**
     * Disconnect the server resources. The SurfaceView is removed from the frame on the UI thread.
     */
    public void stop() {
        // ensure UI related work on main UI thread
        mUIHandler.post(removeViewRunnable);

        // start() must have run first. A second stop() dereferences managers that are already
        // null.
        mInputManager.registerTouch(false);
        mInputManager = null;

        mMediaControl = null;

        mGraphicManager = null;

        // mConnector is cleared last; finalize() and getId() treat a non-null connector as
        // "started and not stopped".
        mConnector.stop();
        mConnector = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // A non-null connector here means start() ran and stop() never did.
        if (mConnector != null) {
            Log.w(TAG, "Server has not been properly stopped");

            stop();
        }
        super.finalize();
    }

    /**
     * Get the ID of this server. Uses the Connector port.
     *
     * @return ID string, or null if the server is not started
     */
    public String getId() {
        // Null both before start() and after stop().
        return mConnector == null ? null : mConnector.getPort();
    }

    /**
     * Forward key events to the Ginga player
     */
    public boolean keyEvent(KeyEvent event) {
        // Returns false when the server is not started or has been stopped.
        return mInputManager == null ? false : mInputManager.KeyEvent(event);
    }
}
