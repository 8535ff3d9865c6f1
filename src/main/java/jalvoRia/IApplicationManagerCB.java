/*
 * Callbacks out of the application manager: numeric notifications, the start of Ginga mode (which
 * supplies the GingaLayout to draw in), its end, and finished frames with their transform.
 */
package jalvoRia;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public interface IApplicationManagerCB {
	
	void OnNotification(int event);
	GingaLayout OnGingaModeStart();
	void OnGingaModeEnd();
    void OnFrameReady(Bitmap bitmap, Matrix transform);

}
