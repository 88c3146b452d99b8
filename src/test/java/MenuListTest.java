/*
 * Lays out MenuList objects of its own, outside any game screen, and reads its private results:
 * item bounds, broken lines and total height. Each test first starts the host and waits for screen
 * 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class MenuListTest {

	private static final String[] OFF_ON = { "Off", "On" };
	private final MenuList menu = new MenuList();

	@Before
	public void startTheHost() {
		GameHost.start();
		GameHost.waitForScreen(2);
	}

	@Test
	public void aListSetUpAgainWithMoreItemsTakesAChoiceOnItsLastItem() {
		menu.setup(0, 1, 0);
		menu.setItemWithOptions(0, "Sound", null, OFF_ON, null, 1);
		// A second setup with three items must make room for item 2, although the first setup
		// sized the list for one.
		menu.setup(0, 3, 0);
		menu.setItemWithOptions(2, "Music", null, OFF_ON, null, 1);
		menu.layout(176, 220);
		menu.setItemState(2, 1);
		assertEquals(1, menu.getItemState(2));
	}

	@Test
	public void aPagedListLaysOutAChoiceItemAcrossItsWidth() {
		menu.setup(1, 2, 0);
		menu.setItem(0, 1, "Text", null, -1);
		menu.setItemWithOptions(1, "Sound", null, OFF_ON, null, 1);
		menu.layout(176, 220);
		// Reads entry 2 of the second group of four in itemBounds, which must span the 176-pixel
		// width less 8.
		assertEquals(176 - 8, ((int[]) GameHost.field(menu, "itemBounds"))[4 + 2]);
	}

	/**
	 * The timeout turns a line breaker that never finishes into a failure rather than a hung run.
	 */
	@Test(timeout = 10000)
	public void aWordWiderThanTheListTakesALineForEachCharacter() {
		menu.setup(1, 1, 0);
		menu.setItem(0, 1, "WWW", null, -1);
		// 2 pixels for the text
		menu.layout(14, 220);
		assertArrayEquals(new String[] { "W", "W", "W" }, ((String[][]) GameHost.field(menu, "itemLines"))[0]);
	}

	@Test
	public void aListOfLockedItemsOnlyHasNothingToScroll() {
		menu.setup(0, 2, 0);
		menu.setItem(0, 0, "Beach", null, 111);
		menu.setItem(1, 0, "Desert", null, 111);
		menu.setItemFlag(0, 1);
		menu.setItemFlag(1, 1);
		menu.layout(176, 220);
		// Both items carry flag 1, and the list is expected to have no height to scroll.
		assertEquals(0, GameHost.field(menu, "totalHeight"));
	}
}
