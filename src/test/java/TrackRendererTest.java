import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackRendererTest {

	private static int[] quad(TrackRenderer track, int index) {
		int[] corners = new int[12];
		System.arraycopy(track.vertices, index * 12, corners, 0, 12);
		return corners;
	}

	@Test
	public void buildMakesFloorsSlopesDiagonalsWallsAndTheHole() {
		// The sizes and an all-zero tile map go straight into the statics that build reads.
		GameWorld.state[10] = 48;
		GameWorld.state[11] = 48;
		GameWorld.tileMap = new short[48][48];
		byte[][] regions = { { 7, 0, 0, 48, 48, 0 }, { 1, 0, 2, 4, 6, 2 }, { 2, 8, 2, 5, 4, 1 }, { 8, 10, 10, 12, 12, 0 } };
		byte[][] barriers = { { 0, 2, 4, 2, 12, 1 } };
		byte[][] entities = { { 1, 4, 6, 0, 0 }, { 6, 8, 8, 0, 0 } };
		TrackRenderer track = new TrackRenderer();
		// Corners come as x, y, z, four to a quad. A tile is 120 units, a half tile 60 and a level
		// 15, so the floor 2 levels up has z 30.
		track.build(barriers, regions, entities, 0);
		// Of four regions, a barrier and two entities, the field and the first entity make
		// nothing, which leaves five quads.
		assertEquals("the out-of-bounds field makes nothing", 5, track.count);
		// a flat floor 2 levels up, cut at column 1 as the tile map is
		assertArrayEquals(new int[] { 120, 240, 30, 480, 240, 30, 480, 720, 30, 120, 720, 30 }, quad(track, 0));
		// x from 5 to 8 whichever way round; the slope rises 4 levels a tile to the right
		assertArrayEquals(new int[] { 600, 240, 15, 960, 240, 195, 960, 480, 195, 600, 480, 15 }, quad(track, 1));
		// the lower left half of the square: its last corner twice
		assertArrayEquals(new int[] { 1200, 1200, 0, 1440, 1440, 0, 1200, 1440, 0, 1200, 1440, 0 }, quad(track, 2));
		// a wall stands on the ground between its ends, in half tiles
		assertArrayEquals(new int[] { 120, 240, 0, 120, 720, 0, 120, 720, 45, 120, 240, 45 }, quad(track, 3));
		// only the hole gets a square
		assertArrayEquals(new int[] { 275, 395, 1, 325, 395, 1, 325, 445, 1, 275, 445, 1 }, quad(track, 4));
		track.release();
		// release empties the quad list.
		assertEquals(0, track.count);
	}

	@Test
	public void inTriangleTakesInsideAndEdgesAndNotOutside() {
		float[] triangle = { 0, 0, 100, 0, 0, 100 };
		assertTrue(TrackRenderer.inTriangle(20, 20, triangle));
		// A point on the long edge counts as inside.
		assertTrue(TrackRenderer.inTriangle(50, 50, triangle));
		assertFalse(TrackRenderer.inTriangle(60, 60, triangle));
		assertFalse(TrackRenderer.inTriangle(-1, 10, triangle));
		float[] turned = { 0, 0, 0, 100, 100, 0 };
		// The other winding works as well.
		assertTrue(TrackRenderer.inTriangle(20, 20, turned));
	}
}
