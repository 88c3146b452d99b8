/*
 * Steps GameWorld.update directly, 20 ms at a time, on a fresh world set up for the first hole,
 * with no game loop involved. Input 1024 holds the putt and 0 lets go; the tests read the mode in
 * state[4], the aim in state[7], the ball's x and y in state[15] and state[16], its velocity in
 * state[18] and state[19] and the strokes in state[23].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PhysicsTest {

	private GameWorld world;
	/**
	 * An alias of the static array, so every write here changes what the next update reads.
	 */
	private final int[] state = GameWorld.state;

	@Before
	public void startTheHole() {
		GameHost.start();
		GameHost.waitForScreen(2);
		world = new GameWorld(0, 0, 176, 220);
		CourseTest.startHole(world, false);
		// finished is static and an earlier test may leave it true, so it is cleared before each
		// test.
		GameWorld.finished = false;
	}

	/** Holds 5 for steps of 20 ms, lets go and runs until the ball is shot. */
	private void putt(int steps) {
		// i <= steps gives steps + 1 held updates; putt(36) holds for 37 × 20 = 740 ms.
		for (int i = 0; i <= steps; i++) {
			world.update(1024, 20);
		}
		// Modes 1 to 3 lie between charge and shot, so this stops once the ball rolls in mode 4 or
		// play has moved on.
		while (state[4] == 1 || state[4] == 2 || state[4] == 3) {
			world.update(0, 20);
		}
	}

	private int runWhile(int mode, int limit) {
		// Starting from the current mode means a loop that never runs returns that mode rather
		// than an update's result.
		int result = state[4];
		for (int i = 0; i < limit && state[4] == mode; i++) {
			result = world.update(0, 20);
		}
		return result;
	}

	@Test
	public void aPuttOfTheRightStrengthDropsIntoTheHoleForTheTopScore() {
		putt(36);
		assertEquals(1, state[23]);
		runWhile(4, 2000);
		assertEquals("holed", 9, state[4]);
		assertTrue(GameWorld.finished);
		assertEquals(1000, state[30]);
		runWhile(9, 500);
		// After mode 10 the update returns 11, the same value the stroke limit leads to below.
		assertEquals(11, runWhile(10, 500));
	}

	@Test
	public void theBallBouncesOffAWall() {
		state[7] = 512;
		putt(30);
		boolean bounced = false;
		for (int i = 0; i < 2000 && state[4] == 4; i++) {
			world.update(0, 20);
			bounced |= state[18] > 0;
			// The ball's x must stay above 20480 - 600 for the whole roll, however it bounces.
			assertTrue("inside the left wall", state[15] > 20480 - 600);
		}
		assertTrue(bounced);
		assertEquals(0, state[4]);
	}

	@Test
	public void aBallThatFallsOutComesBackToWhereItWasPutt() {
		state[7] = 256;
		putt(30);
		runWhile(4, 2000);
		assertEquals("fell out", 15, state[4]);
		runWhile(15, 200);
		runWhile(4, 200);
		assertEquals(0, state[4]);
		// The ball is put back at 24064, 32256, its place before the putt.
		assertEquals(24064, state[15]);
		assertEquals(32256, state[16]);
		assertEquals("the aim is kept", 256, state[7]);
	}

	@Test
	public void theStrokeLimitEndsTheHole() {
		// From 8 strokes, one more putt reaches the limit of nine.
		state[23] = 8;
		putt(12);
		runWhile(4, 2000);
		assertEquals(12, state[4]);
		assertEquals(11, runWhile(12, 500));
		assertEquals(false, GameWorld.finished);
	}

	/** The ball just off the middle of the wall, rolling into it; the velocity it leaves with. */
	private int[] touch() {
		// 150 off each axis with velocity (-300, 300) sends the ball at the wall, and the move
		// target passed below lies 300 further on each axis.
		state[15] = 23552 + 150;
		state[16] = 31744 - 150;
		state[18] = -300;
		state[19] = 300;
		state[21] = 424;
		GameHost.call(world, "collideBarriers", new Class[] { int.class, int.class },
				new Object[] { state[15] + 300, state[16] - 300 });
		return new int[] { state[18], state[19] };
	}

	@Test
	public void aDiagonalWallBouncesTheBallAlikeOnEveryTouch() {
		// from (40, 56) to (52, 68) in half tiles, in a record of the course's own shape
		byte[] wall = new byte[GameWorld.barriers[0].length];
		wall[1] = 40;
		wall[2] = 56;
		wall[3] = 52;
		wall[4] = 68;
		GameWorld.barriers = new byte[][] { wall };
		int[] first = touch();
		// The wall turns the velocity back to (262, -263), and a second touch from the same set-up
		// must give exactly the same numbers.
		assertArrayEquals("turned back off the wall", new int[] { 262, -263 }, first);
		assertArrayEquals(first, touch());
	}
}
