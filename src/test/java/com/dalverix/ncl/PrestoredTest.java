/*
 * Checks the prestored-application path under Robolectric. A main.ncl placed in the mounted
 * external storage's DTV/app is requested through GingaAPI, copied under the app's private "app"
 * directory into ginga, and the scripted engine is launched on that copy and then calls back into
 * the view.
 */
package com.dalverix.ncl;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import obvoLia.GingaAPI;

@RunWith(RobolectricTestRunner.class)
public class PrestoredTest {

	/** J7: the app in external storage's DTV/app is copied to app_app/ginga and started on /ginga/main.ncl. */
	@Test
	public void prestoredAppStartsEngineOnMainNcl() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File stored = new File(Environment.getExternalStorageDirectory(), "DTV/app");
		stored.mkdirs();
		Files.write(new File(stored, "main.ncl").toPath(), "<ncl/>".getBytes());
		TvView view = TvView.initialized(1280, 720);
		// The script must exist before the request, since the engine reads it at launch; its SMS
		// line makes the dtvLuaEvent_SMSToPeer await below prove that the engine actually ran.
		TvView.script("send SMS_SEND 5551234 stored 1", "keys ESCAPE");

		GingaAPI.getInstance().prestoredAppExecuteRequest();
		File app = RuntimeEnvironment.getApplication().getDir("app", 0);
		String args = TvView.awaitEngine("gazer ");
		// The trailing space in the expected fragment makes the match stop at the end of the path,
		// so a longer file name starting with main.ncl would not pass.
		assertTrue(args, args.contains(" --ncl=" + app.getAbsolutePath() + "/ginga/main.ncl "));
		assertTrue(new File(app, "ginga/main.ncl").isFile());
		view.await("dtvLuaEvent_SMSToPeer 5551234 stored");
		view.Browser_Finalize();
	}
}
