/*
 * Loads game resources stored as numbered files under /res, along with the text and config tables,
 * and wraps the device screen, keys, soft keys, record stores and sound. Sprite images live in
 * numbered slots. acquire finds or fills a slot keyed by type, id and scale, and either decodes
 * the pixels at once through createImage, decodePixels, resample and flipPixels, or queues the
 * request in sortQueue ordered by type. adjustCounters raises or lowers per-slot use counts from
 * an Archive's frames, and evict frees slots whose count is zero so that acquire can reuse them.
 * loadPalettes must run before any palette-indexed image is decoded, and texts and config are
 * parsed on their first lookup.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Image slots and palettes; resources by id (the file /res/ID), texts (/texts.txt) and config
 * entries (/config.txt), the screen size, keys, soft keys, record stores and sound.
 */
public final class Assets {

	/**
	 * One MenuOption per slot, null while a slot is freed or queued; its size is the number of
	 * slots in use, while the parallel arrays below may be longer.
	 */
	private static Vector imageSlots = new Vector(75, 75);
	/**
	 * Per-slot use counts kept by adjustCounters; evict frees only slots whose count is zero.
	 */
	private static short[] hitCounts = new short[75];
	/**
	 * Per-slot type key, where -1 marks a slot freed by evict; it is matched together with flags
	 * (the id's low byte) and params (scale - 1 shifted left by 8).
	 */
	private static int[] keys = new int[75];
	private static byte[] flags = new byte[75];
	private static short[] params = new short[75];
	/**
	 * ARGB colours indexed by a pixel byte, one array per palette, built by loadPalettes.
	 */
	private static int[][] palettes;
	private static byte[] buffer;
	/**
	 * Pending non-image slot requests, five ints each (slot, type, id, 0, scale); sortCount is how
	 * many are held.
	 */
	private static int[] sortQueue;
	private static int sortCount;

