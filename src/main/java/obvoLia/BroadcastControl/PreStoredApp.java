/*
 * Copies a pre-stored application tree from DTV/app on external storage into the ginga folder
 * inside the app's private app directory. writeToFS checks that external storage is mounted,
 * read-only being enough since it only reads from it, prepares the destination and calls
 * copyFiles. copyFiles walks the source recursively, creating each subfolder and copying each file
 * in 4096-byte chunks.
 */
package obvoLia.BroadcastControl;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class PreStoredApp {
	private static final String TAG = "PreStoredAppReader";
	
	private static final boolean LOGW = true;
	private static final boolean LOGD = true;
	private static final boolean LOGV = false;
	
	private final static String APP_FOLDER = "app";
	private final static String GINGA_FOLDER = "ginga";
	
	private static Context mContext;
	
	private static FilenameFilter filter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) { 
			return true; 
		}
	};
	
	
	private static void copyFiles(File sourceLocation, File dst) {
		
		if (!sourceLocation.isDirectory()) {
			if (LOGW)
				Log.w(TAG, "Source folder not found in SD card");
			return;
		}
		
		// The filter accepts every entry, so all files and subfolders are copied.
		File[] src = sourceLocation.listFiles(filter);
		
		for (int i = 0; i < src.length; i++) {
			
			File cp = new File(dst, src[i].getName());
			
			if (src[i].isDirectory()) {
				if (LOGD)
					Log.d(TAG, "Scanning: " + src[i].getName());
				cp.mkdir();
				copyFiles(src[i], cp);
			}
			else {
				if (LOGD)
					Log.d(TAG, "Copying: " + src[i].getName());
				
				try {
					int readlen;
					
					byte[] buf = new byte[4096];
					
					// Opening the output truncates any existing file with the same name; a failure
					// on one file is printed and the loop moves on to the next.
					try (FileInputStream in = new FileInputStream(src[i]);
							FileOutputStream out = new FileOutputStream(cp)) {
						while ((readlen = in.read(buf)) > 0) {
							out.write(buf, 0, readlen);
						}
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void writeToFS(Context context) {
		
		// The context is kept in a static field and replaced on each call.
		mContext = context;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			
			File source = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/DTV/" + APP_FOLDER);
			// getDir creates the folder when it is absent.
			File dst = mContext.getDir(APP_FOLDER, Context.MODE_PRIVATE);

			if (dst != null) {
				dst = new File(dst.getAbsolutePath() + File.separator + GINGA_FOLDER);
				if (!dst.exists()){
                    dst.mkdirs();
				}
			}

			copyFiles(source, dst);
		}
	}
}
