/*
 * Declares a media backend that is initialized with a FrameLayout for videos. It creates media
 * players, web viewers and GIF viewers, and each viewer is bound to the graphic manager surface
 * passed when it is created. A player takes a URL through initializeVideo, which also takes
 * bounds, or through initializeAudio. It is then controlled by play, stop, pause, mute, volume,
 * move and resize. A separate factory interface supplies external players.
 */
package obvoLia.MediaControl;

import android.graphics.Rect;
import android.widget.FrameLayout;

import obvoLia.GraphicManager.IGraphicManagerCC;

public interface IMediaControlCC extends IMediaControl {
	public static interface IMediaPlayer {
        public boolean initializeVideo(Rect bounds, String url);
        public boolean initializeAudio(String url);
        public void   terminate();
        public void         play();
        public void         stop();
        public void        pause(boolean pause);
        public void   mute(boolean mute);
        public void  volume(float vol);
        public void    move(int x, int y);
        public void  resize(int width, int height);
	}

	public static interface IExternalMediaPlayerFactory {
		public IMediaPlayer newExternalMediaPlayer();
	}

	public static interface IWebViewer {
		public boolean load(String url);
		public void stop();
		public void draw();
	}
	
	public static interface IGifViewer {
		public boolean load(String url);
		public void stop();
		public int  draw();		
		public void  setFreeze(boolean freeze);
		public int getDuration();
	}

	public void initialize(FrameLayout videosContainer);

	public IMediaPlayer newMediaPlayer();

	public IWebViewer     newWebViewer  (IGraphicManagerCC.ISurface surface);
	public IGifViewer     newGifViewer  (IGraphicManagerCC.ISurface surface);
}
