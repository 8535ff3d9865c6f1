/*
 * Bridges a local IPC server and the graphics, media and input managers obtained from ARUIServer.
 * start() builds an IPCServer, binds one handler per opcode number, then starts it on the
 * manager's context. Events flowing the other way, such as keys, pointer actions, SMS results and
 * incoming messages, become lists of strings on one unbounded queue. dispatch() hands those lists
 * out one at a time, blocking the caller until one exists, so producers never wait. stop() shuts
 * the server down and releases any registered broadcast receivers, after which getPort() can no
 * longer be used.
 */
package obvoLia.Connector;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lge.ARUIServer.ARUIServer;

import obvoLia.GraphicManager.IGraphicManagerCC;
import obvoLia.InputManager.IInputManagerCC;
import obvoLia.MediaControl.IMediaControlCC;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Connector implements IConnector {

	final public static String TAG = "Connector";
	
	/**
	 * Maps each IPC operation to the integer key that start() passes to IPCServer.registerHandler;
	 * only the stored value matters, not the constant's position in the enum.
	 */
	enum Opcode { 
		IPC_NULL (0x00),
		IPC_CLOSE (0x01),
		IPC_DELETE (0x02),
		IPC_CANVAS_NEW (0x10),
		IPC_CANVAS_GET_SIZE (0x11),
		IPC_INPUT_EVENT (0x20),
		IPC_INPUT_REGISTER_KEYS (0x21),
		IPC_MEDIA_PLAYER_NEW (0x30),
		IPC_MEDIA_PLAYER_INIT_RECT (0x31),
		IPC_MEDIA_PLAYER_INIT (0x32),
		IPC_MEDIA_PLAYER_FINALIZE (0x33),
		IPC_MEDIA_PLAYER_PLAY (0x34),
		IPC_MEDIA_PLAYER_STOP (0x35),
		IPC_MEDIA_PLAYER_PAUSE (0x36),		
		IPC_MEDIA_PLAYER_MUTE (0x37),
		IPC_MEDIA_PLAYER_VOLUME (0x38),
		IPC_MEDIA_PLAYER_MOVE (0x39),
		IPC_MEDIA_PLAYER_RESIZE (0x3a),
		IPC_SI_SERVICES (0x40),
		IPC_SI_MOSAIC (0x41),
		IPC_SI_CURRENT_EPG (0x42),
		IPC_SI_NEXT_EPG (0x43),
		IPC_SI_SCHEDULE_EPG (0x44),
		IPC_SI_TIME (0x45),
		IPC_SMS_REGISTER (0x50),
		IPC_SMS_SEND (0x51),
		IPC_SURFACE_NEW_FILE (0x60),
		IPC_SURFACE_NEW_RECT (0x61),
		IPC_SURFACE_GET_CLIP (0x62),
		IPC_SURFACE_SET_CLIP (0x63),
		IPC_SURFACE_GET_OPACITY (0x64),
		IPC_SURFACE_SET_OPACITY (0x65),
		IPC_SURFACE_SET_COLOR (0x66),
		IPC_SURFACE_APPLY_FONT (0x67),
		IPC_SURFACE_FONT_ASCENT (0x68),
		IPC_SURFACE_FONT_DESCENT (0x69),
		IPC_SURFACE_DRAW_LINE (0x6a),
		IPC_SURFACE_DRAW_RECT (0x6b),
		IPC_SURFACE_FILL_RECT (0x6c),
		IPC_SURFACE_DRAW_ROUND_RECT (0x6d),
		IPC_SURFACE_FILL_ROUND_RECT (0x6e),
		IPC_SURFACE_DRAW_POLYGON (0x6f),
		IPC_SURFACE_FILL_POLYGON (0x70),
		IPC_SURFACE_DRAW_ELLIPSE (0x71),
		IPC_SURFACE_FILL_ELLIPSE (0x72),
		IPC_SURFACE_DRAW_TEXT (0x73),
		IPC_SURFACE_DRAW_TEXT_BOX (0x74),
		IPC_SURFACE_MEASURE_TEXT (0x75),		
		IPC_SURFACE_CLEAR_RECT (0x76),
		IPC_SURFACE_SET_COMP_MODE (0x77),
		IPC_SURFACE_BLIT (0x78),
		IPC_SURFACE_MULTI_BLIT (0x79),
		IPC_SURFACE_SCALE (0x7a),
		IPC_SURFACE_ROTATE (0x7b),
		IPC_SURFACE_RESIZE (0x7c),
		IPC_SURFACE_GET_PIXEL (0x7d),
		IPC_SURFACE_SET_PIXEL (0x7e),
		IPC_SURFACE_GET_PIXEL_COLOR (0x7f),
		IPC_SURFACE_SET_PIXEL_COLOR (0x80),
		IPC_SURFACE_SAVE_AS_IMAGE (0x81),
		IPC_GIFVIEWER_NEW (0x88),
		IPC_GIFVIEWER_LOAD (0x89),
		IPC_GIFVIEWER_STOP (0x8a),
		IPC_GIFVIEWER_DRAW (0x8b),
		IPC_GIFVIEWER_FREEZE (0x8c),
		IPC_GIFVIEWER_DURATION (0x8d),
		IPC_WEBVIEWER_NEW (0x90),
		IPC_WEBVIEWER_LOAD (0x91),
		IPC_WEBVIEWER_STOP (0x92),
		IPC_WEBVIEWER_DRAW (0x93),
		IPC_WEBVIEWER_DISPATCH_KEY (0x94),
		IPC_WEBVIEWER_DISPATCH_PTR (0x95),
		IPC_WINDOW_NEW (0xa0),
		IPC_WINDOW_GET_SIZE (0xa1),
		IPC_WINDOW_RENDER_LAYER (0xa3),
		;
		private int opcode;
		
		Opcode(int opcode) {
			this.opcode = opcode;
		}
		
		/**
		 * Scans every constant linearly. A value with no match yields IPC_NULL instead of null or
		 * an exception: lookup(0x21) gives IPC_INPUT_REGISTER_KEYS, while lookup(0xa2) gives
		 * IPC_NULL.
		 */
		public static Opcode lookup(int value) {
			for(Opcode c : Opcode.values()) {
				if (c.getValue() == value) {
					return c;
				}
			}
			return IPC_NULL;
		}
		public int getValue() { return this.opcode; }
	};
	
	/**
	 * Hand-off point between the key, pointer and SMS producers and dispatch().
	 * LinkedBlockingQueue is unbounded and thread-safe, so add() never blocks for capacity and
	 * take() waits until an element exists.
	 */
	private final BlockingQueue<List<String>> inputs = new LinkedBlockingQueue<List<String>>();
	
	/**
	 * Supplies the context and the three managers used by start() and by the SMS receiver methods.
	 */
	private ARUIServer manager;
	/**
	 * Set by start() and cleared by stop(); getPort() reads it without a null check.
	 */
	private IPCServer server = null;
	

	// SMS Listener Fields
	private BroadcastReceiver sentSMSReceiver = null;
	/**
	 * Registered by registerSMSReceiver; stop() unregisters it only when this field is non-null.
	 */
	private BroadcastReceiver SMSReceiver = null;


	/**
	 * The server starts from the constructor, so a Connector is live once it exists and a start
	 * failure surfaces from new Connector(...) itself.
	 */
	public Connector(ARUIServer manager) {
		this.manager = manager;
		this.start();
	}

	private void start() {
		Log.i(TAG, "Starting Connector");

		// Each manager is fetched once and shared by every handler built below that needs it;
		// handlers needing none are created without arguments.
		IGraphicManagerCC graphicManager = manager.getGraphicManagerInstance();
		IMediaControlCC mediaManager = manager.getMediaControlInstance();
		IInputManagerCC inputManager = manager.getInputManagerInstance();

		// Every registerHandler call completes before server.start() runs, so the handler table is
		// complete when the server begins.
		server = new IPCServer();

		server.registerHandler(Opcode.IPC_DELETE.getValue(), new DeleteHandler());
		server.registerHandler(Opcode.IPC_CANVAS_NEW.getValue(), new CanvasHandlers.CanvasNew(graphicManager));
		server.registerHandler(Opcode.IPC_CANVAS_GET_SIZE.getValue(), new CanvasHandlers.CanvasGetSizeImpl());

		// InputEvent is the only handler here built with the Connector itself instead of a
		// manager.
		server.registerHandler(Opcode.IPC_INPUT_EVENT.getValue(), new InputHandlers.InputEvent(this));
		server.registerHandler(Opcode.IPC_INPUT_REGISTER_KEYS.getValue(), new InputHandlers.InputRegisterKeys(inputManager));
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_NEW.getValue(), new MediaPlayerHandlers.MediaPlayerNew(mediaManager));
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_INIT_RECT.getValue(), new MediaPlayerHandlers.MediaPlayerInitRect());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_INIT.getValue(), new MediaPlayerHandlers.MediaPlayerInit());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_FINALIZE.getValue(), new MediaPlayerHandlers.MediaPlayerFinalize());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_PLAY.getValue(), new MediaPlayerHandlers.MediaPlayerPlay());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_STOP.getValue(), new MediaPlayerHandlers.MediaPlayerStop());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_PAUSE.getValue(), new MediaPlayerHandlers.MediaPlayerPause());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_MUTE.getValue(), new MediaPlayerHandlers.MediaPlayerMute());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_VOLUME.getValue(), new MediaPlayerHandlers.MediaPlayerVolume());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_MOVE.getValue(), new MediaPlayerHandlers.MediaPlayerMove());
		server.registerHandler(Opcode.IPC_MEDIA_PLAYER_RESIZE.getValue(), new MediaPlayerHandlers.MediaPlayerResize());

		server.registerHandler(Opcode.IPC_SURFACE_NEW_FILE.getValue(), new SurfaceHandlers.SurfaceFile(graphicManager));
		server.registerHandler(Opcode.IPC_SURFACE_NEW_RECT.getValue(), new SurfaceHandlers.SurfaceRect(graphicManager));
		server.registerHandler(Opcode.IPC_SURFACE_GET_CLIP.getValue(), new SurfaceHandlers.SurfaceGetClip());
		server.registerHandler(Opcode.IPC_SURFACE_APPLY_FONT.getValue(), new SurfaceHandlers.SurfaceApplyFont());
		server.registerHandler(Opcode.IPC_SURFACE_SET_CLIP.getValue(), new SurfaceHandlers.SurfaceSetClipImpl());
		server.registerHandler(Opcode.IPC_SURFACE_FONT_ASCENT.getValue(), new SurfaceHandlers.SurfaceFontAscent());
		server.registerHandler(Opcode.IPC_SURFACE_FONT_DESCENT.getValue(), new SurfaceHandlers.SurfaceFontDescent());
		server.registerHandler(Opcode.IPC_SURFACE_SET_OPACITY.getValue(), new SurfaceHandlers.SurfaceSetOpacity());
		server.registerHandler(Opcode.IPC_SURFACE_GET_OPACITY.getValue(), new SurfaceHandlers.SurfaceGetOpacity());
		server.registerHandler(Opcode.IPC_SURFACE_SET_COLOR.getValue(), new SurfaceHandlers.SurfaceSetColorImpl());
		server.registerHandler(Opcode.IPC_SURFACE_SAVE_AS_IMAGE.getValue(), new SurfaceHandlers.SurfaceSaveAsImage());
		server.registerHandler(Opcode.IPC_SURFACE_DRAW_LINE.getValue(), new SurfaceHandlers.SurfaceDrawLineImpl());
		server.registerHandler(Opcode.IPC_SURFACE_DRAW_RECT.getValue(), new SurfaceHandlers.SurfaceDrawRectImpl());
		server.registerHandler(Opcode.IPC_SURFACE_FILL_RECT.getValue(), new SurfaceHandlers.SurfaceFillRectImpl());
		server.registerHandler(Opcode.IPC_SURFACE_DRAW_ROUND_RECT.getValue(), new SurfaceHandlers.SurfaceDrawRoundRectImpl());
		server.registerHandler(Opcode.IPC_SURFACE_FILL_ROUND_RECT.getValue(), new SurfaceHandlers.SurfaceFillRoundRectImpl());
		server.registerHandler(Opcode.IPC_SURFACE_DRAW_POLYGON.getValue(), new SurfaceHandlers.SurfaceDrawPolygonImpl());
		server.registerHandler(Opcode.IPC_SURFACE_FILL_POLYGON.getValue(), new SurfaceHandlers.SurfaceFillPolygonImpl());
		server.registerHandler(Opcode.IPC_SURFACE_DRAW_ELLIPSE.getValue(), new SurfaceHandlers.SurfaceDrawEllipseImpl());
		server.registerHandler(Opcode.IPC_SURFACE_FILL_ELLIPSE.getValue(), new SurfaceHandlers.SurfaceFillEllipseImpl());
		server.registerHandler(Opcode.IPC_SURFACE_DRAW_TEXT.getValue(), new SurfaceHandlers.SurfaceDrawTextImpl());
		server.registerHandler(Opcode.IPC_SURFACE_DRAW_TEXT_BOX.getValue(), new SurfaceHandlers.SurfaceDrawTextBoxImpl());
		server.registerHandler(Opcode.IPC_SURFACE_MEASURE_TEXT.getValue(), new SurfaceHandlers.SurfaceMeasureTextImpl());
		server.registerHandler(Opcode.IPC_SURFACE_CLEAR_RECT.getValue(), new SurfaceHandlers.SurfaceClearImpl());
		server.registerHandler(Opcode.IPC_SURFACE_BLIT.getValue(), new SurfaceHandlers.SurfaceBlitImpl());
		server.registerHandler(Opcode.IPC_SURFACE_MULTI_BLIT.getValue(), new SurfaceHandlers.SurfaceMultiBlitImpl());
		server.registerHandler(Opcode.IPC_SURFACE_SCALE.getValue(), new SurfaceHandlers.SurfaceScaleImpl());
		server.registerHandler(Opcode.IPC_SURFACE_ROTATE.getValue(), new SurfaceHandlers.SurfaceRotateImpl());
		server.registerHandler(Opcode.IPC_SURFACE_RESIZE.getValue(), new SurfaceHandlers.SurfaceResizeImpl());
		server.registerHandler(Opcode.IPC_SURFACE_GET_PIXEL_COLOR.getValue(), new SurfaceHandlers.SurfaceGetPixelColorImpl());
		server.registerHandler(Opcode.IPC_SURFACE_SET_PIXEL_COLOR.getValue(), new SurfaceHandlers.SurfaceSetPixelColorImpl());
		server.registerHandler(Opcode.IPC_SURFACE_GET_PIXEL.getValue(), new SurfaceHandlers.SurfaceGetPixel());
		server.registerHandler(Opcode.IPC_SURFACE_SET_COMP_MODE.getValue(), new SurfaceHandlers.SurfaceSetCompositionModeImpl());


		server.registerHandler(Opcode.IPC_GIFVIEWER_NEW.getValue(), new GifViewerHandlers.GifViewerNew(mediaManager));
		server.registerHandler(Opcode.IPC_GIFVIEWER_LOAD.getValue(), new GifViewerHandlers.GifViewerLoad());
		server.registerHandler(Opcode.IPC_GIFVIEWER_STOP.getValue(), new GifViewerHandlers.GifViewerStop());
		server.registerHandler(Opcode.IPC_GIFVIEWER_DRAW.getValue(), new GifViewerHandlers.GifViewerDraw());
		server.registerHandler(Opcode.IPC_GIFVIEWER_FREEZE.getValue(), new GifViewerHandlers.GifViewerFreeze());
		server.registerHandler(Opcode.IPC_GIFVIEWER_DURATION.getValue(), new GifViewerHandlers.GifViewerDuration());

		server.registerHandler(Opcode.IPC_WEBVIEWER_NEW.getValue(), new WebViewerHandlers.WebViewerNew(mediaManager));
		server.registerHandler(Opcode.IPC_WEBVIEWER_LOAD.getValue(), new WebViewerHandlers.WebViewerLoad());
		server.registerHandler(Opcode.IPC_WEBVIEWER_STOP.getValue(), new WebViewerHandlers.WebViewerStop());
		server.registerHandler(Opcode.IPC_WEBVIEWER_DRAW.getValue(), new WebViewerHandlers.WebViewerDraw());


		server.registerHandler(Opcode.IPC_WINDOW_NEW.getValue(), new WindowHandlers.WindowNew(graphicManager));
		server.registerHandler(Opcode.IPC_WINDOW_GET_SIZE.getValue(), new WindowHandlers.WindowGetSizeImpl());
		server.registerHandler(Opcode.IPC_WINDOW_RENDER_LAYER.getValue(), new WindowHandlers.WindowRenderLayer());


		// Checked exceptions from starting are rethrown unchecked, so construction fails rather
		// than returning normally.
		try {
			server.start(manager.getContext());
		} catch(Exception e) {
			throw new RuntimeException(e);
		}

	}


    /**
     * Returns the next queued list, blocking while the queue is empty. An interruption returns
     * ["interrupt"] and any other failure returns ["error"], so callers always receive a list and
     * must check for these markers.
     */
    public List<String> dispatch() {
        try {
            return inputs.take();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted");
            return Arrays.asList("interrupt");
        } catch (Exception e) {
            Log.e(TAG, "Error recovering input event", e);
            return Arrays.asList("error");
        }
    }

	/**
	 * LinkedBlockingQueue rejects a null list with a NullPointerException, but a list that
	 * contains null elements is accepted.
	 */
	public void sendEvent(List<String> event) {
		inputs.add(event);
	}

	@Override
	public void sendKeyEvent(KeyEvent keyEvent) {
		// KeyTranslator alone decides how the key becomes strings; the result joins the same queue
		// as pointer and SMS events.
		List<String> event = KeyTranslator.keyTranslator.encode(keyEvent);
		sendEvent(event);
	}

	/**
	 * Only ACTION_DOWN maps to press and ACTION_MOVE to move; every other action, ACTION_UP
	 * included, counts as release. For example, (10, 20, 0) queues ["pointer", "press", "10",
	 * "20"].
	 */
	@Override
	public void sendPointerEvent(int x, int y, int action) {
		String touch = null;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			touch = "press";
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			touch = "move";
			break;
		}
		default: {
			touch = "release";
			break;
		}
		}
		// The coordinates become decimal strings through concatenation, so a negative value keeps
		// its sign: x = -5 gives "-5".
		List<String> event = Arrays.asList("pointer", touch, ""+x, ""+y);
		sendEvent(event);
	}
	
	/**
	 * Registers on the manager's context, the same context stop() uses to unregister; the field
	 * holds only the most recent receiver.
	 */
	public void registerSentSMSReceiver(BroadcastReceiver SMSReceiver, IntentFilter filter) {
		this.sentSMSReceiver = SMSReceiver;
		this.manager.getContext().registerReceiver(this.sentSMSReceiver, filter);
	}
	
	/**
	 * Does nothing when no receiver is registered; the field is cleared, so a second stop() skips
	 * it.
	 */
	private void unregisterSentSMSReceiver() {
		if (this.sentSMSReceiver != null)
			this.manager.getContext().unregisterReceiver(this.sentSMSReceiver);
		this.sentSMSReceiver = null;
	}
	

	
	/**
	 * Follows the same pattern as registerSentSMSReceiver, but this receiver can also be removed
	 * early through the public unregisterSMSReceiver.
	 */
	public void registerSMSReceiver(BroadcastReceiver SMSReceiver, IntentFilter filter) {
		this.SMSReceiver = SMSReceiver;
		this.manager.getContext().registerReceiver(this.SMSReceiver, filter);
	}
	
	/**
	 * Has no null check of its own, so call it only while a receiver is registered; stop() tests
	 * the field before calling it.
	 */
	public void unregisterSMSReceiver() {
		this.manager.getContext().unregisterReceiver(this.SMSReceiver);
		this.SMSReceiver = null;
	}

	
	/**
	 * sent is true only when error equals the empty string; any other text, or null, marks
	 * failure, and the error is still queued unchanged. For example, (to, "timeout", id) queues
	 * ["sms", "send", to, "false", "timeout", id].
	 */
	public void sendSMSResult(String to, String error, String id) {
		boolean sent = "".equals(error);
		
		List<String> event = Arrays.asList("sms", "send", to, Boolean.toString(sent), error, id);
		inputs.add(event);
		
		Log.i(TAG, "SMS result to = " + to + " | error = " + error + " | id = " + id);
	}
	
	/**
	 * The port is written as a decimal string: port 16000 gives ["sms", "receive", from, "16000",
	 * message].
	 */
	public void sendSMSEvent(String from, int port, String message) {
		List<String> event = Arrays.asList("sms", "receive", from, Integer.toString(port), message);
		inputs.add(event);
		
		Log.i(TAG, "SMS from = " + from + " | port = " + port + " | message = " + message);
	}
	

	/**
	 * Each step checks or clears its own field, so a repeated call skips work already done. The
	 * server goes first, then the sent-result receiver, then the incoming-message receiver.
	 */
	public void stop() {
		Log.i(TAG, "Stopping Connector");
				
		if (server != null) {
			server.stop();
			server = null;
		}
		this.unregisterSentSMSReceiver();

		if (this.SMSReceiver != null) this.unregisterSMSReceiver();
	}

	/**
	 * Delegates to the server, so this works only between construction and stop(); after that the
	 * server field is null.
	 */
	@Override
	public String getPort() {
		return server.getPort();
	}
	
}
