/*
 * Checks how Browser_Initialize installs the ABI's gazer asset as files/gingalg_pe next to a crc64
 * file. A first run copies it and makes it executable. A run with the same checksum leaves even an
 * altered binary alone. A changed checksum file makes it copy both the asset and the checksum
 * again.
 */
package com.dalverix.ncl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private byte[] asset() throws Exception {
		// Reads the asset for Build.CPU_ABI, the bytes the installed engine must equal.
		try (InputStream in = context.getAssets().open(Build.CPU_ABI + "/gazer")) {
			return in.readAllBytes();
		}
	}

	/** J1: the engine is installed with its checksum file, and reinstalled when they differ. */
	@Test
	public void initializeInstallsEngineAndReinstallsOnChecksumChange() throws Exception {
		File engine = new File(context.getFilesDir(), "gingalg_pe");
		File crc = new File(context.getFilesDir(), "crc64");

		TvView view = new TvView(context);
		view.Browser_Initialize(new Rect(0, 0, 1280, 720), NCLView.NCL_LANDSCAPE, "");
		assertArrayEquals(asset(), Files.readAllBytes(engine.toPath()));
		assertTrue(engine.canExecute());
		String checksum = new String(Files.readAllBytes(crc.toPath()));
		view.Browser_Finalize();

		Files.write(engine.toPath(), new byte[] {1, 2, 3});
		view.Browser_Initialize(new Rect(0, 0, 1280, 720), NCLView.NCL_LANDSCAPE, "");
		// Only the checksum file is compared, not the installed bytes, so the altered binary
		// survives.
		assertArrayEquals("same checksum: kept", new byte[] {1, 2, 3}, Files.readAllBytes(engine.toPath()));
		view.Browser_Finalize();

		Files.write(crc.toPath(), "12345\0".getBytes());
		// Any other value in crc64 forces the copy, and the file must then hold the first checksum
		// again.
		view.Browser_Initialize(new Rect(0, 0, 1280, 720), NCLView.NCL_LANDSCAPE, "");
		assertArrayEquals(asset(), Files.readAllBytes(engine.toPath()));
		assertEquals(checksum, new String(Files.readAllBytes(crc.toPath())));
		view.Browser_Finalize();
	}
}
