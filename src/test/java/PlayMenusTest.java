/*
 * Follows the main menu's play item: the golfer choice on screen 15 (item 1 sets golfer 2), five
 * courses on screen 13 and nine holes on screen 14, where state 1 marks locked items and only the
 * first of each is open. Backing out and playing again skips screen 15.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayMenusTest {

	@Test
	public void playAsksTheGolferOnceThenListsCoursesAndHolesWithTheLockedOnesLocked() {
		GameHost.toMainMenu(false);
		GameHost.pick(3, 1);
		GameHost.pick(15, 1);
		GameHost.waitForScreen(13);
		assertEquals(2, DCValley3D.golfer);
		assertArrayEquals(new int[] { 0, 1, 1, 1, 1 }, (int[]) GameHost.field(GameHost.menu(13), "itemStates"));
		GameHost.pick(13, 0);
		GameHost.waitForScreen(14);
		assertArrayEquals(new int[] { 0, 1, 1, 1, 1, 1, 1, 1, 1 },
				(int[]) GameHost.field(GameHost.menu(14), "itemStates"));
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(13);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(3);
		GameHost.pick(3, 1);
		GameHost.waitForScreen(13);
	}
}
