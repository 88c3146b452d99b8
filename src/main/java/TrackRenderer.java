import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The course as quads in world units (120 a tile, 15 a height level): a quad for each floor region
 * with its slope, a triangle (its last corner twice) for a diagonal half, an upright quad for each
 * barrier, and a dark square over the hole.
 */
public final class TrackRenderer {

	static final int DRAW_DISTANCE = 6000;
	static final int WALL_HEIGHT = 45;
	// Floor, slope, wall and bumper colours of each stage.
	private static final int[][] STAGE_COLORS = { { 0x3fae3a, 0x6cc45a, 0xc9a15a, 0xe04030 },
			{ 0x48b84c, 0x7fd06a, 0xb0b0b0, 0xe06020 }, { 0x5ca84a, 0x8cc870, 0xa07848, 0xd03030 },
			{ 0x3a9e52, 0x66bb7a, 0xd8d0b0, 0xe04080 }, { 0x86c8e8, 0xb0e0f8, 0x9090a0, 0x4060e0 } };
	/** Four corners of x, y, z a quad. */
	int[] vertices;
	int[] colors;
	int count;
	private int[] visible;
	private int[] visibleColors;
	private final Effect3D effect = new Effect3D();

	public void build(byte[][] barriers, byte[][] regions, byte[][] entities, int stage) {
		int[] palette = STAGE_COLORS[stage >= 0 && stage < STAGE_COLORS.length ? stage : 0];
		// Room for one quad for each region, barrier and entity; count says how many are built,
		// since some are skipped.
		vertices = new int[(regions.length + barriers.length + entities.length) * 12];
		colors = new int[regions.length + barriers.length + entities.length];
		count = 0;
		for (int i = 0; i < regions.length; i++) {
			addRegion(regions[i], palette);
		}
		for (int i = 0; i < barriers.length; i++) {
			byte[] barrier = barriers[i];
			// Barrier ends are in half tiles of 60 units and are signed bytes.
			int x1 = barrier[1] * 60;
			int y1 = barrier[2] * 60;
			int x2 = barrier[3] * 60;
			int y2 = barrier[4] * 60;
			int z1 = (int) Session.heightAt(x1, y1);
			int z2 = (int) Session.heightAt(x2, y2);
			// Bottom at each end, then the tops 45 above, so on a slope the wall follows the
			// floor.
			addQuad(x1, y1, z1, x2, y2, z2, x2, y2, z2 + WALL_HEIGHT, x1, y1, z1 + WALL_HEIGHT,
					barrier[5] == 1 ? palette[3] : palette[2]);
		}
		for (int i = 0; i < entities.length; i++) {
			// Entity type 1 is the hole.
			if (entities[i][0] == 1) {
				// An entity at 10, 10 gets its 50-unit square centred on 660, 660.
				int x = entities[i][1] * 60 + 60;
				int y = entities[i][2] * 60 + 60;
				// One unit above the floor so the square does not share the floor's depth.
				int z = (int) Session.heightAt(x, y) + 1;
				addQuad(x - 25, y - 25, z, x + 25, y - 25, z, x + 25, y + 25, z, x - 25, y + 25, z, 0x202020);
			}
		}
		visible = new int[vertices.length];
		visibleColors = new int[colors.length];
	}

