/*
 * From the main menu's help item, visits the help list's three items in turn, each opening screen
 * 7 + page and closed with the right soft key, then opens about as screen 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpOpensEachOfItsThreePagesAndAboutOpens() {
		GameHost.toMainMenu(false);
		GameHost.pick(3, 5);
		for (int page = 0; page < 3; page++) {
			GameHost.pick(5, page);
			GameHost.waitForScreen(7 + page);
			GameHost.press(GameHost.RIGHT_SOFT);
		}
		GameHost.waitForScreen(5);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.pick(3, 6);
		GameHost.waitForScreen(10);
		assertEquals(5, Assets.softKeyCommand(1));
	}
}
