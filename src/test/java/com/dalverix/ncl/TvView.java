/*
 * Records every peer callback of the view as a space-joined line and lets the tests poll for those
 * lines while Robolectric's main looper and delayed tasks run. Tests build a view with
 * initialized, feed it transport-stream packets from test resources through push or download,
 * write the engine's script with script, and start it with startApp. Two kinds of wait exist:
 * await scans the recorded peer calls, while awaitEngine and awaitLog scan ShadowLog for engine
 * output. Both poll every 20 ms through idle and give up after 20 s with an AssertionError.
 */
package com.dalverix.ncl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the TV application's side of NCLView. Every peer call is recorded as a line
 * "name arg arg ...", and the tests wait for lines while the main looper runs.
 */
public class TvView extends NCLView {

	/**
	 * The list is shared between the callback threads and the polling test thread, so every access
	 * takes its monitor. Readers iterate over snapshot copies, never over the list itself.
	 */
	public final List<String> calls = new ArrayList<String>();
	/**
	 * Holds the last bitmap passed to OnFrameReady. It is volatile so the test thread sees a frame
	 * set on another thread.
	 */
	public volatile Bitmap frame;

	public TvView(Context context) {
		super(context);
	}

	/** A view of the given size, initialized as a TV app does. */
	public static TvView initialized(int width, int height) {
		TvView view = new TvView(org.robolectric.RuntimeEnvironment.getApplication());
		// The view is laid out before Browser_Initialize, so it already has its full size when the
		// browser starts with the same rect.
		view.layout(0, 0, width, height);
		view.Browser_Initialize(new Rect(0, 0, width, height), NCL_LANDSCAPE, "");
		return view;
	}

	/** Tunes channel 1 and pushes a TS test resource (only the given PIDs if any) until the app is downloaded. */
	public void download(String ts, Integer... pids) throws java.io.IOException {
		Browser_SetChannel(1, 1, 1);
		// Packets are pushed only after the channel is set. The await then blocks until
		// NotifyDocumentDone is recorded, or fails after 20 s.
		push(ts, pids);
		await("NotifyDocumentDone");
	}

	/** Starts the downloaded app; the engine stand-in runs the script. */
	public void startApp(String... script) throws java.io.IOException {
		// The script is written before the reload because the engine reads it at launch. Awaiting
		// the "gazer " log line confirms that the launch happened.
		script(script);
		Browser_Reload();
		awaitEngine("gazer ");
	}

	public void record(Object... parts) {
		StringBuilder b = new StringBuilder();
		// Parts are joined with single spaces and no leading separator. For example,
		// record("NotifyDownloadInfo", 1, 100, 50) stores "NotifyDownloadInfo 1 100 50".
		for (Object p : parts)
			b.append(b.length() == 0 ? "" : " ").append(p);
		synchronized (calls) {
			calls.add(b.toString());
		}
	}

