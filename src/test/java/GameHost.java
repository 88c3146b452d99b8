import org.microemu.app.Headless;

/** Starts the game in MicroEmulator, headless and in this class loader, and drives it as a player. */
final class GameHost {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	private static boolean started;

	static DCValley3D start() {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		}
		waitFor("the game", () -> GameCore2.getInstance() != null);
		return game();
	}

	static DCValley3D game() {
		return (DCValley3D) GameCore2.getInstance();
	}

	/** Starts the game and answers the sound question, then skips both splash screens. */
	static DCValley3D toMainMenu(boolean sound) {
		DCValley3D game = start();
		waitForScreen(2);
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitForScreen(22);
		press(53);
		waitForScreen(23);
		press(53);
		waitForScreen(3);
		return game;
	}

	/** Presses a key for a few frames and lets it go. */
	static void press(int keyCode) {
		hold(keyCode, 80);
	}

	static void hold(int keyCode, int ms) {
		game().keyPressed(keyCode);
		sleep(ms);
		game().keyReleased(keyCode);
		sleep(80);
	}

	/** Moves a menu's cursor to item and picks it. */
	static void pick(int menuScreen, int item) {
		waitForScreen(menuScreen);
		for (int i = 0; i < 12 && selected(menuScreen) != item; i++) {
			press(56);
		}
		press(53);
	}

	static int selected(int menuScreen) {
		try {
			java.lang.reflect.Field field = DCValley3D.class.getDeclaredField("menus");
			field.setAccessible(true);
			return ((MenuList[]) field.get(game()))[menuScreen].selectedIndex;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void waitForScreen(int screen) {
		waitFor("screen " + screen + ", on " + DCValley3D.screenId, () -> DCValley3D.screenId == screen);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
