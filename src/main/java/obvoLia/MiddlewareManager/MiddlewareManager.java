/*
 * Installs and manages the presentation engine binary shipped as a per-ABI asset, and wires up the
 * middleware submodules. initializeMiddleware computes a checksum of the asset and compares it
 * with the one stored in the crc64 file. On a mismatch it kills running copies, rewrites the
 * binary and the checksum, and sets the execute bit. Only once the binary is present does it
 * create the application manager, install the callbacks and notify broadcast control. The
 * presentation engine itself is created lazily by getPresentationEngine.
 */
package obvoLia.MiddlewareManager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import obvoLia.ApplicationManager.ApplicationManager;
import obvoLia.ApplicationManager.IApplicationManagerCC;
import obvoLia.BroadcastControl.BroadcastControl;
import obvoLia.BroadcastControl.IBroadcastControlCC;
import obvoLia.PresentationEngineAPI.IPresentationEngineCC;
import obvoLia.PresentationEngineAPI.PresentationEngineRemote;

import jalvoRia.IGingaHandlers;
import jalvoRia.IMediaControlCB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiddlewareManager implements IMiddlewareManagerCC {
	private final static String TAG = "MiddlewareManager";
	private final static String PE_BINARY_NAME = "gazer";
	private final static boolean LOGE = true;
	private final static boolean LOGW = true;
	private final static boolean LOGD = true;
	private final static boolean LOGV = false;

	private final Context mContext;
	private final IGingaHandlers mGingaHandlers; //Handlers for Media Control Ginga-J / NCL (Audio, Video)
	private boolean bInitialized;
	private boolean bPresentationEnginePresent;

	//GMA Submodules
	private IApplicationManagerCC mAppManager = null;
	private IBroadcastControlCC mBroadcast = null;
	private IPresentationEngineCC mPresentationEngine = null;

	private File getCrcFile() {
		return new File(mContext.getFilesDir() + "/crc64");
	}

	/**
	 * Filled by getAssetCRC; compared with, and written to, the crc64 file.
	 */
	private long mAssetCRC;

	public MiddlewareManager(Context context, IGingaHandlers handlers) {
    mContext = context;
    mGingaHandlers = handlers;
    bInitialized = false;
    bPresentationEnginePresent = false;
	}

	private boolean middlewareVersionMatch() {
		File crcFile = getCrcFile();
		if (!crcFile.exists()) {
			if(LOGW) Log.w(TAG, "Ginga Middleware not installed.");
			return false;
		}
		// Sixteen hex digits plus the NUL that writeFile appends.
		char[] buf = new char[17];
		try {
			FileReader fr = new FileReader(crcFile);
			fr.read(buf);
			fr.close();
		}
		catch (FileNotFoundException e) {
			if(LOGD) Log.d(TAG, "No CRC file");
			return false;
		}
		catch (IOException e) {
			if(LOGE) Log.e(TAG, "Error reading CRC file");
			return false;
		}
		// Takes the first run of up to 16 lowercase hex digits, matching Long.toHexString output,
		// which has no leading zeros.
		Matcher matcher = Pattern.compile("[0-9a-f]{1,16}")
				.matcher(String.valueOf(buf));
		if (!matcher.find()) {
			if(LOGE) Log.e(TAG, "Corrupt CRC file");
			return false;
		}
		// longValue keeps the low 64 bits, so a stored "ffffffffffffffff" parses past Long's range
		// but still compares equal to -1.
		BigInteger bi = new BigInteger(matcher.group(), 16);
		if (mAssetCRC != bi.longValue()) {
			if(LOGW) Log.w(TAG,
					"Packaged Ginga Middleware does not match installed file. Updating.");
			return false;
		}
		return true;
	}

	// Ensure we don't have a zombie process running our ginga lib
	private void killzombies() {
		if(LOGD) Log.d(TAG, "Killing zombie process, if any...");
		String psline = "";
		Pattern pattern = Pattern.compile(PresentationEngineRemote.LOCAL_BINARY_NAME);
		try {
			// Lists processes whose name matches the binary; each line after the header is scanned
			// as user, then pid.
			java.lang.Process process = new ProcessBuilder()
					.command("/system/bin/ps", PresentationEngineRemote.LOCAL_BINARY_NAME).start();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					process.getInputStream()))) {
				br.readLine(); // Skip process table header
				while ((psline = br.readLine()) != null) {
					if(LOGD) Log.d(TAG,psline);

					Scanner scanner = new Scanner(psline);

					try {
						scanner.next();

						int pid = scanner.nextInt();
						// The binary name is used as a regex; only lines containing it are killed.
						if (scanner.findInLine(pattern) != null) {
							if(LOGD) Log.d(TAG,"killing pid " + pid);
							android.os.Process.killProcess(pid);
						} else {
							if(LOGW) Log.w(TAG,"[Not killing]");
						}
					} catch (Exception e) {
						if(LOGE) Log.e(TAG,"[Error killing process]");
					} finally {
						scanner.close();
					}
				}
			} finally {
				process.destroy();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private boolean writeFile() {
		try {
			// We need to kill zombie processes before overwriting binary
			killzombies();
			// The asset is chosen by Build.CPU_ABI, so it must exist under that ABI's folder.
			try (InputStream binary_data = mContext.getAssets().open(
					Build.CPU_ABI + '/' + PE_BINARY_NAME);
				FileOutputStream out = mContext.openFileOutput(PresentationEngineRemote.LOCAL_BINARY_NAME,
					Context.MODE_PRIVATE)) {
				byte[] buffer = new byte[0x1000];
				int readlen;
				while ((readlen = binary_data.read(buffer)) > 0) {
					out.write(buffer, 0, readlen);
				}
			}
			// write CRC to file
			FileWriter fw = new FileWriter(getCrcFile());
			fw.write((Long.toHexString(mAssetCRC) + '\0')
					.toCharArray());
			fw.close();
		} catch (IOException e) {
			if(LOGW) Log.w(TAG,"I/O Error writing ginga binary");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// Android assets do not have permission attrs and therefore must be manually set
	private File getExecutableFile() {
		return new File(mContext.getFilesDir() + "/"
				+ PresentationEngineRemote.LOCAL_BINARY_NAME);
	}

	// Ensure we have +x permission on allocated binary
	private boolean validateExecutionPermission() {
		File app = getExecutableFile();
		if (!app.exists()) {
			if(LOGE) Log.e(TAG, "Error fixing file permissions. File not found.");
			return false;
		}
		// Re-reads through a fresh File to confirm that setExecutable took effect.
		if (!app.canExecute()) {
			app.setExecutable(true);
			if (!getExecutableFile().canExecute()) {
				if(LOGE) Log.e(TAG, "Error fixing permissions.");
				return false;
			}
		}
		return true;
	}

	// Calculate file CRC, so we can update the binary
	private void getAssetCRC() throws IOException {
		// Each byte is XORed in, shifted left by its file position mod 56. For example, byte 0x01
		// at position 57 contributes 0x02, and the same byte at position 56 contributes 0x01.
		long crc64 = 0;
		InputStream in = mContext.getAssets().open(
				Build.CPU_ABI + '/' + PE_BINARY_NAME);
		int read = 0;
		int total_size = 0;
		byte[] buffer = new byte[0x1000];
		while ((read = in.read(buffer)) > 0) {
			total_size += read;
			for (int i = 0; i < read; i++) {
				// shifted by the byte's place in the file, not in the buffer
				crc64 ^= (long) (buffer[i] & 0xff) << ((total_size - read + i) % 56);
			}
		}
		in.close();
		mAssetCRC = crc64;
	}

	@Override
	public void initializeMiddleware() {
		// Set before the asset lookup, so a return on a missing asset still blocks later calls
		// until terminateMiddleware resets it.
		if (bInitialized) {
			if(LOGW) Log.w(TAG, "already initialized");
			return;
		}
		bInitialized = true;

		// Created even when the binary is unavailable, so broadcast control exists on every path
		// after the first call.
		mBroadcast = new BroadcastControl(this);
		try {
			getAssetCRC();
		} catch (IOException e) {
			if(LOGE) Log.e(TAG, "Binary asset not found");
			return;
		}

		if(LOGD) Log.d(TAG, "Ginga binary detected.");
		//Install Presentation Engine binary if necessary
		if (middlewareVersionMatch()) {
			bPresentationEnginePresent = true;
		} else if (writeFile() && validateExecutionPermission()) {
			bPresentationEnginePresent = true;
		} else {
			if(LOGE) Log.e(TAG, "Error updating binary");
		}
		// The application manager and callbacks are set up only when the engine binary is
		// installed; otherwise mAppManager stays null.
		if (bPresentationEnginePresent) {
			mAppManager = obvoLia.ApplicationManager.ApplicationManager
					.getInstance(this);
			mBroadcast.setBroadcastControlCB(mGingaHandlers); //Set Broadcast Control callbacks, implemented by Ginga-J / NCL
			mAppManager.setApplicationManagerCB(mGingaHandlers); //Set Application Manager callbacks, implemented by Ginga-J / NCL

			mBroadcast.notifyMiddlewarePresence();
		}
	}

	@Override
	public void terminateMiddleware() {
		if(bPresentationEnginePresent) {
			if (mPresentationEngine != null) {
				mPresentationEngine.terminate();
			}
			bPresentationEnginePresent = false;
		}
		// Clearing bInitialized lets initializeMiddleware run the full setup again.
		mBroadcast.terminate();
		bInitialized = false;
	}
	
	@Override public Context getContext() { 
		return mContext; 
	}
	
	@Override
	public IPresentationEngineCC getPresentationEngine() {

		// A new remote engine replaces one that has terminated, so callers get a live instance.
		if(mPresentationEngine == null || mPresentationEngine.isTerminated()) {			
			if(LOGD) Log.d(TAG, "Initializing Presentation Engine.");
			mPresentationEngine = new PresentationEngineRemote(this, mGingaHandlers);  
		}
	
		return mPresentationEngine;
	}
	
	/**
	 * Returns the same object as getBroadcastControlInstance.
	 */
	public IBroadcastControlCC getBroadcastManagerInstance() {
		return mBroadcast;
	}
		
	@Override
	public IApplicationManagerCC getAppManagerInstance() {
		return mAppManager;
	}
	
	@Override
	public IBroadcastControlCC getBroadcastControlInstance() {
		return mBroadcast;
	}
	
	@Override
	public IMediaControlCB getMediaControlHandlers() {
		return mGingaHandlers;
	}

}
