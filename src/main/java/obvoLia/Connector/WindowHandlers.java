/*
 * Decodes window requests from an IPC session. WindowHandler reads the target window first, then
 * its subclasses either reply with the window size or render a surface with a list of damaged
 * rectangles. WindowNew supplies the graphic manager itself as the new object through
 * GraphicManagerHandler.
 */
package obvoLia.Connector;

import android.graphics.Rect;

import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.GraphicManager.Size;

import java.util.List;

public class WindowHandlers {
    private static final String TAG = "ConnectorWindowHandlers";
    /**
     * With level 3, the test 3 >= 4 is false, so LOGV is false.
     */
    private static final int LOG_LEVEL = 3;
    private static final boolean LOGV = LOG_LEVEL >= 4;

    public abstract static class WindowHandler extends AbstractHandler {
        @Override
        public void handle (IPCSession proto) throws Exception {
            // The window reference must come first in every request handled by a subclass.
            IGraphicManagerCC.IWindow window = proto.read(IPCSession.WINDOW);
            handle(window, proto);
        }

        public abstract void handle (IGraphicManagerCC.IWindow window, IPCSession proto) throws Exception;
    }

    public static class WindowGetSizeImpl extends WindowHandler {
        @Override
        public void handle (IGraphicManagerCC.IWindow window, IPCSession proto) throws Exception {
            // This calls window.getSize rather than a getSizeImpl method and replies with that
            // size.
            Size size = window.getSize();
            proto.write(IPCSession.SIZE, size);
        }
    }

    public static class WindowRenderLayer extends WindowHandler{
        @Override
        public void handle (IGraphicManagerCC.IWindow window, IPCSession proto) throws Exception {
            IGraphicManagerCC.ISurface surface = proto.read(IPCSession.SURFACE);
            // The damage list follows the surface, so the wire order is surface then rectangle
            // list.
            List<Rect> damage = proto.readList(IPCSession.RECT);
            window.renderLayer(surface, damage);
        }
    }

    public static class WindowNew extends GraphicManagerHandler {
        public WindowNew(IGraphicManagerCC manager) {
            super(manager);
        }

        // The graphic manager itself serves as the window object.
        @Override
        protected Object newGraphic (IGraphicManagerCC manager, IPCSession proto) {
            // This method reads nothing from proto.
            return manager;
        }
    }
}
