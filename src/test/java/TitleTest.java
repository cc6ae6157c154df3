/*
 * Walks the title flow in a fixed order on one booted MIDlet, since settings, save slots and menu
 * state carry over from test to test. A daemon thread started before boot records which of
 * Display2's splash image fields is set, without repeats, until the title reaches state 4. Paints
 * are captured through a Graphics subclass that records drawn strings and images and discards
 * everything else, so tests can check text order and blinking. Saved data is read back through
 * SaveFile. The last test starts a second copy of the game's classes in its own class loader to
 * check that the saved settings are read back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The title flow as a user plays it: splash and title, main menu, help and about, options and
 * config.dat, continue and new game in the save slots, exit, and a restart that reads config.dat
 * back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleTest {
    /**
     * Splash images in the order they were first seen.
     */
    static final List<String> splash = new ArrayList<>();

    @BeforeAll
    static void start() {
        Thread watch = new Thread(() -> {
            while (TitleScreen.screenState != 4) {
                // If several are set at once, the first in the order net, logo0, logo is recorded.
                String seen = Display2.netImage != null ? "net" : Display2.logo0Image != null ? "logo0" : Display2.logoImage != null ? "logo" : null;
                // Only a change is appended, so net, net, logo0 gives [net, logo0].
                if (seen != null && (splash.isEmpty() || !splash.get(splash.size() - 1).equals(seen))) {
                    splash.add(seen);
                }
                Phone.pause(20);
            }
        });
        // Daemon, so the thread cannot keep the JVM alive if the title never reaches state 4.
        watch.setDaemon(true);
        watch.start();
        // The thread is started before boot so that the first splash is not missed.
        Phone.boot();
    }

    /** The strings and images a screen draws in one full paint. */
    static List<Object> drawn(Screen screen) {
        List<Object> out = new ArrayList<>();
        screen.draw(new Graphics() {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
            }

            @Override
            public void drawImage(Image image, int x, int y, int anchor) {
                out.add(image);
            }

            // The overrides from here down discard their calls, so a paint records only strings
            // and images.
            @Override
            public void setClip(int x, int y, int width, int height) {
            }

            @Override
            public void setColor(int rgb) {
            }

            @Override
            public void setFont(Font font) {
            }

            @Override
            public void fillRect(int x, int y, int width, int height) {
            }

            @Override
            public void drawRect(int x, int y, int width, int height) {
            }

            @Override
            public void drawLine(int x1, int y1, int x2, int y2) {
            }
        }, true);
        return out;
    }

    /** Opens the main menu's item with the given confirm key; returns the main menu. */
    static MenuScreen menu(int item, int confirm) {
        // Passing false and pressing the key separately lets each confirm key be tried on the same
        // item.
        MenuScreen menu = Phone.choose(null, item, false);
        Phone.key(confirm);
        return menu;
    }

    /** The next menu (after {@code previous}) once open, with the item chosen by FIRE. */
    static MenuScreen pick(MenuScreen previous, int item) {
        return Phone.choose(previous, item, true);
    }

    static CreditsScreen panel() {
        CreditsScreen panel = Phone.top(CreditsScreen.class);
        // Keys are only sent once the panel reaches state 5.
        Phone.waitFor(() -> (Integer) Phone.field(panel, "state") == 5, 10000);
        return panel;
    }

    /** Waits until {@code screen} has closed and the main menu is back over the title. */
    static void closed(Screen screen) {
        // Exactly two layers: the title at the bottom and a menu other than the one that closed.
        Phone.waitFor(() -> Display2.layerCount == 2 && Display2.layers[1] instanceof MenuScreen && Display2.layers[1] != screen, 60000);
    }

    /** The panel's scroll list, drawn just before its back button, runs from line {@code first} to the end. */
    static void showsFrom(CreditsScreen panel, String[] lines, int first) {
        List<Object> out = drawn(panel);
        int back = out.indexOf("返回");
        assertEquals(Arrays.asList(lines).subList(first, lines.length), out.subList(back - lines.length + first, back));
    }

    static byte[] record(String name) throws Exception {
        // loadRecord comes before openInput and flushRecord after the read; only the first three
        // bytes are returned.
        SaveFile file = new SaveFile(name);
        file.loadRecord();
        byte[] bytes = new byte[3];
        file.openInput().readFully(bytes);
        file.flushRecord();
        return bytes;
    }

    static Object staticField(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Skips cutscene 0 and waits for the level in play. */
    static Gameplay play() {
        Cutscene scene = Phone.top(Cutscene.class);
        Phone.waitFor(() -> {
            // '#' is pressed on every poll until the cutscene is no longer on top.
            Phone.key('#');
            return Display2.layers[Display2.layerCount - 1] != scene;
        }, 60000);
        Gameplay game = Phone.find(Gameplay.class);
        Phone.waitFor(() -> Gameplay.gameState == 2, 60000);
        return game;
    }

    /** Ends the running level as the pause menu's quit does. */
    static void quit(Gameplay game) {
        game.exitMode = 1;
        Gameplay.gameState = 6;
    }

    @Test
    @Order(1)
    void startShowsTheSplashImagesThenTheTitleWithABlinkingPrompt() {
        assertEquals(List.of("net", "logo0", "logo"), splash);
        assertSame(Display2.instance, Display.getDisplay(AppLink.instance).getCurrent());
        TitleScreen title = Phone.top(TitleScreen.class);
        assertEquals(1, Display2.layerCount);
        assertTrue(Display2.hasBuffer());
        assertTrue(Util.isMusicEnabled() && Util.isVibrationEnabled());
        boolean on = false, off = false;
        // Up to 40 paints 50 ms apart, about 2 s. The title image must always come first and the
        // prompt must show in some paints and be missing in others.
        for (int i = 0; i < 40 && !(on && off); i++) {
            List<Object> frame = drawn(title);
            assertSame(TitleScreen.titleImage, frame.get(0));
            on |= frame.contains("按任意键进入");
            off |= !frame.contains("按任意键进入");
            Phone.pause(50);
        }
        assertTrue(on && off);
    }

    @Test
    @Order(2)
    void anyKeyOpensTheMainMenuWhichWrapsAndConfirmsWith5FireOrLeftSoftKey() {
        Phone.key('7');
        MenuScreen menu = Phone.choose(null, 0, false);
        assertEquals(5, TitleScreen.screenState);
        assertEquals(TextRenderer.getString(100), Phone.field(menu, "heading"));
        String[] items = new String[6];
        for (int i = 0; i < 6; i++) {
            items[i] = TextRenderer.getString(111 + i);
        }
        assertArrayEquals(items, (String[]) Phone.field(menu, "items"));
        // UP from item 0 wraps to 5 and DOWN wraps back to 0. Then '8' goes 0→1 and two '2's go
        // 1→0→5.
        Phone.key(Phone.UP);
        assertEquals(5, menu.selected);
        Phone.key(Phone.DOWN);
        assertEquals(0, menu.selected);
        Phone.key('8');
        Phone.key('2');
        Phone.key('2');
        assertEquals(5, menu.selected);
        // DOWN wraps 5 back to 0, so each menu(3, …) moves from item 0.
        Phone.key(Phone.DOWN);
        // '5', FIRE and the left soft key must each open help at item 3; the right soft key closes
        // it.
        for (int confirm : new int[] { '5', Phone.FIRE, Phone.SOFT_LEFT }) {
            menu = menu(3, confirm);
            assertEquals(3, menu.selected);
            CreditsScreen help = panel();
            assertEquals(TitleScreen.helpChoice, TitleScreen.menuChoice);
            Phone.key(Phone.SOFT_RIGHT);
            closed(help);
        }
    }

    @Test
    @Order(3)
    void helpAndAboutScrollWithUpDownAndCloseOnlyWithTheRightSoftKey() {
        menu(3, Phone.FIRE);
        CreditsScreen help = panel();
        assertTrue(drawn(help).contains(TextRenderer.getString(114)));
        // Four seconds of DOWN must reach the last top line, introCount - 7; 500 ms of UP must
        // stop somewhere in between.
        Phone.hold(Phone.DOWN, 4000);
        assertEquals(CreditsScreen.introCount - 7, CreditsScreen.scrollIndex);
        showsFrom(help, CreditsScreen.introLines, CreditsScreen.introCount - 7);
        Phone.hold(Phone.UP, 500);
        int index = CreditsScreen.scrollIndex;
        assertTrue(index > 0 && index < CreditsScreen.introCount - 7);
        showsFrom(help, CreditsScreen.introLines, index);
        // Neither '5' nor FIRE closes the panel, and closing it resets scrollIndex to 0.
        Phone.key('5');
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.field(help, "state"));
        Phone.key(Phone.SOFT_RIGHT);
        closed(help);
        assertEquals(0, CreditsScreen.scrollIndex);

        menu(4, Phone.FIRE);
        CreditsScreen about = panel();
        assertEquals(TitleScreen.aboutChoice, TitleScreen.menuChoice);
        Phone.hold(Phone.DOWN, 500);
        assertTrue(CreditsScreen.scrollIndex > 0);
        showsFrom(about, CreditsScreen.creditLines, CreditsScreen.scrollIndex);
        Phone.key(Phone.SOFT_RIGHT);
        closed(about);
    }

    @Test
    @Order(4)
    void optionsToggleSoundMusicAndHintsAndWriteConfigDat() throws Exception {
        // Options is item 2. FIRE on its first item opens the yes/no menu, where item 1 is chosen.
        MenuScreen options = Phone.choose(menu(2, Phone.FIRE), 0, false);
        assertEquals(TextRenderer.getString(113), Phone.field(options, "heading"));
        Phone.key(Phone.FIRE);
        MenuScreen yesNo = Phone.choose(options, 1, false);
        assertEquals(TextRenderer.getString(6), Phone.field(yesNo, "heading"));
        assertArrayEquals(new String[] { TextRenderer.getString(10), TextRenderer.getString(11) }, (String[]) Phone.field(yesNo, "items"));
        Phone.key(Phone.FIRE);
        // Each pick pair chooses an options item and then an answer: item 1 is answered 1 then 0,
        // and item 2 is answered 1. With item 0 answered 1 before, the labels read Sound Off,
        // Music On, Hints Off.
        yesNo = pick(pick(yesNo, 1), 1);
        yesNo = pick(pick(yesNo, 1), 0);
        yesNo = pick(pick(yesNo, 2), 1);
        options = Phone.choose(yesNo, 3, false);
        assertArrayEquals(new String[] { "Sound Off", "Music On", "Hints Off", TextRenderer.getString(119) }, (String[]) Phone.field(options, "items"));
        Phone.key(Phone.FIRE);
        closed(options);
        // The Sound setting is read through isVibrationEnabled.
        assertFalse(Util.isVibrationEnabled());
        assertTrue(Util.isMusicEnabled());
        assertFalse(((TitleScreen) Display2.layers[0]).hintsOn);
        // config.dat must hold exactly these three bytes after closing options.
        assertArrayEquals(new byte[] { 1, 0, 0 }, record("config.dat"));
    }

    @Test
    @Order(5)
    void continueOnAnEmptySlotShowsTheNoticeAndStaysInTheMenu() {
        MenuScreen slots = Phone.choose(menu(0, Phone.FIRE), 0, false);
        assertEquals(TextRenderer.getString(102), Phone.field(slots, "heading"));
        String empty = TextRenderer.getString(108);
        // Five empty slots, with text 80 as the last item.
        assertArrayEquals(new String[] { empty, empty, empty, empty, empty, TextRenderer.getString(80) }, (String[]) Phone.field(slots, "items"));
        Phone.key(Phone.FIRE);
        CreditsScreen notice = panel();
        List<Object> shown = drawn(notice);
        assertTrue(shown.contains(TextRenderer.getString(110)) && shown.contains(TextRenderer.getString(109)));
        Phone.key(Phone.FIRE);
        closed(notice);
        // Register 1 stays 0, since nothing was loaded.
        assertEquals(0, TitleScreen.readRegister(1));
    }

    @Test
    @Order(6)
    void newGameAsksForHintsPlaysLevel1AndAWinSavesTheSlotAndPlaysLevel2() {
        // New game is item 1 and slot 0 is chosen; FIRE takes the first answer to the hints
        // question, so hints are on.
        MenuScreen hints = Phone.choose(Phone.choose(menu(1, Phone.FIRE), 0, true), 0, false);
        assertEquals(TextRenderer.getString(8), Phone.field(hints, "heading"));
        Phone.key(Phone.FIRE);
        Gameplay game = play();
        assertEquals(1, game.slot);
        assertEquals(1, game.levelNumber);
        assertTrue(game.hintsOn);
        // Putting the player on the level's exit ends level 1: state 6, exitMode 2, and register 1
        // becomes 2.
        game.player.sprite.posX = (Integer) Phone.field(game, "exitX");
        game.player.sprite.posY = (Integer) Phone.field(game, "exitY");
        Phone.waitFor(() -> TitleScreen.screenState == 6, 30000);
        assertEquals(2, game.exitMode);
        assertEquals(2, TitleScreen.readRegister(1));
        assertTrue(drawn(Display2.layers[0]).contains("按任意键继续"));
        // A key on the continue screen starts level 2, which is then quit back to the menu.
        Phone.key('7');
        Phone.waitFor(() -> Display2.layers[Display2.layerCount - 1] instanceof Gameplay && Display2.layers[Display2.layerCount - 1] != game && Gameplay.gameState == 2, 60000);
        Gameplay next = (Gameplay) Display2.layers[Display2.layerCount - 1];
        assertEquals(2, next.levelNumber);
        quit(next);
        closed(next);
    }

    @Test
    @Order(7)
    void continueOnAUsedSlotPlaysItsSavedLevel() {
        MenuScreen slots = Phone.choose(menu(0, Phone.FIRE), 0, false);
        // Slot 0 now lists level 2.
        assertTrue(((String[]) Phone.field(slots, "items"))[0].startsWith(TextRenderer.getString(103) + ":  2   " + TextRenderer.getString(56) + ": "));
        Phone.key(Phone.FIRE);
        Gameplay game = Phone.find(Gameplay.class);
        Phone.waitFor(() -> Gameplay.gameState == 2, 60000);
        assertEquals(2, game.levelNumber);
        assertFalse(game.newGame);
        quit(game);
        closed(game);
    }

    @Test
    @Order(8)
    void newGameOnAUsedSlotAsksBeforeOverwritingIt() {
        MenuScreen overwrite = Phone.choose(Phone.choose(menu(1, Phone.FIRE), 0, true), 0, false);
        assertEquals(TextRenderer.getString(106), Phone.field(overwrite, "heading"));
        assertArrayEquals(new String[] { TextRenderer.getString(97), TextRenderer.getString(98) }, (String[]) Phone.field(overwrite, "items"));
        // DOWN then FIRE picks text 98 and returns to the menu with register 1 still 2.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        closed(overwrite);
        assertEquals(2, TitleScreen.readRegister(1));
        // This time the first answer, text 97, is confirmed, and the hints question is answered
        // with item 1, so hints are off.
        overwrite = Phone.choose(Phone.choose(menu(1, Phone.FIRE), 0, true), 0, true);
        MenuScreen hints = Phone.choose(overwrite, 1, false);
        assertEquals(TextRenderer.getString(8), Phone.field(hints, "heading"));
        Phone.key(Phone.FIRE);
        Gameplay game = play();
        assertTrue(game.newGame);
        assertFalse(game.hintsOn);
        assertEquals(1, game.levelNumber);
        quit(game);
        closed(game);
    }

    @Test
    @Order(9)
    void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Phone.choose(null, 0, false);
        // UP wraps from item 0 to the exit item, 5.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        CreditsScreen confirm = panel();
        assertEquals(TitleScreen.exitChoice, TitleScreen.menuChoice);
        assertTrue(drawn(confirm).containsAll(List.of("确定退出？", "是", "否")));
        // The right soft key cancels the confirmation, so the MIDlet keeps its context.
        Phone.key(Phone.SOFT_RIGHT);
        closed(confirm);
        assertNotNull(MIDletBridge.getMIDletContext(AppLink.instance));
        menu(5, Phone.FIRE);
        panel();
        // Confirming ends the MIDlet: its context and SaveFile's store are cleared.
        Phone.key(Phone.FIRE);
        assertNull(MIDletBridge.getMIDletContext(AppLink.instance));
        assertNull(staticField(SaveFile.class, "store"));
    }

    /**
     * A phone starts the MIDlet again in a fresh VM, where only the record store survives. Here the
     * game's classes are loaded afresh (as MicroEmulator's own MIDlet class loader would) and the
     * emulator starts the new AppLink as its launcher does; the memory record store is the same.
     */
    @Test
    @Order(10)
    void aRestartedMidletReadsSoundAndMusicBackFromConfigDat() throws Exception {
        // Location from which the game's classes were loaded.
        URL classes = AppLink.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, TitleTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    // Names without a dot, the game's default-package classes, are defined again
                    // by this loader, giving them fresh static state. Other names go to the
                    // parent, so emulator and MIDP classes are shared. findLoadedClass returns the
                    // class already defined, so each name is defined once.
                    return type != null ? type : name.indexOf('.') < 0 ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        };
        // Common's private startMidlet starts the fresh AppLink the way the emulator's launcher
        // does.
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(staticField(Common.class, "instance"), fresh.loadClass("AppLink"), MIDletBridge.getMIDletAccess());
        // The fresh TitleScreen's state field, separate from the test's own TitleScreen.
        Field state = fresh.loadClass("TitleScreen").getField("screenState");
        Phone.waitFor(() -> {
            try {
                return state.getInt(null) == 4;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 60000);
        Class<?> util = fresh.loadClass("Util");
        // Music on and sound off, as saved to config.dat in test 4.
        assertEquals(true, util.getMethod("isMusicEnabled").invoke(null));
        assertEquals(false, util.getMethod("isVibrationEnabled").invoke(null));
    }
}
