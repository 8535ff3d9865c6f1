package obvoLia.MediaControl;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Creates the video SurfaceView, registers the player for surface callbacks and adds the view
 * full-size to mLayout. It must run on the UI thread.
 */
class SurfaceSetupTask implements Runnable {
	final MediaControl.InternalMediaPlayer player;
	SurfaceSetupTask(MediaControl.InternalMediaPlayer player) {
		this.player = player;
	}
	public void run() {
		player.self.surfaceView = new SurfaceView(player.mediaControl.mWS.getContext());
		player.self.surfaceHolder = player.self.surfaceView.getHolder();
		player.self.surfaceHolder.addCallback(player.self);
		player.self.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// -1 is MATCH_PARENT for both dimensions.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
		player.mediaControl.mLayout.addView(player.self.surfaceView, layoutParams);
	}
	
}
