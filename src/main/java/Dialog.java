/*
 * Shows a row of link pages, one per link in config entry 5 or in the app properties that override
 * it. Left and right keys cycle between the pages, and two one-item menus act as fallbacks:
 * exitMenu for a "nolink" page and backMenu when a link cannot be opened. init must run first to
 * build the menus; after that, update is called each frame and returns the state, while paint and
 * keyPressed go to whichever menu selected names. All state is static and shared: focus names the
 * menu to show next, selected the one shown now, and an update that finishes drops the menus and
 * clears the soft keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog implements Runnable {

	private static MenuList currentMenu;
	private static MenuList[] menus;
	private static String currentUrl;
	private static int selected;
	/**
	 * focus is a page index when 0 or more, -1 for backMenu and -2 for exitMenu; selected takes
	 * its value once update switches to that menu.
	 */
	private static int focus;
	/**
	 * The page to return to when exitMenu is dismissed.
	 */
	private static int lastFocus;
	private static int linkKey;
	private static String[] links;
	private static MenuList backMenu;
	private static MenuList exitMenu;
	private static Image arrowLeft;
	private static Image arrowRight;
	private static int linkCount;
	/**
	 * Sum of the update deltas, which drives the arrow bounce in paint.
	 */
	public static int tick;

	// returns 0 while running, 1 when a link was opened, 2 when closed
	public static int update(int delta) {
		GameCore.deliverKeys();
		int result = 0;
		tick += delta;
		// No pages at all, e.g. when every link is "none", closes at once.
		if (links.length == 0) {
			return 2;
		} else {
			MenuList next = null;
			if (focus >= 0) {
				next = menus[focus];
			} else if (focus == -1) {
				next = backMenu;
			} else if (focus == -2) {
				next = exitMenu;
			}
			// A change of focus takes one call: this call swaps in and refreshes the new menu, and
			// its actions are read from the next call on.
			if (currentMenu != null && currentMenu == next) {
				int[] action = currentMenu.update(delta);
				if (action != null) {
					// On exitMenu any action goes back to the page that was left; on backMenu it
					// closes.
					if (selected < 0) {
						if (selected == -2) {
							focus = lastFocus;
						} else {
							result = 2;
						}
					} else if (action[1] == linkKey) {
						currentUrl = links[selected];
						if (currentUrl.equals("nolink")) {
							lastFocus = selected;
							focus = -2;
						} else {
							boolean ok = GameCore.openLink(currentUrl);
							if (ok) {
								result = 1;
							} else {
								focus = -1;
							}
						}
					} else {
						// Any other action, such as the back key, closes.
						result = 2;
					}
				}
			} else {
				selected = focus;
				currentMenu = next;
				currentMenu.refresh();
			}
		}
		// Finishing resets focus and drops the menus and arrows; links stay until the next init.
		if (result != 0) {
			selected = 0;
			focus = 0;
			Assets.resetSoftKeys();
			currentMenu = null;
			menus = null;
			backMenu = null;
			exitMenu = null;
			arrowLeft = null;
			arrowRight = null;
		}
		return result;
	}

	public static void paint(Graphics graphics) {
		if (selected < 0) {
			if (selected == -1) {
				backMenu.paint(graphics, 0, 0);
			}
			if (selected == -2) {
				exitMenu.paint(graphics, 0, 0);
			}
		} else if (currentMenu != null) {
			int xOffset = 0;
			if (linkCount > 1) {
				xOffset = arrowLeft.getWidth() + 5;
			}
			currentMenu.paint(graphics, xOffset, 0);
			if (selected > -1 && linkCount > 1) {
				// The shift cycles from 0 to 4 px, one step per 120 ticks, and moves both arrows
				// outward; at tick 360 it is 3, which draws the left arrow at x 2.
				int arrowShift = (tick / 120) % 5;
				graphics.drawImage(arrowLeft, 5 - arrowShift,
						Assets.getScreenHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
				graphics.drawImage(arrowRight, Assets.getScreenWidth() - 5
						+ arrowShift, Assets.getScreenHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}

	public static void keyPressed(int code, int type) {
		if (currentMenu != null) {
			if (menus != null) {
				int action = 0;
				if (type == 0) {
					action = Assets.mapKey(code);
				}
				// Left and right wrap around the pages only while a page is shown, so left from
				// page 0 of 3 goes to page 2; the new page appears on the next update, and the key
				// still reaches the menu.
				if (selected >= 0) {
					if (action == 52) {
						focus--;
						if (focus < 0) {
							focus = menus.length - 1;
						}
					} else if (action == 54) {
						focus++;
						if (focus > menus.length - 1) {
							focus = 0;
						}
					}
				}
			}
			currentMenu.handleKey(code, type);
		}
	}

	public final void run() {
		// Opens the current link; on failure, focus -1 makes the next update show backMenu.
		boolean ok = GameCore.openLink(currentUrl);
		if (!ok) {
			focus = -1;
		}
	}

	// links are separated by "!.!"; app properties may override each one
	private static String[] loadLinks() {
		String raw = Assets.getConfig(5);
		if (raw == null) {
			// one entry, dropped by setupMenus like a "none" link
			return new String[] { null };
		}
		int count = 0;
		int pos = 0;
		// Counts the segments: "a!.!none" holds 2, and a trailing separator adds none.
		while (pos < raw.length()) {
			count++;
			int sep = raw.indexOf("!.!", pos);
			if (sep == -1) {
				break;
			}
			pos = sep + "!.!".length();
		}
		String[] result = new String[count];
		int start = 0;
		String language = Assets.getText(115);
		for (int i = 0; i < count; i++) {
			int end = raw.indexOf("!.!", start);
			if (end == -1) {
				end = raw.length();
			}
			// An empty segment becomes "nolink"; other segments get any missing aid, clk, car
			// (config 2) and lng (text 115) parameters appended.
			if (start < end) {
				String link = raw.substring(start, end);
				if ("none".equals(link)) {
					result[i] = null;
				} else if ("nolink".equals(link)) {
					result[i] = "nolink";
				} else {
					if (link.indexOf("aid=") == -1) {
						link = link + "&aid=APP_ID";
					}
					if (link.indexOf("clk=") == -1) {
						link = link + "&clk=0";
					}
					if (link.indexOf("car=") == -1) {
						link = link + "&car=" + Assets.getConfig(2);
					}
					if (link.indexOf("lng") == -1) {
						link = link + "&lng=" + language;
					}
					result[i] = link;
				}
			} else {
				result[i] = "nolink";
			}
			// A non-empty app property for index i replaces the segment after trimming, and "none"
			// or the value of config 25 turns it into null.
			String prop = Assets.getProperty("DCHOC-GMG-" + i);
			if (prop != null && !prop.equals("")) {
				prop = prop.trim();
				if (prop.equals("none") || prop.equals(Assets.getConfig(25))) {
					prop = null;
				}
				result[i] = prop;
			}
			start = end + "!.!".length();
		}
		return result;
	}

	public static void init(String[] titles, Image[] icons, String[] captions,
			Image[] backgrounds) {
		Assets.registerSoftKey(34, 167, null, 0);
		// Command 34 is the link key and 5 the back key on every page; titles and captions give
		// each page's header and body by original link index.
		setupMenus(titles, captions, loadLinks(), 34, 5);
	}

	private static void setupMenus(String[] labels, String[] bodies,
			String[] urls, int nextKey, int backKey) {
		links = urls;
		linkCount = 0;
		// Only non-null links become pages, packed in order, while labels and bodies keep their
		// original index.
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null) {
				linkCount++;
			}
		}
		linkKey = nextKey;
		int reservedWidth = 0;
		// The arrows are loaded only with two or more pages, which are then laid out narrower by
		// both arrow widths plus 10 px.
		if (linkCount > 1) {
			arrowLeft = Assets.loadImage(65609);
			arrowRight = Assets.loadImage(65610);
			reservedWidth = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
		}
		links = new String[linkCount];
		menus = new MenuList[linkCount];
		int position = 0;
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] != null) {
				links[position] = urls[i];
				String caption = null;
				if (labels != null && labels[i] != null) {
					caption = labels[i];
				}
				String description = null;
				if (bodies != null && bodies[i] != null) {
					description = bodies[i];
					// Two trailing line breaks leave room below the body.
					description = description + Assets.getSuffix(2);
				}
				MenuList menu = GameCore.newMenu();
				menu.setup(1, 2, 0);
				menu.setHeader(caption, null);
				menu.setItem(0, 1, description, null, 0);
				menu.setKeyCode(nextKey, 0);
				menu.setKeyCode(backKey, 1);
				menu.layout(Assets.getScreenWidth() - reservedWidth,
						Assets.getScreenHeight());
				menus[position] = menu;
				position++;
			}
		}
		// exitMenu and backMenu share header text 26 and differ in their body text, 168 and 25;
		// each has the single key code 1.
		String backLabel = Assets.getText(26);
		exitMenu = GameCore.newMenu();
		exitMenu.setup(1, 1, 0);
		exitMenu.setHeader(backLabel, null);
		exitMenu.setItem(0, 1, Assets.getText(168), null, 0);
		exitMenu.setKeyCode(1, 0);
		exitMenu.layout(Assets.getScreenWidth(), Assets.getScreenHeight());
		backMenu = GameCore.newMenu();
		backMenu.setup(1, 1, 0);
		backMenu.setHeader(backLabel, null);
		backMenu.setItem(0, 1, Assets.getText(25), null, 0);
		backMenu.setKeyCode(1, 0);
		backMenu.layout(Assets.getScreenWidth(), Assets.getScreenHeight());
	}

}
