/*
 * Drives the media player, GIF viewer and web viewer over the IPC socket, on the app started by
 * AppSession. Media state is checked through Robolectric's ShadowMediaPlayer and the recorded
 * dtvVideo_ChangeRectPeer lines. GIF frame timing is checked by advancing ShadowSystemClock, and
 * web pages are checked through the WebView children that the view gains and loses.
 */
package obvoLia.Connector;

import static obvoLia.Connector.Connector.Opcode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import com.dalverix.ncl.TvView;

/** Media player, GIF viewer and web viewer over the IPC socket (the app started as in GraphicsTest). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppSession {

	private static String resource(String name) throws Exception {
		// Turns a classpath resource into a file-system path, so it can be passed to the server as
		// a file name or URL.
		return Paths.get(MediaTest.class.getResource("/" + name).toURI()).toString();
	}

	/** J27: an audio player through its states, volume and mute; the broadcast video placed, fitted 4:3, and moved. */
	@Test
	public void mediaPlayer() throws Exception {
		start(320, 240);
		String audio = resource("page.html");
		// ShadowMediaPlayer needs media info registered for a data source before it can prepare
		// it; here a 10000 ms duration is given for the page.html path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(10000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The listener collects the shadow of every player created after this point, so
		// players.get(0) is the one made by IPC_MEDIA_PLAYER_INIT.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ipc.send(IPC_MEDIA_PLAYER_NEW, 20);
		assertEquals(1, ipc.send(IPC_MEDIA_PLAYER_INIT, 20, "file://" + audio).readInt());
		ShadowMediaPlayer player = players.get(0);
		ipc.send(IPC_MEDIA_PLAYER_PLAY, 20);
		sync();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		ipc.send(IPC_MEDIA_PLAYER_PAUSE, 20, true);
		sync();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		ipc.send(IPC_MEDIA_PLAYER_PAUSE, 20, false).send(IPC_MEDIA_PLAYER_VOLUME, 20, 0.25f).send(IPC_MEDIA_PLAYER_MUTE, 20, true);
		sync();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Muting sets the volume to 0 even though 0.25 was just requested. Unmuting restores 0.25,
		// as the right-volume check below shows.
		assertEquals(0f, player.getLeftVolume(), 0f);
		ipc.send(IPC_MEDIA_PLAYER_MUTE, 20, false);
		sync();
		assertEquals(0.25f, player.getRightVolume(), 0f);
		ipc.send(IPC_MEDIA_PLAYER_STOP, 20);
		sync();
		assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
		ipc.send(IPC_MEDIA_PLAYER_FINALIZE, 20);
		sync();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());

		ipc.send(IPC_MEDIA_PLAYER_NEW, 21);
		// The expected rect shows the 801x481 area fitted to a 640x480 4:3 region centred
		// horizontally at x = 80.
		assertEquals(1, ipc.send(IPC_MEDIA_PLAYER_INIT_RECT, 21, new int[] {0, 0, 801, 481}, "sbtvd-ts://video").readInt());
		view.await("dtvVideo_ChangeRectPeer [80,0][720,480]");
		ipc.send(IPC_MEDIA_PLAYER_MOVE, 21, new int[] {10, 20});
		sync();
		// Moving to (10,20) keeps the 80-pixel centring offset, giving [90,20][730,500].
		view.await("dtvVideo_ChangeRectPeer [90,20][730,500]");
	}

	private int draw() throws Exception {
		// Returns the reply to one draw of viewer 31. The test asserts its values against the
		// advanced clock.
		return ipc.send(IPC_GIFVIEWER_DRAW, 31).readInt();
	}

	/** J28: a two-frame GIF (10 cs red, 20 cs blue) drawn by the clock, frozen, stopped; a missing file. */
	@Test
	public void gifViewer() throws Exception {
		start(1280, 720);
		surface(30, 10, 10).send(IPC_GIFVIEWER_NEW, 31, 30);
		// Viewer 32 shares surface 30, and a load of a missing file replies 0.
		assertEquals(0, ipc.send(IPC_GIFVIEWER_NEW, 32, 30).send(IPC_GIFVIEWER_LOAD, 32, "/no/such.gif").readInt());
		assertEquals(1, ipc.send(IPC_GIFVIEWER_LOAD, 31, resource("red-blue.gif")).readInt());
		// The duration is the sum of the two frame delays: 100 ms + 200 ms = 300 ms.
		assertEquals(300, ipc.send(IPC_GIFVIEWER_DURATION, 31).readInt());
		assertEquals(100, draw());
		assertEquals(Color.RED, bitmap(30).getPixel(29, 29));
		// Surface 30 is 10 engine units, or 30 device pixels. Red at both (0,0) and (29,29) shows
		// the frame covers the whole surface.
		assertEquals(Color.RED, bitmap(30).getPixel(0, 0));
		ShadowSystemClock.advanceBy(Duration.ofMillis(150));
		// At 150 ms the second frame (100..300 ms) is shown, and the draw replies 150.
		assertEquals(150, draw());
		assertEquals(Color.BLUE, bitmap(30).getPixel(29, 15));
		ShadowSystemClock.advanceBy(Duration.ofMillis(150));
		// At 300 ms the cycle ends, and the draw replies 0.
		assertEquals(0, draw());
		ipc.send(IPC_GIFVIEWER_FREEZE, 31, true);
		assertEquals(5000, draw());
		ipc.send(IPC_GIFVIEWER_STOP, 31);
		assertEquals(-1, draw());
	}

	private List<WebView> webViews() {
		List<WebView> found = new ArrayList<WebView>();
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i) instanceof WebView)
				found.add((WebView) view.getChildAt(i));
		return found;
	}

	/** J29: the page is placed over the surface's screen area at each render, once; a second LOAD loads its page; STOP removes and destroys it. */
	@Test
	public void webViewer() throws Exception {
		start(1280, 720);
		String url = new File(resource("page.html")).toURI().toString();
		surface(40, 427, 240);
		surface(41, 10, 10).send(IPC_WEBVIEWER_NEW, 42, 41);
		assertEquals(1, ipc.send(IPC_WEBVIEWER_LOAD, 42, url).readInt());
		for (int i = 0; i < 2; i++) {
			// Each pass draws the page, blits its surface 41 into surface 40 at engine (5,5) and
			// renders the layer. Running the pass twice checks that the page is placed again
			// without a second WebView being added.
			ipc.send(IPC_WEBVIEWER_DRAW, 42).send(IPC_SURFACE_BLIT, 40, new int[] {5, 5}, 41, new int[] {0, 0, 10, 10});
			ipc.send(IPC_WINDOW_RENDER_LAYER, 1, 40, List.of(new int[] {0, 0, 427, 240}));
			sync();
			TvView.idle(100);
		}
		List<WebView> pages = webViews();
		assertEquals(1, pages.size());
		assertEquals(url, shadowOf(pages.get(0)).getLastLoadedUrl());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pages.get(0).getLayoutParams();
		// The margins are the blit point (5,5) times the prescale of 3.
		assertEquals(List.of(15, 15, 28, 28), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertEquals(1, ipc.send(IPC_WEBVIEWER_LOAD, 42, url + "?second").readInt());
		TvView.idle(100);
		// The second LOAD reuses the same WebView rather than adding another.
		assertEquals(url + "?second", shadowOf(pages.get(0)).getLastLoadedUrl());
		ipc.send(IPC_WEBVIEWER_STOP, 42);
		sync();
		TvView.idle(100);
		assertTrue(webViews().isEmpty());
		// STOP both removes the WebView from the view and destroys it.
		assertTrue(shadowOf(pages.get(0)).wasDestroyCalled());
	}
}
