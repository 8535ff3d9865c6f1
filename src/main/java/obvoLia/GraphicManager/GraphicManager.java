/*
 * Draws a retained 2D UI into Android bitmaps, using logical coordinates in which the shorter
 * screen side is 240 units, and converts them to pixels with one prescale factor. A caller first
 * runs initializeSurface or initializeRenderer. Either one builds a window and a canvas and wakes
 * any thread blocked in getCanvas. Surfaces made by the canvas draw shapes, text and images into
 * their own bitmaps, blit into one another and record where each child lands. renderLayer copies
 * the window's layer into a full-screen composite that a posted runnable later presents to the
 * SurfaceHolder or the renderer callback. Logical rectangles include their right and bottom edges,
 * and correctGRect converts them before Android calls.
 */
package obvoLia.GraphicManager;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lge.ARUIServer.ARUIServer;
import com.lge.ARUIServer.ARUIServerAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GraphicManager implements IGraphicManagerCC
{
	static final String TAG = "GraphicManager";
	static final int LOG_LEVEL = 3;
	static final boolean LOGE = true;
	static final boolean LOGW = true;
	static final boolean LOGD = true;
	static final boolean LOGV = false;

	static final boolean USE_PRESCALE = true;
	static final boolean USE_FILTER_BITMAP = true;
	static final boolean USE_ANTIALIAS = true;
	static final boolean USE_DITHER = false;
	/**
	 * Delay in milliseconds passed to postDelayed when a present is scheduled. Zero still defers
	 * the present to the handler's looper, so several renderLayer calls made in one pass are
	 * merged into a single present.
	 */
	static int RENDER_DELAY = 0;
	/**
	 * Shared immutable modes: SRC replaces destination pixels including alpha, SRC_OVER composites
	 * over them, and CLEAR erases them.
	 */
	static final PorterDuffXfermode DUFF_XFERMODE_SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	static final PorterDuffXfermode DUFF_XFERMODE_SRC_OVER = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	static final PorterDuffXfermode DUFF_XFERMODE_CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private boolean mIsPortrait;
	/**
	 * Pixels per logical unit, set by initLocalParameters; every scale and rescale helper
	 * multiplies or divides by it.
	 */
	private float mPrescale;
	/**
	 * Factor applied only when the composite is presented; initLocalParameters fixes it at 1.0.
	 */
	private float mPostscale;

	/**
	 * Null until an initialize method runs; it is read and written under this object's monitor so
	 * getCanvas can wait on it.
	 */
	private IGraphicManagerCC.ICanvas mCanvas;

	/**
	 * Receives finished frames only in renderer mode; it is null in surface mode.
	 */
	private ARUIServerAPI.ICallbacks mRenderer;

	/**
	 * Holds the full-screen composite bitmap, the rectangle of it still waiting to be presented,
	 * and one reusable layer surface. dirtyRect is the same object the runnable reads, and both
	 * sides change it only while holding the mainBitmap lock.
	 */
	private class WindowImpl implements IGraphicManagerCC.IWindow
	{
		private final SurfaceHolder surfaceHolder;

		private final Handler handler;
		private final Runnable runnable;
		private final Bitmap mainBitmap;
		private final Rect dirtyRect;
		private final Paint paint;
		private IGraphicManagerCC.ISurface layer;
		private final Size size;

		/**
		 * width and height are pixels. With a null holder the window works in renderer mode, and
		 * frames go to mRenderer instead of a surface.
		 */
		public WindowImpl(SurfaceHolder actualSurfaceHolder, int width, int height)
		{
			surfaceHolder = actualSurfaceHolder;
			size = new Size(width, height);
			layer = null;
			paint = new Paint();
			paint.setXfermode(DUFF_XFERMODE_SRC);
			paint.setFilterBitmap(USE_FILTER_BITMAP);
			mainBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			dirtyRect = new Rect();
			// The no-argument Handler binds to the looper of the constructing thread, so presents
			// run on that thread.
			handler = new Handler();
			runnable = new RenderLayerRunnable(mainBitmap, dirtyRect, surfaceHolder, paint);
			if (surfaceHolder != null)
			{
				// Clears whatever the surface showed before to fully transparent: the SRC mode
				// writes the transparent colour instead of blending it.
				Canvas c = surfaceHolder.lockCanvas();
				if (c != null)
				{
					Paint paint = new Paint();
					paint.setColor(Color.TRANSPARENT);
					paint.setXfermode(DUFF_XFERMODE_SRC);
					c.drawRect(0, 0, width, height, paint);
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}

		@Override
		public ISurface lockLayer(ICanvas canvas)
		{
			// The layer is created on the first call and the same surface is returned on every
			// later call; the canvas argument is not used.
			if (layer == null)
			{
				layer = new SurfaceImpl(new Rect(0, 0, size.width, size.height));
			}
			return layer;
		}

		@Override
		public void renderLayer(ISurface layer)
		{
			List<Rect> dirtyRegions = new ArrayList<Rect>();
			// Converts the layer's full pixel bounds to logical units because the list overload
			// scales each rectangle back to pixels.
			dirtyRegions.add(rescale(new Rect(0, 0, layer.getBitmap().getWidth() - 1, layer.getBitmap().getHeight() - 1)));
			renderLayer(layer, dirtyRegions);
		}

		@Override
		public void renderLayer(ISurface layer, List<Rect> dirtyRegions)
		{
			Iterator<Rect> iteratorRect = dirtyRegions.iterator();
			while (iteratorRect.hasNext())
			{
				Rect dirty = iteratorRect.next();
				// Cancelling the pending present before reposting it merges successive dirty
				// regions into one present of their union.
				handler.removeCallbacks(runnable);
				// TODO: unified clip&scale operator for bitmap
				Rect scaledRect = scale(dirty);
				// scale returns an inclusive pixel rectangle; incrementing right and bottom gives
				// the exclusive form that drawBitmap and union expect.
				correctGRect(scaledRect);
				synchronized (mainBitmap)
				{
					Canvas androidCanvas = new Canvas(mainBitmap);
					if (androidCanvas != null)
					{
						// Source and destination rectangles are equal, so the layer pixels are
						// copied one-to-one, and the SRC paint replaces rather than blends the
						// composite.
						androidCanvas.drawBitmap(layer.getBitmap(), scaledRect, scaledRect, paint);
					}
					// Grows the shared pending area; the runnable resets it after a surface
					// present.
					dirtyRect.union(scaledRect);
				}
				handler.postDelayed(runnable, RENDER_DELAY);
			}
			int lw = layer.getBitmap().getWidth();
			int lh = layer.getBitmap().getHeight();
			Rect r_out = new Rect(0, 0, lw-1, lh-1);
			// After the composite is updated, the layer and, through onRender, every child
			// registered by blits learn their absolute pixel positions, starting from the layer's
			// full inclusive bounds.
			layer.onRender(r_out);
		}

		@Override
		public void unlockLayer(ISurface layer)
		{
			// Nothing to release: the layer surface is kept and reused by lockLayer.
			return;
		}

		@Override
		public Size getSize()
		{
			// Returns the window size in logical units, for example 480x800 pixels at prescale 2
			// gives 240x400.
			return rescale(size);
		}

		// FIXME: This should be a "first-level" render call.
		private class RenderLayerRunnable implements Runnable
		{
			private final Bitmap srcBitmap;
			private Rect dirtyRect;
			private final SurfaceHolder dstHolder;
			private final Paint paint;

			/**
			 * Keeps references to the window's own composite bitmap, dirty rectangle and paint
			 * rather than copies, so it always presents the latest state.
			 */
			public RenderLayerRunnable(Bitmap srcBitmap, Rect dirtyRect, SurfaceHolder dstHolder, Paint paint)
			{
				this.srcBitmap = srcBitmap;
				this.dirtyRect = dirtyRect;
				this.dstHolder = dstHolder;
				this.paint = paint;
			}

			@Override
			public void run()
			{
				// Locks the same object renderLayer locks, so a present never reads a half-drawn
				// composite or a dirty rectangle being changed.
				synchronized (srcBitmap)
				{
					// TODO: unified clip&scale operator for bitmap
					Rect drawRect = postscale(dirtyRect);
					// dirtyRect already holds exclusive coordinates from renderLayer; this extra
					// increment widens the locked area by one pixel on the right and bottom.
					correctGRect(drawRect);
					Matrix matrix = new Matrix();
					// With mPostscale at 1.0 this matrix is the identity, so composite pixels map
					// one-to-one onto the screen.
					matrix.postScale(getPostscale(), getPostscale());
					if (dstHolder == null)
					{
						// Renderer mode: the callback gets the composite bitmap and matrix and
						// draws them itself.
						if (mRenderer != null)
							mRenderer.OnFrameReady(srcBitmap, matrix);
					} else
					{
						// lockCanvas with a rectangle may return a canvas whose clip covers a
						// larger area than the one requested; drawing the whole bitmap refreshes
						// whatever that area is.
						Canvas c = dstHolder.lockCanvas(drawRect);
						if (c != null)
						{
							c.drawBitmap(srcBitmap, matrix, paint);
							dstHolder.unlockCanvasAndPost(c);
						} else
						{
							Log.e(TAG, "lockCanvas failed");
						}
						// Cleared only after a surface present, so the next renderLayer starts a
						// fresh union.
						dirtyRect.setEmpty();
					}
				}
			}
		}
	}

	/**
	 * Thin factory that hands out surfaces and exposes the single window it was built with.
	 */
	private class CanvasImpl implements IGraphicManagerCC.ICanvas
	{
		private final IGraphicManagerCC.IWindow window;

		public CanvasImpl(IGraphicManagerCC.IWindow window)
		{
			this.window = window;
		}

		@Override
		public IGraphicManagerCC.ISurface newSurface(Bitmap bitmap)
		{
			return new SurfaceImpl(bitmap);
		}

		@Override
		public IGraphicManagerCC.ISurface newSurface(Rect rect)
		{
			return new SurfaceImpl(rect);
		}

		@Override
		public IGraphicManagerCC.ISurface newSurface(String file)
		{
			return new SurfaceImpl(file);
		}

		@Override
		public IGraphicManagerCC.IWindow getWindow()
		{
			return window;
		}

	}

	/**
	 * A drawable bitmap whose public methods take logical coordinates and scale them to pixels,
	 * with the results rescaled back. drawPaint draws shapes and text with SRC, so a colour with
	 * alpha replaces pixels. blitPaint composites other surfaces with this surface's composition
	 * mode and the source's opacity.
	 */
	private class SurfaceImpl implements IGraphicManagerCC.ISurface
	{
		private Bitmap bitmap;
		private Canvas androidCanvas; // for drawing
		/**
		 * Clip in pixels with exclusive right and bottom, unlike the logical rectangles the API
		 * takes.
		 */
		private final Rect clip;
		private final Paint drawPaint;
		private final Paint blitPaint;
		/**
		 * 0 to 255; applied when this surface is the source of a blit or scale, or is drawn by
		 * rotateImpl.
		 */
		private int alpha;

		// registers a ChildRenderInfo to this surface. This info stores
		// the position (local to this surface only) of a child ISurface
		// within this ISurface.
		// this is used when onRender is called to render the childSurface,
		//  expecting it to inform the child of its position within the parent
		private HashSet<ChildRenderInfo> mChildRenderInfos = new HashSet<ChildRenderInfo>();
		
		@Override
		public void registerChildRenderInfo(ChildRenderInfo childRenderInfo)
		{
			// Entries build up through blits until onRender reports them and clears the set.
			mChildRenderInfos.add(childRenderInfo);
		}
		
		/**
		 * rect is logical and inclusive. At prescale 2, (0,0,9,9) becomes pixels (0,0,19,19), so
		 * the bitmap is 20x20.
		 */
		public SurfaceImpl(Rect rect)
		{
			Rect scaledRect = scale(rect);
			bitmap = Bitmap.createBitmap(getGWidth(scaledRect), getGHeight(scaledRect), Bitmap.Config.ARGB_8888);
			androidCanvas = new Canvas(bitmap);
			// Width and height here form an exclusive pixel clip covering the whole new bitmap.
			clip = new Rect(0, 0, scaledRect.right - scaledRect.left + 1, scaledRect.bottom - scaledRect.top + 1);
			drawPaint = new Paint();
			blitPaint = new Paint();
			alpha = 255;
			CommonConstructor();
		}

		public SurfaceImpl(String file)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoded bitmaps are immutable without inMutable, and a Canvas cannot be made on an
			// immutable bitmap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				options.inMutable = true; // so I can modify it.
			}
			Bitmap tmpBitmap;
			// Remote images are fetched over HTTP(S); on an IOException the surface falls back to
			// a 1x1 transparent placeholder instead of failing.
			if (file.startsWith("http://")||file.startsWith("https://"))
			{
				HttpURLConnection connection = null;
				try
				{
					URL url = new URL(file);
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					tmpBitmap = BitmapFactory.decodeStream(input);
					input.close();
				} catch (IOException e)
				{
					Log.e(TAG, getSimpleID(this)+".SurfaceImpl("+file+") could not load file");
					tmpBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				} finally
				{
					// Runs on both success and failure so the connection is always released.
					if (connection != null)
						connection.disconnect();
				}
			}
			else
			{
				// If this is a file_url, remove the "file://"
				if (file.startsWith("file://"))
				{
					Log.i(TAG, "file = " + file.substring(7));
					tmpBitmap = BitmapFactory.decodeFile(file.substring(7), options);
				}
				else
				{
					File fileCheck = new File(file);
					// A missing path produces the placeholder here. A path that exists but does
					// not decode yields null, which is handled below.
					if (fileCheck.exists())
					{
						tmpBitmap = BitmapFactory.decodeFile(file, options);
					}
					else
					{
						Log.e(TAG, getSimpleID(this)+".SurfaceImpl("+file+") could not load file");
						tmpBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					}
				}
			}
			// Data that does not decode gets the same placeholder
			if (tmpBitmap == null)
			{
				Log.e(TAG, getSimpleID(this)+".SurfaceImpl("+file+") could not decode file");
				tmpBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			// Scale
			bitmap = Bitmap.createScaledBitmap(tmpBitmap, scale(tmpBitmap.getWidth()), scale(tmpBitmap.getHeight()), USE_FILTER_BITMAP);
			// The bitmap was just enlarged by prescale, so an image that is 100 pixels wide
			// appears 100 logical units wide; the clip covers all of it.
			androidCanvas = new Canvas(bitmap);
			clip = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			drawPaint = new Paint();
			blitPaint = new Paint();
			alpha = 255;
			CommonConstructor();
		}

		public SurfaceImpl(Bitmap bitmap)
		{
			// Scales a copy of the given bitmap by prescale so its logical size equals its
			// original pixel size.
			this.bitmap = Bitmap.createScaledBitmap(bitmap, scale(bitmap.getWidth()), scale(bitmap.getHeight()), USE_FILTER_BITMAP);
			androidCanvas = new Canvas(this.bitmap);
			clip = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			drawPaint = new Paint();
			blitPaint = new Paint();
			alpha = 255;
			CommonConstructor();
		}

		/**
		 * Shared setup for all three constructors. It sets the default typeface and a transparent
		 * draw colour, so nothing is visible until setColorImpl is called. SRC is used for shape
		 * drawing and SRC_OVER with bitmap filtering for blits.
		 */
		private void CommonConstructor()
		{
			drawPaint.setAntiAlias(USE_ANTIALIAS);
			drawPaint.setDither(USE_DITHER);
			drawPaint.setColor(Color.TRANSPARENT);
			drawPaint.setTypeface(getDefaultTypeface());
			drawPaint.setTextSize(12);
			drawPaint.setXfermode(DUFF_XFERMODE_SRC);
			blitPaint.setXfermode(DUFF_XFERMODE_SRC_OVER);
			blitPaint.setFilterBitmap(USE_FILTER_BITMAP);
		}

		@Override
		public Bitmap getBitmap()
		{
			return bitmap;
		}

		@Override
		public Size getSizeImpl()
		{
			// Pixel size back in logical units; at prescale 2 a 20x20 bitmap reports 10x10.
			return rescale(new Size(bitmap.getWidth(), bitmap.getHeight()));
		}

		@Override
		public Rect getClip()
		{
			// clip is exclusive, rescale takes an inclusive rect
			return rescale(new Rect(clip.left, clip.top, clip.right - 1, clip.bottom - 1));
		}

		@Override
		public void setClipImpl(Rect rect)
		{
			// TODO: unified clip&scale operator for bitmap
			Rect scaledRect = scale(rect);
			// The logical inclusive rectangle becomes an exclusive pixel rectangle before it
			// replaces both the stored clip and the canvas clip.
			correctGRect(scaledRect);
			clip.set(scaledRect); // TODO: restrict with current clip?
			androidCanvas.clipRect(clip, Region.Op.REPLACE);
			return;
		}

		/**
		 * Try to apply a given font.
		 * 
		 * this method does a best effort attempt to load the requested font.
		 * when the requested font is not found, the default font is used
		 * instead.
		 * 
		 * @param font
		 *            specifies the font to be loaded.
		 * @return always true.
		 **/
		@Override
		public boolean applyFont(Font font)
		{
			// First, actually get a typeface to work with.
			boolean result = true;
			float size = font.getSize();
			// Resize if size>0
			if (size > 0)
				size -= 2;
			// Positive sizes are reduced by 2 before scaling: size 14 at prescale 2 becomes 12 and
			// then 24 pixels.
			float scaledTextSize = scale(size);
			// Tries each family in order with the bold and italic suffixes; on no match the
			// default typeface is used and a warning is logged.
			Typeface tf = findTypeface(font.getFamilies(), font.isBold(), font.isItalic());
			if (tf == null)
			{
				// The requested font was not found. Fallback to default
				tf = getDefaultTypeface();
				result = false;
				Log.w(TAG, getSimpleID(this)+".applyFont("+font+"): typeface not found");
			}

			drawPaint.setTypeface(tf);
			drawPaint.setTextSize(scaledTextSize);
			return true;
		}

		@Override
		public int fontAscent()
		{
			// Paint ascent is negative, so it is negated and rounded to a positive pixel count
			// before conversion to logical units.
			int ascent = round(-drawPaint.ascent()); // Note: paint's ascent is negative
			return rescale(ascent);
		}

		@Override
		public int fontDescent()
		{
			int descent = round(drawPaint.descent());
			return rescale(descent);
		}

		@Override
		public boolean setOpacity(int alpha)
		{
			// The value is stored without range checking; it is used as the paint alpha when this
			// surface is drawn elsewhere.
			this.alpha = alpha;
			return true;
		}

		@Override
		public int getOpacity()
		{
			return alpha;
		}

		@Override
		public void setColorImpl(int color)
		{
			// The SRC mode on drawPaint means a colour with alpha below 255 replaces destination
			// pixels instead of blending with them.
			drawPaint.setColor(color);
		}

		@Override
		public int getColorImpl()
		{
			return drawPaint.getColor();
		}

		@Override
		public void drawLineImpl(int x1, int y1, int x2, int y2)
		{
			// Scale since we are using the canvas directly
			Point p1 = scale(new Point(x1, y1));
			// Stroke width equals prescale, so every line is one logical unit wide whatever the
			// screen density.
			Point p2 = scale(new Point(x2, y2));

			if (androidCanvas != null)
			{
				// TODO: drawPaint is a global object in this class, its usage
				// here
				// is not thread safe
				drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				drawPaint.setStrokeWidth(getStrokeWidth());
				androidCanvas.drawLine(p1.x, p1.y, p2.x, p2.y, drawPaint);
			}
		}

		@Override
		public void drawRectImpl(Rect rect, boolean fill)
		{
			// Scale since we are using the canvas directly
			Rect scaledRect = scale(rect);
			if (androidCanvas != null)
			{
				// Filled shapes use FILL_AND_STROKE so the fill also covers the one-unit stroke
				// around the edge.
				drawPaint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
				drawPaint.setStrokeWidth(getStrokeWidth());
				androidCanvas.drawRect(scaledRect, drawPaint);
			}
		}

		@Override
		public void drawRoundRectImpl(Rect rect, int arcW, int arcH, boolean fill)
		{
			// Scale since we are using the canvas directly
			RectF scaledRect = new RectF(scale(rect));
			// Corner radii are scaled like coordinates, so rounding looks the same at every
			// density.
			float scaledArcW = scale(arcW);
			float scaledArcH = scale(arcH);
			if (androidCanvas != null)
			{
				drawPaint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
				drawPaint.setStrokeWidth(getStrokeWidth());
				androidCanvas.drawRoundRect(scaledRect, scaledArcW, scaledArcH, drawPaint);
			}
		}

		@Override
		public void drawEllipseImpl(Point center, int rw, int rh, int angStart, int angStop, boolean fill)
		{
			// Scale since we are using the canvas directly
			Rect scaledRect = scale(new Rect(center.x - rw, center.y - rh, center.x + rw, center.y + rh));

			// The bounding box is center plus or minus the radii. The sweep is angStop minus
			// angStart in degrees. When filled, the arc is closed through the centre as a pie
			// slice.
			if (androidCanvas != null)
			{
				drawPaint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
				drawPaint.setStrokeWidth(getStrokeWidth());
				androidCanvas.drawArc(new RectF(scaledRect), angStart, angStop - angStart, fill, drawPaint);
			}
		}

		@Override
		public void drawPolygonImpl(List<Point> vertices, boolean closed, boolean fill)
		{
			// vertices must hold at least one point; get(0) throws IndexOutOfBoundsException on an
			// empty list.
			Path path = new Path();
			path.reset();
			// Scale and adjust if needed
			path.moveTo(scale(vertices.get(0).x), scale(vertices.get(0).y));
			vertices.remove(0);
			for (Point vertex : vertices)
			{
				// Scale
				path.lineTo(scale(vertex.x), scale(vertex.y));
			}
			// closed adds the segment back to the first vertex. With the even-odd fill type below,
			// regions of a self-intersecting polygon that are covered twice stay unfilled.
			if (closed)
			{
				path.close();
			}
			// is it enough?
			path.setFillType(Path.FillType.EVEN_ODD);
			if (androidCanvas != null)
			{
				// !closed and fill... do we really call this method like this?
				drawPaint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
				drawPaint.setStrokeWidth(getStrokeWidth());
				androidCanvas.drawPath(path, drawPaint);
			}
		}

		@Override
		public void drawTextImpl(Point pos, String text)
		{
			Point scaledPos = scale(pos);
			if (androidCanvas != null)
			{
				drawPaint.setStyle(Paint.Style.FILL);
				// pos is the text baseline, not its top-left corner.
				androidCanvas.drawText(text, scaledPos.x, scaledPos.y, drawPaint);
			}
		}

		// TODO: use this instead of the other drawTextImpl
		@Override
		public void drawTextImpl(Rect rect, String text, int alignment, int spacing, int bgColor)
		{
			Rect scaledRect = scale(rect);
			if (androidCanvas != null)
			{
				drawPaint.setStyle(Paint.Style.FILL);
				// The copied paint keeps the SRC mode, so a transparent bgColor clears the
				// rectangle instead of leaving the old pixels.
				Paint bgPaint = new Paint(drawPaint);
				bgPaint.setColor(bgColor);
				androidCanvas.drawRect(scaledRect, bgPaint);
				// An empty string leaves only the background, and no layout is built.
				if (!text.isEmpty())
				{
					TextPaint tp = new TextPaint(drawPaint);
					// Wraps the text to the rectangle's pixel width, left-aligned, with a line
					// spacing multiplier of 1 and no extra spacing.
					StaticLayout sl = new StaticLayout(text, tp, scaledRect.width(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					androidCanvas.save();
					// Layouts draw from the origin, so the canvas is moved to the rectangle's
					// top-left corner, and restore undoes the move for later draws.
					androidCanvas.translate(scaledRect.left, scaledRect.top);
					sl.draw(androidCanvas);
					androidCanvas.restore();
				}
			}
		}

		@Override
		public Size measureTextImpl(String text)
		{
			drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			drawPaint.setStrokeWidth(0);
			// Height is ascent plus descent in pixels, then both dimensions are rescaled to
			// logical units.
			Size size = new Size(round(drawPaint.measureText(text)), round(-drawPaint.ascent() + drawPaint.descent()));
			return rescale(size);
		}

		@Override
		public int getPixelColorImpl(Point pos)
		{
			Point scaledPosition = scale(pos);
			// Android's getPixel throws IllegalArgumentException if the scaled point lies outside
			// the bitmap.
			return bitmap.getPixel(scaledPosition.x, scaledPosition.y);
		}

		@Override
		public void setPixelColorImpl(Point pos, int color)
		{
			Point scaledPosition = scale(pos);
			bitmap.setPixel(scaledPosition.x, scaledPosition.y, color);
		}

		@Override
		public int getPixel(Point pos)
		{
			return getPixelColorImpl(pos);
		}

		@Override
		public void clearImpl(Rect rect)
		{
			Rect scaledRect = scale(rect);
			correctGRect(scaledRect);
			drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			drawPaint.setStrokeWidth(0);
			int previous = drawPaint.getColor();
			// Because of SRC mode, drawing transparent sets the area fully transparent rather than
			// leaving it unchanged. The previous colour is restored afterwards so later draws are
			// not affected.
			drawPaint.setColor(Color.TRANSPARENT);
			androidCanvas.drawRect(scaledRect, drawPaint);
			drawPaint.setColor(previous);
		}

		@Override
		public void blitImpl(Point targetPoint, ISurface srcSurface, Rect source)
		{
			// A null source only logs a warning and draws nothing.
			if (srcSurface == null)
			{
				Log.w(TAG, getSimpleID(this)+".blitImpl(): null source");
				return;
			}

			// A missing source rectangle means the whole source surface, given in logical
			// inclusive coordinates.
			if (source == null)
			{
				source = new Rect(0, 0, srcSurface.getSizeImpl().width - 1, srcSurface.getSizeImpl().height - 1);
			}

			Rect dstRect = new Rect(source);
			// The destination keeps the source size and moves its top-left corner to the target
			// point.
			dstRect.offsetTo(targetPoint.x, targetPoint.y);

			// TODO: Unified clip&scale operator for bitmap. When canvas does
			// the
			// clipping, is it applied after the scaling transformation or
			// before?
			Rect scaledSrcRect = scale(source);
			Rect scaledDstRect = scale(dstRect);
			correctGRect(scaledSrcRect);
			correctGRect(scaledDstRect);
			// Scale since we are using the canvas directly
			if (androidCanvas != null)
			{
				// The source surface's opacity, not this one's, controls how strongly it is
				// composited.
				blitPaint.setAlpha(srcSurface.getOpacity());
				androidCanvas.drawBitmap(srcSurface.getBitmap(), scaledSrcRect, scaledDstRect, blitPaint);

				// position of the whole source bitmap within this surface,
				// scaled the same way as the blitted part
				double scaleX = 1.0 * scaledDstRect.width() / scaledSrcRect.width();
				double scaleY = 1.0 * scaledDstRect.height() / scaledSrcRect.height();
				// Finds where the whole source bitmap lands, not just the copied part. At prescale
				// 1, source (5,5,14,14) blitted to (100,50) gives scale 1, left 100-5=95 and top
				// 45, and right is 95 plus the bitmap width minus 1.
				int bmpLeft = scaledDstRect.left - (int) (scaledSrcRect.left * scaleX);
				int bmpTop = scaledDstRect.top - (int) (scaledSrcRect.top * scaleY);
				int bmpRight = bmpLeft + (int) (srcSurface.getBitmap().getWidth() * scaleX) - 1;
				int bmpBottom = bmpTop + (int) (srcSurface.getBitmap().getHeight() * scaleY) - 1;

				// The recorded position is an inclusive pixel rectangle local to this surface;
				// onRender later turns it into an absolute one.
				registerChildRenderInfo(new IGraphicManagerCC.ChildRenderInfo(srcSurface,
						new Rect(bmpLeft, bmpTop, bmpRight, bmpBottom)));
			}
		}

		@Override
		public void blitImpl(List<Point> targetPoints, List<IGraphicManagerCC.ISurface> srcSurfaces, List<Rect> sources)
		{
			// The loop count comes from srcSurfaces; targetPoints and sources must be at least as
			// long or get(i) throws.
			int size = srcSurfaces.size(); // TODO: add LOGW if sizes mismatch
			for (int i = 0; i < size; i++)
			{
				blitImpl(targetPoints.get(i), srcSurfaces.get(i), sources.get(i));
			}
		}

		@Override
		public void scaleImpl(Rect targetRect, ISurface srcSurface, Rect sourceRect, boolean flipw, boolean fliph)
		{
			Rect scaledSrcRect = scale(sourceRect);
			Rect scaledDstRect = scale(targetRect);
			if (androidCanvas != null)
			{
				blitPaint.setAlpha(srcSurface.getOpacity());
				Matrix matrix = new Matrix();
				float pWidth;
				float pHeight;
				float sWidth = getGWidth(scaledSrcRect);
				float sHeight = getGHeight(scaledSrcRect);
				float dWidth = getGWidth(scaledDstRect);
				float dHeight = getGHeight(scaledDstRect);
				// Stretch factors from inclusive pixel sizes: a 10-pixel source drawn into a
				// 20-pixel destination gives 2.
				pWidth = dWidth / sWidth;
				pHeight = dHeight / sHeight;
				matrix.setScale((flipw ? -1 : 1) * pWidth, (fliph ? -1 : 1) * pHeight);
				// A negative scale mirrors around the origin, so the dWidth or dHeight shift moves
				// the image back in place. Source width 10, destination left 30, width 20,
				// flipped: x=0 maps to 50 and x=10 maps to 30.
				matrix.postTranslate((flipw ? dWidth : 0) + scaledDstRect.left, (fliph ? dHeight : 0) + scaledDstRect.top);
				Bitmap srcBitmap = srcSurface.getBitmap();
				// For a partial source, a sub-bitmap is cut out so that the matrix origin lines up
				// with the sub-rectangle's corner; a full-bitmap source is used as is.
				if (!scaledSrcRect.equals(new Rect(0, 0, srcBitmap.getWidth()-1, srcBitmap.getHeight()-1)))
				{
					srcBitmap = Bitmap.createBitmap(srcBitmap, scaledSrcRect.left, scaledSrcRect.top, getGWidth(scaledSrcRect), getGHeight(scaledSrcRect));
				}
				androidCanvas.drawBitmap(srcBitmap, matrix, blitPaint);
			}
		}

		@Override
		public void rotateImpl(int degrees, ISurface dstSurface)
		{
			// The rotation centre is half the destination's pixel size; integer division happens
			// before the float conversion, so a 101-pixel width gives 50.
			float centerX = scale(dstSurface.getSizeImpl().width) / 2;
			float centerY = scale(dstSurface.getSizeImpl().height) / 2;
			Canvas dstAndroidCanvas = new Canvas(dstSurface.getBitmap());
			if (dstAndroidCanvas != null)
			{
				// Draws this surface into dstSurface's bitmap with this surface's opacity and
				// composition mode, so the destination is composited over, not replaced.
				blitPaint.setAlpha(getOpacity());
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees, centerX, centerY);
				dstAndroidCanvas.drawBitmap(bitmap, matrix, blitPaint);
			}
		}

		@Override
		public void resizeImpl(Size size, boolean scaleContent)
		{
			Size scaledSize = scale(size);
			// Compares logical sizes, so a request equal to the current size keeps the bitmap and
			// its contents.
			if (size.equals(this.getSizeImpl()))
				return; // they're the same size. cannot ignore? or can?
			// The bitmap MUST be recreated because if this is a surface of an image
			// or video its size must be equal to that of the image contents.
			Bitmap tmpBitmap;
			// With scaleContent the old image is stretched to the new size; otherwise the new
			// bitmap starts fully transparent.
			if (scaleContent)
				tmpBitmap = Bitmap.createScaledBitmap(bitmap, scaledSize.width, scaledSize.height, USE_FILTER_BITMAP);
			else
				tmpBitmap = Bitmap.createBitmap(scaledSize.width, scaledSize.height, Bitmap.Config.ARGB_8888);
			this.bitmap = tmpBitmap;
			this.androidCanvas = new Canvas(bitmap);
			// The new canvas carries no clip, so any earlier setClipImpl is dropped and the clip
			// again covers the whole bitmap.
			this.clip.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public void setCompositionModeImpl(String mode)
		{
			Xfermode porterDuffMode;
			// Only "source", "source_over" and "clear" are recognised; any other string logs a
			// warning and keeps the current mode. The mode affects blits, scaling and rotation
			// only, not shape drawing.
			if (mode.equals("source"))
			{
				porterDuffMode = DUFF_XFERMODE_SRC;
			} else if (mode.equals("source_over"))
			{
				porterDuffMode = DUFF_XFERMODE_SRC_OVER;
			} else if (mode.equals("clear"))
			{
				porterDuffMode = DUFF_XFERMODE_CLEAR;
			} else
			{
				// Ignore. Not supported.
				Log.w(TAG, getSimpleID(this)+".setCompositionModeImpl("+mode+") [mode not supported]");
				return;
			}

			blitPaint.setXfermode(porterDuffMode);
		}

		@Override
		public boolean saveAsImage(String file)
		{
			// If this is a file_url, remove the "file://"
			if (file.startsWith("file://"))
				file = file.substring(7);
			// The extension check ignores case: ".JPG" and ".jpeg" give JPEG at quality 100, and
			// everything else is written as PNG.
			String name = file.toLowerCase();
			Bitmap.CompressFormat format = (name.endsWith(".jpg") || name.endsWith(".jpeg"))
					? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
			// try-with-resources closes the stream on success and on failure; an unopenable path
			// raises FileNotFoundException, which is an IOException and returns false.
			try (FileOutputStream out = new FileOutputStream(file))
			{
				return bitmap.compress(format, 100, out);
			} catch (IOException e)
			{
				Log.w(TAG, getSimpleID(this)+".saveAsImage("+file+") could not write file");
				return false;
			}
		}

		/**
		 * Set while this surface is reporting its children, so a cycle of blits that leads back
		 * here returns at once instead of recursing without end.
		 */
		private boolean bRendered = false;
		@Override
		public void onRender(Rect absolute_region)
		{
			if (bRendered)
				return;
			bRendered = true;
      		
			// Ratio between the region this surface occupies on screen and its bitmap size; it
			// stretches each child's width and height.
			double thisSurfaceScaleX = 1.0 * getGWidth(absolute_region) / getBitmap().getWidth();
			double thisSurfaceScaleY = 1.0 * getGHeight(absolute_region) / getBitmap().getHeight();
			int thisSurfaceOffsetX = absolute_region.left;
			int thisSurfaceOffsetY = absolute_region.top;
    
			// Each child's local inclusive position is moved by this surface's absolute origin. At
			// ratio 1 with the region starting at (50,40), child (10,20,29,39) is reported as
			// (60,60,79,79).
			for(ChildRenderInfo child: mChildRenderInfos)
			{
				// Where the child surface exactly is on x-axis
				int trueChildSurfaceLeft = child.pos.left + thisSurfaceOffsetX;
				// Where the child surface exactly is on y-axis
				int trueChildSurfaceTop = child.pos.top + thisSurfaceOffsetY;
				
				// Where the child surface exactly is on x-axis
				int trueChildSurfaceRight =
					trueChildSurfaceLeft + (int)(getGWidth(child.pos) * thisSurfaceScaleX) - 1;
				
				// Where the child surface exactly is on y-axis
				int trueChildSurfaceBottom =
					trueChildSurfaceTop + (int)(getGHeight(child.pos) * thisSurfaceScaleY) - 1;
        
				// Recurses: the child reports its own children in turn, so positions pass down the
				// whole blit tree.
				child.callback.onRender(new Rect(trueChildSurfaceLeft,
						trueChildSurfaceTop, trueChildSurfaceRight,
						trueChildSurfaceBottom));
			}
			// Each registration is reported once; the next frame's blits must register children
			// again.
			mChildRenderInfos.clear();
			bRendered = false;
		}
	}

	/**
	 * Typefaces keyed by lowercase family name plus optional "-bold" and "-italic" suffixes, the
	 * form findTypeface builds.
	 */
	private final Map<String, Typeface> mFonts;
	/**
	 * Supplies the Android context whose assets hold the font files.
	 */
	private ARUIServer mWS;

	/**
	 * Loads every font variant from the app's assets at construction, so getAssets must already
	 * work on the server object passed in.
	 */
	public GraphicManager(ARUIServer ws)
	{
		mWS = ws;
		mFonts = new HashMap<String, Typeface>();
		// Register "tiresias.ttf" as "tiresias"
		registerTypeface("tiresias", "tiresias.ttf");
		registerTypeface("tiresias-bold", "tiresias-bold.ttf");
		registerTypeface("tiresias-italic", "tiresias-italic.ttf");
		registerTypeface("tiresias-bold-italic", "tiresias-bold-italic.ttf");
		// Register "courier.ttf" as "courier"
		registerTypeface("courier", "courier.ttf");
		registerTypeface("courier-bold", "courier-bold.ttf");
		registerTypeface("courier-italic", "courier-italic.ttf");
		registerTypeface("courier-bold-italic", "courier-bold-italic.ttf");
		// Register "system.ttf" as "system"
		registerTypeface("system", "system.ttf");
		registerTypeface("system-bold", "system-bold.ttf");
		registerTypeface("system-italic", "system-italic.ttf");
		registerTypeface("system-bold-italic", "system-bold-italic.ttf");
		Log.d(TAG, "Graphic Manager instantiated");
	}

	@Override
	public synchronized void initializeSurface(SurfaceView surfaceView, Rect screenSize)
	{
		Log.d(TAG, "Initializing Graphic Manager (Surface mode)");
		// Discard any previous simple graphic manager because we are changing
		// the surface.
		// Setting canvas to null prevents it from rendering to the surface
		// which we want to discard.
		mCanvas = null;
		// Clearing mCanvas first makes initLocalParameters build a new window for the new holder
		// instead of keeping the old one.
		int windowWidth = screenSize.width();
		int windowHeight = screenSize.height();
		// Portrait only when height is strictly greater than width; a square screen counts as
		// landscape.
		mIsPortrait = (windowHeight > windowWidth);
		Log.d(TAG, "mIsPortrait: " + mIsPortrait);
		initLocalParameters(surfaceView.getHolder(), windowWidth, windowHeight, mIsPortrait);
		// A null renderer makes the present runnable take the SurfaceHolder path.
		mRenderer = null;
		Log.d(TAG, "Graphic Manager initialized");
	}

	@Override
	public synchronized void initializeRenderer(ARUIServerAPI.ICallbacks renderer, Rect screenSize)
	{
		Log.d(TAG, "Initializing Graphic Manager (Renderer mode)");
		// Discard any previous simple graphic manager because we are changing
		// the surface.
		// Setting canvas to null prevents it from rendering to the surface
		// which we want to discard.
		mCanvas = null;
		int windowWidth = screenSize.width();
		int windowHeight = screenSize.height();
		mIsPortrait = (windowHeight > windowWidth);
		Log.d(TAG, "mIsPortrait: " + mIsPortrait);
		initLocalParameters(null, windowWidth, windowHeight, mIsPortrait);
		// The renderer is set after the window exists; while the runnable runs without it, frames
		// are dropped rather than delivered.
		mRenderer = renderer;
		Log.d(TAG, "Graphic Manager initialized");
	}

	private void initLocalParameters(SurfaceHolder holder, int width, int height, boolean isPortrait)
	{
		// Always divides the shorter side by 240: 1080x1920 portrait and 1920x1080 landscape both
		// give 4.5 pixels per unit.
		mPrescale = isPortrait ? width / 240.0f : height / 240.0f;
		mPostscale = 1.0f;
		Log.d(TAG, "mPrescale: " + mPrescale);
		Log.d(TAG, "mPostscale: " + mPostscale);
		if (mCanvas == null)
		{
			// With mPostscale at 1.0 the window takes the full pixel size of the screen.
			int windowWidth = (int) (width / mPostscale);
			int windowHeight = (int) (height / mPostscale);
			Log.d(TAG, "layerWidth: " + windowWidth);
			Log.d(TAG, "layerHeight: " + windowHeight);
			mCanvas = new CanvasImpl(new WindowImpl(holder, windowWidth, windowHeight));
			Log.d(TAG, "Graphic Manager available");
		}
		// Wakes threads waiting in getCanvas; callers must hold this monitor, which both
		// initialize methods do as synchronized methods.
		notifyAll();
	}

	@Override
	public synchronized IGraphicManagerCC.ICanvas getCanvas()
	{
		// wait until a surface or renderer has been initialized
		while (mCanvas == null)
		{
			try
			{
				// wait releases the monitor so an initialize method can run and then notifyAll.
				this.wait();
			} catch (InterruptedException e)
			{
				// The waiting thread is being stopped: keep its interrupt and give up the wait
				Thread.currentThread().interrupt();
				// An interrupted waiter gets null instead of a canvas, so callers must handle that
				// case.
				return null;
			}
		}
		return mCanvas;
	}

	@Override
	public double getScale()
	{
		synchronized (this)
		{
			// Pixels per logical unit at presentation, which equals mPrescale while mPostscale is
			// 1.
			return mPrescale * mPostscale;
		}
	}

	float getPrescale()
	{
		return mPrescale;
	}

	float getPostscale()
	{
		return mPostscale;
	}

	/**
	 * One logical unit expressed in pixels.
	 */
	float getStrokeWidth()
	{
		return getPrescale();
	}

	AssetManager getAssets()
	{
		return mWS.getContext().getAssets();
	}

	Rect scale(Rect rect)
	{
		// Right and bottom come from the scaled left edge plus the scaled width, so adjacent
		// rectangles stay adjacent. At prescale 1.5, (1,1,2,2) gives (2,2,4,4) and (3,3,3,3)
		// starts at 5.
		return new Rect(round(rect.left * mPrescale), round(rect.top * mPrescale), round(rect.left * mPrescale + (rect.right - rect.left + 1) * mPrescale) - 1,
				round(rect.top * mPrescale + (rect.bottom - rect.top + 1) * mPrescale) - 1);
	}

	Rect rescale(Rect rect)
	{
		// Inverse of scale(Rect): at prescale 2, pixel rectangle (0,0,19,19) gives logical
		// (0,0,9,9).
		return new Rect(round(rect.left / mPrescale), round(rect.top / mPrescale), round(rect.left / mPrescale + (rect.right - rect.left + 1) / mPrescale) - 1,
				round(rect.top / mPrescale + (rect.bottom - rect.top + 1) / mPrescale) - 1);
	}

	Point scale(Point point)
	{
		// Each coordinate is multiplied by prescale and rounded separately; there is no
		// width-based correction as with rectangles.
		return new Point(round(point.x * mPrescale), round(point.y * mPrescale));
	}

	Size scale(Size size)
	{
		return new Size(round(size.width * mPrescale), round(size.height * mPrescale));
	}

	Size rescale(Size size)
	{
		return new Size(round(size.width / mPrescale), round(size.height / mPrescale));
	}

	int scale(int i)
	{
		return round(i * mPrescale);
	}

	int rescale(int i)
	{
		return round(i / mPrescale);
	}

	/**
	 * Not rounded, so font sizes and corner radii keep fractional pixels.
	 */
	float scale(float f)
	{
		return f * mPrescale;
	}

	Rect postscale(Rect rect)
	{
		// Returns a copy, so the caller can change the result without altering the shared dirty
		// rectangle.
		return new Rect(rect);
	}

	static int getGWidth(Rect rect)
	{
		// Width of an inclusive rectangle: (0,0,9,9) is 10 wide.
		return rect.right - rect.left + 1;
	}

	static int getGHeight(Rect rect)
	{
		return rect.bottom - rect.top + 1;
	}

	/**
	 * Graphic rectangles are inclusive of the right and bottom edges, Android
	 * rectangles are not. Before passing a graphic rectangle to an Android
	 * method, you must correct the rectangle.
	 */
	static void correctGRect(Rect rect)
	{
		// Example: inclusive (0,0,9,9) becomes Android's (0,0,10,10), the same 10x10 pixels.
		rect.right++;
		rect.bottom++;
	}

	static int round(float f)
	{
		// Rounds half up for non-negative input, so 2.5 gives 3 and 2.4 gives 2; the cast
		// truncates toward zero, so -0.7 gives 0.
		return (int) (f + 0.5);
	}

	void registerTypeface(String fontName, String fontFileName)
	{
		// TODO: handle file not found.
		mFonts.put(fontName, Typeface.createFromAsset(this.getAssets(), fontFileName));
	}

	Typeface getDefaultTypeface()
	{
		// We use Tiresias as the default font.
		return mFonts.get("tiresias");
	}

	Typeface findTypeface(List<String> families, boolean bold, boolean italic)
	{
		Typeface tf = null;
		String name = null;
		for (String family : families)
		{
			// Each family is lowercased and given the style suffix: "Courier" with bold set
			// becomes "courier-bold". The first registered match wins.
			name = family.toLowerCase();
			if (bold)
			{
				name += "-bold";
			}
			if (italic)
			{
				name += "-italic";
			}
			tf = mFonts.get(name);
			if (tf != null)
			{
				break;
			}
		}
		// Null when no family matches or the list is empty; callers then fall back to the default.
		return tf;
	}

	static String getSimpleID(Object object)
	{
		// A class name and identity hash such as SurfaceImpl@12345, so log lines can tell
		// instances apart; null input gives null.
		return object !=null ? object.getClass().getSimpleName() + '@' + System.identityHashCode(object) : null;
	}
}
