import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's purchase and upsell service, which cannot be had here. It always
 * answers unpaid: the mode is never 4 (the bought full version), no trigger asks for its screen,
 * and its screen, if shown, closes at once.
 */
public final class Profile {

	public int getMode() {
		return 0;
	}

	public boolean trigger(int event) {
		return false;
	}

	/** 1: the screen is done, and the game stays the unpaid version. */
	public int update(int delta) {
		return 1;
	}

	public void draw(Graphics graphics) {
	}

	public void handleKey(int keyCode, int type) {
	}

	public void flush() {
	}

	public String getLabel() {
		return null;
	}
}
