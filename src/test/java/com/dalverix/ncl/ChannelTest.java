/*
 * Checks tuning and app start through the TvView helper, which records peer calls as strings.
 * Setting a channel must produce its filter requests in a fixed order. A downloaded app must bring
 * the engine up on its extracted main.ncl, with the expected command line and system settings.
 */
package com.dalverix.ncl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends InitializedView {

	/** J2: the channel's PIDs are requested, and a frame too short to carry a PID is refused. */
	@Test
	public void setChannelRequestsProgramPids() {
		view.Browser_SetChannel(0x101, 1, 0x101);
		List<String> calls = view.snapshot();
		// The first recorded request must carry null and the last the PID list in hex, so the
		// order of the calls is checked, not only their presence.
		assertEquals("OnSectionFilterRequest null", calls.get(0));
		assertEquals("OnSectionFilterRequest 1fc8,10,11,14,27", calls.get(calls.size() - 1));
		// A two-byte frame and null must both return -1 rather than throw.
		assertEquals(-1, view.Browser_PushDemuxIncomingPacket(new byte[] {0x47, 0x1F}));
		assertEquals(-1, view.Browser_PushDemuxIncomingPacket(null));
	}

	/** J6: a downloaded app starts the engine on its initial class and the engine's console line reaches the TV app. */
	@Test
	public void reloadStartsEngineOnDownloadedApp() throws Exception {
		view.download("app.ts");
		// The script's SMS must reach the TV app with + decoded to a space and transid 0.
		view.startApp("send SMS_SEND 5551234 hello+world 7", "keys ESCAPE");
		view.await("OnGingaModeStart");
		view.await("dtvVideo_ChangeRectPeer [0,0][1280,720]");
		assertEquals("dtvLuaEvent_SMSToPeer 5551234 hello world 0", view.await("dtvLuaEvent_SMSToPeer"));

		File app = RuntimeEnvironment.getApplication().getDir("app", 0);
		assertTrue(new File(app, "ginga/main.ncl").isFile());
		assertTrue(new File(app, "ginga/img/readme.txt").isFile());
		// awaitEngine returns the logged line that starts with gazer; it must name the socket
		// gingaSock and the path of the extracted main.ncl.
		String args = TvView.awaitEngine("gazer ");
		assertTrue(args, args.contains(" --port=gingaSock --ncl=" + app.getAbsolutePath() + "/ginga/main.ncl --stPath="));
		assertTrue(args, args.contains("system.language:pt") && args.contains("si.channelNumber:"));
		// This key press follows the script's keys ESCAPE step; after it the document must end.
		view.Browser_setKeyEvent(NCLView.EVENT_ACTION_KEY_PRESS, 56);
		view.await("OnGingaModeEnd");
	}
}
