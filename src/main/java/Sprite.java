/*
 * Drives one board sprite through numbered actions, each mapped to a frame list in actionFrames.
 * Each tick runs updateVisibility and then updateMovement, which either switches a falling sprite
 * with zero health to action 2 or applies gravity and moves the sprite's light slot on the board
 * to its position. updateAction applies per-action rules at given frames, such as snapping to
 * column centres, climbing or dropping three rows, and sliding sideways, and atTurn marks that an
 * action has reached its end. draw lends the sheet a palette shaded by the board's slots and
 * restores it afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite extends AnimatedSprite {
	public int[][] actionFrames;
	public int action;
	public int speed;
	public int distance;
	public int spacing;
	public int health;
	public byte lightSlot;
	public boolean atTurn;
	public boolean moving;
	public boolean gravityEnabled;

	private final SpriteLayer board;

	public Sprite(final SpriteLayer layer, final int positionX, final int positionY, final SpriteSheet spriteSheet, final int[][] actionFrames, int stepSize, final int facing, final Renderable renderable) {
		super(layer, renderable, null);
		this.moving = false;
		this.gravityEnabled = true;
		this.board = layer;
		this.posX = positionX;
		this.posY = positionY;
		this.anchor = 33;

		this.spriteSheet = spriteSheet;
		this.transform = facing;
		this.atTurn = true;
		this.actionFrames = actionFrames;

		this.setFrames(this.actionFrames[0], true, false);
		this.speed = 15;
		this.yShift = layer.floorOffset;

		if (stepSize <= 0) {
			this.spacing = layer.cellWidth / this.actionFrames[3].length;
		}

		this.health = 0;
		this.speed = 1;
		// The light slot is allocated above and to the right of the anchor and starts inactive;
		// updateMovement keeps its coordinates on the sprite.
		this.lightSlot = layer.allocateSlot(this.posX + 10, this.posY - 65, 5592320);
		layer.slotActive[this.lightSlot] = false;
	}

	// Apply gravity until the sprite reaches the floor.
	private void advance() {
		final int floorY;
		// A floor that differs from posY means the sprite is airborne and falls this step.
		if ((floorY = board.findFloor(this.posX, this.posY)) != this.posY) {
			if (super.active) {
				// The first falling step centres the sprite on its column and starts action 1, or
				// action 2 when it was in action 12.
				if (this.action != 1 && this.action != 2) {
					this.posX = this.board.grid.columnCenter(this.posX);
					if (this.action == 12) {
						this.setAction(2, true, false);
					} else {
						this.setAction(1, true, true);
					}
				}
			}
			// Fall speed grows by half a row per step until it reaches three rows; with cellHeight
			// 10 and speed 1 it runs 6, 11, 16, 21, 26, 31 and then stays at 31.
			if (this.speed < 3 * this.board.cellHeight) {
				this.speed += this.board.cellHeight / 2;
			}
			// Landing clamps posY to the floor; a fall in action 1 ends in action 9, and one in
			// action 2 ends in action 12.
			if (this.posY + this.speed >= floorY) {
				this.posY = floorY;
				this.moving = false;
				if (super.active) {
					if (this.action == 1) {
						this.setAction(9, true, false);
						return;
					}
					if (this.action == 2) {
						this.setAction(12, true, false);
					}
				}
				return;
			}
			this.moving = true;
			this.posY += this.speed;
			this.distance += this.speed;
			this.atTurn = false;
			return;
		} else {
			// Standing on the floor clears the fall distance and speed, so the next fall starts
			// from zero.
			this.distance = 0;
			this.speed = 0;
			this.moving = false;
		}
	}

	public final void setAction(int newAction, final boolean loop, final boolean loopWrap) {
		super.frameIndex = 0;
		this.action = newAction;
		this.atTurn = false;
		super.finished = false;
		// An action index outside actionFrames is caught and printed, leaving action set but the
		// previous frame list in place.
		try {
			this.setFrames(this.actionFrames[newAction], loop, loopWrap);
		} catch (Exception ex) {
			System.out.println(newAction);
		}
	}

	// Move horizontally toward the target while the path is clear.
	public final boolean slideTo(final int target) {
		// Steps one pixel at a time. It stops at the first column where the headroom plus one
		// does not exceed the sprite height, leaving posX on the last clear column, and returns
		// false.
		int i;
		if (this.posX < target) {
			i = this.posX;
			while (i <= target) {
				if (this.board.measureHeadroom(i, this.posY - 2) + 1 > this.height) {
					this.posX = i++;
				} else {
					return false;
				}
			}
			return true;
		}
		i = this.posX;
		while (i >= target) {
			if (this.board.measureHeadroom(i, this.posY - 2) + 1 > this.height) {
				this.posX = i--;
			} else {
				return false;
			}
		}
		return true;
	}

	// Update action animation.
	public final boolean updateAction() {
		// Check action type and handle accordingly.
		switch (action) {
		case 0:
			if (super.isLastFrame()) {
				atTurn = true;
				posX = board.grid.columnCenter(posX);
			}
			return true;

		case 1:
			return true;

		case 2:
			if (board.isObstructed(posX, posY)) {
				posY = board.grid.snapToRow(posY);
				setAction(12, true, false);
			}
			return true;

		case 3:
		case 4:
			slideTo(posX + ((transform == 2) ? spacing : -spacing));

			if (super.isLastFrame()) {
				atTurn = true;
				posX = board.grid.columnCenter(posX);
			}
			return true;

		case 7:
			if (super.isLastFrame() && !atTurn) {
				gravityEnabled = true;
				atTurn = true;
				posX = board.grid.columnCenter(posX);

				// Toggle facing.
				if (transform == 2) {
					transform = 0;
				} else {
					transform = 2;
				}
			} else if (frameIndex == super.frames.length / 2 - 1) {
				posY -= board.cellHeight * 3;
				posY = board.grid.snapToRow(posY);
			}
			return true;

		case 8:
			if (super.isLastFrame() && !atTurn) {
				atTurn = true;
				gravityEnabled = false;
			} else if (frameIndex == super.frames.length / 2 + 1) {
				posY += board.cellHeight * 3;
				posY = board.grid.snapToRow(posY);
			}
			return true;

		case 9:
			if (super.isLastFrame() && !atTurn) {
				atTurn = true;
			}
			return true;

		case 11:
			if (super.isLastFrame()) {
				setAction(0, true, false);
			}
			return true;

		case 12:
			return true;

		case 13:
			// The slide only happens while the board has headroom at the leading edge, half the
			// current frame's width ahead in the facing direction.
			if (!super.isLastFrame()) {
				if (transform == 0) {
					if (board.measureHeadroom(posX + spriteSheet.getFrameWidth(super.frames[frameIndex]) / 2, posY - 1) > this.height) {
						slideTo(posX + spacing);
					}
				} else {
					if (board.measureHeadroom(posX - spriteSheet.getFrameWidth(super.frames[frameIndex]) / 2, posY - 1) > this.height) {
						slideTo(posX - spacing);
					}
				}
			} else {
				atTurn = true;
				setAction(2, true, false);
				gravityEnabled = true;
			}
			return true;

		// Actions 5, 6 and 10, and any other number, return false.
		default:
			return false;
		}
	}

	// Advance animation frame.
	public final void nextFrame() {
		// Non-looping animations hold their current frame here.
		if (super.looping) {
			super.nextFrame();
		}
	}

	// Update movement state.
	public final void updateMovement() {
		// A sprite with zero health that is still moving is put into action 2 and its light is
		// switched off, so gravity and the light position are skipped for that tick.
		if (health == 0 && moving && action != 2 && action != 12) {
			setAction(2, true, true);
			board.slotActive[lightSlot] = false;
		} else {
			if (gravityEnabled) {
				advance();
			}
			board.slotX[lightSlot] = posX;
			board.slotY[lightSlot] = posY;
		}
	}

	public final void tick() {
		updateVisibility();
		updateMovement();
	}

	// Draw shaded sprite.
	public final void draw(Graphics graphics, int x, int y) {
		// Update overlay state.
		overlay.update();

		// Apply shading then draw.
		int[] palette = spriteSheet.getPalette();
		// Shading works on a copy, so the sheet's own palette array is left as it was.
		int[] shaded = new int[palette.length];

		// Copy palette.
		for (int i = 0; i < palette.length; i++) {
			shaded[i] = palette[i];
		}

		// Shade colors.
		board.shadeSlots(shaded, posX, posY - 1);

		// Apply temporary palette.
		spriteSheet.setPalette(shaded);

		// Draw sprite.
		super.draw(graphics, x, y);

		// Restore palette.
		spriteSheet.restorePalette();
	}

}
