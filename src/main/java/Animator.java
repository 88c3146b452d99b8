/*
 * Adds each update's elapsed milliseconds to a running total and derives the shown frame from it,
 * one archive entry per 100 ms, looping over all entries. draw and getHeight both go through
 * current, and both use only type-1 parts whose image slot Assets returns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Plays the frames of an Archive, 100 ms each; with no archive it shows nothing. */
public final class Animator {

	private final Archive frames;
	private int time;

	public Animator(Archive frames) {
		this.frames = frames;
	}

	public void update(int delta) {
		time += delta;
	}

	private FrameData current() {
		if (frames == null || frames.entryCount() == 0) {
			return null;
		}
		// Whole 100 ms steps, wrapped by the entry count: at 1250 ms with 4 entries, 12 % 4 picks
		// entry 0.
		int index = time / 100 % frames.entryCount();
		return frames.isEmpty(index) ? null : frames.frame(index);
	}

	public void draw(Graphics graphics, int x, int y) {
		FrameData frame = current();
		if (frame != null) {
			for (int i = 0; i < frame.frames.length; i++) {
				int[] part = frame.frames[i];
				if (part[0] == 1 && Assets.get(part[3]) != null) {
					graphics.drawImage(Assets.get(part[3]).image, x + part[1], y + part[2], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public int getX() {
		return 0;
	}

	public int getY() {
		return 0;
	}

	/** The lowest edge of the current frame's images. */
	public int getHeight() {
		int height = 0;
		FrameData frame = current();
		if (frame != null) {
			for (int i = 0; i < frame.frames.length; i++) {
				int[] part = frame.frames[i];
				if (part[0] == 1 && Assets.get(part[3]) != null) {
					Image image = Assets.get(part[3]).image;
					// part[2] is the image's y offset, so this keeps the lowest image bottom seen,
					// never below 0.
					height = Math.max(height, part[2] + image.getHeight());
				}
			}
		}
		return height;
	}

	public int getBottom() {
		return getY() + getHeight();
	}
}
