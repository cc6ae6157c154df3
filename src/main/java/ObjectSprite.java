public final class ObjectSprite
{
    public int[] frameIndex = new int[1];
    public Animation sprite;

    public ObjectSprite(Gameplay gameplay, int gridIndex, int speed, int state)
    {
        // The sprite is nudged 4 pixels down and 1 left from the cell position, and the cell under
        // its base is marked with dayLength - 2.
        gridIndex = gameplay.mapView.grid.columnCenter(gridIndex);
        this.sprite = gameplay.mapView.addEffect("objects.lmb", gridIndex, speed, 2, 33, 0, true, 204, frameIndex,false, false, false, null);
        this.sprite.posY += 4;
        this.sprite.posX--;
        this.sprite.setFlag(false);
        frameIndex[0] = state;
        gameplay.mapView.grid.setTile(gameplay.mapView.grid.toColumn(this.sprite.posX), gameplay.mapView.grid.toRow(this.sprite.posY - (gameplay.tileHeight / 2)),(short) (gameplay.dayLength - 2));
    }
}
