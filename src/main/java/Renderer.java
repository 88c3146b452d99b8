import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Starts a frame: the origin at the screen's corner, the whole screen as clip, the default font. */
public final class Renderer {

	public void draw(Graphics graphics) {
		// Undoes any translation left over from the last frame, so drawing starts at the screen's
		// corner.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
		graphics.setFont(Font.getDefaultFont());
	}
}