	public static void loadPalettes() {
		// Resource 131073 lists the palette resource ids at four bytes each, so a 12-byte list
		// gives three palettes, read in turn through nextId.
		SaveRecord stream = readRecord(131073);
		palettes = new int[stream.size() >> 2][];
		for (int i = 0; i < palettes.length; i++) {
			// A read failure leaves that palette null or partly filled and goes on to the next
			// one.
			try {
				SaveRecord record = readRecord(stream.nextId());
				// Three bytes per colour: a 48-byte record gives 16 entries, and a trailing one or
				// two bytes are ignored.
				palettes[i] = new int[record.size() / 3];
				for (int j = 0; j < palettes[i].length; j++) {
					int r = record.readUnsignedByte();
					int g = record.readUnsignedByte();
					int b = record.readUnsignedByte();
					// E.g. bytes 0x12, 0x34, 0x56 give the opaque colour 0xff123456.
					palettes[i][j] = 0xff000000 | (r << 16) | (g << 8) | b;
				}
				// first palette entry is transparent
				palettes[i][0] = 0;
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Gives null instead of throwing when the Archive cannot be read, so callers must check the
	 * result; adjustCounters already accepts null.
	 */
	public static Archive openLoader(int resId, boolean shadow) {
		Archive loader = null;
		try {
			loader = new Archive(resId, shadow);
		} catch (IOException ex) {
		}
		return loader;
	}

	// records are 5 ints each, kept ordered by the second field
	private static void insertSorted(int index, int type, int id, int scale,
			int source) {
		// Starts with room for 75 records and doubles whenever it is full.
		if (sortQueue == null) {
			sortQueue = new int[75 * 5];
		}
		int offset = sortCount * 5;
		if (offset == sortQueue.length) {
			int[] tmp = new int[sortQueue.length << 1];
			System.arraycopy(sortQueue, 0, tmp, 0, offset);
			sortQueue = tmp;
		}
		sortQueue[offset] = index;
		sortQueue[offset + 1] = type;
		sortQueue[offset + 2] = id;
		sortQueue[offset + 3] = scale;
		sortQueue[offset + 4] = source;
		sortCount++;
		// Insertion step: the new record moves toward the front while its type is smaller than its
		// neighbour's, so equal types keep their arrival order; e.g. types 2, 5, 7 followed by 3
		// end as 2, 3, 5, 7.
		while (offset > 0
				&& sortQueue[offset + 1] < sortQueue[offset + 1 - 5]) {
			swapRange(sortQueue, offset, offset - 5, 5);
			offset -= 5;
		}
	}

	/**
	 * Sets result[0] to the slot and result[1] to index on both the found and the new path, so
	 * result needs at least two entries.
	 */
	public static void acquire(int type, int id, int index, int scale,
			boolean image, int[] result) {
		result[1] = 0;
		// Only the scale goes into the key's params: scale 1 gives 0 and scale 3 gives 512, stored
		// as a short.
		int params_ = (scale - 1) << 8 | 0;
		int slot = findSlot(type, id, params_);
		if (slot == -1) {
			// reuse a freed slot before growing the tables
			slot = findSlot(-1, 0, 0);
			if (slot == -1) {
				slot = imageSlots.size();
				// The four parallel arrays double together once every slot is taken, e.g. from 75
				// to 150; imageSlots grows on its own in steps of 75.
				if (slot == keys.length) {
					int[] keysTmp = new int[slot << 1];
					byte[] flagsTmp = new byte[slot << 1];
					short[] paramsTmp = new short[slot << 1];
					short[] usageTmp = new short[slot << 1];
					System.arraycopy(keys, 0, keysTmp, 0, slot);
					System.arraycopy(flags, 0, flagsTmp, 0, slot);
					System.arraycopy(hitCounts, 0, usageTmp, 0, slot);
					System.arraycopy(params, 0, paramsTmp, 0, slot);
					keys = keysTmp;
					flags = flagsTmp;
					hitCounts = usageTmp;
					params = paramsTmp;
				}
				// A reused slot keeps its count, which evict only frees at zero.
				hitCounts[slot] = 0;
			}
			keys[slot] = type;
			// Only the id's low byte is stored, and findSlot reads it back unsigned with & 255.
			flags[slot] = (byte) id;
			params[slot] = (short) params_;
			if (slot == imageSlots.size()) {
				imageSlots.addElement(null);
			}
			if (image) {
				// Images are decoded now, unflipped, at scale << 10, the 1024-based fixed point
				// used by scaleDimension.
				MenuOption img = createImage(type, id, 0, scale << 10, -1);
				imageSlots.setElementAt(img, slot);
			} else {
				// Otherwise the slot stays null and the request waits in sortQueue.
				insertSorted(slot, type, id, 0, scale);
			}
			result[0] = slot;
			result[1] = index;
		} else {
			result[0] = slot;
			result[1] = index;
		}
	}

	/**
	 * Swaps count ints starting at a with those starting at b; the ranges must not overlap, and in
	 * insertSorted they are five apart.
	 */
	private static void swapRange(int[] array, int a, int b, int count) {
		while (--count >= 0) {
			int temp = array[a];
			array[a] = array[b];
			array[b] = temp;
			a++;
			b++;
		}
	}

	/**
	 * Type 253 wraps resId in a MenuOption without reading any pixels, using buffer[gridType]
	 * unless gridType is -1; every other type reads /res/resId, whose first two bytes hold the
	 * big-endian width.
	 */
	private static MenuOption createImage(int resId, int type, int flip,
			int scale, int gridType) {
		if (type == 253) {
			if (gridType == -1) {
				return new MenuOption(resId);
			}
			return new MenuOption(resId, buffer[gridType]);
		}
		byte[] source = loadData(resId);
		// E.g. bytes 0x00, 0x40 give 64 columns.
		int cols = (source[0] << 8) | (source[1] & 0xff);
		int[] palette = null;
		int mode;
		int offset;
		int rows;
		// 254: raw RGB, 255: raw ARGB, otherwise palette indexed
		if (type == 254 || type == 255) {
			mode = type;
			offset = 2;
			// Raw data is a 2-byte header followed by 3 or 4 bytes per pixel: 64 columns with 1922
			// bytes give 1920 / 64 = 30, then 30 / 3 = 10 rows of RGB.
			rows = (source.length - offset) / cols;
			if (type == 254) {
				rows /= 3;
			} else {
				rows >>= 2;
			}
		} else {
			// Palette-indexed data has a 10-byte header and one byte per pixel, and its type is
			// the palette number.
			offset = 10;
			rows = (source.length - offset) / cols;
			palette = palettes[type];
			mode = -1;
		}
		return buildImage(palette, source, cols, rows, mode, offset, flip,
				scale);
	}

	// scale is fixed point with 1024 == 1.0, never below one pixel
	private static int scaleDimension(int value, int factor) {
		// E.g. width 40 at 512 (half size) gives 20, while width 1 at 256 gives 0, which is raised
		// to 1.
		int result = (value * factor) >> 10;
		return result > 0 ? result : 1;
	}

	/**
	 * Rows are read top to bottom from offset; flipping comes after resampling, so it works on the
	 * scaled size.
	 */
	private static int[] decodePixels(int[] palette, byte[] source, int width,
			int height, int encoding, int offset, int flip, int scale) {
		int[] out = new int[width * height];
		int src = offset;
		int dst = 0;
		for (int y = height; --y >= 0;) {
			if (encoding == -1) {
				for (int x = width; --x >= 0;) {
					// The byte is read unsigned and indexes palette entries 0 to 255, where entry
					// 0 is transparent.
					out[dst++] = palette[source[src++] & 255];
				}
			} else {
				for (int x = width; --x >= 0;) {
					int r = (source[src++] & 255) << 16;
					int g = (source[src++] & 255) << 8;
					int b = (source[src++] & 255);
					int a = 0xff000000;
					if (encoding == 255) {
						// Mode 255 reads a fourth byte per pixel as alpha, while mode 254 stays
						// opaque.
						a = (source[src++] & 255) << 24;
					}
					out[dst++] = a | r | g | b;
				}
			}
		}
		// 1 << 10 is scale 1.0, where no resampling is needed.
		if (scale != 1 << 10) {
			out = resample(out, width, height, scale);
			width = scaleDimension(width, scale);
			height = scaleDimension(height, scale);
		}
		flipPixels(out, width, height, flip);
		return out;
	}

	/**
	 * Nearest-neighbour scaling: each output pixel copies the source pixel at the same relative
	 * position, so halving 40 columns to 20 maps column 3 to source column 3 * 40 / 20 = 6.
	 */
	private static int[] resample(int[] source, int srcW, int srcH, int scale) {
		int dstW = scaleDimension(srcW, scale);
		int dstH = scaleDimension(srcH, scale);
		int[] out = new int[dstW * dstH];
		int dst = 0;
		for (int y = 0; y < dstH; y++) {
			int srcY = y * srcH / dstH;
			int rowOffset = srcY * srcW;
			for (int x = 0; x < dstW; x++) {
				int srcX = x * srcW / dstW;
				out[dst++] = source[rowOffset + srcX];
			}
		}
		return out;
	}

	/**
	 * width and height are the unscaled source size; the image size comes from the same
	 * scaleDimension calls that decodePixels makes, so it matches the length of the pixel array.
	 */
	private static MenuOption buildImage(int[] palette, byte[] source,
			int width, int height, int encoding, int offset, int flip, int scale) {
		int[] pixels = decodePixels(palette, source, width, height, encoding,
				offset, flip, scale);
		int finalW = scaleDimension(width, scale);
		int finalH = scaleDimension(height, scale);
		// Alpha is honoured for every mode except raw RGB, so palette entry 0 shows as
		// transparent.
		return new MenuOption(Image.createRGBImage(pixels, finalW, finalH,
				encoding != 254));
	}

	/**
	 * Bit 0 flips left to right and bit 1 top to bottom; both together turn the image half a turn
	 * by reversing the whole array, and an odd middle row or column stays in place.
	 */
	private static void flipPixels(int[] pixels, int width, int height,
			int flip) {
		if (flip == 0) {
			return;
		}
		if ((flip & 3) == 3) {
			// both axes: reverse the whole buffer
			int a = 0;
			int b = width * height;
			int min = b >> 1;
			while (--b >= min) {
				int temp = pixels[b];
				pixels[b] = pixels[a];
				pixels[a++] = temp;
			}
		} else if ((flip & 1) != 0) {
			// horizontal: reverse each row
			int mid = width >> 1;
			int a = 0;
			for (int y = height; --y >= 0;) {
				int b = width + a - 1;
				int max = a + mid;
				while (a < max) {
					int temp = pixels[a];
					pixels[a++] = pixels[b];
					pixels[b--] = temp;
				}
				a += width - mid;
			}
		} else {
			// vertical: reverse each column
			int midRows = height >> 1;
			int a = 0;
			// a and b start at the top and bottom of column 0 and move one column right on each
			// pass, and each pass swaps height >> 1 pixel pairs, stepping one row at a time.
			int b = (height - 1) * width;
			int max = midRows * width;
			for (int x = width; --x >= 0;) {
				int offA = a;
				int offB = b;
				int lim = a + max;
				while (offA < lim) {
					int temp = pixels[offA];
					pixels[offA] = pixels[offB];
					pixels[offB] = temp;
					offA += width;
					offB -= width;
				}
				a++;
				b++;
			}
		}
	}

	/**
	 * Adds delta to the count of every slot that the Archive's frames use. A part whose first
	 * value is 1 names its slot at index 3, and counts stop at 0 and are stored as shorts. A
	 * matching +1 and -1 leave a count unchanged, and evict frees a slot only at zero.
	 */
	public static void adjustCounters(Archive frames, int delta) {
		if (frames != null) {
			for (int frameIndex = frames.entryCount(); --frameIndex >= 0;) {
				if (!frames.isEmpty(frameIndex)) {
					FrameData frame = frames.frame(frameIndex);
					for (int partIndex = frame.frames.length; --partIndex >= 0;) {
						int[] part = frame.frames[partIndex];
						if (part[0] == 1) {
							int slot = part[3];
							int count = hitCounts[slot] + delta;
							if (count < 0) {
								count = 0;
							}
							hitCounts[slot] = (short) count;
						}
					}
				}
			}
		}
	}

	/**
	 * Searches from the last slot down; type -1 matches any freed slot regardless of id and
	 * params.
	 */
	private static int findSlot(int type, int id, int params_) {
		for (int slot = imageSlots.size(); --slot >= 0;) {
			if (keys[slot] == type
					&& (type == -1 || (id == (flags[slot] & 255) && params_ == params[slot]))) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Frees each slot that has a zero count and holds an image; slots whose image is null are kept
	 * even at zero.
	 */
	public static void evict() {
		for (int slot = imageSlots.size(); --slot >= 0;) {
			if (hitCounts[slot] == 0 && get(slot) != null) {
				imageSlots.setElementAt(null, slot);
				keys[slot] = -1;
			}
		}
	}

	public static MenuOption get(int slot) {
		return (MenuOption) imageSlots.elementAt(slot);
	}

	/**
	 * Blends each ARGB channel separately with interpolate. Green is interpolated in place and
	 * masked back to its own bits, so a half-way blend of 0xff000000 and 0xff0000ff gives
	 * 0xff00007f. steps must not be zero.
	 */
	public static int blendColor(int colorA, int colorB, int step, int steps) {
		return interpolate(colorA >>> 24, colorB >>> 24, step, steps) << 24
				| interpolate((colorA >> 16) & 255, (colorB >> 16) & 255, step,
						steps) << 16
				| interpolate(colorA & 0xff00, colorB & 0xff00, step, steps) & 0xff00
				| interpolate(colorA & 255, colorB & 255, step, steps);
	}

	public static int interpolate(int a, int b, int step, int steps) {
		// Integer division truncates toward zero, so interpolate(0, 255, 1, 2) is 127 and
		// interpolate(255, 0, 1, 2) is 128.
		return a + (b - a) * step / steps;
	}

	private static Hashtable texts;
	private static Hashtable config;
	/**
	 * Cache for getImage, keyed by Integer id and emptied by flushImages.
	 */
	private static final Hashtable images = new Hashtable();
	/**
	 * Per-command soft key data indexed by command number, so commands run from 0 to 39.
	 */
	private static final int[] labelIds = new int[40];
	private static final String[] labels = new String[40];
	private static final Image[] icons = new Image[40];
	private static final int[] kinds = new int[40];
	// The command up on the left and on the right soft key, -1 for none.
	private static final int[] softKeys = { -1, -1 };
	private static final Renderer renderer = new Renderer();
	/**
	 * Created on the first getProfile call.
	 */
	private static Profile profile;
	private static Player player;
	private static boolean soundOn = true;
	private static boolean vibrateOn;

	/**
	 * Id -1 means no resource and gives null; any other id reads /res/ followed by the id.
	 */
	public static byte[] loadData(int id) {
		return id == -1 ? null : readAll("/res/" + id);
	}

	/** The whole of a resource, or null when it is not there. */
	private static byte[] readAll(String name) {
		InputStream in = Assets.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies in 1 KB chunks until read signals the end of the stream.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// A read failure gives null, the same as a missing resource.
			return null;
		}
	}

	public static SaveRecord readRecord(int id) {
		return new SaveRecord(loadData(id));
	}

	public static Image loadImage(int id) {
		byte[] data = loadData(id);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	/** Like loadImage, but kept until the next flushImages. */
	public static Image getImage(int id) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		// Failed loads are not cached, so a missing id is tried again on every call.
		if (image == null && (image = loadImage(id)) != null) {
			images.put(key, image);
		}
		return image;
	}

	/** Drops the kept images. */
	public static void flushImages() {
		images.clear();
		// Requests a collection so that the dropped images can be reclaimed.
		System.gc();
	}

	public static void resetGame() {
		resetSoftKeys();
		flushImages();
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
				// Trimming removes the carriage return from CRLF lines, but the value keeps any
				// space that follows '='.
				String line = all.substring(start, end).trim();
				int eq = line.indexOf('=');
				// Lines starting with '#' and lines with nothing before '=' are skipped, and a
				// later line with the same id replaces an earlier one. A key that is not a number
				// throws NumberFormatException, which is not caught here.
				if (eq > 0 && line.charAt(0) != '#') {
					table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
				}
				start = end + 1;
			}
		} catch (IOException e) {
		}
		return table;
	}

	/**
	 * Loads /texts.txt on the first call; a missing id gives an empty string, never null.
	 */
	public static String getText(int id) {
		if (texts == null) {
			texts = readTable("/texts.txt");
		}
		String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	/** Puts args[i] in place of each {i}. */
	public static String format(String text, String[] args) {
		// Each mark is replaced at every place it occurs, in order of i: "{0} of {1}" with 3 and 9
		// gives "3 of 9".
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
	public static String getConfig(int id) {
		if (config == null) {
			config = readTable("/config.txt");
		}
		return (String) config.get(new Integer(id));
	}

	/** Line breaks that end a text, so much room is left below it. */
	public static String getSuffix(int lines) {
		String suffix = "";
		for (int i = 0; i < lines; i++) {
			// Appends a backslash and an n as two characters, the escaped break the texts use,
			// followed by a space; getSuffix(2) gives six characters.
			suffix += "\\n ";
		}
		return suffix;
	}

	public static String getProperty(String name) {
		return GameCore.midlet.getAppProperty(name);
	}

	public static int getScreenWidth() {
		return GameCore.getInstance().getWidth();
	}

	public static int getScreenHeight() {
		return GameCore.getInstance().getHeight();
	}

	/** The height of the soft-key bar at the bottom of the screen. */
	public static int getSoftkeyHeight() {
		return Font.getDefaultFont().getHeight() + 4;
	}

	/** Paints the screen at once. */
	public static void refreshAll() {
		GameCore.getInstance().render();
	}

	/** The game action of a key as a digit code: 50 up, 56 down, 52 left, 54 right, 53 fire. */
	public static int mapKey(int keyCode) {
		// Digit keys 48 to 57, '#' (35) and '*' (42) pass through unchanged.
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
			return keyCode;
		}
		int action = 0;
		try {
			// getGameAction may throw for a code with no game action, which leaves action 0 and
			// returns the raw code.
			action = GameCore.getInstance().getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		// The Canvas actions UP, DOWN, LEFT, RIGHT and FIRE become the codes of keys 2, 8, 4, 6
		// and 5.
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

	/** kind 0 puts the command on the left soft key, any other kind on the right one. */
	public static void registerSoftKey(int command, int labelTextId, Image icon, int kind) {
		// Also drops any setLabel override, so the label from the text id shows again.
		labelIds[command] = labelTextId;
		labels[command] = null;
		icons[command] = icon;
		kinds[command] = kind;
	}

	public static void resetSoftKeys() {
		clearKeys();
		// Drops setLabel overrides but keeps the registered label ids, icons and kinds.
		for (int i = 0; i < labels.length; i++) {
			labels[i] = null;
		}
	}

	public static void clearKeys() {
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	/** Puts the command up on its soft key. */
	public static void showSoftKey(int command, int state) {
		// A later command of the same kind replaces the one shown on that side.
		softKeys[kinds[command] == 0 ? 0 : 1] = command;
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
		// The renderer draws first, so the soft-key boxes are painted over it.
		renderer.draw(graphics);
		Font font = Font.getDefaultFont();
		graphics.setFont(font);
		// The text baseline sits 2 px above the bottom, and the black box spans the font height
		// plus 4 px down to the bottom edge of the screen.
		int y = getScreenHeight() - 2;
		for (int key = 0; key < 2; key++) {
			int command = softKeys[key];
			if (command == -1) {
				continue;
			}
			// A setLabel text takes precedence over the registered text id.
			String label = labels[command] != null ? labels[command] : getText(labelIds[command]);
			int width = font.stringWidth(label) + 4;
			int x = key == 0 ? 0 : getScreenWidth() - width;
			graphics.setColor(0);
			graphics.fillRect(x, y - font.getHeight() - 2, width, font.getHeight() + 4);
			graphics.setColor(0xffffff);
			graphics.drawString(label, x + 2, y, Graphics.LEFT | Graphics.BOTTOM);
			if (icons[command] != null) {
				// The icon sits just outside the label box, to the right of the left key's box and
				// to the left of the right key's box.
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
			// Opens without creating, so a missing store throws and gives null, and so does a
			// store without record 1.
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
			// A store with fewer records than recordId gets a new record at the next free id, so a
			// new store saving id 1 adds record 1; otherwise recordId is overwritten. Any failure
			// is dropped without notice.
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
	public static void playSound(int id, int loops) {
		byte[] data = loadData(id);
		// The data is read even when sound is off; nothing plays if sound is off or the resource
		// is missing.
		if (!soundOn || data == null) {
			return;
		}
		// Only one sound plays at a time, because the current player is closed first.
		stopSound();
		try {
			player = Manager.createPlayer(new java.io.ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
			// -1 loops for ever under the Player contract.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// A failed create or start leaves no player, so stopSound has nothing to close.
			player = null;
		}
	}

	/** Stops the sound that plays. */
	public static void stopSound() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	/** A sound once over, and a buzz while vibration is on. */
	public static void playEffect(int id, int times) {
		if (vibrateOn) {
			// Vibrates for 100 ms per repeat, e.g. 300 ms for times 3.
			Display.getDisplay(GameCore.midlet).vibrate(100 * times);
		}
		playSound(id, times);
	}

	/** 0 off, 3 on. */
	public static void setSoundMode(int mode) {
		// Any non-zero mode turns sound on, and turning it off stops the sound that is playing.
		soundOn = mode != 0;
		if (!soundOn) {
			stopSound();
		}
	}

	public static void setVibrateMode(int mode) {
		vibrateOn = mode != 0;
	}
}
