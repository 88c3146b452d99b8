/*
 * Finishes the first hole, ends the game, zeroes the statics it should restore, then has
 * MicroEmulator start the MIDlet again on the same record stores. The new instance must bring back
 * the hole's strokes, progress 1 and golfer 1 from saved data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class RestartTest {

	@Test
	public void settingsAndProgressAreThereAfterARestart() {
		DCValley3D game = GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		GameHost.press(53);
		GameHost.puttUntilTheRoundEnds();
		GameHost.waitForScreen(34);
		int strokes = GameWorld.state[23];
		GameHost.confirmMessage();
		GameHost.waitForScreen(37);
		// the game ends, and the host starts the MIDlet again on the same record stores
		Common host = (Common) MIDletBridge.getMicroEmulator();
		game.quit = true;
		GameHost.sleep(300);
		// GameCore's instance is cleared so the wait below can tell the new game from the old one.
		GameHost.setStatic(GameCore.class, "instance", null);
		// Zeroing these means the later asserts pass only if the values come back from storage.
		DCValley3D.levelScores[0][0] = 0;
		DCValley3D.golfer = 0;
		GameHost.setStatic(DCValley3D.class, "progress", 0);
		GameHost.setStatic(DCValley3D.class, "newGame", false);
		host.initMIDlet(true);
		GameHost.waitFor("a new game", () -> GameHost.game() != null && GameHost.game() != game);
		GameHost.waitForScreen(2);
		assertEquals(strokes, DCValley3D.levelScores[0][0]);
		assertEquals(1, GameHost.field(DCValley3D.class, "progress"));
		assertEquals(1, DCValley3D.golfer);
		assertTrue(DCValley3D.isNewGame());
	}
}
