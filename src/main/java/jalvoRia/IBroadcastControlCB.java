/*
 * Callbacks from broadcast control that ask for section filters on a set of PIDs and deliver Lua
 * event tables.
 */
package jalvoRia;

import obvoLia.lua.Table;

public interface IBroadcastControlCB {
	
	void OnSectionFilterRequest(Short[] pids);
	void OnLuaEvent(Table event);
	
}
