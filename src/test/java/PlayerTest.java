/*
 * Drives the level-1 player through one game started once in start(). Every test continues from
 * the position, health, inventory and NPC state the earlier ones left, so the @Order values are a
 * sequence the tests depend on. place writes the sprite's position fields directly and polls until
 * the game loop shows the player standing there. watch and frameBefore sample the sprite every few
 * milliseconds to record which action codes or frames occurred before a condition held. The last
 * test kills the player and ends the level, so it has to stay last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The player in level 1 (16x16 tiles, floor top y 176, start column 2), played with keys through
 * Display2: walking, climbing, rolling, shooting, melee, area attacks, use, pick-up and loot, the
 * in-game menu figures, cheats, the lift, being hurt and dying (last: it ends the level).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerTest {
    /**
     * Floor top of level 1 in pixels; rows are 16 px, so FLOOR - 48 is three rows up and FLOOR -
     * 80 five.
     */
    static final int FLOOR = 176;
    /**
     * Shared by every test and set once in start(); nothing resets them between tests.
     */
    static Gameplay game;
    static Player player;
    static Sprite body;

    @BeforeAll
    static void start() {
        // boot must come first: newGame starts by pressing a key on the title's waiting screen
        // that boot waits for.
        Phone.boot();
        game = Phone.newGame();
        player = game.player;
        body = player.sprite;
        // The level's dialogs and hints would pause play wherever the player is put.
        Arrays.fill((boolean[]) Phone.field(game, "triggerDone"), true);
    }

    /** Puts the player on column col of row y's floor, facing dir, and waits until it stands there. */
    static void place(int col, int y, int dir) {
        body.transform = dir;
        body.posY = y;
        body.posX = col * 16 + 8;
        // Column col maps to the tile centre, e.g. column 2 gives x = 2*16+8 = 40. Polling for
        // action 0 at exactly that spot means the next key press starts from a standing player.
        Phone.waitFor(() -> body.action == 0 && body.posX == col * 16 + 8 && body.posY == y, 10000);
    }

    /** The player's actions seen until the condition holds. */
    static Set<Integer> watch(BooleanSupplier until) {
        Set<Integer> seen = new HashSet<>();
        long end = System.currentTimeMillis() + 15000;
        // Sampled every 3 ms, so an action that lasts less than a poll can be missed. After 15 s
        // the assertion fails and lists the actions seen so far.
        while (!until.getAsBoolean()) {
            seen.add(body.action);
            assertTrue(System.currentTimeMillis() < end, "actions seen " + seen);
            Phone.pause(3);
        }
        // Also records the action at the moment the condition held, e.g. the 0 that ends a fall.
        seen.add(body.action);
        return seen;
    }

    /** The last frame of the action seen before the change happened. */
    static int frameBefore(int action, BooleanSupplier changed) {
        int frame = -1;
        long end = System.currentTimeMillis() + 15000;
        while (!changed.getAsBoolean()) {
            // The frame is kept only while the given action is showing, so the result stays -1 if
            // that action never appeared before the change.
            frame = body.action == action ? body.frameIndex : frame;
            assertTrue(System.currentTimeMillis() < end);
            Phone.pause(2);
        }
        return frame;
    }

    static Device npc(int i) {
        return game.devices[i];
    }

    @Test
    @Order(1)
    void walksTurnsFallsAndLands() {
        place(2, FLOOR, 2);
        // Holding RIGHT for 600 ms from x 40 must end with the player standing somewhere past its
        // start.
        Phone.hold(Phone.RIGHT, 600);
        Phone.waitFor(() -> body.action == 0 && body.posX > 40, 5000);
        int x = body.posX;
        // Pressed without release so the key stays down while the turn is watched; it is released
        // afterwards so no key is left down for later tests.
        Display2.instance.keyPressed('4');
        Set<Integer> turn = watch(() -> body.posX < x);
        assertTrue(turn.contains(11), turn.toString());
        Display2.instance.keyReleased('4');
        assertEquals(0, body.transform);
        Phone.waitFor(() -> body.action == 0, 5000);
        // Lifting the player 64 px (four rows) above the floor makes it fall; actions 1 and 9 must
        // both show before it stands on the floor again.
        body.posY = FLOOR - 64;
        Set<Integer> fall = watch(() -> body.action == 0 && body.posY == FLOOR);
        assertTrue(fall.containsAll(Set.of(1, 9)), fall.toString());
    }

    @Test
    @Order(2)
    void climbsUpOntoALedgeAndDownAgain() {
        // Level 1's platform three rows up: row 8, columns 7-8.
        place(7, FLOOR, 2);
        // Column 7 lies under the platform. UP must pass through action 7 and end three rows up,
        // at y 128, facing 0.
        Phone.hold(Phone.UP, 200);
        assertTrue(watch(() -> body.action == 0 && body.posY != FLOOR).contains(7));
        assertEquals(FLOOR - 48, body.posY);
        assertEquals(0, body.transform);
        // '8' brings the player back down through action 8 into the same column: 7*16+8 = 120.
        Phone.hold('8', 200);
        assertTrue(watch(() -> body.action == 0 && body.posY == FLOOR).contains(8));
        assertEquals(120, body.posX);
    }

    @Test
    @Order(3)
    void rollsDiagonallyOneTileFacingAway() {
        place(4, FLOOR, 2);
        // From column 4 (x 72), '3' rolls one tile to x 88 through action 13 and ends facing 0.
        // '1' rolls back to 72 and ends facing 2.
        Phone.hold('3', 200);
        assertTrue(watch(() -> body.action == 0 && body.posX == 88).contains(13));
        assertEquals(0, body.transform);
        Phone.hold('1', 200);
        watch(() -> body.action == 0 && body.posX == 72);
        assertEquals(2, body.transform);
    }

    @Test
    @Order(4)
    void picksUpItemsAndLootsBodies() {
        place(5, FLOOR, 2);
        Phone.key('*');
        Phone.waitFor(() -> player.collected[1], 5000);
        assertFalse(game.itemSlots[0].sprite.visible);
        place(11, FLOOR, 2);
        Phone.key('*');
        // Picking up at column 11 raises weaponLevel to 2 and puts the game in state 9. '5' is
        // pressed to leave that state before the next place.
        Phone.waitFor(() -> Gameplay.gameState == 9, 5000);
        assertEquals(2, player.weaponLevel);
        Phone.key('5');
        Device dead = npc(0);
        // NPC 0 takes 100 damage and gets reward item 4. Standing on its column (posX / 16) sets
        // lootTarget 0, and '*' then collects item 4 and clears rewardItem.
        dead.takeHit(0, 100);
        dead.rewardItem = 4;
        place(dead.sprite.posX / 16, FLOOR, 2);
        Phone.waitFor(() -> game.lootTarget == 0, 5000);
        Phone.key('*');
        Phone.waitFor(() -> Gameplay.gameState == 9, 5000);
        assertTrue(player.collected[4]);
        assertEquals(0, dead.rewardItem);
        Phone.key('5');
        Phone.waitFor(() -> Gameplay.gameState == 2, 5000);
    }

    @Test
    @Order(5)
    void usesTheMedkitInReachOnFrame3() {
        // Invincible is set so that the only expected change to health is the medkit's: 50 becomes
        // 90.
        player.invincible = true;
        body.health = 50;
        place(36, FLOOR, 2);
        Phone.waitFor(() -> game.objectTarget == 1, 5000);
        Phone.key('5');
        // The health change must come right after frame 3 of action 36, and the medkit object's
        // param drops to 0.
        assertEquals(3, frameBefore(36, () -> body.health != 50));
        assertEquals(90, body.health);
        assertEquals(0, game.objects[1].param);
    }

    @Test
    @Order(6)
    void shootsCountsShotsReloadsAndSparksOnTheWall() {
        // At column 2 facing 0 the shot hits the wall, so spark effect 1 shows at x 13. A full
        // load is stat 3 of weapon 0 doubled, and one press of '5' spends 2.
        place(2, FLOOR, 0);
        Phone.key('5');
        Phone.waitFor(() -> game.effects.effects[1].visible, 5000);
        assertEquals(13, game.effects.effects[1].posX);
        assertEquals(Gameplay.weaponStats[0][3] * 2 - 2, player.ammo);
        place(33, FLOOR, 2);
        Phone.key('5');
        Phone.waitFor(() -> npc(4).sprite.health < 20, 5000);
        // With one round left, the next press must pass through action 14 until ammo is back to
        // the full load.
        player.ammo = 1;
        Phone.waitFor(() -> body.action == 0, 5000);
        Phone.key('5');
        assertTrue(watch(() -> player.ammo == Gameplay.weaponStats[0][3] * 2).contains(14));
    }

    @Test
    @Order(7)
    void strikesTheTouchedNpcOnFrame2() {
        // At column 34 the player touches NPC 4, so '5' strikes instead of shooting; the damage
        // must land right after frame 2 of action 43.
        place(34, FLOOR, 2);
        Phone.waitFor(() -> body.action == 0, 5000);
        int health = npc(4).sprite.health;
        Phone.key('5');
        assertEquals(2, frameBefore(43, () -> npc(4).sprite.health < health));
    }

    @Test
    @Order(8)
    void areaAttacksNeedImplant3() {
        place(32, FLOOR, 2);
        // Chained assignment: NPC 3 is set to 100 health and health keeps that value for the
        // comparisons below.
        int health = npc(3).sprite.health = 100;
        Phone.hold(Phone.UP, 200);
        // Without inventoryCounts[3] the UP press must leave NPC 3's health unchanged.
        watch(() -> body.action == 0);
        assertEquals(health, npc(3).sprite.health);
        game.inventoryCounts[3] = 1;
        Phone.hold(Phone.UP, 200);
        assertTrue(watch(() -> npc(3).sprite.health < health).contains(6));
        int after = npc(3).sprite.health;
        Phone.waitFor(() -> body.action == 0, 5000);
        // DOWN is held while '5' is pressed; that combination must hurt NPC 3 again through action
        // 47.
        Display2.instance.keyPressed(Phone.DOWN);
        Phone.key('5');
        Display2.instance.keyReleased(Phone.DOWN);
        assertTrue(watch(() -> npc(3).sprite.health < after).contains(47));
        // Cleared so later tests run without this item.
        game.inventoryCounts[3] = 0;
    }

    @Test
    @Order(9)
    void theMenuShowsLevelExperienceAndHealth() {
        Phone.waitFor(() -> body.action == 0, 5000);
        Phone.key(Phone.SOFT_RIGHT);
        GameScreen menu = Phone.top(GameScreen.class);
        // Mode 3 is awaited before painting so the figures are in the paint.
        Phone.waitFor(() -> GameScreen.mode == 3, 10000);
        List<String> drawn = new ArrayList<>();
        // Only strings are recorded; every other drawing call goes to the base Graphics.
        menu.draw(new javax.microedition.lcdui.Graphics() {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
            }
        }, true);
        // The three strings must appear in a row after the first drawn string; "90/100" is the
        // health the medkit test left.
        assertTrue(Collections.indexOfSubList(drawn, List.of("2", "0", "90/100")) > 0, drawn.toString());
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Gameplay.gameState == 2 && Display2.layers[Display2.layerCount - 1] == game, 10000);
    }

    /**
     * Entry k lists the characters key '0'+k yields, in tap order.
     */
    static final String[] TAPS = { " 0", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    /** Types a command on the terminal by multi-tap and enters it. */
    static void command(Terminal term, String text) {
        int last = -1;
        for (char c : text.toCharArray()) {
            // The search starts at key 2, so the commands typed here are letters only.
            int key = 2;
            while (TAPS[key].indexOf(c) < 0) {
                key++;
            }
            // A second character on the same key waits for the first to be committed; otherwise
            // the taps would keep cycling the pending one. In "mmi" the second 'm' waits, while
            // 'i' on key 4 needs no wait and three taps.
            if (key == last) {
                Phone.waitFor(() -> !(Boolean) Phone.field(term, "inserting"), 5000);
            }
            for (int i = 0; i <= TAPS[key].indexOf(c); i++) {
                Phone.key('0' + key);
            }
            last = key;
        }
        // FIRE counts as handled once the buffer field holds a different array and the terminal
        // reads again.
        Object line = Phone.field(term, "buffer");
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.field(term, "buffer") != line && (Boolean) Phone.field(term, "reading"), 30000);
    }

    @Test
    @Order(10)
    void cheatsMakeThePlayerInvincibleAndArmIt() {
        // NPCs 7 and 8 take 1000 damage each before invincibility is switched off.
        npc(7).takeHit(0, 1000);
        npc(8).takeHit(0, 1000);
        player.invincible = false;
        place(40, FLOOR, 2);
        Phone.waitFor(() -> game.objectTarget == 10, 5000);
        Phone.key('5');
        Terminal term = Phone.top(Terminal.class);
        Phone.waitFor(() -> (Boolean) Phone.field(term, "reading"), 10000);
        command(term, "mmi");
        command(term, "gibson");
        // After the two commands, leaving the terminal must leave the player invincible, unable to
        // attack, with weapon slot 0 selected and a full load. One shot at column 41 then spends
        // 2.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Gameplay.gameState == 2 && Display2.layers[Display2.layerCount - 1] == game, 15000);
        assertTrue(player.invincible);
        assertFalse(player.canAttack());
        assertEquals(player.weaponSlots[0], game.selectedWeapon);
        int full = Gameplay.weaponStats[player.weaponSlots[0]][3] * 2;
        assertEquals(full, player.ammo);
        place(41, FLOOR, 2);
        Phone.key('5');
        Phone.waitFor(() -> player.ammo == full - 2, 5000);
    }

    @Test
    @Order(11)
    void ridesTheLiftIgnoringInput() {
        Elevator lift = (Elevator) game.objects[11];
        place(42, FLOOR, 2);
        // The first '5' at column 42 brings the lift to its bottom; the player then boards it from
        // column 45.
        Phone.key('5');
        Phone.waitFor(() -> !lift.moving && lift.sprite.posY == lift.bottomY, 10000);
        place(45, FLOOR, 2);
        Phone.waitFor(() -> game.objectTarget == 11, 5000);
        Phone.key('5');
        Phone.waitFor(() -> player.riding, 5000);
        // Input is ignored while riding: LEFT leaves x at 45*16+8 = 728. The ride ends with the
        // player standing five rows up.
        Phone.hold(Phone.LEFT, 300);
        assertEquals(728, body.posX);
        assertTrue(body.posY < FLOOR);
        Phone.waitFor(() -> !player.riding, 10000);
        Phone.waitFor(() -> body.action == 0 && body.posY == FLOOR - 80, 5000);
    }

    @Test
    @Order(12)
    void hurtOnlyWhenHittableAndKnockedBack() {
        place(47, FLOOR, 2);
        // Still invincible from the cheats, so 300 ms here costs no health; once that is off, the
        // hit must show action 13 and knock the player left of 760 (its column-47 centre).
        Phone.pause(300);
        assertEquals(90, body.health);
        player.invincible = false;
        assertTrue(watch(() -> body.health < 90).contains(13));
        watch(() -> body.action == 0);
        assertTrue(body.posX < 760, "x " + body.posX);
        int health = body.health;
        place(44, FLOOR, 0);
        // A shot fired at the player (type 4 at x 730) must hurt it through action 10 and turn it
        // to face 2. Holding '0' then shows action 46 with attacks blocked until it is released.
        game.fireShots((byte) 4, 730, FLOOR - 16, 0, 1, 0);
        assertTrue(watch(() -> body.health < health).contains(10));
        assertEquals(2, body.transform);
        Display2.instance.keyPressed('0');
        watch(() -> body.action == 46);
        assertFalse(player.canAttack());
        Display2.instance.keyReleased('0');
        watch(() -> body.action == 0);
        assertTrue(player.canAttack());
    }

    @Test
    @Order(13)
    void deathPlaysOutToAction12AndFailsTheLevel() {
        place(47, FLOOR, 2);
        // With 1 health left the next hit kills: actions 13 then 12 must show before play stops,
        // leaving exitMode 3.
        body.health = 1;
        assertTrue(watch(() -> Gameplay.gameState != 2).containsAll(Set.of(13, 12)));
        assertEquals(0, body.health);
        assertEquals(12, body.action);
        assertEquals(3, game.exitMode);
    }
}
