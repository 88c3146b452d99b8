/*
 * Draws frames from the game into an off-screen image and reads single pixels back. The first test
 * draws the first hole before and during a charge; the second swaps the HUD digit strip in
 * GameWorld.imageCache for solid colours, so each glyph drawNumber picks can be told by its
 * colour.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayScreenTest {

	private static int pixel(Image frame, int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha so pixels compare with plain 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void paintsTheSceneTheHudAndWhileChargingThePowerBar() {
		DCValley3D game = GameHost.toMainMenu(false);
		GameHost.toFirstHole();
		GameHost.press(53);
		int width = Assets.getScreenWidth();
		int height = Assets.getScreenHeight();
		Image frame = Image.createImage(width, height);
		game.drawScreen(frame.getGraphics());
		assertEquals("the first course's ground", 0x76ae25, pixel(frame, width / 2, height / 2));
		assertEquals("the HUD bar of the easy golfer", 0x1bacff, pixel(frame, 2, 5));
		game.keyPressed(53);
		// The frame is drawn while 5 is still held, so it shows the charge in progress.
		GameHost.waitFor("charging", () -> GameWorld.state[4] == 1 && GameWorld.state[6] > 100);
		game.drawScreen(frame.getGraphics());
		game.keyReleased(53);
		// The bar's row comes from state[3] times 15/16, e.g. 160 gives 150, and the pixel one row
		// above it is read.
		int barY = GameWorld.state[3] * 15 >> 4;
		assertEquals("the power bar's first segment", 0xffff00, pixel(frame, width / 6 + 3, barY - 1));
	}

	@Test
	public void hudNumbersAreCutFromAStripOfTwelveGlyphs() throws Exception {
		GameHost.start();
		Image blank = GameWorld.loadImage(65549, 0);
		// The slot is found by identity so the strip can go in and the original come back.
		int slot = Arrays.asList(GameWorld.imageCache).indexOf(blank);
		// ten digits, the sign and the dash; glyph k in red k + 1
		int glyph = blank.getWidth() / 12;
		Image strip = Image.createImage(blank.getWidth(), blank.getHeight());
		Graphics graphics = strip.getGraphics();
		for (int k = 0; k < 12; k++) {
			// Red k + 1 keeps every glyph non-black and distinct: glyph 7 becomes 8 << 16.
			graphics.setColor((k + 1) << 16);
			graphics.fillRect(k * glyph, 0, glyph, blank.getHeight());
		}
		// drawNumber is private and static, so it is called by reflection with a null receiver.
		Method drawNumber = GameWorld.class.getDeclaredMethod("drawNumber", int.class, int.class, int.class,
				boolean.class, boolean.class, Graphics.class);
		drawNumber.setAccessible(true);
		Image frame = Image.createImage(40, 20);
		GameWorld.imageCache[slot] = strip;
		// The finally restores the real image even if a call fails, because imageCache is static
		// and later tests use it.
		try {
			drawNumber.invoke(null, 7, 0, 10, false, true, frame.getGraphics());
			drawNumber.invoke(null, -1, 20, 10, false, true, frame.getGraphics());
		} finally {
			GameWorld.imageCache[slot] = blank;
		}
		// A 7 drawn at x 0 fills columns 0 to glyph - 1 with red 8, and -1 drawn at x 20 begins
		// with the dash, glyph 11, red 12.
		assertEquals("the 7 to its last column", 8 << 16, pixel(frame, glyph - 1, 10));
		assertEquals("the dash", 12 << 16, pixel(frame, 20, 10));
	}
}
