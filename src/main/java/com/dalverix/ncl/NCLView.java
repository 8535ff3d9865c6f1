/*
 * Bridges a native TV browser layer and the Ginga NCL/Lua engine inside an Android FrameLayout.
 * Browser-side calls are translated and forwarded to an IGingaAPI instance: Browser_* methods, key
 * events, channel changes, transport-stream sections and SMS results. Engine callbacks from
 * IGingaHandlers go the other way and become calls on abstract *Peer and Notify hooks that a
 * subclass implements. Engine work runs on a private looper thread whose Handler is created by
 * HandlingThread, and tasks requested before that thread exists wait in pendingTasks until
 * Browser_Initialize posts them. Sections are filtered against a PID set that the engine replaces,
 * download progress is deduplicated before reaching NotifyDownloadInfo, video resizes are
 * debounced on the main looper, and frames are handed over under mRenderLock for onDraw.
 * Browser_Initialize must precede reloads, channel changes and key events, and Browser_Finalize
 * terminates the engine and joins the thread.
 */
package com.dalverix.ncl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import obvoLia.BroadcastControl.Types;
import obvoLia.GingaAPI;
import obvoLia.access.AccessSession;
import obvoLia.lua.Table;

import jalvoRia.GingaLayout;
import jalvoRia.IGingaAPI;
import jalvoRia.IGingaHandlers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * View class that runs NCL/Lua applications through the Ginga engine.
 * <p>
 * {@link #Browser_Initialize(Rect, int, String) Browser_Initialize()} must be called
 * first in order to initialize the Ginga engine. The application is started by
 * {@link #Browser_Reload()} or {@link #Browser_Reload(int, Rect)}; the latter also updates
 * the surface rectangle.
 * <p>
 * When finished, {@link #Browser_Finalize()} should be called, which releases the Ginga
 * engine and the handling thread used by this view.
 */
public abstract class NCLView extends FrameLayout implements IGingaHandlers {

	/***********************************************************************************
	 * CONSTANTS
	 ***********************************************************************************/

	// Log operations
	private static final String TAG = "NCLView";
	/**
	 * Logged under the GingaVersion tag each time Browser_Initialize runs.
	 */
	private static final String VERSION = "v1.3.9";
	
	/**
	 * Read by LOGE, LOGW and LOGD, so clearing it silences every log call in this class; it is
	 * static and shared by all instances.
	 */
	public static boolean DEBUG = true;
	/**
	 * When true, reloadApplication requests execution on every reload, even if an application is
	 * already loaded.
	 */
	public static boolean test_mode = false;

	/**
	 * In this class the orientation arguments of Browser_Initialize and Browser_Reload are only
	 * logged.
	 */
	public static final int NCL_PORTRAIT = 0;
	public static final int NCL_LANDSCAPE = 1;

	/**
	 * Aliases for Android's key actions, so Browser_setKeyEvent accepts the same numeric values as
	 * KeyEvent.ACTION_DOWN and ACTION_UP.
	 */
	public static final int EVENT_ACTION_KEY_PRESS = KeyEvent.ACTION_DOWN;
	public static final int EVENT_ACTION_KEY_RELEASE = KeyEvent.ACTION_UP;

	/***********************************************************************************
	 * MEMBERS
	 ***********************************************************************************/	
	private HandlingThread mHandlingThread;
	/**
	 * Volatile because it is assigned on HandlingThread and read by the spin loop in startHandler
	 * on the caller's thread; without it that loop might never see the new value.
	 */
	private volatile Handler mHandler;

	/**
	 * Copied in Browser_Initialize, updated in place by Browser_Reload(int, Rect) and nulled in
	 * Browser_Finalize, so the two-argument reload and OnGingaModeStart need initialization first.
	 */
	private Rect mSurfaceRect;
	private Context mContext;

	/**
	 * Obtained in Browser_Initialize and cleared in Browser_Finalize; most forwarding methods
	 * dereference it without a null check, setVisibility and finalize excepted.
	 */
	private IGingaAPI mGingaAPI;

	/**
	 * Suppresses repeated execution requests; set by reloadApplication and cleared on channel
	 * change and in OnGingaModeEnd.
	 */
	private boolean mAppLoaded;
	/**
	 * PIDs whose sections are forwarded to the engine; the set itself is the lock both for
	 * replacing it in OnSectionFilterRequest and for lookups in Browser_PushDemuxIncomingPacket.
	 */
	private HashSet<Integer> sf_pid_list;

	/**
	 * Monitor shared by the listener setter and the two memory-reset tasks, so a listener change
	 * cannot interleave with clearing or notification.
	 */
	private Object mCacheCallbackLock;
	private OnResetInteractiveServiceMemoryListener mCacheResetCallback;

	/**
	 * Builds SI request parameters from Lua events in OnLuaEvent.
	 */
	private final AccessSession session = new AccessSession();

	/**
	 * Static, so one manager is shared by every instance; created in OnGingaModeStart and nulled
	 * in OnGingaModeEnd, and OnVideoResize drops requests while it is null.
	 */
	private static VideoResizeManager videoResizeManager = null;

	/***********************************************************************************
	 * PUBLIC INTERFACES
	 ***********************************************************************************/	
	public static interface OnResetInteractiveServiceMemoryListener {
		/**
		 * Called on the handling thread after the engine memory has been cleared, while
		 * mCacheCallbackLock is held.
		 */
		public void OnResetInteractiveServiceMemory();
	}

	/***********************************************************************************
	 * PRIVATE TYPES
	 ***********************************************************************************/	
	private enum DownloadStatus { 
		/**
		 * The numeric values are what OnNotification passes to NotifyDownloadInfo as its status
		 * argument.
		 */
		DS_DOWNLOAD_DATA_UNKNOWN (-1),
		DS_DOWNLOAD_DATA_EMPTY (0),
		DS_DOWNLOAD_DATA_BUFFERING (1),
		DS_DOWNLOAD_DATA_COMPLETED (2) ;

		private int value;    

		private DownloadStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}     
	};

	/***********************************************************************************
	 * IMPLEMENTATION
	 ***********************************************************************************/

	static private boolean LOGE(){ return DEBUG; }
	/**
	 * All three levels follow the single DEBUG flag.
	 */
	static private boolean LOGW(){ return DEBUG; }
	static private boolean LOGD(){ return DEBUG; }

	/**
	 * Enables {@link #mHandler mHandler}with a separate thread-of-execution.
	 */
	private void startHandler() {
		// Starts at most one thread; calls made while one exists return at once.
		if (mHandlingThread == null) {
			mHandlingThread = new HandlingThread();
			mHandlingThread.start();
			// Spins until HandlingThread has created mHandler, so callers can post as soon as this
			// method returns.
			while (mHandler == null)
				Thread.yield();
		}
	}
	
	/**
	 * Disables {@link #mHandler mHandler} and causes the calling thread to wait until
	 * the {@link #mHandlingThread mHandlingThread} dies.
	 */
	private void stopHandler() {
		if (mHandlingThread != null){
			// Quitting the looper makes Looper.loop() return in HandlingThread.run, which lets
			// join complete; messages still queued are discarded.
			mHandler.getLooper().quit();
			try {
				 mHandlingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clearing both lets a later startHandler create a fresh thread and lets finalize see
			// that shutdown already happened.
			mHandlingThread = null;
			mHandler = null;
		}
	}

	/**
	 * Simple constructor to use when creating a view from code
	 * 
	 * @param context
	 */
	public NCLView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. This version uses a default style of
	 * 0, so the only attribute values applied are those in the Context's Theme
	 * and the given AttributeSet.
	 * 
	 * The method onFinishInflate() will be called after all children have been
	 * added.
	 * 
	 * @param context
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public NCLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NCLView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Initializes the view by setting up internal state.
	 * @param context - the context wherein this object is being used.
	 */
	private void initView(Context context) {
		this.mContext = context;
		this.mAppLoaded = false;
		this.mGingaAPI = null;

		this.sf_pid_list = new HashSet<Integer>();

		this.mCacheCallbackLock = new Object();
		this.mCacheResetCallback = null;
		
		// SRC mode makes the frame bitmap replace the pixels beneath it instead of blending with
		// them.
		this.mRenderPaint = new Paint();
		this.mRenderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// FrameLayout skips onDraw by default; this makes onDraw run, so frames from OnFrameReady
		// are painted.
		this.setWillNotDraw(false);
	}

	/*****************************************************************************************
	 * JNI CALLBACKS
	 *****************************************************************************************/

	public void Browser_Initialize(Rect rect, int orientation, String fileFolderPath) {
		Log.i("GingaVersion", "Ginga LGESP " + VERSION);
		if (LOGD()) Log.d(TAG, "Browser_Initialize(" + rect + ", " + orientation + ", "
				+ fileFolderPath + ")");
		
		// A copy, so later changes to the caller's Rect do not move the surface.
		this.mSurfaceRect = new Rect(rect);
		this.mGingaAPI = GingaAPI.getInstance();

		// The handler thread must exist before the pending tasks are posted below.
		startHandler();
		
		mGingaAPI.initialize(mContext, this);
		// Drains tasks queued by ResetInteractiveServiceMemory before initialization, keeping
		// their order, onto the new handler thread.
		for (Runnable task; (task = pendingTasks.poll()) != null; )
			mHandler.post(task);
	}

	public void Browser_Finalize() {
		if (LOGD()) Log.d(TAG, "Browser_Finalize()");		
		// The engine is terminated before the handler thread is stopped; without a prior
		// Browser_Initialize mGingaAPI is null here.
		mGingaAPI.terminate();
		stopHandler();
		
		mGingaAPI = null;
		mSurfaceRect = null;
	}

	public void Browser_Reload() {
		if (LOGD()) Log.d(TAG, "Browser_Reload()");
		reloadApplication();
	}

	public void Browser_Reload(int orientation, Rect newRect) {
		if (LOGD()) Log.d(TAG, "Browser_Reload(" + orientation + ", " + newRect + ")");
		// Updates the existing rectangle in place, so this overload requires Browser_Initialize to
		// have run.
		mSurfaceRect.set(newRect);
		reloadApplication();
	}

	/**
	 * Callback for window selection
	 * 
	 * @param orgId
	 * @param svcId
	 */
	public void GingaNCL_WindowNotifySelectedApplication(int orgId, int svcId) {
		if (LOGD()) Log.d(TAG, "GingaNCL_WindowNotifySelectedApplication()");
	}

	/**
	 * Requests execution of the Ginga application unless it is already loaded.
	 * In test mode the request is always made.
	 */
	private void reloadApplication() {
		// The flag is set before posting, so a second reload that arrives before the task runs is
		// still suppressed.
		if(mAppLoaded && !test_mode){
			if (LOGD()) Log.d(TAG, "Ginga application already loaded");
		}else{
			mAppLoaded = true;
			if (LOGD()) Log.d(TAG, "Loading Ginga application");

			// Execution is requested on the handling thread, not on the caller's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mGingaAPI.applicationExecuteRequest();
				}
			});
		}
	}

	/**
	 * Forwards a key press/release to the Ginga engine.
	 * @param in_eventType
	 * @param in_status
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void Browser_setKeyEvent(int in_eventType, int in_status) {
		if (LOGD()) Log.d(TAG, "Browser_setKeyEvent(" + in_eventType + ", " + in_status + ")");

		// -1 marks an unmapped value; the event is forwarded only when both the action and the key
		// were mapped.
		int keyCode = -1;
		int keyAction = -1;

		switch (in_eventType) {
		case EVENT_ACTION_KEY_PRESS : keyAction = KeyEvent.ACTION_DOWN; break;
		case EVENT_ACTION_KEY_RELEASE : keyAction = KeyEvent.ACTION_UP; break;
		default: break;
		}

		// Browser key codes to Android key codes
		switch (in_status) {
		// Browser codes 1 to 47 and 52 to 56 map to Android keys, and every other code leaves
		// keyCode at -1 so the event is dropped; for example status 41 with a press action sends
		// an ENTER press.
		case 1 : keyCode = KeyEvent.KEYCODE_DPAD_UP; break;
		case 2 : keyCode = KeyEvent.KEYCODE_DPAD_DOWN; break;
		case 3 : keyCode = KeyEvent.KEYCODE_DPAD_LEFT; break;
		case 4 : keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
		case 5 : keyCode = KeyEvent.KEYCODE_0; break;
		case 6 : keyCode = KeyEvent.KEYCODE_1; break;
		case 7 : keyCode = KeyEvent.KEYCODE_2; break;
		case 8 : keyCode = KeyEvent.KEYCODE_3; break;
		case 9 : keyCode = KeyEvent.KEYCODE_4; break;
		case 10 : keyCode = KeyEvent.KEYCODE_5; break;
		case 11 : keyCode = KeyEvent.KEYCODE_6; break;
		case 12 : keyCode = KeyEvent.KEYCODE_7; break;
		case 13 : keyCode = KeyEvent.KEYCODE_8; break;
		case 14 : keyCode = KeyEvent.KEYCODE_9; break;
		case 15 : keyCode = KeyEvent.KEYCODE_A; break;
		case 16 : keyCode = KeyEvent.KEYCODE_B; break;
		case 17 : keyCode = KeyEvent.KEYCODE_C; break;
		case 18 : keyCode = KeyEvent.KEYCODE_D; break;
		case 19 : keyCode = KeyEvent.KEYCODE_E; break;
		case 20 : keyCode = KeyEvent.KEYCODE_F; break;
		case 21 : keyCode = KeyEvent.KEYCODE_G; break;
		case 22 : keyCode = KeyEvent.KEYCODE_H; break;
		case 23 : keyCode = KeyEvent.KEYCODE_I; break;
		case 24 : keyCode = KeyEvent.KEYCODE_J; break;
		case 25 : keyCode = KeyEvent.KEYCODE_K; break;
		case 26 : keyCode = KeyEvent.KEYCODE_L; break;
		case 27 : keyCode = KeyEvent.KEYCODE_M; break;
		case 28 : keyCode = KeyEvent.KEYCODE_N; break;
		case 29 : keyCode = KeyEvent.KEYCODE_O; break;
		case 30 : keyCode = KeyEvent.KEYCODE_P; break;
		case 31 : keyCode = KeyEvent.KEYCODE_Q; break;
		case 32 : keyCode = KeyEvent.KEYCODE_R; break;
		case 33 : keyCode = KeyEvent.KEYCODE_S; break;
		case 34 : keyCode = KeyEvent.KEYCODE_T; break;
		case 35 : keyCode = KeyEvent.KEYCODE_U; break;
		case 36 : keyCode = KeyEvent.KEYCODE_V; break;
		case 37 : keyCode = KeyEvent.KEYCODE_W; break;
		case 38 : keyCode = KeyEvent.KEYCODE_X; break;
		case 39 : keyCode = KeyEvent.KEYCODE_Y; break;
		case 40 : keyCode = KeyEvent.KEYCODE_Z; break;
		case 41 : keyCode = KeyEvent.KEYCODE_ENTER; break;
		case 42 : keyCode = KeyEvent.KEYCODE_BACK; break;
		case 43 : keyCode = KeyEvent.KEYCODE_STAR; break;
		case 44 : keyCode = KeyEvent.KEYCODE_POUND; break;
		case 45 : keyCode = KeyEvent.KEYCODE_MENU; break;
		case 46 : keyCode = KeyEvent.KEYCODE_INFO; break;
		case 47 : keyCode = KeyEvent.KEYCODE_GUIDE; break;
		case 52 : keyCode = KeyEvent.KEYCODE_PROG_RED; break;
		case 53 : keyCode = KeyEvent.KEYCODE_PROG_GREEN; break;
		case 54 : keyCode = KeyEvent.KEYCODE_PROG_YELLOW; break;
		case 55 : keyCode = KeyEvent.KEYCODE_PROG_BLUE; break;
		case 56 : keyCode = KeyEvent.KEYCODE_ESCAPE; break;
		
		default: break;
		}

		// The forwarded KeyEvent carries only an action and a key code.
		if (keyCode > -1 && keyAction > -1)
			mGingaAPI.KeyEvent(new KeyEvent(keyAction, keyCode));
	}

	/**
	 * Callback for channel selection.
	 * 
	 * @param in_onid
	 * @param in_tsid
	 * @param in_svcid
	 */
	public void Browser_SetChannel(int in_onid, int in_tsid, int in_svcid) {
		if (LOGD()) Log.d(TAG, "Browser_SetChannel(" + in_onid + ", " + in_tsid + ", " + in_svcid + ")");
		// Only the first id is used, narrowed to short, and tsid and svcid are only logged; for
		// example 40000 becomes -25536 in the cast.
		setChannel((short) in_onid);
	}

	/**
	 * Callback for channel selection; the file name is only logged.
	 * 
	 * @param in_onid
	 * @param in_tsid
	 * @param in_svcid
	 * @param in_filename
	 */
	public void Browser_SetChannel(int in_onid, int in_tsid, int in_svcid, String in_filename) {
		if (LOGD()) Log.d(TAG, "Browser_SetChannel(" + in_onid + ", " + in_tsid + ", "
				+ in_svcid + ", " + in_filename + ")");
		setChannel((short) in_onid);
	}

	private void setChannel(short onid) {
		// Clearing mAppLoaded lets the next reload request execution again, and resetting the
		// filter makes the first progress report for the new program pass the change check.
		mAppLoaded=false;
		resetNotificationFilter();
		mGingaAPI.onDemuxProgramSelected(onid);
	}

	/**
	 * Forwards a section to the Ginga engine when its PID is being filtered.
	 * 
	 * @param pFrame
	 * @return 0, or -1 for a null or too short frame
	 */
	public int Browser_PushDemuxIncomingPacket(byte[] pFrame) {

		// Reading bytes 1 and 2 needs at least three bytes, so null frames and frames of length 0
		// to 2 return -1.
		if (pFrame == null || pFrame.length <= 2)
			return -1;

		// The 13-bit PID is the low 5 bits of byte 1 followed by all of byte 2; for example bytes
		// 0x47, 0x01, 0x00 give 0x100.
		int frame_pid = ((pFrame[1] & 0x1F) << 8) | (pFrame[2] & 0xFF);

		boolean filtered;
		// Only the lookup holds the lock, so the engine call below does not block a filter update.
		synchronized (sf_pid_list) {
			filtered = sf_pid_list.contains(frame_pid);
		}
		if (filtered) {
			mGingaAPI.OnSectionFilterData(pFrame);
		}

		// Returns 0 whether or not the frame was forwarded.
		return 0;
	}

	/* ************************************************************************************
	 *	AV
	 * ************************************************************************************/
	public int Browser_GingaAV_NotifyMediaNaturalEnd (int in_mediaType, int in_id) {
		// Both AV notifications are acknowledged with 0 and do nothing else.
		return 0;
	}

	public int Browser_GingaAV_NotifyRequestResult (int in_result, int in_mediaType, int in_id) {
		return 0;               
	}

	/* ************************************************************************************
	 *	DTV
	 * ************************************************************************************/

	/**
	 * Reports the result of a sent SMS to the Ginga engine.
	 * 
	 * @param in_id
	 * @param in_result
	 * @return
	 */
	public int Browser_GingaLua_SentSMSResult(int in_id, int in_result) {
		// in_id is used as an index: OnSendSMS appends exactly one entry per message with ids
		// counting up from 0, so message n sits at position n of messageList.
		LuaSMSMessage message = messageList.get(in_id);
		String to = message.getTo();
		String id = message.getId();

		// Each result code becomes an error text for the engine, with an empty text for code 0;
		// codes other than -1 and 0 to 5 send nothing, yet 0 is still returned.
		switch (in_result) {
		case 0:
			if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentSMSResult SLIM_LUA_SMS_SEND_SUCCESS " + in_id);
			mGingaAPI.notifySentSMS(to, "", id);
			break;
		case 1:
			if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentSMSResult SLIM_LUA_SMS_NO_NETWORKING " + in_id);
			mGingaAPI.notifySentSMS(to, "No network", id);
			break;
		case 2:
			if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentSMSResult SLIM_LUA_SMS_CONNECTION_FAIL " + in_id);
			mGingaAPI.notifySentSMS(to, "Connection fail", id);
			break;
		case 3:
			if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentSMSResult SLIM_LUA_SMS_INVALID_PHONENUMBER " + in_id);
			mGingaAPI.notifySentSMS(to, "Invalid phone number", id);
			break;
		case 4:
			if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentSMSResult SLIM_LUA_SMS_INVALID_MESSAGE " + in_id);
			mGingaAPI.notifySentSMS(to, "Invalid message", id);
			break;
		case 5:
			if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentSMSResult SLIM_LUA_SMS_UNKNOWN " + in_id);
			mGingaAPI.notifySentSMS(to, "Unknown error", id);
			break;					
		case -1:
			if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentSMSResult SLIM_E_GENERIC " + in_id);
			mGingaAPI.notifySentSMS(to, "Generic error", id);
			break;						
		}
		return 0;
	}
	/**
	 * Passes a received SMS to the Ginga engine.
	 * 
	 * @param in_phonenum
	 * @param in_phonenumlen
	 * @param in_body
	 * @param in_bodylen
	 * @param in_port
	 * @return
	 */
	public int Browser_GingaLua_SentReceivedSMSInfo(byte[] in_phonenum
			                                      , int    in_phonenumlen
			                                      , byte[] in_body
			                                      , int    in_bodylen
			                                      , int    in_port
			                                      ) 
	{
		// Only the first in_phonenumlen and in_bodylen bytes are decoded, using the platform
		// default charset.
		String number = new String(in_phonenum, 0, in_phonenumlen);
		String body = new String(in_body, 0, in_bodylen);
		
		if (LOGD()) Log.d(TAG, "Browser_GingaLua_SentReceivedSMSInfo " + number + " " + in_port + " " + body);
		mGingaAPI.notifySMSReceived(number, body, in_port);
		return 0;
	}
	
	/*****************************************************************************************
	 *	implementation   
	 *****************************************************************************************/
	public void resume() {
		if(LOGD()) Log.d(TAG,"resume()");
	}

	public void pause() {
		if(LOGD()) Log.d(TAG,"pause()");
	}

	@Override
	protected void finalize() {
		if(LOGD()) Log.d(TAG,"finalize()");

		// A live handling thread means Browser_Finalize was never called, so the thread is stopped
		// and the engine terminated here, in the opposite order to Browser_Finalize.
		if(mHandlingThread != null) {
			if(LOGE()) Log.e(TAG, "NCLView has not been properly finalized.");
			stopHandler();
			if(mGingaAPI != null) mGingaAPI.terminate();
		}
	}

	public void Reply_Popup(int in_cmd, boolean in_accept) {
		// Command 43 answers the popup raised by OnConnectTCP; the oldest queued connection is
		// taken, so answers are matched to popups in the order they were shown.
		switch (in_cmd){
		// SLIM_BRCOMMAND_QUERY_LUA_CONNECT_DIALOG
		case 43:
		{
			if(LOGD()) Log.d(TAG,"Reply_Popup SLIM_BRCOMMAND_QUERY_LUA_CONNECT_DIALOG " + in_accept);
			LuaTCPConnection conn = ConnectionQueue.poll();
			mGingaAPI.notifyTCPConnection(conn.getHost(), conn.getPort(), conn.getTimeout(), in_accept);
		}
		break;
		default:
			break;
		}
	}

	public boolean Browser_ReplyToCommand(int in_id, NCLCommandType.TBrowserReplyType in_type) {
		if(LOGD()) Log.d(TAG,"Browser_ReplyToCommand(" + in_id + ", " + in_type + ")");

    // Always returns false.
    return false;    
}

public void setOnResetInteractiveServiceMemory (
	OnResetInteractiveServiceMemoryListener l) {

// Taken under the same lock as the notify task, so that task sees either the old or the new
// listener.
synchronized (mCacheCallbackLock) {
	this.mCacheResetCallback = l;
}
}

public void ResetInteractiveServiceMemory() {
	
	// Before initialization there is no handler, so both tasks wait in pendingTasks until
	// Browser_Initialize posts them; either way clearing runs before notification, because one
	// looper runs posted tasks in order.
	if(mHandlingThread == null){
		pendingTasks.add(clearInteractiveServiceMemoryTask);
		pendingTasks.add(notifyInteractiveServiceMemoryClearedTask);
	}else{
		mHandler.post(clearInteractiveServiceMemoryTask);
		mHandler.post(notifyInteractiveServiceMemoryClearedTask);
	}
}

/**
 * Holds mCacheCallbackLock while clearing, so a listener change waits until it ends.
 */
private Runnable clearInteractiveServiceMemoryTask = new Runnable() {
	@Override
	public void run() {
		synchronized (mCacheCallbackLock) {
			mGingaAPI.clearMemory();
		}
	}
};

/**
 * Runs after the clearing task on the same thread and calls the listener only if one is set.
 */
private Runnable notifyInteractiveServiceMemoryClearedTask = new Runnable() {

	@Override
	public void run() {
		synchronized (mCacheCallbackLock) {
			if (mCacheResetCallback != null) {
				mCacheResetCallback.OnResetInteractiveServiceMemory();
			}
		}
	}

};

/*********************************************************************************************
 * Prototypes for NclUA Callbacks
 *********************************************************************************************/

public abstract int dtvAudio_RequestStartPeer(byte[] url, int urlLength, int reqID);
public abstract int dtvAudio_RequestStopPeer(int reqID);
public abstract int dtvAudio_RequestPausePeer(int reqID);
public abstract int dtvAudio_RequestAbortPeer(int reqID);
public abstract int dtvAudio_RequestResumePeer(int reqID);

public abstract int dtvVideo_RequestStartPeer(byte[] url, int urlLength, Rect rect, int reqID);
public abstract int dtvVideo_RequestStopPeer(int reqID);
public abstract int dtvVideo_RequestPausePeer(int reqID);
public abstract int dtvVideo_RequestResumePeer(int reqID);
public abstract int dtvVideo_RequestAbortPeer(int reqID);
/**
 * Called from VideoResizeManager on the main looper with a sequence number from resize_in_id.
 */
public abstract int dtvVideo_ChangeRectPeer(Rect rect, int reqID);
public abstract int dtvAV_RequestTuneSoundPeer(int reqID, int reqID2, int reqID3);

public abstract int dtvAV_SetzIndexPeer(int reqID , int reqID2);
public abstract int dtvAV_SetExplicitDurPeer(int reqID , int reqID2);

/**
 * Receives SI requests built by AccessSession in OnLuaEvent, together with the Lua event's
 * transactionId.
 */
public abstract int dtvLuaEvent_RequestSIInfoPeer (NCLDtvType.TLuaSIEventParam requestInfo, int in_transId);

private void resetNotificationFilter() {
	// UNKNOWN and -99 match no real report, so the next OnNotification always passes the change
	// check.
	last_notification_status = DownloadStatus.DS_DOWNLOAD_DATA_UNKNOWN;
	last_progress = -99;
}

/**
 * The previous report, stored by OnNotification on every call except -2 whether or not it was
 * forwarded.
 */
private int last_progress = -99;
private DownloadStatus last_notification_status = DownloadStatus.DS_DOWNLOAD_DATA_UNKNOWN;

@Override
public void OnNotification(int progress) {

	// Ignore -2
	if (progress == -2)
		return;

	// Figure out the download status
	DownloadStatus status;
	// -2 returned earlier without touching the stored state; any other negative value counts as
	// empty, 100 or more as completed, and 0 to 99 as buffering.
	if (progress < 0) status = DownloadStatus.DS_DOWNLOAD_DATA_EMPTY;
	else if (progress >= 100) status = DownloadStatus.DS_DOWNLOAD_DATA_COMPLETED;
	else status = DownloadStatus.DS_DOWNLOAD_DATA_BUFFERING;

	// Ignore this notification if nothing has changed (except for DS_DOWNLOAD_DATA_COMPLETED)
	if (status != last_notification_status
			|| status.equals(DownloadStatus.DS_DOWNLOAD_DATA_COMPLETED)
			|| ( status.equals(DownloadStatus.DS_DOWNLOAD_DATA_BUFFERING)
					&& last_progress != progress ) ) {

		// Reached on a status change, on every completed report, or when buffering progress
		// changes; for example 40 then 40 is sent once, 40 then 41 twice, two reports of 100
		// twice, and repeated empty reports once.
		if (LOGD()) Log.d(TAG, "Notifying status: " + status
				+ ((status.equals(DownloadStatus.DS_DOWNLOAD_DATA_BUFFERING)) ? "(" + progress + ")" : ""));

		// Passes the status value, a fixed total of 100, and the raw progress, which can be
		// negative or above 100.
		NotifyDownloadInfo(status.getValue(), 100, progress);

		if (status.equals(DownloadStatus.DS_DOWNLOAD_DATA_COMPLETED)) {
			// The application start is notified with window id 0.
			Types.GingaAppParams.APP_ORIENTATION orientation
			= mGingaAPI.getApplicationOrientation();
			// A null orientation, or any value other than portrait and landscape, gives
			// DOC_RES_UNDEFINED.
			int doc_res;

			if (orientation == null)
				doc_res = DOC_RES_UNDEFINED;
			else
				switch (orientation) {
				case PORTRAIT:
					doc_res = DOC_RES_PORTRAIT;
					break;
				case LANDSCAPE:
					doc_res = DOC_RES_LANDSCAPE;
					break;
				default:
					doc_res = DOC_RES_UNDEFINED;
					break;
				}
			
			if (LOGD()) Log.d(TAG, "calling dtvGingaPBM_NotifyApplicationStartPeer, orientation = " + orientation);
			dtvGingaPBM_NotifyApplicationStartPeer(0, 0, doc_res);

			if (LOGD()) Log.d(TAG, "calling NotifyDocumentDone");
			// The document-done notification always follows the start notification.
			NotifyDocumentDone();
		}
	}

	// Update last status
	last_notification_status = status;
	last_progress = progress;
}

/**
 * Values sent as the third argument of dtvGingaPBM_NotifyApplicationStartPeer.
 */
private static final int DOC_RES_UNDEFINED = 0;
private static final int DOC_RES_PORTRAIT = 11;
private static final int DOC_RES_LANDSCAPE = 12;

public abstract void dtvGingaPBM_NotifyApplicationStartPeer(int appID, int appId2, int parameter);
public abstract void dtvGingaPBM_NotifyApplicationStopPeer(int appID, int parameter);
public abstract void NotifyDownloadInfo(int status, int totalSize, int downloadedSize);
public abstract void NCL_AllMediaStop();

public abstract int dtvLuaEvent_SMSToPeer(byte[] number , int len_number, byte[] text, int len_text, int transid);
public abstract int dtvLuaEvent_SMSPortPeer(int port , int mode); // mode 0: register 1: unregister
public abstract void ShowTwoButtonPopupPeer(int command, String source);
public abstract void NotifyDocumentDone(); 
public abstract void ShowAuthPopupPeer(int command, String source, String user, String realm);
public abstract void PresentSelectionPeer(NCLDtvType.TAITPresent[] apps);


@Override
public GingaLayout OnGingaModeStart() {

	// 9/16 is the height per width of a 16:9 picture.
	final double tv_aspect_ratio = 9d/16d;
	Rect r = new Rect(mSurfaceRect);
	final int width = r.width();
	final int height = r.height();

	// Taller than 16:9 and taller than wide: the excess is cut from the bottom, e.g. 1080x1920
	// gives a bar of (int)1312.5 = 1312 and a 608-pixel-high area; between 16:9 and square nothing
	// changes; wider than 16:9: equal bars go on both sides, e.g. 2400x1080 gives (2400-1920)/2 =
	// 240 per side.
	if (height > width*tv_aspect_ratio) {
		if (height > width) {
			int black_bar_size = (int) (height - width*tv_aspect_ratio);
			r.bottom -= black_bar_size;
		}
	}else{
		int black_bar_size = (int) (width - height/tv_aspect_ratio) / 2;
		r.left += black_bar_size;
		r.right -= black_bar_size;
	}

	if (LOGD()) Log.d(TAG, "OnGingaModeStart: video Init" + " (" + r + ")");
	// A new manager replaces the static one for each mode start, and the initial video rectangle
	// passes through the same debounce as later resizes.
	videoResizeManager = new VideoResizeManager();
	videoResizeManager.requestResize(r);

	// The layout gets the full surface rectangle; only the video is confined to r.
	return new GingaLayout(this, mSurfaceRect);
}


@Override
public void OnGingaModeEnd() {
	if (LOGD()) Log.d(TAG, "OnGingaModeEnd");
	// Clears any scheduled rectangle, so a resize task already posted finds nothing to apply.
	videoResizeManager.cancelAnyPendingResize();
	videoResizeManager = null;

	// When Ginga terminates the app should be unloaded
	resetNotificationFilter();
	// Unloading lets the next reload request execution again.
	mAppLoaded = false;

	NCL_AllMediaStop();
	dtvGingaPBM_NotifyApplicationStopPeer(0, 0);

}

/**
 * Incremented for every rectangle handed to dtvVideo_ChangeRectPeer, starting at 0.
 */
private int resize_in_id = 0;
@Override
public void OnVideoResize(int X, int Y, int W, int H) {
	if (LOGD()) Log.d(TAG, "OnVideoResize" + "(" + X + ", " + Y + ", " + W + ", " + H + ")");
	if (videoResizeManager != null) {
		// Converts position and size to a Rect whose right edge is X+W and bottom edge is Y+H.
		videoResizeManager.requestResize(new Rect(X, Y, X+W, Y+H));
	} else {
		if (LOGW()) Log.w(TAG, "OnVideoResize not dispatched (videoResizeManager not ready)");
	}
}

private class VideoResizeManager {

	/**
	 * Milliseconds between the first request of a burst and the single resize that applies the
	 * latest rectangle.
	 */
	private static final int DEBOUNCE_TIME = 800;

	private Rect scheduled_resize;

	/**
	 * Bound to the main looper, so resizeTask runs on the UI thread; the handler object is also
	 * the lock for scheduled_resize.
	 */
	private Handler mUIHandler;

	public VideoResizeManager() {
		scheduled_resize = null;
		mUIHandler = new Handler(Looper.getMainLooper());
	}

	public void requestResize(Rect r) {
		
		synchronized (mUIHandler) {
			// Only the first request of a burst posts the task, and later ones just replace the
			// rectangle; for example three requests within 800 ms produce one call with the last
			// rectangle.
			if (scheduled_resize == null) {
				scheduled_resize = r;
				if (LOGD()) Log.d(TAG, "dtvVideo resize requested [subject to debounce]");
				mUIHandler.postDelayed(resizeTask, DEBOUNCE_TIME);
			} else {
				scheduled_resize = r;
			}
		}
	}

	public void cancelAnyPendingResize() {
		synchronized (mUIHandler) {
			// The posted task stays queued but finds nothing to apply.
			scheduled_resize = null;
		}
	}

	private Runnable resizeTask = new Runnable() {
		@Override
		public void run() {
			synchronized (mUIHandler) {
				if (scheduled_resize != null) {
					if (LOGD()) Log.d(TAG, "dtvVideo_ChangeRectPeer: " + scheduled_resize);
					// Clearing after the call lets the next request open a new debounce window.
					dtvVideo_ChangeRectPeer(scheduled_resize, resize_in_id++);
					scheduled_resize = null;
				}
			}
		}
	};
}

/************************************************************************************
 *  Drawing management
 ************************************************************************************/

private Object mRenderLock = new Object();
private Paint mRenderPaint;
/**
 * Latest frame and its transform, set together by OnFrameReady and read together by onDraw under
 * mRenderLock.
 */
private Bitmap mRenderBitmap = null;
private Matrix mRenderMatrix = null;


@Override
protected void onDraw(Canvas canvas) {

	// The lock makes the bitmap and the matrix come from the same OnFrameReady call; nothing is
	// drawn until the first frame arrives.
	synchronized (mRenderLock) {
		if (mRenderBitmap != null)
			canvas.drawBitmap(mRenderBitmap, mRenderMatrix, mRenderPaint);

		super.onDraw(canvas);
	}

}
@Override
public void OnFrameReady(Bitmap b, Matrix m) {

	synchronized (mRenderLock) {

		// Only the references are stored, so the engine's bitmap is drawn as it stands at the next
		// onDraw.
		mRenderBitmap = b;
		mRenderMatrix = m;

		// postInvalidate can be called from any thread and schedules onDraw on the UI thread.
		postInvalidate();

	}

}

@Override
public void OnLuaEvent(Table event) {
	
	// Only events named si are handled; a missing name gives null and is ignored like any other
	// name.
	String name = (String) event.get("name");
	
	if ("si".equals(name)) {
		
		NCLDtvType.TLuaSIEventParam param
		 = session.newSIRequest(event); 
	
		if (param != null) {

			// transactionId is read only once a parameter object has been built.
			int transactionId = (Integer) event
					.get("transactionId");
			dtvLuaEvent_RequestSIInfoPeer(param, transactionId);

		} else {

			if (LOGE())
				Log.e(TAG, "Could not generate parameter object for SI event");

		}

	}
}
/********************************************************************************************
 *	Filtering
 ********************************************************************************************/


@Override
public void OnSectionFilterRequest(Short[] pids) {
	if (LOGD()) Log.d(TAG, "OnSectionFilterRequest(" + pids + ")");
	synchronized (sf_pid_list) {
		// Update sf_pid_list
		sf_pid_list.clear();
		// The old set is always cleared first, so a null array stops all forwarding; each Short is
		// masked with 0xFFFF so a negative value becomes its unsigned 16-bit number, matching the
		// non-negative PIDs computed from frames.
		if (pids != null)
			for (int i = 0; i < pids.length; i++)
				sf_pid_list.add(pids[i] & 0xFFFF);

		if (LOGD() && !sf_pid_list.isEmpty()) {
			StringBuilder str = new StringBuilder("New PID's list:");
            // Prints each PID as four hex digits.
            for (Integer pid : sf_pid_list) str.append(String.format(" %04x", pid));
            Log.d(TAG, str.toString());
		}
	}
}

/********************************************************************************************
 *	Events from View
 ********************************************************************************************/
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Override
public void setVisibility(int visibility) {


	// Only a change to GONE sends the escape release, and only while the engine is set.
	super.setVisibility(visibility);
	if (visibility == View.GONE && mGingaAPI != null) {
		// The running app is stopped once this view is set to GONE by sending it
		// a KEYCODE_ESCAPE release.

		mGingaAPI.KeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
	}
}

/********************************************************************************************
 *	Ginga API Callback
 ********************************************************************************************/

private List<LuaSMSMessage> messageList = new ArrayList<LuaSMSMessage>();	
/**
 * ConnectionQueue holds TCP requests awaiting the user's popup answer, oldest first, for
 * Reply_Popup.
 */
private ConcurrentLinkedQueue<LuaSMSMessage> SMSqueue = new ConcurrentLinkedQueue<LuaSMSMessage>();
private ConcurrentLinkedQueue<LuaTCPConnection> ConnectionQueue = new ConcurrentLinkedQueue<LuaTCPConnection>();
private final boolean allow_row_send = false;


/**
 * Next SMS id, which is also the index of that message's entry in messageList.
 */
private int sms_id = 0;
@Override
public void OnSendSMS(String to, String body, String id) {
	// With SMSqueue empty the message is sent straight away, otherwise it is only queued; either
	// way exactly one entry is appended to messageList under the current sms_id, which is then
	// incremented.
	if (SMSqueue.isEmpty())
	{
		messageList.add(new LuaSMSMessage(to,body,id,sms_id));

		if (LOGD()) Log.d(TAG, "dtvLuaEvent_SMSToPeer " + to + " " + body + " " + id);
		// Encoded with the platform default charset; the lengths passed are byte counts, not
		// character counts.
		byte[] toBytes = to.getBytes(), bodyBytes = body.getBytes();
		dtvLuaEvent_SMSToPeer(toBytes,toBytes.length,bodyBytes,bodyBytes.length, sms_id++);
	}
	else
	{
		SMSqueue.add(new LuaSMSMessage(to,body,id,sms_id));
		messageList.add(new LuaSMSMessage(to,body,id,sms_id++));
	}
}

@Override
public void OnConnectTCP(String host, String port, String timeout) {
	// Queued before the popup is shown, so Reply_Popup finds it when the answer comes.
	ConnectionQueue.add(new LuaTCPConnection(host, port, timeout));
	if (LOGD()) Log.d(TAG, "ShowTwoButtonPopupPeer SLIM_BRCOMMAND_QUERY_LUA_CONNECT_DIALOG");
	// 43: SLIM_BRCOMMAND_QUERY_LUA_CONNECT_DIALOG
	ShowTwoButtonPopupPeer(43, "Lua TCP");
}

@Override
public void OnSMSRegisterPort(int port, boolean enabled) {
	// Mode 0 registers the port and mode 1 unregisters it.
	if (enabled)
	{
		if (LOGD()) Log.d(TAG, "dtvLuaEvent_SMSPortPeer register " + port);
		dtvLuaEvent_SMSPortPeer(port, 0);
	}
	else
	{
		if (LOGD()) Log.d(TAG, "dtvLuaEvent_SMSPortPeer unregister " + port);
		dtvLuaEvent_SMSPortPeer(port, 1);
	}
}
/********************************************************************************************
 *	Threading
 ********************************************************************************************/
private ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();

/**
 * Creates mHandler on its own looper; startHandler spins until this assignment is visible.
 */
private class HandlingThread extends Thread {
	@Override
	public void run() {
		Looper.prepare();

		// The Handler is created after Looper.prepare so that it binds to this thread's looper.
		mHandler = new Handler();

		Looper.loop();
		// Reached only after stopHandler quits the looper.
		if (LOGD()) Log.d(TAG, "Handling Thread terminating.");
	}
}

}
