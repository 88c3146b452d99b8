/*
 * Loads hole 1 of the first course into a 176 by 220 GameWorld, plain and mirrored. It checks
 * tiles, barriers, entities and state slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CourseTest {

	private GameWorld world;

	@Before
	public void startTheHost() {
		GameHost.start();
		GameHost.waitForScreen(2);
		world = new GameWorld(0, 0, 176, 220);
	}

	/** Starts hole 1 of the first course as a level start does, and puts the ball on the tee. */
	static void startHole(GameWorld world, boolean mirrored) {
		world.mirrored = mirrored;
		world.beginLevel(0, 1, 0, GameData.holeResources[0], 0);
		// Runs the intro until it reports step 11 or later.
		while (world.stepIntro() < 11) {
		}
		// One 20 ms update, so the tee and aim are set.
		world.update(0, 20);
	}

	@Test
	public void aCourseLoadsItsFloorWallsHoleTeeAndAim() {
		startHole(world, false);
		// A tile keeps its type above bit 8 and its height level in the low byte, here 258.
		assertEquals("floor, 2 levels up", 1 << 8 | 2, GameWorld.tileMap[20][23]);
		assertEquals("the field the ball falls out of", 7 << 8, GameWorld.tileMap[10][10]);
		assertEquals(3, GameWorld.barriers.length);
		assertEquals(1, GameWorld.entities[0][0]);
		assertEquals(0, GameWorld.state[4]);
		assertEquals(24064, GameWorld.state[15]);
		assertEquals(32256, GameWorld.state[16]);
		assertEquals(2 << 10, GameWorld.state[17]);
		assertEquals("aimed up the map at the hole", 768, GameWorld.state[7]);
	}

	@Test
	public void aMirroredCourseIsTurnedOverItsDiagonal() {
		startHole(world, true);
		// The same floor tile and fall-out field, found at other indices once mirrored.
		assertEquals(1 << 8 | 2, GameWorld.tileMap[25][20]);
		assertEquals(7 << 8, GameWorld.tileMap[20][23]);
		assertEquals(60, GameWorld.entities[0][1]);
		assertEquals(50, GameWorld.entities[0][2]);
		assertEquals(16896, GameWorld.state[15]);
		assertEquals("in line with the hole", 26112, GameWorld.state[16]);
		// 0 is along x; the table's aim is good to a few of its 1024 steps
		assertTrue("aimed along x at the hole", Math.min(GameWorld.state[7], 1024 - GameWorld.state[7]) <= 8);
	}
}
