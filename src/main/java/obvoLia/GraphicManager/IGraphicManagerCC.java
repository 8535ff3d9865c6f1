/*
 * Declares the contract for a graphics backend. A canvas creates surfaces from a media id, a rect
 * or a bitmap, and gives access to a window. The window locks a layer to hand out a root surface,
 * renders that surface in full or over a list of regions, and unlocks it. Surfaces provide
 * clipping, colour, opacity, fonts, drawing primitives, blitting, scaling and rotation. Each
 * surface is also a child render callback, so surfaces can be nested through ChildRenderInfo. An
 * implementation is initialized from a SurfaceView or from ARUIServerAPI callbacks, and it reports
 * a scale.
 */
package obvoLia.GraphicManager;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceView;

import com.lge.ARUIServer.ARUIServerAPI;

import java.util.List;

public interface IGraphicManagerCC extends IGraphicManager {
	
	/**
	 * Receives a rect in absolute coordinates; because ISurface extends this interface, any
	 * surface can be registered as a child of another.
	 */
	static public interface IChildRenderCallback  {
        public void onRender(Rect absolute_region);
	}
	
	static public interface IWindow {
		public ISurface lockLayer(ICanvas canvas);
		public void     renderLayer(ISurface rootSurface);
		public void     renderLayer(ISurface rootSurface, List<Rect> region);
		public void     unlockLayer(ISurface rootSurface);
		public Size     getSize();
	}
	
	static public interface ISurface extends IChildRenderCallback {
		public Bitmap getBitmap();
		public Size    getSizeImpl();
		public Rect    getClip();		
		public void    setClipImpl(Rect r);
		/**
		 * Takes a ChildRenderInfo, which pairs a child's render callback with its position rect.
		 */
		public void    registerChildRenderInfo (ChildRenderInfo cr_info);
		public boolean applyFont(Font font);
		public int     fontAscent();
		public int     fontDescent();
		public boolean setOpacity(int i);
		public int     getOpacity();
		public void    setColorImpl(int c);
		public int     getColorImpl();
		public void    drawLineImpl(int x1, int y1, int x2, int y2);
		public void    drawRectImpl(Rect region, boolean fill);
		public void    drawRoundRectImpl(Rect region, int arcw, int arch, boolean fill);
		public void    drawEllipseImpl(Point center, int rayx, int rayy, int startA, int endA, boolean fill);
		public void    drawPolygonImpl(List<Point> pointList, boolean closed, boolean fill);
		public void    drawTextImpl(Point pos, String text);
		public void    drawTextImpl(Rect r, String text, int off_x, int off_y, int align);
		public Size    measureTextImpl(String text);
		public int     getPixelColorImpl (Point point);
		public void    setPixelColorImpl (Point point, int c);
		public int     getPixel (Point point);
		public void    clearImpl(Rect region);
		public void    blitImpl(Point dst, ISurface src, Rect src_region);
		public void    blitImpl(List<Point> dst, List<ISurface> src, List<Rect> src_region);
		public void    scaleImpl(Rect dst, ISurface src, Rect src_region, boolean flipw, boolean fliph);
		public void    rotateImpl(int degrees, ISurface dst);
		public void    resizeImpl(Size size, boolean scale_content);
		public boolean saveAsImage(String file);
		public void    setCompositionModeImpl(String composition_mode);
	}

	static public interface ICanvas {
		public ISurface newSurface(String media_id);
		public ISurface newSurface(Rect rect);
		public ISurface newSurface(Bitmap image);
		public IWindow  getWindow();
	}
	
    /**
     * There are two initialization paths: one takes an Android SurfaceView and the other takes
     * ARUIServerAPI callbacks. Both take the surface rect.
     */
    public void initializeSurface(SurfaceView sv, Rect surface_rect);
    public void initializeRenderer(ARUIServerAPI.ICallbacks ws_callback, Rect surface_rect);

    public ICanvas getCanvas();
    /**
     * InputManager divides touch coordinates by this value and ignores touches while it is 0.
     */
    public double getScale();
    
    /**
     * The fields are package-private, so only classes in obvoLia.GraphicManager can read a child's
     * callback and position.
     */
    static class ChildRenderInfo {
    	IChildRenderCallback callback;
    	Rect                 pos;
    	public ChildRenderInfo (IChildRenderCallback callback, Rect child_position) {
    		this.callback  = callback;
    		this.pos = child_position;
    	}
    }
}
