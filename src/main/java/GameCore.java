import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The Canvas the game runs on and its loop. The loop thread delivers the queued key events, then
 * calls tick and draws the frame itself, about every 20 ms, until quit is set; then the MIDlet is
 * destroyed.
 * Hooks: onStateChange 2 once at start, 0 when shown again, 1 when hidden, 4 after a size change;
 * onKeyEvent type 0 a press, 1 a release, 3 a soft key (keyCode is then the command on that key).
 */
public abstract class GameCore extends GameCanvas implements Runnable {

	private static GameCore instance;
	static MIDlet midlet;
	public boolean quit;
	/**
	 * 64 ints hold 32 events, each a code followed by its type; events that come while it is full
	 * are dropped.
	 */
	private final int[] keyQueue = new int[64];
	private int queued;
	private boolean started;
	private boolean repeatKeys;

	public abstract void tick(int ms);

	public abstract void drawScreen(Graphics graphics);

	public abstract void onKeyEvent(int keyCode, int type);

	public abstract void onStateChange(int state);

	protected GameCore() {
		// With false, key events still reach keyPressed, keyRepeated and keyReleased.
		super(false);
		instance = this;
		setFullScreenMode(true);
	}

	public static GameCore getInstance() {
		return instance;
	}

	/** Shows the game and starts its loop. */
	public static void start(MIDlet owner, GameCore game) {
		midlet = owner;
		Display.getDisplay(owner).setCurrent(game);
		new Thread(game).start();
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (!quit) {
			long now = System.currentTimeMillis();
			if (!started) {
				started = true;
				// Runs on the loop thread before any key is delivered; changeState queues nothing
				// until started is set, so no show or hide event comes before this.
				onStateChange(2);
			}
			deliverKeys();
			// Cleared each loop, so repeats are queued only between a tick that calls
			// repeatHeldKeys and the next delivery.
			repeatKeys = false;
			// The first tick gets only the few ms since run began.
			tick((int) (now - last));
			last = now;
			render();
			// A frame that took 15 ms sleeps 5 ms; one that took 30 ms still sleeps 1, so the loop
			// always yields.
			long spare = 20 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(spare > 1 ? spare : 1);
			} catch (InterruptedException e) {
			}
		}
		Assets.stopSound();
		midlet.notifyDestroyed();
	}

	/** This tick the screen takes no game input, so a held key repeats as new presses. */
	public static void repeatHeldKeys() {
		instance.repeatKeys = true;
	}

	/** Delivers the key events queued since the last call; a soft key goes as its command. */
	public static void deliverKeys() {
		GameCore game = instance;
		while (true) {
			int code;
			int type;
			// The lock is held only while taking one pair, so the handlers run without blocking
			// the host's key thread.
			synchronized (game.keyQueue) {
				if (game.queued == 0) {
					return;
				}
				code = game.keyQueue[0];
				type = game.keyQueue[1];
				game.queued -= 2;
				// Moves the remaining pairs to the front, keeping events in arrival order.
				System.arraycopy(game.keyQueue, 2, game.keyQueue, 0, game.queued);
			}
			// Type -1 marks a state change queued by changeState.
			if (type == -1) {
				game.onStateChange(code);
				continue;
			}
			if (type == 3) {
				code = Assets.softKeyCommand(code);
				// -1 means no command is on that soft key, so the press is dropped.
				if (code == -1) {
					continue;
				}
			}
			game.onKeyEvent(code, type);
		}
	}

	/** Hands a link to the host; false when the host cannot open it. */
	public static boolean openLink(String url) {
		try {
			midlet.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static MenuList newMenu() {
		return new MenuList();
	}

	private void queue(int code, int type) {
		synchronized (keyQueue) {
			if (queued < keyQueue.length) {
				keyQueue[queued++] = code;
				keyQueue[queued++] = type;
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		// -6 and -7 are the left and right soft keys.
		if (keyCode == -6 || keyCode == -7) {
			// Soft keys go as 0 for left and 1 for right; their repeats and releases are never
			// queued.
			queue(keyCode == -6 ? 0 : 1, 3);
		} else {
			queue(keyCode, 0);
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (repeatKeys && keyCode != -6 && keyCode != -7) {
			queue(keyCode, 0);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			queue(keyCode, 1);
		}
	}

	/** Draws the frame and the soft keys, and shows it. */
	final void render() {
		Graphics graphics = getGraphics();
		drawScreen(graphics);
		Assets.drawSoftKeys(graphics);
		flushGraphics();
	}

	// State changes come on the host's thread and are handed to the loop with the keys, once the
	// game has started.
	private void changeState(int state) {
		// Before the loop starts, the change is dropped; onStateChange(2) covers the start.
		if (started) {
			queue(state, -1);
		}
	}

	protected final void showNotify() {
		changeState(0);
	}

	protected final void hideNotify() {
		changeState(1);
	}

	protected final void sizeChanged(int width, int height) {
		changeState(4);
	}
}
