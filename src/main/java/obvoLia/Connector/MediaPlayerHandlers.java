package obvoLia.Connector;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import obvoLia.GraphicManager.Size;
import obvoLia.MediaControl.IMediaControlCC;
import obvoLia.MediaControl.IMediaControlCC.IMediaPlayer;

/**
 * Handlers for media player requests. Each one reads its arguments from the session in the exact
 * order the sender wrote them.
 */
public class MediaPlayerHandlers {
	/*
	 * Log
	 */
	private static final String TAG = "ConnectorMediaPlayerHandlers";
	private static final int LOG_LEVEL =  3; // Log.DEBUG
	private static final boolean LOGW = true;
	/**
	 * Always false, so verbose logging is compiled out.
	 */
	private static final boolean LOGV = false && LOGW;

	public static class MediaPlayerNew extends AbstractHandler {

		// Extern interface
		private final IMediaControlCC manager;

		/**
		 * The id read in handle is chosen by the sender. The new player is registered under it so
		 * later requests can look it up.
		 */
		public MediaPlayerNew(IMediaControlCC manager) {
			this.manager = manager;
		}

		/**
		 * Reads the MediaPlayer ID.
		 *    * forward to {@link IMediaControlCC#newMediaPlayer()}
		 *    * register the MediaPlayer in IPCSession
		 */
		@Override
		public void handle(IPCSession session) throws Exception {
			/* Reads */
			int id = session.readInt();
			/* Forward */
			IMediaControlCC.IMediaPlayer instance = manager.newMediaPlayer();
			/* Register */
			IPCSession.setObject(id, instance);
		}

	}

	public static class MediaPlayerInitRect extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			/* Reads */
			Rect rect = session.read(IPCSession.RECT);
			// The rectangle comes before the URL; swapping these reads would misparse the request.
			String url = session.read(IPCSession.STRING);
			/* Forwards */
			boolean result = instance.initializeVideo(rect, url);
			/* Writes result */
			session.write(IPCSession.BOOLEAN, result);
		}
	}

	public static class MediaPlayerInit extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			/* Reads */
			String url = session.read(IPCSession.STRING);
			/* Forwards */
			boolean result = instance.initializeAudio(url);
			/* Writes result */
			session.write(IPCSession.BOOLEAN, result);
		}
	}

	/**
	 * Reads media player ID and forward to {@link IMediaPlayer#play()}.
	 */
	public static class MediaPlayerPlay extends MediaPlayerHandler {

		/**
		 * Takes no arguments beyond the player reference.
		 */
		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			instance.play();
		}

	}

	/**
	 * Reads media player ID and forward to {@link IMediaPlayer#stop()}.
	 * 
	 */
	public static class MediaPlayerStop extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			instance.stop();
		}

	}

	public static class MediaPlayerVolume extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			// The float is read directly, with no range check, before it is passed on.
			final float vol= session.readFloat();
			instance.volume(vol);
		}

	}


	/**
	 * Reads media player ID and forward to {@link IMediaPlayer#pause(boolean)}.
	 * Reads new value as a boolean.
	 * */
	public static class MediaPlayerPause extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			/* Reads */
			final boolean isPause = session.read(IPCSession.BOOLEAN);
			/* Forward */
			instance.pause(isPause);
		}

	}

	/**
	 * Reads media player ID and forward to {@link IMediaPlayer#mute(boolean)}.
	 * Reads new value as a boolean.
	 * */
	public static class MediaPlayerMute extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			/* Reads */
			final boolean isMute = session.read(IPCSession.BOOLEAN);
			/* Forward */
			instance.mute(isMute);
		}

	}

	/**
	 * Reads media player ID and new location as Point and forward to
	 * {@link IMediaPlayer#move(int, int)}.
	 */
	public static class MediaPlayerMove extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			/* Reads */
			Point newLocation = session.read(IPCSession.POINT);
			/* Forward */
			instance.move(newLocation.x, newLocation.y);
		}

	}

	/**
	 * Reads media player ID and new size as Size and forward to
	 * {@link IMediaPlayer#resize(int, int)}.
	 */
	public static class MediaPlayerResize extends MediaPlayerHandler {

		@Override
		public void handle(final IMediaPlayer instance, IPCSession session)
				throws Exception {
			/* Reads */
			Size size = session.read(IPCSession.SIZE);
			/* Forward */
			instance.resize(size.width, size.height);
		}

	}

	/**
	 * Auxiliary class to handle MediaPlayerHandlers. It contains the default
	 * retrieval of an IMediaPlayer interface from the IPC session.
	 * 
	 */
	private static abstract class MediaPlayerHandler extends AbstractHandler {

		/**
		 * The player reference is always read first, so every subclass reads its own arguments
		 * after it.
		 */
		@Override
		public void handle(IPCSession session) throws Exception {
			IMediaControlCC.IMediaPlayer instance = session.read(IPCSession.MEDIA_PLAYER);
			handle(instance, session);
		}

		public abstract void handle(IMediaControlCC.IMediaPlayer instance, IPCSession session)
				throws Exception;

	}

	public static class MediaPlayerFinalize extends MediaPlayerHandler {

		@Override
		public void handle(IMediaPlayer instance, IPCSession session) throws Exception {
			// Forward
			instance.terminate();
		}
	}

}
