/*
 * Runs NCLView end to end the way a TV application would, inside one Robolectric test. It creates
 * the view on the main looper, then feeds it either a tuned transport stream or a prestored app
 * folder. After that it sends keys and an SMS, ends the document and can save a picture of the
 * view. Every view call goes through onMain, which posts to the main handler and blocks until the
 * task has run. The Tv subclass prints each peer call and releases the downloaded, started and
 * ended latches, which run() awaits in that order. A background thread keeps the shadow clock
 * moving the whole time.
 */
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dalverix.ncl.NCLDtvType;
import com.dalverix.ncl.NCLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import obvoLia.GingaAPI;

/**
 * The start: a small TV application that runs the library against the engine stand-in
 * (stubs/gazer). Run it with
 *
 *   GAZER_SCRIPT=script.txt mvn -q test -Dtest=TvAppExample -Dts=app.ts -Dkeys=41 -Dpng=screen.png
 *
 * Options (system properties): ts (TS file to tune), keys (browser key codes, comma separated),
 * sms (from:port:text, an incoming SMS), prestored (folder copied to external storage's DTV/app
 * and started instead of a download), stop (engine: wait for the document's end, the default;
 * abort; gone), png (writes the view as drawn).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TvAppExample {

	/**
	 * Used both to lay out and initialize the view and to size the bitmap saved for png, so the
	 * picture covers exactly the laid-out view.
	 */
	private static final Rect SCREEN = new Rect(0, 0, 1280, 720);

	/**
	 * Main-looper handler: all view calls and the posted peer answers run here, on the thread the
	 * view was created on.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Released by NotifyDownloadInfo with status 2; run() awaits it before Browser_Reload, but
	 * only when tuning a TS. A latch counts only once, so later notices change nothing.
	 */
	private final CountDownLatch downloaded = new CountDownLatch(1);
	/**
	 * Released on the first OnGingaModeStart; run() waits for it before sending any keys.
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	/**
	 * Released only after the superclass's OnGingaModeEnd has returned, so the view has finished
	 * ending the document once the await passes.
	 */
	private final CountDownLatch ended = new CountDownLatch(1);

	/** The TV application's part of the view: it prints every peer call and answers the engine. */
	private class Tv extends NCLView {
		Tv(Application context) {
			super(context);
		}

		/**
		 * Prints a peer call as its name and arguments; deepToString also expands arrays such as
		 * the PresentSelectionPeer list. It returns 0, which every int-returning peer below passes
		 * back.
		 */
		private int print(Object... call) {
			System.out.println("TV app: " + Arrays.deepToString(call));
			return 0;
		}

		/**
		 * Byte-array URLs become strings of only the given length, decoded with the platform
		 * charset.
		 */
		@Override public int dtvAudio_RequestStartPeer(byte[] url, int urlLength, int reqID) { return print("dtvAudio_RequestStartPeer", new String(url, 0, urlLength), reqID); }
		@Override public int dtvAudio_RequestStopPeer(int reqID) { return print("dtvAudio_RequestStopPeer", reqID); }
		@Override public int dtvAudio_RequestPausePeer(int reqID) { return print("dtvAudio_RequestPausePeer", reqID); }
		@Override public int dtvAudio_RequestAbortPeer(int reqID) { return print("dtvAudio_RequestAbortPeer", reqID); }
		@Override public int dtvAudio_RequestResumePeer(int reqID) { return print("dtvAudio_RequestResumePeer", reqID); }
		@Override public int dtvVideo_RequestStartPeer(byte[] url, int urlLength, Rect rect, int reqID) { return print("dtvVideo_RequestStartPeer", new String(url, 0, urlLength), rect, reqID); }
		@Override public int dtvVideo_RequestStopPeer(int reqID) { return print("dtvVideo_RequestStopPeer", reqID); }
		@Override public int dtvVideo_RequestPausePeer(int reqID) { return print("dtvVideo_RequestPausePeer", reqID); }
		@Override public int dtvVideo_RequestResumePeer(int reqID) { return print("dtvVideo_RequestResumePeer", reqID); }
		@Override public int dtvVideo_RequestAbortPeer(int reqID) { return print("dtvVideo_RequestAbortPeer", reqID); }
		@Override public int dtvVideo_ChangeRectPeer(Rect rect, int reqID) { return print("dtvVideo_ChangeRectPeer", rect, reqID); }
		@Override public int dtvAV_RequestTuneSoundPeer(int reqID, int reqID2, int reqID3) { return print("dtvAV_RequestTuneSoundPeer", reqID, reqID2, reqID3); }
		@Override public int dtvAV_SetzIndexPeer(int reqID, int reqID2) { return print("dtvAV_SetzIndexPeer", reqID, reqID2); }
		@Override public int dtvAV_SetExplicitDurPeer(int reqID, int reqID2) { return print("dtvAV_SetExplicitDurPeer", reqID, reqID2); }
		@Override public int dtvLuaEvent_RequestSIInfoPeer(NCLDtvType.TLuaSIEventParam requestInfo, int in_transId) { return print("dtvLuaEvent_RequestSIInfoPeer", in_transId); }
		@Override public void dtvGingaPBM_NotifyApplicationStopPeer(int appID, int parameter) { print("dtvGingaPBM_NotifyApplicationStopPeer", appID, parameter); }
		@Override public void NCL_AllMediaStop() { print("NCL_AllMediaStop"); }
		@Override public void NotifyDocumentDone() { print("NotifyDocumentDone"); }
		@Override public void ShowAuthPopupPeer(int command, String source, String user, String realm) { print("ShowAuthPopupPeer", command, source, user, realm); }
		@Override public void PresentSelectionPeer(NCLDtvType.TAITPresent[] apps) { print("PresentSelectionPeer", apps); }
		@Override public int dtvLuaEvent_SMSPortPeer(int port, int mode) { return print("dtvLuaEvent_SMSPortPeer", port, mode); }

		@Override
		public void dtvGingaPBM_NotifyApplicationStartPeer(int appID, int appId2, int parameter) {
			print("dtvGingaPBM_NotifyApplicationStartPeer", appID, appId2, parameter);
		}

		@Override
		public void NotifyDownloadInfo(int status, int totalSize, int downloadedSize) {
			print("NotifyDownloadInfo", status, totalSize, downloadedSize);
			// Status 2 is the completed download, as the tests expect NotifyDownloadInfo 2 100 100
			// after the last block. Progress notices with other statuses leave the latch alone.
			if (status == 2)
				downloaded.countDown();
		}

		@Override
		public int dtvLuaEvent_SMSToPeer(byte[] number, int len_number, byte[] text, int len_text, final int transid) {
			print("dtvLuaEvent_SMSToPeer", new String(number, 0, len_number), new String(text, 0, len_text), transid);
			// the SMS is taken as sent
			main.post(() -> Browser_GingaLua_SentSMSResult(transid, 0));
			// Returns at once; the posted result follows later with the same transid and 0, the
			// value the tests show coming back to the engine as sent true.
			return 0;
		}

		@Override
		public void ShowTwoButtonPopupPeer(final int command, String source) {
			print("ShowTwoButtonPopupPeer", command, source);
			// Only command 43, which the tests show is asked for a Lua TCP connection, gets an
			// automatic yes; the answer is posted so it arrives after this call returns. Other
			// popups are printed and left unanswered.
			if (command == 43)
				main.post(() -> Reply_Popup(43, true));
		}

		@Override
		public jalvoRia.GingaLayout OnGingaModeStart() {
			print("OnGingaModeStart");
			// Counted down before the superclass handles the start, so run() may go on while the
			// start is still under way.
			started.countDown();
			return super.OnGingaModeStart();
		}

		@Override
		public void OnGingaModeEnd() {
			print("OnGingaModeEnd");
			super.OnGingaModeEnd();
			// Counted down last, so waiters see the superclass's end handling already done.
			ended.countDown();
		}
	}

	/**
	 * Blocks the caller until the task has run on the main looper. The finally releases done even
	 * if the task throws, so the caller cannot hang on it. Called from the main thread itself, it
	 * would wait on its own queue.
	 */
	private void onMain(Runnable task) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		main.post(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		done.await();
	}

	/**
	 * Waits at most 60 seconds and turns a timeout into an AssertionError naming what was awaited,
	 * so a missing callback fails the run instead of hanging it.
	 */
	private static void await(CountDownLatch latch, String what) throws InterruptedException {
		if (!latch.await(60, TimeUnit.SECONDS))
			throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Copies a directory tree. Files.walk lists a directory before its entries, so each directory
	 * exists before its files are copied. Resolving through a string lets the source and target
	 * paths come from different file systems. Existing files are replaced.
	 */
	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Test
	public void run() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// Robolectric's clock stands still by itself: keep it in step with real time, as on a TV
		Thread clock = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// The interrupt sent near the end of run() stops this loop.
					return;
				}
				ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			}
		});
		// A daemon thread, so a failure before the interrupt does not keep the JVM alive.
		clock.setDaemon(true);
		clock.start();
		// One-element array that lets the lambda run on the main looper hand back the view it
		// creates.
		Tv[] holder = new Tv[1];
		onMain(() -> {
			holder[0] = new Tv(context);
			// The view is never attached to a window, so it is laid out to the full screen by
			// hand.
			holder[0].layout(SCREEN.left, SCREEN.top, SCREEN.right, SCREEN.bottom);
			holder[0].Browser_Initialize(SCREEN, NCLView.NCL_LANDSCAPE, context.getFilesDir().getPath());
		});
		Tv tv = holder[0];

		String prestored = System.getProperty("prestored", "");
		// With prestored, external storage is first marked mounted and the folder is copied to
		// DTV/app before the start request. No channel is set and no TS is read.
		if (!prestored.isEmpty()) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			copyTree(Paths.get(prestored), Environment.getExternalStorageDirectory().toPath().resolve("DTV/app"));
			onMain(() -> GingaAPI.getInstance().prestoredAppExecuteRequest());
		} else {
			// The channel is set before any packet, because the tests show that packets on PIDs
			// not yet requested are dropped.
			onMain(() -> tv.Browser_SetChannel(1, 1, 1));
			byte[] ts = Files.readAllBytes(Paths.get(System.getProperty("ts", "app.ts")));
			// Cuts the file into 188-byte transport packets and drops any trailing partial packet:
			// a 1000-byte file gives 5 packets, bytes 0 to 939. These pushes run on the test
			// thread, not through onMain.
			for (int i = 0; i + 188 <= ts.length; i += 188)
				tv.Browser_PushDemuxIncomingPacket(Arrays.copyOfRange(ts, i, i + 188));
			await(downloaded, "the download");
			onMain(tv::Browser_Reload);
		}
		// Both branches meet here and wait for OnGingaModeStart; a further second then passes
		// before any key is sent.
		await(started, "the app's start");
		Thread.sleep(1000);

		// Each code becomes a press and then a release, each run on the main looper. Spaces around
		// codes are trimmed, and an empty property splits to one empty string, which is skipped.
		for (String key : System.getProperty("keys", "").split(",")) {
			if (key.isEmpty())
				continue;
			int code = Integer.parseInt(key.trim());
			onMain(() -> tv.Browser_setKeyEvent(NCLView.EVENT_ACTION_KEY_PRESS, code));
			onMain(() -> tv.Browser_setKeyEvent(NCLView.EVENT_ACTION_KEY_RELEASE, code));
		}
		String sms = System.getProperty("sms", "");
		if (!sms.isEmpty()) {
			// Splits into at most three parts, so the text may contain colons:
			// 5550000:16000:hi:there gives sender 5550000, port 16000 and text hi:there. With
			// fewer than three parts, reading parts[2] throws.
			String[] parts = sms.split(":", 3);
			byte[] from = parts[0].getBytes(), body = parts[2].getBytes();
			onMain(() -> tv.Browser_GingaLua_SentReceivedSMSInfo(from, from.length, body, body.length, Integer.parseInt(parts[1])));
		}

		// With engine (the default) or any unknown value, nothing is sent and the document must
		// end by itself. With abort, GingaAPI is asked to abort. With gone, the view is hidden,
		// which the tests show sends the engine an ESCAPE release.
		String stop = System.getProperty("stop", "engine");
		if (stop.equals("abort"))
			onMain(() -> GingaAPI.getInstance().applicationAbortRequest());
		else if (stop.equals("gone"))
			onMain(() -> tv.setVisibility(View.GONE));
		await(ended, "the document's end");

		String png = System.getProperty("png", "");
		if (!png.isEmpty()) {
			// Drawn on the main looper only after the document has ended, into a bitmap of
			// SCREEN's 1280x720 size.
			Bitmap screen = Bitmap.createBitmap(SCREEN.width(), SCREEN.height(), Bitmap.Config.ARGB_8888);
			onMain(() -> tv.draw(new Canvas(screen)));
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("TV app: screen written to " + new File(png).getAbsolutePath());
		}
		// The view is finalized after drawing and the clock thread is stopped; only then are the
		// PresentationEngineRemote log lines printed from the shadow log.
		onMain(tv::Browser_Finalize);
		clock.interrupt();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PresentationEngineRemote"))
			System.out.println("log: " + item.msg);
	}
}
