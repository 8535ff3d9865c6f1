/*
 * Provides the media players, GIF animator and web page viewer that the server object mWS asks
 * for, all drawing into a surface bitmap or over the FrameLayout given to initialize.
 * newMediaPlayer picks the player by a constant, and both players send broadcast video placement
 * through videoResize. videoResize scales the rect and letterboxes it to a 4:3 shape before
 * passing it to mWS.onVideoResize. GifViewer paints frames onto a surface bitmap, and its draw()
 * returns the delay until it should next be called. WebViewer posts all WebView work as Runnables
 * to mWS's UI handler, so initialize must set the layout before any view is added.
 */
package obvoLia.MediaControl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lge.ARUIServer.ARUIServer;

import obvoLia.GraphicManager.IGraphicManagerCC;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaControl implements IMediaControlCC {
	private static final String TAG = "MediaControl";
	private static final int LOG_LEVEL = Log.DEBUG;
	private static final boolean LOGE = LOG_LEVEL <= Log.ERROR;
	/**
	 * With LOG_LEVEL at DEBUG, LOGE and LOGD are true and LOGV is false, so the verbose step logs
	 * below are skipped.
	 */
	private static final boolean LOGD = LOG_LEVEL <= Log.DEBUG;
	private static final boolean LOGV = LOG_LEVEL <= Log.VERBOSE;
	
	/**
	 * set USE_INTERNAL_MEDIA_PLAYER to true to use internal media player
	 * to false to use ARUISever's media player.  Note that the ARUI media
	 * player can only handle TV.
	 */
	private static final boolean USE_INTERNAL_MEDIA_PLAYER = true; 
	private static final boolean INTERNAL_MEDIA_PLAYER_NON_TV_VIDEO_MEDIA_ENABLED = false;

	/**
	 * Plays one media source through an Android MediaPlayer that it creates lazily and registers
	 * itself on as every listener; a null mediaPlayer turns the control methods into no-ops.
	 */
	class InternalMediaPlayer implements IMediaPlayer,
		  SurfaceHolder.Callback,
		  OnBufferingUpdateListener,
		  OnCompletionListener,
		  OnInfoListener,
		  OnPreparedListener,
		  OnVideoSizeChangedListener,
		  OnErrorListener,
		  OnSeekCompleteListener {

		private MediaPlayer mediaPlayer = null;
		SurfaceView surfaceView;
		SurfaceHolder surfaceHolder;
		private String mediaPath;
		/** The broadcast video's rect, null for other media. */
		private Rect videoRect = null;
		/** The volume that unmute restores. */
		private float lastVolume = 1.0f;
		/**
		 * Kept as a named field so helper classes such as SurfaceSetupTask can reach the outer mWS
		 * and mLayout through the player.
		 */
		final MediaControl mediaControl = MediaControl.this;

		public boolean initializeVideo(Rect screenRect, String mediaLocation) {
			// A null location becomes the string "null", which matches neither video location, so
			// no exception is thrown.
			String location = mediaLocation != null ? (mediaLocation.trim().toLowerCase()) : "null";
			boolean isVideo = location.equals("sbtvd-ts://81") || location.equals("sbtvd-ts://video");
			if (isVideo) {
				Log.d(TAG, "Video resize (" + screenRect + ")");
				videoRect = new Rect(screenRect);
				// Only the two broadcast video locations are placed; the return value tells the
				// caller whether this was one of them.
				videoResize(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom);
			}
			return isVideo;
		}

		/** Moves the broadcast video's rect and places the video again; other media have none. */
		public void move(int x, int y) {
			if (videoRect != null) {
				// offsetTo keeps the width and height, so only the position changes before the
				// video is placed again.
				videoRect.offsetTo(x, y);
				videoResize(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
			}
		}

		/** Resizes the broadcast video's (inclusive) rect and places the video again. */
		public void resize(int width, int height) {
			if (videoRect != null) {
				// The rect is inclusive, so with left 10 and width 100 the right edge becomes 109.
				videoRect.right = videoRect.left + width - 1;
				videoRect.bottom = videoRect.top + height - 1;
				videoResize(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
			}
		}

		private void createVideoPlayer(SurfaceHolder surfaceHolder, String mediaPath) {
			// A player that already exists is kept, so repeated surfaceChanged calls do not
			// rebuild it.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
	
				if (LOGV) Log.v(TAG, "createVideoPlayer: reset");
				mediaPlayer.reset();
	
				if (LOGV) Log.v(TAG, "createVideoPlayer: setAudioStreamType");
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	
				if (LOGV) Log.v(TAG, "createVideoPlayer: setDisplay");
				mediaPlayer.setDisplay(surfaceHolder);
	
				try {
					if (LOGV) Log.v(TAG, "createVideoPlayer: setDataSource");
					mediaPlayer.setDataSource(mediaPath);
	
					if (LOGV) Log.v(TAG, "createVideoPlayer: prepare");
					// prepare() is synchronous and blocks this thread until the source is ready or
					// fails.
					mediaPlayer.prepare();
				} catch (Exception e) {
					Log.e(TAG, "Error setting data source: " + e.getMessage());
					// On any failure the player is released and dropped, so later play, stop,
					// pause and volume calls do nothing.
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}

		public boolean initializeAudio(String mediaLocation) {
			boolean rv;
			
			if (!USE_INTERNAL_MEDIA_PLAYER) {
				rv = true;
			} else {
				String mediaPath = urlToPath(mediaLocation);
				Log.d(TAG, "url: " + mediaLocation);
				Log.d(TAG, "path: " + mediaPath);

				this.createAudioPlayer(mediaPath);
				// Returns true in both branches, whether or not createAudioPlayer managed to keep
				// a player.
				rv = true;
			}
			return rv;
		}

		private void createAudioPlayer(String mediaPath) {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnInfoListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);

				if (LOGV) Log.v(TAG, "createVideoPlayer: reset");
				mediaPlayer.reset();

				if (LOGV) Log.v(TAG, "createVideoPlayer: setAudioStreamType");
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				try {
					if (LOGV) Log.v(TAG, "createVideoPlayer: setDataSource");
					mediaPlayer.setDataSource(mediaPath);

					if (LOGV) Log.v(TAG, "createVideoPlayer: prepare");
					mediaPlayer.prepare();
				} catch (Exception e) {
					Log.e(TAG, "Error setting data source: " + e.getMessage());
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		}

		public void terminate() {
			if (!USE_INTERNAL_MEDIA_PLAYER) {
			} else {
				if(mediaPlayer != null) {
					mediaPlayer.release();
				}

				// References are cleared even when no player was created, which lets a later
				// initialize call create a fresh one.
				mediaPlayer = null;
				surfaceView = null;
				surfaceHolder = null;
			}
		}

		public void play() {
			if (!USE_INTERNAL_MEDIA_PLAYER) {
			} else if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}

		public void stop() {
			if (!USE_INTERNAL_MEDIA_PLAYER) {
			} else if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
		}

		public void pause(boolean flag) {
			if (!USE_INTERNAL_MEDIA_PLAYER) {
			} else {
				if(mediaPlayer!=null)
				{
					// true pauses; false resumes by calling start() again.
					if (flag)
						mediaPlayer.pause();
					else
						mediaPlayer.start();
				}
			}
		}

		public void mute(boolean flag) {
			if (!USE_INTERNAL_MEDIA_PLAYER) {

			} else {
				if(mediaPlayer!=null)
				{
					// Unmuting restores the last level given to volume(), or 1.0 if volume() was
					// never called.
					float vol = flag ? 0 : lastVolume;
					mediaPlayer.setVolume(vol, vol);
				}
			}
		}

		public void volume(float vol) {
			if (!USE_INTERNAL_MEDIA_PLAYER) {

			} else {
				// Stored even with no player, so a later unmute uses this level.
				lastVolume = vol;
				if(mediaPlayer!=null)
				{
					mediaPlayer.setVolume(vol, vol);
				}

			}
		}

		// /-------------------------------------------
		// SurfaceHolder.Callback implementation
		// /-------------------------------------------

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d(TAG, "surfaceChanged");
			Log.d(TAG, "holder: " + holder);
			Log.d(TAG, "format: " + format);
			Log.d(TAG, "width: " + width);
			Log.d(TAG, "height: " + height);
			// Called once the surface has a size, which is when the holder can serve as the video
			// display.
			createVideoPlayer(holder, mediaPath);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed");
		}


		// /-------------------------------------------
		// MediaPlayer callbacks
		// /-------------------------------------------

		public void onSeekComplete(MediaPlayer mp) {
			Log.d(TAG, "onSeekComplete(" + mp + ")");
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "onError(" + mp + ", " + what + ", " + extra + ")");
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				Log.e(TAG, "what: MEDIA_ERROR_UNKNOWN");
			} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				Log.e(TAG, "what: MEDIA_ERROR_SERVER_DIED");
			} else {
				Log.e(TAG, "Invalid 'what' code");
			}
			// Returning false lets MediaPlayer go on to call onCompletion after the error.
			return false;
		}

		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.d(TAG, "onVideoSizeChanged(" + mp + ", " + width + ", " + height + ")");
		}

		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "onPrepared(" + mp + ")");
		}

		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.w(TAG, "onInfo(" + mp + ", " + what + ", " + extra + ")");
			if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				Log.w(TAG, "what: MEDIA_INFO_VIDEO_RENDERING_START");
			}
			return false;
		}

		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "onCompletion(" + mp + ")");
		}

		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "onBufferingUpdate(" + mp + ", " + percent + ")");
		}

	}

	/**
	 * Accepts every call and only places broadcast video; playback itself is left to mWS.
	 */
	private class ExternalMediaPlayer implements IMediaPlayer {
		public ExternalMediaPlayer() { }
		public boolean initializeVideo(Rect r, String dataSource) {
			String s = dataSource != null ? (dataSource.trim().toLowerCase()) : "null";
			if(s.equals("sbtvd-ts://81") || s.equals("sbtvd-ts://video")) {
				Log.d(TAG, "Video resize (" + r + ")");
				videoResize(r.left, r.top, r.right, r.bottom);
			}
			// Unlike the internal player, it returns true for any location, video or not.
			return true;
		}
		public boolean initializeAudio(String dataSource) {
			return true;
		}
		public void terminate() { }
		public void play() { }
		public void stop() { }
		public void pause(boolean flag) { }
		public void mute(boolean flag) { }
		public void volume(float vol) { }
		public void move(int x, int y) { }
		public void resize(int width, int height) { }
	}

	/**
	 * SRC mode makes each frame replace the destination pixels, alpha included, instead of
	 * blending over the previous frame.
	 */
	private static final PorterDuffXfermode porter_duff_src =  new PorterDuffXfermode(PorterDuff.Mode.SRC);
	
	/**
	 * Animates a GIF into a surface bitmap: load() builds a table of cumulative frame end times,
	 * and draw() picks the frame for the time elapsed since its first call.
	 */
	class GifViewer implements IGifViewer {
		private static final String TAG = "GifViewer";
		
		private InputStream _is = null;
		private final Canvas _canvas;
		private final Rect _bounds;
		private boolean _freeze;
		
		private GifDecoder _gif = null;
		private int _single_loop_duration_ms;
		private int _total_duration_ms = 0;
		private long _startTime = 0;
		private Paint _paint = new Paint(); 
		
		/**
		 * Cumulative end time in ms of each frame within one loop, for example delays 100, 0 and
		 * 50 give 100, 133 and 183.
		 */
		private int[] frameEndTime = null;
		
		public GifViewer(IGraphicManagerCC.ISurface surface) {
			this._canvas = new Canvas(surface.getBitmap());
			this._bounds = new Rect(0, 0, _canvas.getWidth(), _canvas.getHeight());
			this._freeze = false;
			_paint.setXfermode(porter_duff_src);
		}
		
		/*
		 * find the first frame whose end time is after the given time
		 */
		private int findFrameAt(long time_ms) {
			// With a 183 ms loop, time 250 becomes 67, which lies in frame 0 because its end time
			// is 100.
			time_ms %= _single_loop_duration_ms;
			for (int i=0; i<_gif.getFrameCount(); i++) {
				if (frameEndTime[i]>time_ms) {
					return i;
				}
			}
			return -1; // error
		}
		
		private int getNextFrameStart(int current_frame, long time_ms) {
			if (
					current_frame< 0 ||
					current_frame >= frameEndTime.length
			) return -4;
			// Milliseconds left in the current frame, for example frame 0 at time 250 in a 183 ms
			// loop gives 100 - 67 = 33.
			int ret = (int)(frameEndTime[current_frame] - time_ms%_single_loop_duration_ms);
			// The clamp means a valid frame always yields a positive delay, which draw() returns
			// as the time to the next call.
			if (ret<=0) ret=1;
			return ret;
		}
		
		public boolean load(String file) {
			File dataFile = new File(file);
			if (dataFile.exists()) {
				// A stream of an earlier load is closed first
				stop();
				try {
					// The buffer holds the whole file, so the mark stays valid across the full
					// read.
					int buffersize = (int)dataFile.length();
					_is = new BufferedInputStream(
							new FileInputStream(dataFile), 
							buffersize);
					_is.mark(buffersize);
					_gif = new GifDecoder();
					_gif.read(_is, buffersize);
					int loops = _gif.getLoopCount();
					Log.d(TAG, "GIF has " + _gif.getFrameCount() + " frames and " + (loops==0? "infinite" : loops) + " loops");
					
					frameEndTime = new int[_gif.getFrameCount()];
					_single_loop_duration_ms = 0;
					for (int i=0; i<_gif.getFrameCount(); i++) {
						int frame_delay = _gif.getDelay(i);
						if (frame_delay==0) frame_delay = 33; // frames without a delay get a default one
						_single_loop_duration_ms += frame_delay;
						frameEndTime[i] = _single_loop_duration_ms;
					}
					// A loop count of 0 means endless looping, and a single frame never changes,
					// so both get a duration that draw() never reaches.
					if (loops==0 || _gif.getFrameCount()==1) {
						_total_duration_ms = Integer.MAX_VALUE;
					} else {
						// For example, 2 loops of 183 ms give 366 ms, after which draw() holds the
						// last frame.
						_total_duration_ms = _single_loop_duration_ms * loops;
					}
					_paint.setAntiAlias(true);
					
					return true;
				} catch (Exception e) {
					stop();
				}
			}
			Log.d(TAG, getSimpleID(this)+".load ("+file+"): error loading");
			return false;
		}
		
		public int getDuration() {
			return this._total_duration_ms;
		}
		
		public void stop() {
			if (_is!=null) {
				try { _is.close(); _gif = null; } catch (IOException e) {};
			}
			return;
		}
		
		public int draw() {
			if (_gif==null) return -1;
			long now = SystemClock.uptimeMillis();
			// Timing starts at the first draw, not at load.
			if (_startTime==0) _startTime = now;
			long time_ms = now-_startTime;
			boolean finished = time_ms >= _total_duration_ms;
			// Once the total duration has passed, the last frame is shown for good.
			int current_frame = finished ? _gif.getFrameCount()-1 : findFrameAt(time_ms);
			if (
					current_frame < 0 ||
					current_frame >= _gif.getFrameCount()
			) {
				Log.w(TAG, "Error loading frame");
				return -3;
			}
			// Steps the decoder forward frame by frame until it sits on the frame chosen for this
			// time.
			while (_gif.getCurrentFrameIndex()!=current_frame) {
				_gif.advance();
			}
			_canvas.drawBitmap(_gif.getNextFrame(), null, _bounds, _paint);
			
			// schedule next frame
			if (!finished) { 
				// Return values: a positive delay in ms until the next draw, -1 with nothing
				// loaded, -3 for a bad frame, 5000 while frozen after the end, 0 to stop.
				int next_frame_delay_ms = getNextFrameStart(
						current_frame, time_ms);
				return next_frame_delay_ms;
			} else {
				if (_freeze) {
					return 5000;
				} else {
					return 0; // no more subscreen updates
				}
			}
			
		}

		public void setFreeze(boolean arg) {
			_freeze = arg;
		}
	}
	
	
	/**
	 * Shows a local file in a WebView laid over the layout at the region the graphics manager
	 * reports during rendering.
	 */
	class WebViewer implements IWebViewer, IGraphicManagerCC.IChildRenderCallback {
		IGraphicManagerCC.ISurface surface;
		String mFile=null;
		WebView mWebView=null;
		Rect ourRect=null;

		private static final boolean POSITION_DEBUG = false;
		private static final boolean DRAW_OFFSCREEN = false;
		private static final boolean ADD_A_WEBVIEW = true;

		private Object mSync = new Object();
		private void notify_it() {
			synchronized(mSync) {
				mSync.notify();
			}
		}
		private void wait_it() {
			final long timeout_ms = 750;
			synchronized(mSync) {
				try {
					// Returns on notify, on timeout or on interrupt with no way to tell them
					// apart, so load() goes on either way; if called on the UI thread the posted
					// task cannot run until it returns.
					mSync.wait(timeout_ms); // does *not* report failure on timeout
				} catch (InterruptedException e) {
				}
			}
		}

		private WebViewClient webViewClient = new WebViewClient() {
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				Log.d(TAG, "Page has finished loading");
			}
		};
		/**
		 * The first run creates the view and starts loading without notifying, so load() waits the
		 * full timeout. A later run, with a view already present, loads the new file and wakes the
		 * waiter.
		 */
		private Runnable webViewLoadTask = new Runnable() {
			public void run() {
				if (mWebView==null) {
					mWebView = new WebView(mWS.getContext());
					if (DRAW_OFFSCREEN || ADD_A_WEBVIEW) mWebView.setWebViewClient(webViewClient); 
					mWebView.loadUrl(mFile);
				} else {
					mWebView.loadUrl(mFile);
					notify_it();
				}
			}
		};
		private Runnable webViewUnloadTask = new Runnable() { public void run() {
			if (mWebView!=null) {
				mWebView.loadUrl("about:blank");
				mWebView.destroy();
				mWebView=null;
			}
		} }; // "about:blank" ensures that any further processing is stopped
		private Runnable offscreenDrawTask = new Runnable() { public void run() {
			if (mWebView!=null) {
				Canvas c = new Canvas(surface.getBitmap());
				mWebView.draw(c);
			}
			notify_it();
		} };
		private Runnable addViewTask = new Runnable() { public void run() {
			if (mWebView!=null && ADD_A_WEBVIEW) {
				// The size is one less than the region's span on each axis, for example region
				// (10,20)-(110,70) gives a 99 by 49 view placed at margins 10 and 20.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ourRect.right-ourRect.left-1,
						ourRect.bottom-ourRect.top-1,
						Gravity.TOP|Gravity.LEFT);
				lp.setMargins(
						ourRect.left, 
						ourRect.top, 
						0, 
						0);
				mWebView.setLayoutParams(lp);
				// Later onRender calls only update the layout params of a view that is already
				// attached.
				if (mWebView.getParent() == null)
					mLayout.addView(mWebView);
			}
		} };
		private Runnable removeViewTask = new Runnable() { public void run() {
			if (mWebView!=null && ADD_A_WEBVIEW) {
				mLayout.removeView(mWebView);
			}
		} };
		
		private class ShowBoundsView extends View {
			private Paint p = new Paint();
			ShowBoundsView(Context c) {
				super(c);
				p.setColor(Color.BLUE);
				p.setStyle(Paint.Style.STROKE);
			}
			@Override
			protected void onDraw(android.graphics.Canvas c) {
				c.drawRect(0, 0, c.getWidth()-1, c.getHeight()-1, p);
				super.onDraw(c);
			}
		}
		/**
		 * Created together with the WebViewer, so mWS must already be set.
		 */
		private View mShowBoundsView = new ShowBoundsView(mWS.getContext());
		private Runnable addPositionDrawableTask = new Runnable() { public void run() {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ourRect.right-ourRect.left-1,
					ourRect.bottom-ourRect.top-1,
					Gravity.TOP|Gravity.LEFT);
			lp.setMargins(
					ourRect.left, 
					ourRect.top, 
					0, 
					0);
			mShowBoundsView.setLayoutParams(lp);
			mLayout.addView(mShowBoundsView);
		} };
		private Runnable removePositionDrawableTask = new Runnable() { public void run() {
			mLayout.removeView(mShowBoundsView);
		} };
		
		public WebViewer(IGraphicManagerCC.ISurface surface) {
			this.surface=surface;
		}

		public boolean load(String file) {
			mFile = file;
			// The WebView is created and loaded on the UI thread, so this thread only hands over
			// the file and waits.
			mWS.getUIHandler().post(webViewLoadTask);
			wait_it();
			return true;
		}

		public void stop() {
			// The handler runs posts in order, so the view is detached before it is destroyed.
			mWS.getUIHandler().post(removeViewTask);
			mWS.getUIHandler().post(webViewUnloadTask);
		}

		public void draw() {
			// The drawing rect covers the whole surface bitmap, for example 0..639 across a
			// 640-pixel-wide bitmap.
			final Rect drawRect = new Rect(0, 0, surface.getBitmap().getWidth()-1, surface.getBitmap().getHeight()-1);
			IGraphicManagerCC.ChildRenderInfo myRenderInfo = new IGraphicManagerCC.ChildRenderInfo(this, drawRect);
			// Rendering is deferred: the surface later calls onRender with the absolute region
			// where this child sits.
			surface.registerChildRenderInfo(myRenderInfo);
		}
		
		// Callbacks from IGraphicManagerCC's IChildRenderCallback interface
		
		public void onRender(Rect in_absolute_region) {
			final Rect drawTarget = in_absolute_region;
			if (LOGD) Log.d(TAG, getSimpleID(this)+
				String.format(": onRender [target region (%d,%d)-(%d,%d)]", drawTarget.left, drawTarget.top, drawTarget.right, drawTarget.bottom));
			// Saved for addViewTask, which reads it on the UI thread to position the WebView.
			ourRect = in_absolute_region;
			mWS.getUIHandler().post(addViewTask);
		}
	}
	
	final ARUIServer mWS;
	FrameLayout mLayout;
	public MediaControl(ARUIServer ws) { mWS = ws; };
	
	public void initialize(FrameLayout mLayout) {
		this.mLayout = mLayout;
	}

	public IMediaPlayer newMediaPlayer() {
		if (USE_INTERNAL_MEDIA_PLAYER) {
			return new InternalMediaPlayer();
		} else {
			return new ExternalMediaPlayer();
		}
	}
	
	public IWebViewer newWebViewer(IGraphicManagerCC.ISurface surface) {
		return new WebViewer(surface);
	}
	
	public IGifViewer newGifViewer(IGraphicManagerCC.ISurface surface) {
		return new GifViewer(surface);
	}

	private void videoResize(int left, int top, int right, int bottom) {

		double s = mWS.getGraphicManagerInstance().getScale();
		int r_left = (int) (s * Math.min(left, right));
		int r_right = (int) (s * Math.max(left, right));
		int r_top = (int) (s * Math.min(top, bottom));
		int r_bottom = (int) (s * Math.max(top, bottom));

		int width = r_right - r_left;
		int height = r_bottom - r_top;

		// With scale 1, a 400 by 400 rect is taller than 400 * 0.75 = 300, so bars of (400 - 300)
		// / 2 = 50 move top to 50 and bottom to 350.
		if (height > width * tv_aspect_ratio) {
			int black_bar_size = (int) ((height - (width * tv_aspect_ratio)) / 2);
			Log.d(TAG, "onVideoResize blackbar (top/bottom) = " + black_bar_size);
			r_top += black_bar_size;
			r_bottom -= black_bar_size;

		} else {

			// With scale 1, a 640 by 360 rect gives bars of (640 - 360 / 0.75) / 2 = 80, so left
			// becomes 80 and right 560.
			int black_bar_size = (int) ((width - (height / tv_aspect_ratio)) / 2);
			Log.d(TAG, "onVideoResize blackbar (left/right) = " + black_bar_size);
			r_left += black_bar_size;
			r_right -= black_bar_size;
		}

		Log.d(TAG, "onVideoResize (" + r_left + "," + r_top + ")(" + r_right + "," + r_bottom + ")");
		// mWS receives the position plus the width and height, not the right and bottom edges.
		mWS.onVideoResize(r_left, r_top, r_right - r_left, r_bottom - r_top);
	}
	/**
	 * Height over width for a 4:3 picture.
	 */
	private static final double tv_aspect_ratio = 0.75;

	private String urlToPath(String url) {
		final String file_prefix = "file://";
		if (url.startsWith(file_prefix)) {
			return url.substring(file_prefix.length());
		} else {
			return url;
		}
	}
	
	private static String getSimpleID(Object obj) {
		// Produces the class's simple name, '@', then the identity hash in decimal, which tells
		// instances apart in log lines.
		return obj.getClass().getSimpleName() + '@' + System.identityHashCode(obj);
	}
}
