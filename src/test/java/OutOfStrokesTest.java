/*
 * Makes nine weak putts of 300 ms on the first hole and checks that play reaches mode 12 and
 * screen 34, with nine strokes counted, the hole unfinished and progress still 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OutOfStrokesTest {

	@Test
	public void nineStrokesWithoutHolingEndTheRound() {
		GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		GameHost.press(53);
		for (int stroke = 0; stroke < 9; stroke++) {
			GameHost.waitFor("aiming", () -> GameWorld.state[4] == 0);
			GameHost.hold(53, 300);
			// Waiting for mode 0 and 1 to pass makes sure each hold became a stroke before the
			// next aim starts.
			GameHost.waitFor("the putt", () -> GameWorld.state[4] != 0 && GameWorld.state[4] != 1);
		}
		GameHost.waitFor("out of strokes", () -> GameWorld.state[4] == 12);
		GameHost.waitForScreen(34);
		assertEquals(9, GameWorld.state[23]);
		assertFalse(GameWorld.finished);
		assertEquals("the next hole stays locked", 0, GameHost.field(DCValley3D.class, "progress"));
	}
}
