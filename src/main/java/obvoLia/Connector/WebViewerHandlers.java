/*
 * Decodes web viewer requests from an IPC session. Draw, load and stop go through
 * WebViewerHandler, which reads the target viewer first. WebViewerNew instead builds a viewer on a
 * surface taken from the session and registers it under a caller-supplied id. Of these handlers,
 * load is the only one that writes a reply.
 */
package obvoLia.Connector;

import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.MediaControl.IMediaControlCC;

public class WebViewerHandlers {
    private static final String TAG = "WebViewerHandlers";
    /**
     * With level 3, the test 3 >= 4 is false, so LOGV is false.
     */
    private static final int LOG_LEVEL = 3;
    private static final boolean LOGV = LOG_LEVEL >= 4;

    // Reads the target web viewer from the session, then lets the subclass handle the rest of the request.
    private abstract static class WebViewerHandler extends AbstractHandler {
        @Override
        public void handle(IPCSession proto) throws Exception {
            // The viewer reference must be the first value in each request for these subclasses.
            IMediaControlCC.IWebViewer webViewer = proto.read(IPCSession.WEB_VIEWER);
            handle(webViewer, proto);
        }

        public abstract void handle(IMediaControlCC.IWebViewer webViewer, IPCSession proto) throws Exception;
    }

    public static class WebViewerDraw extends WebViewerHandler {
        @Override
        public void handle (IMediaControlCC.IWebViewer webViewer, IPCSession proto) throws Exception {
            // This reads nothing beyond the viewer and writes no reply.
            webViewer.draw();
        }
    }

    public static class WebViewerLoad extends WebViewerHandler {
        @Override
        public void handle (IMediaControlCC.IWebViewer webViewer, IPCSession proto) throws Exception {
            String url = proto.read(IPCSession.STRING);
            boolean returnValue = webViewer.load(url);
            proto.write(IPCSession.BOOLEAN, returnValue);
        }
    }

    public static class WebViewerStop extends WebViewerHandler {
        @Override
        public void handle (IMediaControlCC.IWebViewer webViewer, IPCSession proto) throws Exception {
            webViewer.stop();
        }
    }

    public static class WebViewerNew extends AbstractHandler {
        /**
         * This is the media control that creates every viewer this handler registers.
         */
        private final IMediaControlCC manager;

        public WebViewerNew(IMediaControlCC manager) {
            this.manager = manager;
        }

        @Override
        public void handle (IPCSession proto) throws Exception {
            // The id is read before the surface, so the wire order is int then surface.
            int id = proto.readInt();
            IGraphicManagerCC.ISurface surface = proto.read(IPCSession.SURFACE);
            IMediaControlCC.IWebViewer webViewer = manager.newWebViewer(surface);
            // The viewer is stored under the given id and no reply is written.
            IPCSession.setObject(id, webViewer);
        }
    }
}