	// Read as GameWorld.buildTileMap reads it: {type, left, top, right, bottom, height}, drawn from
	// row and column 1 on and inside the 48 by 48 map. A slope rises 4 levels a tile.
	private void addRegion(byte[] region, int[] palette) {
		int type = region[0];
		// The corners may come in either order; the result is clamped to tiles 1 to 48.
		int left = Math.max(1, Math.min(region[1], region[3]));
		int right = Math.min(48, Math.max(region[1], region[3]));
		int top = Math.max(1, Math.min(region[2], region[4]));
		int bottom = Math.min(48, Math.max(region[2], region[4]));
		// Type 7 and zero-size areas make no quad.
		if (type == 7 || left >= right || top >= bottom) {
			return;
		}
		// The height byte is read unsigned, from 0 to 255 levels.
		int base = region[5] & 255;
		int rise = 0;
		// heights at the corners left-top, right-top, right-bottom, left-bottom
		int[] h = { base, base, base, base };
		switch (type) {
		case 2:
		case 16:
			// 4 levels a tile: a 3-tile slope rises 12 levels, or 180 units. Types 2 and 16 raise
			// the right edge, 3 and 17 the bottom, 4 and 18 the top, and 5 and 19 the left.
			rise = (right - left) << 2;
			h[1] += rise;
			h[2] += rise;
			break;
		case 3:
		case 17:
			rise = (bottom - top) << 2;
			h[2] += rise;
			h[3] += rise;
			break;
		case 4:
		case 18:
			rise = (bottom - top) << 2;
			h[0] += rise;
			h[1] += rise;
			break;
		case 5:
		case 19:
			rise = (right - left) << 2;
			h[0] += rise;
			h[3] += rise;
			break;
		default:
			break;
		}
		// Any rising region gets the slope colour.
		int color = rise != 0 ? palette[1] : palette[0];
		int l = left * 120;
		int r = right * 120;
		int t = top * 120;
		int b = bottom * 120;
		switch (type) {
		case 8:
			// The diagonal halves each leave out one corner: 8 right-top, 9 left-bottom, 10
			// left-top, 11 right-bottom.
			addQuad(l, t, h[0] * 15, r, b, h[2] * 15, l, b, h[3] * 15, l, b, h[3] * 15, color);
			break;
		case 9:
			addQuad(l, t, h[0] * 15, r, t, h[1] * 15, r, b, h[2] * 15, r, b, h[2] * 15, color);
			break;
		case 10:
			addQuad(r, t, h[1] * 15, r, b, h[2] * 15, l, b, h[3] * 15, l, b, h[3] * 15, color);
			break;
		case 11:
			addQuad(l, t, h[0] * 15, r, t, h[1] * 15, l, b, h[3] * 15, l, b, h[3] * 15, color);
			break;
		default:
			addQuad(l, t, h[0] * 15, r, t, h[1] * 15, r, b, h[2] * 15, l, b, h[3] * 15, color);
			break;
		}
	}

	private void addQuad(int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3,
			int z3, int color) {
		int[] corners = { x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3 };
		System.arraycopy(corners, 0, vertices, count * 12, 12);
		colors[count] = color;
		count++;
	}

	/** Hands the quads with a corner within DRAW_DISTANCE of the eye to the frame. */
	public void draw(Graphics3D graphics3D, FigureLayout layout, AffineTrans trans, int eyeX, int eyeY, int eyeZ) {
		int shown = 0;
		for (int q = 0; q < count; q++) {
			boolean near = false;
			// Only x and y are tested, as a square around the eye; one near corner is enough.
			for (int c = q * 12; c < q * 12 + 12; c += 3) {
				int dx = vertices[c] - eyeX;
				int dy = vertices[c + 1] - eyeY;
				if (Math.abs(dx) < DRAW_DISTANCE && Math.abs(dy) < DRAW_DISTANCE) {
					near = true;
				}
			}
			if (near) {
				// Near quads are packed to the front; visible is as large as vertices, so it
				// cannot overflow.
				System.arraycopy(vertices, q * 12, visible, shown * 12, 12);
				visibleColors[shown++] = colors[q];
			}
		}
		layout.setAffineTrans(trans);
		graphics3D.renderPrimitives(null, 0, 0, layout, effect, Renderer3D.QUADS | Renderer3D.COLOR_PER_FACE, shown,
				visible, new int[0], new int[0], visibleColors);
	}

	/**
	 * build must run again before the next draw.
	 */
	public void release() {
		vertices = null;
		colors = null;
		visible = null;
		visibleColors = null;
		count = 0;
	}

	/** Whether (x, y) lies inside the triangle {x0, y0, x1, y1, x2, y2}, edges included. */
	public static boolean inTriangle(float x, float y, float[] t) {
		float d0 = (t[2] - t[0]) * (y - t[1]) - (t[3] - t[1]) * (x - t[0]);
		float d1 = (t[4] - t[2]) * (y - t[3]) - (t[5] - t[3]) * (x - t[2]);
		float d2 = (t[0] - t[4]) * (y - t[5]) - (t[1] - t[5]) * (x - t[4]);
		// Inside when no two cross products have opposite signs, whichever way the corners wind; 0
		// means on an edge.
		boolean negative = d0 < 0 || d1 < 0 || d2 < 0;
		boolean positive = d0 > 0 || d1 > 0 || d2 > 0;
		return !(negative && positive);
	}
}
