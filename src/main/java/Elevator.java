/**
 * Moves a platform sprite up and down between two parked heights, topY and bottomY, six pixels per
 * tick. While parked, it writes tile tileCount - 2 into the grid cells under its two columns and
 * keeps the tiles it read there in savedTiles. startMoving puts those tiles back before it leaves,
 * and tick takes a fresh copy at the end where it arrives. activate carries the player along with
 * gravity off, while handleEvent moves the platform empty in a chosen direction, and both need it
 * parked and powered. The constructor ends with a tick, so a new elevator is already parked at its
 * starting end.
 */
public final class Elevator extends GameObject {

    /**
     * Parked pixel heights, each the constructor position plus tileHeight - 1; with tileHeight 16,
     * a topPos of 32 gives 47. tick clamps posY to these.
     */
    public int topY;
    public int bottomY;
    /**
     * Grid tiles read at the two platform columns when it last parked, written back by startMoving
     * before the next move.
     */
    public int[] savedTiles;
    /**
     * Signed pixels per tick, +6 downward or -6 upward. It keeps the sign of the move that parked
     * it, so reversing it heads for the other end.
     */
    public int velocity;
    public boolean moving;
    /**
     * While set, tick shifts the player's sprite by the same velocity and gives the player gravity
     * back on arrival.
     */
    public boolean carryingPlayer;
    private final Gameplay world;

    public Elevator(Gameplay world, int originX, int topPos,
            int bottomPos, boolean startAtTop, boolean powered) {
        super(world);
        this.world = world;
        this.powered = powered;
        this.type = 9;
        this.topY = topPos + world.tileHeight - 1;
        this.bottomY = bottomPos + world.tileHeight - 1;
        int startY = startAtTop ? this.topY : this.bottomY;
        // The sprite sits at originX + tileWidth + 1, and the two columns it covers are taken at
        // posX - tileWidth and posX.
        this.sprite = world.mapView.addEffect("lift.lmb", originX + world.tileWidth + 1, startY, 0, 33, 0, true,
                204, new int[1], false, false, false, null);
        this.sprite.setSlotActive(false);
        this.sprite.yShift = 3;
        this.sprite.width = this.sprite.spriteSheet.getFrameWidth(0);
        this.sprite.height = this.sprite.spriteSheet.getFrameHeight(0);
        this.sprite.visible = true;
        // Starting at the top means the first move is upward, -6. The constructor call to tick
        // then parks it at once.
        this.velocity = this.sprite.posY == this.topY ? -6 : 6;
        this.moving = true;
        this.carryingPlayer = false;
        this.savedTiles = new int[2];

        // These placeholder reads are overwritten when tick parks the platform. They keep
        // savedTiles valid before that.
        for (int column = 0; column < 2; ++column) {
            this.savedTiles[column] = world.mapView.grid
                    .tileAtPixel(this.sprite.posX - world.tileWidth + column * world.tileWidth, this.sprite.posY);
        }

        this.tick();
    }

    public final void reset() {
    }

    /**
     * Only a parked, powered elevator responds. Turning off gravity and setting riding keeps the
     * player on the platform during the move, and tick undoes both on arrival.
     */
    public final void activate() {
        if (!this.moving && this.powered) {
            this.world.player.sprite.gravityEnabled = false;
            this.world.player.riding = true;
            // Reversing is what sends it away: parked at the top, velocity is still -6 from the
            // upward move, so it becomes +6 and heads down.
            this.velocity = -this.velocity;
            this.carryingPlayer = true;
            this.startMoving();
        }
    }

    // 0 reverses the direction, 1 moves down, 2 moves up
    public final void handleEvent(int command) {
        if (!this.moving && this.powered) {
            // Clearing carryingPlayer means this move leaves the player where it is.
            this.carryingPlayer = false;
            // A command other than 0, 1 or 2 keeps velocity, so the first tick passes the end it
            // is parked at and parks it there again.
            switch (command) {
                case 0:
                    this.velocity = -this.velocity;
                    break;
                case 1:
                    this.velocity = Math.abs(this.velocity);
                    break;
                case 2:
                    this.velocity = -1 * Math.abs(this.velocity);
            }

            this.startMoving();
        }

    }

    /**
     * Exceptions here are printed and swallowed, after moving may already be set.
     */
    private void startMoving() {
        try {
            this.moving = true;

            // This must run while posY is still the parked value, because the saved tiles go back
            // into the same cells that tick overwrote when parking.
            for (int column = 0; column < 2; ++column) {
                this.world.mapView.grid
                        .setTile(
                                this.world.mapView.grid
                                        .toColumn(this.sprite.posX - this.world.tileWidth + column * this.world.tileWidth),
                                this.world.mapView.grid.toRow(this.sprite.posY - 1),
                                (short) this.savedTiles[column]);
            }

            // firstFrame is raised after each grid change, as tick does when parking.
            this.world.firstFrame = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * While parked, only usable is refreshed, so usable is false for the whole of a move.
     */
    public final void tick() {
        this.usable = !this.moving;

        try {
            if (!this.moving) {
                return;
            }
            this.sprite.posY += this.velocity;
            if (this.carryingPlayer) {
                this.world.player.sprite.posY += this.velocity;
            }

            // Positive velocity grows posY, so this branch checks bottomY. An overshoot is
            // clamped: posY 40 with bottomY 43 steps to 46 and is set back to 43.
            if (this.velocity >= 0) {
                if (this.sprite.posY < this.bottomY) {
                    return;
                }

                // reached the bottom: remember the tiles under the platform and replace them
                this.sprite.posY = this.bottomY;
                this.moving = false;

                for (int column = 0; column < 2; ++column) {
                    this.savedTiles[column] = this.world.mapView.grid
                            .tileAtPixel(this.sprite.posX - this.world.tileWidth + column * this.world.tileWidth,
                                    this.sprite.posY);
                    this.world.mapView.grid
                            .setTile(
                                    this.world.mapView.grid
                                            .toColumn(this.sprite.posX - this.world.tileWidth
                                                    + column * this.world.tileWidth),
                                    this.world.mapView.grid.toRow(this.sprite.posY - 1),
                                    (short) (this.world.tileCount - 2));
                }

                this.world.firstFrame = true;
                // An empty move ends here; a carried player gets riding cleared and gravity
                // restored.
                if (!this.carryingPlayer) {
                    return;
                }

                this.world.player.riding = false;
                this.world.player.sprite.gravityEnabled = true;
                this.carryingPlayer = false;
                return;
            }

            // Moving up, it parks once posY reaches or passes topY, and the clamp works the same
            // way as at the bottom.
            if (this.sprite.posY > this.topY) {
                return;
            }

            // reached the top: remember the tiles under the platform and replace them
            this.sprite.posY = this.topY;
            this.moving = false;

            for (int column = 0; column < 2; ++column) {
                this.savedTiles[column] = this.world.mapView.grid
                        .tileAtPixel(this.sprite.posX - this.world.tileWidth + column * this.world.tileWidth,
                                this.sprite.posY);
                this.world.mapView.grid
                        .setTile(
                                this.world.mapView.grid
                                        .toColumn(this.sprite.posX - this.world.tileWidth
                                                + column * this.world.tileWidth),
                                this.world.mapView.grid.toRow(this.sprite.posY - 1),
                                (short) (this.world.tileCount - 2));
            }

            this.world.firstFrame = true;
            if (!this.carryingPlayer) {
                return;
            }

            this.world.player.riding = false;
            this.world.player.sprite.gravityEnabled = true;
            this.carryingPlayer = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
