import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/**
 * The 3D view: the camera, its projection onto the viewport, textures and models by resource id,
 * and the Micro3D objects each frame is handed to. The world's z axis points up.
 */
public final class Renderer3D {

	/** Primitive kinds, with one colour a primitive. */
	static final int LINES = 0x02000000;
	static final int TRIANGLES = 0x03000000;
	static final int QUADS = 0x04000000;
	static final int POINT_SPRITES = 0x05000000;
	static final int COLOR_PER_FACE = 0x800;

	private static final Graphics3D graphics3D = new Graphics3D();
	private static final FigureLayout layout = new FigureLayout();
	private static final Effect3D effect = new Effect3D();
	private static final AffineTrans view = new AffineTrans();
	private static final AffineTrans modelView = new AffineTrans();
	private static final float[] modelViewMatrix = new float[12];
	/** World to camera: the rows right, up and forward, each x, y, z and offset. */
	static final float[] camera = new float[12];
	private static int centerX;
	private static int centerY;
	private static float focal;
	private static int firstTexture;
	private static Texture[] textures;
	private static final Hashtable models = new Hashtable();
	private static Graphics bound;

	public static void setViewport(int x, int y, int width, int height) {
		// The projection centre; project and the figure layout both use it.
		centerX = x + width / 2;
		centerY = y + height / 2;
		// about a 53 degree wide view
		focal = width;
		layout.setCenter(centerX, centerY);
	}

	/** Texture slots for the resources first to first + count - 1. */
	public static void setup(int first, int count) {
		firstTexture = first;
		textures = new Texture[count];
		// Models hold textures from the old slots, so they are dropped along with them.
		models.clear();
	}

	public static void preload(int id) {
		getTexture(id);
	}

	public static Texture getTexture(int id) {
		int slot = id - firstTexture;
		// setup must have run and id must be within its range. A missing resource leaves the slot
		// null, and it is tried again on the next call.
		if (textures[slot] == null) {
			byte[] data = Assets.loadData(id);
			if (data != null) {
				// true makes a texture for models; loadSprite passes false for primitives.
				textures[slot] = new Texture(data, true);
			}
		}
		return textures[slot];
	}

	/**
	 * The model resource id with texture slot texture (-1 for none), or null when it is missing.
	 * A kept model is loaded once and the same node is handed out again.
	 */
	public static Node3D loadModel(int id, int texture, boolean keep) {
		Integer key = new Integer(id);
		Node3D node = (Node3D) models.get(key);
		// A model that is not kept is loaded fresh on every call, even if a kept copy exists.
		if (node != null && keep) {
			return node;
		}
		byte[] data = Assets.loadData(id);
		if (data == null) {
			return null;
		}
		Figure figure = new Figure(data);
		if (texture >= 0) {
			figure.setTexture(getTexture(texture));
		}
		node = new Node3D(figure);
		if (keep) {
			models.put(key, node);
		}
		return node;
	}

	public static Marker loadSprite(int textureId, int size, int u, int v, int w, int h) {
		return new Marker(new Texture(Assets.loadData(textureId), false), size, u, v, w, h);
	}

