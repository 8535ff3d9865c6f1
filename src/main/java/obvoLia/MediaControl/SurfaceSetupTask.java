/*
 * Builds a full-size SurfaceView for an internal player, makes the player its holder callback and
 * adds the view to the layout.
 */
package obvoLia.MediaControl;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

class SurfaceSetupTask implements Runnable {
	final MediaControl.InternalMediaPlayer player;
	SurfaceSetupTask(MediaControl.InternalMediaPlayer player) {
		this.player = player;
	}
	public void run() {
		player.surfaceView = new SurfaceView(player.mediaControl.mWS.getContext());
		player.surfaceHolder = player.surfaceView.getHolder();
		// Registering the player means its surfaceChanged will create the video player once the
		// surface is sized.
		player.surfaceHolder.addCallback(player);
		player.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		player.mediaControl.mLayout.addView(player.surfaceView, layoutParams);
	}
	
}
