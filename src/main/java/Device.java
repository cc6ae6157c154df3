import javax.microedition.lcdui.Graphics;

/**
 * The handset, which AppLink shows first and whose statics report its state, and the level's
 * NPCs. An NPC is one Sprite on the map drawn from npc.lmb; its health is sprite.health. Once
 * dead it stays on the map as a body holding rewardItem and rewardAmount until looted.
 */
public final class Device {
	/** Set by Display2.hideNotify and cleared by Display2.showNotify. */
	public static boolean hidden;

	// Frames of npc.lmb by action: 0 stand, 1 fall, 2 dying fall, 3/4 walk, 5 shoot, 6 strike,
	// 9 land, 10 stagger, 11 turn, 12 collapse (held on the last frame as the body). 7, 8 and 13
	// are player moves no NPC makes.
	private static final int[][] ACTIONS = { { 0 }, { 1 }, { 12 }, { 2, 3, 4, 5 }, { 2, 3, 4, 5 }, { 6, 7 }, { 8, 9 }, { 0 }, { 0 }, { 1 }, { 10 }, { 11 }, { 13, 14, 15 }, { 0 } };
	// By kind: health, and what it does: 1 walks its range, 2 shoots, 4 strikes, 8 explodes when
	// destroyed. Kinds 2 and 5 are mines, which Gameplay.updateCombat hits when the player touches
	// one.
	private static final int[] HEALTH = { 20, 30, 1, 25, 20, 1, 40, 30, 100 };
	/**
	 * Bits per kind as listed above HEALTH. Kind 1 has 7, so it walks, shoots and strikes. The
	 * mines, kinds 2 and 5, carry the 8 bit, so destroying one fires an explosion.
	 */
	private static final int[] SKILLS = { 3, 7, 9, 2, 2, 8, 4, 6, 6 };

	public Sprite sprite;
	public int kind;
	public boolean shooting;
	public boolean striking;
	public int minDamage;
	public int damageRange;
	public int weaponType;
	public int rewardAmount;
	public int rewardItem;
	private int rangeStart;
	private int rangeEnd;
	private int cooldown;
	private Gameplay world;
	private AppLink app;

	public Device(AppLink app) {
		this.app = app;
	}

	/**
	 * The sprite stands on the floor below x, y. loot is the level byte that holds the reward:
	 * 1..4 a key of that colour, 5 and above weapon level loot - 4, 0 nothing.
	 */
	private Device(Gameplay world, int kind, int x, int y, int rangeStart, int rangeEnd, int dir, int weapon, int loot) {
		this.world = world;
		this.kind = kind;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.weaponType = weapon;
		// At most one reward is set. Loot 3 gives rewardItem 3 and rewardAmount 0; loot 7 gives
		// rewardItem 0 and rewardAmount 3.
		this.rewardItem = loot <= 4 ? loot : 0;
		this.rewardAmount = loot > 4 ? loot - 4 : 0;
		this.minDamage = 3;
		this.damageRange = 5;
		this.sprite = world.mapView.addSprite(x, y, "npc.lmb", ACTIONS, 0, dir, true, new Overlay());
		// kind indexes HEALTH and SKILLS, so it must be 0..8.
		this.sprite.health = HEALTH[kind];
		this.sprite.active = true;
	}

	// Factories, one per kind. weapon is a Gameplay.weaponStats row and loot the level byte
	// that holds the reward.

	public static Device createDevice(Gameplay world, int x, int y, int rangeStart, int rangeEnd, int dir, byte weapon, byte loot) {
		return new Device(world, 0, x, y, rangeStart, rangeEnd, dir, weapon, loot);
	}

	public static Device spawnDevice(Gameplay world, int x, int y, int rangeStart, int rangeEnd, int dir, byte weapon, byte loot) {
		return new Device(world, 1, x, y, rangeStart, rangeEnd, dir, weapon, loot);
	}

	public static Device createDevice(Gameplay world, int x, int y, int rangeStart, int rangeEnd, int dir) {
		return new Device(world, 2, x, y, rangeStart, rangeEnd, dir, 0, 0);
	}

	public static Device mountDevice(Gameplay world, int x, int y, int dir, byte loot) {
		// Kinds placed at one spot pass x as both range ends; none of them has the walk bit, so
		// the range is never used.
		return new Device(world, 3, x, y, x, x, dir, 2, loot);
	}

	public static Device createDevice(Gameplay world, int x, int y, int dir, byte loot) {
		return new Device(world, 4, x, y, x, x, dir, 0, loot);
	}

	public static Device createDevice(Gameplay world, int x, int y) {
		return new Device(world, 5, x, y, x, x, 0, 0, 0);
	}

	public static Device placeDevice(Gameplay world, int x, int y, int dir, byte loot) {
		return new Device(world, 6, x, y, x, x, dir, 0, loot);
	}

	public static Device spawnDevice(Gameplay world, int x, int y, int dir, byte loot) {
		return new Device(world, 7, x, y, x, x, dir, 3, loot);
	}

	public static Device spawnDevice(Gameplay world, int x, int y) {
		return new Device(world, 8, x, y, x, x, 0, 0, 0);
	}

