import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Resources by id (the file /res/ID), texts (/texts.txt) and config entries (/config.txt), the
 * screen size, keys, soft keys, record stores and sound.
 */
public final class Assets2 {

	private static Hashtable texts;
	private static Hashtable config;
	private static final Hashtable images = new Hashtable();
	private static final int[] labelIds = new int[40];
	private static final String[] labels = new String[40];
	private static final Image[] icons = new Image[40];
	private static final int[] kinds = new int[40];
	// The command up on the left and on the right soft key, -1 for none.
	private static final int[] softKeys = { -1, -1 };
	private static final Renderer renderer = new Renderer();
	private static Profile profile;
	private static Player player;
	private static boolean soundOn = true;
	private static boolean vibrateOn;

	public static byte[] loadData(int id) {
		return id == -1 ? null : readAll("/res/" + id);
	}

	/** The whole of a resource, or null when it is not there. */
	private static byte[] readAll(String name) {
		InputStream in = Assets2.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] readBytes(int id) {
		return loadData(id);
	}

	public static SaveRecord readRecord(int id) {
		return new SaveRecord(loadData(id));
	}

	public static Image loadImage(int id) {
		byte[] data = loadData(id);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	/** Like loadImage, but kept until the next flush. */
	public static Image getImage(int id) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null && (image = loadImage(id)) != null) {
			images.put(key, image);
		}
		return image;
	}

	/** Drops the kept images. */
	public static void flush() {
		images.clear();
		System.gc();
	}

	public static void clearAll() {
		flush();
	}

	public static void reset() {
		resetMenu();
	}

	public static void resetGame() {
		resetMenu();
		flush();
	}

	/** The mode a course starts in: 13 when its resource is there, else 11 (exit). */
	public static int resolveMode(int courseId) {
		return loadData(courseId) != null ? 13 : 11;
	}

	// Lines "id=text"; a text may hold \n, which MenuList breaks a line at.
	private static Hashtable readTable(String name) {
		Hashtable table = new Hashtable();
		try {
			String all = new String(readAll(name), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end == -1) {
					end = all.length();
				}
				String line = all.substring(start, end).trim();
				int eq = line.indexOf('=');
				if (eq > 0 && line.charAt(0) != '#') {
					table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
				}
				start = end + 1;
			}
		} catch (IOException e) {
		}
		return table;
	}

	public static String getText(int id) {
		if (texts == null) {
			texts = readTable("/texts.txt");
		}
		String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	/** Puts args[i] in place of each {i}. */
	public static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String mark = "{" + i + "}";
			int at;
			while ((at = text.indexOf(mark)) != -1) {
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	/** A config entry, or null when it is not set. */
	public static String readString(int id) {
		if (config == null) {
			config = readTable("/config.txt");
		}
		return (String) config.get(new Integer(id));
	}

	public static String getOption(int id) {
		return readString(id);
	}

	/** Line breaks that end a text, so much room is left below it. */
	public static String getSuffix(int lines) {
		String suffix = "";
		for (int i = 0; i < lines; i++) {
			suffix += "\\n ";
		}
		return suffix;
	}

	public static String getProperty(String name) {
		return GameCore.midlet.getAppProperty(name);
	}

	private static GameCore canvas() {
		return GameCore.getInstance();
	}

	public static int getWidth() {
		return canvas().getWidth();
	}

	public static int getHeight() {
		return canvas().getHeight();
	}

	public static int getScreenWidth() {
		return getWidth();
	}

	public static int getScreenHeight() {
		return getHeight();
	}

	public static int screenWidth() {
		return getWidth();
	}

	public static int screenHeight() {
		return getHeight();
	}

	/** The height of the soft-key bar at the bottom of the screen. */
	public static int getSoftkeyHeight() {
		return Font.getDefaultFont().getHeight() + 4;
	}

	public static int getBottomMargin() {
		return getSoftkeyHeight();
	}

	/** How far the 3D view keeps off the bottom of the screen: the soft-key bar. */
	public static int getOffset() {
		return getSoftkeyHeight();
	}

	/** Paints the screen at once. */
	public static void refreshAll() {
		canvas().render();
	}

	/** The game action of a key as a digit code: 50 up, 56 down, 52 left, 54 right, 53 fire. */
	public static int mapKey(int keyCode) {
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
			return keyCode;
		}
		int action = 0;
		try {
			action = canvas().getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case 1:
			return 50;
		case 6:
			return 56;
		case 2:
			return 52;
		case 5:
			return 54;
		case 8:
			return 53;
		default:
			return keyCode;
		}
	}

	public static int keyAction(int keyCode) {
		return mapKey(keyCode);
	}

	/** kind 0 puts the command on the left soft key, any other kind on the right one. */
	public static void registerIcon(int command, int labelTextId, Image icon, int kind) {
		labelIds[command] = labelTextId;
		labels[command] = null;
		icons[command] = icon;
		kinds[command] = kind;
	}

	public static void prepare(int command, int labelTextId, Image icon, int kind) {
		registerIcon(command, labelTextId, icon, kind);
	}

	public static void resetMenu() {
		clearKeys();
		for (int i = 0; i < labels.length; i++) {
			labels[i] = null;
		}
	}

	public static void clearKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	/** Puts the command up on its soft key. */
	public static void setKeyState(int command, int state) {
		softKeys[kinds[command] == 0 ? 0 : 1] = command;
	}

	public static void setFlag(int command, int flags) {
		setKeyState(command, flags);
	}

	/** Shows text on the command's soft key instead of its registered label. */
	public static void setLabel(int command, String text) {
		labels[command] = text;
	}

	/** The command on soft key 0 (left) or 1 (right), -1 for none. */
	static int softKeyCommand(int key) {
		return softKeys[key];
	}

	/** The label of each soft key that is up, in the bottom corners; an icon goes beside it. */
	static void drawSoftKeys(Graphics graphics) {
		renderer.draw(graphics);
		Font font = Font.getDefaultFont();
		graphics.setFont(font);
		int y = getHeight() - 2;
		for (int key = 0; key < 2; key++) {
			int command = softKeys[key];
			if (command == -1) {
				continue;
			}
			String label = labels[command] != null ? labels[command] : getText(labelIds[command]);
			int width = font.stringWidth(label) + 4;
			int x = key == 0 ? 0 : getWidth() - width;
			graphics.setColor(0);
			graphics.fillRect(x, y - font.getHeight() - 2, width, font.getHeight() + 4);
			graphics.setColor(0xffffff);
			graphics.drawString(label, x + 2, y, Graphics.LEFT | Graphics.BOTTOM);
			if (icons[command] != null) {
				graphics.drawImage(icons[command], key == 0 ? width + 2 : x - 2, y,
						(key == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM);
			}
		}
	}

	public static Renderer getRenderer() {
		return renderer;
	}

	public static Profile getProfile() {
		if (profile == null) {
			profile = new Profile();
		}
		return profile;
	}

	/** Record 1 of the store, or null. */
	public static byte[] loadBytes(String store) {
		try {
			RecordStore records = RecordStore.openRecordStore(store, false);
			byte[] data = records.getRecord(1);
			records.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveBytes(String store, byte[] data, int recordId) {
		try {
			RecordStore records = RecordStore.openRecordStore(store, true);
			if (records.getNumRecords() < recordId) {
				records.addRecord(data, 0, data.length);
			} else {
				records.setRecord(recordId, data, 0, data.length);
			}
			records.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void saveBytes(String store, byte[] data) {
		saveBytes(store, data, 1);
	}

	public static SaveRecord loadRecord(String store) {
		byte[] data = loadBytes(store);
		return data == null ? null : new SaveRecord(data);
	}

	public static void saveRecord(String store, SaveRecord record, int recordId) {
		saveBytes(store, record.toByteArray(), recordId);
	}

	/** Plays sound resource id, loops times, -1 for ever; only while the sound is on. */
	public static void setOption(int id, int loops) {
		byte[] data = loadData(id);
		if (!soundOn || data == null) {
			return;
		}
		clearCommands();
		try {
			player = Manager.createPlayer(new java.io.ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	/** Stops the sound that plays. */
	public static void clearCommands() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	public static void play(int id, int loops) {
		setOption(id, loops);
	}

	/** A sound once over, and a buzz while vibration is on. */
	public static void playEffect(int id, int times) {
		if (vibrateOn) {
			Display.getDisplay(GameCore.midlet).vibrate(100 * times);
		}
		setOption(id, times);
	}

	public static void stop() {
		clearCommands();
	}

	/** 0 off, 3 on. */
	public static void setSoundMode(int mode) {
		soundOn = mode != 0;
		if (!soundOn) {
			clearCommands();
		}
	}

	public static void setVibrateMode(int mode) {
		vibrateOn = mode != 0;
	}
}
