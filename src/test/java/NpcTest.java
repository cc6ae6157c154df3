/*
 * Runs ten ordered tests on one level-1 Gameplay with every trigger marked done. NPCs and the
 * player are usually moved by setting sprite positions rather than by walking. Waits count changes
 * of game.frameCounter, and screen checks read the emulator's display image, turning map points
 * into screen points through the view's origin. The tests share state: npc[1] is killed in one
 * test and looted in the next, and some tests return the NPC they moved to its TILE column.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The nine NPC kinds (Device) of level 1 as the level runs them: built and shown, patrolling,
 * turning to the player, shooting, striking, hit, dying, looted, contact mines and the radar.
 * Each NPC under test is brought to the floor at the level start (tiles 2-5), away from the rest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NpcTest {
    static Gameplay game;
    /**
     * game.devices, indexed by kind as the first test checks.
     */
    static Device[] npc;
    /** Level 1's NPC records: tile column by kind (all stand on row 10, facing left). */
    static final int[] TILE = { 19, 24, 29, 31, 35, 39, 38, 43, 46 };

    @BeforeAll
    static void start() {
        Phone.boot();
        game = Phone.newGame();
        npc = game.devices;
        // Every entry of the private triggerDone array is set, so the triggers count as already
        // fired.
        Arrays.fill((boolean[]) Phone.field(game, "triggerDone"), true);
    }

    static int x(int tile) {
        // Centre pixel of a tile column: with 16-pixel tiles, tile 19 gives 312.
        return tile * game.tileWidth + game.tileWidth / 2;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each pass waits for the counter to change once, so n passes span at least n frames.
            int f = game.frameCounter;
            Phone.waitFor(() -> game.frameCounter != f, 10000);
        }
    }

    /** Puts the player, at full health, on a floor tile facing dir (0 left, 2 right). */
    static void stand(int tile, int dir) {
        Sprite p = game.player.sprite;
        p.posX = x(tile);
        p.transform = dir;
        // Full health first, so a test can read damage as maxHealth minus health.
        p.health = game.player.maxHealth;
        frames(2);
    }

    static void bring(Device d, int tile, int dir) {
        // Only x and facing change; the NPC keeps its row.
        d.sprite.posX = x(tile);
        d.sprite.transform = dir;
    }

    static int health() {
        return game.player.sprite.health;
    }

    /** The colours the phone's screen shows over a square of the map around a point. */
    static int[] pixels(int mapX, int mapY, int half) {
        // The emulator's display image, which holds what the phone last drew rather than a fresh
        // paint.
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int side = 2 * half + 1;
        // A map point maps to the screen at viewX + mapX − originX, and likewise for y. The square
        // has side 2·half + 1, so half 8 reads 17×17 pixels.
        int[] px = screen.getRGB(game.viewX + mapX - game.mapView.originX - half, game.viewY + mapY - game.mapView.originY - half, side, side, null, 0, side);
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    /** Whether a shows colour b, perhaps brightened by a lamp's light (SpriteLayer.applyShade only raises channels). */
    static boolean lit(int a, int b) {
        // Red, green and blue of a must each be at least those of b.
        return (a >> 16) >= (b >> 16) && (a >> 8 & 255) >= (b >> 8 & 255) && (a & 255) >= (b & 255);
    }

    /** Whether a red radar ring shows within 8 pixels of a map point during the next 1.5 s. */
    static boolean ring(int mapX, int mapY) {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            // Polls every 20 ms and succeeds on the first pure red pixel.
            if (Arrays.stream(pixels(mapX, mapY, 8)).anyMatch(c -> c == 0xFF0000)) {
                return true;
            }
            Phone.pause(20);
        }
        return false;
    }

    @Test
    @Order(1)
    void eachKindIsBuiltFromItsRecordAndShown() {
        // Each kind appears once, in kind order, alive, with its foot at 11 tile heights (the
        // bottom of row 10). Kinds 3 to 8 must still be at their record column facing left; 0 to 2
        // may already have walked.
        assertEquals(9, npc.length);
        for (int k = 0; k < 9; k++) {
            Device d = npc[k];
            assertEquals(k, d.kind);
            assertEquals(11 * game.tileHeight, d.sprite.posY);
            assertTrue(d.isLive());
            if (k > 2) {
                assertEquals(x(TILE[k]), d.sprite.posX);
                assertEquals(0, d.facing());
            }
        }
        int colour = npc[0].sprite.spriteSheet.getPalette()[0] & 0xFFFFFF;
        // On screen 3 (tiles 30-39) the player stands at 36, so the walking mine (tiles 28-30) is out of the line of fire.
        int[] standAt = { 0, 10, 20, 36, 40 };
        for (int k = 0; k < 9; k++) {
            Device d = npc[k];
            // A screen is a ten-tile page; kind 4 at tile 35 is on screen 3, whose left edge is 30
            // tile widths.
            int screen = TILE[k] / 10;
            int left = screen * 10 * game.tileWidth;
            // The player is moved only when the view is not already on that page.
            if (game.mapView.originX != left) {
                stand(standAt[screen], 2);
            }
            // The NPC must lie within the page with 8 pixels to spare, and the pixel 8 above its
            // foot must show its palette's colour 0 or brighter.
            Phone.waitFor(() -> d.sprite.posX >= left + 8 && d.sprite.posX <= left + 10 * game.tileWidth - 8 && lit(pixels(d.sprite.posX, d.sprite.posY - 8, 0)[0], colour), 5000);
        }
        // Back near the start for the next test.
        stand(2, 2);
    }

    @Test
    @Order(2)
    void walkersPatrolTheirRangeAndTheOthersStayPut() {
        // Per walker: min x, max x and a bitmask of facings seen; left sets 1 << 0 and right 1 <<
        // 2, so both together give 5.
        int[][] seen = new int[3][];
        for (int k = 0; k < 3; k++) {
            seen[k] = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE, 0 };
        }
        // Patrol ends in tile columns: kind 0 from 17 to 19, kind 1 from 23 to 26, kind 2 from 28
        // to 30.
        int[] ends = { 17, 19, 23, 26, 28, 30 };
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (int k = 0; k < 3; k++) {
                int px = npc[k].sprite.posX;
                seen[k][0] = Math.min(seen[k][0], px);
                seen[k][1] = Math.max(seen[k][1], px);
                seen[k][2] |= 1 << npc[k].facing();
            }
            for (int k = 3; k < 9; k++) {
                // Checked on every sample, taken about every 5 ms for 5 seconds.
                assertEquals(x(TILE[k]), npc[k].sprite.posX);
            }
            Phone.pause(5);
        }
        for (int k = 0; k < 3; k++) {
            assertEquals(x(ends[2 * k]), seen[k][0], "kind " + k);
            assertEquals(x(ends[2 * k + 1]), seen[k][1], "kind " + k);
            assertEquals(5, seen[k][2], "kind " + k + " faced both ways");
        }
    }

    @Test
    @Order(3)
    void npcsTurnToWhereThePlayerIs() {
        Device d = npc[1];
        stand(2, 2);
        // With the player at 2 and the NPC at 5 facing right, it must turn left toward the player;
        // moving the player to 8, behind it, must turn it right.
        bring(d, 5, 2);
        Phone.waitFor(() -> d.facing() == 0, 5000);
        stand(8, 0);
        Phone.waitFor(() -> d.facing() == 2, 5000);
    }

    @Test
    @Order(4)
    void aShooterFacingThePlayerShootsOnceWithItsWeapon() {
        Device d = npc[1];
        stand(2, 2);
        int before = health();
        // Facing the player at 2, npc[1] starts shooting. Within three frames the shot is over,
        // and the health lost must fit one shot: between weaponStats[weaponType][0] and [1].
        Phone.waitFor(() -> d.shooting, 10000);
        assertEquals(0, d.facing());
        frames(3);
        assertFalse(d.shooting);
        int loss = before - health();
        assertTrue(loss >= Gameplay.weaponStats[d.weaponType][0] && loss <= Gameplay.weaponStats[d.weaponType][1], "loss " + loss);
    }

    @Test
    @Order(5)
    void hitsLandUntilTheNpcDiesAndThenNoLonger() {
        Device d = npc[1];
        // NPC at 4 facing left, player at 2 facing right; '5' is pressed every two frames, at most
        // 40 times, until it dies. The landed hits must have raised scoreBonus by at least 5.
        bring(d, 4, 0);
        stand(2, 2);
        int score = game.scoreBonus;
        for (int i = 0; i < 40 && d.isLive(); i++) {
            Phone.key('5');
            frames(2);
        }
        assertFalse(d.isLive());
        assertTrue(d.sprite.health <= 0);
        assertTrue(game.scoreBonus >= score + 5, "landed hits score");
        // After four frames, one more attack must change neither the body's health nor the score,
        // and both takeHit overloads must return false on the dead NPC.
        frames(4);
        score = game.scoreBonus;
        int body = d.sprite.health;
        Phone.key('5');
        frames(6);
        assertEquals(body, d.sprite.health);
        assertEquals(score, game.scoreBonus);
        assertFalse(d.takeHit(0, 5));
        assertFalse(d.takeHit(0, 5, true));
    }

    @Test
    @Order(6)
    void theBodyStaysAndLootingHandsOverItsKeyAndLevel() {
        Device d = npc[1];
        // Action 12 is the pose LevelEndTest also waits for when the player dies; the body must
        // stay visible with no health.
        Phone.waitFor(() -> d.sprite.action == 12, 5000);
        frames(5);
        assertTrue(d.sprite.visible && d.sprite.health <= 0);
        int level = game.player.weaponLevel + 1;
        // Item 2 with an amount one above the current weapon level; looting must set that as the
        // weapon level and then zero both fields.
        d.rewardItem = 2;
        d.rewardAmount = level;
        game.player.sprite.posX = d.sprite.posX;
        // Standing on the body makes it loot target 1. After '*' and box state 9 closed with '5',
        // the target goes back to -1 while the body stays visible.
        Phone.waitFor(() -> game.lootTarget == 1, 5000);
        Phone.key('*');
        Phone.waitFor(() -> game.player.collected[2], 5000);
        assertEquals(level, game.player.weaponLevel);
        assertEquals(0, d.rewardItem);
        assertEquals(0, d.rewardAmount);
        Phone.waitFor(() -> Gameplay.gameState == 9, 5000);
        Phone.key('5');
        Phone.waitFor(() -> Gameplay.gameState == 2, 5000);
        Phone.waitFor(() -> game.lootTarget == -1, 5000);
        assertTrue(d.sprite.visible);
    }

    @Test
    @Order(7)
    void anNpcOnlyTouchingTheViewsEdgeDoesNotSeeThePlayer() {
        Device d = npc[4];
        // With the player at 21 the view's left edge is at tile 20, so the NPC's centre at 19 lies
        // just outside it. For 20 frames it must keep facing left, never shoot and cost no health;
        // moved to 20, it must turn right and shoot.
        stand(21, 2);
        Phone.waitFor(() -> game.mapView.originX == 20 * game.tileWidth, 5000);
        bring(d, 19, 0);
        for (int i = 0; i < 20; i++) {
            frames(1);
            assertEquals(0, d.facing());
            assertFalse(d.shooting);
        }
        assertEquals(game.player.maxHealth, health());
        bring(d, 20, 0);
        Phone.waitFor(() -> d.facing() == 2, 5000);
        Phone.waitFor(() -> d.shooting, 5000);
        bring(d, TILE[4], 0);
    }

    @Test
    @Order(8)
    void aStrikerStrikesOnlyAtCloseRange() {
        Device d = npc[6];
        // Striker at 5, player at 2: no strike for 15 frames. At 3, next to the player, it strikes
        // and stops within three frames, costing between minDamage and minDamage + damageRange.
        stand(2, 2);
        bring(d, 5, 0);
        for (int i = 0; i < 15; i++) {
            frames(1);
            assertFalse(d.striking);
        }
        assertEquals(game.player.maxHealth, health());
        bring(d, 3, 0);
        Phone.waitFor(() -> d.striking, 5000);
        frames(3);
        assertFalse(d.striking);
        int loss = game.player.maxHealth - health();
        assertTrue(loss >= d.minDamage && loss <= d.minDamage + d.damageRange, "loss " + loss);
        bring(d, TILE[6], 0);
    }

    @Test
    @Order(9)
    void contactMinesHurtThePlayerOnTouch() {
        Device mine = npc[5];
        // The player walks right into the mine at 4 until it is no longer live; the loss must be
        // positive and at most maxBlastDamage + levelNumber.
        bring(mine, 4, 0);
        stand(2, 2);
        Display2.instance.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> !mine.isLive(), 5000);
        Display2.instance.keyReleased(Phone.RIGHT);
        frames(3);
        int blast = game.maxBlastDamage + game.levelNumber;
        int loss = game.player.maxHealth - health();
        assertTrue(loss > 0 && loss <= blast, "loss " + loss);
        Device walker = npc[2];
        assertTrue(walker.isLive());
        stand(2, 2);
        // The walking mine (kind 2), dropped on the player's spot, must blow up with a loss in the
        // same range.
        walker.sprite.posX = game.player.sprite.posX;
        Phone.waitFor(() -> !walker.isLive(), 5000);
        frames(3);
        loss = game.player.maxHealth - health();
        assertTrue(loss > 0 && loss <= blast, "loss " + loss);
    }

    @Test
    @Order(10)
    void theRadarPointsAtLivingNpcsOffScreen() {
        stand(2, 2);
        // The ring is sought at the right edge of the first page, level with npc[0]'s mid-height,
        // while npc[0] stands off screen on the next page. It must be absent with no
        // inventoryCounts[0], shown with one, and gone once a 100-point hit kills npc[0].
        int edge = 10 * game.tileWidth;
        int height = npc[0].sprite.posY - npc[0].sprite.height / 2;
        assertFalse(ring(edge, height));
        game.inventoryCounts[0] = 1;
        assertTrue(ring(edge, height));
        npc[0].takeHit(0, 100);
        frames(2);
        assertFalse(ring(edge, height));
    }
}
