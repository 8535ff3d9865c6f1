/*
 * Serves the GIF viewer opcodes. GifViewerNew reads an id and a surface from the session, asks the
 * media manager for a viewer, and stores it under that id. Every other handler extends
 * GifViewerHandler, which reads the viewer back from the session before running its operation. A
 * viewer must therefore be created before any load, stop, draw, freeze or duration request names
 * it. Each call is logged at verbose level while LOGV is true.
 */
package obvoLia.Connector;

import android.util.Log;

import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.MediaControl.IMediaControlCC;

public class GifViewerHandlers {

	private static final String TAG = "GifViewerHandlers";
	private static final int LOG_LEVEL = Log.VERBOSE;
	/**
	 * A compile-time constant; when false, the if (LOGV) guards skip every verbose log call along
	 * with its string building.
	 */
	private static final boolean LOGV = true;
	
	/**
	 * Template for the per-viewer handlers: the viewer is read before any operation arguments, so
	 * in the session stream it precedes them.
	 */
	private static abstract class GifViewerHandler extends AbstractHandler {

		@Override
		public void handle(IPCSession session) throws Exception {
			IMediaControlCC.IGifViewer gifViewer = session.read(IPCSession.GIF_VIEWER);
			this.handle(gifViewer, session);
		}

		public abstract void handle(IMediaControlCC.IGifViewer gifViewer, IPCSession session) throws Exception;
		
	}

    /**
     * Extends AbstractHandler directly because no viewer exists yet; the read order is the id
     * first, then the surface.
     */
    public static class GifViewerNew extends AbstractHandler {

        private final IMediaControlCC manager;
        
        public GifViewerNew(IMediaControlCC manager) {
                this.manager = manager;
        }
        
        @Override
        public void handle(IPCSession session) throws Exception {
                int id = session.readInt();
                
                IGraphicManagerCC.ISurface surface = session.read(IPCSession.SURFACE);
                
                IMediaControlCC.IGifViewer gifViewer = manager.newGifViewer(surface);
                
                IPCSession.setObject(id, gifViewer);
        
                if (LOGV) Log.v(TAG, "GifViewerNew(" + surface + ") -> " +
                                gifViewer);
        }
}
	
    /**
     * Reads the file path after the viewer and replies with the boolean that load() returns.
     */
    public static class GifViewerLoad extends GifViewerHandler {

        @Override
        public void handle(IMediaControlCC.IGifViewer gifViewer, IPCSession session)
                        throws Exception {
                String file = session.read(IPCSession.STRING);
                
                boolean ret = gifViewer.load(file);
                
                session.write(IPCSession.BOOLEAN, ret);
                
                if (LOGV) Log.v(TAG, "GifViewerLoad(" + file + ") -> " +
                                ret);
        }       

    }
	
    public static class GifViewerStop extends GifViewerHandler {

        @Override
        public void handle(IMediaControlCC.IGifViewer gifViewer, IPCSession session)
                        throws Exception {
                gifViewer.stop();
                
                if (LOGV) Log.v(TAG, "GifViewerStop()");
        }

    }
	
    /**
     * Reads nothing beyond the viewer and sends draw()'s int back unchanged, after logging it.
     */
    public static class GifViewerDraw extends GifViewerHandler {

            @Override
            public void handle(IMediaControlCC.IGifViewer gifViewer, IPCSession session)
                            throws Exception {
                    int ret = gifViewer.draw();
                    
                    if (LOGV) Log.v(TAG, "GifViewerDraw() -> " + ret);

                    session.writeInt(ret);
            }

    }
	
    /**
     * Reads a single boolean and writes no reply.
     */
    public static class GifViewerFreeze extends GifViewerHandler {

            @Override
            public void handle(IMediaControlCC.IGifViewer gifViewer, IPCSession session)
                            throws Exception {
                    boolean freeze = session.read(IPCSession.BOOLEAN);

                    gifViewer.setFreeze(freeze);

                    if (LOGV) Log.v(TAG, "GifViewerFreeze: " + freeze);
            }

    }
	
    /**
     * Reads nothing beyond the viewer and replies with getDuration() as an int.
     */
    public static class GifViewerDuration extends GifViewerHandler {

            @Override
            public void handle(IMediaControlCC.IGifViewer gifViewer, IPCSession session)
                            throws Exception {
                    int ret = gifViewer.getDuration();

                    if (LOGV) Log.v(TAG, "GifViewerDuration() -> " + ret);
                    
                    session.writeInt(ret);
            }

    }
	
}
