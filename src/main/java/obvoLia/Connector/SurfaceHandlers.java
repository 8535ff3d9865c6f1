/*
 * Decodes drawing and query requests for graphic surfaces from an IPC session and forwards them to
 * the matching ISurface call. Most handlers extend SurfaceHandler, which reads the target surface
 * first and then passes the session on. Each subclass then reads its remaining arguments in a
 * fixed order, which has to match the order the sender wrote them, and some write replies back in
 * a fixed order. The draw and fill handlers call the same surface methods and differ only in the
 * final flag: false for draw, true for fill. SurfaceFile and SurfaceRect create new surfaces from
 * a canvas through GraphicManagerHandler.
 */
package obvoLia.Connector;

import android.graphics.Point;
import android.graphics.Rect;

import obvoLia.GraphicManager.Font;
import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.GraphicManager.Size;

import java.util.List;

public class SurfaceHandlers {
    private static final String TAG = "ConnectorSurfaceHandlers";
    /**
     * LOGV is derived from this level: with 3, the test 3 >= 4 is false, so LOGV is false; a level
     * of 4 or more sets it to true.
     */
    private static final int LOG_LEVEL = 3;
    private static final boolean LOGV = LOG_LEVEL >= 4;

    // Reads the target surface from the session, then lets the subclass handle the rest of the request.
    private abstract static class SurfaceHandler extends AbstractHandler {
        @Override
        public void handle (IPCSession proto) throws Exception {
            // Every request handled by these subclasses must start with the surface reference,
            // since it is read here before any subclass argument.
            IGraphicManagerCC.ISurface surface = proto.read(IPCSession.SURFACE);
            handle(surface, proto);
        }

        /**
         * Implementations see the session with the surface already consumed and read only the
         * values that follow it.
         */
        public abstract void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception;
    }