	/** Puts the eye at (eyeX, eyeY, eyeZ), looking along (dirX, dirY, dirZ). */
	public static void lookAt(float eyeX, float eyeY, float eyeZ, float dirX, float dirY, float dirZ, float upX,
			float upY, float upZ) {
		float[] f = normalize(dirX, dirY, dirZ);
		// right = forward x up, then up = right x forward. up must not be parallel to the
		// direction, or the length is 0.
		float[] r = normalize(f[1] * upZ - f[2] * upY, f[2] * upX - f[0] * upZ, f[0] * upY - f[1] * upX);
		float[] u = { r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0] };
		float[][] rows = { r, u, f };
		for (int row = 0; row < 3; row++) {
			float[] axis = rows[row];
			camera[row * 4] = axis[0];
			camera[row * 4 + 1] = axis[1];
			camera[row * 4 + 2] = axis[2];
			// Minus the eye along each axis, so the eye maps to the origin.
			camera[row * 4 + 3] = -(axis[0] * eyeX + axis[1] * eyeY + axis[2] * eyeZ);
		}
		toFixed(camera, view);
	}

	private static float[] normalize(float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[] { x / length, y / length, z / length };
	}

	/** Replaces the world point p (x, y, z, 1) by its screen x and y and its depth in p[2]. */
	public static void project(float[] p) {
		float x = camera[0] * p[0] + camera[1] * p[1] + camera[2] * p[2] + camera[3];
		float y = camera[4] * p[0] + camera[5] * p[1] + camera[6] * p[2] + camera[7];
		float z = camera[8] * p[0] + camera[9] * p[1] + camera[10] * p[2] + camera[11];
		// Depth is held at 1 or more, so points at or behind the eye do not divide by zero or flip
		// sides. p[2] keeps the raw z, so callers can tell them apart.
		float depth = z < 1.0f ? 1.0f : z;
		p[0] = centerX + x * focal / depth;
		// Screen y grows downward while camera up grows upward.
		p[1] = centerY - y * focal / depth;
		p[2] = z;
	}

	private static void toFixed(float[] m, AffineTrans trans) {
		// Axes go in 4096ths (0.5 becomes 2048, truncated); the offsets stay in whole units.
		trans.m00 = (int) (m[0] * 4096);
		trans.m01 = (int) (m[1] * 4096);
		trans.m02 = (int) (m[2] * 4096);
		trans.m03 = (int) m[3];
		trans.m10 = (int) (m[4] * 4096);
		trans.m11 = (int) (m[5] * 4096);
		trans.m12 = (int) (m[6] * 4096);
		trans.m13 = (int) m[7];
		trans.m20 = (int) (m[8] * 4096);
		trans.m21 = (int) (m[9] * 4096);
		trans.m22 = (int) (m[10] * 4096);
		trans.m23 = (int) m[11];
	}

	/** Hands a model placed by the world matrix to the frame, seen by the camera. */
	static void drawFigure(Figure figure, float[] world) {
		float[] m = modelViewMatrix;
		for (int row = 0; row < 12; row += 4) {
			for (int col = 0; col < 4; col++) {
				// The world matrix has an implied bottom row 0 0 0 1, so the camera's offset is
				// added only in the translation column.
				m[row + col] = camera[row] * world[col] + camera[row + 1] * world[4 + col] + camera[row + 2]
						* world[8 + col] + (col == 3 ? camera[row + 3] : 0.0f);
			}
		}
		toFixed(m, modelView);
		layout.setAffineTrans(modelView);
		graphics3D.renderFigure(figure, 0, 0, layout, effect);
	}

	/** Hands primitives given in world coordinates to the frame. */
	static void drawPrimitives(Texture texture, int kind, int count, int[] vertices, int[] textureCoords,
			int[] colors) {
		// Primitive vertices are in world units, so only the camera transform applies.
		layout.setAffineTrans(view);
		graphics3D.renderPrimitives(texture, 0, 0, layout, effect, kind | COLOR_PER_FACE, count, vertices,
				new int[0], textureCoords, colors);
	}

	public static void begin(Graphics graphics) {
		graphics3D.bind(graphics);
		bound = graphics;
	}

	public static void end(Graphics graphics) {
		// Releases only after begin, so a second end does nothing.
		if (bound != null) {
			graphics3D.flush();
			graphics3D.release(graphics);
			bound = null;
		}
	}

	public static void flush() {
		graphics3D.flush();
	}

	public static Graphics3D getGraphics3D() {
		return graphics3D;
	}

	public static FigureLayout getLayout() {
		return layout;
	}

	public static AffineTrans getAffineTrans() {
		return view;
	}
}
