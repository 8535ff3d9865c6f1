/*
 * Shared setup for the IPC tests. It builds a TvView, downloads and starts app.ts with an engine
 * script that only waits for ESCAPE, and then opens a second client on the "gingaSock" socket. On
 * that client it creates window 1 and canvas 2, which later requests refer to by id. The @After
 * method closes the socket before finalizing the browser.
 */
package obvoLia.Connector;

import static obvoLia.Connector.Connector.Opcode.*;

import android.graphics.Bitmap;

import com.dalverix.ncl.TvView;

import org.junit.After;

import obvoLia.GraphicManager.IGraphicManagerCC;

/** Test helper: the downloaded app started as a TV app starts it, and a second engine session on the IPC socket. */
abstract class AppSession {

	static final int[] RED = {255, 0, 0, 255}, WHITE = {255, 255, 255, 255}, BLUE = {0, 0, 255, 255};

	TvView view;
	IpcClient ipc;

	/** Starts the downloaded app on a view of the given size; the engine stand-in waits for ESCAPE. */
	void start(int width, int height) throws Exception {
		view = TvView.initialized(width, height);
		view.download("app.ts");
		view.startApp("keys ESCAPE");
		ipc = new IpcClient("gingaSock");
		// Ids 1 and 2 are fixed here; surface, sync and the test classes all rely on them.
		ipc.send(IPC_WINDOW_NEW, 1).send(IPC_CANVAS_NEW, 2);
	}

	@After
	public void finish() throws Exception {
		ipc.close();
		view.Browser_Finalize();
	}

	IpcClient surface(int id, int w, int h) throws Exception {
		// Every surface is created on canvas 2, with its rect at the origin.
		return ipc.send(IPC_SURFACE_NEW_RECT, id, 2, new int[] {0, 0, w, h});
	}

	/** A request with a reply: every earlier request has been served. */
	void sync() throws Exception {
		ipc.send(IPC_WINDOW_GET_SIZE, 1).ints(2);
	}

	static Bitmap bitmap(int id) {
		// The cast assumes the id names a surface; any other object id throws ClassCastException.
		return ((IGraphicManagerCC.ISurface) IPCSession.getObject(id)).getBitmap();
	}

}
