/*
 * Glide's StandardGifDecoder given a BitmapProvider that allocates a new bitmap or array on every
 * request and ignores releases, so nothing is reused. The one static provider holds no state, so
 * sharing it carries nothing from one decoder to another.
 */
package obvoLia.MediaControl;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * GIF decoder of the GIF viewer: the served StandardGifDecoder with plain, unpooled bitmaps
 * and arrays.
 */
class GifDecoder extends StandardGifDecoder {

	private static final BitmapProvider PROVIDER = new BitmapProvider() {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
		}

		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}
	};

	public GifDecoder() {
		super(PROVIDER);
	}
}
