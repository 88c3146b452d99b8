/*
 * Confirms the reset from options item 0 via screen 18, then checks memory and the saved record
 * DCGGmS: after the message on screen 114 and the return to options, its first int and the int
 * after the boolean read back 0.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class ResetProgressTest {

	@Test
	public void confirmingWipesTheSavedProgressAndReturnsToOptions() throws IOException {
		GameHost.toMainMenu(false);
		// Non-zero values are planted so the wipe can be seen.
		DCValley3D.levelScores[0][0] = 2;
		DCValley3D.stageIndex = 1;
		GameHost.pick(3, 3);
		GameHost.pick(4, 0);
		GameHost.waitForScreen(18);
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitForScreen(114);
		GameHost.confirmMessage();
		GameHost.waitForScreen(4);
		assertEquals(0, DCValley3D.levelScores[0][0]);
		assertEquals(0, DCValley3D.stageIndex);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Assets.loadBytes("DCGGmS")));
		assertEquals(0, saved.readInt());
		saved.readBoolean();
		assertEquals(0, saved.readInt());
	}
}
