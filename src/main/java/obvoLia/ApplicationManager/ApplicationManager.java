package obvoLia.ApplicationManager;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.lge.ARUIServer.ARUIServer;
import com.lge.ARUIServer.ARUIServerAPI;

import obvoLia.BroadcastControl.IBroadcastControlCC;
import obvoLia.BroadcastControl.PreStoredApp;
import obvoLia.BroadcastControl.Types;
import obvoLia.MiddlewareManager.IMiddlewareManagerCC;
import obvoLia.PresentationEngineAPI.IPresentationEngineCC;

import jalvoRia.GingaLayout;
import jalvoRia.IApplicationManagerCB;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton that links the middleware manager, the TV application callbacks (mCB) and mARUIS.
 * bAppPresent means a complete application is loaded. bAppExecuting means a document has been
 * started and has not yet ended.
 */
public class ApplicationManager implements IApplicationManagerCC,
		ARUIServerAPI.ICallbacks {

	private static final String TAG = "GingaAppManager";
	private static final boolean LOGW = true;
	private static final boolean LOGD = LOGW & true;
	private static final boolean LOGV = LOGD & false;

	private static ApplicationManager mInstance = null;
	private IMiddlewareManagerCC    mMM  = null;
	private IApplicationManagerCB   mCB  = null;
	private ARUIServerAPI           mARUIS = null;
	private IPresentationEngineCC   mPE  = null;

	private boolean bAppPresent   = false;
	private boolean bAppExecuting = false;
	private Set<Integer> mKeys = null;
	private Handler mHandler;

	private ApplicationManager(IMiddlewareManagerCC m) {
		mHandler = new Handler();
		mMM = m;
	}

	/**
	 * A new middleware manager (a later Browser_Initialize) gets a new instance bound to it.
	 */
	public static IApplicationManagerCC getInstance(IMiddlewareManagerCC m) {
		if ( mInstance == null || mInstance.mMM != m )
			mInstance = new ApplicationManager(m);
		return mInstance;
	}

	public void setApplicationManagerCB(IApplicationManagerCB cbHandlers) {
		this.mCB = cbHandlers;
	}
	

	private GingaLayout mLayout = null;

	/**
	 * Runs on the thread that built the manager, because that thread created mHandler.
	 * bAppExecuting is set only after startDocument returns.
	 */
	private Runnable taskStartDocument = new Runnable() { @Override public void run() {
		mPE.startDocument(
				mMM.getBroadcastControlInstance().getGingaAppParams().initial_class, 
				mARUIS.getId());
		bAppExecuting = true;
	}};

	/**
	 * A null layout means the TV application refused the start, so nothing is started and
	 * bAppExecuting stays false.
	 */
	private void startGingaApp() {
		mLayout = mCB.OnGingaModeStart();
		if (mLayout == null)
			Log.w(TAG, "Ginga Mode Start has been rejected by TV application");
		else {
			mKeys = null;
			mARUIS = ARUIServer.getInstance();
			mARUIS.start(mMM.getContext(), this, mLayout.getFrame(),
					mLayout.getScreenSize(), false);
			// Files are extracted and variables exported before the document start is posted, so
			// both are in place when the document begins.
			mMM.getBroadcastControlInstance().extractAppFS();
			mMM.getBroadcastControlInstance().exportEnvVars();	
			mHandler.post(taskStartDocument);
		}
	}

	private void stopGingaApp() {
		if (bAppExecuting)
			mPE.stopDocument();
	}

	public void applicationExecuteRequest() {
		if (bAppPresent)
			startGingaApp();
		else
			Log.w(TAG, "applicationExecuteRequest(): app not present");
	}

	/**
	 * Starts even when bAppPresent is false, because the pre-stored application is written and
	 * fake download is switched on first.
	 */
	public void prestoredAppExecuteRequest() {
		mPE = mMM.getPresentationEngine();
		PreStoredApp.writeToFS(mMM.getContext());
		mMM.getBroadcastControlInstance().setFakeDownload(true);
		startGingaApp();
	}

	public void applicationAbortRequest() {
		stopGingaApp();
	}

	/**
	 * mPE is assigned here, when progress reaches 100 or more, and by a pre-stored app's start.
	 */
	public void notifyFS(int progress) {
		if (progress < 0) { // no or even damaged app loaded
			stopGingaApp();
			bAppPresent = false;
		} else if (progress < 100) { // loading still ongoing
			if (bAppExecuting)
				mPE.stopDocument();
			bAppPresent = false;
		} else { // app loaded
			bAppPresent = true;
			mPE = mMM.getPresentationEngine();
		}
		// do not notify TV application while app is executing
		if (!bAppExecuting)
			mCB.OnNotification(progress);
	}

	/**
	 * The executing flag is cleared first so that the notification of 100 below reaches the TV
	 * application. mARUIS is dropped, so the next start takes a fresh instance.
	 */
	public void notifyDocumentEnd(String detail) {
		bAppExecuting = false;
		mARUIS.stop();
		mARUIS = null;

		mCB.OnGingaModeEnd();
		/*
		 * in case app is loaded simulate download completion
		 */
		if (bAppPresent)
			mCB.OnNotification(100);
	}

	public Types.GingaAppParams.APP_ORIENTATION getApplicationOrientation() {
		if (mMM != null) {
			IBroadcastControlCC bc = mMM.getBroadcastControlInstance();
			if (bc != null) {
				Types.GingaAppParams gp = bc.getGingaAppParams();
				if (gp != null) {
					return Types.GingaAppParams.APP_ORIENTATION.getOrientationFromResolution(
							gp.resolution);
				}
			}
		}
		return null;
	}

	/**
	 * The keys the running document takes (INPUT_REGISTER_KEYS); null takes every key.
	 */
	public void registerKeys(Collection<Integer> keys) {
		mKeys = new HashSet<Integer>(keys);
	}

	public void OnVideoResize(int X, int Y, int W, int H) {
		mMM.getMediaControlHandlers().OnVideoResize(X, Y, W, H);
	}

	public void OnFrameReady(Bitmap bitmap, Matrix transform) {
		mCB.OnFrameReady(bitmap, transform);
	}

	/**
	 * Keys are passed on only while a document runs and, once the document registered its keys,
	 * only those; otherwise false tells the caller the key was not consumed.
	 */
	public boolean KeyEvent(KeyEvent event) {
		Log.d(TAG, "Keypress [" + event.getKeyCode() + "], " +
				 ((event.getAction() == KeyEvent.ACTION_DOWN) ? "down" : "up"));
		return bAppExecuting && (mKeys == null || mKeys.contains(event.getKeyCode())) ? 
				mARUIS.keyEvent(event) : 
				false;
	}

}
