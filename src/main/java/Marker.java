import com.mascotcapsule.micro3d.v3.Texture;

/** A sprite that always faces the camera: a square of a texture, size world units wide. */
public final class Marker {

	private final Texture texture;
	// size, size, then the texture square's corners u, v and u + w, v + h
	private final int[] textureCoords;
	private final int[] position = new int[3];
	/**
	 * The one colour for the single sprite drawn each time.
	 */
	private static final int[] COLOR = { 0xffffff };

	public Marker(Texture texture, int size, int u, int v, int w, int h) {
		this.texture = texture;
		// The square's far corner: u 224 and w 31 give 255.
		this.textureCoords = new int[] { size, size, u, v, u + w, v + h };
	}

	public void reset() {
		position[0] = 0;
		position[1] = 0;
		position[2] = 0;
	}

	public void setPosition(float x, float y, float z) {
		// Truncated toward zero: 12.9 becomes 12 and -0.5 becomes 0.
		position[0] = (int) x;
		position[1] = (int) y;
		position[2] = (int) z;
	}

	public void draw() {
		Renderer3D.drawPrimitives(texture, Renderer3D.POINT_SPRITES, 1, position, textureCoords, COLOR);
	}
}
