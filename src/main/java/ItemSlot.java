import javax.microedition.lcdui.Graphics;

public final class ItemSlot implements Renderable
{
    public int itemType; //Type of Item
    public int variant;
    public Animation sprite;
    private final Gameplay game;

    public ItemSlot(Gameplay game, int gridIndex, int speed, byte itemType, byte variant)
    {
        this.game = game;
        this.itemType = itemType;
        this.variant = variant;
        gridIndex = game.mapView.grid.columnCenter(gridIndex);
        // Types 1 to 4 use two frames, one at index type-1 and one at type+3; types 5 to 7 use a
        // single frame and pass this slot as the renderer.
        int[] state = new int[] { 0, 1 };
        switch (this.itemType)
        {
            case 1:
                state[0] = 0;
                state[1] = 4;
                this.sprite = game.mapView.addEffect("items.lmb", gridIndex, speed, 2, 33, 0, true, 0, state, true, true, true, null);
                ((AnimatedSprite) this.sprite).visible = true;
                return;

            case 2:
                state[0] = 1;
                state[1] = 5;
                this.sprite = game.mapView.addEffect("items.lmb", gridIndex, speed, 2, 33, 0, true, 0, state,true, true, true, null);
                ((AnimatedSprite) this.sprite).visible = true;
                return;

            case 3:
                state[0] = 2;
                state[1] = 6;
                this.sprite = game.mapView.addEffect("items.lmb", gridIndex, speed, 2, 33, 0, true, 0, state, true, true, true,null);
                ((AnimatedSprite) this.sprite).visible = true;
                return;

            case 4:
                state[0] = 3;
                state[1] = 7;
                this.sprite = game.mapView.addEffect("items.lmb", gridIndex, speed, 2, 33, 0, true, 0, state, true, true, true,null);
                ((AnimatedSprite) this.sprite).visible = true;
                return;

            case 6:
                state = new int[1];
                state[0] = 9;
                this.sprite = game.mapView.addEffect("items.lmb", gridIndex, speed, 2, 33, 0, true, 0, state, true, true, true,this);
                ((AnimatedSprite) this.sprite).visible = true;
                return;

            case 5:
                state = new int[1];
                state[0] = 8;
                this.sprite = game.mapView.addEffect("items.lmb", gridIndex, speed, 2, 33, 0, true, 0, state, true, true, true,this);
                ((AnimatedSprite) this.sprite).visible = true;
                return;

            case 7:
                state = new int[1];
                state[0] = 10;
                this.sprite = game.mapView.addEffect("items.lmb", gridIndex, speed, 2, 33, 0, true, 0, state, true, true, true,this);
                ((AnimatedSprite) this.sprite).visible = true;
                return;

            // Any other type leaves sprite null, so this cast fails with a NullPointerException.
            default:
                ((AnimatedSprite) this.sprite).visible = true;
                return;
        }
    }

    public final void draw(Graphics graphics) {
        if ((this.itemType == 5) || (this.itemType == 6) || (this.itemType == 7)) {
            int i = this.game.frameCounter % 10;
            // Pulses the red level over a 10-frame cycle: 54, 74, up to 154 at frame 5, then back
            // down.
            int i2 = 54 + (i < 5 ? i : 10 - i) * 20;
            graphics.setColor(i2, 0, 0);
            graphics.fillRect((Gameplay.getViewX(this.game) + this.sprite.posX) - (this.sprite.width / 2) + 4 - this.game.mapView.originX, (Gameplay.getViewY(this.game) + this.sprite.posY) - this.sprite.height + 4 - this.game.mapView.originY, this.sprite.width - 5, this.sprite.height - 3);
        }
    }

    public final void update() {

    }

    public final void drawOverlay(Graphics graphics) {

    }

}