	public void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}

	public boolean has(String line) {
		synchronized (calls) {
			return calls.contains(line);
		}
	}

	public List<String> snapshot() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	/** Runs the main looper until a recorded line starts with prefix; returns that line. */
	public String await(String prefix) {
		return await(prefix, 20000);
	}

	public String await(String prefix, long ms) {
		// Timing uses the wall clock, not Robolectric's clock, so the limit holds even while idle
		// advances the looper's own time.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Each pass scans the whole list, so a line recorded before the wait began also
			// matches; tests call clear to discard old lines.
			for (String line : snapshot())
				if (line.startsWith(prefix))
					return line;
			idle(20);
		}
		// The message lists every recorded call, which shows what did arrive instead.
		throw new AssertionError("no call " + prefix + " in " + snapshot());
	}

	/** Runs the main looper and its delayed tasks for about ms. */
	public static void idle(long ms) {
		// idleFor advances the main looper's clock and runs the tasks that fall due. The real
		// sleep then gives background threads time to progress before the next poll.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override public int dtvAudio_RequestStartPeer(byte[] url, int urlLength, int reqID) { record("dtvAudio_RequestStartPeer"); return 0; }
	@Override public int dtvAudio_RequestStopPeer(int reqID) { record("dtvAudio_RequestStopPeer"); return 0; }
	@Override public int dtvAudio_RequestPausePeer(int reqID) { record("dtvAudio_RequestPausePeer"); return 0; }
	@Override public int dtvAudio_RequestAbortPeer(int reqID) { record("dtvAudio_RequestAbortPeer"); return 0; }
	@Override public int dtvAudio_RequestResumePeer(int reqID) { record("dtvAudio_RequestResumePeer"); return 0; }
	@Override public int dtvVideo_RequestStartPeer(byte[] url, int urlLength, Rect rect, int reqID) { record("dtvVideo_RequestStartPeer"); return 0; }
	@Override public int dtvVideo_RequestStopPeer(int reqID) { record("dtvVideo_RequestStopPeer"); return 0; }
	@Override public int dtvVideo_RequestPausePeer(int reqID) { record("dtvVideo_RequestPausePeer"); return 0; }
	@Override public int dtvVideo_RequestResumePeer(int reqID) { record("dtvVideo_RequestResumePeer"); return 0; }
	@Override public int dtvVideo_RequestAbortPeer(int reqID) { record("dtvVideo_RequestAbortPeer"); return 0; }
	/**
	 * Rect.toShortString produces "[left,top][right,bottom]", which is the form MediaTest waits
	 * for, such as "[80,0][720,480]".
	 */
	@Override public int dtvVideo_ChangeRectPeer(Rect rect, int reqID) { record("dtvVideo_ChangeRectPeer", rect.toShortString()); return 0; }
	@Override public int dtvAV_RequestTuneSoundPeer(int reqID, int reqID2, int reqID3) { record("dtvAV_RequestTuneSoundPeer"); return 0; }
	@Override public int dtvAV_SetzIndexPeer(int reqID, int reqID2) { record("dtvAV_SetzIndexPeer"); return 0; }
	@Override public int dtvAV_SetExplicitDurPeer(int reqID, int reqID2) { record("dtvAV_SetExplicitDurPeer"); return 0; }
	@Override public int dtvLuaEvent_RequestSIInfoPeer(NCLDtvType.TLuaSIEventParam requestInfo, int in_transId) { record("dtvLuaEvent_RequestSIInfoPeer"); return 0; }
	@Override public void dtvGingaPBM_NotifyApplicationStartPeer(int appID, int appId2, int parameter) { record("dtvGingaPBM_NotifyApplicationStartPeer", appID, appId2, parameter); }
	@Override public void dtvGingaPBM_NotifyApplicationStopPeer(int appID, int parameter) { record("dtvGingaPBM_NotifyApplicationStopPeer", appID, parameter); }
	@Override public void NotifyDownloadInfo(int status, int totalSize, int downloadedSize) { record("NotifyDownloadInfo", status, totalSize, downloadedSize); }
	@Override public void NCL_AllMediaStop() { record("NCL_AllMediaStop"); }
	@Override public int dtvLuaEvent_SMSToPeer(byte[] number, int len_number, byte[] text, int len_text, int transid) {
		// Only the first len bytes of each array are decoded, so any bytes past the given lengths
		// never reach the recorded line.
		record("dtvLuaEvent_SMSToPeer", new String(Arrays.copyOf(number, len_number)), new String(Arrays.copyOf(text, len_text)), transid);
		return 0;
	}
	@Override public int dtvLuaEvent_SMSPortPeer(int port, int mode) { record("dtvLuaEvent_SMSPortPeer", port, mode); return 0; }
	@Override public void ShowTwoButtonPopupPeer(int command, String source) { record("ShowTwoButtonPopupPeer", command, source); }
	@Override public void NotifyDocumentDone() { record("NotifyDocumentDone"); }
	@Override public void ShowAuthPopupPeer(int command, String source, String user, String realm) { record("ShowAuthPopupPeer"); }
	@Override public void PresentSelectionPeer(NCLDtvType.TAITPresent[] apps) { record("PresentSelectionPeer"); }

	@Override
	public void OnSectionFilterRequest(Short[] pids) {
		// A null array is recorded as "null" and an empty one as nothing. Otherwise the PIDs are
		// written in lowercase hex separated by commas, e.g. {0x100, 0x1FFF} gives "100,1fff".
		StringBuilder b = new StringBuilder(pids == null ? "null" : "");
		for (int i = 0; pids != null && i < pids.length; i++)
			b.append(i == 0 ? "" : ",").append(Integer.toHexString(pids[i] & 0xFFFF));
		record("OnSectionFilterRequest", b);
		// The call is recorded first and then passed on, so the view's own section-filter handling
		// still runs.
		super.OnSectionFilterRequest(pids);
	}

	/** The 188-byte packets of a TS test resource. */
	public static List<byte[]> packets(String resource) throws java.io.IOException {
		byte[] ts;
		try (java.io.InputStream in = TvView.class.getResourceAsStream("/" + resource)) {
			// A missing resource makes getResourceAsStream return null, and this line then throws
			// a NullPointerException.
			ts = in.readAllBytes();
		}
		List<byte[]> packets = new ArrayList<byte[]>();
		// The bytes are cut into 188-byte packets; a trailing piece shorter than 188 bytes is
		// dropped.
		for (int i = 0; i + 188 <= ts.length; i += 188)
			packets.add(Arrays.copyOfRange(ts, i, i + 188));
		return packets;
	}

	public static int pid(byte[] packet) {
		// The 13-bit PID is made of the low 5 bits of byte 1 followed by byte 2. For example,
		// bytes 0x41 and 0x00 give (0x01 << 8) | 0x00 = 0x100.
		return ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
	}

	/** Pushes the packets of a TS test resource as a tuner does, only those of the given PIDs if any. */
	public void push(String resource, Integer... pids) throws java.io.IOException {
		for (byte[] packet : packets(resource))
			if (pids.length == 0 || Arrays.asList(pids).contains(pid(packet)))
				Browser_PushDemuxIncomingPacket(packet);
	}

	/** Writes the engine stand-in's script (GAZER_SCRIPT points at this file in the tests). */
	public static void script(String... lines) throws java.io.IOException {
		// The file is overwritten on each call, one script line per text line. The GAZER_SCRIPT
		// environment variable must be set, because Paths.get throws on null.
		java.nio.file.Files.write(java.nio.file.Paths.get(System.getenv("GAZER_SCRIPT")), Arrays.asList(lines));
	}

	/** Waits for the engine stand-in's output line that holds all the fragments, as it reached the log. */
	public static String awaitEngine(String... fragments) {
		return awaitLog("PresentationEngineRemote", fragments);
	}

	/** Waits for a log line of the tag that holds all the fragments. */
	public static String awaitLog(String tag, String... fragments) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag))
				if (Arrays.stream(fragments).allMatch(item.msg::contains))
					return item.msg;
			idle(20);
		}
		throw new AssertionError("no log " + tag + " " + Arrays.toString(fragments));
	}

	@Override
	public jalvoRia.GingaLayout OnGingaModeStart() {
		record("OnGingaModeStart");
		return super.OnGingaModeStart();
	}

	@Override
	public void OnGingaModeEnd() {
		record("OnGingaModeEnd");
		super.OnGingaModeEnd();
	}

	@Override
	public void OnFrameReady(Bitmap b, Matrix m) {
		// The frame is stored before the line is recorded, so a test that sees "OnFrameReady" can
		// read frame right away.
		frame = b;
		record("OnFrameReady", b.getWidth() + "x" + b.getHeight());
		super.OnFrameReady(b, m);
	}
}
