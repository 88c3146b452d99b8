/*
 * Drives the game to the first hole and steps the camera by key codes, checking
 * Session.cameraState and the session's cameraDistance. Key 53 ends the -4 flight view, 48 then
 * cycles -2, 0, -5 and back to -2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CameraTest {

	@Test
	public void fiveSkipsTheFlightZeroCyclesTheCameraAndTwoAndEightZoom() {
		DCValley3D game = GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		Session session = ((GameWorld) GameHost.field(DCValley3D.class, "game")).scene;
		assertEquals(-4, Session.cameraState);
		GameHost.press(48);
		assertEquals("0 waits for the flight", -4, Session.cameraState);
		GameHost.press(53);
		GameHost.waitFor("the chase camera", () -> Session.cameraState == -2);
		float distance = (Float) GameHost.field(session, "cameraDistance");
		// Holding 50 for 200 ms moves the camera out. Holding 56 for 400 ms must then bring it
		// closer than where it started.
		GameHost.hold(50, 200);
		assertTrue((Float) GameHost.field(session, "cameraDistance") > distance);
		GameHost.hold(56, 400);
		assertTrue((Float) GameHost.field(session, "cameraDistance") < distance);
		GameHost.press(48);
		GameHost.waitFor("the orbit camera", () -> Session.cameraState == 0);
		// Reset first, so a positive value afterwards shows this draw set it.
		GameWorld.hudY = 0;
		game.drawScreen(Image.createImage(Assets.getScreenWidth(), Assets.getScreenHeight()).getGraphics());
		assertTrue("the camera panel is drawn", GameWorld.hudY > 0);
		GameHost.press(48);
		GameHost.waitFor("the overhead camera", () -> Session.cameraState == -5);
		GameHost.press(48);
		GameHost.waitFor("the chase camera again", () -> Session.cameraState == -2);
	}
}
