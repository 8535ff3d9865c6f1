/*
 * Value holder for a font request whose fields are all fixed at construction. The families list is
 * stored and returned as given, so a caller that later changes that list changes this font too.
 */
package obvoLia.GraphicManager;

import java.util.List;

/**
 * Font request of the presentation engine: families in order of preference, size and style.
 */
public class Font {

	private final List<String> families;
	private final int size;
	private final boolean bold;
	private final boolean italic;
	private final boolean smallCaps;

	public Font(List<String> families, int size, boolean bold, boolean italic, boolean smallCaps) {
		this.families = families;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.smallCaps = smallCaps;
	}

	public List<String> getFamilies() {
		return families;
	}

	public int getSize() {
		return size;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isSmallCaps() {
		return smallCaps;
	}
}
