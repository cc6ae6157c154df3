/*
 * Starts one new game at level 1 and walks its in-game menu with simulated keys, taking
 * GameScreen.mode as the page shown: 3 the main list, 4 weapons, 5 implants, 6 mission, 7 options,
 * 8 quit confirmation, 2 back in play. Menu output is checked by capturing every string its draw
 * passes to Graphics.drawString. Tests run in the stated order and share the game; each goes back
 * to play through resume except the last, which quits the level.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The in-game menu (GameScreen) in level 1: resume, weapons, implants, mission, options, quit, hide/show. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameMenuTest {
    /**
     * The same Gameplay for every test until the last one quits it.
     */
    static Gameplay game;

    @BeforeAll
    static void start() {
        Phone.boot();
        game = Phone.newGame();
    }

    /** Opens the menu with the right soft key and moves down to row {@code row}; returns the running menu. */
    static GameScreen open(int row) {
        // Rows count from resume at 0, so row 5 is quit.
        Phone.key(Phone.SOFT_RIGHT);
        GameScreen menu = Phone.top(GameScreen.class);
        Phone.waitFor(() -> GameScreen.mode == 3, 10000);
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }
        return menu;
    }

    static void press(int key, int mode) {
        Phone.key(key);
        Phone.waitFor(() -> GameScreen.mode == mode, 10000);
    }

    static void resume() {
        // FIRE is pressed only once the cursor is back on resume, then play state 2 with the game
        // layer on top is awaited.
        Phone.waitFor(() -> (Integer) Phone.field(Phone.top(GameScreen.class), "menuCursor") == 0, 10000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Gameplay.gameState == 2 && Display2.layers[Display2.layerCount - 1] == game, 10000);
    }

    /** The strings the menu draws in one full redraw. */
    static List<String> drawn(GameScreen menu) {
        List<String> out = new ArrayList<>();
        // Records only the strings passed to drawString; true asks the menu for a full redraw.
        menu.draw(new Graphics() {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                out.add(s);
            }
        }, true);
        return out;
    }

    static Object music() {
        try {
            // Null here means no music is playing.
            java.lang.reflect.Field f = Util.class.getDeclaredField("currentPlayer");
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Order(1)
    void rightSoftKeyOpensTheMenuAndResumeReturnsToPlay() {
        GameScreen menu = open(0);
        assertEquals(8, Gameplay.gameState);
        assertTrue(drawn(menu).contains(TextRenderer.getText(80)));
        resume();
        assertEquals(2, GameScreen.mode);
    }

    @Test
    @Order(2)
    void weaponsChooseAnUnlockedWeaponAndResetItsReload() {
        // Ammo below 2 makes the reset visible: choosing a weapon must restore stats column 3
        // times two, as Player's reload does.
        game.unlockedWeapons[2] = true;
        game.player.ammo = 1;
        GameScreen menu = open(1);
        press(Phone.FIRE, 4);
        Phone.key(Phone.RIGHT);
        Phone.waitFor(() -> game.selectedWeapon == 2, 10000);
        Phone.key(Phone.RIGHT);
        // The second RIGHT must leave weapon 2 selected; pendingAction back at 0 marks the key as
        // handled.
        Phone.waitFor(() -> (Integer) Phone.field(menu, "pendingAction") == 0, 10000);
        assertEquals(2, game.selectedWeapon);
        List<String> table = drawn(menu);
        assertTrue(table.contains(Gameplay.weaponNames[2]), table.toString());
        // Damage shows as stats columns 0 and 1 joined by '-', and column 2 followed by '%'.
        assertTrue(table.contains(Gameplay.weaponStats[2][0] + "-" + Gameplay.weaponStats[2][1]), table.toString());
        assertTrue(table.contains(Gameplay.weaponStats[2][2] + "%"), table.toString());
        press(Phone.FIRE, 3);
        resume();
        assertEquals(Gameplay.weaponStats[2][3] * 2, game.player.ammo);
    }

    @Test
    @Order(3)
    void implantsListTheSevenItemsOrTheNoneText() {
        GameScreen menu = open(2);
        press(Phone.FIRE, 5);
        // Text 92 is expected while every count is zero.
        assertTrue(drawn(menu).contains(TextRenderer.getText(92)));
        game.inventoryCounts[3] = 1;
        game.inventoryCounts[6] = 2;
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.waitFor(() -> (Integer) Phone.field(menu, "listCursor") == 3, 10000);
        List<String> list = drawn(menu);
        // Slots 3 and 6 show texts 65 and 68 followed by their counts; the other five of the seven
        // rows show "--".
        assertTrue(list.contains(TextRenderer.getText(65) + " 1"), list.toString());
        assertTrue(list.contains(TextRenderer.getText(68) + " 2"), list.toString());
        assertEquals(5, list.stream().filter("--"::equals).count());
        // Whitespace, and '~' in the source text, are stripped because the text may be drawn split
        // over several strings.
        String text = String.join("", list).replaceAll("\\s", "");
        assertTrue(text.contains(TextRenderer.getText(73).replaceAll("[\\s~]", "")), list.toString());
        press(Phone.FIRE, 3);
        resume();
    }

    @Test
    @Order(4)
    void missionShowsText83AndTheLevelName() {
        GameScreen menu = open(3);
        press(Phone.FIRE, 6);
        List<String> lines = drawn(menu);
        assertTrue(lines.contains(TextRenderer.getText(83)));
        assertTrue(String.join("", lines).replaceAll("\\s", "").contains(game.levelName.replaceAll("[\\s~]", "")), lines.toString());
        press(Phone.FIRE, 3);
        resume();
    }

    @Test
    @Order(5)
    void optionsToggleSoundMusicAndHints() {
        open(4);
        press(Phone.FIRE, 7);
        // Rows 0, 1 and 2 toggle vibration, music and hints; starting values are kept so each
        // toggle is checked as a change.
        boolean sound = Util.isVibrationEnabled(), hints = game.hintsOn;
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Util.isVibrationEnabled() != sound, 10000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Music off must drop the current player, and music on must start one again.
        Phone.waitFor(() -> !Util.isMusicEnabled(), 10000);
        assertNull(music());
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Util.isMusicEnabled() && music() != null, 10000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> game.hintsOn != hints, 10000);
        Phone.key(Phone.DOWN);
        press(Phone.FIRE, 3);
        resume();
    }

    @Test
    @Order(6)
    void hidingTheGameOpensTheMenuAndShowingItResumesTheMusic() {
        // hideNotify alone must open the menu in state 8 and stop the music; showNotify restarts
        // the music but leaves the menu open.
        Display2.instance.hideNotify();
        Phone.top(GameScreen.class);
        assertEquals(8, Gameplay.gameState);
        assertNull(music());
        Display2.instance.showNotify();
        assertTrue(music() != null);
        resume();
    }

    @Test
    @Order(7)
    void quitAsksAndYesEndsTheLevel() {
        open(5);
        press(Phone.FIRE, 8);
        assertTrue(drawn(Phone.top(GameScreen.class)).contains(TextRenderer.getText(96)));
        // FIRE on the first answer returns to the main list; the quit row is then reached again
        // and the second answer ends the level.
        press(Phone.FIRE, 3);
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.DOWN);
        }
        press(Phone.FIRE, 8);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Gameplay.gameState == 6 || Gameplay.gameState == 4, 10000);
        // A quit leaves exitMode 1, then the title screen must be in state 5 with no Gameplay left
        // on the layer stack.
        assertEquals(1, game.exitMode);
        Phone.choose(null, 0, false);
        assertEquals(5, TitleScreen.screenState);
        for (int i = 0; i < Display2.layerCount; i++) {
            assertFalse(Display2.layers[i] instanceof Gameplay);
        }
    }
}
