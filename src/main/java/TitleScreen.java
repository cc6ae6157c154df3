/*
 * Runs the game's front end: the loading splash, a press-any-key title screen, the main menu with
 * its save-slot, options, help and about screens, and the loop that plays levels from a chosen
 * slot. update drives everything in one blocking loop, running each menu or sub-screen to
 * completion before acting on its selection. draw and paintBackground repaint according to the
 * shared static screenState (0 splash, 2 title, 3 black, 4 press-a-key, 5 main menu, 6
 * wait-for-key) and backdropMode. onKeyPressed only sets the flags keyHeld and exitRequested,
 * which these loops poll between sleeps. Settings live in the config.dat record and each slot in
 * reg<n>.dat, both read and written through SaveFile.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends Screen {

    /**
     * Two text palettes built in loadResources. Index 0 is set before text is drawn here and
     * passed to every sub-screen; index 1 goes only to MenuScreen as its second palette. Both must
     * exist before any menu runs.
     */
    public static int[][] palettes;
    /**
     * Shared by the loops in update and playLevel, which set it, and by draw and paintBackground,
     * which choose what to paint from it.
     */
    public static int screenState;
    /**
     * update resets this to 0 on each pass, and its outer loop stops when the value is 4 at the
     * end of a pass.
     */
    public static int loopStep;
    public static Image titleImage;
    /**
     * Set to 1 by onKeyPressed. It is cleared in loadResources and again after the wait-for-key
     * loop in playLevel, so a key from an earlier wait cannot end the next one.
     */
    private int exitRequested;
    /**
     * Records which info screen update has open. It is set to helpChoice, aboutChoice or
     * exitChoice and reset to 0 after every main-menu branch.
     */
    public static int menuChoice = 0;
    public static int helpChoice = 1;
    public static int aboutChoice = 2;
    public static int exitChoice = 3;

    // Splash stage drawn while loading; 3 draws nothing
    public static int backdropMode = 3;

    /**
     * Third byte of config.dat. It is read at load time and written back unchanged by saveConfig,
     * so the record keeps its three-byte layout.
     */
    private byte savedLevel;
    public boolean hintsOn = true;
    /**
     * Frame counter for the title screen, kept in 0 to 99. draw uses it to blink the prompt.
     */
    public int animFrame;
    /**
     * Set by any key press. update reads it in state 4 and clears it at the end of each pass, so
     * only keys pressed since the last pass count.
     */
    private boolean keyHeld;
    public TextRenderer logoRenderer;
    /**
     * Passed to every menu and info screen. update repaints the title into the back buffer on each
     * pass only while this is null.
     */
    private SpriteSheet spriteSheet;
    /**
     * Set to string 151 just before playLevel enters the wait-for-key state 6.
     */
    public String statusText;

    public final void loadResources() {
        try {
            // Initialises the display only once; later calls reuse it.
            if( !Display2.isReady() ) {
                Display2.init();
            }
            logoRenderer = new TextRenderer();
            this.exitRequested = 0;
            Util.markTime();
            TextRenderer.loadFont("fontSmall");
            TextRenderer.loadFont("console");
            TitleScreen.palettes = new int[2][];
            TextRenderer.loadStrings("txts.lang");
            this.active = true;
            Util.markTime();
            // screenState is still its default 0 here, so each clearCurrent repaints through
            // draw's splash branch. Each of the three backdrop stages stays on screen for its 2.5
            // s sleep.
            TitleScreen.backdropMode = 0;
            Screen.clearCurrent();
            Util.sleep(2500);
            Util.markTime();
            TitleScreen.backdropMode = 1;
            Screen.clearCurrent();
            TextRenderer.loadFont("fontBig");
            TextRenderer.setFont("fontSmall");
            // Both palettes start from TextRenderer.createPalette, and then only their entries 1
            // and 2 are replaced with fixed colours.
            TitleScreen.palettes[0] = TextRenderer.createPalette();
            TitleScreen.palettes[0][1] = -3998849;
            TitleScreen.palettes[0][2] = -13798051;
            TitleScreen.palettes[1] = TextRenderer.createPalette();
            TitleScreen.palettes[1][1] = -7752108;
            TitleScreen.palettes[1][2] = -14922179;
            Util.sleep(2500);
            Util.markTime();
            TitleScreen.backdropMode = 2;
            Screen.clearCurrent();
            Util.setVibrationEnabled(true);
            Util.setMusicEnabled(true);
            Util.sleep(2500);
            Util.sleep(2500);
            // From here on, repaints show the title layout instead of the splash.
            TitleScreen.screenState = 2;
            // When no save data exists, the bundled archive is imported first, so config.dat and
            // the slot records exist before the index and config are read.
            if (!SaveFile.hasSaveData()) {
                System.out.println("MONTANDO RMS");
                SaveFile.importArchive("rmsFileSystem.bin");
            }
            SaveFile.loadIndex();
            final SaveFile saveFile = new SaveFile("config.dat");
            saveFile.loadRecord();
            final DataInputStream input = saveFile.openInput();
            // The byte order is music, vibration, level, and it must match the order saveConfig
            // writes. A stored 1 means on; any other value means off.
            Util.setMusicEnabled(input.readByte() == 1);
            Util.setVibrationEnabled(input.readByte() == 1);
            this.savedLevel = input.readByte();
            saveFile.flushRecord();
            // The logo is only drawn by draw's splash branch, so it is dropped once the splash is
            // over.
            if (Display2.logoImage != null) {
                Display2.logoImage = null;
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Loads the image lazily and caches it in a static field. After unloadResources clears it, the
     * next call loads it again.
     */
    public static void loadTitleImage() {
        try {
            if (TitleScreen.titleImage == null) {
                TitleScreen.titleImage = Image.createImage("/title1.png");
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Frees the sprite sheet and the title image before cutscenes and gameplay. Callers restore
     * the image with loadTitleImage afterwards.
     */
    public final void unloadResources() {
        if (this.spriteSheet != null) {
            this.spriteSheet.release();
        }
        this.spriteSheet = null;
        TitleScreen.titleImage = null;
    }

    public final void update() {
        this.loadResources();
        this.keyHeld = false;
        // Starts at the press-any-key screen. A key press moves it to state 5, where the main menu
        // is shown on the next pass.
        TitleScreen.screenState = 4;
        do {
            TextRenderer.loadFont("fontSmall");
            Util.markTime();
            // The counter wraps at 100. For example, frame 99 becomes 100, and 100 is reset to 0.
            if (++this.animFrame >= 100) {
                this.animFrame = 0;
            }
            // Paints a black background and the title image into the back buffer so later
            // buffer-based repaints have the title.
            if (this.spriteSheet == null) {
                loadTitleImage();
                if (Display2.getBufferGraphics() != null) {
                    Display2.getBufferGraphics().setColor(0);
                    Display2.getBufferGraphics().fillRect(0, 0, Display2.width, Display2.height);
                    drawTitleImage(Display2.getBufferGraphics());
                }
            }
            this.active = true;
            Screen.clearCurrent();
            Util.sleep(100);
            TitleScreen.loopStep = 0;
            // A key pressed during state 4 sets keyHeld. This pass switches to state 5, and the
            // next pass runs the main menu.
            if (TitleScreen.screenState == 4) {
                if (this.keyHeld) {
                    TitleScreen.screenState = 5;
                }
            }
            else if (TitleScreen.screenState == 5) {
                this.active = false;
                final MenuScreen menuScreen;
                (menuScreen = new MenuScreen(5, 95, "fontBig", "fontBig", TitleScreen.palettes[0], TitleScreen.palettes[1], 111, 6, true, TextRenderer.getString(100), this.spriteSheet)).run();
                this.active = true;
                final byte selected;
                // Main menu choices: 0 load slot, 1 new game in slot, 2 options, 3 help, 4 about,
                // 5 exit confirm.
                switch (selected = menuScreen.selected) {
                    case 0:
                    case 1: {
                        // Six entries: the labels of slots reg1 to reg5 at indices 0 to 4, and a
                        // back entry at index 5. Choosing index 5 returns to the main menu.
                        final String[] slotLabels = new String[6];
                        for (int i = 0; i < 5; ++i) {
                            slotLabels[i] = readRegisterLabel(i + 1);
                        }
                        slotLabels[5] = TextRenderer.getString(80);
                        final MenuScreen slotMenu;
                        (slotMenu = new MenuScreen(5, 95, "fontBig", "fontSmall", TitleScreen.palettes[0], TitleScreen.palettes[1], slotLabels, true, TextRenderer.getString(102), this.spriteSheet)).run();
                        slotMenu.release();
                        final byte slot;
                        if ((slot = slotMenu.selected) == 5) {
                            break;
                        }
                        boolean proceed = true;
                        if (selected == 1) {
                            // A slot whose label differs from the empty-slot string 108 already
                            // holds a game. Starting a new game there first asks to overwrite, and
                            // play continues only if the first option (index 0) is chosen.
                            if (!readRegisterLabel(slot + 1).equals(TextRenderer.getString(108))) {
                                final MenuScreen overwriteMenu;
                                (overwriteMenu = new MenuScreen(5, 95, "fontSmall", "fontBig", TitleScreen.palettes[0], TitleScreen.palettes[1], 97, 2, true, TextRenderer.getString(106), this.spriteSheet)).run();
                                overwriteMenu.release();
                                proceed = (overwriteMenu.selected == 0);
                            }
                            if (proceed) {
                                final MenuScreen hintsMenu;
                                (hintsMenu = new MenuScreen(5, 95, "fontBig", "fontBig", TitleScreen.palettes[0], TitleScreen.palettes[1], true, TextRenderer.getString(8), this.spriteSheet)).run();
                                // The first option turns hints on; any other choice turns them
                                // off.
                                this.hintsOn = (hintsMenu.selected == 0);
                                hintsMenu.release();
                            }
                        }
                        if (proceed) {
                            // Loading a slot that shows the empty-slot label opens a message
                            // screen instead of playing.
                            if (selected == 0 && readRegisterLabel(slot + 1).equals(TextRenderer.getString(108))) {
                                final CreditsScreen emptySlotScreen;
                                (emptySlotScreen = new CreditsScreen(5, 95, Display2.height - 55, "fontSmall", TextRenderer.getString(109), TitleScreen.palettes[0], 0, 20, TextRenderer.getString(110), this.spriteSheet)).run();
                                emptySlotScreen.release();
                            }
                            else {
                                // Before handing control to playLevel, the title is painted into
                                // the buffer and shown for 400 ms, and the main menu is released.
                                // slot + 1 converts the 0-based menu index into the 1-based record
                                // number, and selected == 1 marks a new game.
                                TitleScreen.screenState = 2;
                                Display2.paintLayerToBuffer(this);
                                Screen.clearCurrent();
                                Util.sleep(400L);
                                this.active = false;
                                menuScreen.release();
                                System.gc();
                                this.playLevel(slot + 1, selected == 1);
                            }
                        }
                        break;
                    }
                    case 2: {
                        boolean done = false;
                        do {
                            final String[] optionItems = new String[4];
                            for (int j = 0; j < 3; ++j) {
                                // Each of labels 6 to 8 is cut to its first 6 characters, and then
                                // the on or off string is appended. For example, a 9-character
                                // label becomes its first 6 characters plus a space and string 10
                                // when the setting is on.
                                optionItems[j] = ((TextRenderer.getString(6 + j).length() > 6) ? TextRenderer.getString(6 + j).substring(0, 6) : TextRenderer.getString(6 + j));
                            }
                            optionItems[0] = optionItems[0] + " " + (Util.isVibrationEnabled() ? TextRenderer.getString(10) : TextRenderer.getString(11));
                            optionItems[1] = optionItems[1] + " " + (Util.isMusicEnabled() ? TextRenderer.getString(10) : TextRenderer.getString(11));
                            optionItems[2] = optionItems[2] + " " + (this.hintsOn ? TextRenderer.getString(10) : TextRenderer.getString(11));
                            optionItems[3] = TextRenderer.getString(119);
                            final MenuScreen optionsMenu;
                            (optionsMenu = new MenuScreen(6, 95, "fontBig", "fontBig", TitleScreen.palettes[0], TitleScreen.palettes[1], optionItems, true, TextRenderer.getString(113), this.spriteSheet)).run();
                            optionsMenu.release();
                            // Choice 0 toggles vibration, 1 music, 2 hints, and 3 leaves the
                            // options loop. The sub-menus set a setting on only when their first
                            // option is chosen.
                            switch (optionsMenu.selected) {
                                case 0: {
                                    final MenuScreen soundMenu;
                                    (soundMenu = new MenuScreen(5, 95, "fontBig", "fontBig", TitleScreen.palettes[0], TitleScreen.palettes[1], true, TextRenderer.getString(6), this.spriteSheet)).run();
                                    Util.setVibrationEnabled(soundMenu.selected == 0);
                                    soundMenu.release();
                                    break;
                                }
                                case 1: {
                                    final MenuScreen musicMenu;
                                    (musicMenu = new MenuScreen(5, 95, "fontBig", "fontBig", TitleScreen.palettes[0], TitleScreen.palettes[1], true, TextRenderer.getString(7), this.spriteSheet)).run();
                                    Util.setMusicEnabled(musicMenu.selected == 0);
                                    musicMenu.release();
                                    break;
                                }
                                case 2: {
                                    final MenuScreen hintsMenu;
                                    (hintsMenu = new MenuScreen(5, 95, "fontBig", "fontBig", TitleScreen.palettes[0], TitleScreen.palettes[1], true, TextRenderer.getString(8), this.spriteSheet)).run();
                                    this.hintsOn = (hintsMenu.selected == 0);
                                    hintsMenu.release();
                                    break;
                                }
                                case 3: {
                                    done = true;
                                    break;
                                }
                            }
                            // The config is written after every pass, including the pass that
                            // leaves, so each change is stored at once.
                            this.saveConfig();
                            optionsMenu.release();
                        } while (!done);
                        break;
                    }
                    case 3: {
                        TitleScreen.menuChoice = TitleScreen.helpChoice;
                        final CreditsScreen helpScreen;
                        (helpScreen = new CreditsScreen(5, 95, Display2.height - 95, "fontSmall", TextRenderer.getString(33), TitleScreen.palettes[0], 0, 20, TextRenderer.getString(114), this.spriteSheet)).run();
                        helpScreen.release();
                        break;
                    }
                    case 4: {
                        TitleScreen.menuChoice = TitleScreen.aboutChoice;
                        // The about text joins strings 171 to 173 and 14 with ~ separators. It
                        // includes the MIDlet-Version value from the application properties.
                        String aboutText = TextRenderer.getString(171) + "~";
                        aboutText = aboutText + TextRenderer.getString(172) + " " + AppLink.instance.getAppProperty("MIDlet-Version") + "~";
                        aboutText = aboutText + TextRenderer.getString(173) + "~~";
                        aboutText += TextRenderer.getString(14);
                        final CreditsScreen aboutScreen;
                        (aboutScreen = new CreditsScreen(5, 95, Display2.height - 95, "fontSmall", aboutText, TitleScreen.palettes[0], 0, 17, TextRenderer.getString(115), this.spriteSheet)).run();
                        aboutScreen.release();
                        break;
                    }
                    case 5: {
                        TitleScreen.menuChoice = TitleScreen.exitChoice;
                        final CreditsScreen exitScreen;
                        (exitScreen = new CreditsScreen(5, 95, Display2.height - 95, "fontSmall", TextRenderer.getString(33), TitleScreen.palettes[0], 0, 20, TextRenderer.getString(114), this.spriteSheet)).run();
                        exitScreen.release();
                        break;
                    }
                }
                // Whatever branch ran, control returns to the main-menu state, and the credits
                // scroll is reset so the next info screen starts from the top.
                TitleScreen.screenState = 5;
                TitleScreen.menuChoice = 0;
                CreditsScreen.scrollIndex = 0;
                CreditsScreen.scrollOffset = 0;
            }
            this.keyHeld = false;
        } while (TitleScreen.loopStep != 4);
        Display2.clearBuffer();
        SaveFile.reset();
    }

    /**
     * Writes the same three-byte layout that loadResources reads: music, vibration, then the saved
     * level.
     */
    public final void saveConfig() {
        try {
            final SaveFile saveFile = new SaveFile("config.dat");
            saveFile.loadRecord();
            final DataOutputStream output = saveFile.openOutput();
            output.writeByte(Util.isMusicEnabled() ? 1 : 0);
            output.writeByte(Util.isVibrationEnabled() ? 1 : 0);
            output.writeByte(this.savedLevel);
            output.close();
            saveFile.flushRecord();
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the saved level for the 1-based slot. Read failures are rethrown unchecked.
     */
    public static int readRegister(final int slot) {
        try {
            // Only the first byte of the record is read. readRegisterLabel treats a value of 0 as
            // an empty slot.
            final SaveFile saveFile = new SaveFile("reg" + slot + ".dat");
            saveFile.loadRecord();
            final DataInputStream input = saveFile.openInput();
            final byte level = input.readByte();
            input.close();
            saveFile.flushRecord();
            return level;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds the menu label for a 1-based slot. The record holds a level byte, followed by an int
     * that is read only when the level is non-zero.
     */
    public static String readRegisterLabel(final int slot) {
        try {
            String label = "";
            final SaveFile saveFile = new SaveFile("reg" + slot + ".dat");
            saveFile.loadRecord();
            final DataInputStream input = saveFile.openInput();
            final byte level;
            if ((level = input.readByte()) == 0) {
                label += TextRenderer.getString(108);
            }
            else {
                // Levels of 9 or less get a padding space. For example, level 7 with a stored int
                // of 350 gives string 103 + ":  7   " + string 56 + ": 350".
                label = label + TextRenderer.getString(103) + ": " + ((level <= 9) ? " " : "") + level + "   " + TextRenderer.getString(56) + ": " + input.readInt();
            }
            input.close();
            saveFile.flushRecord();
            return label;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void playLevel(final int slot, boolean newGame) {
        // Starts at 2, which is not an exit code, so the loop continues unless gameplay or the
        // ending sets 1, 3 or 4.
        int result = 2;
        do {
            System.gc();
            this.active = false;
            // readRegister opens "reg<slot>.dat", so slot is 1-based (slots 1 to 5).
            final int level = newGame ? 0 : readRegister(slot);
            // Saved level to cutscene index, -1 when the level has none
            final int cutscene = (level != 0) ? ((level != 6) ? ((level != 7) ? ((level != 9) ? ((level != 13) ? -1 : 4) : 3) : 2) : 1) : 0;
            // For example, saved level 9 maps to cutscene 3. The cutscene runs with menu music
            // after this screen's resources are freed, and the polygon buffers are released
            // afterwards.
            if (cutscene != -1) {
                this.unloadResources();
                Util.playMidi("menu", true);
                System.gc();
                new Cutscene(cutscene).run();
                PolyFiller.releaseBuffers();
                System.gc();
            }
            loadTitleImage();
            TitleScreen.screenState = 2;
            Util.resetSession();
            // Levels below 13 are played. A saved level of 13 plays cutscene 4 and then goes
            // straight to the ending branch below.
            if (level < 13) {
                this.active = true;
                Screen.clearCurrent();
                this.active = false;
                // The title image, sprite sheet and back buffer are freed before Gameplay is
                // built, to make memory room for it.
                this.unloadResources();
                System.gc();
                Display2.clearBuffer();
                System.gc();
                final Gameplay gameplay = new Gameplay((byte)slot, newGame, this.hintsOn);
                TitleScreen.screenState = 3;
                gameplay.run();
                // The exit code decides what happens next: 1, 3 or 4 leave playLevel, and any
                // other value shows the continue prompt and plays again.
                result = gameplay.exitMode;
                // Summary strings are built but not shown
                final String scoreLine = "" + gameplay.scoreBonus + "~" + gameplay.missionBonus + "~" + gameplay.scoreTotal + "~" + gameplay.killBonus + "~" + gameplay.stealBonus;
                final String totalLine = "" + (gameplay.scoreBonus + gameplay.missionBonus + gameplay.scoreTotal + gameplay.killBonus + gameplay.stealBonus);
                final String moneyLine = "" + ((gameplay.money > 0) ? gameplay.money : 0);
                gameplay.releaseResources();
                System.gc();
                Util.sleep(100L);
                TitleScreen.screenState = 2;
                // Re-initialises the display and reloads the title image and font that were freed
                // for gameplay.
                Display2.init();
                loadTitleImage();
                TextRenderer.loadFont("fontSmall");
                this.active = true;
                Screen.clearCurrent();
                this.active = false;
                System.gc();
                // State 6 paints the title with a prompt panel, and the loop below waits for any
                // key through onKeyPressed.
                if (result != 1 && result != 4 && result != 3) {
                    TextRenderer.setFont("fontSmall");
                    this.statusText = TextRenderer.getString(151);
                    TitleScreen.screenState = 6;
                    this.active = true;
                    // This spins until onKeyPressed sets exitRequested while screenState is 6.
                    // It has no timeout.
                    do {
                        Util.markTime();
                        Screen.clearCurrent();
                        Util.sleep(100);
                    } while (this.exitRequested != 1);
                }
                TitleScreen.screenState = 2;
                loadTitleImage();
                this.active = true;
                Screen.clearCurrent();
                this.active = false;
                this.exitRequested = 0;
                // Later passes read the slot's saved level instead of starting again at level 0.
                newGame = false;
                TitleScreen.screenState = 0;
            }
            // A saved level above 12 shows the ending screen, and result 4 ends the loop.
            if (level > 12) {
                result = 4;
                final CreditsScreen endScreen;
                (endScreen = new CreditsScreen(5, 95, Display2.height - 55, "fontSmall", TextRenderer.getString(121), TitleScreen.palettes[0], 0, 20, null, this.spriteSheet)).run();
                endScreen.release();
            }
        } while (result != 1 && result != 4 && result != 3);
        // Restores the title state and image for the menu that resumes in update.
        TitleScreen.screenState = 2;
        loadTitleImage();
        this.active = true;
        Screen.clearCurrent();
    }

    public final void draw(final Graphics graphics, final boolean fullRedraw) {
        graphics.setClip(0, 0, Display2.width, Display2.height);
        // Backdrop modes 0 to 2 all fill the screen white before drawing the logo.
        if (TitleScreen.screenState == 0) {
            switch (TitleScreen.backdropMode) {
                case 0:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Display2.width, Display2.height);
                    break;
                case 1:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Display2.width, Display2.height);
                    break;
                case 2:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Display2.width, Display2.height);
                    break;
            }
            if (TitleScreen.backdropMode < 3) {
                Display2.drawLogo(graphics);
            }
        }
        else if (TitleScreen.screenState == 2) {
            // The title is drawn both to the screen and to the back buffer, so the buffer holds
            // the same frame for later repaints.
            this.drawTitle(graphics);
            this.drawTitle(Display2.getBufferGraphics());
        }
        else if (TitleScreen.screenState == 6) {
            this.drawTitle(graphics);
            this.drawTitle(Display2.getBufferGraphics());
            TextRenderer.setFont("fontSmall");
            graphics.setColor(0);
            // A black panel covers the lower half of the screen. It starts two pixels below the
            // centerY divider and is inset one pixel from the border lines drawn by drawTitle.
            graphics.fillRect(1, Display2.centerY + 2, Display2.width - 2, Display2.centerY - 3);
            graphics.setClip(0, 0, Display2.width, Display2.height);
            graphics.setColor(16777215);
            // Uses the MIDP system face in bold and large size. Anchor 1|0x10 is HCENTER|TOP, so
            // the string is centred on centerX, 45 pixels above the bottom.
            graphics.setFont(Font.getFont(0, 1, 16));
            graphics.drawString("按任意键继续", Display2.centerX, Display2.height - 45, 1 | 0x10);
        }
        else if (TitleScreen.screenState == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.width, Display2.height);
        }
        // This is a separate if rather than part of the chain above, but state 4 matches none of
        // the earlier branches.
        if (TitleScreen.screenState == 4) {
            if (TitleScreen.titleImage != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.width, Display2.height);
                drawTitleImage(graphics);
            }
            else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.width, Display2.height);
            }
            // The prompt blinks: with animFrame % 10, frames 0 to 4 show it and frames 5 to 9 hide
            // it. At about 100 ms per pass, that gives roughly one blink per second.
            if (this.animFrame % 10 < 5) {
                TextRenderer.setFont("fontBig");
                TextRenderer.setPalette(TitleScreen.palettes[0]);
                graphics.setColor(16777215);
                graphics.setFont(Font.getFont(0, 1, 16));
                graphics.setClip(0, 0, Display2.width, Display2.height);
                graphics.drawString("按任意键进入", Display2.centerX, Display2.height - 45, 1 | 0x10);
            }
        }
    }

    public final void drawTitle(final Graphics graphics) {
        // Draws nothing while the device reports that painting is suppressed.
        if (Device.isPaintSuppressed()) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display2.width, Display2.height);
        // The image is clipped to the upper half so it cannot spill below the divider line drawn
        // at centerY. Anchor 20 is TOP|LEFT.
        graphics.setClip(0, 0, Display2.width, Display2.centerY);
        graphics.drawImage(TitleScreen.titleImage, 0, 0, 20);
        graphics.setClip(0, 0, Display2.width, Display2.height);
        TextRenderer.setFont("fontBig");
        TextRenderer.setPalette(TitleScreen.palettes[0]);
        graphics.setColor(16777215);
        // Draws the logo text in the lower half, 50 pixels below the divider.
        this.logoRenderer.draw(graphics, Display2.width / 2 - 1, Display2.centerY + 50, 33, 32);
        graphics.setColor(43520);
        graphics.drawRect(0, 0, Display2.width - 1, Display2.height - 1);
        graphics.drawLine(0, Display2.centerY, Display2.width, Display2.centerY);
    }

    /**
     * Draws the title image full-screen at the top-left corner. It is used for state 4 and for
     * update's back-buffer repaint.
     */
    public static void drawTitleImage(final Graphics graphics) {
        graphics.setClip(0, 0, Display2.width, Display2.height);
        graphics.drawImage(TitleScreen.titleImage, 0, 0, 20);
    }

    /**
     * Only the title state paints the title layout; every other state gets a plain black
     * background.
     */
    public final void paintBackground(final Graphics graphics) {
        switch (TitleScreen.screenState) {
            case 2: {
                this.drawTitle(graphics);
                break;
            }
            default: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.width, Display2.height);
                break;
            }
        }
    }

    /**
     * A key in state 6 always continues. In state 5, exitRequested is set only for the listed
     * codes (action 9, key -5 or 53).
     */
    public final void onKeyPressed(final int key, final int action) {
        // Any key counts for the press-any-key screen; only the listed codes act in state 5.
        this.keyHeld = true;
        if (action == 9 || key == -5 || key == 53) {
            if (TitleScreen.screenState == 5) {
                this.exitRequested = 1;
            }
        }
        if (TitleScreen.screenState == 6) {
            this.exitRequested = 1;
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Because of type erasure the cast is not checked at run time, so the original Throwable,
        // checked or not, propagates unchanged. The RuntimeException return type lets callers
        // write throw rethrow(...).
        throw (T) thrown;
    }
}
