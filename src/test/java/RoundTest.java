/*
 * Plays the first hole through the game loop: 4 turns the aim and ends the opening camera flight,
 * taking soft key 0 to -1, a held 5 charges and putts, and puttUntilTheRoundEnds finishes the
 * hole. The results then lead to the hole list with the next hole open and selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {

	@Test
	public void aRoundFromTheCameraFlightToTheHoleAndItsResult() {
		GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		assertEquals("the opening camera flies", -4, Session.cameraState);
		assertEquals(0, GameWorld.state[23]);
		int aim = GameWorld.state[7];
		GameHost.hold(52, 200);
		assertNotEquals("4 turns the aim", aim, GameWorld.state[7]);
		assertEquals("and ends the flight", -2, Session.cameraState);
		assertEquals("Skip goes from the soft keys", -1, Assets.softKeyCommand(0));
		assertEquals("Pause stays", 9, Assets.softKeyCommand(1));
		// Pressed and released by hand rather than with hold, so the wait can see the charge build
		// in state[8] while the key is down.
		GameHost.game().keyPressed(53);
		GameHost.waitFor("charging", () -> GameWorld.state[4] == 1 && GameWorld.state[8] > 0);
		GameHost.game().keyReleased(53);
		GameHost.waitFor("the putt", () -> GameWorld.state[23] == 1 && GameWorld.state[21] > 0);
		GameHost.waitFor("the ball to stop", () -> GameWorld.state[4] == 0);
		GameHost.puttUntilTheRoundEnds();
		GameHost.waitForScreen(34);
		int strokes = GameWorld.state[23];
		// Between two and eight strokes means the hole was sunk, not ended by the nine-stroke
		// limit.
		assertTrue(strokes > 1 && strokes < 9);
		// the result: strokes and score, the hole's best, the next hole open, the results panel
		GameHost.confirmMessage();
		GameHost.waitForScreen(37);
		assertEquals(strokes, DCValley3D.levelScores[0][0]);
		assertEquals(1, GameHost.field(DCValley3D.class, "progress"));
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitForScreen(14);
		assertEquals("the cursor on the next hole", 1, GameHost.menu(14).selectedIndex);
		assertEquals(0, ((int[]) GameHost.field(GameHost.menu(14), "itemStates"))[1]);
	}
}
