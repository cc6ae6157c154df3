import javax.microedition.lcdui.Graphics;

/**
 * The player: one board Sprite steered by the keys Gameplay records. Sprite supplies gravity,
 * walking, ledge climbing, landing, turning and rolling; this class picks the action each frame,
 * counts shots and takes hits. Gameplay resolves shots, melee, use and area attacks from the
 * action and frame.
 */
public final class Player {
	/**
	 * Frames of player.lmb per action: 0 stand, 1-4 walk, 5 aim, 6 reach, 7 crouch, 8 air, 9 hurt,
	 * 10 fall, 11 climb, 12 lie, 13 punch, 14 kick, 15 roll. Use fires at frame 3, melee hits at
	 * frame 2, a shot goes off at frame 0.
	 */
	private static final int[][] ACTIONS = new int[48][];

	public Sprite sprite;
	public int maxHealth;
	public byte ammo;
	public byte weaponLevel;
	public boolean[] collected;
	public int meleePower;
	public boolean shooting;
	public boolean fireKey;
	public boolean riding;
	public boolean invincible;
	public int[] weaponSlots;
	public int level;
	public int experience;

	private final Gameplay world;

	static {
		// Only the listed action numbers have frames; every other entry stays null and must not be
		// set.
		ACTIONS[0] = new int[] { 0 };
		ACTIONS[1] = new int[] { 10 };
		ACTIONS[2] = new int[] { 10 };
		ACTIONS[3] = new int[] { 1, 2, 3, 4 };
		ACTIONS[4] = new int[] { 1, 2, 3, 4 };
		ACTIONS[5] = new int[] { 5, 5, 0 };
		ACTIONS[6] = new int[] { 7, 8, 8, 8, 7 };
		ACTIONS[7] = new int[] { 11, 11, 11, 11, 11, 11 };
		ACTIONS[8] = new int[] { 11, 11, 11, 11, 11, 11 };
		ACTIONS[9] = new int[] { 7 };
		ACTIONS[10] = new int[] { 9, 9 };
		ACTIONS[11] = new int[] { 0, 0 };
		ACTIONS[12] = new int[] { 12 };
		ACTIONS[13] = new int[] { 15, 15, 15, 15, 15 };
		ACTIONS[14] = new int[] { 6, 6, 6, 6, 6, 6 };
		ACTIONS[31] = new int[] { 7, 7, 7, 0 };
		ACTIONS[36] = new int[] { 6, 6, 6, 6, 0 };
		ACTIONS[38] = new int[] { 8, 14, 14, 8 };
		ACTIONS[43] = new int[] { 13, 13, 13, 0 };
		ACTIONS[46] = new int[] { 15, 15, 15, 0 };
		ACTIONS[47] = new int[] { 14, 14, 14, 0 };
	}

	/**
	 * x is the left edge of the start tile and y its top; the sprite is centred in that column and
	 * dropped to the floor below. dir 0 faces left, 2 right.
	 */
	public Player(final Gameplay world, final int x, final int y, final int dir) {
		this.world = world;
		this.sprite = world.mapView.addSprite(x, y, "player.lmb", ACTIONS, 0, dir, true, new Renderable() {
			public void update() {
			}

			public void draw(final Graphics graphics) {
			}

			public void drawOverlay(final Graphics graphics) {
			}
		});
		this.sprite.active = true;
		this.maxHealth = 100;
		this.meleePower = 5;
		this.collected = new boolean[5];
		// Weapons for the terminal cheats gibson, mayhem and conrad.
		this.weaponSlots = new int[] { 17, 11, 10 };
		// Each shot costs 2, so a weapon whose column 3 is 6 starts with 12, which is six shots.
		this.ammo = (byte) (Gameplay.weaponStats[world.selectedWeapon][3] * 2);
	}

