/*
 * Extends IMiddlewareManager with accessors that let submodules reach the Android context, the
 * presentation engine, the application manager, broadcast control and the media control callbacks.
 */
package obvoLia.MiddlewareManager;

import android.content.Context;

import obvoLia.ApplicationManager.IApplicationManagerCC;
import obvoLia.BroadcastControl.IBroadcastControlCC;
import obvoLia.PresentationEngineAPI.IPresentationEngineCC;

import jalvoRia.IMediaControlCB;
import jalvoRia.IMiddlewareManager;

public interface IMiddlewareManagerCC extends IMiddlewareManager {

	public Context getContext();
	public IPresentationEngineCC getPresentationEngine();
	public IApplicationManagerCC getAppManagerInstance();
	public IBroadcastControlCC getBroadcastControlInstance();
	public IMediaControlCB getMediaControlHandlers();
}