    public static class SurfaceApplyFont extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Font font = proto.read(IPCSession.FONT);
            // The ascent and descent are queried after applyFont, so they reflect the surface's
            // font state after the call, whatever applyFont returns.
            boolean returnValue = surface.applyFont(font);
            int ascent = surface.fontAscent();
            int descent = surface.fontDescent();
            // The reply order is ascent, descent, then the applyFont result, and the client has to
            // read the three values in that order.
            proto.writeInt(ascent);
            proto.writeInt(descent);
            proto.write(IPCSession.BOOLEAN, returnValue);
        }
    }

    public static class SurfaceBlitImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // The wire order is destination point, source surface, then source region; the source
            // surface is decoded through the same SURFACE reader as the target.
            Point dstPoint = proto.read(IPCSession.POINT);
            IGraphicManagerCC.ISurface srcSurface = proto.read(IPCSession.SURFACE);
            Rect srcRegion = proto.read(IPCSession.RECT);
            surface.blitImpl(dstPoint, srcSurface, srcRegion);
        }
    }

    public static class SurfaceClearImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect dstRegion = proto.read(IPCSession.RECT);
            surface.clearImpl(dstRegion);
        }
    }

    public static class SurfaceDrawEllipseImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // After the point come four plain ints in the order width, height, start, end;
            // SurfaceFillEllipseImpl reads the same layout.
            Point point = proto.read(IPCSession.POINT);
            int width = proto.readInt();
            int height = proto.readInt();
            int start = proto.readInt();
            int end = proto.readInt();
            // The false flag is the only difference from SurfaceFillEllipseImpl, which passes
            // true.
            surface.drawEllipseImpl(point, width, height, start, end, false);
        }
    }

    public static class SurfaceDrawLineImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            int startX = proto.readInt();
            int startY = proto.readInt();
            int endX = proto.readInt();
            int endY = proto.readInt();
            surface.drawLineImpl(startX, startY, endX, endY);
        }
    }

    public static class SurfaceDrawPolygonImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // The point list is followed by an explicit close flag, unlike SurfaceFillPolygonImpl,
            // which reads only the list.
            List<Point> point = proto.readList(IPCSession.POINT);
            boolean close = proto.read(IPCSession.BOOLEAN);
            surface.drawPolygonImpl(point, close, false);
        }
    }

    public static class SurfaceDrawRectImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect bounds = proto.read(IPCSession.RECT);
            // Passing false here is what separates this handler from SurfaceFillRectImpl, which
            // reads the same single rectangle.
            surface.drawRectImpl(bounds, false);
        }
    }

    public static class SurfaceDrawRoundRectImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect bounds = proto.read(IPCSession.RECT);
            // The two ints after the rectangle are passed as the corner width and height
            // arguments, in that order.
            int width = proto.readInt();
            int height = proto.readInt();
            surface.drawRoundRectImpl(bounds, width, height, false);
        }
    }

    public static class SurfaceDrawTextImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Point point = proto.read(IPCSession.POINT);
            String text = proto.read(IPCSession.TEXT);
            // This calls the point overload of drawTextImpl, while SurfaceDrawTextBoxImpl calls
            // the rectangle overload with extra layout arguments.
            surface.drawTextImpl(point, text);
        }
    }

    public static class SurfaceDrawTextBoxImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect bounds = proto.read(IPCSession.RECT);
            String text = proto.read(IPCSession.TEXT);
            // Line spacing and justification mode are plain ints, but the border that follows is
            // decoded with the COLOR type, so the client must encode it that way.
            int lineSpacing = proto.readInt();
            int justifMode = proto.readInt();
            int border = proto.read(IPCSession.COLOR);
            surface.drawTextImpl(bounds, text, lineSpacing, justifMode, border);
        }
    }

    /**
     * Creates a surface from a string argument and, unlike SurfaceRect, overrides handle itself so
     * it can send the new surface's size back.
     */
    public static class SurfaceFile extends GraphicManagerHandler {
        public SurfaceFile (IGraphicManagerCC manager) {
            super(manager);
        }

        @Override
        public void handle (IPCSession proto) throws Exception {
            // The peer id comes first on the wire, followed by the canvas and the string that
            // newGraphic reads.
            int peer = proto.readInt();
            IGraphicManagerCC.ISurface surface = newGraphic(manager, proto);
            // The new surface is registered under the caller-chosen peer id through
            // IPCSession.setObject before the reply is written.
            IPCSession.setObject(peer, surface);
            Size size = surface.getSizeImpl();
            // The only reply is the size of the newly created surface.
            proto.write(IPCSession.SIZE, size);
        }

        @Override
        protected IGraphicManagerCC.ISurface newGraphic (IGraphicManagerCC manager, IPCSession proto) throws Exception {
            IGraphicManagerCC.ICanvas surface = proto.read(IPCSession.CANVAS);
            String url = proto.read(IPCSession.STRING);
            return surface.newSurface(url);
        }
    }

    public static class SurfaceFillEllipseImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Point point = proto.read(IPCSession.POINT);
            int width = proto.readInt();
            int height = proto.readInt();
            int start = proto.readInt();
            int end = proto.readInt();
            surface.drawEllipseImpl(point, width, height, start, end, true);
        }
    }

    public static class SurfaceFillPolygonImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            List<Point> point = proto.readList(IPCSession.POINT);
            // The close flag is fixed at true here, and the fill flag is true as well.
            surface.drawPolygonImpl(point, true, true);
        }
    }

    public static class SurfaceFillRectImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect bounds = proto.read(IPCSession.RECT);
            surface.drawRectImpl(bounds, true);
        }
    }

    public static class SurfaceFillRoundRectImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // This uses the same layout as SurfaceDrawRoundRectImpl (rectangle, width, height) and
            // differs only in the true fill flag.
            Rect bounds = proto.read(IPCSession.RECT);
            int width = proto.readInt();
            int height = proto.readInt();
            surface.drawRoundRectImpl(bounds, width, height, true);
        }
    }

    public static class SurfaceFontAscent extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // No arguments follow the surface; the reply is a single int.
            int value = surface.fontAscent();
            proto.writeInt(value);
        }
    }

    public static class SurfaceFontDescent extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            int value = surface.fontDescent();
            proto.writeInt(value);
        }
    }

    public static class SurfaceGetClip extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect rect = surface.getClip();
            // The clip rectangle is always followed by a constant true, so the client has to read
            // both values.
            proto.write(IPCSession.RECT, rect);
            proto.write(IPCSession.BOOLEAN, true);
        }
    }

    public static class SurfaceGetOpacity extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            int opacity = surface.getOpacity();
            proto.writeInt(opacity);
        }
    }

    public static class SurfaceGetPixel extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Point point = proto.read(IPCSession.POINT);
            // The pixel value is written as a plain int, whereas SurfaceGetPixelColorImpl writes
            // its result with the COLOR type.
            int pixel = surface.getPixel(point);
            proto.writeInt(pixel);
        }
    }

    public static class SurfaceGetPixelColorImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Point point = proto.read(IPCSession.POINT);
            int pixel = surface.getPixelColorImpl(point);
            proto.write(IPCSession.COLOR, pixel);
        }
    }

    public static class SurfaceMeasureTextImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            String text = proto.read(IPCSession.TEXT);
            // Text is decoded with the TEXT type, as in the draw handlers, and the measured size
            // is the only reply.
            Size size = surface.measureTextImpl(text);
            proto.write(IPCSession.SIZE, size);
        }
    }

    public static class SurfaceMultiBlitImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // Three lists are read in order: destination points, source surfaces, then source
            // regions. They go to the list overload of blitImpl, which pairs them up.
            List<Point> dstPoints = proto.readList(IPCSession.POINT);
            List<IGraphicManagerCC.ISurface> srcSurfaces = proto.readList(IPCSession.SURFACE);
            List<Rect> srcRegion = proto.readList(IPCSession.RECT);
            surface.blitImpl(dstPoints, srcSurfaces, srcRegion);
        }
    }

    public static class SurfaceResizeImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Size size = proto.read(IPCSession.SIZE);
            // The size is followed by a boolean sample flag that is passed through unchanged.
            boolean sample = proto.read(IPCSession.BOOLEAN);
            surface.resizeImpl(size, sample);
        }
    }

    public static class SurfaceRotateImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // The rotation amount comes first, then a second surface that is passed to rotateImpl
            // as the destination; the handled surface is the one receiving the call.
            int degree = proto.readInt();
            IGraphicManagerCC.ISurface dstSurface = proto.read(IPCSession.SURFACE);
            surface.rotateImpl(degree, dstSurface);
        }
    }

    public static class SurfaceSaveAsImage extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            String url = proto.read(IPCSession.STRING);
            boolean returnValue = surface.saveAsImage(url);
            proto.write(IPCSession.BOOLEAN, returnValue);
        }
    }

    public static class SurfaceScaleImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect dstRegion = proto.read(IPCSession.RECT);
            IGraphicManagerCC.ISurface srcSurface = proto.read(IPCSession.SURFACE);
            Rect srcRegion = proto.read(IPCSession.RECT);
            // The two flags are read in the order width then height, matching their positions in
            // the scaleImpl call.
            boolean invw = proto.read(IPCSession.BOOLEAN);
            boolean invh = proto.read(IPCSession.BOOLEAN);
            surface.scaleImpl(dstRegion, srcSurface, srcRegion, invw, invh);
        }
    }

    public static class SurfaceSetClipImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Rect bounds = proto.read(IPCSession.RECT);
            surface.setClipImpl(bounds);
        }
    }

    public static class SurfaceSetColorImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // The color is decoded with the COLOR type rather than readInt, the same as in
            // SurfaceSetPixelColorImpl.
            int color = proto.read(IPCSession.COLOR);
            surface.setColorImpl(color);
        }
    }

    public static class SurfaceSetCompositionModeImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            // The composition rule arrives as a STRING and is passed through without any checks
            // here.
            String rule = proto.read(IPCSession.STRING);
            surface.setCompositionModeImpl(rule);
        }
    }

    public static class SurfaceSetOpacity extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            int opacity = proto.readInt();
            // The opacity is a plain int, and the boolean result of setOpacity is the only reply.
            boolean returnValue = surface.setOpacity(opacity);
            proto.write(IPCSession.BOOLEAN, returnValue);
        }
    }

    public static class SurfaceSetPixelColorImpl extends SurfaceHandler {
        @Override
        public void handle (IGraphicManagerCC.ISurface surface, IPCSession proto) throws Exception {
            Point point = proto.read(IPCSession.POINT);
            int color = proto.read(IPCSession.COLOR);
            surface.setPixelColorImpl(point, color);
        }
    }

    /**
     * Only newGraphic is overridden here, so the request flow comes from GraphicManagerHandler's
     * own handle.
     */
    public static class SurfaceRect extends GraphicManagerHandler {
        public SurfaceRect(IGraphicManagerCC manager) {
            super (manager);
        }

        @Override
        protected Object newGraphic(IGraphicManagerCC manager, IPCSession proto) throws Exception {
            // The request carries a canvas followed by a rectangle, and this calls the Rect
            // overload of newSurface instead of the string one used by SurfaceFile.
            IGraphicManagerCC.ICanvas surface = proto.read(IPCSession.CANVAS);
            Rect rect = proto.read(IPCSession.RECT);
            return surface.newSurface(rect);
        }
    }
}
