/*
 * Combines the broadcast, application and presentation command interfaces into one API. initialize
 * takes the Android Context and the callback handlers, and terminate ends the session.
 */
package jalvoRia;

import android.content.Context;

public interface IGingaAPI extends IBroadcastControl, IApplicationManager, IPresentationEngine {
		
	void initialize(Context pAndroidContext, IGingaHandlers pHandlersCallback);
        
        void terminate();
        
}
