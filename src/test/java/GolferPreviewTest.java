/*
 * On the golfer screen, Session.golferModel follows the cursor, starting empty on the main menu;
 * the waits compare by identity, so they pass only when loadModel returns the very object the game
 * holds.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GolferPreviewTest {

	@Test
	public void theGolferScreenShowsTheGolferOfTheHighlightedChoice() {
		GameHost.toMainMenu(false);
		assertNull(Session.golferModel);
		GameHost.pick(3, 1);
		GameHost.waitForScreen(15);
		GameHost.waitFor("the easy golfer", () -> Session.golferModel == Renderer3D.loadModel(95, 0, true));
		GameHost.press(56);
		GameHost.waitFor("the pro golfer", () -> Session.golferModel == Renderer3D.loadModel(89, 1, true));
	}
}
