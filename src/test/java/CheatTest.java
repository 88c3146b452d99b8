/*
 * Presses 5, then the keys 6236377, and expects screen 115 with stage 4 and progress 99. After the
 * message, screen 36 takes key 35 to screen 34.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

	@Test
	public void theSevenKeySequenceUnlocksEverythingAndHashEndsTheRound() {
		GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		GameHost.press(53);
		for (char key : "6236377".toCharArray()) {
			GameHost.press(key);
		}
		GameHost.waitForScreen(115);
		assertEquals(4, DCValley3D.stageIndex);
		assertEquals(99, GameHost.field(DCValley3D.class, "progress"));
		GameHost.confirmMessage();
		GameHost.waitForScreen(36);
		GameHost.press(35);
		GameHost.waitForScreen(34);
	}
}
