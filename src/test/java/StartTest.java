import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsThenAsksAboutSoundThenShowsTheSplashesAndTheMainMenu() {
		DCValley3D game = GameHost.start();
		GameHost.waitForScreen(2);
		// the loader ran all its steps: the world and the menus exist
		assertTrue(GameHost.field(DCValley3D.class, "game") != null);
		assertEquals("Yes", Assets.getText(4));
		assertEquals(2, Assets.softKeyCommand(0));
		assertEquals(7, Assets.softKeyCommand(1));
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitForScreen(22);
		// a size change on a splash screen, which has no menu of its own
		game.sizeChanged(176, 220);
		// After the size change the splash must still move on by itself to 23 and then 3.
		GameHost.waitForScreen(23);
		GameHost.waitForScreen(3);
		assertEquals(0, Assets.softKeyCommand(0));
		assertEquals(6, Assets.softKeyCommand(1));
	}
}
