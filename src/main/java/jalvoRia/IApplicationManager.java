/*
 * Commands into the application manager: start or abort an application, run a prestored one, query
 * its orientation, and pass key events, which returns a boolean.
 */
package jalvoRia;

import android.view.KeyEvent;

import obvoLia.BroadcastControl.Types;

public interface IApplicationManager {	
    
	void applicationExecuteRequest();
    void applicationAbortRequest();
    void prestoredAppExecuteRequest();
    Types.GingaAppParams.APP_ORIENTATION getApplicationOrientation();
    boolean KeyEvent(KeyEvent evt);	
    
}
