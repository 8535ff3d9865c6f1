/*
 * Gathers the four callback interfaces into one type, so a single object can be passed to
 * IGingaAPI.initialize.
 */
package jalvoRia;

public interface IGingaHandlers extends IBroadcastControlCB, IMediaControlCB, IApplicationManagerCB, IPresentationEngineCB {
	
}
