/*
 * Runs one golf hole. It loads a course from a byte stream into tile, barrier, entity and zone
 * tables, steps a fixed-point ball simulation, and draws the HUD and power bar around a Session
 * renderer. A caller starts with beginLevel, then calls stepIntro repeatedly to load, build and
 * hand over the course in phases, and after that calls update and paint each frame. update drives
 * a mode machine kept in the shared state array; integratePhysics moves the ball and calls
 * collideBarriers and updateEntities. While aiming, paint replays the shot on copies of the shared
 * arrays to fill the preview checkpoints. Images come through a hashed cache, and raw indexed
 * pixel data is wrapped into PNG bytes before decoding.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static, so all instances share one course, ball and image cache; only the mirror
 * flag, the renderer session and the preview fields belong to an instance.
 */
public final class GameWorld {

	/**
	 * When set before loading, loadLevel reflects every course record across the anti-diagonal: x
	 * and y swap and both are flipped against the map size.
	 */
	public boolean mirrored = false;
	/**
	 * Subtracted from the computed camera start in loadLevel; phase 9 of the intro sets them to
	 * the negated start.
	 */
	private static int camOffsetX;
	private static int camOffsetY;
	private static int screenWidth;
	private static int screenHeight;
	private static int halfWidth = screenWidth / 2;
	private static int halfHeight = screenHeight / 2;

	/**
	 * Shared state slots: [0]..[3] clip rectangle (x, y, width, height), [4] mode, [5] time the
	 * mode began, [6] shot power, [7] aim angle, [8] displayed power, [9] stroke limit,
	 * [10]/[11] map size in tiles, [12]/[13] reset position, [15]..[17] ball position,
	 * [18]..[20] ball velocity, [21] ball speed, [23] strokes taken, [24]/[25] map view origin,
	 * [26]/[27] render size, [28]/[29] spawn position, [30] score, [31] time of the last score,
	 * [32] level within its group, [36] golfer, [39]/[44] collectible counters, [41] game type,
	 * [47] level group.
	 * Modes: 0 aiming, 1 charging, 2 releasing, 3 shot, 4 rolling, 9 holed, 10 level done,
	 * 11 exit, 12 out of strokes, 13 start, 15 fell out.
	 */
	public static int[] state = new int[49];
	/**
	 * Indexed by golfer, state[36]. Column 1 is a percentage that scales shot power in update and
	 * places the limit marker on the power bar; 100 keeps full power.
	 */
	public static int[][] golferTable = {{7, 100}, {7, 100}, {7, 100}, {7, 100}};
	/**
	 * Rows of six bytes: type, two corner tiles and a base height. buildTileMap rasterises them
	 * into tileMap.
	 */
	private static byte[][] tileRegions;
	/**
	 * Rows of six bytes: type, x and y in half-tiles, byte 3 a lift height used by teleport exits,
	 * and byte 5 a per-entity hit counter. The type byte is rewritten when an entity is used, for
	 * example from 6 to 110.
	 */
	public static byte[][] entities;
	/**
	 * Game time in ms of each entity's last event, parallel to entities. It drives the jump-pad
	 * cooldown.
	 */
	private static int[] entityTimestamps;
	/**
	 * Rows of seven bytes: bytes 1 to 4 are segment end points in half-tiles, byte 5 the behaviour
	 * (0 plain, 1 and 2 boosting, 4 ignored), and bytes 0 and 6 the cached length.
	 */
	public static byte[][] barriers;
	/**
	 * Rows of six bytes: a tile rectangle in bytes 1 to 4 and a target tile in bytes 0 and 5, read
	 * by applySurfaceZones.
	 */
	private static byte[][] surfaceZones;
	private static byte[][] props;
	/**
	 * Indexed [y][x]. The low byte is the height, in steps of 1024 world units; the high byte is
	 * the tile type. Type 7 is what tileTypeAt returns off the map, and buildTileMap first fills
	 * every tile with it.
	 */
	public static short[][] tileMap;
	public static Image cameraIcon;
	public static Image parIcon;
	public static Image strokesIcon;
	public static Image orbitCameraIcon;
	public static Image overheadCameraIcon;
	private static int colorTheme;
	private static int startX;
	private static int startY;
	private static int aimSpeed = 0;
	public static Animator overlay = null;
	public static boolean finished;
	public static Animator effectLayer = null;
	public static Animator uiLayer = null;
	/**
	 * Set when a fallen ball is put back. The next stop in rolling mode then skips
	 * applySurfaceZones once.
	 */
	private static boolean resetPending;
	private Image backdropImage;
	public static Image lockIcon;
	/**
	 * Top of the camera panel as last painted.
	 */
	public static int hudY;
	public Session scene;
	/**
	 * 256-slot open-addressed table whose keys sit in imageKeys at the same index; see hashSlot.
	 */
	public static Object[] imageCache;
	public static int[] imageKeys;
	/**
	 * Row 0 holds the shared colours, packed with red in the top byte, then green, then blue. It
	 * is built on the first raw image after releaseTrackData.
	 */
	public static int[][] palette;
	private static int[] crcTable;
	/**
	 * Milliseconds accumulated by update. Mode start times in state[5] and the entity timestamps
	 * are compared against it.
	 */
	public static int gameTime;
	/**
	 * Entry i is floor(√(256·i)), that is 16 times √i rounded down.
	 */
	private static short[] sqrtTable;
	/**
	 * 1024 steps per turn with amplitude 1023. Entry 0 is 1023 and entry 256 is 0, so an angle
	 * indexes it as a cosine, and 256 minus the angle gives the sine.
	 */
	public static short[] sinTable;
	/**
	 * Hole-out points by strokes taken, indexed by strokes minus one: 1 stroke gives 1000, 9 give
	 * 50 and more give nothing.
	 */
	public static final int[] bonusPoints = {1000, 800, 600, 500, 400, 300, 200, 100, 50};
	/**
	 * Preview trajectory: eight rows of x, y, z and a flag that is 1 where a bounce happened.
	 */
	public int[][] checkpoints;
	/**
	 * Set by integratePhysics on a wall bounce, barrier hit or entity hit; the preview reads and
	 * clears it.
	 */
	public boolean bumped;
	public int bumpCount;
	/**
	 * True while the preview runs. It turns off entity updates and renderer side effects.
	 */
	public boolean restoring;
	public int introStep;
	public int savedMode;
	public int counter = 0;

	static {
		hudY = 0;
		finished = false;
	}

	// Runs the shot on a copy of the state to record up to eight trajectory points for the aiming preview.
	private void rewindAndSimulate(int power) {
		restoring = true;
		checkpoints = new int[8][4];
		// The live arrays are kept by reference and replaced with deep copies, because the
		// simulated shot writes into state, entity rows and barrier rows. Swapping the references
		// back at the end leaves the real game untouched.
		int[] savedState = state;
		byte[][] savedEntities = entities;
		byte[][] savedBarriers = barriers;
		int[] savedTimestamps = entityTimestamps;
		state = new int[state.length];
		System.arraycopy(savedState, 0, state, 0, state.length);
		// Copies are sized six bytes per entity row and seven per barrier row, matching what
		// loadLevel allocates.
		entities = new byte[entities.length][6];

		for (int i = 0; i < savedEntities.length; ++i) {
			System.arraycopy(savedEntities[i], 0, entities[i], 0, entities[i].length);
		}

		barriers = new byte[barriers.length][7];

		for (int i = 0; i < savedBarriers.length; ++i) {
			System.arraycopy(savedBarriers[i], 0, barriers[i], 0, barriers[i].length);
		}

		entityTimestamps = new int[entityTimestamps.length];
		System.arraycopy(savedTimestamps, 0, entityTimestamps, 0, entityTimestamps.length);
		// Power 0 requests the aiming preview with a fixed power of 425; otherwise the given power
		// is used.
		if (power == 0) {
			state[6] = 425;
		} else {
			state[6] = power;
		}

		// One step in shot mode applies the launch impulse along the aim angle, then rolling mode
		// carries on as it does after a real stroke.
		setMode(3);
		integratePhysics();
		setMode(4);
		bumpCount = 0;
		bumped = false;

		// At most sixteen physics steps, two per point. A point is recorded on the first step of
		// each pair and also whenever a bounce was flagged. A bounce marks its point and moves to
		// the next slot, so the contact takes a slot of its own.
		for (int point = 0; point < 8; ++point) {
			for (int step = 0; step < 2; ++step) {
				integratePhysics();
				if (power == 0) {
					// The preview caps speed at 1700 on every step, the same cap integratePhysics
					// applies at entry.
					clampSpeed(1700);
				}

				if ((step & 3) == 0 || bumped) {
					checkpoints[point][0] = state[15];
					checkpoints[point][1] = state[16];
					checkpoints[point][2] = state[17];
					if (bumped) {
						checkpoints[point][3] = 1;
						bumped = false;
						if (point < 7) {
							++point;
						}
					} else {
						checkpoints[point][3] = 0;
					}
				}
			}
		}

		state = savedState;
		entities = savedEntities;
		barriers = savedBarriers;
		entityTimestamps = savedTimestamps;
		restoring = false;
	}

	/**
	 * Blends each 8-bit channel linearly, step out of steps. Example: a channel going from 255 to
	 * 0 at step 2 of 8 gives 255 + (−510)/8 = 192.
	 */
	private static int lerpColor(int from, int to, int steps, int step) {
		int red = from >> 16 & 255;
		int green = from >> 8 & 255;
		int blue = from & 255;
		red += ((to >> 16 & 255) - red) * step / steps;
		green += ((to >> 8 & 255) - green) * step / steps;
		blue += ((to & 255) - blue) * step / steps;
		return red << 16 | green << 8 | blue;
	}

	/**
	 * Records the mode in state[4] and its start time in state[5], which the timed modes in update
	 * count from. Out of strokes (12) and start (13) also put the ball back on the reset point;
	 * other modes change only the two slots.
	 */
	public static void setMode(int mode) {
		state[4] = mode;
		state[5] = gameTime;
		switch (mode) {
		case 10:
			return;
		case 12:
			resetPosition();
			break;
		case 13:
			resetPosition();
			return;
		default:
			break;
		}
	}

