import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest {

	@Test
	public void aHoleIsPlayedToTheHole() {
		GameHost.toMainMenu(false);
		GameHost.pick(3, 1); // Play
		GameHost.pick(15, 0); // the easy golfer
		GameHost.pick(13, 0);
		GameHost.pick(14, 0);
		GameHost.waitForScreen(33);
		GameHost.sleep(600);
		GameHost.press(GameHost.LEFT_SOFT); // the welcome message
		GameHost.sleep(600);
		GameHost.press(GameHost.LEFT_SOFT); // how to play
		GameHost.waitForScreen(36);
		GameHost.press(53); // skips the camera flight
		System.out.println("ball " + GameWorld.state[15] + "," + GameWorld.state[16] + " aim " + GameWorld.state[7] + " mode " + GameWorld.state[4]);
		GameHost.hold(53, 730);
		for (int i = 0; i < 40; i++) {
			GameHost.sleep(200);
			System.out.println("ball " + GameWorld.state[15] + "," + GameWorld.state[16] + "," + GameWorld.state[17] + " v " + GameWorld.state[21] + " mode " + GameWorld.state[4] + " strokes " + GameWorld.state[23] + " power " + GameWorld.state[6] + " screen " + DCValley3D.screenId);
		}
	}
}
