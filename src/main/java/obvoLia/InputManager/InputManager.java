/*
 * Forwards Android input to the ARUIServer connector. Key events are sent unchanged, while touch
 * events are divided by the graphic manager's scale and sent as pointer events. Touch handling is
 * attached to or removed from the Ginga view on the UI handler whenever either the view or the
 * touch flag changes, so those two calls work in either order. After each pointer event is sent,
 * touches other than ACTION_UP are dropped for a short time. Key registration is delegated to the
 * callback, which has to be set first.
 */
package obvoLia.InputManager;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lge.ARUIServer.ARUIServer;

import obvoLia.GraphicManager.IGraphicManagerCC;

import java.util.Collection;

public class InputManager implements IInputManagerCC, View.OnTouchListener {
    private static final String TAG = "InputManager";
    
    private static final int LOG_LEVEL = 3;
    /**
     * With LOG_LEVEL 3, LOGD is true because of the || true, and LOGV is false because 3 < 2
     * fails.
     */
    private static final boolean LOGD = (LOG_LEVEL < 3) || true;
    private static final boolean LOGV = (LOG_LEVEL < 2) && LOGD;
    
    private ARUIServer mWS;
    private IInputManagerCB mCB;
    private View mGingaSurface = null;
    private boolean bTouchRegistered = false;
    
    public InputManager (ARUIServer ws) {
        mWS = ws;
    }
    
    public void registerKeys(Collection<Integer> keys) {
        // setInputManagerCB must be called before this; otherwise mCB is null and this throws a
        // NullPointerException.
        mCB.registerKeys(keys);
    }

    public boolean KeyEvent(KeyEvent event) {
        mWS.getConnector().sendKeyEvent(event);
    	// The event is reported as consumed no matter what the connector does with it.
    	return true;
    }
    

    public void setInputManagerCB(IInputManagerCB cbHandler) {
        this.mCB = cbHandler;
    }
    
    private void setTouchListener(final boolean register) {
    	Log.d(TAG, "setTouchListener: "+register+" > "+mGingaSurface);
    	if (mGingaSurface != null) {
    		// The view changes are posted to the UI handler because Android views may only be
    		// modified on the UI thread.
    		mWS.getUIHandler().post(new Runnable() {
				public void run() {
			    	if (register)  {
			    		mGingaSurface.setFocusable(true);
			    		mGingaSurface.setFocusableInTouchMode(true);
			    		mGingaSurface.setOnTouchListener(InputManager.this);
			    		mGingaSurface.bringToFront();
			    		mGingaSurface.requestFocus();
			    	} else {
			    		mGingaSurface.setFocusableInTouchMode(false);
			    		mGingaSurface.setFocusable(false);
			    		mGingaSurface.setOnTouchListener(null);
			    	}
				}
			});
    	}
    }
    
    private static final int EVENT_HOLD_TIME = 20;
    private boolean holdEvents = false;
    // After a pointer event is sent, further non-ACTION_UP touches are dropped for EVENT_HOLD_TIME ms.
    private void holdEventsForAWhile() {
        holdEvents = true;
        // Runs on the UI thread, where onTouch runs; no thread is made per event.
        mWS.getUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                holdEvents = false;
            }
        }, EVENT_HOLD_TIME);
    }
    private double scale() {
        IGraphicManagerCC gmi = mWS==null ? null : mWS.getGraphicManagerInstance();
        return gmi==null ? 0 : gmi.getScale();
    }
    public boolean onTouch(View v, MotionEvent event) {
        // An ACTION_UP still gets through during the hold, so a release is not dropped by it.
        if (holdEvents && event.getAction()!=MotionEvent.ACTION_UP) return false;
        
        double scale = scale();
        if (scale==0) return false;
        
        // Truncating division, for example with scale 2.0 a touch at (300.6, 100) is sent as (150,
        // 50).
        int x = (int) (event.getX()/scale), y = (int) (event.getY()/scale), action=event.getAction();
        mWS.getConnector().sendPointerEvent(x,y,action);
        holdEventsForAWhile();
    	return true;
    }

	public void setGingaSurface(View gingaSurface) {
		this.mGingaSurface = gingaSurface;
		// Reapplies the current touch flag, so a registerTouch call made before the view was set
		// takes effect now.
		setTouchListener(bTouchRegistered);
	}

    public void registerTouch(boolean value) {
    	bTouchRegistered = value;
    	setTouchListener(bTouchRegistered);
    }
}
