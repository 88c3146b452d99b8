/** One frame of an Archive: its parts, each {type, x, y, slot}; type 1 draws the image in slot. */
public final class FrameData {

	public final int[][] frames;

	/**
	 * The array is kept, not copied, so changes to it show here.
	 */
	public FrameData(int[][] frames) {
		this.frames = frames;
	}
}
