/*
 * Mutable width and height with value equality. hashCode is 31*width+height, so 2x3 hashes to 65;
 * changing a field while the object is a map key breaks lookup.
 */
package obvoLia.GraphicManager;

/**
 * Width and height of a surface, window or text, compared by value.
 */
public class Size {

	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Size))
			return false;
		Size s = (Size) o;
		return width == s.width && height == s.height;
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}
}