	/**
	 * Prepares a level for the staged load in stepIntro. It clears the previous course, records
	 * the options in the state array, loads HUD icons on first use and resets the clock. The level
	 * index is split into a group of nine and a position within it, so index 20 becomes group 2,
	 * level 2. Any exception is printed and the level is left partly set up.
	 */
	public final void beginLevel(int levelIndex, int golfer, int gameType, int startKey, int option) {
		colorTheme = golfer;
		if (uiLayer == null) {
			uiLayer = new Animator(Assets.openLoader(-1, true));
		}

		try {
			releaseTrackData();
			state[45] = option;
			state[41] = gameType;
			// Start mode first; it is then replaced by the mode the asset layer resolves for the
			// start key.
			state[4] = 13;
			state[32] = levelIndex % 9;
			state[47] = levelIndex / 9;
			state[36] = golfer;
			state[46] = startKey;
			startX = 0;
			startY = 0;
			gameTime = 0;
			// Icons are loaded once and kept across levels.
			if (parIcon == null && strokesIcon == null) {
				parIcon = loadImage(65607, 0);
				strokesIcon = loadImage(65608, 0);
			}

			if (cameraIcon == null) {
				cameraIcon = Assets.getImage(65604);
				overheadCameraIcon = Assets.getImage(65606);
				orbitCameraIcon = Assets.getImage(65605);
			}

			if (lockIcon == null) {
				lockIcon = Assets.getImage(-1);
			}

			scene.clearCaches();
			setMode(Assets.resolveMode(state[46]));
			introStep = 0;

			for (int i = 0; i < 100; ++i) {
				pollInput(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances the staged load by one phase per call and returns the new step. Steps 0 to 9 run
	 * runPhase. The mode is saved at step 0 and set again at step 9 with a fresh start time. The
	 * step stops at 11, so later calls run no phase and keep returning 11.
	 */
	public final int stepIntro() {
		if (introStep < 10) {
			if (introStep == 0) {
				savedMode = state[4];
			}

			runPhase(introStep);
			if (introStep == 9) {
				setMode(savedMode);
			}
		}

		if (introStep < 11) {
			++introStep;
		}

		return introStep;
	}

	/**
	 * Phase 1 loads the course, state[46].
	 * Phase 2 builds the map and places the ball at the spawn. Phases 3 to 8 hand the track to the
	 * renderer, one slice per phase (phase - 3). Phase 9 finishes: it positions the camera and
	 * frees loaded assets.
	 */
	private void runPhase(int phase) {
		if (phase == 1) {
			loadLevel(new DataInputStream(new ByteArrayInputStream(Assets.loadData(state[46]))));
		}

		if (phase == 2) {
			buildTileMap();
			// The spawn becomes the reset point. Strokes and score are cleared, the stroke limit
			// is set to 9, and resetPosition then places the ball at the spawn.
			state[12] = state[28];
			state[13] = state[29];
			state[23] = 0;
			state[9] = 9;
			state[30] = 0;
			state[31] = -10000;
			resetPosition();
		}

		if (phase >= 3 && phase <= 8) {
			// A course with fewer than two props gets three built-in prop rows before the first
			// slice is handed over.
			if (phase == 3 && (props == null || props.length < 2)) {
				props = new byte[3][7];
				props[0][0] = 10;
				props[0][5] = 10;
				props[0][6] = 80;
				props[0][1] = 0;
				props[0][2] = 0;
				props[0][3] = 47;
				props[0][4] = 47;
				props[1][0] = 20;
				props[1][5] = 30;
				props[1][6] = 80;
				props[1][1] = 0;
				props[1][2] = 20;
				props[1][3] = 47;
				props[1][4] = 47;
				props[2][0] = 20;
				props[2][5] = 10;
				props[2][6] = 80;
				props[2][1] = 0;
				props[2][2] = 0;
				props[2][3] = 47;
				props[2][4] = 20;
			}

			scene.loadScene(barriers, tileRegions, props, state[47], state[36], phase - 3);
		}

		if (phase == 9) {
			scene.setSceneMode(0);
			// The camera starts at the negated start computed by loadLevel.
			camOffsetX = -startX;
			camOffsetY = -startY;
			clearImageCache();
			Assets.flushImages();
			if (sinTable == null) {
				initTables();
			}
		}
	}

	/**
	 * Drops the course tables and the palette, so the next raw image rebuilds the palette; tileMap
	 * and props stay until they are rebuilt or replaced.
	 */
	public static void releaseTrackData() {
		clearImageCache();
		tileRegions = (byte[][]) null;
		entities = (byte[][]) null;
		entityTimestamps = null;
		barriers = (byte[][]) null;
		surfaceZones = (byte[][]) null;
		palette = (int[][]) null;
	}

	private static void clearImageCache() {
		imageCache = null;
		Assets.flushImages();
	}

	/**
	 * Stores the clip rectangle in state[0..3] and sets a 48 by 48 tile map before creating the
	 * renderer session, which receives this instance.
	 */
	public GameWorld(int x, int y, int width, int height) {
		backdropImage = Assets.getImage(-1);
		Assets.resolveMode(-1);
		new FontCache(DCValley3D.smallFont);
		state[0] = x;
		state[1] = y;
		state[2] = width;
		state[3] = height;
		state[10] = 48;
		state[11] = 48;
		scene = new Session(this);
	}

	public static int[] getState() {
		return state;
	}

	public static byte[][] getEntities() {
		return entities;
	}

	public static int[] getEntityTimestamps() {
		return entityTimestamps;
	}

	/**
	 * Colour themes 1 and 2 paint a 20-pixel strip in three bands; other themes leave the top
	 * uncovered. Par is drawn at the left edge, strokes an eighth of the width in from the right,
	 * and the 1-based level number in the centre.
	 */
	private static final void drawHud(Graphics graphics) {
		Image digits = loadImage(65549, 0);
		switch (colorTheme) {
		case 1:
			graphics.setColor(2250204);
			graphics.fillRect(0, 0, Assets.getScreenWidth(), 20);
			graphics.setColor(1813759);
			graphics.fillRect(1, 1, Assets.getScreenWidth() - 2, 9);
			graphics.setColor(38911);
			graphics.fillRect(1, 10, Assets.getScreenWidth() - 2, 9);
			break;
		case 2:
			graphics.setColor(16591006);
			graphics.fillRect(0, 0, Assets.getScreenWidth(), 20);
			graphics.setColor(16747760);
			graphics.fillRect(1, 1, Assets.getScreenWidth() - 2, 9);
			graphics.setColor(16735708);
			graphics.fillRect(1, 10, Assets.getScreenWidth() - 2, 9);
			break;
		default:
			break;
		}

		int strokesX = state[2] - (state[2] >> 3) - strokesIcon.getWidth() - digits.getWidth() / 12 - 1;
		graphics.drawImage(strokesIcon, strokesX, 10 - (strokesIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		drawNumber(state[23], strokesX + strokesIcon.getWidth() + 1, 10, false, true, graphics);
		graphics.drawImage(parIcon, 0, 10 - (parIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		drawNumber(GameData.pars[DCValley3D.currentLevel][state[32]], parIcon.getWidth() + 1, 10, false, true, graphics);
		graphics.setColor(16777215);
		graphics.drawString(Assets.getText(155) + " " + (state[32] + 1),
				Assets.getScreenWidth() >> 1, 10 - (graphics.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	// Draws a number from the digit strip (digits 0-9, then a sign glyph, then a dash for negatives).
	private static void drawNumber(int value, int x, int centerY, boolean withSign, boolean trimZeros, Graphics graphics) {
		Image digits = loadImage(65549, 0);
		int top = centerY - digits.getHeight() / 2;
		int digitWidth = digits.getWidth() / 12;
		if (value >= 0) {
			if (withSign) {
				int offset = digitWidth * 10;
				// Each glyph is drawn by clipping to one cell and shifting the strip left by the
				// glyph's offset.
				graphics.setClip(x, top, digitWidth, digits.getHeight());
				graphics.drawImage(digits, x - offset, top, Graphics.TOP | Graphics.LEFT);
				x += digitWidth;
			}

			// At most four digits are shown, since the divisor starts at 1000: 12345 appears as
			// 2345. With trimZeros, leading zeros are skipped. For 42, both 42/1000 and 42/100 are
			// 0, so the divisor stops at 10 and 4 then 2 are drawn. For 0 the divisor falls to 1
			// and a single 0 is drawn.
			int divisor = 1000;
			if (trimZeros) {
				while (value / divisor == 0 && divisor > 1) {
					divisor /= 10;
				}
			}

			while (divisor > 0) {
				int offset = value / divisor % 10 * digitWidth;
				graphics.setClip(x, top, digitWidth, digits.getHeight());
				graphics.drawImage(digits, x - offset, top, Graphics.TOP | Graphics.LEFT);
				x += digitWidth;
				divisor /= 10;
			}
		} else {
			// Negative values draw only the dash cell, with no digits.
			int offset = digitWidth * 11;
			graphics.setClip(x, top, digitWidth, digits.getHeight());
			graphics.drawImage(digits, x - offset, top, Graphics.TOP | Graphics.LEFT);
		}

		// Restores the world clip so that callers can keep drawing after this.
		graphics.setClip(state[0], state[1], state[2], state[3]);
	}

	/**
	 * Draws one frame. In aiming mode the preview is simulated first, so the checkpoints match the
	 * current aim. Then come the scene, the HUD, the power bar while charging, and the camera
	 * panel.
	 */
	public final void paint(Graphics graphics) {
		if (sinTable == null) {
			initTables();
		}

		if (state[4] == 0) {
			rewindAndSimulate(0);
		}

		scene.paint(graphics);
		drawHud(graphics);
		// The power bar sits at 15/16 of the clip height; a 320-pixel clip gives 300.
		DCValley3D.powerBarY = state[3] * 15 >> 4;
		if (state[4] == 1) {
			// The bar is two thirds of the width and starts one sixth in. pos runs in eighths of a
			// pixel and steps by barWidth, which gives eight segments whose heights grow from 2
			// towards maxHeight + 2. Example: width 240 gives barWidth 160, barX 40 and maxHeight
			// 7.
			int barWidth = state[2] * 4 / 6;
			int maxHeight = state[2] >> 5;
			int barX = state[2] / 6;
			// Power is read on a 0 to 1000 scale here, so 500 fills half the bar; charging in
			// update can reach 1023.
			int powerWidth = state[6] * barWidth / 1000;
			int segment = barWidth;
			int segmentHeight = 2;
			int limitWidth = golferTable[state[36]][1] * barWidth / 100;
			graphics.setColor(65793);
			graphics.fillRect(barX - 1, DCValley3D.powerBarY - 2, barWidth + 3, 5);

			for (int pos = 0; pos < barWidth << 3; pos += segment) {
				segmentHeight = (pos >> 3) * maxHeight / barWidth + 2;
				graphics.setColor(10066329);
				graphics.drawRect(barX + (pos >> 3), DCValley3D.powerBarY - segmentHeight, barWidth - (pos >> 3), segmentHeight);
				// A dark fill runs up to the golfer's limit, then the power fill is drawn over it,
				// each segment's colour blended from the first colour towards the second.
				if ((pos >> 3) < limitWidth + (segment >> 3)) {
					graphics.setColor(65793);
					int fillWidth;
					if (pos + segment >> 3 > limitWidth) {
						fillWidth = limitWidth - (pos >> 3);
					} else {
						fillWidth = (segment >> 3) + 1;
					}

					graphics.fillRect(barX + (pos >> 3), DCValley3D.powerBarY - segmentHeight, fillWidth, segmentHeight);
					graphics.setColor(4473924);
					graphics.fillRect(barX + (pos >> 3), DCValley3D.powerBarY, fillWidth, 1);
				}

				if ((pos >> 3) < powerWidth + (segment >> 3)) {
					graphics.setColor(lerpColor(16776960, 16711680, 8, pos / segment));
					int fillWidth;
					if (pos + segment >> 3 > powerWidth) {
						fillWidth = powerWidth - (pos >> 3);
					} else {
						fillWidth = (segment >> 3) + 1;
					}

					graphics.fillRect(barX + (pos >> 3), DCValley3D.powerBarY - segmentHeight, fillWidth, segmentHeight);
					graphics.setColor(6816018);
					graphics.fillRect(barX + (pos >> 3), DCValley3D.powerBarY, fillWidth, 1);
				}

				graphics.setColor(16711422);
				graphics.fillRect(barX + (pos >> 3), DCValley3D.powerBarY - segmentHeight, 1, segmentHeight + 2);
			}

			graphics.fillRect(barX, DCValley3D.powerBarY + 1, barWidth + 1, 1);
			graphics.fillRect(barX + barWidth, DCValley3D.powerBarY - segmentHeight, 1, segmentHeight + 2);
		}

		int camera;
		// The chase camera (-2) shows no camera panel.
		if ((camera = Session.getCameraState()) == -2) {
			return;
		}

		int width = cameraIcon.getWidth();
		int height = cameraIcon.getHeight();
		// The panel sits 1.25 icon heights below the clip top, below the overlay when there is
		// one, and never above the 20-pixel HUD strip.
		int top = state[1] + height + (height >> 2);
		if (overlay != null) {
			top = Math.max(overlay.getBottom() + (height >> 2), top);
		}

		int y = Math.max(20 + (height >> 2), top);
		int x = state[0] + (width >> 3);
		hudY = y;
		graphics.drawImage(cameraIcon, x, y, Graphics.TOP | Graphics.LEFT);
		if (camera == -2) {
			graphics.drawImage(lockIcon, Assets.getScreenWidth() - x - lockIcon.getWidth(), hudY, Graphics.TOP | Graphics.LEFT);
		}

		int iconX = x + (width + (width >> 3));
		int centerY = y + (height >> 1);
		// Camera state 0 adds the orbit icon beside the panel, and -5 adds the overhead icon.
		if (camera == 0) {
			graphics.drawImage(orbitCameraIcon, iconX, centerY - (orbitCameraIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (camera == -5) {
			graphics.drawImage(overheadCameraIcon, iconX, centerY - (overheadCameraIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Parses a course. Each section is a count byte followed by fixed-size records, in this order:
	 * tile regions, barriers, entities, surface zones, spawn, view origin, two extra values and
	 * props. Tile regions and zones use whole tiles; barriers, entities and the spawn use
	 * half-tiles. With mirrored set, each record is reflected across the anti-diagonal and slope
	 * types are remapped to match. Any exception ends parsing silently and leaves the sections
	 * read so far.
	 */
	private final void loadLevel(DataInputStream stream) {
		state[10] = 48;
		state[11] = 48;
		int width = state[10];
		int height = state[11] + 1;

		try {
			int count;
			// At end of stream read() returns -1, so a missing count makes the allocation throw
			// and parsing stop.
			tileRegions = new byte[count = stream.read()][6];

			for (int i = 0; i < count; ++i) {
				byte[] region = new byte[6];
				region[0] = (byte) stream.read();
				region[1] = (byte) stream.read();
				region[2] = (byte) stream.read();
				region[3] = (byte) stream.read();
				region[4] = (byte) stream.read();
				region[5] = (byte) stream.read();
				if (mirrored) {
					byte x1 = (byte) (width - region[2]);
					byte y1 = (byte) (height - region[1]);
					byte x2 = (byte) (width - region[4]);
					byte y2 = (byte) (height - region[3]);
					region[1] = x2;
					region[2] = y2;
					region[3] = x1;
					region[4] = y1;
					// Reflection swaps the axes, so a slope rising along x becomes one falling
					// along y: 2 and 4 swap, 3 and 5, 16 and 18, 17 and 19, and the diagonal types
					// 10 and 11.
					switch (region[0]) {
					case 2:
						region[0] = 4;
						break;
					case 3:
						region[0] = 5;
						break;
					case 4:
						region[0] = 2;
						break;
					case 5:
						region[0] = 3;
						break;
					case 10:
						region[0] = 11;
						break;
					case 11:
						region[0] = 10;
						break;
					case 16:
						region[0] = 18;
						break;
					case 17:
						region[0] = 19;
						break;
					case 18:
						region[0] = 16;
						break;
					case 19:
						region[0] = 17;
						break;
					default:
						break;
					}
				}

				tileRegions[i] = region;
			}

			barriers = new byte[count = stream.read()][7];

			for (int i = 0; i < count; ++i) {
				byte[] barrier = new byte[7];
				barrier[1] = (byte) (stream.read() >> 0);
				barrier[2] = (byte) (stream.read() >> 0);
				barrier[3] = (byte) (stream.read() >> 0);
				barrier[4] = (byte) (stream.read() >> 0);
				barrier[5] = (byte) stream.read();
				if (mirrored) {
					// Barrier ends are in half-tiles, so they are reflected against twice the map
					// size.
					byte x1 = (byte) ((width << 1) - barrier[2]);
					byte y1 = (byte) ((height << 1) - barrier[1]);
					byte x2 = (byte) ((width << 1) - barrier[4]);
					byte y2 = (byte) ((height << 1) - barrier[3]);
					barrier[1] = x2;
					barrier[2] = y2;
					barrier[3] = x1;
					barrier[4] = y1;
				}

				barriers[i] = barrier;
			}

			state[39] = 0;
			entities = new byte[count = stream.read()][6];
			entityTimestamps = new int[count];
			gameTime = 0;
			state[44] = 0;
			state[43] = 0;
			state[42] = 0;
			int focusX = 0;
			int focusY = 0;

			for (int i = 0; i < count; ++i) {
				byte[] entity = new byte[6];
				entity[1] = (byte) (stream.read() >> 0);
				entity[2] = (byte) (stream.read() >> 0);
				if (mirrored) {
					// Entity positions name the corner of a one-tile footprint, so the reflection
					// uses twice the size minus one tile.
					byte x = (byte) ((width - 1 << 1) - entity[2]);
					byte y = (byte) ((height - 1 << 1) - entity[1]);
					entity[1] = x;
					entity[2] = y;
				}

				entity[3] = (byte) stream.read();
				entity[4] = (byte) stream.read();
				entity[0] = (byte) stream.read();
				// Type 1 supplies the camera focus. Each type 6 is counted in state[44], and
				// state[39] rises when that count reaches 1 and again at 5. Types 42 and 50 are
				// turned into type 0 in the listed game types.
				switch (entity[0]) {
				case 1:
					focusX = entity[1] >> 1;
					focusY = entity[2] >> 1;
					break;
				case 6:
					++state[44];
					if (state[44] == 1) {
						++state[39];
					}

					if (state[44] == 5) {
						++state[39];
					}
					break;
				case 42:
					if (state[41] != 4 && state[41] != 6) {
						break;
					}

					entity[0] = 0;
					break;
				case 50:
					if (state[41] != 4 && state[41] != 5) {
						break;
					}

					entity[0] = 0;
					break;
				default:
					break;
				}

				entities[i] = entity;
			}

			surfaceZones = new byte[count = stream.read()][6];

			for (int i = 0; i < count; ++i) {
				byte[] zone = new byte[6];
				zone[1] = (byte) stream.read();
				zone[2] = (byte) stream.read();
				zone[3] = (byte) stream.read();
				zone[4] = (byte) stream.read();
				zone[0] = (byte) stream.read();
				zone[5] = (byte) stream.read();
				if (mirrored) {
					byte left = (byte) (height - zone[1]);
					byte top = (byte) (height - 1 - zone[2]);
					byte right = (byte) (height - zone[3]);
					byte bottom = (byte) (height - 1 - zone[4]);
					byte targetX = (byte) (height - 1 - zone[0]);
					byte targetY = (byte) (width - 1 - zone[5]);
					zone[1] = bottom;
					zone[2] = right;
					zone[3] = top;
					zone[4] = left;
					zone[0] = targetY;
					zone[5] = targetX;
				}

				surfaceZones[i] = zone;
			}

			byte spawnX = (byte) stream.read();
			byte spawnY = (byte) stream.read();
			if (mirrored) {
				byte mirroredX = (byte) ((width << 1) - spawnY);
				byte mirroredY = (byte) ((height << 1) - spawnX);
				spawnX = mirroredX;
				spawnY = mirroredY;
			}

			// Spawn half-tiles become world units at 512 each, moved half a tile forward on x and
			// half a tile back on y. Example: spawn (10, 20) gives (5632, 9728).
			state[28] = (spawnX << 9 >> 0) + 512;
			state[29] = (spawnY << 9 >> 0) - 512;
			stream.read();
			// The view origin byte is halved into tiles; mirroring reflects it and then moves it
			// back 19 tiles.
			state[24] = (byte) stream.read() >> 1 >> 0;
			state[25] = (byte) stream.read() >> 1 >> 0;
			if (mirrored) {
				int viewX = width - state[25];
				int viewY = height - state[24];
				state[24] = viewX - 19;
				state[25] = viewY - 19;
			}

			// The focus offset from the view origin is projected isometrically, as x + y and x −
			// y, into the camera start.
			int offsetX = focusX - state[24] << 10;
			int offsetY = focusY - state[25] << 10;
			startX = ((offsetX + offsetY) * halfWidth >> 10) - halfWidth - camOffsetX;
			startY = ((offsetX - offsetY) * halfHeight >> 10) + halfHeight - camOffsetY;
			state[22] = (byte) stream.read();
			int high = (byte) stream.read() & 255;
			// state[48] is a big-endian 16-bit value built from the two bytes.
			state[48] = high << 8 | (byte) stream.read() & 255;
			props = new byte[count = stream.read()][7];

			for (int i = 0; i < count; ++i) {
				byte[] prop = new byte[7];
				prop[1] = (byte) stream.read();
				prop[2] = (byte) stream.read();
				prop[3] = (byte) stream.read();
				prop[4] = (byte) stream.read();
				prop[0] = (byte) stream.read();
				prop[5] = (byte) stream.read();
				prop[6] = (byte) stream.read();
				props[i] = prop;
			}

			stream.close();
		} catch (Exception e) {
		}

		int[] rowMarkers = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		int[] columnMarkers = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	}

	// Points the aim towards the target of any surface zone containing the ball.
	private static void applySurfaceZones() {
		int tileX = state[15] >> 10;
		int tileY = state[16] >> 10;
		if (surfaceZones != null) {
			int count = surfaceZones.length;

			for (int i = 0; i < count; ++i) {
				byte[] zone;
				byte left = (zone = surfaceZones[i])[1];
				byte right = zone[3];
				byte top = zone[2];
				byte bottom = zone[4];
				// Zones are half-open tile rectangles; when several contain the ball, the last one
				// wins. The aim points at the centre of the target tile.
				if (tileX >= left && tileX < right && tileY >= top && tileY < bottom) {
					state[7] = atan2Angle((zone[0] << 10) + 512 - state[15], (zone[5] << 10) + 512 - state[16]);
				}
			}
		}

		// Power is zeroed whether or not a zone matched.
		state[6] = 0;
	}

	/**
	 * Bounces the ball off barrier segments it is near, using the position before this step to
	 * orient end caps. A contact counts within 400 world units (160000 squared) and only if the
	 * ball moves into it. It is skipped when a barrier handled earlier in the same call was
	 * nearer. Returns whether any bounce happened.
	 */
	private final boolean collideBarriers(int prevX, int prevY) {
		boolean hit = false;
		int nearest = Integer.MAX_VALUE;
		int count = barriers.length;

		for (int i = 0; i < count; ++i) {
			byte[] barrier;
			int x1 = (barrier = barriers[i])[1] << 9;
			int y1 = barrier[2] << 9;
			int x2 = barrier[3] << 9;
			int y2 = barrier[4] << 9;
			// Bytes 0 and 6 cache the high and low bytes of the segment length. A value of 0
			// means not yet computed.
			int length = (barrier[0] & 255) << 8 | barrier[6] & 255;
			int minX;
			int maxX;
			if (x1 < x2) {
				minX = x1;
				maxX = x2;
			} else {
				minX = x2;
				maxX = x1;
			}

			int minY;
			int maxY;
			if (y1 < y2) {
				minY = y1;
				maxY = y2;
			} else {
				minY = y2;
				maxY = y1;
			}

			// A 600-unit margin around the segment's bounding box rejects far barriers before any
			// projection.
			int boundLeft = minX - 600;
			int boundTop = minY - 600;
			int boundRight = maxX + 600;
			int boundBottom = maxY + 600;
			if (state[15] >= boundLeft && state[15] <= boundRight && state[16] >= boundTop && state[16] <= boundBottom) {
				int boost = 0;
				switch (barrier[5]) {
				case 0:
					boost = 0;
					break;
				case 1:
					boost = 130;
					break;
				case 2:
					boost = 200;
					break;
				case 4:
					continue;
				default:
					break;
				}

				int dx = x2 - x1;
				int dy = y2 - y1;
				if (length == 0) {
					// Segment length is cached in the barrier record after the first use.
					length = isqrt(dx * dx + dy * dy) | 1;
					barrier[0] = (byte) (length >> 8);
					barrier[6] = (byte) length;
				}

				// dir is the unit direction scaled by 1024. across is the signed distance from the
				// line and along the distance past the first end. along below 0 means the first
				// end cap, beyond length the second end cap, otherwise the segment body.
				int dirX = (dx << 10) / length;
				int dirY = (dy << 10) / length;
				int relX = state[15] - x1;
				int relY = state[16] - y1;
				int across = relY * dirX - relX * dirY >> 10;
				int along = relX * dirX + relY * dirY >> 10;
				if (along < 0) {
					int endX = state[15] - x1;
					int endY = state[16] - y1;
					int distSq;
					if ((distSq = endX * endX + endY * endY) <= 160000 && distSq < nearest) {
						nearest = distSq;
						int px = prevX - x1;
						int py = prevY - y1;
						int norm = isqrt(px * px + py * py) | 1;
						int nx = (px << 10) / norm;
						int ny = (py << 10) / norm;
						int normal = state[18] * nx + state[19] * ny >> 10;
						int tangent = state[19] * nx - state[18] * ny >> 10;
						if (normal < 0) {
							// Adding −1.875 times the normal component leaves −0.875 of it, and
							// the tangent loses an eighth. Example: a normal speed of −400 into
							// the cap becomes +350.
							int bounceNormal = -normal * 480 >> 8;
							int bounceTangent = -tangent * 32 >> 8;
							state[18] += bounceNormal * nx - bounceTangent * ny >> 10;
							state[19] += bounceNormal * ny + bounceTangent * nx >> 10;
							hit = true;
							// A type 2 barrier turns into type 4 after its first hit, and type 4
							// is skipped from then on.
							if (barrier[5] == 2) {
								barrier[5] = 4;
							}
						}
					}
				} else if (along <= length) {
					int distSq;
					if ((distSq = across * across) <= 160000 && distSq < nearest) {
						nearest = distSq;
						int normal = state[19] * dirX - state[18] * dirY >> 10;
						int tangent = state[18] * dirX + state[19] * dirY >> 10;
						// A negative product means the velocity points at the line from the side
						// the ball is on.
						if (normal * across < 0) {
							int bounceNormal = -normal * 480 >> 8;
							int bounceTangent = -tangent * 32 >> 8;
							if (barrier[5] == 2) {
								barrier[5] = 4;
							}

							if (barrier[5] == 1 && !restoring) {
								scene.recordTrail();
							}

							state[18] += bounceTangent * dirX - bounceNormal * dirY >> 10;
							state[19] += bounceTangent * dirY + bounceNormal * dirX >> 10;
							// The boost of 130 or 200 is added along the new direction, scaled by
							// the speed measured at the start of the step.
							int unitX = (state[18] << 10) / state[21];
							int unitY = (state[19] << 10) / state[21];
							state[18] += boost * unitX >> 10;
							state[19] += boost * unitY >> 10;
							hit = true;
						}
					}
				} else {
					int endX = state[15] - x2;
					int endY = state[16] - y2;
					int distSq;
					if ((distSq = endX * endX + endY * endY) <= 160000 && distSq < nearest) {
						nearest = distSq;
						int px = prevX - x2;
						int py = prevY - y2;
						int norm = isqrt(px * px + py * py) | 1;
						int nx = (px << 10) / norm;
						int ny = (py << 10) / norm;
						int normal = state[18] * nx + state[19] * ny >> 10;
						int tangent = state[19] * nx - state[18] * ny >> 10;
						if (normal < 0) {
							int bounceNormal = -normal * 480 >> 8;
							int bounceTangent = -tangent * 32 >> 8;
							state[18] += bounceNormal * nx - bounceTangent * ny >> 10;
							state[19] += bounceNormal * ny + bounceTangent * nx >> 10;
							hit = true;
							if (barrier[5] == 2) {
								barrier[5] = 4;
							}
						}
					}
				}
			}
		}

		return hit;
	}

	/**
	 * Applies entity effects to the ball while it is within 10000 units above the ground: radial
	 * fields, teleports, push zones, jump pads, coins, boosters and fall-out squares. Used
	 * entities change type and record the game time. Always returns false.
	 */
	private final boolean updateEntities() {
		int count = entities.length;

		for (int i = 0; i < count; ++i) {
			byte[] entity;
			byte type = (entity = entities[i])[0];
			int entityX = entity[1] << 9;
			int entityY = entity[2] << 9;
			if (state[17] - heightAt(state[15], state[16]) <= 10000) {
				switch (type) {
				case 1:
				case 2:
				case 42:
				case 46:
				case 49: {
					// Squared radii: 850 outer and 500 inner for types 1 and 2, 2700 and 500 for
					// type 49, 900 for type 42 and 1024 for type 46, the last two with no inner
					// zone.
					int outerSq;
					int innerSq;
					if (type == 49) {
						outerSq = 7290000;
						innerSq = 250000;
					} else if (type == 42) {
						if (restoring) {
							break;
						}

						outerSq = 810000;
						innerSq = 0;
					} else if (type == 46) {
						outerSq = 1048576;
						innerSq = 0;
					} else {
						outerSq = 722500;
						innerSq = 250000;
					}

					int centerX = entityX + 512;
					int centerY = entityY + 512;
					int dx = centerX - state[15];
					int dy = centerY - state[16];
					int distSq;
					if ((distSq = dx * dx + dy * dy) < outerSq) {
						// Between the inner and outer radius the ball is pushed along the line to
						// the centre. A positive push pulls it in (+20 for types 1 and 2); a
						// negative one pushes it out; type 49 also adds a sideways part.
						if (distSq >= innerSq) {
							// Setting the low bit keeps the speed nonzero, so later checks in this
							// step treat the ball as moving.
							state[21] |= 1;
							int pushRadial;
							int pushTangent;
							switch (type) {
							case 42:
								pushRadial = -870;
								pushTangent = 0;
								state[20] += 0;
								// Type 42 fires once: it becomes 111 and starts the renderer trail
								// for this entity.
								entity[0] = 111;
								entityTimestamps[i] = gameTime;
								scene.startTrail(i);
								break;
							case 46:
								pushRadial = -1700;
								pushTangent = 0;
								entityTimestamps[i] = gameTime;
								// Type 46 scores 5 per hit and becomes 114 after its sixth hit,
								// with its counter reset.
								entity[5]++;
								state[30] += scoreFor(i);
								state[31] = gameTime;
								if (entity[5] > 5) {
									entity[0] = 114;
									entity[5] = 0;
								}
								break;
							case 49:
								pushRadial = -45;
								pushTangent = 7;
								break;
							default:
								pushRadial = 20;
								pushTangent = 0;
								break;
							}

							int distance = isqrt(dx * dx + dy * dy) | 1;
							int nx = (dx << 10) / distance;
							int ny = (dy << 10) / distance;
							state[18] += nx * pushRadial + ny * pushTangent >> 10;
							state[19] += ny * pushRadial - nx * pushTangent >> 10;
							state[21] = isqrt(state[18] * state[18] + state[19] * state[19]);
							if (state[21] > 1700) {
								clampSpeed(1700);
							}
							break;
						}

						// Inside the inner radius the ball is damped to 31/32 per step. Once it is
						// slower than 500, a hole captures it or a teleport moves it.
						state[18] = state[18] * 31 >> 5;
						state[19] = state[19] * 31 >> 5;
						if (state[21] < 500) {
							if (type == 1) {
								finished = true;
								state[18] = 0;
								state[19] = 0;
								state[17] = -1000;
								// Only rolling mode turns into holed (9) and scores by strokes;
								// the ball is stopped and dropped to z −1000 either way.
								if (state[4] == 4) {
									state[4] = 9;
									state[5] = gameTime;
									entityTimestamps[i] = gameTime;
									state[30] += scoreFor(i);
									state[31] = gameTime;
								}
							}

							if (type == 2) {
								// Teleport to the next exit entity after this one.
								for (int j = i + 1; j < count; ++j) {
									byte[] exit;
									if ((exit = entities[j])[0] == 3) {
										// The ball lands a quarter tile in on x and three quarters
										// in on y from the exit corner, lifted by the exit's byte
										// 3 in height units, with upward velocity 10000. Only the
										// first type 3 after this teleport is used; if there is
										// none, the ball stays put.
										state[15] = (exit[1] << 9) + 256;
										state[16] = (exit[2] << 9) + 256 + 512;
										state[17] = heightAt(state[15], state[16]) + (exit[3] << 10);
										state[18] = 0;
										state[19] = 0;
										state[20] = 10000;
										entityTimestamps[j] = gameTime;
										entityTimestamps[i] = gameTime;
										Assets.playEffect(-1, 1);
										break;
									}
								}
							}
						}
					}
					break;
				}
				case 6:
				case 43:
				case 44:
				case 45:
				case 48:
				case 50: {
					int offsetX = state[15] - entityX;
					int offsetY = state[16] - entityY;
					if (type == 50) {
						// Type 50 covers its one-tile square and sends the ball to fell-out mode
						// once.
						if (offsetX >= 0 && offsetX <= 1024 && offsetY >= 0 && offsetY <= 1024) {
							entityTimestamps[i] = gameTime;
							if (state[4] != 15) {
								state[5] = gameTime;
								state[4] = 15;
								if (!restoring) {
									scene.saveEffectPosition();
								}
							}
						}
						break;
					}

					if (type == 45) {
						// Jump pads cover a 2 by 2 tile area and have a 3000 ms cooldown per
						// entity.
						if (offsetX >= 0 && offsetX <= 2048 && offsetY >= 0 && offsetY <= 2048 && gameTime - entityTimestamps[i] > 3000) {
							state[20] = 10000;
							state[17] += 10000;
							entityTimestamps[i] = gameTime;
						}
						break;
					}

					if (type == 43) {
						// Types 43 and 44 push along y by 25 per step inside their strips.
						if (offsetX >= 0 && offsetX <= 2048 && offsetY >= -5120 && offsetY <= 1023) {
							state[19] -= 25;
							state[21] |= 1;
						}
						break;
					}

					if (type == 44) {
						if (offsetX >= -1023 && offsetX <= 1023 && offsetY >= -5120 && offsetY <= 0) {
							state[19] += 25;
							state[21] |= 1;
						}
						break;
					}

					if (type == 48) {
						offsetX -= 512;
						offsetY -= 512;
						// A booster within 1200 units of its centre adds 500 along the current
						// direction and then becomes 113. Outside that radius nothing happens,
						// because the type 6 test below does not match 48.
						if (offsetX * offsetX + offsetY * offsetY < 1440000) {
							int unitX = (state[18] << 10) / state[21];
							int unitY = (state[19] << 10) / state[21];
							state[18] += 500 * unitX >> 10;
							state[19] += 500 * unitY >> 10;
							state[31] = gameTime;
							entity[0] = 113;
							entityTimestamps[i] = gameTime;
							scene.updateTrail(i);
							break;
						}
					}

					if (type == 6) {
						int centerX = offsetX - 512;
						int centerY = offsetY - 512;
						// A coin within 1200 units scores 50 and becomes 110.
						if (centerX * centerX + centerY * centerY < 1440000) {
							state[30] += 50;
							state[31] = gameTime;
							entity[0] = 110;
							entityTimestamps[i] = gameTime;
							scene.updateTrail(i);
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Key bit 2048 steps the camera state; other bits are ignored here.
	 */
	private void pollInput(int keys) {
		if ((keys & 2048) != 0) {
			Session.cycleCameraState(-1);
		}
	}

	/**
	 * Advances the clock by timeMs, ticks the animators and runs one step of the mode machine in
	 * state[4], returning the mode afterwards. Key bits: 64 and 128 aim, 1024 charges and
	 * releases, 256 and 512 zoom, 2048 camera, 4096 drop on hole. Modes 10 and 12 return 11 when
	 * their 3-second hold ends, and fell-out returns 4 after a second. Those early returns skip
	 * pollInput and scene.update for that frame.
	 */
	public final int update(int keys, int timeMs) {
		if (sinTable == null) {
			initTables();
		}

		gameTime += timeMs;
		if (overlay != null) {
			overlay.update(timeMs);
		}
		if (effectLayer != null) {
			effectLayer.update(timeMs);
		}
		switch (state[4]) {
		case 0:
			// While aiming, the ball's spot becomes the reset point, and resetPosition pins the
			// ball there each frame with zero velocity.
			state[12] = state[15];
			state[13] = state[16];
			resetPosition();
			scene.setPhase(0);
			if ((keys & 192) != 0) {
				scene.setPhase(1);
			}
			// Holding an aim key ramps aimSpeed up to 30. The aim angle then turns by
			// aimSpeed / 4 per frame, which is at most 7 of the 1024 angle steps. Reversing
			// direction restarts the ramp from zero.
			if ((keys & 64) != 0) {
				if (aimSpeed < 0) {
					aimSpeed = 0;
				}
				if (aimSpeed < 30) {
					aimSpeed++;
				}
				state[7] += aimSpeed >> 2;
			} else if ((keys & 128) != 0) {
				if (aimSpeed > 0) {
					aimSpeed = 0;
				}
				if (aimSpeed > -30) {
					--aimSpeed;
				}
				state[7] += aimSpeed >> 2;
			} else if ((keys & 1024) != 0) {
				setMode(1);
				state[6] = 0;
				state[8] = 0;
				scene.setSceneMode(1);
				scene.setPhase(2);
			} else {
				aimSpeed = 0;
			}
			if ((keys & 256) != 0) {
				scene.zoomIn();
			}
			if ((keys & 512) != 0) {
				scene.zoomOut();
			}
			if (DCValley3D.stateSlots[3] == 1 && (keys & 4096) != 0) {
				// Drops the ball straight onto the hole.
				int count = entities.length;
				int index;
				for (index = 0; index < count; ++index) {
					if (entities[index][0] == 1) {
						state[15] = (entities[index][1] << 9) + 512;
						state[16] = (entities[index][2] << 9) + 512;
						state[18] = 0;
						state[19] = 0;
						state[20] = 10;
						break;
					}
				}
				// At least one stroke is counted. With no hole entity the mode goes straight to
				// out of strokes.
				if (state[23] < 1) {
					state[23] = 1;
				}
				state[4] = 4;
				state[5] = gameTime;
				if (index == count) {
					state[4] = 12;
				} else {
					integratePhysics();
				}
			}
			break;
		case 1: {
			int held;
			// Releasing within 150 ms of pressing cancels back to aiming.
			if ((held = gameTime - state[5]) < 150) {
				if ((keys & 1024) == 0) {
					state[4] = 0;
				}
				break;
			}
			int chargeTime = held - 150;
			scene.setPhase(2);
			int power;
			// Power rises and falls as a triangle wave with a period of about 3.1 s: 333·t/512
			// wraps at 2048 and folds at 1023. Example: t = 2000 ms gives 1300, which folds to
			// 747.
			if ((power = 333 * chargeTime >> 9 & 2047) > 1023) {
				power = 2047 - power;
			}
			// Scaled by the golfer's power percentage. With the table's 100 it is unchanged.
			int scaledPower = power * golferTable[state[36]][1] / 100;
			// Releasing keeps the last stored power and moves to releasing (2).
			if ((keys & 1024) == 0) {
				state[4] = 2;
				state[5] = gameTime;
				scene.setSceneMode(2);
				break;
			}
			state[6] = scaledPower;
			state[8] = scaledPower;
			break;
		}
		case 2: {
			scene.setPhase(2);
			int shownPower;
			// The shown power drains by 2 per ms since release, so 600 takes 300 ms; at zero the
			// shot fires. state[6] keeps the real power.
			if ((shownPower = state[6] - (gameTime - state[5]) * 2) < 0) {
				setMode(3);
				shownPower = 0;
				scene.setSceneMode(3);
			}
			state[8] = shownPower;
			break;
		}
		case 3:
			// One physics step in shot mode applies the impulse, then the stroke is counted.
			integratePhysics();
			++state[23];
			scene.setPhase(3);
			setMode(4);
			scene.setSceneMode(4);
			break;
		case 4:
			integratePhysics();
			scene.setPhase(0);
			// When the ball stops, reaching the stroke limit ends the hole; otherwise aiming
			// resumes and zones set the aim, except just after a fall-out reset.
			if (state[21] == 0) {
				if (state[23] >= state[9]) {
					setMode(12);
					scene.setSceneMode(10);
					scene.setPhase(5);
					break;
				}
				setMode(0);
				if (!resetPending) {
					applySurfaceZones();
				}
				resetPending = false;
				scene.setSceneMode(0);
			}
			break;
		case 9:
			// The holed state lasts 2000 ms, then the reset point follows the ball and level-done
			// starts.
			if (state[5] + 2000 < gameTime) {
				state[5] = gameTime;
				state[12] = state[15];
				state[13] = state[16];
				setMode(10);
				scene.setSceneMode(10);
				scene.setPhase(4);
			}
			break;
		case 10:
			if (state[5] + 3000 < gameTime) {
				state[4] = 11;
				return 11;
			}
			break;
		case 12:
			if (state[5] + 3000 < gameTime) {
				state[4] = 11;
				return 11;
			}
			break;
		case 13:
			// Start mode puts the ball at the spawn, settles it with one physics step and enters
			// aiming.
			state[12] = state[28];
			state[13] = state[29];
			integratePhysics();
			resetPending = false;
			setMode(0);
			applySurfaceZones();
			break;
		case 15:
			// After 1000 ms, game type 1 ends the hole on a fall; other types put the ball back on
			// the last reset point and resume rolling.
			if (state[5] + 1000 < gameTime) {
				if (state[41] == 1) {
					setMode(12);
					scene.setSceneMode(10);
					scene.setPhase(5);
					break;
				}
				resetPosition();
				resetPending = true;
				state[4] = 4;
				return 4;
			}
			break;
		default:
			break;
		}
		pollInput(keys);
		scene.update(gameTime, keys);
		return state[4];
	}

	/**
	 * Scales all three velocity components so that the planar speed becomes speed, using a 16.16
	 * factor. Example: state[21] 3400 and speed 1700 give factor 32768, which halves each
	 * component. state[21] must be nonzero.
	 */
	private static void clampSpeed(int speed) {
		int factor = speed * 65536 / state[21];
		state[18] = state[18] * factor >> 16;
		state[19] = state[19] * factor >> 16;
		state[20] = state[20] * factor >> 16;
		state[21] = speed;
	}

	/**
	 * One fixed-point step of the ball. World units are 1024 per tile, and each step moves the
	 * ball by a quarter of its velocity. Order: ground under the old position, speed and friction,
	 * slope forces, shot impulse, move, wall checks per axis, ground contact by floor type, then
	 * barrier and entity collisions. A floor type not listed below sends the ball to fell-out mode
	 * (15) and returns before collisions.
	 */
	private void integratePhysics() {
		if (sinTable == null) {
			initTables();
		}

		if (state[21] > 1700) {
			clampSpeed(1700);
		}

		short[][] map = tileMap;
		int mapWidth = state[10];
		int mapHeight = state[11];
		int oldX = state[15];
		int oldY = state[16];
		int oldZ = state[17];
		int tileX = oldX >> 10;
		int tileY = oldY >> 10;
		int tileType = 0;
		int ground = 0;
		// Ground under the old position; a slope adds up to about 4 height units across the tile.
		if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
			short tile;
			ground = ((tile = map[tileY][tileX]) & 255) << 10;
			switch (tileType = tile >> 8 & 255) {
			case 2:
			case 16:
				ground += (oldX & 1023) << 2;
				break;
			case 3:
			case 17:
				ground += (oldY & 1023) << 2;
				break;
			case 4:
			case 18:
				ground += 1024 - (oldY & 1023) << 2;
				break;
			case 5:
			case 19:
				ground += 1024 - (oldX & 1023) << 2;
				break;
			default:
				break;
			}
		}

		int heightAbove = oldZ - ground;
		state[21] = isqrt(state[18] * state[18] + state[19] * state[19]);
		// Below speed 20 with vertical speed under 5, the ball is stopped outright.
		if (state[21] < 20 && state[20] * state[20] < 25) {
			state[21] = 0;
			state[18] = 0;
			state[19] = 0;
			state[20] = 0;
		}

		// Fast vertical motion counts as moving even when planar speed is zero.
		if (state[20] > 375 || state[20] < -375) {
			state[21] |= 1;
		}

		int accelX = 0;
		int accelY = 0;
		if (state[21] > 0) {
			int friction;
			// Friction is 10 on type 21, 1 on type 20 and 4 elsewhere. It opposes the direction of
			// travel and is capped so it can stop the velocity but never reverse it.
			if (tileType == 21) {
				friction = 10;
			} else if (tileType == 20) {
				friction = 1;
			} else {
				friction = 4;
			}

			if ((accelX = -((state[18] << 10) / state[21]) * friction >> 10) > 0 && accelX > -state[18] || accelX < 0 && accelX < -state[18]) {
				accelX = -state[18];
			}

			if ((accelY = -((state[19] << 10) / state[21]) * friction >> 10) > 0 && accelY > -state[19] || accelY < 0 && accelY < -state[19]) {
				accelY = -state[19];
			}
		}

		// Within 256 units of the ground, slope types 2 to 5 pull downhill by 8 per step, and
		// types 16 to 19 hold the matching velocity component at 400 or more towards +x, +y, −y
		// and −x respectively.
		if (heightAbove < 256) {
			switch (tileType) {
			case 2:
				accelX -= 8;
				break;
			case 3:
				accelY -= 8;
				break;
			case 4:
				accelY += 8;
				break;
			case 5:
				accelX += 8;
				break;
			case 16:
				if (state[18] < 400) {
					state[18] = 400;
				}
				break;
			case 17:
				if (state[19] < 400) {
					state[19] = 400;
				}
				break;
			case 18:
				if (state[19] > -400) {
					state[19] = -400;
				}
				break;
			case 19:
				if (state[18] > -400) {
					state[18] = -400;
				}
				break;
			default:
				break;
			}
		}

		if (state[4] == 3) {
			// The impulse is power times the table value divided by 512, along the aim angle:
			// angle 0 is +x and 256 is +y. Example: power 512 at angle 0 adds 1023 to the x
			// velocity. On type 21 the ball is also lifted by 500.
			accelX += state[6] * sinTable[state[7] & 1023] >> 9;
			accelY += state[6] * sinTable[256 - state[7] & 1023] >> 9;
			state[21] |= 1;
			if (tileType == 21) {
				state[17] += 500;
			}
		}

		state[18] += accelX;
		state[19] += accelY;
		state[15] = oldX + (state[18] >> 2);
		state[16] = oldY + (state[19] >> 2);
		state[17] = oldZ + (state[20] >> 2);
		int newTileX = state[15] >> 10;
		int newTileY = state[16] >> 10;
		int floor = 0;
		int floorType = 0;
		if (newTileX >= 0 && newTileY >= 0 && newTileX < state[10] && newTileY < state[11]) {
			// Walls: bounce back along each axis whose next tile is too high.
			int sideHeight = map[tileY][newTileX] & 255;
			// A neighbour more than 5 height units above the ball is a wall. x is tested on the
			// old row, then y on the updated column. A blocked axis reverts its position and
			// reverses its velocity at three quarters.
			int limit = (state[17] >> 10) + 5;
			if (sideHeight > limit) {
				state[18] = -state[18] * 3 >> 2;
				state[15] = oldX;
				newTileX = oldX >> 10;
				bumped = true;
				++bumpCount;
			}

			if ((floor = map[newTileY][newTileX] & 255) > limit) {
				state[19] = -state[19] * 3 >> 2;
				state[16] = oldY;
				newTileY = oldY >> 10;
				bumped = true;
				++bumpCount;
			}
		}

		if (newTileX >= 0 && newTileY >= 0 && newTileX < state[10] && newTileY < state[11]) {
			short tile;
			floor = ((tile = map[newTileY][newTileX]) & 255) << 10;
			switch (floorType = tile >> 8 & 255) {
			case 2:
			case 16:
				floor += (state[15] & 1023) << 2;
				state[21] |= 1;
				break;
			case 3:
			case 17:
				floor += (state[16] & 1023) << 2;
				state[21] |= 1;
				break;
			case 4:
			case 18:
				floor += 1023 - (state[16] & 1023) << 2;
				state[21] |= 1;
				break;
			case 5:
			case 19:
				floor += 1023 - (state[15] & 1023) << 2;
				state[21] |= 1;
				break;
			default:
				break;
			}
		}

		int depth;
		// More than 256 above the floor, gravity subtracts 500 per step. Within 256, the ball is
		// pulled down by half the gap. At or below the floor, contact is handled by floor type.
		if ((depth = state[17] - floor) > 256) {
			state[20] -= 500;
			state[21] |= 1;
		} else if (depth > 0) {
			state[20] -= depth >> 1;
		} else {
			switch (floorType) {
			case 1:
			case 8:
			case 9:
			case 10:
			case 11:
			case 20:
			case 22:
				// Flat and diagonal types bounce the ball at half its downward speed and snap it
				// to the floor.
				if (state[20] < 0) {
					state[20] = -state[20] >> 1;
				}

				state[17] = floor;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 16:
			case 17:
			case 18:
			case 19:
				// A ball less than 3096 below a slope surface is pushed up by four times its
				// depth; deeper ones get a fixed 12384 upward kick. Both snap z to the surface.
				if (depth > -3096) {
					state[20] -= depth << 2;
					state[17] = floor;
					break;
				}

				state[20] += 12384;
				state[17] = floor;
				break;
			case 6:
			case 21:
				// Types 6 and 21 stop vertical motion and snap the ball to the floor.
				state[20] = 0;
				state[17] = floor;
				break;
			default:
				if (state[4] != 15) {
					setMode(15);
					if (!restoring) {
						scene.saveEffectPosition();
					}
				}

				return;
			}
		}

		boolean hit = false;
		// Barrier checks run only while moving and within 8192 units of the ground both before and
		// after the move. Entities are skipped during the preview.
		if (state[21] > 0 && heightAbove < 8192 && depth < 8192) {
			hit = collideBarriers(oldX, oldY);
		}

		if (!restoring) {
			hit = hit || updateEntities();
		}

		if (hit) {
			bumped = true;
			++bumpCount;
		}
	}

	/**
	 * Puts the ball on the reset point at ground height, with a small downward velocity and speed
	 * 1, so the next step treats it as moving.
	 */
	private static void resetPosition() {
		state[15] = state[12];
		state[16] = state[13];
		state[17] = heightAt(state[15], state[16]);
		state[18] = 0;
		state[19] = 0;
		state[20] = -100;
		state[21] = 1;
	}

	/**
	 * Returns 7 for anything off the map, on row or column 0, or before tileMap exists.
	 */
	public static final int tileTypeAt(int x, int y) {
		int type = 7;
		if (x > 0 && x < state[10] && y > 0 && y < state[11] && tileMap != null) {
			type = tileMap[y][x] >> 8 & 255;
		}

		return type;
	}

	/**
	 * Height in world units at a world point, using the same 4 height units per slope tile as
	 * buildTileMap. Off the map, and on row or column 0, the height is 0. Example: a type 2 tile
	 * of height 10 at x fraction 512 gives 10240 + 2048 = 12288.
	 */
	public static final int heightAt(int x, int y) {
		int tileX = x >> 10;
		int tileY = y >> 10;
		int height = 0;
		if (tileX > 0 && tileX < state[10] && tileY > 0 && tileY < state[11]) {
			if ((x & 1023) == 0 && (y & 1023) == 0) {
				// On a tile corner: take the highest edge of the four touching tiles.
				short tile;
				int type = (tile = tileMap[tileY][tileX]) >> 8 & 255;
				int here = tile & 255;
				// Each tile adds 4 when its high edge touches this corner.
				if (type == 5 || type == 4 || type == 19 || type == 18) {
					here += 4;
				}

				type = (tile = tileMap[tileY - 1][tileX]) >> 8 & 255;
				int above = tile & 255;
				if (type == 5 || type == 3 || type == 19 || type == 17) {
					above += 4;
				}

				type = (tile = tileMap[tileY][tileX - 1]) >> 8 & 255;
				int left = tile & 255;
				if (type == 4 || type == 2 || type == 18 || type == 16) {
					left += 4;
				}

				type = (tile = tileMap[tileY - 1][tileX - 1]) >> 8 & 255;
				int aboveLeft = tile & 255;
				if (type == 2 || type == 3 || type == 16 || type == 17) {
					aboveLeft += 4;
				}

				if (here < above) {
					here = above;
				}

				if (here < left) {
					here = left;
				}

				if (here < aboveLeft) {
					here = aboveLeft;
				}

				height = here << 10;
			} else {
				short tile;
				int type = (tile = tileMap[tileY][tileX]) >> 8 & 255;
				height = (tile & 255) << 10;
				if (type != 0) {
					int slope = 0;
					switch (type) {
					case 2:
					case 16:
						slope = x & 1023;
						break;
					case 3:
					case 17:
						slope = y & 1023;
						break;
					case 4:
					case 18:
						slope = 1023 - (y & 1023);
						break;
					case 5:
					case 19:
						slope = 1023 - (x & 1023);
						break;
					default:
						break;
					}

					height += slope << 2;
				}
			}
		}

		return height;
	}

	// Open-addressing slot lookup for the image cache; the cache is dropped when probing runs long.
	private static int hashSlot(int key) {
		int probes = -1;
		int mixed = key * -1644122275 + key;
		int spread = mixed ^ mixed >> 16;
		// Mixes the key and keeps bits 15 to 22 as an index into the 256 slots.
		int slot = spread * -1644122275 - 1644122275 >> 15 & 255;

		while (imageCache[slot] != null && imageKeys[slot] != key) {
			slot = slot + 1 & 255;
			// After 128 probes the table is replaced with empty arrays, so the next probe finds a
			// free slot, and every cached image is dropped.
			if (++probes > 128) {
				imageCache = new Object[256];
				imageKeys = new int[256];
			}
		}

		// The key is written even for a new slot, claiming it for the caller.
		imageKeys[slot] = key;
		return slot;
	}

	/**
	 * Returns the cached image for id and variant, loading it on first use; id −1 gives null. The
	 * variant only changes the cache key, id + (variant + 1) × 1001, so id 5 with variant 0 uses
	 * key 1006.
	 */
	public static Image loadImage(int id, int variant) {
		if (id == -1) {
			return null;
		}

		if (imageCache == null) {
			imageCache = new Object[256];
			imageKeys = new int[256];
		}

		int slot = hashSlot(id + (variant + 1) * 1001);
		if (imageCache[slot] == null) {
			byte[] data;
			// Data whose bytes 1 to 3 are not the letters of the PNG signature is treated as raw
			// indexed pixels.
			if ((data = Assets.loadData(id))[1] != 80 || data[2] != 78 || data[3] != 71) {
				// Raw indexed pixels with width and height in the last four bytes; wrapped into a PNG.
				int width = (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255;
				int height = (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255;
				byte[] paletteData;
				// The palette data stores three bytes per colour, blue first, then green, then
				// red; they are packed with red in the top byte for encodePng.
				if (palette == null && (paletteData = Assets.loadData(65552)) != null) {
					palette = new int[1][paletteData.length / 3];
					for (int i = 0; i < paletteData.length; i += 3) {
						int blue = paletteData[i] & 255;
						int green = paletteData[i + 1] & 255;
						int red = paletteData[i + 2] & 255;
						palette[0][i / 3] = blue << 8 | green << 16 | red << 24;
					}
				}

				data = encodePng(palette[0], data, width, height);
			}

			imageCache[slot] = Image.createImage(data, 0, data.length);
		}

		return (Image) imageCache[slot];
	}

	/**
	 * Builds both lookup tables. sqrtTable comes from a bitwise square root: entry i is
	 * floor(√(256·i)), so entry 100 is 160. sinTable comes from a rotation recurrence whose step
	 * of 201/32768 is about one 1024th of a turn.
	 */
	private static void initTables() {
		sqrtTable = new short[256];

		for (int i = 0; i < 256; ++i) {
			int target = i << 8;
			int root = 0;

			for (int bit = 256; bit != 0; bit >>= 1) {
				root ^= bit;
				if (root * root > target) {
					root ^= bit;
				}
			}

			sqrtTable[i] = (short) root;
		}

		sinTable = new short[1024];
		int sine = 0;
		int cosine = 32768;

		// The recurrence walks a quarter turn and mirrors each value into the other quadrants; the
		// four axis entries are then set exactly.
		for (int step = 1; step <= 256; ++step) {
			sine += 201 * cosine >> 15;
			cosine -= 201 * sine >> 15;
			short value;
			if ((value = (short) (sine >> 5)) > 1023) {
				value = 1023;
			}

			sinTable[256 - step] = value;
			sinTable[767 + step] = value;
			sinTable[255 + step] = (short) -value;
			if (value > 1023) {
				value = 1023;
			}

			sinTable[256 - step] = value;
			sinTable[767 + step] = value;
			sinTable[255 + step] = (short) -value;
			sinTable[768 - step] = (short) -value;
		}

		sinTable[0] = 1023;
		sinTable[256] = 0;
		sinTable[512] = -1023;
		sinTable[768] = 0;
	}

	// Integer square root: table estimate refined by Newton steps for larger inputs.
	private static int isqrt(int value) {
		// Negative input returns 1.
		if (value < 0) {
			return 1;
		}

		if (sqrtTable == null) {
			initTables();
		}

		short[] table = sqrtTable;
		if (value >= 65536) {
			if (value >= 16777216) {
				int guess;
				if (value >= 268435456) {
					if (value >= 1073741824) {
						guess = table[value >> 24] << 8;
					} else {
						guess = table[value >> 22] << 7;
					}
				} else if (value >= 67108864) {
					guess = table[value >> 20] << 6;
				} else {
					guess = table[value >> 18] << 5;
				}

				// Large values take a table guess scaled to the input's range, then two Newton
				// steps, then a one-down correction when the square overshoots.
				int first = guess + 1 + value / guess >> 1;
				int second = first + 1 + value / first >> 1;
				if (second * second > value) {
					--second;
				}

				return second;
			}

			int guess;
			if (value >= 1048576) {
				if (value >= 4194304) {
					guess = table[value >> 16] << 4;
				} else {
					guess = table[value >> 14] << 3;
				}
			} else if (value >= 262144) {
				guess = table[value >> 12] << 2;
			} else {
				guess = table[value >> 10] << 1;
			}

			int root;
			if ((root = guess + 1 + value / guess >> 1) * root > value) {
				--root;
			}

			return root;
		}

		if (value >= 256) {
			int root;
			if (value >= 4096) {
				if (value >= 16384) {
					root = table[value >> 8] + 1;
				} else {
					root = (table[value >> 6] >> 1) + 1;
				}
			} else if (value >= 1024) {
				root = (table[value >> 4] >> 2) + 1;
			} else {
				// Example: 1000 uses entry 250 (252), shifted to 31 and plus 1 to 32; 32² = 1024
				// exceeds 1000, so the result is 31.
				root = (table[value >> 2] >> 3) + 1;
			}

			if (root * root > value) {
				--root;
			}

			return root;
		}

		// Below 256, the table entry divided by 16 is the floor root: 100 gives 160 >> 4 = 10.
		return table[value] >> 4;
	}

	// Angle (0..1023) of a direction, found by binary search in the 1024-step table.
	private static final int atan2Angle(int dx, int dy) {
		// The search finds the largest angle in 0 to 511 whose table value is still at least the
		// direction's cosine, and dy < 0 mirrors it into the lower half. Example: (0, 5) has
		// cosine 0 and gives 256.
		int cosine = (dx << 10) / (isqrt(dx * dx + dy * dy) | 1);
		int angle = 0;

		for (int bit = 256; bit != 0; bit >>= 1) {
			angle ^= bit;
			if (sinTable[angle] < cosine) {
				angle ^= bit;
			}
		}

		if (dy < 0) {
			angle = -angle;
		}

		return angle & 1023;
	}

	/**
	 * Rasterises tileRegions into tileMap after filling every tile with type 7 and height 0, the
	 * off-map type from tileTypeAt. Corners are sorted, the right and bottom edges are exclusive,
	 * and row and column 0 are never written. Slope types add 4 height units per tile from their
	 * low edge: a type 2 region starting at x 3 with base 10 gives 10, 14, 18. Heights wrap at 8
	 * bits. Always returns true.
	 */
	private static boolean buildTileMap() {
		state[26] = screenWidth * 38 >> 1;
		state[27] = screenHeight * 56 >> 1;
		int width = state[10];
		int height;
		tileMap = new short[height = state[11]][width];
		int defaultType = tileTypeAt(-1, -1);

		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				tileMap[y][x] = (short) (defaultType << 8);
			}
		}

		// The render size is raised to at least the clip size.
		if (state[27] < state[3]) {
			state[27] = state[3];
		}

		if (state[26] < state[2]) {
			state[26] = state[2];
		}

		int count = tileRegions.length;

		for (int i = 0; i < count; ++i) {
			byte[] region;
			byte left = (region = tileRegions[i])[1];
			byte top = region[2];
			byte right = region[3];
			byte bottom = region[4];
			byte baseHeight = region[5];
			byte type = region[0];
			if (left > right) {
				byte swap = left;
				left = right;
				right = swap;
			}

			if (top > bottom) {
				byte swap = top;
				top = bottom;
				bottom = swap;
			}

			for (int y = top; y < bottom; ++y) {
				for (int x = left; x < right; ++x) {
					int slope = 0;
					if (x > 0 && x < state[10] && y > 0 && y < state[11]) {
						byte tileType = type;
						switch (type) {
						case 2:
						case 16:
							slope = x - left << 2;
							break;
						case 3:
						case 17:
							slope = y - top << 2;
							break;
						case 4:
						case 18:
							slope = bottom - y - 1 << 2;
							break;
						case 5:
						case 19:
							slope = right - x - 1 << 2;
							break;
						case 8: {
							// Diagonal halves: tiles on one side become flat, the other side is left untouched.
							int dx = x - left;
							int dy = y - top;
							if (dx - dy < 0) {
								tileType = 1;
								break;
							}
							if (dx - dy == 0) {
								break;
							}
							continue;
						}
						case 9: {
							int dx = x - left;
							int dy = y - top;
							if (dx - dy > 0) {
								tileType = 1;
								break;
							}
							if (dx - dy == 0) {
								break;
							}
							continue;
						}
						case 10: {
							int dx = x - left;
							int dy = y - top;
							// Types 10 and 11 split along the anti-diagonal, measured against the
							// region width.
							int diagonal = right - left - 1;
							if (dx + dy > diagonal) {
								tileType = 1;
								break;
							}
							if (dx + dy == diagonal) {
								break;
							}
							continue;
						}
						case 11: {
							int dx = x - left;
							int dy = y - top;
							int diagonal = right - left - 1;
							if (dx + dy < diagonal) {
								tileType = 1;
								break;
							}
							if (dx + dy == diagonal) {
								break;
							}
							continue;
						}
						default:
							break;
						}

						tileMap[y][x] = (short) (slope + baseHeight & 255 | tileType << 8);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Points for the entity at index by its current type: a hole pays bonusPoints by strokes,
	 * types 6 and 110 pay 50, types 46 and 114 pay 5, and others pay 0.
	 */
	private static int scoreFor(int index) {
		int points = 0;
		switch (entities[index][0]) {
		case 1:
			if (state[23] > 0 && state[23] <= bonusPoints.length) {
				points = bonusPoints[state[23] - 1];
			}
			break;
		case 6:
		case 110:
			points = 50;
			break;
		case 42:
			points = 0;
			break;
		case 46:
		case 114:
			points = 5;
			break;
		case 48:
			points = 0;
			break;
		default:
			break;
		}

		return points;
	}

	// Builds an 8-bit indexed PNG (IHDR, PLTE, one-entry tRNS, stored IDAT, IEND) from raw pixels.
	private static byte[] encodePng(int[] colors, byte[] pixels, int width, int height) {
		// Size: the fixed chunk overhead, plus 3 bytes per colour, plus one filter byte per row on
		// top of the pixels.
		byte[] png = new byte[41 + 3 * colors.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4 + 12];
		int pos = 0;
		png[pos++] = -119;
		png[pos++] = 80;
		png[pos++] = 78;
		png[pos++] = 71;
		png[pos++] = 13;
		png[pos++] = 10;
		png[pos++] = 26;
		png[pos++] = 10;
		// Skipped bytes stay zero and form the high bytes of the big-endian chunk lengths; IHDR's
		// length of 13 needs only its low byte.
		pos += 3;
		png[pos++] = 13;
		png[pos++] = 73;
		png[pos++] = 72;
		png[pos++] = 68;
		png[pos++] = 82;
		pos += 2;
		png[pos++] = (byte) (width >> 8);
		png[pos++] = (byte) width;
		pos += 2;
		png[pos++] = (byte) (height >> 8);
		png[pos++] = (byte) height;
		// Bit depth 8 and colour type 3 (palette); the compression, filter and interlace bytes
		// stay 0.
		png[pos++] = 8;
		png[pos++] = 3;
		pos += 3;
		// Each chunk CRC covers its type and data: 17 bytes from offset 12 for IHDR.
		int headerCrc = crc32(png, 12, 17);
		png[pos++] = (byte) (headerCrc >> 24);
		png[pos++] = (byte) (headerCrc >> 16);
		png[pos++] = (byte) (headerCrc >> 8);
		png[pos++] = (byte) headerCrc;
		int paletteLength = colors.length * 3;
		pos += 2;
		png[pos++] = (byte) (paletteLength >> 8);
		png[pos++] = (byte) paletteLength;
		png[pos++] = 80;
		png[pos++] = 76;
		png[pos++] = 84;
		png[pos++] = 69;

		for (int i = 0; i < colors.length; ++i) {
			png[pos++] = (byte) (colors[i] >> 24);
			png[pos++] = (byte) (colors[i] >> 16);
			png[pos++] = (byte) (colors[i] >> 8);
		}

		int paletteCrc = crc32(png, pos - paletteLength - 4, paletteLength + 4);
		png[pos++] = (byte) (paletteCrc >>> 24);
		png[pos++] = (byte) (paletteCrc >>> 16);
		png[pos++] = (byte) (paletteCrc >>> 8);
		png[pos++] = (byte) paletteCrc;
		pos += 3;
		// tRNS with a single entry of 0 makes palette index 0 fully transparent.
		png[pos++] = 1;
		png[pos++] = 116;
		png[pos++] = 82;
		png[pos++] = 78;
		png[pos++] = 83;
		png[pos++] = 0;
		int transparencyCrc = crc32(png, pos - 5, 5);
		png[pos++] = (byte) (transparencyCrc >>> 24);
		png[pos++] = (byte) (transparencyCrc >>> 16);
		png[pos++] = (byte) (transparencyCrc >>> 8);
		png[pos++] = (byte) transparencyCrc;
		int rawLength;
		// IDAT holds a zlib stream with one stored deflate block: two header bytes, the block
		// header, LEN and NLEN (little-endian, NLEN its ones' complement), the rows, and the
		// Adler-32. One stored block carries at most 65535 bytes, so height × (width + 1) must
		// stay within that.
		int dataLength = (rawLength = width * height + height) + 7 + 4;
		++pos;
		png[pos++] = (byte) (dataLength >> 16);
		png[pos++] = (byte) (dataLength >> 8);
		png[pos++] = (byte) dataLength;
		png[pos++] = 73;
		png[pos++] = 68;
		png[pos++] = 65;
		png[pos++] = 84;
		// Bytes 120 and 1 form the zlib header; the next byte sets the final-block bit with a
		// stored block type.
		png[pos++] = 120;
		png[pos++] = 1;
		png[pos++] = 1;
		png[pos++] = (byte) rawLength;
		png[pos++] = (byte) (rawLength >> 8);
		int inverted = rawLength ^ 0xffff;
		png[pos++] = (byte) inverted;
		png[pos++] = (byte) (inverted >> 8);
		int source = 0;

		for (int row = 0; row < height; ++row) {
			// Each row starts with filter byte 0, meaning no filtering.
			png[pos++] = 0;

			for (int column = 0; column < width; ++column) {
				png[pos++] = pixels[source++];
			}
		}

		int checksum = adler32(png, pos - rawLength, rawLength);
		png[pos++] = (byte) (checksum >>> 24);
		png[pos++] = (byte) (checksum >>> 16);
		png[pos++] = (byte) (checksum >>> 8);
		png[pos++] = (byte) checksum;
		int dataCrc = crc32(png, pos - dataLength - 4, dataLength + 4);
		png[pos++] = (byte) (dataCrc >>> 24);
		png[pos++] = (byte) (dataCrc >>> 16);
		png[pos++] = (byte) (dataCrc >>> 8);
		png[pos++] = (byte) dataCrc;
		pos += 4;
		png[pos++] = 73;
		png[pos++] = 69;
		png[pos++] = 78;
		png[pos++] = 68;
		// IEND has no data, so its CRC is a fixed value.
		png[pos++] = -82;
		png[pos++] = 66;
		png[pos++] = 96;
		png[pos] = -126;
		return png;
	}

	/**
	 * Adler-32 as used by zlib: two sums modulo 65521, with B in the high half. Example: the
	 * single byte 1 gives A = 2 and B = 2, so the result is 131074.
	 */
	private static int adler32(byte[] data, int offset, int length) {
		int sumA = 1;
		int sumB = 0;
		int end = length + offset;

		for (int i = offset; i < end; ++i) {
			sumA = (sumA + (data[i] & 255)) % 65521;
			sumB = (sumB + sumA) % 65521;
		}

		return (sumB << 16) + sumA;
	}

	/**
	 * Standard reflected CRC-32 as PNG uses it, with the table built on first call. The register
	 * starts at all ones and the result is inverted.
	 */
	private static int crc32(byte[] data, int offset, int length) {
		if (crcTable == null) {
			crcTable = new int[256];

			for (int i = 0; i < 256; ++i) {
				int value = i;

				for (int bit = 0; bit < 8; ++bit) {
					if ((value & 1) != 0) {
						value = -306674912 ^ value >>> 1;
					} else {
						value >>>= 1;
					}

					crcTable[i] = value;
				}
			}
		}

		int crc = -1;
		int end = length + offset;

		for (int i = offset; i < end; ++i) {
			crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}
}