	/**
	 * Runs each play frame before combat. Input is taken only when the current action may be cut
	 * (standing, walking, lying) or has played out, never while falling, riding or dead. '5' uses an
	 * object in reach, strikes a touched NPC, kicks with up/down held, reloads an empty weapon or
	 * shoots; '0' dodges; '1'/'3' roll; up climbs a ledge, down climbs off an edge.
	 */
	public void updateMovement() {
		this.fireKey = this.world.fireKey;
		// Cleared on read so one press is seen once.
		this.world.fireKey = false;
		this.shooting = false;
		this.level = this.weaponLevel;
		this.sprite.updateAction();
		final int action = this.sprite.action;
		// Standing, walking and lying may be cut at once; any other action must finish first.
		// Falling (1), riding and death block input entirely.
		if (this.riding || this.sprite.health <= 0 || action == 1 || (action != 0 && action != 2 && action != 3 && action != 4 && action != 12 && !this.sprite.isFinished())) {
			return;
		}
		// Climbs switch gravity off, so it is switched back on whenever new input is taken.
		this.sprite.gravityEnabled = true;
		if (this.world.actionKey) {
			// Consumed here so one press starts one action.
			this.world.actionKey = false;
			if (this.world.objectTarget != -1) {
				this.sprite.setAction(36, true, false);
			} else if (this.world.findCollidingDevice() != -1) {
				this.sprite.setAction(43, true, false);
			} else if (this.world.moveUp) {
				this.sprite.setAction(38, true, false);
			} else if (this.world.moveDown) {
				this.sprite.setAction(47, true, false);
			} else if (this.ammo < 2) {
				this.ammo = (byte) (Gameplay.weaponStats[this.world.selectedWeapon][3] * 2);
				this.sprite.setAction(14, true, false);
				Gameplay.setRedraw(this.world, true);
			} else {
				this.ammo -= 2;
				this.shooting = true;
				this.sprite.setAction(5, true, false);
				Gameplay.setRedraw(this.world, true);
			}
		} else if (this.world.menuKey) {
			this.world.menuKey = false;
			this.sprite.setAction(46, true, false);
		} else if (this.world.moveUp && (this.world.moveLeft || this.world.moveRight)) {
			// Action 13 moves against the facing, so the player faces away from the roll.
			this.sprite.transform = this.world.moveLeft ? 2 : 0;
			this.sprite.setAction(13, true, false);
		} else if (this.world.moveUp) {
			// Sprite climbs three rows either way. Up: under the end tile of a platform in the
			// third row above the feet (isOnLedge probes 3.5 rows above the y it is given). Down:
			// the tile underfoot is open on the facing side and the two rows beneath it are open.
			if (this.world.mapView.isOnLedge(this.sprite.posX, this.sprite.posY + this.world.tileHeight)) {
				this.sprite.gravityEnabled = false;
				this.sprite.setAction(7, true, false);
			} else {
				this.sprite.setAction(6, true, false);
			}
		} else if (this.world.moveDown) {
			if (this.world.mapView.isSlopeSide(this.sprite.posX, this.sprite.posY, this.sprite.transform, 2 * this.world.tileHeight)) {
				this.sprite.gravityEnabled = false;
				this.sprite.setAction(8, true, false);
			} else {
				this.sprite.setAction(31, true, false);
			}
		} else if (this.world.moveLeft || this.world.moveRight) {
			final int dir = this.world.moveRight ? 2 : 0;
			// A turn takes its own action; walking starts on a later frame once the facing
			// matches.
			if (this.sprite.transform != dir) {
				this.sprite.transform = dir;
				this.sprite.setAction(11, true, false);
			} else if (action != 3) {
				this.sprite.setAction(3, true, true);
			}
		} else if (action != 0) {
			this.sprite.setAction(0, true, true);
		}
	}

	/**
	 * Cuts a walk step short so the next frame starts one in the direction now held.
	 */
	public void stop() {
		// Only walk actions 3 and 4 are cut; other actions run on.
		if (this.sprite.action == 3 || this.sprite.action == 4) {
			this.sprite.setAction(0, true, true);
		}
	}

	/**
	 * True when a hit would land: not invincible, not dodging, still alive.
	 */
	public boolean canAttack() {
		// Action 46 is the dodge started by the menu key.
		return !this.invincible && this.sprite.action != 46 && this.sprite.health > 0;
	}

	/**
	 * A shot or blast from side dir: flinch towards it.
	 */
	public void takeDamage(final int dir, final int amount) {
		this.hit(dir, amount, 10);
	}

	/**
	 * A blow from side dir: knocked back away from it.
	 */
	public void takeImpact(final int dir, final int amount) {
		this.hit(dir, amount, 13);
	}

	// A fatal hit knocks the player back (13); Sprite lets the body fall (2) and lie (12).
	private void hit(final int dir, final int amount, final int action) {
		if (!this.invincible && this.sprite.health > 0) {
			this.sprite.health -= amount;
			this.sprite.transform = dir;
			// A fatal hit always plays 13, whichever action the caller asked for.
			this.sprite.setAction((this.sprite.health > 0) ? action : 13, true, false);
		}
	}
}
