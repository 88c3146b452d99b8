import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless and in this class loader, and drives it as a player:
 * keys go in through the Canvas, and the game's own loop runs them.
 */
final class GameHost {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	private static boolean started;

	/**
	 * Headless.main runs only once per JVM, so every later test drives the same game and shares
	 * its statics.
	 */
	static DCValley3D start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		}
		waitFor("the game", () -> GameCore.getInstance() != null);
		return game();
	}

	static DCValley3D game() {
		return (DCValley3D) GameCore.getInstance();
	}

	/** Starts the game, answers the sound question and skips both splash screens. */
	static DCValley3D toMainMenu(boolean sound) {
		DCValley3D game = start();
		waitForScreen(2);
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitForScreen(22);
		// 53 is Canvas.KEY_NUM5, and it passes each splash screen.
		press(53);
		waitForScreen(23);
		press(53);
		waitForScreen(3);
		return game;
	}

	/** From the main menu of a new game to the first hole's play, past both tutorial messages. */
	static void toFirstHole() {
		pick(3, 1);
		pick(15, 0);
		pick(13, 0);
		pick(14, 0);
		waitForScreen(33);
		confirmMessage();
		waitForScreen(33);
		confirmMessage();
		waitForScreen(36);
	}

	/** Waits out a message panel's opening and presses its OK. */
	static void confirmMessage() {
		sleep(600);
		press(LEFT_SOFT);
	}

	static void press(int keyCode) {
		hold(keyCode, 80);
	}

	/**
	 * Keys go into the Canvas from this thread, and the sleeps give the game's own loop time to
	 * see the press and then the release.
	 */
	static void hold(int keyCode, int ms) {
		game().keyPressed(keyCode);
		sleep(ms);
		game().keyReleased(keyCode);
		sleep(80);
	}

	/** Moves a menu's cursor down to item and picks it. */
	static void pick(int menuScreen, int item) {
		waitForScreen(menuScreen);
		// 56 is KEY_NUM8. The loop stops after 12 presses, so an item the cursor never reaches
		// ends in a pick of whatever is selected instead of a hang.
		for (int i = 0; i < 12 && menu(menuScreen).selectedIndex != item; i++) {
			press(56);
		}
		press(53);
	}

	static MenuList menu(int screen) {
		return ((MenuList[]) field(game(), "menus"))[screen];
	}

	/** A field the game keeps to itself; on a class, a static one. */
	static Object field(Object owner, String name) {
		try {
			// A Class owner means a static field. getDeclaredField sees only fields declared on
			// that class, not inherited ones.
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked, so tests need not declare them.
			throw new RuntimeException(e);
		}
	}

	static void setStatic(Class type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Putts at the hole of the first courses until the round ends: turns with taps of 4 and 6
	 * until the aim is straight at it, then holds 5 as long as the distance asks.
	 */
	static void puttUntilTheRoundEnds() {
		// The loop takes at most 6 shots, and none once play has left screen 36.
		for (int shot = 0; shot < 6 && DCValley3D.screenId == 36; shot++) {
			// Leaving screen 36 also ends the wait, so a round that ends early does not time out.
			waitFor("aiming", () -> GameWorld.state[4] == 0 || DCValley3D.screenId != 36);
			if (DCValley3D.screenId != 36) {
				return;
			}
			int distance = GameWorld.state[16] - 17920;
			// The aim takes 768 or 256 by the sign of the distance, and 1024 makes a full turn.
			int aim = distance > 0 ? 768 : 256;
			for (int tap = 0; tap < 80 && GameWorld.state[7] != aim; tap++) {
				// The gap mod 1024 picks the key by half turn. From 700 toward 768 the gap is 956,
				// so the key is 52 (4).
				press(((GameWorld.state[7] - aim) & 1023) < 512 ? 54 : 52);
			}
			// Strength grows with the square root of the distance. A distance of 1000 gives 178,
			// held 150 + 91136 / 333 = 423 ms.
			int power = (int) Math.sqrt(32.0 * (Math.abs(distance) + 3000)) / 2;
			hold(53, 150 + (power << 9) / 333);
			waitFor("the ball to stop", () -> GameWorld.state[4] != 4 && GameWorld.state[4] != 3);
		}
	}

	static Object call(Object owner, String name, Class[] types, Object[] args) {
		try {
			// Only the runtime class's own methods are found, not inherited ones.
			Method method = owner.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(owner, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		// The condition gets 30 s and is polled every 10 ms. An AssertionError fails the test.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void waitForScreen(int screen) {
		// The message is built once, so it names the screen when waiting began, not the one at the
		// timeout.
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
