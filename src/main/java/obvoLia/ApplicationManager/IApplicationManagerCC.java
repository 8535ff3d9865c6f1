package obvoLia.ApplicationManager;

import jalvoRia.IApplicationManager;
import jalvoRia.IApplicationManagerCB;

/**
 * CC-mode extension of the porting-layer interface. The middleware calls notifyFS and
 * notifyDocumentEnd, and the results reach the TV application through the IApplicationManagerCB
 * set here.
 */
public interface IApplicationManagerCC extends IApplicationManager {
	
	/**
	 * Sets the IApplicationManagerCB instance whose call-back methods will be 
	 * invoked by the Application Manager Interface to communicate asynchronous
	 * events in CC mode.
	 * 
	 * @param cbHandlers The IApplicationManagerCB instance.
	 */
	public void setApplicationManagerCB(IApplicationManagerCB cbHandlers);	

	/**
	 * Notifies the Application Manager Interface about the state of the
	 * application download: a negative result means that no usable
	 * application is available, a number below 100 gives the percentage
	 * of the application downloaded and 100 means that the application
	 * is complete and can be executed.
	 * 
	 * @param progress Download state
	 */
	public void notifyFS(int progress);

	/**
	 * Tells the Application Manager Interface that an NCL document
	 * has finished its execution.
	 * 
	 * @param detail in case of abnormal termination, this string
	 * gives details of the cause
	 */
	public void notifyDocumentEnd(String detail);
}
