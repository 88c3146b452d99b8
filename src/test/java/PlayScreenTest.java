import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayScreenTest {

	private static int pixel(Image frame, int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void paintsTheSceneTheHudAndWhileChargingThePowerBar() {
		DCValley3D game = GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		GameHost.press(53);
		int width = Assets2.getWidth();
		int height = Assets2.getHeight();
		Image frame = Image.createImage(width, height);
		game.drawScreen(frame.getGraphics());
		assertEquals("the first course's ground", 0x76ae25, pixel(frame, width / 2, height / 2));
		assertEquals("the HUD bar of the easy golfer", 0x1bacff, pixel(frame, 2, 5));
		game.keyPressed(53);
		GameHost.waitFor("charging", () -> GameWorld.state[4] == 1 && GameWorld.state[6] > 100);
		game.drawScreen(frame.getGraphics());
		game.keyReleased(53);
		int barY = GameWorld.state[3] * 15 >> 4;
		assertEquals("the power bar's first segment", 0xffff00, pixel(frame, width / 6 + 3, barY - 1));
	}
}
