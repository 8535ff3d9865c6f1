/*
 * Canvas IPC handlers: one hands back the graphic manager as the new canvas object, the other
 * reads the session's window and writes its size back.
 */
package obvoLia.Connector;

import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.GraphicManager.Size;

public class CanvasHandlers {

    private static final String TAG = "ConnectorCanvasHandlers";

    /** DEBUG VARIABLE */
    private static final int LOG_LEVEL = 3;
    private static final boolean LOGV = false;

    public static class CanvasNew extends GraphicManagerHandler {

        public CanvasNew(IGraphicManagerCC graphicManager) {
            super(graphicManager);
        }

        @Override
        protected Object newGraphic(IGraphicManagerCC gm, IPCSession session) {
            // Returns the graphic manager itself as the canvas object instead of building a new
            // one.
            return gm;
        }
    }

    public static class CanvasGetSizeImpl extends AbstractHandler {
        @Override
        public void handle(IPCSession session) throws Exception {
            Size value = session.read(IPCSession.WINDOW).getSize();
            session.write(IPCSession.SIZE, value);
        }
    }
}
