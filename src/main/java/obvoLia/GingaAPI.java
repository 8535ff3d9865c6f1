/*
 * GingaAPI is a process-wide singleton facade that forwards each call to a middleware manager
 * built in initialize. Calls go to one of three parts fetched from that manager: the application
 * manager (keys, execute and abort requests, orientation), the broadcast control (program
 * selection, section data, memory clearing) or the presentation engine (SMS and TCP
 * notifications). initialize must run first, since every forwarding method except
 * applicationAbortRequest dereferences mMM without a null check.
 */
package obvoLia;

import android.content.Context;
import android.view.KeyEvent;

import obvoLia.BroadcastControl.Types;
import obvoLia.MiddlewareManager.IMiddlewareManagerCC;
import obvoLia.MiddlewareManager.MiddlewareManager;

import jalvoRia.IApplicationManager;
import jalvoRia.IGingaAPI;
import jalvoRia.IGingaHandlers;

/**
 * Implementation of GingaAPI
 *
 */
public class GingaAPI implements IGingaAPI {
	protected static final String TAG = "GingaAPI";
	
	// Singleton
	protected static IGingaAPI mInstance = null;		
	/**
	 * Null until initialize runs; every later call is routed through it.
	 */
	protected IMiddlewareManagerCC mMM = null;		
	
	/**
	 * Construtor
	 *
	 */
	private GingaAPI() {
	}
	
	/**
	 * Implementation of Singleton
	 * @return IGingaAPI instance 
	 */
	public static IGingaAPI getInstance() {
		// After terminate clears mInstance, the next call builds a fresh object whose mMM is null
		// until initialize runs again.
		if (mInstance == null)
			mInstance = new GingaAPI();
		return mInstance;
	}	
	

	/**
	 * @see IGingaAPI#initialize(Context, IGingaHandlers)
	 */
	@Override
	public void initialize(Context context, IGingaHandlers handler) {
		// Each call builds a new manager and replaces any earlier one.
		mMM = new MiddlewareManager(context, handler);	
		mMM.initializeMiddleware();
	}

	/**
	 * @see IGingaAPI#terminate()
	 */
	@Override
	public void terminate() {
		mMM.terminateMiddleware();
		// Only the singleton reference is cleared; code still holding this object keeps reaching
		// the terminated manager.
		mInstance = null;
	}

	/**
	 * @see IGingaAPI#KeyEvent(KeyEvent)
	 */
	@Override
	public boolean KeyEvent(KeyEvent event) {
		// The boolean comes straight from the application manager.
		return mMM.getAppManagerInstance().KeyEvent(event);
	}

	/**
	 * @see IGingaAPI#applicationExecuteRequest()
	 */
	@Override
	public void applicationExecuteRequest() {
		mMM.getAppManagerInstance().applicationExecuteRequest();
	}

	/**
	 * @see IGingaAPI#applicationAbortRequest()
	 */
	@Override
	public void applicationAbortRequest() {
		// Unlike the other forwarding methods, this does nothing when called before initialize or
		// when no application manager exists.
		if(mMM != null){
			IApplicationManager appManager = mMM.getAppManagerInstance();
			if(appManager != null){
				appManager.applicationAbortRequest();
			}
		}
	}

	/**
	 * @see IGingaAPI#prestoredAppExecuteRequest()
	 */
	@Override
	public void prestoredAppExecuteRequest() {
		mMM.getAppManagerInstance().prestoredAppExecuteRequest();
	}

	/**
	 * @see IGingaAPI#getApplicationOrientation()
	 */
	@Override
	public Types.GingaAppParams.APP_ORIENTATION getApplicationOrientation() {
		return mMM.getAppManagerInstance().getApplicationOrientation();
	}

	/**
	 * @see IGingaAPI#onDemuxProgramSelected(short)
	 */
	@Override
	public void onDemuxProgramSelected(short program_number) {
		mMM.getBroadcastControlInstance().onDemuxProgramSelected(program_number);
	}

	
	/**
	 * @see IGingaAPI#OnSectionFilterData(byte[])
	 */
	@Override
	public void OnSectionFilterData(final byte[] data) {
		// The array reference is handed on unchanged.
		mMM.getBroadcastControlInstance().OnSectionFilterData(data);
	}
	
	/**
	 * @see IGingaAPI#notifySentSMS(String, String, String)
	 */
	@Override
	public void notifySentSMS(String to, String error, String id) {
		mMM.getPresentationEngine().notifySentSMS(to, error, id);
	}

	/**
	 * @see IGingaAPI#notifySMSReceived(String, String, int)
	 */
	@Override
	public void notifySMSReceived(String phonenum, String body, int port) {
		mMM.getPresentationEngine().notifySMSReceived(phonenum, body, port);
	}

	/**
	 * @see IGingaAPI#notifyTCPConnection(String, String, String, boolean)
	 */
	@Override
	public void notifyTCPConnection(String host, String port, String timeout, boolean status) {
		mMM.getPresentationEngine().notifyTCPConnection(host, port, timeout, status);
	}
	
	/**
	 * @see IGingaAPI#clearMemory()
	 */
	@Override
	public void clearMemory() {
		mMM.getBroadcastControlInstance().clearMemory();
	}

}
