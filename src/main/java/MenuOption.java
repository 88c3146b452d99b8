import javax.microedition.lcdui.Image;

/** An image of the option slots: decoded pixels, or an image resource with a parameter byte. */
public final class MenuOption {

	public final Image image;
	public final int param;

	public MenuOption(Image image) {
		this.image = image;
		this.param = 0;
	}

	public MenuOption(int resId) {
		// Without a parameter byte, param is 0.
		this(resId, (byte) 0);
	}

	public MenuOption(int resId, byte param) {
		this.image = Assets.loadImage(resId);
		this.param = param;
	}

	public int getArrowHeight() {
		// This is just the image's height.
		return image.getHeight();
	}
}
