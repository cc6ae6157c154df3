/*
 * Drives one shared level-1 Gameplay through fifteen ordered tests, each starting where the last
 * left the player, so several tests end by placing the player back for the next. Helpers read the
 * game's private fields through Phone.field and count frames by the falling timer. They check what
 * is drawn by painting Display2 into an off-screen 240×320 image and sampling pixels. Keys go
 * through Phone.key, or straight to Display2.instance when a key must stay held. The last test
 * checks SpriteSheet against a stream that yields one byte per read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.*;

/**
 * Level 1 played through Gameplay as TitleScreen.playLevel runs it, from its start to the exit:
 * loading, view, dialogs, items, every object kind, props, the win, the slot saved and level 2.
 * The player is made invincible so the NPCs do not end the level.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelTest {
    /**
     * Created once in start and shared by every test, so the tests depend on their order: each one
     * changes this level's state.
     */
    static Gameplay game;
    /**
     * The player's sprite, whose position, action and health the tests set directly.
     */
    static Sprite me;

    @BeforeAll
    static void start() {
        Phone.boot();
        game = Phone.newGame();
        me = game.player.sprite;
        game.player.invincible = true;
    }

    /**
     * timeRemaining is private, so it is read through Phone.field and unboxed; frames and the
     * first test use it as the frame clock.
     */
    static int time() {
        return (Integer) Phone.field(game, "timeRemaining");
    }

    /** Waits n frames of play. */
    static void frames(int n) {
        // Captured once, so the wait ends when the timer has dropped by at least n from here; it
        // only returns if the timer keeps counting during the wait.
        int t = time();
        Phone.waitFor(() -> t - time() >= n, 30000);
    }

    /** Colour of a palette byte (RRRGGGBB), as SpriteSheet draws it. */
    static int rgb(int c) {
        // Shifts bind looser than * and /, so each channel is scaled before it is moved into
        // place. For example, rgb(0xE0) has 7 in red, giving 255, and 0 elsewhere, so 0xFF0000;
        // rgb(0x1C) has (0x1C >> 2 & 7) = 7 in green, so 0x00FF00.
        return (c >> 5) * 255 / 7 << 16 | (c >> 2 & 7) * 255 / 7 << 8 | (c & 3) * 255 / 3;
    }

    /** Waits until the screen, painted as the display paints it, shows the colour at x, y. */
    static void shows(int x, int y, int colour) {
        // The whole display, HUD included, is repainted into this image on every poll, so the
        // check sees what the display would draw now.
        Image screen = Image.createImage(240, 320);
        int[] px = new int[1];
        Phone.waitFor(() -> {
            Display2.instance.paint(screen.getGraphics());
            screen.getRGB(px, 0, 1, x, y, 1, 1);
            // The alpha byte is masked off, so callers pass plain 0xRRGGBB colours.
            return (px[0] & 0xFFFFFF) == colour;
        }, 5000);
    }

    /** Walks to a column with '4'/'6', skipping dialogs and closing text boxes on the way. */
    static void walk(int col) {
        // The target is the centre of the column; for example, column 10 gives 168.
        int x = col * 16 + 8;
        do {
            // Any state other than play is cleared first: state 7, a dialog as assertDialog shows,
            // with SOFT_LEFT, anything else with '5'. The continue goes to the loop test, so
            // walking resumes only once play is back.
            if (Gameplay.gameState != 2) {
                Phone.key(Gameplay.gameState == 7 ? Phone.SOFT_LEFT : '5');
                continue;
            }
            // The key is held until the player is within 4 pixels or play stops. The 200 ms pause
            // lets the player come to rest before the position is checked again; an overshoot is
            // walked back on the next pass.
            int key = me.posX < x ? '6' : '4';
            Display2.instance.keyPressed(key);
            Phone.waitFor(() -> Gameplay.gameState != 2 || Math.abs(me.posX - x) < 4, 30000);
            Display2.instance.keyReleased(key);
            Phone.pause(200);
        } while (Gameplay.gameState != 2 || Math.abs(me.posX - x) >= 4);
    }

    /**
     * equals is called on the expected text, so a null pendingMessage just keeps the wait going.
     */
    static void message(String text) {
        Phone.waitFor(() -> text.equals(Phone.field(game, "pendingMessage")), 5000);
    }

    /** Puts the player on the floor of a column, facing right. */
    static void place(int col, int row) {
        // Resetting the action first stops whatever the player was doing before the position is
        // moved.
        me.setAction(0, true, true);
        me.transform = 2;
        me.posX = col * 16 + 8;
        // posY is the foot line, the bottom of the row's tile: row 10 gives 176.
        me.posY = row * 16 + 16;
        // Two frames let the game settle the player at the new spot, view page included, before
        // the caller goes on.
        frames(2);
    }

    /** Presses '5' (use) and waits until the use action has run. */
    static void use() {
        Phone.key('5');
        // The first wait sees the use action (36) start and the second sees it finish. Either wait
        // returns at once if the use left play, for example by opening a dialog or box.
        Phone.waitFor(() -> Gameplay.gameState != 2 || me.action == 36, 5000);
        Phone.waitFor(() -> Gameplay.gameState != 2 || me.action != 36, 10000);
    }

    /** Waits for the dialog of a trigger to show the given line. */
    static void assertDialog(int trigger, int line) {
        // trigger and line are boxed for equals, so the private eventIndex and eventFrame must
        // hold these exact values while the game is in dialog state 7.
        Phone.waitFor(() -> Gameplay.gameState == 7 && Phone.field(game, "eventIndex").equals(trigger)
                && Phone.field(game, "eventFrame").equals(line), 5000);
    }

    static int tile(int col, int row) {
        // The tests expect 363 on cells that stop the player, such as the crate and the closed
        // door, and -1 on cells that have been cleared.
        return game.mapView.grid.tileAt(col, row);
    }

    @Test
    @Order(1)
    void levelStartsWithMapUnderHudMusicAndTimer() throws Exception {
        assertEquals(1, game.levelNumber);
        assertEquals(100, (byte) Phone.field(game, "loadProgress"));
        assertEquals("Training Street", game.levelName);
        assertEquals("militech", game.musicName);
        // The music resource must parse as a standard MIDI sequence.
        assertNotNull(javax.sound.midi.MidiSystem.getSequence(Util.openResource(game.musicName + ".mid")));
        int hudX = (Integer) Phone.field(game, "hudX"), hudY = (Integer) Phone.field(game, "hudY");
        // The 160-pixel view is centred on the 240-pixel screen, so viewX is 40.
        assertEquals((240 - 160) / 2, game.viewX);
        assertEquals(hudY + 18, game.viewY);
        // A HUD pixel just above the view and the map tile at column 4, row 11 must each show
        // their expected colour.
        shows(hudX + 2, game.viewY - 2, 7809835);
        shows(game.viewX + 4 * 16 + 8, game.viewY + 11 * 16 + 8, rgb(0x92));
        int t = time();
        // The timer starts above 0 and below 6000; three frames later it must have dropped by at
        // least three.
        assertTrue(t > 0 && t < 6000);
        frames(3);
        assertTrue(time() <= t - 3);
    }

    @Test
    @Order(2)
    void crateBlocksItsTile() {
        // Cell (1,10) blocks, so holding left for a second stops the player at the centre of
        // column 2, x 40.
        assertEquals(363, tile(1, 10));
        Phone.hold('4', 1000);
        frames(4);
        assertEquals(2 * 16 + 8, me.posX);
    }

    @Test
    @Order(3)
    void dialogTriggerShowsFacesAndKeysStepSkipAndReplay() {
        // Walking right from the start runs into trigger 0; the key is released only once that
        // dialog shows.
        Display2.instance.keyPressed('6');
        assertDialog(0, 0);
        Display2.instance.keyReleased('6');
        int[] faces = ((SpriteSheet) Phone.field(game, "faceSheet")).getPalette();
        Phone.pause(300);
        int bottom = Gameplay.hudTop + Gameplay.hudHeightPx - 8;
        shows(8, bottom, faces[0] & 0xFFFFFF);
        Phone.key('5');
        assertDialog(0, 1);
        shows(240 - 8, bottom, faces[1] & 0xFFFFFF);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Gameplay.gameState == 2, 5000);
        Phone.key('#');
        assertDialog(0, 0);
        Phone.key(Phone.SOFT_RIGHT);
        assertDialog(0, 1);
        Phone.key('#');
        Phone.key(Phone.SOFT_LEFT);
        message(TextRenderer.getText(42));
        assertEquals(2, Gameplay.gameState);
    }

    @Test
    @Order(4)
    void itemsArePickedUpWithStar() {
        // HUD slot colours for key items 1 to 4, drawn 6 pixels apart from hudX + 195.
        int[] slotColours = { 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF };
        int hudX = (Integer) Phone.field(game, "hudX"), hudY = (Integer) Phone.field(game, "hudY");
        for (int key = 1; key <= 4; key++) {
            // Key item k lies at column 4 + k, so items 1 to 4 sit at columns 5 to 8; '*' picks up
            // the item at the player's column.
            walk(4 + key);
            Phone.key('*');
            int k = key;
            Phone.waitFor(() -> game.player.collected[k], 5000);
            assertFalse(game.itemSlots[key - 1].sprite.visible);
            shows(hudX + 195 + 6 * (key - 1), hudY + 4, slotColours[key - 1]);
        }
        // Columns 10, 11 and 48 hold items that open box state 9, closed with '5': one adds to
        // inventoryCounts[0], one raises weaponLevel to 2 and one unlocks weapon 3.
        walk(10);
        Phone.key('*');
        Phone.waitFor(() -> Gameplay.gameState == 9, 5000);
        assertEquals(1, game.inventoryCounts[0]);
        Phone.key('5');
        walk(11);
        Phone.key('*');
        Phone.waitFor(() -> Gameplay.gameState == 9, 5000);
        assertEquals(2, game.player.weaponLevel);
        Phone.key('5');
        place(48, 10);
        Phone.key('*');
        Phone.waitFor(() -> Gameplay.gameState == 9, 5000);
        assertTrue(game.unlockedWeapons[3]);
        Phone.key('5');
        // 4 × 10 + 1000 + 500 = 1540; the exit test later checks that money reaches at least this.
        assertEquals(4 * 10 + 1000 + 500, game.scoreTotal);
        // Leaves the player at column 9, on the first page, where the next tests start.
        place(9, 10);
    }

    @Test
    @Order(5)
    void lampsNeonAndSparksFlicker() {
        // Indices 0/1 record object 0's slot off/on, 2 upward record object 4's frame, and 4/5
        // record object 9's slot off/on. Forty samples 75 ms apart, about 3 s, must see all six.
        boolean[] seen = new boolean[6];
        for (int i = 0; i < 40; i++) {
            seen[game.objects[0].sprite.isSlotActive() ? 1 : 0] = true;
            seen[2 + game.objects[4].sprite.frameIndex] = true;
            seen[game.objects[9].sprite.isSlotActive() ? 5 : 4] = true;
            Phone.pause(75);
        }
        assertArrayEquals(new boolean[] { true, true, true, true, true, true }, seen);
    }

    @Test
    @Order(6)
    void medkitHealsAndItsBarShrinks() {
        GameObject medkit = game.objects[1];
        // The bar starts 16 high; healing from 80 to 100 must drop param to 20 and the bar to 10.
        assertEquals(16, medkit.boxHeight);
        place(36, 10);
        me.health = 80;
        use();
        // The message is text 4 followed by the amount healed, 20.
        message(TextRenderer.getText(4) + 20);
        assertEquals(100, me.health);
        assertEquals(20, medkit.param);
        assertEquals(10, medkit.boxHeight);
        place(9, 10);
    }

    @Test
    @Order(7)
    void viewFollowsPlayerScreenByScreen() {
        // The view pages by one view width, 160 pixels: column 10 (x 168) moves the origin to 160,
        // and column 9 (x 152) brings it back to 0.
        assertEquals(0, game.mapView.originX);
        walk(10);
        assertEquals(160, game.mapView.originX);
        // Painted without the tile cache, the scrolled map shows as the cached one does.
        TileMap grid = game.mapView.grid;
        Image cached = Image.createImage(240, 320), direct = Image.createImage(240, 320);
        grid.paint(cached.getGraphics(), game.viewX, game.viewY);
        // The cache is turned back on before the comparison, so a failing assert still leaves the
        // grid as the game uses it.
        grid.cacheEnabled = false;
        grid.paint(direct.getGraphics(), game.viewX, game.viewY);
        grid.cacheEnabled = true;
        // Only the 160×192 view rectangle is compared.
        int[] a = new int[160 * 192], b = new int[160 * 192];
        cached.getRGB(a, 0, 160, game.viewX, game.viewY, 160, 192);
        direct.getRGB(b, 0, 160, game.viewX, game.viewY, 160, 192);
        assertArrayEquals(a, b);
        walk(9);
        assertEquals(0, game.mapView.originX);
    }

    @Test
    @Order(8)
    void keyReaderNeedsItsKeyThenOpensTheDoor() {
        GameObject reader = game.objects[2], door = game.objects[3];
        // With collected[1] cleared, using the reader at column 13 fails with texts 23 and 24; the
        // reader stays unflipped and cell (15,9) still blocks.
        walk(13);
        game.player.collected[1] = false;
        use();
        message(TextRenderer.getText(23) + " (" + TextRenderer.getText(24) + ")");
        assertFalse(reader.flipped);
        assertEquals(363, tile(15, 9));
        // With the key, use flips reader and door, hides the door and clears column 15 rows 8 to
        // 10 to -1, so the walk to column 17 gets through.
        game.player.collected[1] = true;
        use();
        Phone.waitFor(() -> door.flipped, 5000);
        assertTrue(reader.flipped);
        assertFalse(door.sprite.visible);
        for (int row = 8; row <= 10; row++) {
            assertEquals(-1, tile(15, row));
        }
        walk(17);
    }

    @Test
    @Order(9)
    void bossPanelSwitchesNeonAndClosesTheDoor() {
        GameObject neon = game.objects[4], door = game.objects[3];
        // The panel at column 22 reverses the door: unflipped, visible again and its three cells
        // blocking. The neon loses power, and its frame stays 0 over ten samples spanning 750 ms.
        place(22, 10);
        use();
        Phone.waitFor(() -> !door.flipped, 5000);
        assertFalse(neon.powered);
        assertTrue(door.sprite.visible);
        for (int row = 8; row <= 10; row++) {
            assertEquals(363, tile(15, row));
        }
        for (int i = 0; i < 10; i++) {
            assertEquals(0, neon.sprite.frameIndex);
            Phone.pause(75);
        }
    }

    @Test
    @Order(10)
    void buttonSwitchesTheLanternAndStartsItsEvent() {
        GameObject lantern = game.objects[7];
        assertTrue(lantern.powered);
        // '5' at the button on column 26 unpowers the lantern and opens trigger 1's dialog, whose
        // first face entry must be 2.
        place(26, 10);
        Phone.key('5');
        assertDialog(1, 0);
        assertFalse(lantern.powered);
        assertEquals(2, Gameplay.faceIndices[1][0]);
        Phone.key('5');
        Phone.waitFor(() -> Gameplay.gameState == 2, 5000);
    }

    @Test
    @Order(11)
    void triggeredPropPlaysOnceItsNpcIsDead() {
        Enemy prop = game.enemies[1];
        // At column 36 the prop stays in state 0 for five frames while devices[6] lives. Setting
        // that NPC's health to 0 opens trigger 2's dialog and puts the prop in state 2 on frame 8.
        place(36, 10);
        frames(5);
        assertEquals(0, prop.state);
        game.devices[6].sprite.health = 0;
        assertDialog(2, 0);
        assertEquals(2, prop.state);
        assertEquals(8, prop.sprite.currentFrame());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Gameplay.gameState == 2, 5000);
    }

    @Test
    @Order(12)
    void sparksHurtWhilePowered() {
        // With NPCs 5, 7 and 8 dead and invincibility off, only the sparks are left to cost health
        // at column 47, shown by message 29.
        for (int npc : new int[] { 5, 7, 8 }) {
            game.devices[npc].sprite.health = 0;
        }
        game.player.invincible = false;
        place(47, 10);
        message(TextRenderer.getText(29));
        assertTrue(me.health < 100);
        // After objects[9] handles event 2, five frames at the same spot cost nothing;
        // invincibility is then restored for the remaining tests.
        game.objects[9].handleEvent(2);
        place(47, 10);
        int health = me.health;
        frames(5);
        assertEquals(health, me.health);
        game.player.invincible = true;
    }

    @Test
    @Order(13)
    void consoleCallsTheLiftAndTheLiftCarriesThePlayerUp() {
        // The lift starts at topY with cell (44,6) blocking. The console at column 42 sends it to
        // bottomY and clears that cell; using it at column 44 rides it back up. The player's feet
        // then end at 96 (row 5 by place's rule), and cells (44,6) and (45,6) block again.
        Elevator lift = (Elevator) game.objects[11];
        assertEquals(lift.topY, lift.sprite.posY);
        assertEquals(363, tile(44, 6));
        place(42, 10);
        use();
        Phone.waitFor(() -> !lift.moving && lift.sprite.posY == lift.bottomY, 10000);
        assertEquals(-1, tile(44, 6));
        place(44, 10);
        use();
        Phone.waitFor(() -> !lift.moving && lift.sprite.posY == lift.topY && !game.player.riding, 10000);
        frames(2);
        assertEquals(6 * 16, me.posY);
        assertEquals(363, tile(44, 6));
        assertEquals(363, tile(45, 6));
    }

    @Test
    @Order(14)
    void exitWinsSavesTheSlotAndLevelTwoLoadsIt() throws Exception {
        // Holding right from the lift top reaches the exit: the level ends in state 6 with
        // exitMode 2, and TitleScreen reaches state 6 before the slot is read.
        Display2.instance.keyPressed('6');
        Phone.waitFor(() -> Gameplay.gameState == 6, 10000);
        Display2.instance.keyReleased('6');
        assertEquals(2, game.exitMode);
        Phone.waitFor(() -> TitleScreen.screenState == 6, 10000);
        // Slot 1's expected 34 bytes: level 2, money as an int, three bytes, one flag for each of
        // 18 weapons (0 and 3 set) and eight more bytes; 1 + 4 + 3 + 18 + 8 = 34.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeInt(game.money);
        out.write(new byte[] { 1, 0, 2 });
        for (int weapon = 0; weapon < 18; weapon++) {
            out.writeByte(weapon == 0 || weapon == 3 ? 1 : 0);
        }
        out.write(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 });
        assertTrue(game.money >= 1540);
        SaveFile slot = new SaveFile("reg1.dat");
        slot.loadRecord();
        byte[] saved = new byte[34];
        slot.openInput().readFully(saved);
        slot.flushRecord();
        assertArrayEquals(bytes.toByteArray(), saved);
        // '5' starts the next level. While the new Gameplay is in state 1, a pixel near the bottom
        // must show green; level 2 must then carry over money, weapon level, weapon 3 and the
        // inventory count.
        Phone.key('5');
        Phone.waitFor(() -> Display2.layers[Display2.layerCount - 1] instanceof Gameplay && Display2.layers[Display2.layerCount - 1] != game && Gameplay.gameState == 1, 30000);
        Gameplay next = (Gameplay) Display2.layers[Display2.layerCount - 1];
        shows(240 / 2 - 50 + 99, 320 - 30, 0x00FF00);
        Phone.waitFor(() -> Gameplay.gameState == 2, 30000);
        assertEquals(2, next.levelNumber);
        assertEquals("Back Alley", next.levelName);
        assertEquals(game.money, next.money);
        assertEquals(2, next.player.weaponLevel);
        assertTrue(next.unlockedWeapons[3]);
        assertEquals(1, next.inventoryCounts[0]);
    }

    /** A stream that hands out one byte a read, as a chunked or piped stream may. */
    static DataInputStream trickle(byte[] data) {
        // Only the array read is throttled: a caller that does not loop gets one byte and must ask
        // again, while readFully keeps reading until the buffer is full.
        return new DataInputStream(new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test
    @Order(15)
    void sheetsReadWholeFramesFromAStreamThatDeliversLittleAtATime() throws Exception {
        for (String name : new String[] { "npc.lmb", "items.lmb" }) {
            // Each sheet is loaded once from its resource and once through trickle; every frame's
            // width and height must agree.
            SpriteSheet sheet = new SpriteSheet(name), slow = new SpriteSheet(trickle(Util.openResource(name).readAllBytes()));
            for (int frame = 0; frame < sheet.frameCount; frame++) {
                assertEquals(sheet.getFrameWidth(frame), slow.getFrameWidth(frame));
                assertEquals(sheet.getFrameHeight(frame), slow.getFrameHeight(frame));
            }
        }
        byte[] png = Util.openResource("net.png").readAllBytes();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two sheets go back to back on one stream: net.png after three header bytes and its
        // length as a short, then nine bytes for a sheet drawn into a 2×1 image. The second reads
        // correctly only if the first consumed exactly its own bytes.
        out.write(new byte[] { 4, 0, 1 });
        out.writeShort(png.length);
        out.write(png);
        out.write(new byte[] { 1, 0, 1, 0, 2, 0, 1, (byte) 0xE0, 0x1C });
        DataInputStream in = trickle(bytes.toByteArray());
        assertEquals(Image.createImage(png, 0, png.length).getWidth(), new SpriteSheet(in).getFrameWidth(0));
        Image image = Image.createImage(2, 1);
        new SpriteSheet(in).drawFrame(image.getGraphics(), 0, 0, 0, 20, 0);
        int[] px = new int[2];
        image.getRGB(px, 0, 2, 0, 0, 2, 1);
        // The two pixels must be rgb(0xE0), pure red, and rgb(0x1C), pure green, matching the
        // stream's last two bytes.
        assertEquals(rgb(0xE0), px[0] & 0xFFFFFF);
        assertEquals(rgb(0x1C), px[1] & 0xFFFFFF);
        // A sheet loaded with a mask, as the tile map loads it, decodes the frames it kept.
        boolean[] mask = new boolean[364];
        // Only frame 363 of the 364 is kept; decoding and then drawing that frame must complete
        // without an exception.
        mask[363] = true;
        SpriteSheet tiles = new SpriteSheet("tiles.lmb", mask);
        tiles.decodePacked();
        tiles.drawFrame(Image.createImage(16, 16).getGraphics(), 363, 0, 0, 20, 0);
    }
}
