/*
 * Exercises the IPC protocol's window, canvas, surface, text, compositing, pixel and input
 * requests against a running app. Each test calls start, which sets the device size and so the
 * prescale, then sends requests through IpcClient. Pixels are read either through IPC replies in
 * engine units or straight from the surface bitmaps in device pixels, where each engine unit
 * covers prescale device pixels.
 */
package obvoLia.Connector;

import static obvoLia.Connector.Connector.Opcode.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalverix.ncl.NCLView;
import com.dalverix.ncl.TvView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import obvoLia.GingaAPI;

/** The IPC socket: requests of a second engine session, with the app started as a TV app starts it. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsTest extends AppSession {

	/**
	 * These constants hide AppSession's fields of the same name and value.
	 */
	private static final int[] RED = {255, 0, 0, 255}, WHITE = {255, 255, 255, 255}, BLUE = {0, 0, 255, 255};

	/** J19: window and canvas sizes in engine units, also when the length header comes in two pieces, and IPC_DELETE. */
	@Test
	public void windowAndCanvasSizes() throws Exception {
		start(1280, 720);
		// At 1280x720 the prescale is 3, so the height is 720 / 3 = 240 and the width, 1280 / 3 ≈
		// 426.7, is reported as 427.
		assertArrayEquals(new int[] {427, 240}, ipc.sendInTwo(IPC_WINDOW_GET_SIZE, 1).ints(2));
		assertArrayEquals(new int[] {427, 240}, ipc.send(IPC_CANVAS_GET_SIZE, 2).ints(2));
		ipc.send(IPC_DELETE, 2);
		sync();
		// The sync reply guarantees that the delete was served, after which the registry no longer
		// holds id 2.
		assertNull(IPCSession.getObject(2));
	}

	/** J20: surfaces from a rect and a file (a placeholder for a missing one), clip, opacity, colour, composition mode, resize. */
	@Test
	public void surfaceStateAtPrescaleTwo() throws Exception {
		start(480, 480);
		surface(3, 10, 10);
		assertArrayEquals(new int[] {0, 0, 10, 10, 1}, ipc.send(IPC_SURFACE_GET_CLIP, 3).ints(5));
		ipc.send(IPC_SURFACE_SET_CLIP, 3, new int[] {2, 2, 5, 5});
		// The clip reply is the rect followed by a fifth value, which stays 1 after setting a
		// clip.
		assertArrayEquals(new int[] {2, 2, 5, 5, 1}, ipc.send(IPC_SURFACE_GET_CLIP, 3).ints(5));
		assertEquals(1, ipc.send(IPC_SURFACE_SET_OPACITY, 3, 128).readInt());
		assertEquals(128, ipc.send(IPC_SURFACE_GET_OPACITY, 3).readInt());

		ipc.send(IPC_SURFACE_SET_CLIP, 3, new int[] {0, 0, 10, 10}).send(IPC_SURFACE_SET_COLOR, 3, RED);
		ipc.send(IPC_SURFACE_FILL_RECT, 3, new int[] {0, 0, 10, 10}).send(IPC_SURFACE_RESIZE, 3, new int[] {10, 10}, false);
		// Resizing to the same 10x10 size keeps the red fill, so the corner pixel (9,9) is still
		// red.
		assertArrayEquals(RED, ipc.send(IPC_SURFACE_GET_PIXEL_COLOR, 3, new int[] {9, 9}).ints(4));

		surface(4, 10, 10).send(IPC_SURFACE_SET_COMP_MODE, 3, "source").send(IPC_SURFACE_BLIT, 3, new int[] {0, 0}, 4, new int[] {0, 0, 10, 10});
		// In "source" mode, blitting the blank surface 4 replaces the red pixels with transparent
		// ones, so the pixel reads 0.
		assertEquals(0, ipc.send(IPC_SURFACE_GET_PIXEL, 3, new int[] {5, 5}).readInt());

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertArrayEquals(new int[] {4, 3}, ipc.send(IPC_SURFACE_NEW_FILE, 5, 2, png.getPath()).ints(2));
		// The reply gives the image size in engine units (4x3), while the bitmap at prescale 2 is
		// 4 × 2 = 8 device pixels wide.
		assertEquals(8, bitmap(5).getWidth());
		// A path that does not exist still yields a surface, sized 1x1.
		assertArrayEquals(new int[] {1, 1}, ipc.send(IPC_SURFACE_NEW_FILE, 6, 2, "file:///no/such.png").ints(2));
	}

	/** J21: each primitive sets a pixel it covers and leaves another clear (device pixels at prescale 3). */
	@Test
	public void primitivesPaintTheirPixels() throws Exception {
		start(1280, 720);
		// Each row holds the opcode, its arguments after the surface id, a device pixel that must
		// be painted, and one that must stay clear. For example, FILL_RECT 2,2,10,10 covers engine
		// units 2 to 12, which is device pixels 6 to 36, so (15,15) is painted and (45,45) is not.
		Object[][] cases = {
				{IPC_SURFACE_FILL_RECT, new Object[] {new int[] {2, 2, 10, 10}}, 15, 15, 45, 45},
				{IPC_SURFACE_DRAW_RECT, new Object[] {new int[] {2, 2, 10, 10}}, 6, 15, 18, 18},
				{IPC_SURFACE_FILL_ROUND_RECT, new Object[] {new int[] {2, 2, 10, 10}, 2, 2}, 18, 18, 45, 45},
				{IPC_SURFACE_DRAW_ROUND_RECT, new Object[] {new int[] {2, 2, 10, 10}, 2, 2}, 6, 18, 18, 18},
				{IPC_SURFACE_FILL_POLYGON, new Object[] {List.of(new int[] {2, 2}, new int[] {12, 2}, new int[] {2, 12})}, 12, 12, 30, 30},
				{IPC_SURFACE_DRAW_POLYGON, new Object[] {List.of(new int[] {2, 2}, new int[] {12, 2}, new int[] {2, 12}), true}, 21, 6, 12, 12},
				{IPC_SURFACE_FILL_ELLIPSE, new Object[] {new int[] {10, 10}, 5, 5, 0, 360}, 30, 30, 6, 6},
				{IPC_SURFACE_DRAW_ELLIPSE, new Object[] {new int[] {10, 10}, 5, 5, 0, 360}, 15, 31, 31, 31},
				{IPC_SURFACE_FILL_ELLIPSE, new Object[] {new int[] {10, 10}, 5, 5, 0, 180}, 30, 40, 30, 20},
				{IPC_SURFACE_DRAW_LINE, new Object[] {0, 0, 19, 19}, 30, 30, 6, 45},
		};
		int id = 10;
		for (Object[] c : cases) {
			surface(id, 20, 20).send(IPC_SURFACE_SET_COLOR, id, WHITE);
			Object[] args = (Object[]) c[1];
			// The surface id is put in front of the case's arguments because every surface request
			// starts with it.
			Object[] request = new Object[args.length + 1];
			request[0] = id;
			System.arraycopy(args, 0, request, 1, args.length);
			ipc.send((Connector.Opcode) c[0], request);
			sync();
			// Only a non-zero alpha is required, which tolerates antialiased edges of lines and
			// curves.
			assertTrue(c[0] + " set", Color.alpha(bitmap(id).getPixel((int) c[2], (int) c[3])) > 0);
			assertEquals(c[0] + " clear", 0, bitmap(id).getPixel((int) c[4], (int) c[5]));
			id++;
		}
		surface(id, 20, 20).send(IPC_SURFACE_SET_COLOR, id, WHITE).send(IPC_SURFACE_FILL_RECT, id, new int[] {0, 0, 20, 20});
		ipc.send(IPC_SURFACE_CLEAR_RECT, id, new int[] {0, 0, 5, 5});
		sync();
		// The cleared engine rect 0..5 is device pixels 0..15, so (6,6) is transparent while
		// (30,30) keeps the white fill.
		assertEquals(0, bitmap(id).getPixel(6, 6));
		assertEquals(Color.WHITE, bitmap(id).getPixel(30, 30));
	}

	/** J22: font metrics, a text box that leaves the session alive with its background, and UTF-8 measures. */
	@Test
	public void textRequests() throws Exception {
		start(1280, 720);
		surface(3, 60, 20);
		// The request sends a family list, a size of 20 and three flags. The reply gives three
		// ints, asserted as ascent, descent, and a third value equal to 1.
		int[] font = ipc.send(IPC_SURFACE_APPLY_FONT, 3, List.of("tiresias"), 20, false, false, false).ints(3);
		assertTrue(font[0] > font[1] && font[1] > 0 && font[2] == 1);
		assertEquals(font[0], ipc.send(IPC_SURFACE_FONT_ASCENT, 3).readInt());
		assertEquals(font[1], ipc.send(IPC_SURFACE_FONT_DESCENT, 3).readInt());
		ipc.send(IPC_SURFACE_SET_COLOR, 3, WHITE).send(IPC_SURFACE_DRAW_TEXT, 3, new int[] {2, 15}, "olá");
		ipc.send(IPC_SURFACE_DRAW_TEXT_BOX, 3, new int[] {0, 0, 60, 20}, "Hi", 0, 0, BLUE);
		// The text box's blue background covers the whole box, including (55,18), far from where
		// "Hi" is drawn.
		assertArrayEquals(BLUE, ipc.send(IPC_SURFACE_GET_PIXEL_COLOR, 3, new int[] {55, 18}).ints(4));
		// "olá" takes three bytes in UTF-8. Equal measures for both strings show that the
		// byte-length prefix was decoded as UTF-8 text, not counted as characters.
		assertArrayEquals(ipc.send(IPC_SURFACE_MEASURE_TEXT, 3, "ola").ints(2), ipc.send(IPC_SURFACE_MEASURE_TEXT, 3, "olá").ints(2));
	}

	/** J23: blit, multi-blit, scale of a sub-region reaching the last column, rotate by 90. */
	@Test
	public void compositing() throws Exception {
		start(1280, 720);
		surface(3, 10, 10).send(IPC_SURFACE_SET_COLOR, 3, RED).send(IPC_SURFACE_FILL_RECT, 3, new int[] {0, 0, 10, 10});
		surface(4, 20, 20).send(IPC_SURFACE_BLIT, 4, new int[] {5, 5}, 3, new int[] {0, 0, 10, 10});
		surface(5, 20, 20).send(IPC_SURFACE_MULTI_BLIT, 5, List.of(new int[] {0, 0}, new int[] {10, 10}), List.of(3, 3),
				List.of(new int[] {0, 0, 10, 10}, new int[] {0, 0, 10, 10}));
		surface(6, 10, 10).send(IPC_SURFACE_SCALE, 6, new int[] {0, 0, 10, 10}, 3, new int[] {5, 0, 5, 10}, false, false);
		surface(7, 10, 10).send(IPC_SURFACE_SET_COLOR, 7, RED).send(IPC_SURFACE_FILL_RECT, 7, new int[] {0, 0, 5, 10});
		surface(8, 10, 10).send(IPC_SURFACE_ROTATE, 7, 90, 8);
		sync();
		// The blit destination (5,5) is device pixel 15, so (21,21) lies inside the red copy and
		// (6,6) outside it.
		assertEquals(Color.RED, bitmap(4).getPixel(21, 21));
		assertEquals(0, bitmap(4).getPixel(6, 6));
		assertEquals(Color.RED, bitmap(5).getPixel(15, 15));
		// The two copies land at engine (0,0) and (10,10), device 0..30 and 30..60. Both diagonal
		// samples are red, and the off-diagonal (15,45) stays clear.
		assertEquals(Color.RED, bitmap(5).getPixel(45, 45));
		assertEquals(0, bitmap(5).getPixel(15, 45));
		// Source columns 5..10 are stretched over the whole target; device column 29, the last
		// one, must still be red.
		assertEquals(Color.RED, bitmap(6).getPixel(29, 15));
		// The red left half of surface 7 becomes the top half of surface 8, so (15,6) is red and
		// (15,24) is clear.
		assertEquals(Color.RED, bitmap(8).getPixel(15, 6));
		assertEquals(0, bitmap(8).getPixel(15, 24));
	}

	/** J24 and J25: pixels set and read in both forms; a surface saved as a PNG. */
	@Test
	public void pixelsAndSaveAsImage() throws Exception {
		start(1280, 720);
		surface(3, 10, 10).send(IPC_SURFACE_SET_PIXEL_COLOR, 3, new int[] {1, 1}, new int[] {0, 255, 0, 255});
		assertArrayEquals(new int[] {0, 255, 0, 255}, ipc.send(IPC_SURFACE_GET_PIXEL_COLOR, 3, new int[] {1, 1}).ints(4));
		// The same pixel read as one packed ARGB int: opaque green is 0xFF00FF00.
		assertEquals(0xFF00FF00, ipc.send(IPC_SURFACE_GET_PIXEL, 3, new int[] {1, 1}).readInt());

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.png");
		assertEquals(1, ipc.send(IPC_SURFACE_SAVE_AS_IMAGE, 3, "file://" + png.getPath()).readInt());
		Bitmap saved = BitmapFactory.decodeFile(png.getPath());
		// The PNG is saved at device resolution, 10 × 3 = 30 pixels wide. Engine pixel (1,1) is
		// device 3..6, so (3,3) is green and (20,20) stays transparent.
		assertEquals(30, saved.getWidth());
		assertEquals(0xFF00FF00, saved.getPixel(3, 3));
		assertEquals(0, saved.getPixel(20, 20));
	}

	/** J26: a rendered layer reaches the TV app as a frame, and the view draws it. */
	@Test
	public void renderLayerDeliversFrame() throws Exception {
		start(1280, 720);
		surface(3, 427, 240).send(IPC_SURFACE_SET_COLOR, 3, RED).send(IPC_SURFACE_FILL_RECT, 3, new int[] {10, 10, 5, 5});
		ipc.send(IPC_WINDOW_RENDER_LAYER, 1, 3, List.of(new int[] {0, 0, 427, 240}));
		// The frame arrives at the full view size. The red engine rect 10..15 is device 30..45,
		// which contains (36,36).
		view.await("OnFrameReady 1280x720");
		assertEquals(Color.RED, view.frame.getPixel(36, 36));
		Bitmap drawn = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		// Drawing the view with a fresh canvas shows that it paints the last delivered frame.
		view.draw(new Canvas(drawn));
		assertEquals(Color.RED, drawn.getPixel(36, 36));
		assertEquals(0, drawn.getPixel(100, 100));
	}

	/** J9: keys and touch reach the engine; after IPC_INPUT_REGISTER_KEYS only the registered keys are taken. */
	@Test
	public void keysAndTouchReachEngine() throws Exception {
		start(1280, 720);
		view.Browser_setKeyEvent(7, 1);
		view.Browser_setKeyEvent(NCLView.EVENT_ACTION_KEY_PRESS, 1);
		view.Browser_setKeyEvent(NCLView.EVENT_ACTION_KEY_RELEASE, 1);
		TvView.awaitEngine("input ['key', 'CURSOR_UP', 'true']");
		// Exactly one release line may be logged for CURSOR_UP after the three key calls.
		assertEquals(1, ShadowLog.getLogsForTag("PresentationEngineRemote").stream()
				.filter(i -> i.msg.equals("input ['key', 'CURSOR_UP', 'false']")).count());

		TvView.idle(50);
		// The Timer thread count is taken after a short idle, so threads started by earlier input
		// do not count against the touch.
		long timers = timerThreads();
		long now = SystemClock.uptimeMillis();
		// Device point (300,150) divided by the prescale of 3 gives the engine point (100,50)
		// expected in the log.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 150, 0));
		TvView.awaitEngine("input ['pointer', 'press', '100', '50']");
		assertEquals("no thread per touch", timers, timerThreads());

		ipc.send(IPC_INPUT_REGISTER_KEYS, List.of("RED"));
		sync();
		// After RED is registered, KeyEvent returns false for an unregistered key and true for
		// RED, and no CURSOR_DOWN ever reaches the engine.
		assertFalse(GingaAPI.getInstance().KeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
		assertTrue(GingaAPI.getInstance().KeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
		TvView.awaitEngine("input ['key', 'RED', 'false']");
		assertFalse(ShadowLog.getLogsForTag("PresentationEngineRemote").stream().anyMatch(i -> i.msg.contains("CURSOR_DOWN")));
	}

	private static long timerThreads() {
		// Counts live threads whose names begin with "Timer-", which is the default name of
		// java.util.Timer threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}
}