	public final void show() {
		this.app.initialize();
		this.app.launch();
	}

	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	public static boolean isPaused() {
		return hidden;
	}

	public static boolean isHidden() {
		return hidden;
	}

	public static void waitFrame() {
		// A loop that calls this once per frame runs at most 20 frames a second.
		Util.sleep(50L);
	}

	public static boolean isInputBlocked() {
		return false;
	}

	public static boolean isBusy() {
		return false;
	}

	public static boolean isPaintSuppressed() {
		return false;
	}

	public static boolean isDialogOpen() {
		return false;
	}

	public static boolean isLowEnd() {
		return false;
	}

	// Each NPC reads world.player itself, so there is nothing to hand over.
	public static void alertNearby(int x, int y, int facing) {
	}

	public final int facing() {
		return this.sprite.transform;
	}

	public final int range() {
		// Strike reach is one tile width, measured as horizontal distance to the player.
		return this.world.tileWidth;
	}

	public final boolean isLive() {
		return this.sprite.health > 0;
	}

	public final boolean takeHit(int dir, int dmg) {
		return this.takeHit(dir, dmg, false);
	}

	/**
	 * Takes a hit of dmg from side dir (0 left, 2 right) and turns that way; a critical hit also
	 * staggers. Returns false when the NPC is already dying or dead.
	 */
	public final boolean takeHit(int dir, int dmg, boolean critical) {
		// A body keeps taking no damage, so callers can tell a landed hit from one on a corpse.
		if (!this.isLive()) {
			return false;
		}
		this.sprite.health -= dmg;
		this.sprite.transform = dir;
		if (this.sprite.health <= 0) {
			// Clears any shot or strike set this frame so a dying NPC resolves none.
			this.shooting = this.striking = false;
			this.sprite.setAction(2, true, false);
			// The blast starts at the NPC's mid-height and travels the way the hit came from.
			if ((SKILLS[this.kind] & 8) != 0) {
				this.world.fireShots((byte) 4, this.sprite.posX, this.sprite.posY - this.sprite.height / 2, dir, 1, 0);
			}
		} else if (critical) {
			this.sprite.setAction(10, true, false);
		}
		return true;
	}

	/**
	 * Runs once per play frame, after the player moved. A shot (shooting) or strike (striking) is
	 * set for this one frame only; Gameplay.updateCombat resolves it. Choices are made while
	 * standing or when a walk step ends.
	 */
	public final void update() {
		// Both flags are cleared before anything else, so each lasts exactly one frame.
		this.shooting = false;
		this.striking = false;
		this.sprite.updateAction();
		// Cooldown runs down even on a body. A strike sets 10 frames and a shot 30.
		if (this.cooldown > 0) {
			--this.cooldown;
		}
		if (!this.isLive()) {
			return;
		}
		final int action = this.sprite.action;
		// Shoot, strike, land and stagger play out and then return to standing. Any other action
		// blocks a decision, except standing or a walk step on its last frame.
		if ((action == 5 || action == 6 || action == 9 || action == 10) && this.sprite.isFinished()) {
			this.sprite.setAction(0, true, false);
		} else if (action != 0 && (action != 3 || !this.sprite.isLastFrame())) {
			return;
		}
		final Sprite target = this.world.player.sprite;
		final int skills = SKILLS[this.kind];
		final int dx = target.posX - this.sprite.posX;
		// The player is seen when on the same level as an armed NPC whose position lies in the view.
		final boolean seen = (skills & 6) != 0 && this.world.mapView.isInView(this.sprite.posX, this.sprite.posY - 1) && target.health > 0 && Math.abs(target.posY - this.sprite.posY) < 2 * this.world.tileHeight;
		// transform 2 faces right and dx >= 0 means the player is right or level. A mismatch
		// spends this frame turning instead of attacking.
		if (seen && (this.sprite.transform == 2) != (dx >= 0)) {
			this.turn();
		} else if (seen) {
			// A strike is preferred over a shot whenever the player is within one tile.
			if (this.cooldown == 0 && (skills & 4) != 0 && Math.abs(dx) <= this.range()) {
				this.sprite.setAction(6, true, false);
				this.striking = true;
				this.cooldown = 10;
			} else if (this.cooldown == 0 && (skills & 2) != 0) {
				this.sprite.setAction(5, true, false);
				this.shooting = true;
				this.cooldown = 30;
			} else if (action != 0) {
				this.sprite.setAction(0, true, false);
			}
		} else if ((skills & 1) != 0) {
			// The patrol turns at rangeEnd when facing right and at rangeStart when facing left.
			if (this.sprite.transform == 2 ? this.sprite.posX >= this.rangeEnd : this.sprite.posX <= this.rangeStart) {
				this.turn();
			} else if (action != 3) {
				this.sprite.setAction(3, true, true);
			}
		}
	}

	private void turn() {
		// 2 - transform swaps 0 and 2.
		this.sprite.transform = 2 - this.sprite.transform;
		this.sprite.setAction(11, true, false);
	}

	/** The renderer an NPC sprite needs; it draws nothing of its own. */
	private static final class Overlay implements Renderable {
		public void update() {
		}

		public void draw(Graphics graphics) {
		}

		public void drawOverlay(Graphics graphics) {
		}
	}
}
