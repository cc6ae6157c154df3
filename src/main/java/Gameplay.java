/*
 * Runs one level of a side-view action game from loading to the end of the level. update() calls
 * initLevel, which reads the level resource through loadLevel and, for a saved game, the slot
 * record through loadGame. It then loops on a fixed frame time through updateState, layer ticks
 * and checkGoals until gameState becomes 4, adds every bonus into money, and saves only when
 * exitMode is 2. The static gameState ties the parts together: key handlers set input flags or
 * switch state, updateState advances play, dialog events or the menu screen, and draw picks what
 * to paint from the same value. Per-level arrays for devices, objects, item slots, enemies and
 * triggers are filled once by loadLevel, and the later methods index into them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gameplay extends Screen {

	/**
	 * Music resource name for each level, read as levelMusic[levelId - 1] in loadLevel, so its
	 * twelve entries set how many level numbers can load.
	 */
	public static final String[] levelMusic;

	/**
	 * Display names for the 18 weapon indices; the same index is used in weaponStats and
	 * unlockedWeapons, and the name is inserted into the pickup text when an item of type 6
	 * unlocks a weapon.
	 */
	public static final String[] weaponNames;

	/**
	 * Six ints per weapon. Columns 0 and 1 are the low and high bounds of the damage roll, column
	 * 3 doubled becomes player.ammo on select or load, and column 4 is the base percent for a
	 * special hit in shootNearestDevice. Weapon 0 {1,6,60,8,1,2} rolls 1..6 for a normal hit, 6
	 * plus 1..6 (7..12) for a special hit, and gives ammo 16.
	 */
	public static final int[][] weaponStats;

 	/**
 	 * Direction flags are set by onKeyPressed and cleared by onKeyReleased, but only while
 	 * gameState is 2. resetInput clears them whenever an event, prompt or menu starts, so a key
 	 * held across a state change does not keep moving the player.
 	 */
 	public boolean moveLeft;

 	public boolean moveRight;

 	public boolean moveUp;

 	public boolean moveDown;

 	/**
 	 * actionKey, menuKey and fireKey are latched by onKeyPressed. Of the three, only menuKey is
 	 * cleared on release; the other two stay set until resetInput runs.
 	 */
 	public boolean actionKey;

 	public boolean menuKey;

 	public boolean fireKey;

 	/**
 	 * Set when a special hit lands. For that frame paintWorld blacks out the screen and draws the
 	 * red aim line, update passes 500 instead of 75 to sleepRemaining, and then clears the flag.
 	 */
 	public boolean shotFlash;

	/**
	 * World coordinates of the aim line drawn during a shot flash. paintWorld converts them to the
	 * screen by subtracting the map origin and adding viewX and viewY.
	 */
	private int aimLineY;

	private int aimStartX;

	private int aimEndX;

 	public int tileWidth;

 	public int tileHeight;

 	/**
 	 * Screen position of the map's top-left corner. It centres the 10x12 tile view on the display,
 	 * and viewY is pushed down by the HUD height plus one pixel.
 	 */
 	public int viewX;

 	public int viewY;

	/**
	 * Pixel size of the visible map area: 10 tile widths by 12 tile heights, the same grid size
	 * passed to SpriteLayer.
	 */
	private int mapPixelWidth;

	private int mapPixelHeight;

	/**
	 * Wraps from 99 back to 0 on every loop iteration, whatever the state; paintWorld uses it
	 * modulo 5 to sway the exit arrow.
	 */
	private int frameTick;

	/**
	 * Exit spot in pixels. It is read from the level only when arrowTarget is negative; otherwise
	 * it stays 0 and neither the arrow nor the exit check in paintWorld fires.
	 */
	private int exitX;

	private int exitY;

	private int exitDirection;

	/**
	 * These counts come from the level header and size the arrays built in loadLevel. objectCount
	 * is the sum of ten header counts, terminals and elevators included.
	 */
	private int objectCount;

	private int itemSlotCount;

	private int elevatorCount;

	private int deviceCount;

	private int enemyCount;

	/**
	 * Frames the pending message has been on screen. showMessage resets it to 0 and paintStatus
	 * shows the message while it is below 30. The start value of 100 means nothing shows until the
	 * first showMessage call.
	 */
	private int messageTimer;

 	/**
 	 * Fixed at 365 in loadLevel and passed as the last SpriteLayer constructor argument.
 	 */
 	public short tileCount;

 	/**
 	 * All five score fields are added into money when the update loop ends, whether the level was
 	 * won or lost.
 	 */
 	public int scoreBonus;

 	public int scoreTotal;

 	public int killBonus;

 	public int stealBonus;

 	public int missionBonus;

 	public int money;

	private SpriteSheet faceSheet;

	private SpriteSheet arrowSprite;

 	public ItemSlot[] itemSlots;

 	public GameObject[] objects;

 	public ObjectSprite[] objectSprites;

 	/**
 	 * Upper bound of the blast damage roll 5..maxBlastDamage in updateCombat, for both the player
 	 * and devices.
 	 */
 	public int maxBlastDamage = 10;

	/**
	 * Loading progress from 0 to 100. The loading screen draws it directly as the bar's width in
	 * pixels, so 100 fills the 100-pixel frame.
	 */
	private byte loadProgress;

 	public SpriteLayer mapView;

 	public Player player;

 	public Device[] devices;

 	public EffectManager effects;

 	public Enemy[] enemies;

	/**
	 * Static, so one value is shared with other screens. The code here uses 1 while loading, 2 for
	 * play, 4 to leave the loop, 6 for the timed exit banner, 7 for a dialog event, 8 for the menu
	 * screen and 9 for a text prompt.
	 */
	public static int gameState;

 	/**
 	 * initLevel sets 4. Reaching the exit, or finishing the event of trigger arrowTarget, sets 2;
 	 * death or time running out sets 3. Only 2 leads to saveGame, and the state 6 banner shows
 	 * text 18 for 2 and text 163 otherwise.
 	 */
 	public int exitMode;

 	/**
 	 * Counts up only while playing and wraps at 100. It drives the health blink, the weapon-alert
 	 * blink and the radar pulse.
 	 */
 	public int frameCounter;

 	/**
 	 * Frames left in state 6 before the loop exits. It starts at 30 for a win and is reset to 48
 	 * for death or time out.
 	 */
 	public int exitDelay;

 	public int levelNumber;

 	/**
 	 * Set after the menu screen returns so that the next paintWorld marks the map dirty and
 	 * redraws it fully.
 	 */
 	public boolean firstFrame;

	private String pendingMessage;

	private String promptText;

	private SpriteSheet hudSheet;

	/**
	 * Off-screen image holding the static HUD parts. paintHud redraws it only while needRedraw is
	 * set and blits it every frame.
	 */
	private Image hudBuffer;

	private SpriteSheet iconSheet;

	/**
	 * Offset of the moving six-pixel health strip inside the health area. It advances one pixel
	 * per painted frame in state 2 and wraps at the area width.
	 */
	private int scrollOffset = 0;

	private int hudX = 0;

	private int hudY = 0;

	private int hudWidth = 0;

	private int hudHeight;

	private boolean newWeaponAlert = false;

	/**
	 * Pixel positions inside the HUD buffer, paired by index with hudBarY. Entries 0 and 2 start
	 * the two ammo rows, entries 4 and 5 bound the health area (129..163, 34 pixels), and entries
	 * 6 to 9 place the four collected-item markers.
	 */
	private int[] hudBarX = { 33, 33, 33, 33, 129, 163, 194, 200, 206, 212 };

	private int[] hudBarY = { 8, 10, 12, 14, 0, 0, 0, 0, 0, 0 };

	/**
	 * X offset of each HUD frame inside the buffer. initLevel writes one entry per hudSheet frame,
	 * so the sheet may hold at most five frames or the write throws.
	 */
	private int[] hudCellX = new int[5];

	private boolean needRedraw = true;

	/**
	 * Parallel arrays for floating numbers. floatLife counts down from 10, and because it is added
	 * to the drawn y, the number rises one pixel per frame until it vanishes.
	 */
	private int[] floatLife;

	private int[] floatX;

	private int[] floatY;

	private int[] floatAmount;

	private int[] floatColor;

	/**
	 * Level timer in frames; -1 means the level has no limit. It is decremented only in state 2,
	 * and reaching 0 ends the level as a failure. paintStatus divides it by 10 to get seconds.
	 */
	private int timeRemaining;

 	/**
 	 * Strings loaded from dialogs.lang for this level. Entry 0 becomes levelName; triggers index
 	 * the rest through dialogIndices.
 	 */
 	public String[] dialogLines;

 	/**
 	 * Header byte minus one. When it is negative, the level uses an exit spot and arrow.
 	 * Otherwise, finishing or skipping the event of that trigger index ends the level as a win.
 	 */
 	public int arrowTarget;

 	public int dialogOffset = 40;

 	/**
 	 * Height and top of the dialog box. initLevel sets them from five small-font lines; draw
 	 * recomputes them for each dialog or prompt.
 	 */
 	public static int hudHeightPx = 0;

 	public static int hudTop = 0;

	/**
	 * Per-trigger data indexed by trigger number: position in pixels, repeat flag, done flag, and
	 * the list of triggers marked done when this one starts.
	 */
	private int[][] linkedTriggers;

	private int[] triggerX;

	private int[] triggerY;

	private boolean[] triggerDone;

 	/**
 	 * Face frame per dialog line of each trigger. Values 0..9 select a face in faceSheet, and
 	 * larger values draw text without a face.
 	 */
 	public static int[][] faceIndices;

	private boolean[] loadedFaces;

	private int[][] dialogIndices;

	private boolean[] triggerRepeat;

	/**
	 * eventFrame is the dialog line being shown and eventIndex the trigger playing. eventIndex
	 * stays -1 until the first event, which also blocks the replay key.
	 */
	private int eventFrame;

	private int eventIndex = -1;

	/**
	 * Set by onKeyPressed in state 7 and consumed by updateState. resetInput does not clear them;
	 * startEvent clears skipRequested.
	 */
	private boolean advanceRequested;

	private boolean skipRequested;

	private int promptFace;

 	/**
 	 * Indexes of the object, lootable device and item slot next to the player, recomputed every
 	 * frame; -1 means none. paintStatus shows an interaction icon for each one set.
 	 */
 	public int objectTarget = -1;

 	public int lootTarget = -1;

 	public int itemTarget = -1;

 	/**
 	 * One flag per weapon index. initLevel allocates it again with only weapon 0 unlocked;
 	 * loadGame then overwrites it from the save.
 	 */
 	public boolean[] unlockedWeapons = new boolean[Gameplay.weaponNames.length];

 	/**
 	 * Seven item counts. In this class count 0 enables the radar, count 3 enables area hits and
 	 * reduces blast damage, count 5 raises the special-hit chance, and count 6 raises melee
 	 * damage.
 	 */
 	public byte[] inventoryCounts;

 	public byte selectedWeapon;

 	public String levelName;

 	public String musicName;

 	/**
 	 * initLevel assigns a new array here, so this initial value is replaced before play begins.
 	 */
 	public byte[] weaponCosts = { 6, 5, 4, 7, 6, 8, 70 };

 	/**
 	 * Save slot number; each slot lives in a record named "reg" + slot + ".dat".
 	 */
 	public byte slot;

 	public boolean newGame;

  	/**
  	 * Open only while loadLevel runs; it is closed and set to null at the end.
  	 */
  	public DataInputStream levelStream;

 	public boolean hintsOn = true;

 	/**
 	 * Stored and restored as a single byte without being interpreted here.
 	 */
 	public byte extraFlags = 0;

 	/**
 	 * Drawn at the top left after every other part of draw, even when painting failed.
 	 */
 	public String footerText = "";

	static {
		// The three tables are filled once when the class loads; unlockedWeapons takes its length
		// from weaponNames.
		levelMusic = (new String[] { "militech", "militech", "city", "militech", "city", "running", "yakuza", "yakuza", "jungle", "jungle", "city", "running" });
		weaponNames = (new String[] { "BA C-13", "F.A. X-22", "(S) M S", "M.A. Av", "D.L. SM", "BA Auto 3", "SM T.35", "(S) A S", "AMT 2000", "(S) C P", "PeaceMaker", "(S) Unbe", "EW1", "EW2", "EW3", "EW4", "EW5", "EW6" });
		weaponStats = (new int[][] { { 1, 6, 60, 8, 1, 2 }, { 2, 7, 65, 10, 2, 2 }, { 2, 12, 125, 5, 5, 1 }, { 3, 13, 70, 10, 3, 2 }, { 5, 15, 75, 12, 3, 2 }, { 3, 18, 80, 8, 2, 2 }, { 3, 18, 80, 8, 3, 2 }, { 4, 19, 150, 10, 5, 1 }, { 5, 25, 100, 8, 5, 1 }, { 5, 30, 175, 4, 40, 1 }, { 6, 36, 100, 4, 10, 1 }, { 7, 37, 200, 20, 20, 3 }, { 1, 6, 0, 10, 0, 1 }, { 2, 12, 0, 10, 0, 1 }, { 3, 18, 0, 10, 0, 1 }, { 4, 24, 0, 10, 0, 1 }, { 5, 30, 0, 10, 0, 1 }, { 6, 36, 0, 10, 0, 1 } });
	}

	/**
	 * Leaves slot at 0, newGame false and hintsOn true, so initLevel would read slot 0.
	 */
	public Gameplay() {
	}

	public Gameplay(final byte slot, final boolean newGame, final boolean hintsOn) {
		this.slot = slot;
		this.newGame = newGame;
		this.hintsOn = hintsOn;
	}

	/**
	 * Dereferences effects, mapView, iconSheet, faceSheet and hudSheet, so it may only run after
	 * initLevel has loaded a level. arrowSprite is checked for null because it exists only on
	 * levels that have an exit spot.
	 */
	public final void releaseResources() {
		this.dialogLines = null;
		this.player = null;
		this.effects.dispose();
		this.mapView.release();
		this.mapView = null;
		this.iconSheet.release();
		this.iconSheet = null;
		this.faceSheet.release();
		this.faceSheet = null;
		if (this.arrowSprite != null) {
			this.arrowSprite.release();
		}
		this.arrowSprite = null;
		this.hudSheet.release();
		this.hudSheet = null;
		this.hudBuffer = null;
		TextRenderer.unloadFont("fontSmall");
		System.gc();
	}

	/**
	 * Runs the whole level and returns when gameState reaches 4. initLevel leaves the state at 1
	 * for the loading screen; setting 2 afterwards starts play. Each iteration updates state, then
	 * ticks the map layers only in play, then checks goals, so a state change made in updateState
	 * is seen by checkGoals in the same frame.
	 */
	public final void update() {
		System.gc();
		// Debug output of heap use and the device pause flag, printed once per level.
		System.out.println(new StringBuffer().append("Used: ").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).append(" / ").append(Runtime.getRuntime().totalMemory()).append("(F: ").append(Runtime.getRuntime().freeMemory()).append(")").toString());
		System.out.println(new StringBuffer().append(" ").append(Device.isPaused()).toString());
		this.initLevel();
		Gameplay.gameState = 2;
		super.active = true;
		Util.playMidi(this.musicName, true);
		do {
			++this.frameTick;
			if (this.frameTick >= 100) {
				this.frameTick = 0;
			}
			Util.markTime();
			this.updateState();
			Screen.clearCurrent();
			if (Gameplay.gameState == 2) {
				this.mapView.tickLayers();
			}
			this.checkGoals();
			Util.elapsedTime();
			Util.sleepRemaining(this.shotFlash ? 500 : 75);
			this.shotFlash = false;
		} while (Gameplay.gameState != 4);
		Util.stopMusic();
		Screen.clearCurrent();
		// Runs for every exit mode, so even a failed attempt adds its bonuses to money, although
		// only a win is saved.
		this.money += this.stealBonus + this.killBonus + this.scoreBonus + this.missionBonus + this.scoreTotal;
		if (this.exitMode == 2) {
			this.saveGame(this.slot);
		}
		Screen.clearCurrent();
		Util.sleep(50L);
	}

	/**
	 * Builds the level in a fixed order. Fonts and the HUD sheet come first because their sizes
	 * set hudHeightPx and hudX. loadLevel then reads the level data, the HUD layout and
	 * floating-text arrays are sized from its counts, and loadGame runs last because it writes
	 * player fields.
	 */
	private void initLevel() {
		Gameplay.gameState = 1;
		this.exitMode = 4;
		this.unlockedWeapons = (new boolean[Gameplay.weaponNames.length]);
		this.unlockedWeapons[0] = true;
		this.weaponCosts = (new byte[] { 6, 5, 4, 7, 4, 8, 70 });
		this.inventoryCounts = (new byte[7]);
		this.selectedWeapon = 0;
		super.active = true;
		this.pendingMessage = new String();
		this.messageTimer = 100;
		this.exitDelay = 30;
		TextRenderer.unloadFont("fontSmall");
		TextRenderer.loadFont("fontSmall");
		TextRenderer.setFont("fontSmall");
		// A box five small-font lines tall plus 5 pixels, placed 25 pixels above the bottom edge.
		Gameplay.hudHeightPx = 5 * TextRenderer.lineHeight() + 5;
		Gameplay.hudTop = Display2.height - Gameplay.hudHeightPx - 25;
		TextRenderer.resetCache();
		TextRenderer.setFont("fontBig");
		this.loadProgress = 1;
		this.hudSheet = new SpriteSheet("interface.lmb");
		// Centres the first five HUD frames on the screen. For example, widths totalling 180 on a
		// 240-wide screen give hudX = 120 - 90 = 30.
		this.hudX = Display2.centerX - (this.hudSheet.getFrameWidth(0) + this.hudSheet.getFrameWidth(1) + this.hudSheet.getFrameWidth(2) + this.hudSheet.getFrameWidth(3) + this.hudSheet.getFrameWidth(4)) / 2;
		this.hudHeight = this.hudSheet.getFrameHeight(0);
		// A new game always starts at level 1; otherwise the first byte of the slot record picks
		// the level.
		this.levelNumber = this.newGame ? 1 : readSavedLevel(this.slot);
		Display2.menuId = this.levelNumber;
		Screen.clearCurrent();
		if (TitleScreen.titleImage != null) {
			TitleScreen.titleImage = null;
		}
		if (Display2.hasBuffer()) {
			Display2.clearBuffer();
		}
		// loadLevel must run before the fields below are used: it fills dialogLines, deviceCount
		// and player, and levelName takes the first dialog line.
		this.loadLevel((byte) this.levelNumber);
		this.levelName = this.dialogLines[0];
		this.iconSheet = new SpriteSheet("interactIcons.lmb");
		this.loadProgress = 80;
		System.gc();
		Screen.clearCurrent();
		// The buffer width is the sum of all frame widths, so every frame fits side by side.
		for (int level = 0; level < this.hudSheet.frameCount; ++level) {
			this.hudWidth += this.hudSheet.getFrameWidth(level);
		}
		this.loadProgress = 85;
		System.gc();
		Screen.clearCurrent();
		// Prefix sums of the frame widths: widths 40, 30 and 20 give offsets 0, 40 and 70.
		for (int level = 0; level < this.hudSheet.frameCount; ++level) {
			int offset = 0;
			for (int prior = 0; prior < level; ++prior) {
				offset += this.hudSheet.getFrameWidth(prior);
			}
			this.hudCellX[level] = offset;
		}
		this.hudBuffer = Image.createImage(this.hudWidth, this.hudHeight);
		// One floating-number slot per device plus one spare; the index passed to addFloatingText
		// must stay below deviceCount + 1.
		this.floatLife = new int[this.deviceCount + 1];
		this.floatX = new int[this.deviceCount + 1];
		this.floatY = new int[this.deviceCount + 1];
		this.floatAmount = new int[this.deviceCount + 1];
		this.floatColor = new int[this.deviceCount + 1];
		this.loadProgress = 100;
		System.gc();
		Screen.clearCurrent();
		Util.sleep(300L);
		if (!this.newGame) {
			this.loadGame(this.slot);
		}
	}

	/**
	 * Reads only the first byte of the slot record, the level number written by saveGame. Any
	 * failure is rethrown unchanged through rethrow.
	 */
	private static byte readSavedLevel(final byte slotId) {
		try {
			final SaveFile saveFile = new SaveFile(new StringBuffer().append("reg").append(slotId).append(".dat").toString());
			saveFile.loadRecord();
			final DataInputStream in = saveFile.openInput();
			final byte level = in.readByte();
			in.close();
			saveFile.flushRecord();
			return level;
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}

	/**
	 * Restores the player's progress for a continued game. loadLevel must have run first because
	 * player must exist.
	 */
	private void loadGame(final byte slotId) {
		try {
			final SaveFile saveFile = new SaveFile(new StringBuffer().append("reg").append(slotId).append(".dat").toString());
			saveFile.loadRecord();
			final DataInputStream in = saveFile.openInput();
			// Skips the level byte that readSavedLevel already read; the fields below must be
			// read in exactly the order saveGame writes them or every later field shifts.
			in.readByte();
			this.money = in.readInt();
			// saveGame writes this with writeBoolean, whose true is the byte 1.
			this.hintsOn = (in.readByte() == 1);
			this.selectedWeapon = in.readByte();
			// Reload time is the weapon's fourth stat doubled; for example a value of 8 gives 16
			// ticks. selectedWeapon indexes weaponStats here, so a stored value outside 0..17 throws.
			this.player.ammo = (byte) (Gameplay.weaponStats[this.selectedWeapon][3] * 2);
			this.player.weaponLevel = in.readByte();
			// Both loops are driven by the array lengths, which must match those used by saveGame
			// (18 weapon flags and 7 counts).
			for (int index = 0; index < this.unlockedWeapons.length; ++index) {
				this.unlockedWeapons[index] = (in.readByte() > 0);
			}
			for (int index = 0; index < this.inventoryCounts.length; ++index) {
				this.inventoryCounts[index] = in.readByte();
			}
			this.extraFlags = in.readByte();
			saveFile.flushRecord();
			in.close();
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}

	/**
	 * Writes a 34-byte record: 1 level byte, a 4-byte money int, hints, weapon, weapon level, 18
	 * weapon flags, 7 counts and extraFlags. loadGame reads it back in the same order.
	 */
	private void saveGame(final byte slotId) {
		try {
			final SaveFile saveFile = new SaveFile(new StringBuffer().append("reg").append(slotId).append(".dat").toString());
			saveFile.loadRecord();
			final DataOutputStream out = saveFile.openOutput();
			// The first byte holds levelNumber + 1, and readSavedLevel hands it back as the next
			// level's number, so saving after a cleared level moves the slot on to the
			// following level.
			out.writeByte(this.levelNumber + 1);
			out.writeInt(this.money);
			out.writeBoolean(this.hintsOn);
			out.writeByte(this.selectedWeapon);
			out.writeByte(this.player.weaponLevel);
			for (int index = 0; index < this.unlockedWeapons.length; ++index) {
				out.writeByte(this.unlockedWeapons[index] ? 1 : 0);
			}
			for (int index = 0; index < this.inventoryCounts.length; ++index) {
				out.writeByte(this.inventoryCounts[index]);
			}
			out.writeByte(this.extraFlags);
			out.close();
			saveFile.flushRecord();
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}

	/**
	 * Reads a level resource laid out in order: 15 count bytes, the timer short, the dialog offset
	 * short, the dialog count byte and the length-prefixed sheet name. After the map layer the
	 * stream holds the player, devices, object sprites, objects, elevators, item slots, enemies,
	 * the arrow target, the exit and the triggers. Each record is read field by field, so a
	 * resource must match this order exactly.
	 */
	private void loadLevel(final byte levelId) {
		try {
			this.loadProgress = 5;
			Screen.clearCurrent();
			this.levelStream = Util.openResource(new StringBuffer().append("l_").append(levelId).append(".lgd").toString());
			// The first header byte is the device count. The following unnamed bytes feed only
			// objectCount and the layer sizes.
			this.deviceCount = this.levelStream.readByte();
			final byte readByte = this.levelStream.readByte();
			final byte readByte1 = this.levelStream.readByte();
			final byte readByte2 = this.levelStream.readByte();
			final byte readByte3 = this.levelStream.readByte();
			final byte readByte4 = this.levelStream.readByte();
			final byte doorCount = this.levelStream.readByte();
			final byte terminalCount = this.levelStream.readByte();
			this.itemSlotCount = this.levelStream.readByte();
			final byte objectSpriteCount = this.levelStream.readByte();
			this.elevatorCount = this.levelStream.readByte();
			final byte triggerCount = this.levelStream.readByte();
			final byte readByte9 = this.levelStream.readByte();
			this.enemyCount = this.levelStream.readByte();
			final byte readByte10 = this.levelStream.readByte();
			this.tileCount = 365;
			// levelMusic is indexed from zero while levels start at 1; a level id of 0 or above 12
			// throws here.
			this.musicName = Gameplay.levelMusic[levelId - 1];
			this.timeRemaining = this.levelStream.readShort();
			// A stored 0 means no time limit and becomes -1, which paintStatus skips and
			// checkGoals never treats as expired.
			if (this.timeRemaining == 0) {
				this.timeRemaining = -1;
			}
			this.dialogOffset = this.levelStream.readShort();
			final byte dialogCount = this.levelStream.readByte();
			this.loadProgress = 7;
			Screen.clearCurrent();
			final String tilesName = "tiles";
			final byte nameLength = this.levelStream.readByte();
			String sheetName = "";
			int remaining = nameLength;
			// Reads nameLength bytes, one character each; a length of 0 leaves the name empty, so
			// the sheet name becomes ".lmb".
			while (--remaining >= 0) {
				sheetName = new StringBuffer().append(sheetName).append((char) this.levelStream.readByte()).toString();
			}
			// Every counted object kind goes into one objects array. The loops below fill it in
			// three runs: plain objects, then terminals, then elevators.
			this.objectCount = readByte10 + readByte9 + this.elevatorCount + doorCount + readByte2 + readByte + readByte1 + readByte4 + readByte3 + terminalCount;
			this.loadProgress = 20;
			Screen.clearCurrent();
			this.mapView = new SpriteLayer(this.levelStream, new StringBuffer().append(tilesName).append(".lmb").toString(), new StringBuffer().append(sheetName).append(".lmb").toString(), 10, 12, 0, 0, 3, 255, this.tileCount);
			this.loadProgress = 25;
			Screen.clearCurrent();
			this.tileWidth = this.mapView.grid.tileWidth;
			this.tileHeight = this.mapView.grid.tileHeight;
			// The view is 10 tiles wide and 12 tall, matching the grid arguments passed to
			// SpriteLayer above.
			this.mapPixelWidth = 10 * this.tileWidth;
			this.mapPixelHeight = 12 * this.tileHeight;
			this.mapView.floorOffset = 3;
			this.mapView.solidThreshold = 256;
			this.loadProgress = 29;
			Screen.clearCurrent();
			// Capacities set before allocateArrays: one sprite for the player plus one per device,
			// and room for every placed thing across three layers. Doors count twice in
			// effectCount.
			this.mapView.spriteCount = 1 + this.deviceCount;
			this.mapView.effectCount = this.enemyCount + this.objectCount + doorCount * 2 + this.itemSlotCount + 4 + objectSpriteCount;
			this.mapView.slotCount = this.objectCount + 1 + this.deviceCount + objectSpriteCount;
			this.mapView.layerSizes = new byte[3];
			this.mapView.layerSizes[0] = (byte) (doorCount + 4 + this.elevatorCount);
			this.mapView.layerSizes[1] = (byte) (this.deviceCount + doorCount + 1);
			this.mapView.layerSizes[2] = (byte) (this.enemyCount + readByte9 + objectSpriteCount + readByte1 + readByte2 + readByte3 + readByte4 + doorCount + terminalCount + readByte + this.itemSlotCount + readByte10);
			this.loadProgress = 30;
			Screen.clearCurrent();
			this.mapView.allocateArrays();
			// Centres the map: on a 176-pixel screen with 16-pixel tiles, viewX = (176 - 160) / 2
			// = 8.
			this.viewX = (Display2.width - this.mapPixelWidth) / 2;
			this.viewY = (Display2.height - this.mapPixelHeight) / 2 + this.hudHeight + 1;
			// The HUD sits directly above the map, but is pinned to the top edge when the map is
			// too tall to leave room.
			this.hudY = this.viewY - this.hudHeight;
			this.mapView.setViewOffset(this.viewX, this.viewY);
			if (this.hudY < 0) {
				this.hudY = 0;
			}
			this.effects = new EffectManager(this);
			this.loadProgress = 32;
			Screen.clearCurrent();
			// The three reads happen in argument order, so the record is tile x, tile y and a
			// facing byte where 0 keeps transform 0 and any other value becomes 2.
			this.player = new Player(this, this.levelStream.readByte() * this.tileWidth, this.levelStream.readByte() * this.tileHeight, (this.levelStream.readByte() == 0) ? 0 : 2);
			this.player.sprite.health = this.player.maxHealth;
			this.loadProgress = 35;
			Screen.clearCurrent();
			this.devices = new Device[this.deviceCount];
			// The value in deviceCount is used as the number of devices; each record is eight bytes
			// whether or not its kind uses the last ones.
			for (int index = 0; index < this.deviceCount; ++index) {
				// Each device adds one percent until the bar reaches 50, so long device lists do
				// not run past the next stage.
				if (this.loadProgress < 50) {
					++this.loadProgress;
				}
				final byte tileX = this.levelStream.readByte();
				final byte tileY = this.levelStream.readByte();
				final byte kind = this.levelStream.readByte();
				// The range ends are tile columns turned into pixels; the factory calls add half a
				// tile so they line up with the device's centre x.
				final int rangeStart = this.levelStream.readByte() * this.tileWidth;
				final int rangeEnd = this.levelStream.readByte() * this.tileWidth;
				final int direction = (this.levelStream.readByte() == 0) ? 0 : 2;
				final byte primaryParam = this.levelStream.readByte();
				final byte secondaryParam = this.levelStream.readByte();
				// Kinds 0 to 8 choose a factory and an argument set; any other kind leaves a null
				// entry. The device loop in updateState stops at the first null entry.
				switch (kind) {
					case 0: {
						// x is the tile's horizontal centre and y its top row edge; only kind 5 is
						// placed at the tile's left edge.
						this.devices[index] = Device.createDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight, rangeStart + this.tileWidth / 2, rangeEnd + this.tileWidth / 2, direction, primaryParam, secondaryParam);
						break;
					}
					case 1: {
						this.devices[index] = Device.spawnDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight, rangeStart + this.tileWidth / 2, rangeEnd + this.tileWidth / 2, direction, primaryParam, secondaryParam);
						break;
					}
					case 2: {
						this.devices[index] = Device.createDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight, rangeStart + this.tileWidth / 2, rangeEnd + this.tileWidth / 2, direction);
						break;
					}
					case 3: {
						this.devices[index] = Device.mountDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight, direction, primaryParam);
						break;
					}
					case 4: {
						this.devices[index] = Device.createDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight, direction, primaryParam);
						break;
					}
					case 5: {
						this.devices[index] = Device.createDevice(this, tileX * this.tileWidth, tileY * this.tileHeight);
						break;
					}
					case 6: {
						this.devices[index] = Device.placeDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight, direction, primaryParam);
						break;
					}
					case 7: {
						this.devices[index] = Device.spawnDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight, direction, primaryParam);
						break;
					}
					case 8: {
						this.devices[index] = Device.spawnDevice(this, tileX * this.tileWidth + this.tileWidth / 2, tileY * this.tileHeight);
						break;
					}
					default: {
						break;
					}
				}
			}
			this.loadProgress = 50;
			Screen.clearCurrent();
			this.objectSprites = new ObjectSprite[objectSpriteCount];
			for (int index = 0; index < objectSpriteCount; ++index) {
				final byte spriteKind = this.levelStream.readByte();
				final byte tileX = this.levelStream.readByte();
				final byte tileY = this.levelStream.readByte();
				// Three-byte records of kind, tile x and tile y, placed at the tile's top-left
				// pixel.
				this.objectSprites[index] = new ObjectSprite(this, tileX * this.tileWidth, tileY * this.tileHeight, spriteKind);
			}
			this.objects = new GameObject[this.objectCount];
			int index;
			// The first objectCount - terminalCount - elevatorCount records are plain interactive objects;
			// the next terminalCount use the longer record and the last elevatorCount are elevators.
			for (index = 0; index < this.objectCount - terminalCount - this.elevatorCount; ++index) {
				final byte tileX = this.levelStream.readByte();
				final byte tileY = this.levelStream.readByte();
				final byte objectType = this.levelStream.readByte();
				final byte objectFrame = this.levelStream.readByte();
				final byte edgeCount = this.levelStream.readByte();
				final short[] collisionEdges = new short[edgeCount];
				if (edgeCount > 0) {
					for (int edge = 0; edge < edgeCount; ++edge) {
						collisionEdges[edge] = this.levelStream.readByte();
					}
				}
				// The trailing reads are two flags (byte 1 means true) and two indexes stored
				// one-based, so a stored 0 becomes -1.
				this.objects[index] = new InteractiveObject(this, tileX * this.tileWidth, tileY * this.tileHeight, objectType, objectFrame, collisionEdges, this.levelStream.readByte() == 1, this.levelStream.readByte() == 1, 0, this.levelStream.readByte() - 1, this.levelStream.readByte() - 1);
			}
			this.loadProgress = 60;
			Screen.clearCurrent();
			for (; index < this.objectCount - this.elevatorCount; ++index) {
				final byte tileX = this.levelStream.readByte();
				final byte tileY = this.levelStream.readByte();
				// Terminal records are longer: three shorts, type, frame, an extra byte and the
				// edge list.
				final short primaryValue = this.levelStream.readShort();
				final short secondaryValue = this.levelStream.readShort();
				final short tertiaryValue = this.levelStream.readShort();
				final byte objectType = this.levelStream.readByte();
				final byte objectFrame = this.levelStream.readByte();
				int unsignedValue;
				if ((unsignedValue = this.levelStream.readByte()) < 0) {
					unsignedValue += 255;
				}
				final byte edgeCount = this.levelStream.readByte();
				final short[] collisionEdges = new short[edgeCount];
				if (edgeCount > 0) {
					for (int edge = 0; edge < edgeCount; ++edge) {
						collisionEdges[edge] = this.levelStream.readByte();
					}
				}
				this.objects[index] = new InteractiveObject(this, tileX * this.tileWidth, tileY * this.tileHeight, primaryValue, secondaryValue, tertiaryValue, objectType, objectFrame, unsignedValue, collisionEdges);
			}
			for (; index < this.objectCount; ++index) {
				final byte tileX = this.levelStream.readByte();
				final byte tileY = this.levelStream.readByte();
				final byte travelTiles = this.levelStream.readByte();
				// The stored byte is inverted: 0 makes the elevator open and any other value
				// closed.
				final boolean open = (this.levelStream.readByte() == 0);
				final boolean moving = (this.levelStream.readByte() == 1);
				// Travel distance is stored in tiles and becomes pixels through tileHeight.
				this.objects[index] = new Elevator(this, tileX * this.tileWidth, tileY * this.tileHeight, travelTiles * this.tileHeight, open, moving);
			}
			this.loadProgress = 62;
			Screen.clearCurrent();
			this.itemSlots = new ItemSlot[this.itemSlotCount];
			for (int slotIndex = 0; slotIndex < this.itemSlotCount; ++slotIndex) {
				final byte tileX = this.levelStream.readByte();
				final byte tileY = this.levelStream.readByte();
				final byte itemType = this.levelStream.readByte();
				// Records of tile x, tile y, item type and a variant byte. updateCombat reads the
				// variant as a weapon index, inventory index or weapon level, depending on the
				// type.
				this.itemSlots[slotIndex] = new ItemSlot(this, tileX * this.tileWidth, tileY * this.tileHeight, itemType, this.levelStream.readByte());
			}
			this.enemies = new Enemy[this.enemyCount];
			for (int enemyIndex = 0; enemyIndex < this.enemyCount; ++enemyIndex) {
				final byte enemyMode = this.levelStream.readByte();
				final byte tileX = this.levelStream.readByte();
				final byte tileY = this.levelStream.readByte();
				// Target and link indexes are stored one-based, so 0 becomes -1.
				final byte target = (byte) (this.levelStream.readByte() - 1);
				final byte linkCount = this.levelStream.readByte();
				byte[] links = new byte[linkCount];
				if (linkCount > 0) {
					for (int link = 0; link < linkCount; ++link) {
						links[link] = (byte) (this.levelStream.readByte() - 1);
					}
				} else {
					// An enemy with no links gets null rather than an empty array.
					links = null;
				}
				this.enemies[enemyIndex] = new Enemy(this, enemyMode, tileX * this.tileWidth, tileY * this.tileHeight, links, target);
			}
			// An exit spot and the arrow sheet exist only when this byte is 0, giving -1.
			// Direction 1 is stored as transform 2, matching the facing convention used elsewhere.
			this.arrowTarget = this.levelStream.readByte() - 1;
			if (this.arrowTarget < 0) {
				this.arrowSprite = new SpriteSheet("arrow.lmb", (byte) 2);
				this.exitX = this.levelStream.readByte() * this.tileWidth;
				this.exitY = this.levelStream.readByte() * this.tileHeight;
				this.exitDirection = this.levelStream.readByte();
				if (this.exitDirection == 1) {
					this.exitDirection = 2;
				}
			}
			this.loadProgress = 64;
			Screen.clearCurrent();
			this.faceSheet = new SpriteSheet("faces.lmb", (byte) 2, this.loadedFaces);
			this.triggerX = new int[triggerCount];
			this.triggerY = new int[triggerCount];
			this.triggerRepeat = new boolean[triggerCount];
			Gameplay.faceIndices = new int[triggerCount][];
			this.dialogIndices = new int[triggerCount][];
			this.linkedTriggers = new int[triggerCount][];
			this.triggerDone = new boolean[triggerCount];
			// Marks which of the ten faces any dialog line uses.
			this.loadedFaces = new boolean[10];
			for (int trigger = 0; trigger < triggerCount; ++trigger) {
				this.triggerDone[trigger] = false;
				this.triggerX[trigger] = this.levelStream.readByte() * this.tileWidth;
				this.triggerY[trigger] = this.levelStream.readByte() * this.tileHeight;
				this.triggerRepeat[trigger] = (this.levelStream.readByte() == 1);
				final byte lineCount = this.levelStream.readByte();
				Gameplay.faceIndices[trigger] = new int[lineCount];
				this.dialogIndices[trigger] = new int[lineCount];
				for (int line = 0; line < lineCount; ++line) {
					final byte face;
					// Only face values 0..9 are marked; other values still go into faceIndices and
					// make draw show the line without a face.
					if ((face = this.levelStream.readByte()) < 10 && face >= 0) {
						this.loadedFaces[face] = true;
					}
					Gameplay.faceIndices[trigger][line] = face;
					this.dialogIndices[trigger][line] = this.levelStream.readByte();
				}
				final byte linkCount = this.levelStream.readByte();
				this.linkedTriggers[trigger] = new int[linkCount];
				for (int link = 0; link < linkCount; ++link) {
					// Linked trigger numbers are stored zero-based, unlike enemy links, and index
					// triggerDone directly in startEvent.
					this.linkedTriggers[trigger][link] = this.levelStream.readByte();
				}
				this.loadProgress = 70;
				Screen.clearCurrent();
			}
			// dialogOffset is given to the string loader together with the dialog count read from the
			// header.
			this.dialogLines = TextRenderer.loadStrings("dialogs.lang", this.dialogOffset, dialogCount);
			this.levelStream.close();
			this.levelStream = null;
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}

 	/**
 	 * Spawns count effects at the origin, each jittered by up to spread pixels on both axes. For
 	 * shooter type 4 every shot but the last gets a random 0 or 1 as the last spawn argument; the
 	 * last shot gets 0.
 	 */
 	public final void fireShots(final byte shooterType, final int originX, final int originY, final int angle, final int count, final int spread) {
		int remaining = count;
		while (--remaining >= 0) {
			final int offsetX = Util.randomInRange(-spread, spread);
			final int offsetY = Util.randomInRange(-spread, spread);
			// a direction of -1 picks left or right at random for every shot
			this.effects.spawn(shooterType, originX + offsetX, originY + offsetY, (angle == -1) ? Util.randomInRange(0, 1) << 1 : angle, (shooterType == 4 && remaining != 0) ? Util.randomInRange(0, 1) : 0);
		}
	}

	/**
	 * Returns true only when a wall edge found from fromX lies strictly between
	 * the two x positions, meaning the line is blocked; callers fire only when it returns false.
	 */
	public final boolean isShotBlocked(final int fromX, final int toX, final int y) {
		int edge;
		// findEdge searches left (0) when the target lies left of fromX, else right (2), and -1
		// means no edge. From 100 to 40 an edge at 60 blocks the shot; an edge at 20 does not.
		if ((edge = this.mapView.findEdge(fromX, y, (fromX > toX) ? 0 : 2)) > -1) {
			if ((edge < fromX && edge > toX) || (edge < toX && edge > fromX)) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Scans from the last device down, so the highest index wins. It matches a visible device with
	 * no health left that still holds a reward, within half a tile horizontally and under one tile
	 * vertically of the player.
	 */
	private int findLootableDevice() {
		int index = this.devices.length;
		while (--index >= 0) {
			if (this.devices[index].sprite.visible && this.devices[index].sprite.health <= 0 && Math.abs(this.player.sprite.posX - this.devices[index].sprite.posX) <= this.tileWidth >> 1 && Math.abs(this.player.sprite.posY - this.devices[index].sprite.posY) < this.tileHeight && (this.devices[index].rewardItem > 0 || this.devices[index].rewardAmount > 0)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Same proximity test as findLootableDevice, for drawable and active item slots; the highest
	 * index wins.
	 */
	private int findNearbyItem() {
		int index = this.itemSlots.length;
		while (--index >= 0) {
			if (this.itemSlots[index].sprite.isDrawable() && this.itemSlots[index].sprite.active && Math.abs(this.player.sprite.posX - this.itemSlots[index].sprite.posX) <= this.tileWidth >> 1 && Math.abs(this.player.sprite.posY - this.itemSlots[index].sprite.posY) < this.tileHeight) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Picks the closest live device in the shooter's row and facing direction; a tie goes to the
	 * later index because of <=. An unblocked target takes a normal or special-hit roll, and the
	 * method returns whether takeHit reported a hit. With no target, or a blocked one, a single
	 * impact effect is spawned at the wall edge if one exists.
	 */
	private boolean shootNearestDevice(final int shooterX, final int shooterY, final int weapon, final int dir) {
		boolean hit = false;
		int nearest = -1;
		if (this.devices != null) {
			Device device;
			// The scan stops at the first null device, like the update loop.
			for (int index = 0; index < this.devices.length && (device = this.devices[index]) != null; ++index) {
				final int vx = device.sprite.posX;
				final int vy = device.sprite.posY;
				// The row test needs the device's foot at or below shooterY and its top, foot
				// minus frame 0 height, at or above it.
				if (device.sprite.active && device.sprite.isDrawable() && device.isLive() && vy >= shooterY && vy - device.sprite.spriteSheet.getFrameHeight(0) <= shooterY && ((vx <= shooterX && dir == 0) || (vx >= shooterX && dir == 2)) && (nearest == -1 || Math.abs(vx - shooterX) <= Math.abs(this.devices[nearest].sprite.posX - shooterX))) {
					nearest = index;
				}
			}
			final int edge = this.mapView.findEdge(shooterX, shooterY, dir);
			if (nearest != -1) {
				if (!this.isShotBlocked(shooterX, this.devices[nearest].sprite.posX, shooterY)) {
					int damage;
					// Special-hit chance is the weapon's column 4 plus 2 per item in inventory
					// slot 5; weapon 0 with two such items compares the roll against 5.
					if (Util.randomInRange(0, 100) < Gameplay.weaponStats[weapon][4] + 2 * this.inventoryCounts[5]) {
						this.shotFlash = true;
						this.aimStartX = shooterX;
						this.aimEndX = this.devices[nearest].sprite.posX + this.devices[nearest].sprite.width / 2;
						this.aimLineY = shooterY;
						damage = Gameplay.weaponStats[weapon][1] + Util.randomInRange(Gameplay.weaponStats[weapon][0], Gameplay.weaponStats[weapon][1]);
						this.showMessage(TextRenderer.getText(164));
					} else {
						damage = Util.randomInRange(Gameplay.weaponStats[weapon][0], Gameplay.weaponStats[weapon][1]);
					}
					if (this.devices[nearest].takeHit((dir == 0) ? 2 : 0, damage, this.shotFlash)) {
						this.devices[nearest].shooting = false;
						hit = true;
					}
					return hit;
				}
				// A blocked shot with no wall edge found leaves without spawning an impact.
				if (edge < 0) {
					return hit;
				}
			} else if (edge < 0) {
				return hit;
			}
			this.fireShots((byte) 1, edge, shooterY + Util.randomInRange(-2, 2), dir, 1, 0);
		}
		return hit;
	}

	/**
	 * Resolves one frame of combat and pickups in a fixed order: the player's melee or gunshot,
	 * area hits, device contact, strikes and shots on the player, use of the targeted object,
	 * damage objects, blasts, item pickup and looting. It runs after all devices, enemies, objects
	 * and effects have updated, so it sees their positions for this frame.
	 */
	private void updateCombat() {
		final int playerAction = this.player.sprite.action;
		final int frameWidth = this.player.sprite.spriteSheet.getFrameWidth(this.player.sprite.currentFrame());
		final int frameHeight = this.player.sprite.spriteSheet.getFrameHeight(this.player.sprite.currentFrame());
		final int left = this.player.sprite.posX - frameWidth / 2;
		final int top = this.player.sprite.posY - frameHeight;
		final int facing = this.player.sprite.transform;
		final int aimRow = this.player.sprite.posY - this.player.sprite.height * 5 / 6;
		final int centerX = this.player.sprite.posX;
		if (Util.randomInRange(1, this.player.meleePower) + this.inventoryCounts[6] > 0) {
			if (this.inventoryCounts[6] == 1) {
				Util.randomInRange(1, 3);
			} else {
				Util.randomInRange(4, 9);
			}
		}
		final Sprite playerSprite = this.player.sprite;
		byte meleeTarget;
		// Melee hits the device overlapping the player only while the player's action is 43, and
		// deals damage once, on frame 2 of that animation.
		if ((meleeTarget = this.findCollidingDevice()) != -1 && playerSprite.action == 43) {
			if (playerSprite.frameIndex == 2) {
				// Melee damage is a roll from 1 to meleePower, plus 1d6 with one item in slot 6 or
				// 2..12 with more.
				final int amount = Util.randomInRange(1, this.player.meleePower) + ((this.inventoryCounts[6] == 1) ? Util.randomInRange(1, 6) : ((this.inventoryCounts[6] > 1) ? Util.randomInRange(2, 12) : 0));
				// A melee kill gives scoreBonus 100 and scoreTotal 180 in total.
				if (this.devices[meleeTarget].takeHit((facing == 0) ? 2 : 0, amount)) {
					this.scoreBonus += 100;
					this.scoreTotal += 30;
					this.scoreTotal += 150;
				}
			}
		} else if (this.player.shooting && playerSprite.frameIndex == 0) {
			this.needRedraw = true;
			if (this.shootNearestDevice(centerX, aimRow, this.selectedWeapon, facing)) {
				this.scoreBonus += 5;
				this.scoreTotal += 5;
			}
		}
		// Area hits need at least one item in inventory slot 3 and happen only during the listed
		// actions or animation frames. Power is a 1..meleePower roll plus 2n - 1 for n above 1;
		// three items add 5.
		if (((playerSprite.action == 8 && playerSprite.frameIndex < playerSprite.frames.length - 1) || (playerSprite.action == 7 && playerSprite.frameIndex < playerSprite.frames.length - 1 && playerSprite.frameIndex > 3) || (playerSprite.action == 1 && playerSprite.distance > 5) || playerSprite.action == 31 || playerSprite.action == 6 || playerSprite.action == 38 || playerSprite.action == 47) && this.inventoryCounts[3] > 0 && this.devices != null) {
			for (int index = 0; index < this.devices.length; ++index) {
				final AnimatedSprite deviceSprite = this.devices[index].sprite;
				if (this.devices[index].sprite.active && this.devices[index].sprite.isDrawable() && this.devices[index].isLive()) {
					final int deviceWidth = deviceSprite.width;
					final int deviceHeight = deviceSprite.height;
					final int deviceLeft = deviceSprite.posX - deviceWidth / 2;
					final int deviceTop = deviceSprite.posY - deviceHeight;
					// Kind 3 devices must overlap the top three quarters of the player's frame,
					// others the full frame, and all must be within one and a half tiles
					// horizontally.
					if (((this.devices[index].kind == 3 && deviceTop <= top + frameHeight * 3 / 4 && deviceTop + deviceHeight >= top) || (this.devices[index].kind != 3 && deviceTop <= top + frameHeight && deviceTop + deviceHeight >= top)) && Math.abs(deviceSprite.posX - playerSprite.posX) < this.tileWidth * 3 / 2) {
						final int power = Util.randomInRange(1, this.player.meleePower) + ((this.inventoryCounts[3] > 1) ? (2 * this.inventoryCounts[3] - 1) : 0);
						if ((this.devices[index].kind != 6 && this.devices[index].takeHit((left + frameWidth / 2 > deviceLeft + deviceWidth / 2) ? 2 : 0, power)) || (this.devices[index].kind == 6 && this.devices[index].takeHit((left + frameWidth / 2 > deviceLeft + deviceWidth / 2) ? 2 : 0, power, false))) {
							if (power > 0) {
								this.scoreBonus += 25;
								this.scoreTotal += 10;
							} else {
								this.scoreBonus += 50;
								this.scoreTotal += 20;
							}
						}
					}
				}
			}
		}
		if (this.devices != null) {
			for (int index = 0; index < this.devices.length; ++index) {
				final Device device = this.devices[index];
				final AnimatedSprite deviceSprite;
				if ((deviceSprite = this.devices[index].sprite).active && deviceSprite.isDrawable()) {
					final int kind;
					// Kind 2 and kind 5 devices take 1 damage while the player stands within half
					// a tile and one tile of them. This does not happen during actions 31, 7 and
					// 8, and actions 38 and 6 count only on their last frame.
					if (((kind = this.devices[index].kind) == 2 || kind == 5) && playerAction != 31 && (playerAction != 38 || (playerAction == 38 && playerSprite.frameIndex > this.player.sprite.frames.length - 2)) && (playerAction != 6 || (playerAction == 6 && playerSprite.frameIndex > this.player.sprite.frames.length - 2)) && playerAction != 7 && playerAction != 8 && Math.abs(playerSprite.posX - this.devices[index].sprite.posX) < this.tileWidth / 2 && Math.abs(playerSprite.posY - this.devices[index].sprite.posY) < this.tileHeight) {
						this.devices[index].takeHit(0, 1);
					}
					// A striking device hits a player on its facing side, within two tiles
					// vertically and device.range() horizontally. If canAttack is false, action 46
					// instead earns a 150 steal bonus.
					if (device.striking && ((device.facing() == 0 && playerSprite.posX <= deviceSprite.posX) || (device.facing() == 2 && playerSprite.posX >= deviceSprite.posX)) && Math.abs(deviceSprite.posY - playerSprite.posY) < this.tileHeight * 2 && Math.abs(deviceSprite.posX - playerSprite.posX) <= device.range()) {
						if (this.player.canAttack()) {
							this.player.takeImpact((device.facing() == 0) ? 2 : 0, Util.randomInRange(device.minDamage, device.minDamage + device.damageRange));
						} else if (playerAction == 46) {
							this.stealBonus += 150;
						}
					} else if (deviceSprite.active && deviceSprite.isDrawable() && device.shooting) {
						// The shot height is three quarters up the device's frame. Kind 0 devices
						// aim one tile higher on a roll above 50.
						final int shotY = deviceSprite.posY - deviceSprite.snapToTile(deviceSprite.currentFrame()) * 3 / 4 - ((device.kind == 0 && Util.randomInRange(0, 100) > 50) ? this.tileHeight : 0);
						final int shotX = deviceSprite.posX;
						final int shotDir = deviceSprite.transform;
						if (!this.isShotBlocked(shotX, this.player.sprite.posX, shotY)) {
							// A shot hits only a living player whose body spans shotY, on the side
							// the device faces. When the player cannot be hit, or is outside that
							// band, the shot is traced onward from the player's x with weapon
							// index 1.
							if (shotY < playerSprite.posY && shotY > playerSprite.posY - playerSprite.height && playerSprite.health > 0 && ((playerSprite.posX <= shotX && shotDir == 0) || (playerSprite.posX >= shotX && shotDir == 2)) && shotY > top && shotY < top + frameHeight) {
								if (this.player.canAttack()) {
									final int attackDamage = Util.randomInRange(Gameplay.weaponStats[device.weaponType][0], Gameplay.weaponStats[device.weaponType][1]);
									this.player.takeDamage((shotDir == 0) ? 2 : 0, attackDamage);
								} else {
									if (playerAction == 46) {
										this.stealBonus += 100;
									}
									this.shootNearestDevice(centerX, shotY, 1, shotDir);
								}
							} else {
								this.shootNearestDevice(centerX, shotY, 1, shotDir);
							}
						} else {
							this.fireShots((byte) 1, this.mapView.findEdge(shotX, shotY, shotDir), shotY, shotDir, 1, 0);
						}
					}
				}
			}
		}
		// Uses the targeted object only on frame 3 of action 36. Type 2 heals from its stored
		// param, type 3 needs the collected item numbered by param and flips once, type 4 starts
		// its event, and other types just activate when powered.
		if (this.objectTarget != -1) {
			switch (this.objects[this.objectTarget].type) {
				case 2: {
					if (playerSprite.action == 36 && playerSprite.frameIndex == 3 && this.objects[this.objectTarget].param > 0) {
						if (this.objects[this.objectTarget].powered) {
							if (playerSprite.health < this.player.maxHealth) {
								// Heals the smaller of the missing health and the remaining param:
								// max 100, health 70 and param 50 heal 30 and leave 20.
								final int amount = (this.player.maxHealth - playerSprite.health > this.objects[this.objectTarget].param) ? this.objects[this.objectTarget].param : (this.player.maxHealth - playerSprite.health);
								playerSprite.health += amount;
								this.showMessage(new StringBuffer().append(TextRenderer.getText(4)).append(amount).toString());
								this.objects[this.objectTarget].param -= amount;
								this.objects[this.objectTarget].param = ((this.objects[this.objectTarget].param < 0) ? 0 : this.objects[this.objectTarget].param);
								this.objects[this.objectTarget].activate();
								break;
							}
							this.showMessage(TextRenderer.getText(15));
						} else {
							this.showMessage(TextRenderer.getText(17));
						}
					}
					break;
				}
				case 3: {
					if (playerSprite.action == 36 && playerSprite.frameIndex == 3) {
						if (this.objects[this.objectTarget].powered) {
							if (playerSprite.frameIndex == 3) {
								if (this.player.collected[this.objects[this.objectTarget].param]) {
									if (!this.objects[this.objectTarget].flipped) {
										this.objects[this.objectTarget].flipped = true;
										this.objects[this.objectTarget].activate();
										this.showMessage(new StringBuffer().append(TextRenderer.getText(30)).append(" ").append(TextRenderer.getText(21)).toString());
									} else {
										this.showMessage(TextRenderer.getText(28));
									}
								} else {
									this.showMessage(new StringBuffer().append(TextRenderer.getText(23)).append(" (").append(TextRenderer.getText(23 + this.objects[this.objectTarget].param)).append(")").toString());
								}
							}
						} else {
							this.showMessage(TextRenderer.getText(17));
						}
					}
					break;
				}
				case 4: {
					if (playerSprite.action == 36 && playerSprite.frameIndex == 3) {
						if (this.objects[this.objectTarget].powered) {
							// Events are started only for activateEvent above 0, so trigger 0
							// cannot be started from an object. startEvent ignores triggers
							// already done.
							if (this.objects[this.objectTarget].activateEvent > 0) {
								this.startEvent(this.objects[this.objectTarget].activateEvent);
							}
							this.showMessage(new StringBuffer().append(TextRenderer.getText(31)).append(" ").append(TextRenderer.getText(19)).toString());
							if (this.objects[this.objectTarget].sprite != null) {
								this.objects[this.objectTarget].activate();
							}
						} else {
							this.showMessage(new StringBuffer().append(TextRenderer.getText(31)).append(" ").append(TextRenderer.getText(20)).toString());
						}
					}
					break;
				}
				case 6: {
					if (this.objects[this.objectTarget].powered && playerSprite.action == 36 && playerSprite.frameIndex == 3) {
						this.objects[this.objectTarget].activate();
					}
					break;
				}
				default: {
					if (playerSprite.action == 36 && playerSprite.frameIndex == 3 && this.objects[this.objectTarget].powered) {
						this.objects[this.objectTarget].activate();
					}
					break;
				}
			}
		}
		// Powered, drawable type 5 objects hurt the player by param when the player's left edge is
		// up to one tile to their left and within two tiles vertically.
		for (int index = 0; index < this.objectCount; ++index) {
			if (this.objects[index].type == 5 && this.objects[index].powered && this.objects[index].sprite.isDrawable()) {
				final int targetX = this.objects[index].sprite.posX;
				final int targetY = this.objects[index].sprite.posY;
				if (left >= targetX - this.tileWidth && left <= targetX && Math.abs(top - targetY) < this.tileHeight * 2 && this.player.canAttack()) {
					this.player.takeImpact(this.player.sprite.transform, this.objects[index].param);
					this.showMessage(TextRenderer.getText(29));
				}
			}
		}
		final int playerX = this.player.sprite.posX;
		// Scans the ten effect slots; a slot counts while active.
		int effectIndex = 10;
		while (--effectIndex >= 0) {
			if (this.effects.active[effectIndex]) {
				final int effectX = this.effects.spawnX[effectIndex];
				final int effectY = this.effects.spawnY[effectIndex];
				// Blast effects hurt only on their first age step, so each blast hits the player
				// at most once. The damage is 5..maxBlastDamage plus levelNumber minus the slot 3 count,
				// and never below 0.
				if (this.effects.ages[effectIndex] == 1 && Math.abs(playerX - effectX) < this.tileWidth * 2 && top - this.tileHeight < effectY && top + frameHeight + this.tileHeight > effectY) {
					int rawDamage;
					// With maxBlastDamage 10, level 3 and two items in slot 3, the roll 5..10
					// gives 6..11.
					final int damage = ((rawDamage = Util.randomInRange(5, this.maxBlastDamage) + this.levelNumber - this.inventoryCounts[3]) >= 0) ? rawDamage : 0;
					this.player.takeDamage((playerX < effectX) ? 2 : 0, damage);
				}
				for (int deviceIndex = 0; deviceIndex < this.devices.length; ++deviceIndex) {
					final AnimatedSprite deviceSprite = this.devices[deviceIndex].sprite;
					if (this.devices[deviceIndex].sprite.active && this.devices[deviceIndex].sprite.isDrawable()) {
						final int deviceWidth = deviceSprite.width;
						final int deviceHeight = deviceSprite.height;
						final int deviceLeft = deviceSprite.posX - deviceWidth / 2;
						final int deviceTop = deviceSprite.posY - deviceHeight;
						// Devices within a tile of the blast take 5..maxBlastDamage plus
						// levelNumber, with no reduction from inventory; each hit a device
						// confirms adds 50 and 20.
						if (Math.abs(deviceLeft - this.effects.spawnX[effectIndex]) < this.tileWidth && deviceTop - this.tileHeight < this.effects.spawnY[effectIndex] && deviceTop + deviceHeight + this.tileHeight > this.effects.spawnY[effectIndex] && this.devices[deviceIndex].takeHit((effectX + frameWidth / 2 > deviceLeft + deviceWidth / 2) ? 2 : 0, Util.randomInRange(5, this.maxBlastDamage) + this.levelNumber)) {
							this.scoreBonus += 50;
							this.scoreTotal += 20;
						}
					}
				}
			}
		}
		// The slot index is cast to byte before it is stored.
		this.itemTarget = (byte) this.findNearbyItem();
		if (this.player.fireKey && this.itemTarget >= 0) {
			final int itemType;
			// Types 1 to 4 set the matching collected flag, which the HUD shows as a coloured
			// marker. Type 6 unlocks weapon variant, type 5 adds one to inventory count variant
			// (which must be 0..6), and type 7 raises the weapon level.
			if ((itemType = this.itemSlots[this.itemTarget].itemType) > 0 && itemType < 5) {
				this.player.collected[itemType] = true;
				this.scoreTotal += 10;
				this.itemSlots[this.itemTarget].sprite.active = false;
				this.itemSlots[this.itemTarget].sprite.visible = false;
			} else if (itemType == 6) {
				this.newWeaponAlert = true;
				this.unlockedWeapons[this.itemSlots[this.itemTarget].variant] = true;
				this.showText(new StringBuffer().append(TextRenderer.getText(3)).append("~").append(Gameplay.weaponNames[this.itemSlots[this.itemTarget].variant]).append("~").append(TextRenderer.getText(160)).toString(), -1);
				this.scoreTotal += 500;
				this.itemSlots[this.itemTarget].sprite.active = false;
				this.itemSlots[this.itemTarget].sprite.visible = false;
			} else if (itemType == 5) {
				this.inventoryCounts[this.itemSlots[this.itemTarget].variant]++;
				this.scoreTotal += 1000;
				this.showText(TextRenderer.getText(43 + this.itemSlots[this.itemTarget].variant), -1);
				this.itemSlots[this.itemTarget].sprite.active = false;
				this.itemSlots[this.itemTarget].sprite.visible = false;
			} else if (itemType == 7) {
				String prefix = "";
				String message;
				// Only a higher level is taken: variant 3 over level 2 sets 3 and removes the
				// item, while variant 2 under level 3 only shows a message and the item stays.
				if (this.itemSlots[this.itemTarget].variant > this.player.weaponLevel) {
					message = new StringBuffer().append(prefix).append("~- ").append(TextRenderer.getText(37)).append(" (").append(this.itemSlots[this.itemTarget].variant).append(")").toString();
					this.player.weaponLevel = (byte) this.itemSlots[this.itemTarget].variant;
					this.itemSlots[this.itemTarget].sprite.active = false;
					this.itemSlots[this.itemTarget].sprite.visible = false;
				} else {
					message = new StringBuffer().append(prefix).append("~- ").append(TextRenderer.getText(37)).append(" (").append(this.itemSlots[this.itemTarget].variant).append(")~").append(TextRenderer.getText(99)).append("(").append(this.player.weaponLevel).append(")").toString();
				}
				this.showText(message, -1);
			}
			this.needRedraw = true;
		}
		// Looting consumes fireKey and can give both rewards at once. Each reward is zeroed once
		// taken, and when both are zero findLootableDevice no longer offers the device. A weapon
		// level that is not higher is reported but left on the device.
		if (this.lootTarget != -1 && this.player.fireKey) {
			this.player.fireKey = false;
			String message = new StringBuffer().append(TextRenderer.getText(38)).append(" ").toString();
			this.needRedraw = true;
			if (this.devices[this.lootTarget].rewardAmount > 0) {
				if (this.devices[this.lootTarget].rewardAmount > this.player.weaponLevel) {
					message = new StringBuffer().append(message).append("~- ").append(TextRenderer.getText(37)).append(" (").append(this.devices[this.lootTarget].rewardAmount).append(")").toString();
					this.player.weaponLevel = (byte) this.devices[this.lootTarget].rewardAmount;
					this.devices[this.lootTarget].rewardAmount = 0;
				} else {
					message = new StringBuffer().append(message).append("~- ").append(TextRenderer.getText(37)).append(" (").append(this.devices[this.lootTarget].rewardAmount).append(")~").append(TextRenderer.getText(99)).append("(").append(this.player.weaponLevel).append(")").toString();
				}
			}
			if (this.devices[this.lootTarget].rewardItem != 0) {
				message = new StringBuffer().append(message).append("~- ").append(TextRenderer.getText(36)).append(" (").append(TextRenderer.getText(23 + this.devices[this.lootTarget].rewardItem)).append(")").toString();
				this.player.collected[this.devices[this.lootTarget].rewardItem] = true;
				this.devices[this.lootTarget].rewardItem = 0;
			}
			this.showText(message, -1);
		}
		// Health never ends the frame negative; checkGoals detects death through health 0 and
		// action 12.
		if (playerSprite.health < 0) {
			playerSprite.health = 0;
		}
	}

	/**
	 * Returns the first live, drawable device overlapping the player, or -1. Facing 0 needs the
	 * device to cover the player's left edge within the top half of the player; otherwise the
	 * device's left edge must lie within the player's width.
	 */
	public final byte findCollidingDevice() {
		if (this.devices != null) {
			final AnimatedSprite playerSprite = this.player.sprite;
			final int playerWidth = playerSprite.width;
			final int playerHeight = playerSprite.height;
			final int playerLeft = playerSprite.posX - playerWidth / 2;
			final int playerTop = playerSprite.posY - playerHeight;
			for (int i = 0; i < this.devices.length; ++i) {
				final AnimatedSprite deviceSprite;
				if ((deviceSprite = this.devices[i].sprite).active && deviceSprite.isDrawable() && this.devices[i].isLive()) {
					final int deviceWidth = deviceSprite.width;
					final int deviceHeight = deviceSprite.height;
					final int deviceLeft = deviceSprite.posX - deviceWidth / 2;
					final int deviceTop = deviceSprite.posY - deviceHeight;
					if (playerSprite.transform == 0) {
						if (deviceTop <= playerTop + playerHeight / 2 && deviceTop + deviceHeight >= playerTop && deviceLeft <= playerLeft && deviceLeft + deviceWidth >= playerLeft) {
							return (byte) i;
						}
					} else if (deviceTop <= playerTop + playerHeight && deviceTop + deviceHeight >= playerTop && deviceLeft >= playerLeft && deviceLeft <= playerLeft + playerWidth) {
						return (byte) i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the lowest-index usable object of types 2, 3, 4, 6, 9, 10 or 12 within half its
	 * width horizontally and two tiles vertically of the player's feet.
	 */
	private int findNearbyObject() {
		final int playerX = this.player.sprite.posX;
		final int playerY = this.player.sprite.posY;
		for (int index = 0; index < this.objectCount; ++index) {
			final GameObject obj = this.objects[index];
			final AnimatedSprite target = obj.sprite;
			if ((obj.type == 6 || obj.type == 2 || obj.type == 4 || obj.type == 3 || obj.type == 9 || obj.type == 10 || obj.type == 12) && Math.abs(playerX - target.posX) < target.width / 2 && Math.abs(playerY - target.posY) < this.tileHeight * 2 && obj.usable) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Advances one frame for the current state. State 8 runs GameScreen to completion before
	 * returning. In state 2 the order matters: targets are found before the player moves, so icons
	 * lag one frame, and combat runs after every actor updated. In state 7 the queued advance or
	 * skip moves the dialog along.
	 */
	private void updateState() {
		if (Gameplay.gameState == 8) {
			final byte previousSlot = this.selectedWeapon;
			Screen.clearCurrent();
			super.active = false;
			final GameScreen screen = new GameScreen(this.faceSheet, this);
			screen.run();
			this.newWeaponAlert = false;
			this.resetInput();
			this.mapView.grid.dirty = true;
			this.needRedraw = true;
			super.active = true;
			// Keeps any state the menu screen chose; only a plain return resumes play.
			if (Gameplay.gameState == 8) {
				Gameplay.gameState = 2;
			}
			this.firstFrame = true;
			// Switching weapons refills ammo to twice the new weapon's column 3.
			if (previousSlot != this.selectedWeapon) {
				this.player.ammo = (byte) (Gameplay.weaponStats[this.selectedWeapon][3] * 2);
			}
		}
		if (Gameplay.gameState == 2) {
			if (this.timeRemaining > 0) {
				--this.timeRemaining;
			}
			++this.frameCounter;
			if (this.frameCounter >= 100) {
				this.frameCounter = 0;
			}
			this.mapView.updateAnimation();
			this.objectTarget = this.findNearbyObject();
			this.lootTarget = this.findLootableDevice();
			this.player.updateMovement();
			Device.alertNearby(this.player.sprite.posX, this.player.sprite.posY, this.player.sprite.transform);
			if (this.devices != null) {
				for (int i = 0; i < this.devices.length && this.devices[i] != null; ++i) {
					this.devices[i].update();
				}
			}
			for (int i = 0; i < this.enemyCount; ++i) {
				this.enemies[i].update();
			}
			for (int i = 0; i < this.objectCount; ++i) {
				this.objects[i].tick();
			}
			this.effects.update();
			this.updateCombat();
			this.checkTriggers();
			return;
		}
		if (Gameplay.gameState == 7) {
			if (this.advanceRequested) {
				this.advanceRequested = false;
				++this.eventFrame;
				// After the last line the trigger is marked done. When it is the arrowTarget
				// trigger, the level ends as a win.
				if (this.eventFrame >= this.dialogIndices[this.eventIndex].length) {
					this.triggerDone[this.eventIndex] = true;
					Gameplay.gameState = 2;
					if (this.eventIndex == this.arrowTarget) {
						Gameplay.gameState = 6;
						this.exitMode = 2;
					}
				}
			}
			// Skipping shows text 42 and closes the event at once, with the same win rule as
			// finishing it.
			if (this.skipRequested) {
				this.showMessage(TextRenderer.getText(42));
				this.triggerDone[this.eventIndex] = true;
				Gameplay.gameState = 2;
				if (this.eventIndex == this.arrowTarget) {
					Gameplay.gameState = 6;
					this.exitMode = 2;
				}
			}
		}
	}

	/**
	 * Scans triggers from the highest index down. Each matching one calls startEvent, so when
	 * several match in one frame, the lowest index is left playing.
	 */
	private void checkTriggers() {
		int index = this.triggerX.length;
		while (--index >= 0) {
			// A trigger fires near its spot only while not yet done; those flagged as repeating
			// need hintsOn on. An x of 0 turns the trigger off.
			if (!this.triggerDone[index] && this.triggerX[index] > 0 && Math.abs(this.player.sprite.posX - this.triggerX[index]) <= this.tileWidth >> 1 && Math.abs(this.player.sprite.posY - this.triggerY[index]) <= this.tileHeight * 2 && (!this.triggerRepeat[index] || this.hintsOn)) {
				this.startEvent(index);
			}
		}
	}

	/**
	 * Starts a dialog event unless it is already done. Linked triggers are marked done first so
	 * they cannot fire afterwards; the event's own done flag is set only when it finishes or is
	 * skipped.
	 */
	private void startEvent(final int triggerIndex) {
		if (!this.triggerDone[triggerIndex]) {
			Gameplay.gameState = 7;
			this.eventFrame = 0;
			this.eventIndex = triggerIndex;
			this.resetInput();
			this.skipRequested = false;
			for (int link = 0; link < this.linkedTriggers[this.eventIndex].length; ++link) {
				this.triggerDone[this.linkedTriggers[this.eventIndex][link]] = true;
			}
		}
	}

	private void resetInput() {
		this.moveLeft = false;
		this.moveRight = false;
		this.moveDown = false;
		this.moveUp = false;
		this.actionKey = false;
		this.menuKey = false;
		this.fireKey = false;
	}

	/**
	 * Checks the win and loss conditions once per frame. The exit box reaches one tile either side
	 * and three tiles up or down. State 6 then counts exitDelay down to the switch to 4. A death
	 * or timeout sets 48 and the countdown starts in the same call.
	 */
	private void checkGoals() {
		if (this.arrowTarget < 0 && this.player.sprite.posX > this.exitX - this.tileWidth && this.player.sprite.posX < this.exitX + this.tileWidth && this.player.sprite.posY < this.exitY + this.tileHeight * 3 && this.player.sprite.posY > this.exitY - this.tileHeight * 3) {
			Gameplay.gameState = 6;
			this.exitMode = 2;
		}
		if (this.player.sprite.health <= 0 && this.player.sprite.action == 12 && Gameplay.gameState == 2) {
			Gameplay.gameState = 6;
			this.exitMode = 3;
			this.exitDelay = 48;
		}
		if (Gameplay.gameState == 6) {
			if (this.exitDelay > 0) {
				--this.exitDelay;
			} else {
				Gameplay.gameState = 4;
			}
		}
		if (this.timeRemaining == 0 && Gameplay.gameState == 2) {
			Gameplay.gameState = 6;
			this.exitMode = 3;
			this.exitDelay = 48;
		}
	}

	/**
	 * Messages are dropped while Device.isDialogOpen() is true; otherwise a new message replaces
	 * the current one and restarts its 30-frame display.
	 */
	private void showMessage(final String message) {
		if (Device.isDialogOpen()) {
			return;
		}
		this.pendingMessage = message;
		this.messageTimer = 0;
	}

	/**
	 * Amounts of zero or less are ignored. The number starts one tile above y and lives 10 frames.
	 */
	public final void addFloatingText(final int index, final int amount, final int x, final int y, final int color) {
		if (amount > 0) {
			this.floatColor[index] = color;
			this.floatAmount[index] = amount;
			this.floatX[index] = x;
			this.floatY[index] = y - this.tileHeight;
			this.floatLife[index] = 10;
		}
	}

	/**
	 * Opens a modal prompt in state 9 until a dismiss key arrives in onKeyPressed. The text is
	 * wrapped to the screen width less 9 pixels.
	 */
	public final void showText(final String text, final int face) {
		// A negative value selects the default of 255; draw later sets promptFace to 11 anyway.
		this.promptFace = ((face >= 0) ? face : 255);
		this.resetInput();
		TextRenderer.setFont("fontSmall");
		this.promptText = TextRenderer.wrapText(text, Display2.width - 6 - 3);
		Gameplay.gameState = 9;
	}

	/**
	 * Paints one frame. The first switch draws the map and HUD under every in-level state unless
	 * devices are paused; the second adds the overlay for the state. Exceptions are printed and
	 * swallowed so the footer still draws.
	 */
	public final void draw(final Graphics graphics, final boolean pointerActive) {
		try {
			graphics.setClip(0, 0, Display2.width, Display2.height);
			graphics.setColor(16711680);
			switch (Gameplay.gameState) {
				case 2:
				case 6:
				case 7:
				case 8:
				case 9: {
					if (!Device.isPaused()) {
						this.mapView.render(graphics);
						this.paintHud(graphics);
					}
					break;
				}
				default: {
					break;
				}
			}
			switch (Gameplay.gameState) {
				case 1: {
					// The progress bar is 100 pixels wide and centred, so loadProgress maps
					// directly to filled pixels.
					final int barX = Display2.width / 2 - 50;
					final int barY = Display2.height - 20;
					graphics.setColor(0);
					graphics.fillRect(1, Display2.centerY, Display2.width - 2, Display2.centerY);
					graphics.setColor(0);
					graphics.fillRect(barX + 1, barY + 1, 100, 3);
					TextRenderer.setFont("fontBig");
					graphics.setColor(16777215);
					new TextRenderer().drawText(graphics, Display2.centerY + Display2.centerY / 2, new StringBuffer().append(TextRenderer.getText(120)).append(" ").append(this.levelNumber).toString());
					graphics.setColor(65280);
					graphics.fillRect(barX, barY - 10, this.loadProgress, 3);
					graphics.setColor(43520);
					graphics.drawRect(barX, barY - 11, 100, 4);
					graphics.setColor(16777215);
					new TextRenderer().drawText(graphics, barY, new StringBuffer().append("").append(this.loadProgress).toString());
					break;
				}
				case 2: {
					this.paintWorld(graphics);
					this.paintStatus(graphics);
					break;
				}
				// Draws text 18 full screen: once through TextRenderer, then as an offset shadow
				// and highlight with drawString anchor 33 (bottom and horizontal centre).
				case 3: {
					graphics.setColor(0);
					graphics.fillRect(0, 0, Display2.width, Display2.height);
					TextRenderer.setFont("fontBig");
					graphics.setColor(16777215);
					new TextRenderer().drawText(graphics, Display2.centerY - 20, TextRenderer.getText(18));
					graphics.setColor(8947712);
					graphics.drawString(TextRenderer.getText(18), Display2.centerX, Display2.centerY - 20, 33);
					graphics.setColor(16776960);
					graphics.drawString(TextRenderer.getText(18), Display2.centerX - 1, Display2.centerY - 21, 33);
					break;
				}
				case 6: {
					this.paintWorld(graphics);
					this.paintStatus(graphics);
					paintGrid(graphics);
					TextRenderer.setFont("fontBig");
					// Text 18 for a win (exitMode 2), text 163 for any other exit.
					final String bannerText = TextRenderer.wrapText(TextRenderer.getText((this.exitMode == 2) ? 18 : 163), Display2.width - 2);
					final int bannerHeight = TextRenderer.textHeight();
					graphics.setColor(88577);
					graphics.fillRect(0, Display2.centerY - bannerHeight / 2 - 2, Display2.width, bannerHeight + 4);
					graphics.setColor(0);
					graphics.fillRect(0, Display2.centerY - bannerHeight / 2 - 1, Display2.width, bannerHeight + 2);
					graphics.setColor(16777215);
					new TextRenderer().drawText(graphics, Display2.centerY - 10, bannerText);
					break;
				}
				case 7: {
					this.paintWorld(graphics);
					this.paintStatus(graphics);
					paintGrid(graphics);
					TextRenderer.setFont("fontSmall");
					// A face 0..9 narrows the wrap width by the face's width; face 0 goes at the
					// left, other faces at the right.
					final int face = Gameplay.faceIndices[this.eventIndex][this.eventFrame];
					final String lines = TextRenderer.wrapText(this.dialogLines[this.dialogIndices[this.eventIndex][this.eventFrame]], Display2.width - 6 - ((face < 10) ? this.faceSheet.getFrameWidth(face) : 0));
					Gameplay.hudHeightPx = TextRenderer.textHeight() + 5;
					// The box never shrinks below four text heights plus 5 pixels, so short lines
					// keep a steady height.
					if (Gameplay.hudHeightPx < 4 * TextRenderer.textHeight() + 5) {
						Gameplay.hudHeightPx = 4 * TextRenderer.textHeight() + 5;
					}
					Gameplay.hudTop = Display2.height - Gameplay.hudHeightPx - 25;
					graphics.setColor(88577);
					graphics.fillRoundRect(0, Gameplay.hudTop, Display2.width, Gameplay.hudHeightPx, 10, 10);
					graphics.setColor(0);
					graphics.fillRoundRect(3, Gameplay.hudTop + 3, Display2.width - 6, Gameplay.hudHeightPx - 6, 10, 10);
					if (face == 0) {
						graphics.setColor(16777215);
						this.faceSheet.drawFrame(graphics, face, 3, Gameplay.hudTop - 3 + Gameplay.hudHeightPx, 36, 0);
						new TextRenderer().drawText(graphics, this.faceSheet.getFrameWidth(face) + 6 - 3, Gameplay.hudTop + 3, lines, false);
					} else {
						if (face < 10) {
							graphics.setColor(16777215);
							this.faceSheet.drawFrame(graphics, face, Display2.width - 3, Gameplay.hudTop - 3 + Gameplay.hudHeightPx, 40, 0);
						} else {
							graphics.setColor(16777215);
						}
						new TextRenderer().drawText(graphics, 6, Gameplay.hudTop + 3, lines, true);
					}
					// Soft-key labels: text 41 in the bottom-left box and text 40 in the
					// bottom-right box.
					final int leftLabelWidth = TextRenderer.textWidth(TextRenderer.getText(41));
					final int leftLabelHeight = TextRenderer.textHeight();
					graphics.setColor(88577);
					graphics.fillRoundRect(1, Display2.height - leftLabelHeight - 4, leftLabelWidth + 8, leftLabelHeight + 4, 10, 10);
					graphics.setColor(0);
					graphics.fillRoundRect(3, Display2.height - leftLabelHeight - 2, leftLabelWidth + 4, leftLabelHeight, 10, 10);
					graphics.setColor(16777215);
					new TextRenderer().drawText(graphics, 5, Display2.height - 22, TextRenderer.getText(41));
					final int rightLabelWidth = TextRenderer.textWidth(TextRenderer.getText(40));
					final int rightLabelHeight = TextRenderer.textHeight();
					graphics.setColor(88577);
					graphics.fillRoundRect(Display2.width - rightLabelWidth - 9, Display2.height - rightLabelHeight - 4, rightLabelWidth + 8, rightLabelHeight + 4, 10, 10);
					graphics.setColor(0);
					graphics.fillRoundRect(Display2.width - rightLabelWidth - 7, Display2.height - rightLabelHeight - 2, rightLabelWidth + 4, rightLabelHeight, 10, 10);
					graphics.setColor(16777215);
					new TextRenderer().drawText(graphics, Display2.width - rightLabelWidth - 5, Display2.height - 22, TextRenderer.getText(40));
					break;
				}
				case 8: {
					this.paintWorld(graphics);
					this.paintStatus(graphics);
					graphics.setColor(0);
					paintGrid(graphics);
					break;
				}
				case 9: {
					this.paintWorld(graphics);
					this.paintStatus(graphics);
					paintGrid(graphics);
					TextRenderer.setFont("fontSmall");
					this.promptFace = 11;
					TextRenderer.wrapText(this.promptText, Display2.width - 6 - ((this.promptFace < 10) ? this.faceSheet.getFrameWidth(this.promptFace) : 0));
					Gameplay.hudHeightPx = TextRenderer.textHeight() + 5;
					if (Gameplay.hudHeightPx < 4 * TextRenderer.textHeight() + 5) {
						Gameplay.hudHeightPx = 4 * TextRenderer.textHeight() + 5;
					}
					Gameplay.hudTop = Display2.height - Gameplay.hudHeightPx - 25;
					graphics.setColor(88577);
					graphics.fillRoundRect(0, Gameplay.hudTop, Display2.width, Gameplay.hudHeightPx, 10, 10);
					graphics.setColor(0);
					graphics.fillRoundRect(3, Gameplay.hudTop + 3, Display2.width - 6, Gameplay.hudHeightPx - 6, 10, 10);
					if (this.promptFace == 0) {
						graphics.setColor(16777215);
						this.faceSheet.drawFrame(graphics, this.promptFace, 3, Gameplay.hudTop - 3 + Gameplay.hudHeightPx, 36, 0);
						new TextRenderer().drawText(graphics, Gameplay.hudTop + 3 + 0, TextRenderer.wrapText(this.promptText, Display2.width - 6 - this.faceSheet.getFrameWidth(0)));
						break;
					}
					if (this.promptFace < 10) {
						graphics.setColor(16777215);
						this.faceSheet.drawFrame(graphics, this.promptFace, Display2.width, Gameplay.hudTop - 3 + Gameplay.hudHeightPx, 40, 0);
						new TextRenderer().drawText(graphics, Gameplay.hudTop + 3 + 0, TextRenderer.wrapText(this.promptText, Display2.width - 6 - this.faceSheet.getFrameWidth(this.promptFace) - 3));
						break;
					}
					graphics.setColor(16777215);
					new TextRenderer().drawText(graphics, Gameplay.hudTop + 3 + 0, TextRenderer.wrapText(this.promptText, Display2.width - 6));
					break;
				}
				default: {
					break;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		graphics.setClip(0, 0, Display2.width, Display2.height);
		graphics.setColor(16777215);
		// Anchor 20 is top-left in the MIDP Graphics constants.
		graphics.drawString(this.footerText, 30, 2, 20);
	}

	/**
	 * Draws the map, then on a shot-flash frame covers it black with the red aim line. It then
	 * draws bordered layers, explosion frames chosen by effect age, the HUD and the exit arrow.
	 * All world positions become screen positions by subtracting the map origin and adding viewX
	 * and viewY.
	 */
	private void paintWorld(final Graphics graphics) {
		if (this.firstFrame) {
			this.mapView.dirty = true;
			this.firstFrame = false;
		}
		this.mapView.render(graphics);
		if (this.shotFlash) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Display2.width, Display2.height);
			graphics.setColor(16711680);
			graphics.drawLine(this.aimStartX - this.mapView.originX + this.viewX, this.aimLineY - this.mapView.originY + this.viewY, this.aimEndX - this.mapView.originX + this.viewX, this.aimLineY - this.mapView.originY + this.viewY);
		}
		this.mapView.renderWithBorders(graphics);
		int effectIndex = 10;
		while (--effectIndex >= 0) {
			if (this.effects.active[effectIndex]) {
				this.effects.explosion.drawFrame(graphics, this.effects.explosionFrames[this.effects.ages[effectIndex]], this.effects.spawnX[effectIndex] - this.mapView.originX + this.viewX, this.effects.spawnY[effectIndex] - this.mapView.originY + this.viewY, 3, 0);
			}
		}
		this.paintHud(graphics);
		// The arrow is drawn only when an exit exists (both coordinates nonzero) and is in the
		// view; it sways by up to 8 pixels over five frames.
		if (this.exitX != 0 && this.exitY != 0 && this.mapView.overlapsView(this.exitX, this.exitY, 0, 0)) {
			this.arrowSprite.drawFrame(graphics, 0, this.exitX - this.mapView.originX + this.frameTick % 5 * 2 + this.viewX + 1, this.exitY - this.mapView.originY + this.viewY, 0, this.exitDirection);
		}
	}

	/**
	 * Paints only the map and HUD, catching any exception so the caller's own drawing can
	 * continue.
	 */
	public final void paintBackground(final Graphics graphics) {
		try {
			this.mapView.render(graphics);
			this.paintHud(graphics);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Rebuilds the cached HUD image only when needRedraw is set. That image holds the ammo rows,
	 * the weapon-level bars and the collected-item markers. On every call it blits the cache,
	 * blanks the health area and draws the moving health gradient. Frame 2 goes on top each time,
	 * since the cache does not include it.
	 */
	private void paintHud(final Graphics graphics) {
		if (this.needRedraw) {
			this.needRedraw = false;
			final Graphics hudGraphics;
			(hudGraphics = this.hudBuffer.getGraphics()).setColor(7809835);
			hudGraphics.fillRect(0, 0, Display2.width, this.hudSheet.getFrameHeight(0));
			hudGraphics.setColor(12634238);
			hudGraphics.setClip(this.hudBarX[0], 0, this.hudSheet.getFrameWidth(0), this.hudSheet.getFrameHeight(0));
			// The top ammo row shows 3 pixels per pair of shots and the second row adds 3 for an
			// odd shot, so ammo 7 draws 9 and 12 pixels.
			hudGraphics.fillRect(this.hudBarX[0], this.hudBarY[0], this.player.ammo / 2 * 3, 3);
			hudGraphics.fillRect(this.hudBarX[2], this.hudBarY[2], this.player.ammo / 2 * 3 + ((this.player.ammo % 2 == 0) ? 0 : 3), 3);
			hudGraphics.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
			this.hudSheet.drawFrame(hudGraphics, 0, this.hudCellX[0], 0, 0, 0);
			hudGraphics.setColor(16776960);
			hudGraphics.setClip(this.hudBarX[4] - this.hudSheet.getFrameWidth(1), 0, this.hudSheet.getFrameWidth(1), this.hudSheet.getFrameHeight(1));
			hudGraphics.fillRect(this.hudBarX[4] - this.player.weaponLevel, this.hudBarY[4], this.player.weaponLevel, this.hudSheet.getFrameHeight(0));
			hudGraphics.setClip(this.hudBarX[5], 0, this.hudSheet.getFrameWidth(3), this.hudSheet.getFrameHeight(3));
			hudGraphics.fillRect(this.hudBarX[5], this.hudBarY[5], this.player.weaponLevel, this.hudSheet.getFrameHeight(0));
			hudGraphics.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
			hudGraphics.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
			this.hudSheet.drawFrame(hudGraphics, 1, this.hudCellX[1], 0, 0, 0);
			this.hudSheet.drawFrame(hudGraphics, 3, this.hudCellX[3], 0, 0, 0);
			if (this.player.collected[1]) {
				hudGraphics.setColor(16711680);
				hudGraphics.fillRect(this.hudBarX[6], this.hudBarY[6], 4, this.hudSheet.getFrameHeight(0));
			}
			if (this.player.collected[2]) {
				hudGraphics.setColor(65280);
				hudGraphics.fillRect(this.hudBarX[7], this.hudBarY[7], 4, this.hudSheet.getFrameHeight(0));
			}
			if (this.player.collected[3]) {
				hudGraphics.setColor(16776960);
				hudGraphics.fillRect(this.hudBarX[8], this.hudBarY[8], 4, this.hudSheet.getFrameHeight(0));
			}
			if (this.player.collected[4]) {
				hudGraphics.setColor(255);
				hudGraphics.fillRect(this.hudBarX[9], this.hudBarY[9], 4, this.hudSheet.getFrameHeight(0));
			}
			hudGraphics.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
			this.hudSheet.drawFrame(hudGraphics, 4, this.hudCellX[4], 0, 0, 0);
		}
		graphics.drawImage(this.hudBuffer, this.hudX, this.hudY, 0);
		graphics.setColor(0);
		graphics.fillRect(this.hudBarX[4] + this.hudX, this.hudBarY[4] + this.hudY, this.hudBarX[5] - this.hudBarX[4], this.hudSheet.getFrameHeight(0));
		if (this.player.sprite.health > 0) {
			// Health becomes 0..200 for the colour: full health gives red 55 and green 200 scaled
			// by step/6, and half gives 155 and 100. At or below half health every third frame
			// turns white.
			final int healthRatio = this.player.sprite.health * 200 / this.player.maxHealth;
			for (int step = 6; step > 0; --step) {
				graphics.setColor((255 - healthRatio) * step / 6, healthRatio * step / 6, 0);
				if (this.player.sprite.health <= this.player.maxHealth / 2 && this.frameCounter % 3 == 0) {
					graphics.setColor(16777215);
				}
				int stripX;
				// Wraps the strip inside the 34-pixel area: offset 32 with step 6 gives 167, past
				// 162, so it moves back to 133.
				if ((stripX = this.hudBarX[4] + this.scrollOffset + step) > this.hudBarX[5] - 1) {
					stripX -= this.hudBarX[5] - this.hudBarX[4];
				}
				graphics.fillRect(stripX + this.hudX, this.hudBarY[4] + this.hudY, 1, this.hudSheet.getFrameHeight(0));
			}
			if (Gameplay.gameState == 2) {
				++this.scrollOffset;
				if (this.scrollOffset > this.hudBarX[5] - this.hudBarX[4]) {
					this.scrollOffset = 0;
				}
			}
		}
		this.hudSheet.drawFrame(graphics, 2, this.hudCellX[2] + this.hudX, this.hudY, 0, 0);
	}

	/**
	 * Draws the status layer. The pending message shows for 30 frames over a hatched strip; once
	 * it expires it is cleared and a small downward triangle is drawn near the bottom right,
	 * blinking red when a weapon was unlocked. Interaction icons, floating numbers, the timer and
	 * the radar follow.
	 */
	private void paintStatus(final Graphics graphics) {
		if (this.pendingMessage.length() != 0 && this.messageTimer < 30) {
			TextRenderer.setFont("fontSmall");
			TextRenderer.wrapText(this.pendingMessage, this.mapPixelWidth);
			final int fontHeight = TextRenderer.textHeight();
			final int rowY = Display2.height - fontHeight;
			graphics.setColor(0);
			for (int x = this.viewX - fontHeight; x < this.viewX + this.mapPixelWidth; x += 2) {
				graphics.drawLine(x, rowY, x + fontHeight, rowY + fontHeight);
			}
			++this.messageTimer;
			graphics.setColor(16777215);
			new TextRenderer().drawText(graphics, rowY, this.pendingMessage);
		} else {
			this.pendingMessage = "";
			final int bottom;
			final int lift;
			// With a new-weapon alert the triangle rises one pixel for three of every six frames.
			if (this.newWeaponAlert && this.frameCounter % 6 < 3) {
				bottom = Display2.height;
				lift = 4;
			} else {
				bottom = Display2.height;
				lift = 3;
			}
			final int iconY = bottom - lift;
			graphics.setColor((this.newWeaponAlert && this.frameCounter % 2 == 0) ? 16711680 : 11855872);
			graphics.drawLine(Display2.width - Display2.width / 10 - 6, iconY - 6, Display2.width - Display2.width / 10 + 6, iconY - 6);
			graphics.drawLine(Display2.width - Display2.width / 10 - 5, iconY - 5, Display2.width - Display2.width / 10 + 5, iconY - 5);
			graphics.drawLine(Display2.width - Display2.width / 10 - 4, iconY - 4, Display2.width - Display2.width / 10 + 4, iconY - 4);
			graphics.drawLine(Display2.width - Display2.width / 10 - 3, iconY - 3, Display2.width - Display2.width / 10 + 3, iconY - 3);
			graphics.drawLine(Display2.width - Display2.width / 10 - 2, iconY - 2, Display2.width - Display2.width / 10 + 2, iconY - 2);
			graphics.drawLine(Display2.width - Display2.width / 10 - 1, iconY - 1, Display2.width - Display2.width / 10 + 1, iconY - 1);
			graphics.drawLine(Display2.width - Display2.width / 10, iconY, Display2.width - Display2.width / 10, iconY);
		}
		if (this.lootTarget != -1) {
			this.iconSheet.drawFrame(graphics, 1, Display2.centerX - this.iconSheet.getFrameWidth(1) / 2, this.viewY, 17, 0);
		}
		if (this.objectTarget != -1) {
			this.iconSheet.drawFrame(graphics, 0, Display2.centerX + this.iconSheet.getFrameWidth(0) / 2, this.viewY, 17, 0);
		}
		if (this.itemTarget != -1) {
			this.iconSheet.drawFrame(graphics, 1, Display2.centerX - this.iconSheet.getFrameWidth(1) / 2, this.viewY, 17, 0);
		}
		for (int index = 0; index < this.floatLife.length; ++index) {
			if (this.floatLife[index] > 0) {
				graphics.setColor(this.floatColor[index]);
				graphics.drawString(new StringBuffer().append("").append(this.floatAmount[index]).toString(), this.floatX[index] - this.mapView.originX + this.viewX, this.floatY[index] + this.floatLife[index] - this.mapView.originY + this.viewY, 33);
				--this.floatLife[index];
			}
		}
		if (this.timeRemaining >= 0) {
			// The timer counts ten frames per second: 1234 frames give 123 seconds and show 2:03.
			final int minutes = this.timeRemaining / 10 / 60;
			final int seconds = this.timeRemaining / 10 - minutes * 60;
			graphics.setColor(0);
			// A black copy offset by one pixel sits under the white text as a shadow; anchor 17 is
			// top and horizontal centre.
			graphics.drawString(new StringBuffer().append("").append(minutes).append(":").append((seconds < 10) ? "0" : "").append(seconds).toString(), Display2.width - 30 + 1, this.viewY + 1, 17);
			graphics.setColor(16777215);
			graphics.drawString(new StringBuffer().append("").append(minutes).append(":").append((seconds < 10) ? "0" : "").append(seconds).toString(), Display2.width - 30, this.viewY, 17);
		}
		if (this.inventoryCounts[0] > 0) {
			// radar: pulsing circles at the screen edge point towards nearby living devices
			final int mapX = this.mapView.originX;
			final int mapY = this.mapView.originY;
			final int mapW = this.mapView.pixelWidth;
			final int mapH = this.mapView.pixelHeight;
			int index = this.devices.length;
			while (--index >= 0) {
				if (this.devices[index].sprite.visible && this.devices[index].sprite.health > 0) {
					boolean insideX = false;
					boolean insideY = false;
					// Markers for devices outside the view are clamped to the view edge on each
					// outside axis, at the device's centre.
					final int deviceX = this.devices[index].sprite.posX - (this.devices[index].sprite.width >> 1);
					final int deviceY = this.devices[index].sprite.posY - (this.devices[index].sprite.height >> 1);
					int markerX;
					if (deviceX < mapX) {
						markerX = this.viewX;
					} else if (deviceX > mapX + mapW) {
						markerX = this.viewX + mapW;
					} else {
						markerX = deviceX - mapX + this.viewX;
						insideX = true;
					}
					int markerY;
					if (deviceY < mapY) {
						markerY = this.viewY;
					} else if (deviceY > mapY + mapH) {
						markerY = this.viewY + mapH;
					} else {
						markerY = deviceY - mapY + this.viewY;
						insideY = true;
					}
					final int distanceX = Math.abs(deviceX - (markerX + mapX));
					final int distanceY = Math.abs(deviceY - (markerY + mapY));
					// The larger axis gap in hundredths of ten map widths: a 160-pixel view with
					// an 80-pixel gap gives 80 * 100 / 1600 = 5. Devices fully inside the view, or
					// beyond 10, get no marker.
					final int distance = ((distanceX < distanceY) ? distanceY : distanceX) * 100 / (mapW * 10);
					if ((markerX <= -1 && markerY <= -1) || (insideX && insideY) || distance > 10) {
						continue;
					}
					graphics.setColor(16711680);
					// The radius cycles up to 14 pixels with frameCounter and shrinks by the
					// distance, so farther devices pulse smaller.
					final int pulse = ((this.frameCounter & 7) << 1) - distance;
					final int radius = (pulse <= 0) ? 0 : pulse;
					graphics.drawArc(markerX - radius / 2, markerY - radius / 2, radius, radius, 0, 360);
				}
			}
		}
	}

	/**
	 * Darkens the whole screen with black diagonal lines every second pixel, behind overlays and
	 * banners.
	 */
	private static void paintGrid(final Graphics graphics) {
		graphics.setColor(0);
		for (int x = -Display2.height; x < Display2.width; x += 2) {
			graphics.drawLine(x, 0, x + Display2.height, Display2.height);
		}
	}

	/**
	 * Maps keys by state. In play, keypad codes '6' and '4' and actions 4 and 3 move right and
	 * left, '1' and '3' move diagonally up, '*' fires, '5' or action 9 acts, '0' opens the menu
	 * flag, and -7 opens the menu screen. '#' replays the last event. Prompt, dialog and menu
	 * states accept only their dismiss, advance or skip keys.
	 */
	public final void onKeyPressed(final int key, final int action) {
		if (Gameplay.gameState == 2) {
			if (key == -7) {
				Gameplay.gameState = 8;
			}
			if (action == 4 || key == 54) {
				this.moveRight = true;
				this.player.stop();
			}
			if (action == 3 || key == 52) {
				this.moveLeft = true;
				this.player.stop();
			}
			if (action == 1) {
				this.moveUp = true;
			}
			if (action == 2) {
				this.moveDown = true;
			}
			if (key == 49) {
				this.moveUp = true;
				this.moveLeft = true;
				this.player.stop();
			}
			if (key == 51) {
				this.moveUp = true;
				this.moveRight = true;
				this.player.stop();
			}
			if (key == 42 || key == 0) {
				this.fireKey = true;
			} else if (key == 53 || action == 9 || key == -5) {
				this.actionKey = true;
			} else if (key == 48 || key == -6) {
				this.menuKey = true;
			} else if (key == 35 && this.eventIndex >= 0) {
				this.triggerDone[this.eventIndex] = false;
				this.startEvent(this.eventIndex);
			}
		} else if (Gameplay.gameState == 9) {
			switch (key) {
				case -7:
				case -6:
				case -5:
				case 48:
				case 53: {
					Gameplay.gameState = 2;
					break;
				}
				default: {
					break;
				}
			}
		} else if (Gameplay.gameState == 7) {
			switch (key) {
				case -7:
				case -5:
				case 53: {
					this.advanceRequested = true;
					break;
				}
				case -6: {
					this.skipRequested = true;
					break;
				}
				default: {
					break;
				}
			}
		} else if (Gameplay.gameState == 8) {
			switch (key) {
				case -5:
				case 53: {
					Gameplay.gameState = 2;
					this.resetInput();
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Clears movement flags only in play. A key released during another state leaves its flag for
	 * resetInput to clear.
	 */
	public final void onKeyReleased(final int key, final int action) {
		if (Gameplay.gameState == 2) {
			if (action == 4 || key == 54) {
				this.moveRight = false;
				this.player.stop();
			}
			if (action == 3 || key == 52) {
				this.moveLeft = false;
				this.player.stop();
			}
			if (action == 1) {
				this.moveUp = false;
			}
			if (action == 2) {
				this.moveDown = false;
			}
			if (key == 48 || action == 10) {
				this.menuKey = false;
			}
			if (key == 49) {
				this.moveUp = false;
				this.moveLeft = false;
				this.player.stop();
			}
			if (key == 51) {
				this.moveUp = false;
				this.moveRight = false;
				this.player.stop();
			}
		}
	}

	/**
	 * Static accessors for other classes; setRedraw returns the value it assigned.
	 */
	public static boolean setRedraw(final Gameplay g, final boolean needRedraw) {
		return g.needRedraw = needRedraw;
	}

	public static int getViewX(final Gameplay g) {
		return g.viewX;
	}

	public static int getViewY(final Gameplay g) {
		return g.viewY;
	}

	public static void triggerEvent(final Gameplay g, final int triggerIndex) {
		g.startEvent(triggerIndex);
	}

	/**
	 * Throws any Throwable, checked ones included, without declaring it, through the unchecked
	 * cast to T. The RuntimeException return type lets callers write throw rethrow(e), so their
	 * catch blocks end without a return; the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
