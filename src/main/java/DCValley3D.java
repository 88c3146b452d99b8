/*
 * Runs a golf game as one screen state machine. The integer screenId picks which menu, splash,
 * loading step, message panel or in-play view tick updates and drawScreen paints. onKeyEvent
 * queues raw key events in a 16-slot buffer and, on the play and splash screens, folds them into
 * the inputFlags bitmask. tick drains that queue into the active menu or panel and passes each
 * event array it gets back down a chain: handleActionEvent, handleEvent, handleNavEvent, then
 * handleMenuEvent, each handing unknown codes to the next. Most screen changes go through
 * setScreen, which runs the setup for the new screen's id range and updates the music. Progress
 * over five levels of nine cells lives in static arrays and is stored as one flat record, so
 * saveProgress and loadProgress must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCValley3D extends GameCore {
    public static boolean moreGamesVisited = false;
    /**
     * Index chosen in menu 6, stored by event 105. It is passed again to reloadMenus when screen
     * 131 finishes its delay.
     */
    private int pendingChoice;
    private static Profile profile;
    /**
     * When set, the end of profile screen 113 goes to screen 2 instead of main menu 3. It is
     * cleared after use.
     */
    private static boolean returnToMenu;
    public static boolean fullVersion;
    private int scoreSum;
    /**
     * Progress counter for loading screens. Screens 120, 121 and 130 count 0 to 27. The intro
     * counts 0 to 10, as returned by game.stepIntro. Either way the value -1 means finished and
     * tells tick to leave the loading screen.
     */
    private int loadStep;
    private static boolean newGame;
    public static boolean showTutorial;
    public static boolean tutorialPending;
    private int lastHintIndex;
    private String[][] hintTable;
    private boolean soundOn;
    /**
     * Set by every key event. On a loading or transition tick it swallows that frame's input and
     * skips one paint, so a key press cannot act on a screen that is still changing.
     */
    private boolean skipTransition;
    /**
     * When true, drawScreen paints only the renderer background for one frame and then clears the
     * flag. It is used right after a panel or menu rebuild.
     */
    private boolean redrawPending;
    private boolean introShown;
    /**
     * True only while reloadMenus runs. It keeps drawScreen's progress bar on screen until it
     * reaches 100.
     */
    private boolean loading;
    /**
     * Screen ids fall into ranges: 0 to 21 index menus, 22 to 40 are splash and in-play screens
     * set up by onScreenEnter, and 108 to 133 are setup and loading screens handled by
     * onScreenSetup.
     */
    public static int screenId;
    /**
     * Screen that was showing when enterGameScreen opened pause menu 0. Event 102 resumes it.
     */
    private static int prevScreen;
    /**
     * For each menu id 0 to 21, the screen that opened it when setScreen was called with remember
     * true. The back events 5 and 7 and the codes 195 and 201 read it.
     */
    private int[] returnScreens = new int[22];
    /**
     * Screen that event 191 restores after the unlock message shown on screen 115.
     */
    private static int savedScreen;
    /**
     * Screen that loading screens 121 and 130 switch to once loadStep reaches -1.
     */
    private static int loadReturnScreen;
    /**
     * Screen entered when intro screen 123 finishes. Screen 28 sets it to 33.
     */
    private static int pendingScreen;
    private boolean cheatMode = false;
    /**
     * Each key press shifts its key code's low four bits in here. After the 28-bit mask, the last
     * seven presses are compared on screen 36.
     */
    private int keyCodeBuffer;
    /**
     * Shared slots: 0 holds the music id now playing (-1 for none), 1 the game clock for fixed
     * steps, 2 the level that picks the music, and 4 the screen to open after profile screen 113
     * (-1 for none).
     */
    public static int[] stateSlots = new int[5];
    public static boolean levelComplete;
    /**
     * True for a level once its last cell was reached. checkLevelClear clears it again after using
     * it to raise stageIndex.
     */
    public static boolean[] levelCleared = new boolean[5];
    /**
     * Best score per level and cell. Zero means not yet played; screen 40 keeps the lower non-zero
     * value.
     */
    public static int[][] levelScores = new int[5][9];
    /**
     * Sum of one level's nine cell scores, rebuilt on screen 40.
     */
    public static int[] levelTotals = new int[5];
    /**
     * Stars per level, set by checkLevelClear and summed into levelScoreSum.
     */
    public static int[] levelStars = new int[5];
    /**
     * Sum of a level's nine pars, computed when the level is picked (event 111). checkLevelClear
     * compares it with levelTotals.
     */
    public static int[] levelMaxTotals = new int[5];
    /**
     * Bitmask of held keys built by onKeyEvent and passed to game.update on screen 36. setScreen
     * clears it, so a held key does not carry over to a new screen.
     */
    private static int inputFlags;
    private static int inputFlagsCopy;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Milliseconds left on splash screens 22 and 23.
     */
    private int splashTimer;
    public static int currentMenuIndex;
    /**
     * Menus indexed by screenId, rebuilt as a whole by buildMenus.
     */
    private MenuList[] menus;
    private boolean pendingReturn;
    public static Image[] images;
    private MenuList infoPanel;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Counts down from 350 ms while the message panel grows in. The panel ignores input until it
     * reaches zero.
     */
    private int panelAnimTicks;
    private int panelHideTicks;
    private MenuList hintMenu;
    private Animator animator = null;
    /**
     * One entry per hole resource in GameData. Screen 114 zeroes both of these arrays.
     */
    private short[] stepCounts = new short[GameData.holeResources.length];
    private short[] cellStars = new short[GameData.holeResources.length];
    /**
     * Flat index, level * 9 + cell, of the furthest unlocked cell. A cell is listed as playable
     * when its index is not above progress. advanceProgress raises it by one when that frontier
     * cell is finished.
     */
    private static int progress;
    /**
     * Highest level index unlocked in level menu 13. checkLevelClear raises it when the star goal
     * is met.
     */
    public static int stageIndex;
    /**
     * Set when the last hole advanced progress. Cell menu 14 then selects the newest cell once.
     */
    private boolean justCompleted;
    /**
     * Set by checkLevelClear when a new stage is unlocked. It changes the text on screen 40 and
     * where event 122 leads.
     */
    public static boolean allCleared;
    /**
     * Flat index of the cell being played, capped at 44 (level 4, cell 8). It is saved, and on
     * load it yields cellIndex and savedCellIndex.
     */
    private int maxCell;
    /**
     * Play mode: 4 is the level-and-cell course, 1 takes turns between players, and 5 only adds a
     * message on screen 33.
     */
    private int gameMode;
    private int playerIndex;
    /**
     * Golfer chosen for each player slot, 1 or 2, passed to game.beginLevel.
     */
    private int[] golfers = new int[3];
    /**
     * Score of the last hole for each player slot, and the running sums over the round.
     */
    private int[] roundScores = new int[3];
    private int[] roundTotals = new int[3];
    /**
     * Last selected cell in menu 14 for each level, restored when the menu is rebuilt.
     */
    private int[] savedCellIndex = new int[5];
    private int cellIndex;
    private static int playerSlot;
    public static int currentLevel;
    private static int currentCell;
    /**
     * Player whose roundTotals is higher (1 or 2) in mode 1, with the value held at cell 0. Screen
     * 37 starts hintTimer when they differ.
     */
    private int roundLeader = 1;
    private int savedLeader = 1;
    private static GameWorld game;
    /**
     * Milliseconds summed from tick deltas. It drives the fixed-step clock on screen 36 and the
     * golfer preview.
     */
    private int ticks;
    /**
     * When set, the next updateMusic call leaves the music alone, so the track survives the menu
     * rebuild after dialog screen 111.
     */
    private boolean keepMusic = false;
    /**
     * Queue of raw key events, 16 deep, filled by onKeyEvent and drained by processEvents on the
     * next tick.
     */
    private int[] eventCodes = new int[16];
    private int[] eventFlags = new int[16];
    private int eventCount;
    /**
     * Text ids of the five level names, indexed by level.
     */
    public final int[] levelNameIds = new int[]{
        64, 65, 66, 67, 68
    };
    /**
     * Text ids of the nine cell names, indexed by cell.
     */
    public final int[] cellNameIds = new int[]{
        69, 70, 71, 72, 73, 74, 75, 76, 77
    };
    private Image[] helpImages;
    private String[] menuLabels;
    private String[] levelLabels;
    private int hintTimer;
    /**
     * Track ids: 0 for menus, 1 to 4 for levels, 12 for the sound played when sound is turned on.
     * -1 marks no track.
     */
    private int[] musicIds;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font altFont = Font.getFont(0, 0, 8);
    public static FontCache fontCacheA;
    public static FontCache fontCacheB;
    public static FontCache fontCacheC;
    public static FontCache fontCacheD;
    /**
     * While negative, screen 131 waits one tick per step before rebuilding menus.
     */
    private int reloadDelay = 0;
    /**
     * Value of the progress bar: 0 draws no bar, 1 to 100 draws a bar for one frame (longer while
     * loading).
     */
    public static int loadPercent;
    /**
     * Set while the message panel is growing over the play screen 33.
     */
    public static boolean panelOverGame = false;
    public static boolean needReloadAssets = false;
    public static boolean needCleanup = false;
    public static boolean needSave = false;
    /**
     * Total play time, carried through the progress record.
     */
    private static long totalPlayTime;
    /**
     * Message waiting to become a panel on the next tick. messageDuration is used as the event
     * code of the panel's confirm item: 119, for example, later leads to play screen 36.
     */
    public String pendingMessage;
    public int messageDuration;
    /**
     * While false, tick calls GameCore.repeatHeldKeys each frame.
     */
    public boolean canHandleInput;
    /**
     * Set when play is resumed (state 0) or the pause soft key is pressed. The next tick
     * re-evaluates music and, on an in-play screen, opens pause menu 0.
     */
    public boolean needsRefresh;
    /**
     * Golfer picked on the last new game, 1 or 2, kept in the settings record.
     */
    public static int golfer = 1;
    public static int powerBarY;
    private static Image[] iconImages;
    /**
     * Sum of levelStars over all five levels. levelDelta is the last par total minus score total
     * from checkLevelClear.
     */
    public static int levelScoreSum = 0;
    public static int levelDelta = 0;

    public static boolean isNewGame() {
        return newGame;
    }

    /**
     * 0 is bumped to 1 because loadPercent 0 means no progress bar. Values above 100 are clamped,
     * since they are used as a percentage.
     */
    public static boolean setLoadPercent(int percent) {
        if (percent == 0) {
            percent = 1;
        }

        if (percent > 100) {
            percent = 100;
        }

        loadPercent = percent;
        Assets.refreshAll();
        return true;
    }

    /**
     * Adds up all 45 cell scores into scoreSum and returns the sum. In cheat mode it returns -1
     * and leaves scoreSum unchanged.
     */
    private int computeLevelTotal() {
        if (cheatMode) {
            return -1;
        } else {
            int total = 0;

            for (int level = 0; level < 5; ++level) {
                for (int cell = 0; cell < 9; ++cell) {
                    total += levelScores[level][cell];
                }
            }

            scoreSum = total;
            return scoreSum;
        }
    }

    /**
     * Opens pause menu 0 over the current screen. It records that screen in prevScreen for event
     * 102 and sets the sound option item to match soundOn. It assigns screenId directly, so menu
     * 0's labels are not refreshed by setScreen.
     */
    private void enterGameScreen() {
        canHandleInput = false;
        inputFlags = 0;
        prevScreen = screenId;
        currentMenuIndex = 0;
        menus[currentMenuIndex].refresh();
        menus[currentMenuIndex].setSelected(0);
        screenId = 0;
        if (soundOn) {
            menus[0].setItemState(2, 1);
        } else {
            menus[0].setItemState(2, 0);
        }

        updateMusic();
    }

    /**
     * Goes to main menu 3, unless profile.trigger(5) asks for profile screen 113. In that case
     * stateSlots[4] = 3 sends the profile screen on to the main menu when it ends.
     */
    private void goToMainMenu() {
        int target = 3;
        if (profile != null && profile.trigger(5)) {
            stateSlots[4] = 3;
            target = 113;
        }

        this.setScreen(target, false);
    }

    /**
     * Saves progress first, so a score from screen 40 is stored before leaving. In mode 4 every
     * cell except the last (level 4, cell 8) leads to summary screen 37; the last cell and other
     * modes go to main menu 3.
     */
    private void goToLevelSelect() {
        this.saveProgress();
        int target;
        if (gameMode == 4 && (currentLevel != 4 || currentCell != 8)) {
            target = 37;
        } else {
            target = 3;
        }

        this.setScreen(target, false);
    }

    private void loadSettings() {
        byte[] data;
        if ((data = Assets.loadBytes("DCGSet")) != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                new DataInputStream(stream);
            } catch (Exception e) {
                ;
            }
        }

        // The settings record holds moreGamesVisited, newGame and golfer in that order, matching
        // saveSettings. Each group of reads sits in its own try block, so a failed read leaves the
        // remaining fields at their earlier values.
        SaveRecord record = Assets.loadRecord("DCGchar");

        try {
            moreGamesVisited = record.readBoolean();
        } catch (Exception e) {
            ;
        }

        if (record != null) {
            try {
                newGame = record.readBoolean();
                golfer = record.readInt();
            } catch (Exception e) {
                ;
            }
        }

        Assets.getConfig(7);
    }

    /**
     * Writes the settings record in the order loadSettings reads it: moreGamesVisited, newGame,
     * golfer.
     */
    private static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new DataOutputStream(stream);
        SaveRecord record;
        (record = SaveRecord.create()).writeBoolean(moreGamesVisited);
        record.writeBoolean(newGame);
        record.writeInt(golfer);
        Assets.saveRecord("DCGchar", record, 1);
        Assets.saveBytes("DCGSet", stream.toByteArray(), 1);
    }

    /**
     * Reads the progress record in exactly the order saveProgress writes it. Any exception stops
     * reading: fields read so far keep their new values and the rest keep their old ones. A
     * missing record changes nothing.
     */
    private void loadProgress() {
        try {
            byte[] data;
            if ((data = Assets.loadBytes("DCGGmS")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream input;
                progress = (input = new DataInputStream(stream)).readInt();
                showTutorial = input.readBoolean();

                for (int level = 0; level < 5; ++level) {
                    for (int cell = 0; cell < 9; ++cell) {
                        levelScores[level][cell] = input.readInt();
                    }
                }

                for (int level = 0; level < 5; ++level) {
                    levelStars[level] = input.readInt();
                }

                maxCell = input.readInt();
                totalPlayTime = input.readLong();
                stageIndex = input.readInt();
                allCleared = input.readBoolean();

                for (int level = 0; level < 5; ++level) {
                    levelCleared[level] = input.readBoolean();
                }

                // Rebuilds the menu positions from maxCell. maxCell 22, for example, gives
                // cellIndex 2 and savedCellIndex[2] = 4, so level 2 and its cell 4 are
                // highlighted. The cap of 44 keeps cellIndex within 0 to 4.
                cellIndex = maxCell / 9;
                savedCellIndex[cellIndex] = maxCell % 9;
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Skipped in cheat mode, so progress unlocked that way is never stored. Record layout:
     * progress, showTutorial, 45 cell scores in level-major order, 5 star counts, maxCell, play
     * time as a long, stageIndex, allCleared, then 5 levelCleared flags.
     */
    private void saveProgress() {
        if (!cheatMode) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream output;
                (output = new DataOutputStream(stream)).writeInt(progress);
                output.writeBoolean(showTutorial);

                for (int level = 0; level < 5; ++level) {
                    for (int cell = 0; cell < 9; ++cell) {
                        output.writeInt(levelScores[level][cell]);
                    }
                }

                for (int level = 0; level < 5; ++level) {
                    output.writeInt(levelStars[level]);
                }

                output.writeInt(maxCell);
                output.writeLong(totalPlayTime);
                output.writeInt(stageIndex);
                output.writeBoolean(allCleared);

                for (int level = 0; level < 5; ++level) {
                    output.writeBoolean(levelCleared[level]);
                }

                // The bytes are taken before the streams close. DataOutputStream writes straight
                // through to the byte stream, so nothing is left buffered.
                byte[] data = stream.toByteArray();
                output.close();
                stream.close();
                Assets.saveBytes("DCGGmS", data);
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Only queues the message. tick turns it into a panel at the start of the next frame and skips
     * one paint.
     */
    public final void showMessage(String message, int duration) {
        this.pendingMessage = message;
        this.messageDuration = duration;
    }

    /**
     * Lays out a bottom-anchored panel that is 90% of the screen wide and half the screen high.
     * Its height is at least four small-font rows plus 6 and never reaches into the softkey bar.
     * Width 240 gives margin 12 and panel width 216; font height 12 gives a minimum height of (12
     * + 4) * 4 + 6 = 70.
     */
    private void buildMessagePanel(String text, int code) {
        if (text == null) {
            text = "null";
        }

        int width = Assets.getScreenWidth();
        int height = Assets.getScreenHeight();
        int margin = width * 5 / 100;
        int minHeight = (smallFont.getHeight() + 4 << 2) + 6;

        panelWidth = width - margin * 2;
        panelHeight = height >> 1;
        if (panelHeight < minHeight) {
            panelHeight = minHeight;
        }

        // round the panel height up to whole option rows
        if (MenuList.optionList != null) {
            // With height 150 and row height 16, for example: 150 + 16 - 150 % 16 = 150 + 16 - 6 =
            // 160.
            panelHeight += MenuList.optionList[0].getArrowHeight() - panelHeight % MenuList.optionList[0].getArrowHeight();
        }

        if (panelHeight > height - Assets.getSoftkeyHeight()) {
            panelHeight = height - Assets.getSoftkeyHeight();
        }

        panelX = margin;
        // The panel sits directly above the softkey bar: y = screen height - panel height -
        // softkey height.
        panelY = height - panelHeight - Assets.getSoftkeyHeight();
        this.infoPanel = new MenuList();
        this.infoPanel.setup(2, 1, 3);
        this.infoPanel.setItem(0, 1, text, null, -1);
        this.infoPanel.setColors(16777215, 16777215);
        this.infoPanel.textColor = 0;
        this.infoPanel.layout(panelWidth, panelHeight);
        this.infoPanel.setKeyCode(1, 0);
        this.infoPanel.refresh();
        // Binds the caller's event code to the confirm item. Confirming the panel later sends that
        // code through handleActionEvent.
        this.infoPanel.setItemCode(1, code);
        // Starts the 350 ms grow animation drawn by drawPanel. tick counts it down before the
        // panel takes input.
        panelAnimTicks = 350;
        panelHideTicks = 2000;
    }

    /**
     * Advances only when the finished cell is the frontier, meaning its flat index equals
     * progress, and no stage unlock is pending. Replaying an earlier cell sets justCompleted
     * false. On level 1, cell 8, maxCell goes from 17 to 18 = 9 * 2, so level 1 is marked cleared.
     */
    private void advanceProgress() {
        int cell;
        if ((cell = currentLevel * 9 + currentCell) == progress && !allCleared) {
            ++progress;
            if (maxCell < 44) {
                ++maxCell;
            }

            // The last cell of level 4 is checked on its own because maxCell is capped at 44 and
            // never reaches 9 * 5.
            if (maxCell == 9 * (currentLevel + 1) || currentLevel == 4 && currentCell == 8) {
                levelComplete = true;
                levelCleared[currentLevel] = levelComplete;
            }

            justCompleted = true;
        } else {
            justCompleted = false;
        }
    }

    /**
     * Builds a full-screen menu that shows only a header text. A code of 0 or more is bound as the
     * event of key slot 1; a negative code sets -1 for both slots and binds no event.
     */
    private void buildHintPanel(String text, int code) {
        this.hintMenu = new MenuList();
        this.hintMenu.setup(1, 0, 1);
        this.hintMenu.setHeader(text, null);
        this.hintMenu.layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.hintMenu.setKeyCode(-1, 1);
        if (code >= 0) {
            this.hintMenu.setKeyCode(1, 0);
            this.hintMenu.setItemCode(1, code);
        } else {
            this.hintMenu.setKeyCode(-1, 0);
        }

        this.hintMenu.refresh();
    }

    /**
     * Updates the changing parts of a menu screen after setScreen: the sound option, which levels
     * and cells are unlocked with their scores, and the player number. Other menu ids need nothing
     * here.
     */
    private void updateScreenLabels() {
        switch (screenId) {
            case 4:
                // Case 4 falls through into the shared case below, which sets canHandleInput false
                // for menus 0, 3, 4 and 122.
                menus[4].setItemState(3, soundOn ? 1 : 0);
                menus[4].relayout();
                menus[4].setSelected(0);
            case 0:
            case 3:
            case 122:
                this.canHandleInput = false;
                break;
            case 11:
                return;
            case 13:
                for (int level = 0; level < 5; ++level) {
                    Image[] icons = new Image[]{
                            images[121 + level], images[121 + level], images[15]
                    };
                    // Levels up to stageIndex are unlocked and selectable. Higher ones show the
                    // star goal needed and get flag 1.
                    if (stageIndex >= level) {
                        menus[13].setItem(level, 0, Assets.getText(this.levelNameIds[level]), icons, 111);
                        menus[13].setItemFlag(level, 0);
                        // After a stage unlock the newest level gets the highlight; otherwise the
                        // level last left (cellIndex) keeps it.
                        if (allCleared) {
                            menus[13].setSelected(level);
                        } else {
                            menus[13].setSelected(cellIndex);
                        }
                    } else {
                        menus[13].setItem(level, 0,
                                (new StringBuffer()).append(Assets.getText(this.levelNameIds[level])).append("    ").append(GameData.starGoals[level]).append(" ").append(Assets.getText(160)).toString(),
                                icons, 111);
                        menus[13].setItemFlag(level, 1);
                    }
                }

                menus[13].relayout();
                // Cleared here so the jump to the new level happens on one visit only.
                allCleared = false;
                return;
            case 14:
                for (int cell = 0; cell < 9; ++cell) {
                    int cellNumber = currentLevel * 9 + cell;
                    Image[] icons = new Image[]{
                            images[3], images[3], images[45]
                    };
                    // Cells up to progress show best score over par, for example "3/4". Cells
                    // beyond it show just the name and get flag 1.
                    if (progress >= cellNumber) {
                        menus[14].setItem(cell, 0,
                                (new StringBuffer()).append(Assets.getText(this.cellNameIds[cell])).append("    ").append(levelScores[currentLevel][cell]).append("/").append(GameData.pars[currentLevel][cell]).toString(),
                                icons, 112);
                        menus[14].setItemFlag(cell, 0);
                        // After a frontier cell is finished the highlight moves to the newest
                        // listed cell; otherwise the per-level saved position is used.
                        if (justCompleted) {
                            menus[14].setSelected(cell);
                        } else {
                            menus[14].setSelected(savedCellIndex[currentLevel]);
                        }
                    } else {
                        menus[14].setItem(cell, 0, Assets.getText(this.cellNameIds[cell]), icons, 112);
                        menus[14].setItemFlag(cell, 1);
                    }
                }

                menus[14].relayout();
                justCompleted = false;
                return;
            case 15: {
                // Fills the player number, playerIndex + 1, into the golfer menu header.
                String header = Assets.format(Assets.getText(63), new String[]{
                        (new StringBuffer()).append("").append(playerIndex + 1).toString()
                });
                menus[15].setHeader(header, null);
                menus[15].relayout();
                return;
            }
            default:
                break;
        }

    }

    /**
     * Sets up the splash and in-play screens 22 to 40 when setScreen enters them. Several cases
     * chain straight on to another screen or queue a message whose confirm code picks the next
     * screen.
     */
    private void onScreenEnter() {
        switch (screenId) {
            case 22:
                this.splashTimer = 3000;
                inputFlags = 0;
                Assets.resetSoftKeys();
                return;
            case 23:
                this.splashTimer = 5000;
                inputFlags = 0;
                Assets.resetSoftKeys();
                return;
            // Starts the chosen hole. It loads the hole, resets per-hole scores, picks the level's
            // music and goes to intro loading screen 123, which leads on to 33 through
            // pendingScreen.
            case 28: {
                this.canHandleInput = true;
                int cell = currentLevel * 9 + currentCell;
                Assets.resetSoftKeys();
                // The top bit of the hole's resource id selects mirroring. The remaining 31 bits go to
                // beginLevel as the resource id.
                game.mirrored = (GameData.holeResources[cell] & 0x80000000) != 0;
                game.beginLevel(cell, golfers[playerSlot], 0, GameData.holeResources[cell] & 0x7fffffff, 0);
                // Must not be zero, or drawScreen would draw no bar while the hole loads.
                loadPercent = 1;
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                GameWorld.state[30] = 0;
                stateSlots[2] = currentLevel;
                pendingScreen = 33;
                this.setScreen(123, false);
                return;
            }
            case 32:
                return;
            case 33:
                if (this.gameMode == 5) {
                    this.showMessage(Assets.getText(86), 119);
                }

                if (this.gameMode == 4) {
                    int cell = currentLevel * 9 + currentCell;
                    // The tutorial runs only on level 0, cell 0, when that cell is still the
                    // frontier. First visit: message 90 with code 170 re-enters screen 33. By then
                    // showTutorial is false, so message 53 with code 119 leads to play screen 36
                    // and tutorialPending is cleared.
                    if (currentCell == 0 && cell == progress && currentLevel == 0 && tutorialPending) {
                        if (showTutorial) {
                            this.showMessage(Assets.getText(90), 170);
                            showTutorial = false;
                        } else if (!showTutorial) {
                            this.showMessage(Assets.getText(53), 119);
                            tutorialPending = false;
                        }
                    } else {
                        // Without a tutorial, mode 4 goes straight to play screen 36.
                        this.setScreen(36, false);
                    }
                }

                if (this.gameMode == 1) {
                    String[] args = new String[]{
                            (new StringBuffer()).append("").append(playerSlot + 1).toString()
                    };
                    this.showMessage(Assets.format(Assets.getText(104), args), 119);
                    return;
                }
                break;
            case 34: {
                // A score of 1 gets its own message. Otherwise text 99 is filled with
                // GameWorld.state[23] and state[30]. Both use code 121, which leads to score
                // screen 40.
                if (GameWorld.state[23] == 1) {
                    this.showMessage(Assets.getText(98), 121);
                    return;
                }
                String[] args = new String[]{
                        (new StringBuffer()).append("").append(GameWorld.state[23]).toString(),
                        (new StringBuffer()).append("").append(GameWorld.state[30]).toString()
                };
                this.showMessage(Assets.format(Assets.getText(99), args), 121);
                return;
            }
            case 35:
                return;
            case 36:
                // Screen 36 is the live play view. With camera state -4 it also shows soft key 14,
                // which processEvents and onKeyEvent use to leave that camera state.
                GameWorld.state[9] = 9;
                Assets.resetSoftKeys();
                Assets.showSoftKey(9, 3);
                if (Session.cameraState == -4) {
                    Assets.showSoftKey(14, 1);
                    return;
                }
                break;
            case 37:
                // When the leader changed since cell 0, hintTimer starts a 1500 ms countdown on
                // the summary screen.
                if (roundLeader != savedLeader) {
                    hintTimer = 1500;
                }

                // The summary panel's confirm sends 122, which handleMenuEvent turns into the next
                // level or cell menu.
                this.buildHintPanel(gameMode == 1 ? Assets.getText(102) : Assets.getText(101), 122);
                break;
            case 40: {
                String message = null;
                int best;
                // keep the lower, non-zero score
                if ((best = levelScores[currentLevel][currentCell]) < GameWorld.state[23] && best != 0) {
                    levelScores[currentLevel][currentCell] = best;
                } else {
                    levelScores[currentLevel][currentCell] = GameWorld.state[23];
                }

                // The level total is rebuilt from all nine cells after the new score is stored.
                levelTotals[currentLevel] = 0;
                for (int cell = 0; cell < 9; ++cell) {
                    levelTotals[currentLevel] += levelScores[currentLevel][cell];
                }

                // Set to 1 if any cell of the level still has no score. The stars are only worked
                // out once every cell is scored and the level was cleared.
                int hasEmpty = 0;

                for (int cell = 0; cell < 9; ++cell) {
                    if (levelScores[currentLevel][cell] == 0) {
                        hasEmpty = 1;
                        break;
                    }

                    hasEmpty = 0;
                }

                if (levelCleared[currentLevel] && hasEmpty == 0) {
                    checkLevelClear();
                }

                // A stage unlock shows the star sum with text 89 after the last level and text 158
                // otherwise. If the star sum is below the next goal when the level's last cell is
                // reached, text 159 is shown instead. Either message uses code 125, which later
                // calls goToLevelSelect.
                if (this.gameMode == 4 && allCleared) {
                    String[] args = new String[]{
                            (new StringBuffer()).append("").append(levelScoreSum).toString()
                    };
                    String summary = Assets.format(Assets.getText(161), args);
                    if (currentLevel == 4) {
                        message = (new StringBuffer()).append(summary).append(Assets.getText(89)).toString();
                    } else {
                        message = (new StringBuffer()).append(summary).append(Assets.getText(158)).toString();
                    }
                } else if (levelScoreSum < GameData.starGoals[currentLevel + 1] && maxCell == 9 * (currentLevel + 1)) {
                    String[] args = new String[]{
                            (new StringBuffer()).append("").append(levelScoreSum).toString()
                    };
                    String summary = Assets.format(Assets.getText(161), args);
                    message = (new StringBuffer()).append(summary).append(Assets.getText(159)).toString();
                }

                if (message != null) {
                    this.showMessage(message, 125);
                    return;
                }

                this.goToLevelSelect();
                return;
            }
            default:
                break;
        }

    }

    /**
     * Sets up screens 108 to 133. It covers resetting all progress (114), resetting loading
     * counters, and clearing one cell before a replay (133).
     */
    private void onScreenSetup() {
        switch (screenId) {
            // Full progress reset, reached through event 187. Every score, star and unlock goes
            // back to zero and is saved at once. Message 46 then uses code 189, which sets up a
            // fresh tutorial start.
            case 114:
                roundLeader = 1;
                savedLeader = roundLeader;
                progress = 0;
                stageIndex = 0;
                justCompleted = false;
                allCleared = false;
                levelComplete = false;

                for (int level = 0; level < 5; ++level) {
                    levelStars[level] = 0;
                    levelCleared[level] = levelComplete;
                }

                for (int i = 0; i < this.stepCounts.length; ++i) {
                    this.stepCounts[i] = 0;
                }

                for (int level = 0; level < 5; ++level) {
                    for (int cell = 0; cell < 9; ++cell) {
                        levelScores[level][cell] = 0;
                    }

                    levelTotals[level] = 0;
                    levelMaxTotals[level] = 0;
                }

                for (int i = 0; i < this.cellStars.length; ++i) {
                    this.cellStars[i] = 0;
                }

                maxCell = 0;
                cellIndex = 0;
                menus[15].setSelected(0);
                levelScoreSum = 0;

                for (int i = 0; i < this.savedCellIndex.length; ++i) {
                    this.savedCellIndex[i] = 0;
                }

                this.saveProgress();
                this.buildHintPanel(Assets.getText(42), -1);
                this.showMessage(Assets.getText(46), 189);
                return;
            // The fall-through is intended: 120, 121 and 130 reset loadStep, 132 also clears
            // introShown, and all of them reset the soft keys.
            case 120:
            case 121:
            case 130:
                loadStep = 0;
            case 132:
                introShown = false;
            case 131:
                Assets.resetSoftKeys();
                break;
            case 133:
                // Clears the current cell's score and the level total before a replay. Message 153
                // uses code 214, which reloads the highlighted cell through screen 28.
                justCompleted = false;
                levelScores[currentLevel][currentCell] = 0;
                levelTotals[currentLevel] = 0;
                GameWorld.state[23] = 0;

                for (int i = 0; i < this.savedCellIndex.length; ++i) {
                    this.savedCellIndex[i] = 0;
                }

                this.buildHintPanel(Assets.getText(151), -1);
                this.showMessage(Assets.getText(153), 214);
                return;
            default:
                break;
        }

    }

    /**
     * Changes screen. Every change clears inputFlags and the event queue. With remember true a
     * menu screen records where it came from, for the back events. The setup step runs by id
     * range.
     */
    private void setScreen(int screen, boolean remember) {
        int previous = screenId;
        inputFlags = 0;
        this.eventCount = 0;
        screenId = screen;
        // Selections in the level and cell menus are saved on leaving them, so returning restores
        // the highlight.
        if (previous == 13) {
            cellIndex = menus[13].selectedIndex;
        }

        if (previous == 14 && gameMode == 4) {
            savedCellIndex[currentLevel] = menus[14].selectedIndex;
        }

        if (screenId >= 0 && screenId <= 21) {
            if (remember) {
                returnScreens[screenId] = previous;
            }

            menus[screenId].refresh();
        }

        if (screenId <= 21) {
            updateScreenLabels();
        } else if (screenId >= 22 && screenId <= 40) {
            this.onScreenEnter();
        } else if ((screenId < 41 || screenId > 107) && screenId >= 108 && screenId <= 133) {
            this.onScreenSetup();
        }

        // Runs on every screen change so the music follows the new screen.
        this.updateMusic();
    }

    /**
     * Draws the score box on summary screen 37: the cell's score over par, the level's par total
     * and its score total. The box is drawn only in mode 4, where rows is 1.
     */
    private void drawHintPanel(Graphics graphics) {
        int viewHeight = this.hintMenu.viewportHeight;
        int iconHeight = 0;
        if (this.helpImages[2] != null) {
            iconHeight = this.helpImages[2].getHeight() + 12;
        }

        int rows = 0;
        if (gameMode == 4) {
            rows = 1;
        }

        // The box is half the viewport high minus margins and vertically centred in the hint
        // menu's content area. textOffset centres one font line inside half the box height.
        int boxHalf = (viewHeight >> 1) - 6;
        int boxY = this.hintMenu.contentTop + (viewHeight >> 1) - (boxHalf + 6);
        int boxWidth = canvasWidth - 6;
        int textOffset;
        if ((textOffset = boxHalf - smallFont.getHeight() >> 1) < 0) {
            textOffset = 0;
        }

        for (int row = 0; row < 0 + rows; ++row) {
            graphics.setColor(16777215);
            graphics.fillRect(3, boxY, boxWidth, boxHalf * 2);
            if (row == 0) {
                graphics.setColor(16753284);
                graphics.drawRect(2, boxY - 1, boxWidth + 1, boxHalf * 2 + 1);
                graphics.drawRect(1, boxY - 2, boxWidth + 3, boxHalf * 2 + 3);
                graphics.setColor(0);
                graphics.drawRect(0, boxY - 3, boxWidth + 5, boxHalf * 2 + 5);
            } else {
                graphics.setColor(10944511);
                graphics.drawRect(2, boxY - 1, boxWidth + 1, boxHalf * 2 + 1);
                graphics.setColor(0);
                graphics.drawRect(1, boxY - 2, boxWidth + 3, boxHalf * 2 + 3);
            }

            graphics.setColor(0);
            graphics.setColor(0);
            graphics.drawString((new StringBuffer()).append(Assets.getText(this.cellNameIds[currentCell])).append(" :").toString(), 6, boxY + textOffset, Graphics.TOP | Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append("").append(levelScores[currentLevel][currentCell]).append(" / ").append(GameData.pars[currentLevel][currentCell]).toString(), 3 + boxWidth - 3,
                    boxY + textOffset, Graphics.TOP | Graphics.RIGHT);
            // The second and third rows are spaced an eighth and a quarter of the screen width
            // below the first.
            graphics.drawString((new StringBuffer()).append(Assets.getText(156)).append(" :").toString(), 6, boxY + textOffset + (Assets.getScreenWidth() >> 3), Graphics.TOP | Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append("").append(levelMaxTotals[currentLevel]).toString(), 3 + boxWidth - 3, boxY + textOffset + (Assets.getScreenWidth() >> 3), Graphics.TOP | Graphics.RIGHT);
            graphics.drawString((new StringBuffer()).append(Assets.getText(157)).append(" :").toString(), 6, boxY + textOffset + (Assets.getScreenWidth() >> 2), Graphics.TOP | Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append("").append(levelTotals[currentLevel]).toString(), 3 + boxWidth - 3, boxY + textOffset + (Assets.getScreenWidth() >> 2), Graphics.TOP | Graphics.RIGHT);
            boxY += boxHalf + 6 + 1;
        }

    }

    /**
     * While panelAnimTicks counts down from 350, only a frame is drawn, growing from the panel's
     * centre. At 175 ticks left it is half the panel's width and height. After that the full panel
     * is painted. Nothing is drawn while a message is still waiting to be built.
     */
    private void drawPanel(Graphics graphics) {
        if (this.pendingMessage != null) {
            return;
        }

        if (panelAnimTicks > 0) {
            int width = panelWidth * (350 - panelAnimTicks) / 350;
            int height = panelHeight * (350 - panelAnimTicks) / 350;
            int x = panelX + (panelWidth >> 1) - (width >> 1);
            int y = panelY + (panelHeight >> 1) - (height >> 1);
            if (screenId == 33) {
                panelOverGame = true;
            } else {
                panelOverGame = false;
            }

            MenuList.drawFrame(graphics, x, y, width, height, false, false);
            return;
        }

        this.infoPanel.paint(graphics, panelX, panelY);
    }

    /**
     * Counts the 2000 ms hide timer down by each tick's delta.
     */
    private void tickPanelHide(int delta) {
        if (panelHideTicks > 0) {
            panelHideTicks -= delta;
        }
    }

    private void drawGolferPreview(Graphics graphics, int golfer, boolean visible) {
        if (screenId == 15 && visible) {
            game.scene.drawGolferPreview(ticks, golfer, graphics);
        }
    }

    /**
     * Draws a bar centred on the screen, with margins of 3/16 of the width on each side. Width 240
     * gives x = 45, bar width 150, height 150 >> 5 = 4, and 75 px filled at 50%. The plain form is
     * a black outline on white; the other clears the screen and draws framed rounded rectangles.
     */
    private void drawProgressBar(Graphics graphics, int percent, boolean plain) {
        int margin;
        int x = margin = (canvasWidth >> 3) + (canvasWidth >> 4);
        int y = (canvasHeight >> 1) + (canvasHeight >> 6) + 3 + 2;
        int width;
        int height = (width = canvasWidth - (margin << 1)) >> 5;
        int filled = percent * width / 100;
        if (!plain) {
            MenuList.clearScreen(graphics);
            graphics.setColor(16777215);
            graphics.fillRoundRect(x - 3 + 1, y - 3 + 1, width + 6, height + 6, 5, 5);
            graphics.setColor(16711680);
            graphics.fillRoundRect(x, y, filled, height, 5, 5);
            graphics.setColor(2892378);
            graphics.drawRoundRect(x - 3, y - 3, width + 6 - 1, height + 6 - 1, 5, 5);
            graphics.setColor(10944511);
            graphics.drawRoundRect(x - 3 + 1, y - 3 + 1, width + 6 - 3, height + 6 - 3, 5, 5);
            graphics.setColor(8389636);
            graphics.drawRoundRect(x - 3 + 2, y - 3 + 2, width + 6 - 5, height + 6 - 5, 5, 5);
            return;
        }

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0);
        graphics.drawRoundRect(x - 2, y - 2, width + 4 - 1, height + 4 - 1, 5, 5);
        graphics.fillRoundRect(x, y, filled, height, 5, 5);
    }

    /**
     * Paints one frame. The background renderer always draws first. After it, a pending redraw
     * skip, a loading bar, an active load, intro screen 123 or a waiting message can each end the
     * frame early before the per-screen drawing runs.
     */
    public final void drawScreen(Graphics graphics) {
        Renderer renderer;
        (renderer = Assets.getRenderer()).draw(graphics);
        if (this.redrawPending) {
            this.redrawPending = false;
            return;
        }

        // The intro-prepare screen shows a nearly empty bar for the one frame before tick moves on
        // to 28.
        if (screenId == 132) {
            this.drawProgressBar(graphics, 1, false);
            return;
        }

        // Menu screen 1 uses the plain bar; every other screen uses the framed one.
        if (loadPercent > 0) {
            if (screenId == 1) {
                this.drawProgressBar(graphics, loadPercent, true);
            } else {
                this.drawProgressBar(graphics, loadPercent, false);
            }

            // Progress bars last one frame, except during a load, where they stay until 100 is
            // reached.
            if (!loading || loadPercent == 100) {
                loadPercent = 0;
            }

            return;
        }

        if (loading) {
            return;
        }

        if (screenId == 123) {
            return;
        }

        if (this.pendingMessage != null) {
            return;
        }

        switch (screenId) {
            case 22:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.drawImage(images[0], canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 23:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                MenuList.fillGradient(graphics, 0, 0, Assets.getScreenWidth(), Assets.getScreenHeight(), 44535, 44535, 4);
                graphics.drawImage(images[2], canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 32:
            case 35:
            case 38:
            case 114:
            case 133:
                this.hintMenu.paint(graphics, 0, 0);
                this.drawPanel(graphics);
                return;
            case 33:
            case 34:
            case 40:
            case 115:
                game.paint(graphics);
                this.drawPanel(graphics);
                return;
            case 36:
                game.paint(graphics);
                return;
            case 37:
                this.hintMenu.paint(graphics, 0, 0);
                this.drawHintPanel(graphics);
                return;
            case 110:
                return;
            case 111:
                if (Assets.getConfig(5) != null) {
                    MenuList.fillGradient(graphics, 0, 0, Assets.getScreenWidth(), Assets.getScreenHeight(), 92053, 6076276, 4);
                    Dialog.paint(graphics);
                    return;
                }
                break;
            case 112:
                return;
            case 113:
                profile.draw(graphics);
                break;
            case 120: {
                // 28 loading steps fill the bar, so step 14 shows 50%. -1 means done and shows
                // 100.
                int percent = loadStep * 100 / 28;
                if (loadStep == -1) {
                    percent = 100;
                }

                this.drawProgressBar(graphics, percent, true);
                return;
            }
            case 121:
            case 130: {
                int percent = loadStep * 100 / 28;
                if (loadStep == -1) {
                    percent = 100;
                }

                this.drawProgressBar(graphics, percent, false);
                return;
            }
            case 123: {
                // The intro runs steps 0 to 10, so each step is 10 percent.
                int percent = loadStep * 10;
                if (loadStep == -1) {
                    percent = 100;
                }

                this.drawProgressBar(graphics, percent, false);
                return;
            }
            default:
                if (screenId >= 0 && screenId <= 21) {
                    menus[screenId].paint(graphics, 0, 0);
                }

                if (screenId == 15) {
                    this.drawGolferPreview(graphics, menus[15].selectedIndex + 1, true);
                    return;
                }
                break;
        }
    }

    /**
     * Sends each queued key event to whatever owns input on the current screen: the message panel,
     * the hint panel, the dialog, the profile screen or the current menu. On play screen 36 only
     * two soft keys act here. The caller clears the queue afterwards.
     */
    private void processEvents() {
        for (int i = 0; i < this.eventCount; ++i) {
            int keyCode = this.eventCodes[i];
            int type = this.eventFlags[i];
            switch (screenId) {
                case 32:
                case 33:
                case 34:
                case 35:
                case 38:
                case 40:
                case 114:
                case 115:
                case 133:
                    this.infoPanel.handleKey(keyCode, type);
                    break;
                case 36:
                    // Soft key 9 on the play screen asks tick to open the pause menu next frame.
                    if (type == 3 && keyCode == 9) {
                        this.needsRefresh = true;
                    }

                    // Leaves camera state -4 and restores the play screen's normal soft key.
                    if (type == 3 && keyCode == 14 && Session.cameraState == -4) {
                        Session.cycleCameraState(-2);
                        Assets.resetSoftKeys();
                        Assets.showSoftKey(9, 3);
                    }
                    break;
                case 37:
                    this.hintMenu.handleKey(keyCode, type);
                    break;
                case 110:
                case 112:
                    break;
                case 111:
                    if (Assets.getConfig(5) != null) {
                        Dialog.keyPressed(keyCode, type);
                    }
                    break;
                case 113:
                    profile.handleKey(keyCode, type);
                    break;
                default:
                    if (screenId >= 0 && screenId <= 21) {
                        menus[screenId].handleKey(keyCode, type);
                    }
                    break;
            }

            // In cheat mode, pressing key code 35 sets GameWorld.state[30] to 1000 and switches
            // GameWorld to mode 9.
            if (type == 0 && keyCode == 35 && this.cheatMode && game != null) {
                GameWorld.state[30] = 1000;
                GameWorld.setMode(9);
            }
        }

    }

    /**
     * Sound and vibration share one switch: mode 3 for on, 0 for off. Music is re-evaluated at
     * once.
     */
    private void setSound(boolean enabled) {
        this.soundOn = enabled;
        if (enabled) {
            Assets.setVibrateMode(3);
            Assets.setSoundMode(3);
        } else {
            Assets.setVibrateMode(0);
            Assets.setSoundMode(0);
        }

        this.updateMusic();
    }

    /**
     * Handles item codes from menus and panels. Codes not listed here go on to handleNavEvent.
     */
    private void handleEvent(int[] event) {
        switch (event[1]) {
            case 104:
                // Rebuilds the menus for the entry chosen in menu 1 and saves settings. The
                // profile screen may then be shown before sound prompt menu 2.
                this.reloadMenus(menus[1].selectedIndex);
                saveSettings();
                if (profile.trigger(2)) {
                    this.setScreen(113, false);
                    returnToMenu = true;
                    return;
                }

                this.setScreen(2, false);
                return;
            case 105:
                // Rebuilds for the choice in menu 6. pendingReturn makes the next tick go back to
                // menu 4.
                pendingChoice = menus[6].selectedIndex;
                this.reloadMenus(pendingChoice);
                saveSettings();
                this.pendingReturn = true;
                this.redrawPending = true;
                return;
            case 180:
                // Sound option item 3 in menu 4: a non-zero state turns sound on and plays the
                // confirm sound once.
                if (menus[4].getItemState(3) != 0) {
                    this.setSound(true);
                    Assets.playSound(65616, 1);
                    return;
                }

                this.setSound(false);
                return;
            case 181:
                // Sound prompt menu 2: 181 turns sound on, 182 turns it off if menu 4's option is
                // on. Both continue to the first splash.
                this.setSound(true);
                this.setScreen(22, false);
                saveSettings();
                return;
            case 182:
                if (menus[4].getItemState(3) != 0) {
                    this.setSound(false);
                }

                this.setScreen(22, false);
                saveSettings();
                return;
            case 187:
                this.setScreen(114, false);
                return;
            case 189:
                // Follows the reset message. The next game starts as new with the tutorial on, and
                // the player lands in menu 4.
                newGame = false;
                showTutorial = true;
                tutorialPending = true;
                saveSettings();
                this.setScreen(4, false);
                return;
            case 198:
                this.setScreen(18, true);
                return;
            case 213:
                this.setScreen(133, false);
                return;
            case 214:
                // Replays the highlighted cell after screen 133 cleared its score.
                currentCell = menus[14].selectedIndex;
                maxCell = currentLevel * 9 + currentCell;
                this.setScreen(28, false);
                return;
            case 215:
                this.setScreen(19, true);
                return;
            default:
                this.handleNavEvent(event);
                return;
        }
    }

    /**
     * Handles navigation and game-flow codes. Codes not listed go on to handleMenuEvent.
     */
    private void handleNavEvent(int[] event) {
        switch (event[1]) {
            // Resume from the pause menu. For play screen 36, screenId is assigned directly
            // instead of through setScreen, so onScreenEnter's reset of GameWorld.state[9] does
            // not run and the soft keys are set up here instead.
            case 102: {
                profile.trigger(7);
                this.canHandleInput = true;
                Assets.resetSoftKeys();
                switch (prevScreen) {
                    case 36:
                        Assets.showSoftKey(9, 0);
                        if (Session.cameraState == -4) {
                            Assets.showSoftKey(14, 1);
                        }

                        screenId = prevScreen;
                        if (GameWorld.state[4] == 1) {
                            GameWorld.state[4] = 0;
                        }
                        break;
                    default:
                        this.setScreen(prevScreen, false);
                        break;
                }

                this.updateMusic();
                return;
            }
            case 103: {
                this.goToMainMenu();
                return;
            }
            case 111: {
                // A level was picked. Its par total is summed here for checkLevelClear and the
                // summary screen.
                gameMode = 4;
                currentLevel = menus[13].selectedIndex;
                levelMaxTotals[currentLevel] = 0;

                for (int cell = 0; cell < 9; ++cell) {
                    levelMaxTotals[currentLevel] += GameData.pars[currentLevel][cell];
                }

                this.setScreen(14, true);
                return;
            }
            case 112: {
                currentCell = menus[14].selectedIndex;
                // Loading the hole also makes this cell the current maxCell.
                maxCell = currentLevel * 9 + currentCell;
                this.setScreen(28, false);
                return;
            }
            case 113: {
                playerIndex = 0;
                gameMode = 1;
                this.setScreen(15, true);
                return;
            }
            case 114: {
                // Golfer chosen at the start of a new game. The tutorial is armed, play starts at
                // level 0, cell 0, and the golfer is kept in settings.
                showTutorial = true;
                tutorialPending = true;
                playerIndex = 1;
                currentLevel = 0;
                currentCell = 0;
                playerSlot = 0;
                // playerIndex was just set to 1, so this writes slot 0. The golfer is the menu
                // index plus 1, giving 1 or 2.
                golfers[playerIndex - 1] = menus[15].selectedIndex + 1;
                golfer = menus[15].selectedIndex + 1;
                newGame = true;
                saveSettings();
                this.setScreen(13, true);
                return;
            }
            case 117: {
                this.goToMainMenu();
                return;
            }
            case 118: {
                this.setScreen(28, false);
                return;
            }
            case 119: {
                this.setScreen(36, false);
                return;
            }
            case 120: {
                this.setScreen(132, false);
                return;
            }
            case 121: {
                this.setScreen(40, false);
                return;
            }
            case 123: {
                this.goToMainMenu();
                return;
            }
            case 125: {
                this.goToLevelSelect();
                return;
            }
            case 170: {
                this.setScreen(33, false);
                return;
            }
            case 197: {
                this.setScreen(15, true);
                return;
            }
            case 199: {
                // Starts a fresh round in mode 4: per-player scores and totals are zeroed and the
                // first golfer slot is active.
                this.roundScores[0] = 0;
                this.roundScores[1] = 0;
                this.roundScores[2] = 0;
                roundTotals[0] = 0;
                roundTotals[1] = 0;
                roundTotals[2] = 0;
                playerIndex = 0;
                currentCell = 0;
                playerSlot = 0;
                gameMode = 4;
                this.setScreen(15, true);
                return;
            }
            default: {
                this.handleMenuEvent(event);
                return;
            }
        }
    }

    /**
     * Handles the remaining codes. An unknown code from 0 to 21 opens that menu and remembers the
     * way back; any other unknown code does nothing.
     */
    private void handleMenuEvent(int[] event) {
        System.out.println((new StringBuffer()).append("event :: ").append(event[1]).toString());
        switch (event[1]) {
            case 122: {
                int next = -1;
                // Only mode 4 has a next screen here. Before the level's cells are reached the
                // player returns to the cell menu. After a stage unlock, totals are cleared and
                // the level menu opens. Any other case also returns to the cell menu.
                if (gameMode == 4) {
                    if (progress < currentLevel * 9 && !levelComplete) {
                        next = 14;
                    } else if (allCleared) {
                        this.saveProgress();
                        next = 13;

                        for (int level = 0; level < 5; ++level) {
                            levelTotals[level] = 0;
                            levelMaxTotals[level] = 0;
                        }
                    } else {
                        next = 14;
                    }
                }

                if (next != -1) {
                    this.setScreen(next, false);
                    return;
                }
                break;
            }
            case 183:
                return;
            case 184:
                // The help dialog exists only when config 5 is present. Images are flushed before
                // the dialog is set up.
                if (Assets.getConfig(5) != null) {
                    Assets.flushImages();
                    showHelpDialog();
                    this.setScreen(111, true);
                    return;
                }
                break;
            case 185:
                return;
            case 191: {
                inputFlags = 0;
                // Returns from the unlock message to the screen saved in savedScreen, without
                // setScreen, and restores the pause soft key.
                screenId = savedScreen;
                Assets.resetSoftKeys();
                Assets.showSoftKey(9, 0);
                return;
            }
            case 194: {
                GameCore.getInstance().quit = true;
                return;
            }
            case 195: {
                // Back targets for the exit confirm (195) and the quit confirm (201), taken from
                // returnScreens.
                this.setScreen(returnScreens[screenId], false);
                return;
            }
            case 196: {
                if (menus[0].getItemState(2) != 0) {
                    this.setSound(true);
                    Assets.playSound(65616, 1);
                    return;
                }

                this.setSound(false);
                break;
            }
            case 200:
                this.goToMainMenu();
                return;
            case 201:
                this.setScreen(returnScreens[screenId], false);
                return;
            case 202: {
                // Starts a game. A new game goes to the level menu; otherwise the golfer menu
                // opens first. The profile screen can step in, with stateSlots[4] holding the real
                // target.
                playerIndex = 0;
                currentCell = 0;
                playerSlot = 0;
                golfers[0] = golfer;
                int next;
                if (isNewGame()) {
                    next = 13;
                } else {
                    next = 15;
                }

                if (profile.trigger(3)) {
                    stateSlots[4] = next;
                    this.setScreen(113, false);
                    return;
                }

                this.setScreen(next, true);
                return;
            }
            case 212: {
                profile.trigger(4);
                this.setScreen(113, true);
                return;
            }
            default:
                if (event[1] >= 0 && event[1] <= 21) {
                    this.setScreen(event[1], true);
                    return;
                }
                break;
        }

    }

    /**
     * Routes an event array from a menu or panel. A first element of 1 marks an item action, which
     * goes to handleEvent. Otherwise the second element is a soft key code: 5 and 7 go back, 6
     * opens exit confirm 21, and 13 opens confirm 20.
     */
    private void handleActionEvent(int[] event) {
        if (event != null) {
            if (event[0] == 1) {
                this.handleEvent(event);
                return;
            }

            switch (event[1]) {
                case 5:
                case 7: {
                    // Going back also applies the sound option when leaving menus 18 or 4, and
                    // resets the selection in menus 4, 5 and 15.
                    int target = returnScreens[screenId];
                    menus[15].setSelected(0);
                    if (screenId == 18) {
                        if (menus[4].getItemState(3) != 0) {
                            this.setSound(true);
                        } else {
                            this.setSound(false);
                        }
                    }

                    if (screenId == 4) {
                        menus[4].setSelected(0);
                        if (menus[4].getItemState(3) != 0) {
                            this.setSound(true);
                        } else {
                            this.setSound(false);
                        }
                    }

                    if (screenId == 5) {
                        menus[5].setSelected(0);
                    }

                    // On a new game, backing out toward golfer selection (15) goes to the main
                    // menu instead and drops the tutorial flag.
                    if (newGame && target == 15) {
                        target = 3;
                        showTutorial = false;
                    }

                    this.setScreen(target, false);
                    return;
                }
                case 6:
                    this.setScreen(21, true);
                    return;
                case 13:
                    this.setScreen(20, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds caches, menus and soft keys while showing a progress bar from 10 to 100. Sound is
     * muted during the rebuild and turned back on afterwards if the option was on.
     */
    private void reloadMenus(int choice) {
        int soundState;
        if ((soundState = menus[4].getItemState(3)) != 0) {
            this.setSound(false);
        }

        // The percent steps only update the bar value. drawScreen keeps the bar up while loading is
        // true.
        loading = true;
        Assets.resetSoftKeys();
        setLoadPercent(10);
        setLoadPercent(30);
        clearCaches();
        setLoadPercent(40);
        setLoadPercent(60);
        this.buildMenus();
        setLoadPercent(70);
        if (profile != null) {
            profile.flush();
        }

        setLoadPercent(80);
        registerSoftKeys();
        setLoadPercent(100);
        if (soundState != 0) {
            this.setSound(true);
        }

        loading = false;
    }

    /**
     * Runs one frame. In order: intro and loading transitions, the intro stepper, building a
     * waiting message, draining key events, the pause check, and then the current screen's own
     * update. Many branches return early so the frame does only one of these.
     */
    public final void tick(int delta) {
        if (!this.canHandleInput) {
            GameCore.repeatHeldKeys();
        }

        if (this.animator != null) {
            this.animator.update(delta);
        }

        // The first tick on 132 only sets introShown, so the screen is painted once. The second
        // tick starts the hole through screen 28.
        if (screenId == 132) {
            if (this.introShown) {
                this.setScreen(28, false);
            }

            this.introShown = true;
        }

        // Shared exit logic for loading screens and for a pending return to menu 4. It only acts
        // once loadStep reaches -1.
        if (screenId == 123 || screenId == 120 || screenId == 121 || screenId == 130 || this.pendingReturn) {
            if (this.skipTransition) {
                inputFlags = 0;
                this.eventCount = 0;
                this.skipTransition = false;
                this.redrawPending = true;
                return;
            }

            if (this.pendingReturn) {
                this.pendingReturn = false;
                this.setScreen(4, false);
                return;
            }

            if (this.loadStep == -1) {
                switch (screenId) {
                    case 120:
                        if (profile.trigger(2)) {
                            this.setScreen(113, false);
                            returnToMenu = true;
                            // Moving loadStep away from -1 stops this exit from firing again on
                            // the next tick.
                            this.loadStep = 28;
                            break;
                        }

                        this.setScreen(2, false);
                        this.loadStep = 28;
                        break;
                    case 121:
                    case 130:
                        this.setScreen(loadReturnScreen, false);
                        this.loadStep = 28;
                        break;
                    case 123:
                        this.updateMusic();
                        this.setScreen(pendingScreen, false);
                        this.loadStep = 11;
                        break;
                    default:
                        break;
                }
            }
        }

        // On in-play screens the intro is stepped each tick. Steps below 11 mean the intro still
        // runs, so the frame ends here with input cleared.
        switch (screenId) {
            case 33:
            case 34:
            case 36:
            case 40:
            case 115:
            case 123:
                this.loadStep = game.stepIntro();
                if (this.loadStep < 11) {
                    // Music stops when the intro starts its first real step.
                    if (this.loadStep == 1) {
                        Assets.stopSound();
                        stateSlots[0] = -1;
                    }

                    // The percent is always at least 1 while the intro runs (step 0 → 1, step 9
                    // → 91), because drawScreen treats 0 as "no bar".
                    loadPercent = this.loadStep * 10 + 1;
                    inputFlags = 0;
                    // Step 10 ends the intro. Setting -1 makes the next tick leave screen 123 for
                    // pendingScreen.
                    if (this.loadStep == 10) {
                        this.loadStep = -1;
                    }

                    return;
                }
                break;
            default:
                break;
        }

        // Builds the queued message as a panel and skips one paint so the half-built panel is not
        // drawn.
        if (this.pendingMessage != null) {
            this.buildMessagePanel(this.pendingMessage, this.messageDuration);
            this.pendingMessage = null;
            this.redrawPending = true;
            return;
        }

        this.ticks += delta;
        inputFlagsCopy = inputFlags;
        canvasWidth = Assets.getScreenWidth();
        canvasHeight = Assets.getScreenHeight();
        if (this.eventCount > 0) {
            this.processEvents();
            this.eventCount = 0;
        }

        // Resume and the pause soft key both end here. Any in-play screen, meaning an id above 21
        // that is not a splash, loading, reset, dialog or profile screen, opens pause menu 0.
        if (this.needsRefresh && screenId != 22 && screenId != 23) {
            this.updateMusic();
            if (screenId > 21 && screenId != 110 && screenId != 112 && screenId != 114 && screenId != 120 && screenId != 121 && screenId != 130
                    && screenId != 22 && screenId != 23 && screenId != 111 && screenId != 133 && screenId != 113) {
                profile.trigger(6);
                this.enterGameScreen();
            }

            this.needsRefresh = false;
        }

        switch (screenId) {
            case 22:
                // The splash ends when its timer runs out or when the 0x400 key bit is held. Key
                // bits are only collected on 22, 23 and 36, so this works on the splashes.
                if (this.splashTimer > 0 && (inputFlags & 0x400) == 0) {
                    this.splashTimer -= delta;
                    return;
                }

                this.setScreen(23, false);
                return;
            case 23:
                if (this.splashTimer > 0 && (inputFlags & 0x400) == 0) {
                    this.splashTimer -= delta;
                    return;
                }

                this.setScreen(3, false);
                return;
            case 32:
            case 35:
            case 38:
            case 114:
            case 133: {
                // Panel screens keep the hint menu animating. The message panel takes input only
                // after its grow animation ends.
                this.hintMenu.update(delta);
                if (panelAnimTicks > 0) {
                    panelAnimTicks -= delta;
                    return;
                }

                int[] event = this.infoPanel.update(delta);
                this.tickPanelHide(delta);
                this.handleActionEvent(event);
                return;
            }
            case 33:
            case 34:
            case 40:
            case 115: {
                // Behind the panel, the game keeps updating with no input and no time step.
                game.update(0, 0);
                if (panelAnimTicks > 0) {
                    panelAnimTicks -= delta;
                    return;
                }

                int[] event = this.infoPanel.update(delta);
                this.tickPanelHide(delta);
                this.handleActionEvent(event);
                return;
            }
            case 36:
                // The game clock may lag the frame clock by at most 140 ms, seven steps, and lead
                // it by at most 20 ms. After a long stall the game therefore catches up with at
                // most seven steps instead of running many at once.
                if (stateSlots[1] < this.ticks - 140) {
                    stateSlots[1] = this.ticks - 140;
                }

                if (stateSlots[1] > this.ticks + 20) {
                    stateSlots[1] = this.ticks + 20;
                }

                // advance the game in fixed 20 ms steps
                while (stateSlots[1] < this.ticks) {
                    stateSlots[1] += 20;
                    // A result of 11 from game.update, or the 0x1000 bit in cheat mode, ends the
                    // hole. Mode 4 stores the cell's stars and advances progress, scores are
                    // added, progress is saved, and screen 34 shows the result.
                    if (game.update(inputFlags, 20) == 11 || (inputFlags & 0x1000) != 0) {
                        inputFlags = 0;
                        if (screenId == 36) {
                            int cell = currentLevel * 9 + currentCell;
                            if (this.gameMode == 4) {
                                this.cellStars[cell] = (short) GameWorld.state[48];
                                if (this.gameMode == 4 && GameWorld.finished) {
                                    this.advanceProgress();
                                    GameWorld.finished = false;
                                }
                            }

                            this.roundScores[playerSlot] = GameWorld.state[23];
                            roundTotals[playerSlot] += this.roundScores[playerSlot];
                            if (this.gameMode == 1) {
                                // In mode 1, ties go to player 1.
                                roundLeader = roundTotals[0] >= roundTotals[1] ? 1 : 2;
                                if (currentCell == 0) {
                                    savedLeader = roundLeader;
                                }
                            }

                            this.saveProgress();
                            this.setScreen(34, false);
                            break;
                        }
                    }

                    // Bit 0x800 is cleared after each step, so its key counts as a single press
                    // rather than a held key.
                    inputFlags &= ~0x800;
                }

                // key sequence entered during play unlocks everything
                if (screenId == 36 && (keyCodeBuffer & 0xfffffff) == 102982519) {
                    this.keyCodeBuffer = 0;
                    this.cheatMode = true;
                    progress = 99;
                    stageIndex = 4;
                    savedScreen = screenId;
                    // Enters screen 115 directly, without setScreen. The unlock message uses code
                    // 191, which later restores savedScreen.
                    screenId = 115;
                    this.showMessage(Assets.getText(114), 191);
                    return;
                }
                break;
            case 37: {
                this.canHandleInput = false;
                int[] event = this.hintMenu.update(delta);
                if (hintTimer > 0) {
                    hintTimer -= delta;
                }

                this.handleActionEvent(event);
                return;
            }
            case 110:
                return;
            case 111:
                if (Assets.getConfig(5) != null) {
                    int result = Dialog.update(delta);
                    // Any time the dialog runs, a limited version records that it was visited,
                    // which changes the main menu layout.
                    if (!fullVersion) {
                        moreGamesVisited = true;
                    }

                    if (result != 0) {
                        if (result == 1) {
                            this.keepMusic = true;
                        }

                        // The dialog closed. A result of 1 keeps the current music. Settings are
                        // saved, the game reset, menus rebuilt and the main menu shown.
                        saveSettings();
                        Assets.resetGame();
                        this.buildMenus();
                        this.setScreen(3, false);
                        return;
                    }
                }
                break;
            case 112:
                return;
            case 113: {
                int result;
                // A result of 0 or 3 keeps the profile screen open. Result 4 means the full
                // version. The menus are rebuilt only when that changes, because the main menu
                // entries depend on it.
                if ((result = profile.update(delta)) != 0 && result != 3) {
                    boolean wasFullVersion = fullVersion;
                    fullVersion = result == 4;
                    if (fullVersion != wasFullVersion) {
                        this.buildMenus();
                    }

                    if (stateSlots[4] != -1) {
                        this.setScreen(stateSlots[4], false);
                        // When the profile screen leads to menu 11, that menu's back target is set
                        // to main menu 3.
                        if (stateSlots[4] == 11) {
                            returnScreens[stateSlots[4]] = 3;
                        }

                        stateSlots[4] = -1;
                    } else if (returnToMenu) {
                        this.setScreen(2, false);
                    } else {
                        this.setScreen(3, false);
                    }

                    returnToMenu = false;
                    return;
                }
                break;
            }
            case 120:
            case 121:
            case 130:
                // One asset step per tick, so the bar moves as each step finishes.
                this.loadAssetStep();
                break;
            case 131:
                if (reloadDelay < 0) {
                    ++reloadDelay;
                    return;
                }

                this.reloadMenus(pendingChoice);
                this.reloadDelay = 0;
                saveSettings();
                this.pendingReturn = true;
                this.redrawPending = true;
                return;
            default:
                if (screenId >= 0 && screenId <= 21) {
                    this.handleActionEvent(menus[screenId].update(delta));
                    // On menu 1 a label from hintTable follows the highlighted entry, and is
                    // updated only when the selection changes.
                    if (screenId == 1) {
                        int selected = menus[1].selectedIndex;
                        if (lastHintIndex != selected) {
                            lastHintIndex = selected;
                            Assets.setLabel(0, hintTable[lastHintIndex][1]);
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Records a key event. Some keys leave camera state -4 at once. Otherwise the key is mapped to
     * held-key bits on the play and splash screens, queued for the next tick, and shifted into the
     * key history on a press.
     */
    public final void onKeyEvent(int keyCode, int type) {
        this.skipTransition = true;
        int action;
        // While camera state -4 is active, a key that maps like 48 is ignored completely.
        if ((action = Assets.mapKey(keyCode)) == Assets.mapKey(48) && Session.cameraState == -4) {
            return;
        }

        if (screenId == 36 && Session.cameraState == -4 && action == Assets.mapKey(53) && keyCode != 0) {
            Session.cycleCameraState(-2);
            Assets.resetSoftKeys();
            Assets.showSoftKey(9, 3);
            return;
        }

        // Each action code maps to a fixed bit set; action 53, for example, gives 0x400, the bit
        // that skips splashes. The second switch ORs in the same bits again, so the result equals
        // the first switch's value. Action 35 gives a bit only in cheat mode.
        int bits = 0;
        switch (action) {
            case 35:
                if (this.cheatMode) {
                    bits = 4096;
                }
                break;
            case 48:
                bits = 2048;
                break;
            case 49:
                bits = 1;
                break;
            case 50:
                bits = 272;
                break;
            case 51:
                bits = 2;
                break;
            case 52:
                bits = 0x40 | 0x400000;
                break;
            case 53:
                bits = 1024;
                break;
            case 54:
                bits = 0x80 | 0x800000;
                break;
            case 55:
                bits = 4;
                break;
            case 56:
                bits = 544;
                break;
            case 57:
                bits = 8;
                break;
            default:
                break;
        }

        switch (action) {
            case 50:
                bits |= 0x10 | 0x100;
                break;
            case 52:
                bits |= 0x40 | 0x400000;
                break;
            case 53:
                bits |= 0x400;
                break;
            case 54:
                bits |= 0x80 | 0x800000;
                break;
            case 56:
                bits |= 0x20 | 0x200;
                break;
            default:
                break;
        }

        // Held-key bits are tracked only on play and splash screens. A press (type 0) sets them
        // and a release (type 1) clears them. inputFlagsCopy only gains bits here.
        if (screenId == 36 || screenId == 22 || screenId == 23) {
            switch (type) {
                case 0:
                    inputFlags |= bits;
                    inputFlagsCopy |= bits;
                    break;
                case 1:
                    inputFlags &= ~bits;
                    break;
                default:
                    break;
            }
        }

        // Events beyond 16 in one frame are dropped until tick drains the queue.
        if (this.eventCount < 16) {
            this.eventCodes[this.eventCount] = keyCode;
            this.eventFlags[this.eventCount] = type;
            ++this.eventCount;
        }

        // remember the recent key presses for the key sequence check
        if (type == 0) {
            this.keyCodeBuffer <<= 4;
            this.keyCodeBuffer |= keyCode & 0xf;
        }
    }

    /**
     * Registers soft-key slots 0 to 16. Only slot 9 has an image. It must run again after the
     * menus are rebuilt.
     */
    private static void registerSoftKeys() {
        Assets.registerSoftKey(0, 3, null, 0);
        Assets.registerSoftKey(1, 2, null, 0);
        Assets.registerSoftKey(2, 4, null, 0);
        Assets.registerSoftKey(3, 5, null, 1);
        Assets.registerSoftKey(4, 6, null, 1);
        Assets.registerSoftKey(5, 7, null, 2);
        Assets.registerSoftKey(6, 8, null, 3);
        Assets.registerSoftKey(7, 9, null, 2);
        Assets.registerSoftKey(8, 10, null, 4);
        Assets.registerSoftKey(9, 11, Assets.loadImage(65598), 2);
        Assets.registerSoftKey(10, 13, null, 0);
        Assets.registerSoftKey(11, 14, null, 2);
        Assets.registerSoftKey(12, 16, null, 0);
        Assets.registerSoftKey(13, 17, null, 2);
        Assets.registerSoftKey(14, 20, null, 0);
        Assets.registerSoftKey(15, 21, null, 0);
        Assets.registerSoftKey(16, 22, null, 0);
    }

    /**
     * Drops the four font caches and sets the menu item and title fonts again, ahead of a menu
     * rebuild.
     */
    private static void clearCaches() {
        fontCacheA = null;
        fontCacheB = null;
        fontCacheC = null;
        fontCacheD = null;
        MenuList.setItemFont(smallFont);
        MenuList.setTitleFont(altFont);
    }

    /**
     * Builds every menu from scratch with the current texts and screen size, replacing the whole
     * array. The main menu's item positions depend on fullVersion, moreGamesVisited and config 5.
     */
    private void buildMenus() {
        String[] options = new String[]{
                Assets.getText(107), Assets.getText(106)
        };
        this.menus = null;
        this.menus = new MenuList[23];
        this.menus[2] = new MenuList();
        this.menus[2].setup(1, 2, 3);
        this.menus[2].setItem(0, 1, null, null, -1);
        this.menus[2].setItem(1, 1, Assets.getText(38), null, -1);
        this.menus[2].setColors(16777215, 16777215);
        this.menus[2].textColor = 0;
        this.menus[2].isActive = false;
        this.menus[2].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[2].setKeyCode(2, 0);
        this.menus[2].setKeyCode(7, 1);
        this.menus[2].setItemCode(2, 181);
        this.menus[2].setItemCode(7, 182);
        this.menus[3] = new MenuList();
        this.menus[3].setup(0, 8, 0);
        // Slot 0 of the main menu holds the profile label in the full version, or the dialog entry
        // while it is unvisited. Once the dialog is visited, Start (code 202) takes slot 0 and the
        // dialog entry moves to slot 4.
        if (fullVersion) {
            String label;
            if ((label = profile.getLabel()) != null) {
                this.menus[3].setItem(0, 0, label, null, 212);
            }
        } else if (!fullVersion && !moreGamesVisited) {
            if (Assets.getConfig(5) != null) {
                this.menus[3].setItem(0, 0, Assets.getText(26), null, 184);
            }
        } else if (!fullVersion && moreGamesVisited && Assets.getConfig(5) != null) {
            this.menus[3].setItem(4, 0, Assets.getText(26), null, 184);
        }

        if (!moreGamesVisited) {
            this.menus[3].setItem(1, 0, Assets.getText(39), null, 202);
        } else {
            this.menus[3].setItem(0, 0, Assets.getText(39), null, 202);
        }

        this.menus[3].setItem(3, 0, Assets.getText(40), null, 4);
        if (Assets.getConfig(5) != null && fullVersion) {
            this.menus[3].setItem(4, 0, Assets.getText(26), null, 184);
        }

        this.menus[3].setItem(5, 0, Assets.getText(41), null, 5);
        this.menus[3].setItem(6, 0, Assets.getText(50), null, 10);
        if (images[43] != null) {
            this.menus[3].setHeader(null, images[43]);
        } else {
            this.menus[3].setHeader(Assets.getText(35), null);
        }

        this.menus[3].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[3].setKeyCode(0, 0);
        this.menus[3].setKeyCode(6, 1);
        this.menus[4] = new MenuList();
        this.menus[4].setup(0, 4, 0);
        this.menus[4].setItem(0, 0, Assets.getText(42), null, 198);
        // Item 3 is an on/off pair built from texts 107 and 106. Its state is read back through
        // getItemState(3) wherever sound is applied.
        this.menus[4].setItemWithOptions(3, Assets.getText(43), null, options, null, 180);
        this.menus[4].setHeader(Assets.getText(40), null);
        this.menus[4].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[4].setKeyCode(0, 0);
        this.menus[4].setKeyCode(5, 1);
        this.menus[18] = new MenuList();
        this.menus[18].setup(1, 1, 3);
        this.menus[18].setItem(0, 1, Assets.getText(45), null, -1);
        this.menus[18].setHeader(Assets.getText(42), null);
        this.menus[18].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[18].setKeyCode(1, 0);
        this.menus[18].setKeyCode(5, 1);
        this.menus[18].setItemCode(1, 187);
        this.menus[18].textColor = 0;
        this.menus[19] = new MenuList();
        this.menus[19].setup(1, 2, 3);
        this.menus[19].setItem(1, 1, Assets.getText(154), null, -1);
        this.menus[19].setHeader(Assets.getText(151), null);
        this.menus[19].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[19].setKeyCode(2, 0);
        this.menus[19].setKeyCode(7, 1);
        this.menus[19].setItemCode(2, 213);
        this.menus[19].textColor = 0;
        this.menus[9] = new MenuList();
        this.menus[9].setup(1, 4, 0);
        this.menus[9].setItem(0, 1, Assets.getText(78), null, -1);
        this.menus[9].setHeader(Assets.getText(49), null);
        this.menus[9].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[9].setKeyCode(5, 1);
        this.menus[9].textColor = 0;
        this.menus[5] = new MenuList();
        this.menus[5].setup(0, 4, 0);
        this.menus[5].setItem(0, 0, Assets.getText(47), null, 7);
        this.menus[5].setItem(1, 0, Assets.getText(48), null, 8);
        this.menus[5].setItem(2, 0, Assets.getText(49), null, 9);
        this.menus[5].setHeader(Assets.getText(41), null);
        this.menus[5].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[5].setKeyCode(0, 0);
        this.menus[5].setKeyCode(5, 1);
        this.menus[7] = new MenuList();
        this.menus[7].setup(1, 4, 0);
        this.menus[7].setItem(0, 1, Assets.getText(53), null, -1);
        this.menus[7].setHeader(Assets.getText(47), null);
        this.menus[7].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[7].setKeyCode(5, 1);
        this.menus[7].textColor = 0;
        this.menus[8] = new MenuList();
        this.menus[8].setup(1, 4, 0);
        this.menus[8].setItem(0, 1, Assets.getText(54), null, -1);
        this.menus[8].setHeader(Assets.getText(48), null);
        this.menus[8].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[8].setKeyCode(5, 1);
        this.menus[8].textColor = 0;
        this.menus[10] = new MenuList();
        this.menus[10].setup(1, 4, 0);
        if (!fullVersion) {
            this.menus[10].setItem(0, 1, Assets.getText(55), null, -1);
        } else {
            this.menus[10].setItem(0, 1, Assets.getText(56), null, -1);
        }

        this.menus[10].setItem(1, 1, null, null, 2);
        this.menus[10].setItem(2, 1, Assets.getText(57), null, -1);
        this.menus[10].setHeader(Assets.getText(50), null);
        this.menus[10].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[10].setKeyCode(5, 1);
        this.menus[10].textColor = 0;
        this.menus[11] = new MenuList();
        this.menus[11].setup(0, 3, 0);
        this.menus[11].setItem(0, 0, Assets.getText(91), null, 199);
        this.menus[11].setHeader(Assets.getText(58), null);
        this.menus[11].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[11].setKeyCode(0, 0);
        this.menus[11].setKeyCode(5, 1);
        this.menus[13] = new MenuList();
        this.menus[13].setup(0, 5, 0);
        this.menus[13].setItem(0, 0, Assets.getText(64), null, 111);
        this.menus[13].setItem(1, 0, Assets.getText(65), null, 111);
        this.menus[13].setItem(2, 0, Assets.getText(66), null, 111);
        this.menus[13].setItem(3, 0, Assets.getText(67), null, 111);
        this.menus[13].setItem(4, 0, Assets.getText(68), null, 111);
        this.menus[13].setHeader(Assets.getText(61), null);
        this.menus[13].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[13].setKeyCode(0, 0);
        this.menus[13].setKeyCode(5, 1);
        this.menus[14] = new MenuList();
        this.menus[14].setup(0, 9, 0);
        this.menus[14].setItem(0, 0, Assets.getText(69), null, 112);
        this.menus[14].setItem(1, 0, Assets.getText(70), null, 112);
        this.menus[14].setItem(2, 0, Assets.getText(71), null, 112);
        this.menus[14].setItem(3, 0, Assets.getText(72), null, 112);
        this.menus[14].setItem(4, 0, Assets.getText(73), null, 112);
        this.menus[14].setItem(5, 0, Assets.getText(74), null, 112);
        this.menus[14].setItem(6, 0, Assets.getText(75), null, 112);
        this.menus[14].setItem(7, 0, Assets.getText(76), null, 112);
        this.menus[14].setItem(8, 0, Assets.getText(77), null, 112);
        this.menus[14].setHeader(Assets.getText(62), null);
        this.menus[14].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[14].setKeyCode(0, 0);
        this.menus[14].setKeyCode(5, 1);
        this.menus[15] = new MenuList();
        this.menus[15].setup(0, 4, 0);
        this.menus[15].setItem(0, 0, Assets.getText(94), null, 114);
        this.menus[15].setItem(1, 0, Assets.getText(95), null, 114);
        this.menus[15].setHeader(Assets.getText(63), null);
        this.menus[15].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[15].setKeyCode(0, 0);
        this.menus[15].setKeyCode(5, 1);
        this.menus[21] = new MenuList();
        this.menus[21].setup(1, 1, 3);
        this.menus[21].setItem(0, 1, Assets.getText(37), null, -1);
        this.menus[21].setHeader(Assets.getText(36), null);
        this.menus[21].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[21].setKeyCode(2, 0);
        this.menus[21].setKeyCode(7, 1);
        this.menus[21].setItemCode(2, 194);
        this.menus[21].setItemCode(7, 195);
        this.menus[21].textColor = 0;
        this.menus[0] = new MenuList();
        this.menus[0].setup(0, 4, 0);
        this.menus[0].setItem(0, 0, Assets.getText(97), null, 102);
        // The pause menu has its own sound option at item 2, synced with soundOn by
        // enterGameScreen.
        this.menus[0].setItemWithOptions(2, Assets.getText(43), null, options, null, 196);
        this.menus[0].setItem(3, 0, Assets.getText(151), null, 215);
        this.menus[0].setHeader(Assets.getText(96), null);
        this.menus[0].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[0].setKeyCode(0, 0);
        this.menus[0].setKeyCode(13, 1);
        this.menus[20] = new MenuList();
        this.menus[20].setup(1, 1, 3);
        this.menus[20].setItem(0, 1, Assets.getText(12), null, -1);
        this.menus[20].setHeader("PLEASE CONFIRM", null);
        this.menus[20].layout(Assets.getScreenWidth(), Assets.getScreenHeight());
        this.menus[20].setKeyCode(2, 0);
        this.menus[20].setKeyCode(7, 1);
        this.menus[20].setItemCode(2, 200);
        this.menus[20].setItemCode(7, 201);
        this.menus[20].textColor = 0;
        this.menuLabels = new String[3];
        this.menuLabels[1] = Assets.getText(94);
        this.menuLabels[2] = Assets.getText(95);
        this.levelLabels = new String[2];

        for (int i = 0; i < 2; ++i) {
            String[] args = new String[]{
                    (new StringBuffer()).append("").append(i + 1).toString()
            };
            this.levelLabels[i] = Assets.format(Assets.getText(103), args);
        }

    }

    /**
     * Runs one of 28 loading steps per call, then advances loadStep and sets it to -1 after step
     * 27. Screen 130 skips the image, game-world and menu steps, so it reloads only shared data.
     */
    private void loadAssetStep() {
        switch (this.loadStep) {
            case 0:
                Assets.loadPalettes();
                registerSoftKeys();
                clearCaches();
                break;
            case 1:
                GameWorld.releaseTrackData();
                // The image table is created once, with 127 slots, and reused on later loads.
                if (images == null) {
                    images = new Image[127];
                }

                if (screenId != 130) {
                    images[0] = Assets.loadImage(65600);
                    images[2] = Assets.loadImage(65603);
                }
                break;
            case 2:
                if (screenId != 130) {
                }
                break;
            case 4:
                if (needReloadAssets) {
                    needReloadAssets = false;
                }

                if (screenId != 130) {
                }
                break;
            case 5:
                if (screenId != 130) {
                }
                break;
            case 6:
                if (screenId != 130) {
                }
                break;
            case 7:
                if (screenId != 130) {
                }
                break;
            case 8:
                if (screenId != 130) {
                }
                break;
            case 9:
                // The flag is consumed here, so the score total is computed at most once per
                // request.
                if (needCleanup) {
                    this.computeLevelTotal();
                    needCleanup = false;
                }

                if (screenId != 130) {
                }
                break;
            case 11:
                if (screenId != 130) {
                    images[48] = GameWorld.loadImage(65537, 0);
                    images[49] = GameWorld.loadImage(65540, 0);
                }
                break;
            case 22:
                if (needSave) {
                    this.saveProgress();
                    needSave = false;
                }
                break;
            case 24:
                if (screenId != 130) {
                    // The game world is sized to the full screen. Screens that paint or update the
                    // game rely on this step having run.
                    game = new GameWorld(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
                }
                break;
            case 25:
                this.helpImages = new Image[3];
                this.helpImages[1] = Assets.loadImage(65601);
                this.helpImages[2] = Assets.loadImage(65602);
                this.animator = new Animator(Assets.openLoader(-1, true));
                break;
            case 27:
                if (screenId != 130) {
                    // Menus are built last, after images[43] and the profile are ready, because
                    // the main menu header uses them.
                    this.buildMenus();
                }
                break;
            default:
                break;
        }

        ++this.loadStep;
        if (this.loadStep >= 28) {
            this.loadStep = -1;
        }

    }

    /**
     * Index 0 is the menu track and 1 to 4 are the level tracks picked by updateMusic. 12 is the
     * sound played when sound is turned on; the other slots are -1.
     */
    private void initMusicIds() {
        musicIds = new int[13];
        musicIds[0] = 65611;
        musicIds[1] = 65612;
        musicIds[2] = 65613;
        musicIds[3] = 65614;
        musicIds[4] = 65615;
        musicIds[5] = -1;
        musicIds[6] = -1;
        musicIds[7] = -1;
        musicIds[8] = -1;
        musicIds[9] = -1;
        musicIds[10] = -1;
        musicIds[11] = -1;
        musicIds[12] = 65616;
    }

    /**
     * Reacts to app lifecycle codes. 4 re-lays out everything for a new screen height, 2 is first
     * start-up, 0 marks a resume and asks for the pause menu, 1 clears held keys, and 5 opens the
     * profile screen.
     */
    public final void onStateChange(int state) {
        if (state == 4) {
            this.canvasHeight = Assets.getScreenHeight();
            if (this.menus != null) {
                for (int i = 0; i <= 21; ++i) {
                    if (this.menus[i] != null) {
                        this.menus[i].layout(Assets.getScreenWidth(), this.canvasHeight);
                    }
                }
            }

            if (this.hintMenu != null) {
                this.hintMenu.layout(Assets.getScreenWidth(), this.canvasHeight);
            }

            if (this.infoPanel != null) {
                this.infoPanel.layout(panelWidth, this.canvasHeight >> 1);
                this.panelY = this.canvasHeight - this.panelHeight - Assets.getSoftkeyHeight();
            }

            // On an in-play screen the layout change also steps the intro and opens the pause
            // menu. A menu screen is only refreshed.
            if (screenId > 21 && screenId != 110 && screenId != 112 && screenId != 114 && screenId != 120 && screenId != 121 && screenId != 130
                    && screenId != 22 && screenId != 23 && screenId != 133 && screenId != 111 && screenId != 113) {
                game.stepIntro();
                this.enterGameScreen();
            } else if (screenId <= 21) {
                this.menus[screenId].refresh();
            }
        }

        if (state == 2) {
            // Start-up order: settings and progress load before the profile is read. fullVersion
            // follows the profile mode (4 means full), and the first loading screen 120 starts.
            stateSlots[4] = -1;
            this.initMusicIds();
            this.loadSettings();
            this.loadProgress();
            profile = Assets.getProfile();
            fullVersion = profile.getMode() == 4;
            this.setScreen(120, false);
        }

        if (state == 0) {
            inputFlags = 0;
            this.needsRefresh = true;
        }

        if (state == 1) {
            inputFlags = 0;
            return;
        }

        if (state == 5) {
            this.setScreen(113, true);
        }

    }

    /**
     * Picks the track for the current screen: menus 3 and 5 to 16 use track 0, and play screens
     * pick a track by the level in stateSlots[2]. It starts the track only when it differs from
     * the one in stateSlots[0]. With sound off, or a refresh pending, the target is -1, which
     * stops playback.
     */
    public final void updateMusic() {
        int target = -1;
        if (this.soundOn && !this.needsRefresh) {
            switch (screenId) {
                case 3:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    target = this.musicIds[0];
                    break;
                case 28:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 40:
                    switch (stateSlots[2]) {
                        case 0:
                            target = this.musicIds[1];
                            break;
                        case 1:
                            target = this.musicIds[3];
                            break;
                        case 2:
                        case 4:
                            target = this.musicIds[4];
                            break;
                        case 3:
                            target = this.musicIds[2];
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        // The command is only re-issued when the wanted target changes. keepMusic skips
        // exactly one call, then is cleared.
        if (target != stateSlots[0] && !this.keepMusic) {
            if (target == -1) {
                Assets.stopSound();
                stateSlots[0] = -1;
            } else {
                Assets.stopSound();
                Assets.stopSound();
                Assets.playSound(target, -1);
                stateSlots[0] = target;
            }
        }

        this.keepMusic = false;
    }

    /**
     * Sets up the dialog with four titles, four texts and the shared icon images. Screen 111 then
     * drives the dialog.
     */
    private static final void showHelpDialog() {
        Dialog.init(new String[]{
                Assets.getText(28), Assets.getText(29), Assets.getText(30), Assets.getText(26)
        }, null, new String[]{
                Assets.getText(31), Assets.getText(32), Assets.getText(33), Assets.getText(24)
        }, iconImages);
    }

    /**
     * Awards the level's stars from par total minus score total, then checks whether the star sum
     * unlocks the next stage. Par 36 and score 30 give a delta of 6 and 5 stars. Score 37 gives -1
     * and 0 stars. A delta from 1 to 4 leaves the level's stars as they were.
     */
    public static void checkLevelClear() {
        levelDelta = levelMaxTotals[currentLevel] - levelTotals[currentLevel];
        if (levelDelta <= 0) {
            levelStars[currentLevel] = 0;
        } else if (levelDelta >= 5) {
            levelStars[currentLevel] = 5;
        }

        levelScoreSum = 0;

        for (int level = 0; level < 5; ++level) {
            levelScoreSum += levelStars[level];
        }

        // The goal checked is the one for the next stage, so starGoals needs an entry at
        // stageIndex + 1. stageIndex only advances once the level's cells are reached by progress.
        // levelCleared is then reset so the same level cannot raise it twice.
        if (levelScoreSum >= GameData.starGoals[stageIndex + 1] && levelCleared[currentLevel]) {
            allCleared = true;
            if (progress >= currentLevel * 9) {
                ++stageIndex;
                levelComplete = false;
                levelCleared[currentLevel] = levelComplete;
            }
        }

    }
}
