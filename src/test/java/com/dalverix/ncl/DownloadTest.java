/*
 * Checks the carousel download path with the recording TvView. It covers progress and completion
 * notices, the extracted files, blocks stored across finalize, caches cleared on reset, channel
 * switching and orientation. It also checks the section rules by pushing app.ts with PMT packets
 * altered. downloadCalls keeps only the download-related calls, so other peer calls cannot shift
 * the expected tails.
 */
package com.dalverix.ncl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import obvoLia.BroadcastControl.Types;
import obvoLia.GingaAPI;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends InitializedView {

	/**
	 * Pushing only these two PIDs is enough to complete a download whose carousel blocks are
	 * already held.
	 */
	private static final int PMT = 0x1FC8, AIT = 0x301;

	/**
	 * The app's private app directory: files are extracted under ginga, and blocks are stored
	 * under cache/1.
	 */
	private final File appDir = RuntimeEnvironment.getApplication().getDir("app", 0);
	private List<String> downloadCalls() {
		return view.snapshot().stream().filter(c -> c.startsWith("NotifyDownloadInfo")
				|| c.startsWith("dtvGingaPBM") || c.equals("NotifyDocumentDone")).collect(Collectors.toList());
	}

	/** J3: progress while buffering, completion, the start notification and the carousel's files. */
	@Test
	public void downloadNotifiesProgressAndExtractsCarouselFiles() throws Exception {
		view.Browser_SetChannel(1, 1, 1);
		view.push("part01.ts");
		view.push("part2.ts");
		view.await("NotifyDocumentDone");
		List<String> calls = downloadCalls();
		// Only the last four calls are compared: part01 gives progress 66 of 100, part2
		// completion, then the start notice and document done.
		assertEquals(calls.toString(), List.of("NotifyDownloadInfo 1 100 66", "NotifyDownloadInfo 2 100 100",
				"dtvGingaPBM_NotifyApplicationStartPeer 0 0 12", "NotifyDocumentDone"), calls.subList(calls.size() - 4, calls.size()));

		view.startApp("keys ESCAPE");
		// Every file of the test resource folder app must match, byte for byte, the same relative
		// path under ginga.
		Path carousel = Paths.get(getClass().getResource("/app").toURI());
		try (Stream<Path> files = Files.walk(carousel)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				assertArrayEquals(file.toString(), Files.readAllBytes(file),
						Files.readAllBytes(new File(appDir, "ginga/" + carousel.relativize(file)).toPath()));
		}
	}

	/** J3: an AIT without an active application reports that there is none. */
	@Test
	public void aitWithoutActiveAppGivesStatusEmpty() throws Exception {
		assertNoApp("noapp.ts");
	}

	/** J3: an application control code that is not listed (5) starts no app either. */
	@Test
	public void aitWithUnlistedControlCodeGivesStatusEmpty() throws Exception {
		assertNoApp("code5.ts");
	}

	private void assertNoApp(String ts) throws Exception {
		view.Browser_SetChannel(1, 1, 1);
		view.push(ts);
		// There is no event to wait for, so the check idles 200 ms and then inspects what arrived.
		TvView.idle(200);
		List<String> calls = downloadCalls();
		assertFalse(calls.toString(), calls.contains("NotifyDownloadInfo 2 100 100"));
		// The last notice must be status 0 with size -1, and completion must never have been
		// reported.
		assertEquals("NotifyDownloadInfo 0 100 -1", calls.get(calls.size() - 1));
	}

	/** J4: back on a channel its program is restored: PMT and AIT alone complete it. */
	@Test
	public void channelSwitchRestoresProgram() throws Exception {
		view.download("app.ts");
		view.Browser_SetChannel(2, 1, 2);
		view.Browser_SetChannel(1, 1, 1);
		// After switching away and back, only PMT and AIT are pushed; completion must still come
		// from the blocks kept for channel 1.
		view.clear();
		view.push("app.ts", PMT, AIT);
		view.await("NotifyDownloadInfo 2 100 100");
	}

	/** J4: Browser_Finalize stores the blocks, and a later session completes with the missing block alone. */
	@Test
	public void storedBlocksCompleteDownloadInLaterSession() throws Exception {
		view.Browser_SetChannel(1, 1, 1);
		view.push("part01.ts");
		view.await("NotifyDownloadInfo 1 100 66");
		view.Browser_Finalize();
		// part01 alone left two blocks, and finalize writes them to cache/1. After initializing
		// again, pushing part2.ts alone must let the app start.
		String[] stored = new File(appDir, "cache/1").list();
		assertEquals(2, stored.length);

		view.Browser_Initialize(new Rect(0, 0, 1280, 720), NCLView.NCL_LANDSCAPE, "");
		view.download("part2.ts");
		view.startApp("keys ESCAPE");
		assertTrue(new File(appDir, "ginga/main.ncl").isFile());
	}

	/** J5: a reset clears the caches, reselects the program and calls the listener, also when asked before initialize. */
	@Test
	public void resetClearsCachesAndCallsListener() throws Exception {
		view.download("app.ts");
		view.setOnResetInteractiveServiceMemory(() -> view.record("OnResetInteractiveServiceMemory"));
		view.clear();
		// The first call recorded after the reset must carry null, and the program's filters must
		// be requested again.
		view.ResetInteractiveServiceMemory();
		view.await("OnResetInteractiveServiceMemory");
		assertEquals("OnSectionFilterRequest null", view.snapshot().get(0));
		assertTrue(view.snapshot().contains("OnSectionFilterRequest 1fc8,10,11,14,27"));
		view.push("app.ts", PMT, AIT);
		TvView.idle(200);
		// Unlike after a channel switch, PMT and AIT no longer complete the download, because the
		// reset dropped the blocks.
		assertFalse(view.has("NotifyDownloadInfo 2 100 100"));
		view.download("app.ts");
		view.Browser_Finalize();
		assertTrue(new File(appDir, "cache/1").list().length > 0);

		// A fresh view is asked to reset before Browser_Initialize. The listener is awaited after
		// initialize, and the cache/1 written by the last finalize must then be gone.
		view = new TvView(RuntimeEnvironment.getApplication());
		view.setOnResetInteractiveServiceMemory(() -> view.record("OnResetInteractiveServiceMemory"));
		view.ResetInteractiveServiceMemory();
		view.Browser_Initialize(new Rect(0, 0, 1280, 720), NCLView.NCL_LANDSCAPE, "");
		view.await("OnResetInteractiveServiceMemory");
		assertFalse(new File(appDir, "cache/1").exists());
	}

	/** J8: an abort ends the engine; the TV app hears the end and again that the app is there. */
	@Test
	public void abortEndsApplication() throws Exception {
		view.download("app.ts");
		view.startApp("keys ESCAPE");
		view.clear();
		GingaAPI.getInstance().applicationAbortRequest();
		view.await("NotifyDownloadInfo 2 100 100");
		List<String> calls = view.snapshot();
		// The first four calls after an abort must come in this exact order.
		assertEquals(calls.toString(), List.of("OnGingaModeEnd", "NCL_AllMediaStop", "dtvGingaPBM_NotifyApplicationStopPeer 0 0",
				"NotifyDownloadInfo 2 100 100"), calls.subList(0, 4));
	}

	/** J8: hiding the view sends the engine an ESCAPE release, which ends the stand-in's document. */
	@Test
	public void goneViewSendsEscapeRelease() throws Exception {
		view.download("app.ts");
		view.startApp("keys ESCAPE", "sleep 1.5");
		view.setVisibility(View.GONE);
		// The engine log must show the ESCAPE key input with true as its third field.
		TvView.awaitEngine("input ['key', 'ESCAPE', 'true']");
		view.await("OnGingaModeEnd");
	}

	/** J10: the PMT's doc_res 0xB is a portrait application. */
	@Test
	public void portraitDocResGivesPortrait() throws Exception {
		view.download("portrait.ts");
		assertEquals(Types.GingaAppParams.APP_ORIENTATION.PORTRAIT, GingaAPI.getInstance().getApplicationOrientation());
		// The start notice ends in 11 here, against 12 for the landscape app in the first test.
		assertTrue(view.has("dtvGingaPBM_NotifyApplicationStartPeer 0 0 11"));
	}

	/**
	 * Pushes all of app.ts, changing each PMT packet in place just before it is pushed, then idles
	 * 200 ms.
	 */
	private void pushMutatingPmt(java.util.function.Consumer<byte[]> mutation) throws Exception {
		List<byte[]> packets = new ArrayList<byte[]>(TvView.packets("app.ts"));
		for (byte[] packet : packets) {
			if (TvView.pid(packet) == PMT)
				mutation.accept(packet);
			view.Browser_PushDemuxIncomingPacket(packet);
		}
		TvView.idle(200);
	}

	/** Section rules: a continuity gap drops the partial section. */
	@Test
	public void continuityGapDropsPartialSection() throws Exception {
		view.Browser_SetChannel(1, 1, 1);
		int[] cc = {0};
		// Rewrites the 4-bit continuity counter in byte 3 to step by 2 (2, 4, 6 and so on,
		// wrapping after 15), so each PMT packet looks like it follows a lost one. No call may
		// then mention 300.
		pushMutatingPmt(p -> p[3] = (byte) ((p[3] & 0xF0) | ((cc[0] += 2) & 0x0F)));
		assertFalse(view.has("NotifyDocumentDone"));
		assertFalse(view.snapshot().toString(), view.snapshot().stream().anyMatch(c -> c.contains("300")));
	}

	/** Section rules: a section with a bad CRC is rejected. */
	@Test
	public void badCrcRejectsSection() throws Exception {
		view.Browser_SetChannel(1, 1, 1);
		pushMutatingPmt(p -> {
			// The section length is the low 12 bits of bytes 6 and 7. With the section taken to
			// start at byte 5, 5 + 3 + length - 1 is its last byte, whose low bit is flipped: a
			// length of 30 flips byte 37.
			int length = ((p[6] & 0x0F) << 8) | (p[7] & 0xFF);
			p[5 + 3 + length - 1] ^= 0x01;
		});
		assertFalse(view.has("NotifyDocumentDone"));
	}

	/** Section rules: packets on PIDs not requested are not forwarded: the carousel before the PMT is lost. */
	@Test
	public void unrequestedPidIsNotForwarded() throws Exception {
		view.Browser_SetChannel(1, 1, 1);
		// The 0x300 packets are pushed before the PMT, and pushing PMT and AIT afterwards cannot
		// bring them back.
		view.push("app.ts", 0x300);
		view.push("app.ts", PMT, AIT);
		TvView.idle(200);
		assertFalse(view.has("NotifyDocumentDone"));
	}
}
