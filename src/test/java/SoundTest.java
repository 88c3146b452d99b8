/*
 * Answers no to the sound question and finds options item 3 off, then moves to it with 8 and
 * changes it with 6; after leaving and reopening options it must show on, with Assets.soundOn
 * true.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

	@Test
	public void theAnswerToTheQuestionShowsInOptionsAndAChangeThereIsKept() {
		GameHost.toMainMenu(false);
		GameHost.pick(3, 3);
		GameHost.waitForScreen(4);
		assertEquals(0, GameHost.menu(4).getItemState(3));
		GameHost.press(56);
		GameHost.press(54);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForScreen(3);
		GameHost.pick(3, 3);
		GameHost.waitForScreen(4);
		assertEquals(1, GameHost.menu(4).getItemState(3));
		assertEquals(Boolean.TRUE, GameHost.field(Assets.class, "soundOn"));
	}
}
