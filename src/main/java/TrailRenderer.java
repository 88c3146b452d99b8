/** A line through the last points of the ball's path; step drops the oldest point. */
public final class TrailRenderer {

	private static final int MAX_POINTS = 16;
	private final int[] points = new int[MAX_POINTS * 3];
	private int count;

	public void start(float x, float y, float z) {
		count = 0;
		addPoint(x, y, z);
	}

	public void addPoint(float x, float y, float z) {
		if (count == MAX_POINTS) {
			// When full, the oldest point goes, so the trail keeps the last 16.
			step();
		}
		points[count * 3] = (int) x;
		points[count * 3 + 1] = (int) y;
		points[count * 3 + 2] = (int) z;
		count++;
	}

	public void step() {
		if (count > 0) {
			count--;
			// Moves the remaining points down by one.
			System.arraycopy(points, 3, points, 0, count * 3);
		}
	}

	public void clear() {
		count = 0;
	}

	public void draw() {
		// A single point makes no segment.
		if (count < 2) {
			return;
		}
		// Each segment is given by both its ends.
		int[] lines = new int[(count - 1) * 6];
		int[] colors = new int[count - 1];
		for (int i = 0; i < count - 1; i++) {
			// Copying 6 ints from point i takes points i and i + 1: 3 points give segments 0-1 and
			// 1-2.
			System.arraycopy(points, i * 3, lines, i * 6, 6);
			colors[i] = 0xffffff;
		}
		Renderer3D.drawPrimitives(null, Renderer3D.LINES, count - 1, lines, new int[0], colors);
	}
}
