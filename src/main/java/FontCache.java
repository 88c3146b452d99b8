import javax.microedition.lcdui.Font;

/** Keeps a font that text is set in. */
public final class FontCache {

	public final Font font;

	/**
	 * Kept as given; the field is final, so it never changes.
	 */
	public FontCache(Font font) {
		this.font = font;
	}
}
