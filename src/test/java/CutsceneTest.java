/*
 * Drives the booted game through Phone key presses and waits, then reads private state of the
 * running Cutscene and Display2 by reflection to check paging, skipping, natural ending and
 * pausing. Tests run in the stated order and share one boot: each starts where the last left the
 * game, the first ending in level 1 and the others quitting the level in play, writing a level-6
 * save and loading it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Cutscenes as TitleScreen.playLevel runs them: cutscene 0 of a new game (its two pages, then a
 * skip by key) and cutscene 1 of a level-6 save (its own end, also across a pause), each going on
 * to its level.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CutsceneTest {
    @BeforeAll
    static void start() {
        Phone.boot();
    }

    static Cutscene scene() {
        return Phone.top(Cutscene.class);
    }

    static int frame(Cutscene scene) {
        return (Integer) Phone.field(scene, "frame");
    }

    static boolean over(Cutscene scene) {
        // A scene counts as over once any other layer is on top of Display2's stack.
        return Display2.layers[Display2.layerCount - 1] != scene;
    }

    static Gameplay level(int level) {
        Gameplay game = Phone.find(Gameplay.class);
        // Waits up to a minute for game state 2, then checks which level was loaded.
        Phone.waitFor(() -> Gameplay.gameState == 2, 60000);
        assertEquals(level, game.levelNumber);
        return game;
    }

    /** The backdrop buffer's pixels (RGB). */
    static int[] backdrop() {
        try {
            java.lang.reflect.Field f = Display2.class.getDeclaredField("buffer");
            f.setAccessible(true);
            int[] px = new int[Display2.width * Display2.height];
            ((Image) f.get(null)).getRGB(px, 0, Display2.width, 0, 0, Display2.width, Display2.height);
            for (int i = 0; i < px.length; i++) {
                px[i] &= 0xFFFFFF;
            }
            return px;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A page: its two purple rules (whole rows) and some yellow text. */
    static void assertPage(int[] px) {
        int rules = 0;
        for (int y = 0; y < Display2.height; y++) {
            int[] row = Arrays.copyOfRange(px, y * Display2.width, (y + 1) * Display2.width);
            // A rule is a row whose every pixel has that colour; exactly two such rows must exist.
            rules += Arrays.stream(row).allMatch(c -> c == 0xAF00FF) ? 1 : 0;
        }
        assertEquals(2, rules);
        assertTrue(Arrays.stream(px).anyMatch(c -> c == 0xFFE000));
    }

    /** Quits the level in play through the in-game menu, back to the main menu. */
    static void quit() {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.top(GameScreen.class);
        // Five DOWN presses reach the quit row; in confirmation mode 8, DOWN then FIRE picks the
        // second answer, which leaves the level.
        Phone.waitFor(() -> GameScreen.mode == 3, 10000);
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.mode == 8, 10000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    /** From the level in play: quits it, saves level 6 in slot 2 and loads that slot; returns cutscene 1. */
    static Cutscene loadLevel6() throws Exception {
        quit();
        MenuScreen menu = Phone.choose(null, 0, false);
        assertFalse(Device.isPaused(), "paused after the level, though the canvas is shown");
        // Rewrites slot 2's record so its first byte is 6; choosing that slot must then start
        // cutscene 1.
        SaveFile save = new SaveFile("reg2.dat");
        save.loadRecord();
        DataOutputStream out = save.openOutput();
        out.writeByte(6);
        out.close();
        save.flushRecord();
        Phone.key(Phone.FIRE);
        Phone.choose(menu, 1, true);
        Cutscene scene = scene();
        assertEquals(1, Phone.field(scene, "cutscene"));
        Phone.waitFor(() -> Cutscene.state == 2, 30000);
        return scene;
    }

    @Test
    @Order(1)
    void newGameIntroPagesWaitForAKeyAndTheRightSoftKeySkipsTheScene() {
        Phone.key('1');
        MenuScreen menu = Phone.choose(null, 1, true);
        menu = Phone.choose(menu, 0, true);
        Phone.choose(menu, 0, true);
        Cutscene scene = scene();
        // A set vgg field is awaited for the first page, and the half-second pause lets it reach
        // the backdrop before sampling.
        Phone.waitFor(() -> Phone.field(scene, "vgg") != null, 30000);
        Phone.pause(500);
        assertEquals(1, Cutscene.state);
        int[] page1 = backdrop();
        assertPage(page1);
        Phone.key('#');
        // After '#', a nonzero sceneScale is awaited before the second page is sampled; the two
        // pages must differ.
        Phone.waitFor(() -> (Integer) Phone.field(scene, "sceneScale") != 0, 30000);
        Phone.pause(500);
        assertEquals(1, Cutscene.state);
        int[] page2 = backdrop();
        assertPage(page2);
        assertFalse(Arrays.equals(page1, page2));
        assertEquals(0, frame(scene));
        Phone.key(-8); // a key Display2 maps to no action (0)
        Phone.waitFor(() -> Cutscene.state == 2 && !(Boolean) Phone.field(scene, "disappear"), 30000);
        // FIRE leaves the scene on top for more than three frames, while the right soft key ends
        // it before frame 100.
        Phone.key(Phone.FIRE);
        int at = frame(scene);
        Phone.waitFor(() -> frame(scene) > at + 3, 10000);
        assertFalse(over(scene));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> over(scene), 5000);
        assertTrue(frame(scene) < 100);
        assertEquals(0, Cutscene.state);
        level(1);
    }

    @Test
    @Order(2)
    void cutsceneOneOfALevel6SavePlaysToItsOwnEndAndLevel6Follows() throws Exception {
        Cutscene scene = loadLevel6();
        Phone.waitFor(() -> over(scene), 30000);
        // Frame 56 or later means the scene ran to its own end rather than being cut.
        assertTrue(frame(scene) >= 56);
        assertEquals(0, Cutscene.state);
        level(6);
    }

    @Test
    @Order(3)
    void aPauseAcrossTheLastFrameStopsTheFrameCountAndTheSceneStillEnds() throws Exception {
        Cutscene scene = loadLevel6();
        // Hidden near the end; across one second at most one more frame may be counted.
        Phone.waitFor(() -> frame(scene) >= 44, 20000);
        Display2.instance.hideNotify();
        int at = frame(scene);
        Phone.pause(1000);
        int after = frame(scene);
        assertFalse(over(scene));
        Display2.instance.showNotify();
        // Checked only after showNotify, so a failure does not leave the game hidden for later
        // steps.
        assertTrue(after <= at + 1, "frames ran on while hidden: " + at + " -> " + after);
        Phone.waitFor(() -> over(scene), 30000);
        assertTrue(frame(scene) >= 56);
        level(6);
    }
}
