/*
 * Wraps the emulator in a proxy that records each platformRequest and refuses the first, so the
 * game's error path and its success path both run. Main-menu items 0 and 4 both lead to screen
 * 111, where the left soft key asks the host to open a link; the two links differ in the number
 * after games/.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest {

	@Test
	public void aFailedLinkShowsItsErrorAndAnOpenedOneReturnsToTheMenu() {
		GameHost.toMainMenu(false);
		// The host refuses the first link and takes the next.
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final List<String> requests = new ArrayList<String>();
		// Every call other than the refused one is passed to the real emulator, so the game keeps
		// running as usual.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						if (requests.size() == 1) {
							throw new IllegalStateException("no browser");
						}
					}
					try {
						return method.invoke(host, args);
					} catch (InvocationTargetException e) {
						// The target's own exception is rethrown unwrapped, so the game sees what
						// the emulator threw and not a reflection wrapper.
						throw e.getCause();
					}
				}));
		GameHost.pick(3, 0);
		GameHost.waitForScreen(111);
		// The pause gives screen 111 time to settle before keys reach it.
		GameHost.sleep(200);
		// Pressing 6 moves the choice on screen 111, so the first request names a different link
		// from the second.
		GameHost.press(54);
		GameHost.press(GameHost.LEFT_SOFT);
		// The wait needs both exactly one recorded request and Dialog's static selected at -1.
		GameHost.waitFor("the error", () -> requests.size() == 1 && (Integer) GameHost.field(Dialog.class, "selected") == -1);
		assertTrue(requests.get(0).startsWith("http://127.0.0.1:8080/games/2&"));
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitForScreen(3);
		GameHost.pick(3, 4);
		GameHost.waitForScreen(111);
		GameHost.sleep(200);
		GameHost.press(GameHost.LEFT_SOFT);
		GameHost.waitForScreen(3);
		assertEquals(2, requests.size());
		assertTrue(requests.get(1).startsWith("http://127.0.0.1:8080/games/1&"));
	}
}
