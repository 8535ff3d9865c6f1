package obvoLia.Connector;

import android.view.KeyEvent;

/**
 * Receives key and pointer input and controls the lifetime of the IPC server.
 */
public interface IConnector {

	public void sendKeyEvent(KeyEvent keyEvent);

	public void sendPointerEvent(int x, int y, int action);

	public void stop();

	/**
	 * Gets the port used to connect to this IPC server.
	 * @return The port where this IConnector process requests.
	 */
	public String getPort();

}
