public final class ObjectSprite
{
    public int[] frames = new int[1];
    public Animation sprite;

    public ObjectSprite(Gameplay gameplay, int x, int y, int frame)
    {
        // The sprite is nudged 4 pixels down and 1 left from the cell position, and the cell under
        // its base is marked with tileCount - 2.
        x = gameplay.mapView.grid.columnCenter(x);
        this.sprite = gameplay.mapView.addEffect("objects.lmb", x, y, 2, 33, 0, true, 204, frames,false, false, false, null);
        this.sprite.posY += 4;
        this.sprite.posX--;
        this.sprite.setSlotActive(false);
        frames[0] = frame;
        gameplay.mapView.grid.setTile(gameplay.mapView.grid.toColumn(this.sprite.posX), gameplay.mapView.grid.toRow(this.sprite.posY - (gameplay.tileHeight / 2)),(short) (gameplay.tileCount - 2));
    }
}
