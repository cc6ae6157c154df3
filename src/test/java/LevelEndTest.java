import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.*;

/**
 * How levels end, played from slot 1 through TitleScreen.playLevel: the arrow trigger's dialog
 * wins and play goes on, the timer running out or death fails and returns to the menu, the failed
 * level is played again, and after level 12 the ending shows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelEndTest {
    static Gameplay game;

    @BeforeAll
    static void start() throws Exception {
        Phone.boot();
        // Slot 1 is saved before level 2 so the first continue plays level 2. Each test goes on
        // from the state the one before it left.
        save(2);
        Phone.key('1');
        play();
    }

    /** Writes slot 1 as a save made before the given level. */
    static void save(int level) throws Exception {
        SaveFile slot = new SaveFile("reg1.dat");
        slot.loadRecord();
        DataOutputStream out = slot.openOutput();
        // The first byte is the level that savedLevel reads back. Its 9 plus 25 bytes give the
        // 34-byte record that LevelTest compares.
        out.write(new byte[] { (byte) level, 0, 0, 0, 0, 1, 0, 0, 1 });
        out.write(new byte[25]);
        out.close();
        slot.flushRecord();
    }

    static int savedLevel() throws Exception {
        SaveFile slot = new SaveFile("reg1.dat");
        slot.loadRecord();
        DataInputStream in = slot.openInput();
        int level = in.readByte();
        slot.flushRecord();
        return level;
    }

    static Screen top() {
        return Display2.layers[Display2.layerCount - 1];
    }

    /** From the main menu: continue slot 1 and wait for its level in play. */
    static void play() {
        Phone.choose(Phone.choose(null, 0, true), 0, true);
        awaitLevel();
    }

    static void awaitLevel() {
        Gameplay previous = game;
        // Checking top() != previous keeps the finished level's Gameplay from counting as the new
        // one. On the first call previous is null.
        Phone.waitFor(() -> top() instanceof Gameplay && top() != previous && Gameplay.gameState == 2, 60000);
        game = (Gameplay) top();
    }

    static void place(int col) {
        // This is the centre of a 16-px column: column 14 gives x 232.
        game.player.sprite.posX = col * 16 + 8;
    }

    /** Waits for the level to end with the given exitMode and for playLevel to go on. */
    static void ends(int exitMode) {
        Phone.waitFor(() -> Gameplay.gameState == 6, 10000);
        assertEquals(exitMode, game.exitMode);
        // A win (exitMode 2) is followed by screenState 6, and any other end by 5.
        Phone.waitFor(() -> TitleScreen.screenState == (exitMode == 2 ? 6 : 5), 20000);
    }

    @Test
    @Order(1)
    void arrowTriggerDialogWinsAndTheNextLevelFollows() throws Exception {
        assertEquals(2, game.levelNumber);
        Phone.key('#');
        Phone.pause(300);
        assertEquals(2, Gameplay.gameState);
        // This level has no exit point, so its top-left corner ends nothing.
        Sprite me = game.player.sprite;
        int y = me.posY;
        me.posX = 8;
        me.posY = 32;
        Phone.pause(300);
        assertEquals(2, Gameplay.gameState);
        // The old posY is put back so that only x changes on the way to the trigger.
        me.posY = y;
        place(14);
        // Column 14 holds the arrow trigger. Its dialog (gameState 7) must show, and closing it
        // with '5' ends the level as won.
        Phone.waitFor(() -> Gameplay.gameState == 7, 5000);
        Phone.key('5');
        ends(2);
        assertEquals(3, savedLevel());
        Phone.key('5');
        awaitLevel();
        assertEquals(3, game.levelNumber);
    }

    @Test
    @Order(2)
    void lastPageOfAWideMapEndsAtItsRightWall() {
        place(20);
        Phone.waitFor(() -> game.mapView.originX != 0, 5000);
        // 25 tiles of 16 px make a 400-px map. With a 160-px view the origin stops at 400 - 160 =
        // 240, so the view's right edge is the map's.
        assertEquals(25 * 16 - 160, game.mapView.originX);
        LevelTest.shows(game.viewX + 159, game.viewY + 80, LevelTest.rgb(0x92));
    }

    @Test
    @Order(3)
    void timerRunningOutFails() throws Exception {
        java.lang.reflect.Field time = Gameplay.class.getDeclaredField("timeRemaining");
        time.setAccessible(true);
        // The field is private, so it is set through reflection. With 5 left, the timer runs out
        // within a few frames.
        time.setInt(game, 5);
        ends(3);
        assertEquals(3, savedLevel());
    }

    @Test
    @Order(4)
    void failedLevelIsPlayedAgainAndDeathFails() throws Exception {
        // The slot still holds level 3 after the failure, so continuing plays it again.
        play();
        assertEquals(3, game.levelNumber);
        Sprite me = game.player.sprite;
        me.health = 1;
        // At health 1 a single shot fired 16 px above the player kills. Action 12 is the pose
        // NpcTest also waits for on a dead body.
        game.fireShots((byte) 4, me.posX, me.posY - 16, 0, 1, 0);
        Phone.waitFor(() -> me.action == 12, 10000);
        ends(3);
        assertEquals(0, me.health);
        assertEquals(3, savedLevel());
    }

    @Test
    @Order(5)
    void endingFollowsLevelTwelve() throws Exception {
        save(12);
        play();
        assertEquals("Final Gate", game.levelName);
        place(17);
        ends(2);
        assertEquals(13, savedLevel());
        Phone.key('5');
        Cutscene scene = Phone.top(Cutscene.class);
        // The cutscene is stepped with '#' every 500 ms until it is no longer on top.
        while (top() == scene) {
            Phone.key('#');
            Phone.pause(500);
        }
        CreditsScreen ending = Phone.top(CreditsScreen.class);
        // Whitespace and '~' are removed on both sides, so only the characters are compared and
        // not how the text is laid out.
        assertEquals(TextRenderer.getString(121).replaceAll("[\\s~]", ""), ((String) Phone.field(ending, "body")).replaceAll("[\\s~]", ""));
    }
}
