package obvoLia.BroadcastControl;

import obvoLia.PresentationEngineAPI.LuaTable;

import jalvoRia.IBroadcastControl;
import jalvoRia.IBroadcastControlCB;

/**
 * CC-mode broadcast control. ApplicationManager calls extractAppFS and then exportEnvVars before
 * posting the document start. It reads getGingaAppParams for the initial class and the resolution.
 */
public interface IBroadcastControlCC extends IBroadcastControl {
	/**
	 * Set IBroadcastControlCB instance to notify CC-specific events to 
	 * the upper layer.
	 * 
	 * @param CtlHandlers Call-back handlers.
	 */
	public void setBroadcastControlCB(IBroadcastControlCB CtlHandlers);

	/**
	 * Notify the BCI that there's a middleware in the HW and it's ready
	 * to respond to other middleware-related requests.
	 */
	public void notifyMiddlewarePresence();

	/**
	 * Terminate decoders,feeders etc.
	 */
	public void terminate();

	/**
	 * Obtain application parameters.
	 * 
	 * @return Types.GingaAppParams -- application parameters
	 */
	public Types.GingaAppParams getGingaAppParams();

	/**
     * Extract application files to dedicated directory.
     * 
     * @return whether operation succeeds.
     */
	public boolean extractAppFS();

	/**
	 * Export environment variables for the application.
	 * 
	 * @return success of operation
	 */
	public boolean exportEnvVars();

	/**
	 * Sets the fake download "feature"
	 * @param enabled enabled or disabled
	 */
	public void setFakeDownload(boolean enabled);

	/**
	 * Hand SI events to BroadCastControl.
	 * @param event Event in LuaTable form
	 */
	public void notifyLuaEvent(LuaTable event);

}
