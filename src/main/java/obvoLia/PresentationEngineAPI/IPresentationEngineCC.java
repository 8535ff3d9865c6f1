/*
 * Declares controls for a presentation engine: starting and stopping documents, termination,
 * passing Lua event tables and setting environment variables.
 */
package obvoLia.PresentationEngineAPI;

import jalvoRia.IPresentationEngine;

public interface IPresentationEngineCC extends IPresentationEngine{

	public void startDocument(String initialClass, String docParameter);
	public void stopDocument();
	
	public boolean isTerminated();
	
	public void notifyLuaEvent(LuaTable event);
	
	public void terminate();
	public void setEnvVars(LuaTable envVars);
}
