/*
 * Places an item on the map as an animated effect from items.lmb. For types 5, 6 and 7 it also
 * paints a red rectangle over the sprite's area, and that rectangle pulses. The constructor turns
 * the column x into a pixel center, picks frames by type and keeps the returned Animation, whose
 * position and size draw reads later. update and drawOverlay do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemSlot implements Renderable
{
    public int itemType; //Type of Item
    public int variant;
    public Animation sprite;
    private final Gameplay game;

    /**
     * Types 1 to 4 get two frames, type minus 1 and type plus 3, so type 3 gives 2 and 6. Types 5,
     * 6 and 7 get the single frame 8, 9 or 10 and pass this slot as the effect's last argument. y
     * is used unchanged.
     */
    public ItemSlot(Gameplay game, int x, int y, byte itemType, byte variant)
    {
        this.game = game;
        this.itemType = itemType;
        this.variant = variant;
        x = game.mapView.grid.columnCenter(x);
        // Default pair, overwritten or replaced in every case that sets sprite.
        int[] frames = new int[] { 0, 1 };
        switch (this.itemType)
        {
            case 1:
                frames[0] = 0;
                frames[1] = 4;
                this.sprite = game.mapView.addEffect("items.lmb", x, y, 2, 33, 0, true, 0, frames, true, true, true, null);
                this.sprite.visible = true;
                return;

            case 2:
                frames[0] = 1;
                frames[1] = 5;
                this.sprite = game.mapView.addEffect("items.lmb", x, y, 2, 33, 0, true, 0, frames,true, true, true, null);
                this.sprite.visible = true;
                return;

            case 3:
                frames[0] = 2;
                frames[1] = 6;
                this.sprite = game.mapView.addEffect("items.lmb", x, y, 2, 33, 0, true, 0, frames, true, true, true,null);
                this.sprite.visible = true;
                return;

            case 4:
                frames[0] = 3;
                frames[1] = 7;
                this.sprite = game.mapView.addEffect("items.lmb", x, y, 2, 33, 0, true, 0, frames, true, true, true,null);
                this.sprite.visible = true;
                return;

            case 6:
                frames = new int[1];
                frames[0] = 9;
                this.sprite = game.mapView.addEffect("items.lmb", x, y, 2, 33, 0, true, 0, frames, true, true, true,this);
                this.sprite.visible = true;
                return;

            case 5:
                frames = new int[1];
                frames[0] = 8;
                this.sprite = game.mapView.addEffect("items.lmb", x, y, 2, 33, 0, true, 0, frames, true, true, true,this);
                this.sprite.visible = true;
                return;

            case 7:
                frames = new int[1];
                frames[0] = 10;
                this.sprite = game.mapView.addEffect("items.lmb", x, y, 2, 33, 0, true, 0, frames, true, true, true,this);
                this.sprite.visible = true;
                return;

            // Any other type leaves sprite null, so this line fails with a NullPointerException.
            default:
                this.sprite.visible = true;
                return;
        }
    }

    public final void draw(Graphics graphics) {
        if ((this.itemType == 5) || (this.itemType == 6) || (this.itemType == 7)) {
            // Folds the phase into the triangle 0,1,2,3,4,5,4,3,2,1, so red climbs from 54 to 154
            // in steps of 20 and falls back. For example, phase 7 gives 10 - 7 = 3 and red 114.
            int phase = this.game.frameCounter % 10;
            int red = 54 + (phase < 5 ? phase : 10 - phase) * 20;
            graphics.setColor(red, 0, 0);
            // The sprite box is taken as centered on posX with its bottom at posY, shifted by the
            // view and the map origin. The rectangle starts 4 pixels in from that box's left and
            // top and is 5 pixels narrower and 3 pixels shorter.
            graphics.fillRect((Gameplay.getViewX(this.game) + this.sprite.posX) - (this.sprite.width / 2) + 4 - this.game.mapView.originX, (Gameplay.getViewY(this.game) + this.sprite.posY) - this.sprite.height + 4 - this.game.mapView.originY, this.sprite.width - 5, this.sprite.height - 3);
        }
    }

    public final void update() {

    }

    public final void drawOverlay(Graphics graphics) {

    }

}
