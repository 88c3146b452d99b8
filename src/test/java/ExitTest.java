/*
 * Drives the exit question and its answers, then proves the game loop has stopped: it reads the
 * private ticks counter twice, 200 ms apart, and expects the same value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void noGoesBackAndYesEndsTheGame() {
		DCValley3D game = GameHost.toMainMenu(false);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(21);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(3);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(21);
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitFor("the end", () -> game.quit);
		// The first sleep lets any tick already under way finish, so the two reads can only differ
		// if the loop still runs.
		GameHost.sleep(200);
		int ticks = (Integer) GameHost.field(game, "ticks");
		GameHost.sleep(200);
		assertEquals("the loop has stopped", ticks, GameHost.field(game, "ticks"));
		assertTrue(game.quit);
	}
}
