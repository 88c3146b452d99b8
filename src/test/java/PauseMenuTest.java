/*
 * Works the pause menu, screen 0, which the right soft key opens during play: item 0 resumes, item
 * 2 turns sound on, item 3 restarts the hole through screens 19 and 133, and the right soft key
 * leads through screen 20 back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {

	@Test
	public void pauseResumesTogglesSoundRestartsTheHoleAndLeavesForTheMainMenu() {
		GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		GameHost.press(53);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.pick(0, 0);
		GameHost.waitForScreen(36);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.pick(0, 2);
		assertEquals("sound on", 1, GameHost.menu(0).getItemState(2));
		GameHost.pick(0, 0);
		GameHost.waitForScreen(36);
		GameHost.hold(53, 400);
		GameHost.waitFor("a stroke", () -> GameWorld.state[23] == 1);
		// A score of 4 is planted so the restart can be seen clearing the hole's score back to 0.
		DCValley3D.levelScores[0][0] = 4;
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.pick(0, 3);
		GameHost.waitForScreen(19);
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitForScreen(133);
		assertEquals(0, DCValley3D.levelScores[0][0]);
		GameHost.confirmMessage();
		GameHost.waitForScreen(36);
		assertEquals("the hole starts again", 0, GameWorld.state[23]);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(0);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(20);
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitForScreen(3);
	}
}
