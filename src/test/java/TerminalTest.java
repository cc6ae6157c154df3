/*
 * Tests the level-1 terminal and its maze in one game started in start(); the tests run in a set
 * order because the open terminal, its unlocks and the game state carry over. terminal() reuses an
 * open terminal or moves the player onto object 10 and presses '5'. type and command enter text by
 * multi-tap, reading the terminal's private buffer, cursor, lastKey and inserting fields to know
 * when a tap has been committed. screen flattens the console cells for text checks. The maze tests
 * write the maze's private fields through set to fix its enemies and player, then read its result
 * once control is back at the terminal.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The hacking terminal of level 1 (object 10, code 1234, 2 maze enemies, 60 s) and its maze, used
 * with '5' as in play and typed on by multi-tap.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TerminalTest {
    /**
     * Unlike PlayerTest's table, key 0 also yields punctuation. Index k is key '0'+k.
     */
    static final String[] TAPS = { " 0.:/-?", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    static Gameplay game;

    @BeforeAll
    static void start() {
        Phone.boot();
        game = Phone.newGame();
    }

    /** The open terminal, or the one opened by walking up to object 10 and pressing '5'. */
    static Terminal terminal() {
        // Tests that leave the terminal open go on with it; the player is moved only when it is
        // closed.
        if (!(Display2.layers[Display2.layerCount - 1] instanceof Terminal)) {
            GameObject t = game.objects[10];
            // Putting the player on the terminal's own position brings it in reach, which sets
            // objectTarget to 10.
            game.player.sprite.posX = t.sprite.posX;
            game.player.sprite.posY = t.sprite.posY;
            Phone.waitFor(() -> game.objectTarget == 10, 10000);
            Phone.key('5');
        }
        Terminal term = Phone.top(Terminal.class);
        Phone.waitFor(() -> prompting(term), 10000);
        return term;
    }

    /** True once the terminal waits for a line and has drawn its prompt. */
    static boolean prompting(Terminal term) {
        // Requiring redraw to be false as well makes sure the prompt has been drawn, not only the
        // read started.
        return (Boolean) Phone.field(term, "reading") && !(Boolean) Phone.field(term, "redraw");
    }

    /** Types the text by multi-tap, waiting for the commit only where a key is tapped again. */
    static void type(Terminal term, String text) {
        for (char c : text.toCharArray()) {
            // '#' is used for a space; the search skips spaces because ' ' appears in keys 0 and
            // 1. Otherwise the last key whose list contains c wins, e.g. '.' gives '0' and 'h'
            // gives '4'.
            int key = '#';
            for (int k = 0; k < 10 && c != ' '; k++) {
                key = TAPS[k].indexOf(c) >= 0 ? '0' + k : key;
            }
            // The same key tapped for a new character waits until the previous one is committed,
            // so the taps start a new character instead of cycling the old one.
            if ((Integer) Phone.field(term, "lastKey") == key) {
                Phone.waitFor(() -> !(Boolean) Phone.field(term, "inserting"), 5000);
            }
            // Taps once, then again until the character under the cursor is c, at most six taps;
            // e.g. 'c' takes three taps of '2'.
            for (int i = 0; i < 6 && (i == 0 || pending(term) != c); i++) {
                Phone.key(key);
            }
            // A miscount or a stray commit fails here instead of producing a wrong command.
            assertEquals(c, pending(term));
        }
    }

    static char pending(Terminal term) {
        // The character under the cursor is the one being composed.
        return ((char[]) Phone.field(term, "buffer"))[(Integer) Phone.field(term, "cursor")];
    }

    /** Types the command, enters it with FIRE and waits for the next prompt. */
    static void command(Terminal term, String text) {
        type(term, text);
        Object line = Phone.field(term, "buffer");
        Phone.key(Phone.FIRE);
        // The buffer field must hold a new array and the prompt must be back before the command
        // counts as done.
        Phone.waitFor(() -> Phone.field(term, "buffer") != line && prompting(term), 30000);
    }

    /** The console's characters, row after row. */
    static String screen(Terminal term) {
        StringBuilder s = new StringBuilder();
        // Each cell's absolute value is taken as its character. Rows are joined without
        // separators, so a checked line must fit in one row.
        for (short c : (short[]) Phone.field(Phone.field(term, "console"), "cells")) {
            s.append((char) Math.abs(c));
        }
        return s.toString();
    }

    static void assertShows(Terminal term, String text) {
        // Each part between "~" must appear somewhere on the console.
        for (String line : text.split("~")) {
            assertTrue(screen(term).contains(line), "\"" + line + "\" not in: " + screen(term).trim());
        }
    }

    @Test
    @Order(1)
    void opensWithGreetingAndPrompt() {
        Terminal term = terminal();
        // The greeting is text 133, the code in terminal param 0, text 134, then the prompt, text
        // 123.
        assertShows(term, TextRenderer.getText(133) + game.objects[10].terminalParams[0] + TextRenderer.getText(134) + TextRenderer.getText(123));
        // the display shows the greeting's first line: light text on black, nothing of the level
        MutableImage shown = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] line = new int[100 * 10];
        // Polls a 100x10 block at (5,5) of the emulator's screen image. Every pixel must have
        // equal red and blue (grey), some blue must be 0 (black) and some above 128 (light).
        Phone.waitFor(() -> {
            shown.getRGB(line, 0, 100, 5, 5, 100, 10);
            return Arrays.stream(line).allMatch(p -> (p >> 16 & 255) == (p & 255)) && Arrays.stream(line).anyMatch(p -> (p & 255) == 0)
                    && Arrays.stream(line).anyMatch(p -> (p & 255) > 128);
        }, 5000);
    }

    @Test
    @Order(2)
    void multiTapTypingEditsTheLine() {
        Terminal term = terminal();
        // The asserted line shows that '*' removed the 'x', so "hex", '*', "lp" leaves "help". '#'
        // adds a space and LEFT moves the cursor back before it.
        type(term, "hex");
        Phone.key('*');
        type(term, "lp");
        Phone.key('#');
        Phone.key(Phone.LEFT);
        char[] line = (char[]) Phone.field(term, "buffer");
        assertEquals("help", new String(line, 0, (Integer) Phone.field(term, "cursor")));
        // The right soft key enters the line as FIRE does; the echoed "help" must be followed by
        // text 125.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.field(term, "buffer") != line && prompting(term), 30000);
        assertShows(term, TextRenderer.getText(123) + "help~" + TextRenderer.getText(125));
    }

    @Test
    @Order(3)
    void commandsClsUnknownAndCode() {
        Terminal term = terminal();
        command(term, "cls");
        // After cls only the prompt remains. trim drops the prompt's trailing space, so one space
        // is added back.
        assertEquals(TextRenderer.getText(123), screen(term).trim() + " ");
        command(term, "xyz");
        assertShows(term, TextRenderer.getText(124));
        // A wrong code gives text 142 and leaves slot 0 locked; 1234 gives text 137 and unlocks
        // it.
        command(term, "code 1");
        assertShows(term, TextRenderer.getText(142));
        assertFalse(term.unlocked[0]);
        command(term, "code 1234");
        assertShows(term, TextRenderer.getText(137));
        assertTrue(term.unlocked[0]);
    }

    /** Types "hack" and returns the maze it opens. */
    static MazeGame hack(Terminal term) {
        type(term, "hack");
        Phone.key(Phone.FIRE);
        MazeGame maze = Phone.top(MazeGame.class);
        // Keys are only sent once the maze reaches state 3.
        Phone.waitFor(() -> (Integer) Phone.field(maze, "state") == 3, 10000);
        return maze;
    }

    /** Waits for the maze to end and the terminal to prompt again; returns the maze's result. */
    static int result(Terminal term, MazeGame maze) {
        // The result is read only after the maze has handed control back to the terminal and it
        // prompts again.
        Phone.waitFor(() -> Display2.layers[Display2.layerCount - 1] == term && prompting(term), 30000);
        return maze.result;
    }

    @Test
    @Order(4)
    void hackRefusedOverTenEnemies() {
        Terminal term = terminal();
        // Eleven enemies is over the limit and gives text 168. The value is restored to 2 before
        // the assertion, so later tests see two enemies even if it fails.
        game.objects[10].terminalParams[3] = 11;
        command(term, "hack");
        game.objects[10].terminalParams[3] = 2;
        assertShows(term, TextRenderer.getText(168));
    }

    @Test
    @Order(5)
    void hackAbortedByRightSoftKey() {
        Terminal term = terminal();
        MazeGame maze = hack(term);
        // Aborting gives result 3 and text 130.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, result(term, maze));
        assertShows(term, TextRenderer.getText(130));
    }

    @Test
    @Order(6)
    void enemyCutsTrailThenTimeRunsOut() {
        Terminal term = terminal();
        MazeGame maze = hack(term);
        int[] state = (int[]) Phone.field(maze, "enemyState"), timer = (int[]) Phone.field(maze, "enemyTimer");
        for (int e = 0; e < state.length; e++) {
            // A huge timer and state 0 keep each enemy from acting, and all are put at vertex
            // (0,0) with the player. Clearing drawingTrail lets a fresh trail start there.
            timer[e] = 100000;
            state[e] = 0;
            ((int[]) Phone.field(maze, "enemyX"))[e] = ((int[]) Phone.field(maze, "enemyY"))[e] = 0;
        }
        set(maze, "playerX", 0);
        set(maze, "playerY", 0);
        set(maze, "drawingTrail", false);
        // enemies still waiting to appear catch no one at the top-left vertex
        Phone.waitFor(() -> (Boolean) Phone.field(maze, "drawingTrail") && ((int[]) Phone.field(maze, "trailX"))[0] == 0
                && ((int[]) Phone.field(maze, "trailY"))[0] == 0, 5000);
        // Enemy 0, at the trail's start vertex, is switched to state 1. The trail must then stop,
        // with a positive trailDelay.
        state[0] = 1;
        Phone.waitFor(() -> !(Boolean) Phone.field(maze, "drawingTrail"), 5000);
        assertTrue((Integer) Phone.field(maze, "trailDelay") > 0);
        set(maze, "timeRemaining", 1);
        // With one tick left, time runs out: result 2 and text 129.
        assertEquals(2, result(term, maze));
        assertShows(term, TextRenderer.getText(129));
    }

    @Test
    @Order(7)
    void mazeWonByWalkingRoundTheDigitsCell() {
        Terminal term = terminal();
        // Test 3 unlocked slot 0, so it is locked again for the maze win to set.
        term.unlocked[0] = false;
        MazeGame maze = hack(term);
        int[] state = (int[]) Phone.field(maze, "enemyState"), timer = (int[]) Phone.field(maze, "enemyTimer");
        for (int e = 0; e < state.length; e++) {
            timer[e] = 100000;
            state[e] = 0;
        }
        Phone.waitFor(() -> (Boolean) Phone.field(maze, "drawingTrail"), 5000);
        // every digit goes into one cell at the player's vertex, then the player walks round it
        int x = (Integer) Phone.field(maze, "playerX"), y = (Integer) Phone.field(maze, "playerY");
        // Picks the vertex 10 px toward the centre on each axis, e.g. x 100 gives 90, and the
        // enclosed cell is min(100, 90) / 10 = 9.
        int toX = x < 80 ? x + 10 : x - 10, toY = y < 80 ? y + 10 : y - 10;
        Arrays.fill((int[]) Phone.field(maze, "charCellX"), Math.min(x, toX) / 10);
        Arrays.fill((int[]) Phone.field(maze, "charCellY"), Math.min(y, toY) / 10);
        char[] shown = (char[]) Phone.field(maze, "displayChars");
        // Walking the cell's four sides encloses every digit, which must win with result 1 and
        // show "1234".
        walk(maze, "playerX", toX);
        walk(maze, "playerY", toY);
        walk(maze, "playerX", x);
        walk(maze, "playerY", y);
        assertEquals(1, result(term, maze));
        assertEquals("1234", new String(shown));
        assertShows(term, TextRenderer.getText(137));
        assertTrue(term.unlocked[0]);
        int bonus = game.killBonus;
        // Object 9 is powered while in the terminal; leaving with the left soft key must switch it
        // off and add 100 to killBonus.
        assertTrue(game.objects[9].powered);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> !game.objects[9].powered, 10000);
        assertEquals(bonus + 100, game.killBonus);
        assertTrue(Display2.layers[Display2.layerCount - 1] instanceof Gameplay);
    }

    /** Walks the maze player with 2/4/6/8 held until the co-ordinate is the value, stepping back if it ran past. */
    static void walk(MazeGame maze, String axis, int to) {
        // Holds the key until the co-ordinate reaches the target or passes it, i.e. the sign of at
        // - to changes. If it ran past, the next pass walks back.
        for (int at; (at = (Integer) Phone.field(maze, axis)) != to;) {
            int key = at < to ? (axis.equals("playerX") ? '6' : '8') : (axis.equals("playerX") ? '4' : '2'), from = at;
            Display2.instance.keyPressed(key);
            Phone.waitFor(() -> Integer.signum((Integer) Phone.field(maze, axis) - to) != Integer.signum(from - to), 10000);
            Display2.instance.keyReleased(key);
            Phone.pause(200);
        }
    }

    @Test
    @Order(8)
    void cheatWordsUnlockAndApplyOnExit() {
        Terminal term = terminal();
        // Each of the ten words must unlock one of slots 0-9.
        for (String word : new String[] { "gmaw", "gmai", "htft", "tmttnl", "mmi", "mayhem", "gmak", "gibson", "conrad", "radar" }) {
            command(term, word);
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(term.unlocked[i], "unlocked " + i);
        }
        // Leaving must toggle inventoryCounts[0] between 0 and 1 and flip invincibility; all
        // weapons must be unlocked and exitMode must be 2.
        int radar = game.inventoryCounts[0] > 0 ? 0 : 1;
        boolean invincible = game.player.invincible;
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> game.inventoryCounts[0] == radar, 10000);
        for (boolean weapon : game.unlockedWeapons) {
            assertTrue(weapon);
        }
        assertNotEquals(invincible, game.player.invincible);
        assertEquals(2, game.exitMode);
    }

    static void set(Object owner, String name, Object value) {
        // Writing counterpart of Phone.field, used to set the maze's private fields.
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
