/*
 * Calls DCValley3D.checkLevelClear and setScreen directly on the static progress fields, with the
 * game loop stopped so it cannot change them meanwhile. Each test starts from course 0 cleared, a
 * max total of 32, stage 0 and progress 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProgressRulesTest {

	private DCValley3D game;

	@Before
	public void stopTheLoop() {
		game = GameHost.start();
		GameHost.waitForScreen(2);
		// Setting quit and waiting 200 ms lets the loop end before any field is written.
		game.quit = true;
		GameHost.sleep(200);
		DCValley3D.currentLevel = 0;
		DCValley3D.levelMaxTotals[0] = 32;
		DCValley3D.levelCleared[0] = true;
		DCValley3D.stageIndex = 0;
		DCValley3D.allCleared = false;
		GameHost.setStatic(DCValley3D.class, "progress", 9);
	}

	@Test
	public void fiveUnderParGivesFiveStarsAndOpensTheNextCourse() {
		// 27 is five under the 32, which must give five stars and move the stage to 1.
		DCValley3D.levelTotals[0] = 27;
		DCValley3D.checkLevelClear();
		assertEquals(5, DCValley3D.levelStars[0]);
		assertTrue(DCValley3D.allCleared);
		assertEquals(1, DCValley3D.stageIndex);
		assertFalse("a course opens the next one once", DCValley3D.levelCleared[0]);
	}

	@Test
	public void fewerStarsThanTheGoalOpenNothing() {
		DCValley3D.levelStars[0] = 2;
		DCValley3D.levelTotals[0] = 29;
		DCValley3D.checkLevelClear();
		assertEquals("one to four under par keeps the stars", 2, DCValley3D.levelStars[0]);
		// 32, no better than the max total, must take the stars to 0 and open nothing.
		DCValley3D.levelTotals[0] = 32;
		DCValley3D.checkLevelClear();
		assertEquals(0, DCValley3D.levelStars[0]);
		assertEquals(0, DCValley3D.stageIndex);
		assertFalse(DCValley3D.allCleared);
	}

	@Test
	public void aHoleKeepsItsBestScore() {
		DCValley3D.currentLevel = 1;
		DCValley3D.levelScores[1][0] = 2;
		GameWorld.state[23] = 4;
		// Screen 40 stores state[23] as the hole's score only when it is lower: 4 leaves 2, and 1
		// replaces it.
		GameHost.call(game, "setScreen", new Class[] { int.class, boolean.class }, new Object[] { 40, false });
		assertEquals(2, DCValley3D.levelScores[1][0]);
		GameWorld.state[23] = 1;
		GameHost.call(game, "setScreen", new Class[] { int.class, boolean.class }, new Object[] { 40, false });
		assertEquals(1, DCValley3D.levelScores[1][0]);
	}
}
