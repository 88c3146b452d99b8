import javax.microedition.lcdui.Font;

/** Keeps the font that its captions are set in. */
public final class SoundPlayer {

	public final Font font;

	public SoundPlayer(Font font) {
		this.font = font;
	}
}
