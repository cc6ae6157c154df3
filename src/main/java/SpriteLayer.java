/*
 * Runs one scrolling tile view: a TileMap read from the stream, fixed-size pools of Sprite and
 * Animation objects, numbered draw layers, light slots, and tile collision probes built on
 * isObstructed. The owner sets spriteCount, effectCount, slotCount and layerSizes, then calls
 * allocateArrays before any add method, because the pools are sized from those fields. Each frame,
 * updateAnimation scrolls the view to follow sprites[0] and ticks objects. render repaints the
 * map, fully only after a scroll has set dirty, and renderWithBorders draws visible layer entries
 * and masks everything outside the viewport. shadeSlots brightens a pixel buffer from the active
 * light slots.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer
{
   public TileMap      grid;
   public short        solidThreshold;
   public boolean      dirty;
   public int          pixelWidth;
   public int          pixelHeight;
   /**
    * World-pixel scroll position; updateViewport copies it from grid.viewX and grid.viewY after
    * each scroll.
    */
   public int          originX;
   public int          originY;
   /**
    * Screen position of the map's top-left corner. The constructor centres it horizontally and
    * aligns it to the bottom; setViewOffset can move it.
    */
   private int         viewX;
   private int         viewY;
   public int          cellWidth;
   public int          cellHeight;
   public int          floorOffset;
   public int          slotCount;
   /**
    * Parallel arrays indexed by light slot. allocateSlot treats a slot whose slotX is 0 as free.
    */
   public int[]        slotX;
   public int[]        slotY;
   public int[]        slotType;
   public boolean[]    slotActive;
   public boolean      blinkOn;
   /**
    * Distance scale for light falloff in applyShade; it starts equal to pixelWidth.
    */
   public int          lightRadius;
   public Sprite[]     sprites;
   public Animation[]  effects;
   public int          spriteCount;
   public int          effectCount;
   /**
    * Per-layer entry lists, filled first-fit by addToLayer. Sprites go to layer 1 and effects to
    * the layer their caller passes.
    */
   public AnimatedSprite[][] layers;
   public byte[]       layerSizes;
   public byte[]       visibleCounts;
   /**
    * Compacted per-frame copy of the drawable entries, rebuilt by collectVisible; visibleCounts
    * says how many leading entries of each row are valid.
    */
   public AnimatedSprite[][] visibleLayers;

   public SpriteLayer(DataInputStream stream, String tileSource, String overlaySource, int viewColumns, int viewRows, int startX, int startY, int layerCount, int reserved, int tileCount) {
      this.grid = new TileMap(this, stream, tileSource, overlaySource, viewColumns, viewRows, startX, startY, tileCount);
      this.cellWidth = this.grid.tileWidth;
      this.cellHeight = this.grid.tileHeight;
      this.pixelWidth = viewColumns * this.cellWidth;
      this.pixelHeight = viewRows * this.cellHeight;
      this.originX = startX;
      this.originY = startY;
      // For example, screen width 176 with 10 columns of 16 px gives pixelWidth 160 and viewX 8.
      this.viewX = (Display2.width - this.pixelWidth) / 2;
      this.viewY = Display2.height - this.pixelHeight;
      this.grid.setViewSize(this.viewX, this.viewY, this.pixelWidth, this.pixelHeight);
      // The inner arrays stay null until allocateArrays sizes them from layerSizes.
      this.layers = new AnimatedSprite[layerCount][];
      this.visibleLayers = new AnimatedSprite[layerCount][];
      this.visibleCounts = new byte[layerCount];
      this.lightRadius = this.pixelWidth;
   }

   public final void release() {
      NamedCache.releaseAll();
      this.grid.release();
      // Any later call that goes through grid, such as render or isObstructed, throws
      // NullPointerException once this runs.
      this.grid = null;
   }

   public final void allocateArrays() {
      // While the device reports busy, nothing is allocated and the earlier arrays, possibly null,
      // stay in place.
      if (Device.isBusy()) {
         return;
      }

      this.sprites = new Sprite[this.spriteCount];
      this.effects = new Animation[this.effectCount];
      this.slotType = new int[this.slotCount];
      this.slotX = new int[this.slotCount];
      this.slotY = new int[this.slotCount];
      this.slotActive = new boolean[this.slotCount];

      int layer;
      for(layer = 0; layer < this.layers.length; ++layer) {
         this.layers[layer] = new AnimatedSprite[this.layerSizes[layer]];
      }

      for(layer = 0; layer < this.visibleLayers.length; ++layer) {
         this.visibleLayers[layer] = new AnimatedSprite[this.layerSizes[layer]];
      }

   }

   /**
    * First-fit search for a null entry in the layer. It returns -1 when the layer is full; the
    * shown callers ignore the result, so the object is still kept in its pool.
    */
   private int addToLayer(AnimatedSprite sprite, int layer) {
      int slot;
      for(slot = 0; slot < this.layers[layer].length && this.layers[layer][slot] != null; ++slot) {
         ;
      }

      if (slot >= this.layers[layer].length) {
         return -1;
      } else {
         this.layers[layer][slot] = sprite;
         return slot;
      }
   }

   /**
    * The offset arrays are kept as given, not copied; draw uses them once offsetX is set.
    */
   public final Sprite addSpriteWithData(int x, int y, String name, int[][] frames, int[] offsetX, int[] offsetY, int stepSize, int facing, boolean onFloor, Renderable renderer) {
      Sprite sprite;
      (sprite = this.addSprite(this.grid.columnCenter(x), onFloor ? this.findFloor(this.grid.columnCenter(x), this.grid.snapToRow(y)) : y, name, frames, stepSize, facing, onFloor, renderer)).offsetX = offsetX;
      sprite.offsetY = offsetY;
      return sprite;
   }

   public final Sprite addSprite(int x, int y, String name, int[][] frames, int stepSize, int facing, boolean onFloor, Renderable renderer) {
      int slot;
      for(slot = 0; slot < this.sprites.length && this.sprites[slot] != null; ++slot) {
         ;
      }

      if (slot >= this.sprites.length) {
         return null;
      } else {
         // Returns null when every sprite slot is taken. The floor search uses the x as given,
         // while the stored x goes through columnCenter.
         this.sprites[slot] = new Sprite(this, this.grid.columnCenter(x), onFloor ? this.findFloor(x, y) : y, NamedCache.acquire(name), frames, stepSize, facing, renderer);
         this.addToLayer(this.sprites[slot], 1);
         return this.sprites[slot];
      }
   }

   /**
    * Returns null when every effect slot is taken. Effects placed on the floor get floorOffset.
    */
   public final Animation addEffect(String name, int x, int y, int layer, int anchor, int reserved, boolean active, int lightColor, int[] frames, boolean looping, boolean loopWrap, boolean onFloor, Renderable renderer) {
      int slot;
      for(slot = 0; slot < this.effects.length && this.effects[slot] != null; ++slot) {
         ;
      }

      if (slot >= this.effects.length) {
         return null;
      } else {
         // The effect keeps x as given. Only with onFloor is y replaced by the floor found below
         // (x, y).
         this.effects[slot] = new Animation(this, NamedCache.acquire(name), x, onFloor ? this.findFloor(x, y) : y, anchor, active, lightColor, frames, looping, loopWrap, renderer);
         if (onFloor) {
            this.effects[slot].yShift = this.floorOffset;
         }

         this.addToLayer(this.effects[slot], layer);
         return this.effects[slot];
      }

   }

   private void updateViewport(int x, int y) {
      // dirty holds whether scrollTo reported a change; render repaints the whole map only then.
      this.dirty = this.grid.scrollTo(x, y);
      this.originX = this.grid.viewX;
      this.originY = this.grid.viewY;
   }

   /**
    * Tile values above solidThreshold count as solid.
    */
   public final boolean isObstructed(int x, int y) {
      if (this.grid.tileAtPixel(x, y) > this.solidThreshold) {
         return true;
      }

      return false;
   }

   /**
    * Same threshold test as isObstructed, but in column and row units rather than pixels.
    */
   public final boolean isBlocked(int column, int row) {
      if (this.grid.tileAt(column, row) > this.solidThreshold) {
         return true;
      }

      return false;
   }

   /**
    * Walks down from the row of y and returns the top pixel of the first solid row, or of the last
    * row if none is solid. Example with 16 px cells starting at row 2 where row 3 is solid: row 2
    * is clear, row 3 sets found, row becomes 4, and 3*16=48 is returned.
    */
   public final int findFloor(int x, int y) {
      int row = this.grid.toRow(y);
      boolean found = false;

      while(true) {
         if (this.isObstructed(x, row * this.cellHeight)) {
            found = true;
         }

         if (++row >= this.grid.rows || found) {
            return --row * this.cellHeight;
         }
      }
   }

   /**
    * Direction 2 scans right up to the view's right edge; any other value scans left down to
    * originX, in whole-cell steps. A hit returns a position 3 px inside the solid cell's near
    * edge. With 16 px cells, a hit at x=37 gives 35 going right and 45 going left. It returns -1
    * when no solid cell is found in range.
    */
   public final int findEdge(int x, int y, int direction) {
      if (direction == 2) {
         for(; x < this.originX + this.pixelWidth; x += this.cellWidth) {
            if (this.isObstructed(x, y)) {
               return x / this.cellWidth * this.cellWidth + 3;
            }
         }
      } else {
         while(x > this.originX) {
            if (this.isObstructed(x, y)) {
               return (x + this.cellWidth) / this.cellWidth * this.cellWidth - 3;
            }

            x -= this.cellWidth;
         }
      }

      return -1;
   }

   /**
    * Counts clear cells straight up from y, at most 10. The result is clearCells*cellHeight: 0
    * when (x, y) is already solid, and 10*cellHeight at most.
    */
   public final int measureHeadroom(int x, int y) {
      int distance = 0;
      int step = 0;

      while(true) {
         while(step >= 10 || this.isObstructed(x, y - step * this.cellHeight)) {
            return distance;
         }

         distance += this.cellHeight;
         ++step;
      }
   }

   /**
    * Tests a point three and a half cells above y: it must be solid, with at least one horizontal
    * neighbour clear and the cell above it clear. With 16 px cells, the probes sit at y-56 and
    * y-72.
    */
   public final boolean isOnLedge(int x, int y) {
      return this.isObstructed(x, y - this.cellHeight / 2 - this.cellHeight * 3) && (!this.isObstructed(x + this.cellWidth, y - this.cellHeight / 2 - this.cellHeight * 3) || !this.isObstructed(x - this.cellWidth, y - this.cellHeight / 2 - this.cellHeight * 3)) && !this.isObstructed(x, y - this.cellHeight / 2 - this.cellHeight * 4);
   }

   public final boolean isLedgeEdge(int x, int y, int direction) {
      if (this.isObstructed(x, y - this.cellHeight / 2 - this.cellHeight * 3)) {
         // Direction 0 requires the right neighbour to be clear and direction 2 the left one; any
         // other direction returns false.
         if (direction == 0 && !this.isObstructed(x + this.cellWidth, y - this.cellHeight / 2 - this.cellHeight * 3) || direction == 2 && !this.isObstructed(x - this.cellWidth, y - this.cellHeight / 2 - this.cellHeight * 3)) {
            return !this.isObstructed(x, y - this.cellHeight / 2 - this.cellHeight * 4);
         }
      }

      return false;
   }

   public final boolean isWallSide(int x, int y) {
      // True when the cell half a cell below y is solid, its two horizontal neighbours are not
      // both solid, and the three cells directly beneath it (steps 3, 2, 1) are clear.
      if (this.isObstructed(x, y + this.cellHeight / 2)) {
         if (this.isObstructed(x + this.cellWidth, y + this.cellHeight / 2) && this.isObstructed(x - this.cellWidth, y + this.cellHeight / 2)) {
            return false;
         }

         int step = 4;

         while(--step > 0) {
            if (this.isObstructed(x, y + this.cellHeight / 2 + this.cellHeight * step)) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   public final boolean isSlopeSide(int x, int y, int direction, int depth) {
      if (this.isObstructed(x, y + this.cellHeight / 2)) {
         if (direction == 0 ? this.isObstructed(x - this.cellWidth, y + this.cellHeight / 2) : this.isObstructed(x + this.cellWidth, y + this.cellHeight / 2)) {
            return false;
         }

         // Checks floor(depth/cellHeight) cells below. Depth 40 with 16 px cells gives step 3, so
         // steps 2 and 1 are tested; a depth under one cell tests none.
         int step = depth / this.cellHeight + 1;

         while(--step > 0) {
            if (this.isObstructed(x, y + this.cellHeight / 2 + this.cellHeight * step)) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   public final boolean overlapsView(int x, int y, int width, int height) {
      // Edges count as overlapping here, while isInView excludes the right and bottom edges.
      return x <= this.originX + this.pixelWidth && x + width >= this.originX && y + height >= this.originY && y <= this.originY + this.pixelHeight;
   }

   public final boolean isInView(int x, int y) {
      return x < this.originX + this.pixelWidth && x >= this.originX && y >= this.originY && y < this.originY + this.pixelHeight;
   }

   public final byte allocateSlot(int x, int y, int type) {
      if (Device.isBusy()) {
         // Returns 0 while busy. Otherwise it takes the first slot with slotX 0, which starts
         // inactive, and returns -1 when all are used or allocateArrays has not run.
         return 0;
      } else {
         if (this.slotX != null) {
            for(int slot = 0; slot < this.slotType.length; ++slot) {
               if (this.slotX[slot] == 0) {
                  this.slotX[slot] = x;
                  this.slotY[slot] = y;
                  this.slotType[slot] = type;
                  this.slotActive[slot] = false;
                  return (byte)slot;
               }
            }
         }

         return -1;
      }
   }

   public final void setSlotActive(boolean active, int slot) {
      this.slotActive[slot] = active;
   }

   public final void setViewOffset(int x, int y) {
      if (Device.isBusy()) {
         return;
      }

      this.viewX = x;
      this.viewY = y;
   }

   // Returns true when a solid tile lies on the line between the two points.
   private boolean isLineBlocked(int x1, int y1, int x2, int y2) {
      int col1 = this.grid.toColumn(x1);
      int row1 = this.grid.toRow(y1);
      int col2 = this.grid.toColumn(x2);
      int row2 = this.grid.toRow(y2);
      // Steps along the axis with the larger cell span, from the lower end, and interpolates the
      // other axis with integer division. The end cell itself is never tested, and equal cells
      // skip the loop, so end-start is positive whenever it divides. From column 0, row 0 to
      // column 4, row 2, it tests columns 0 to 3 at rows 0, 0, 1, 1.
      if (Math.abs(row2 - row1) > Math.abs(col2 - col1)) {
         int start = row1 < row2 ? row1 : row2;
         int end = row1 < row2 ? row2 : row1;
         int fromCol = row1 < row2 ? col1 : col2;
         int toCol = row1 < row2 ? col2 : col1;

         for(int row = start; row < end; ++row) {
            if (this.isObstructed((fromCol + (row - start) * (toCol - fromCol) / (end - start)) * this.cellWidth, row * this.cellHeight)) {
               return true;
            }
         }
      } else {
         int start = col1 < col2 ? col1 : col2;
         int end = col1 < col2 ? col2 : col1;
         int fromRow = col1 < col2 ? row1 : row2;
         int toRow = col1 < col2 ? row2 : row1;

         for(int col = start; col < end; ++col) {
            int row = fromRow + (col - start) * (toRow - fromRow) / (end - start);
            if (this.isObstructed(col * this.cellWidth, row * this.cellHeight)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Adds half the light colour plus a distance-based shift to each bright pixel. Zero pixels and
    * pixels whose channel sum is 100 or less are left alone.
    */
   private void applyShade(int color, int[] pixels, int dx, int dy, int boost, boolean flag) {
      int red = color >> 16 & 255;
      int green = color >> 8 & 255;
      int blue = color & 255;
      int distanceSq;
      // Falloff grows with squared distance relative to lightRadius and is 255 from 255 px on.
      // Example: lightRadius 160 and dx 80, dy 0 give 6400*255/25600 = 63, so with no boost a red
      // channel of 100 under light red 200 becomes 100+100-63 = 137.
      int falloff = (distanceSq = Math.abs(dx * dx + dy * dy)) < 65025 ? distanceSq * 255 / (this.lightRadius * this.lightRadius) : 255;
      int shift = -falloff + boost * 2;

      for(int index = 0; index < pixels.length; ++index) {
         if (pixels[index] != 0) {
            int pixelRed = pixels[index] >> 16 & 255;
            int pixelGreen = pixels[index] >> 8 & 255;
            int pixelBlue = pixels[index] & 255;
            if (pixelRed + pixelGreen + pixelBlue > 100) {
               int newRed = pixelRed + red / 2 + shift;
               int newGreen = pixelGreen + green / 2 + shift;
               int newBlue = pixelBlue + blue / 2 + shift;
               newRed = newRed < 0 ? 0 : newRed;
               newGreen = newGreen < 0 ? 0 : newGreen;
               newBlue = newBlue < 0 ? 0 : newBlue;
               newRed = newRed > 255 ? 255 : newRed;
               newGreen = newGreen > 255 ? 255 : newGreen;
               newBlue = newBlue > 255 ? 255 : newBlue;
               // Each channel keeps the larger of its new and old value, so shading never darkens
               // a pixel; alpha is forced opaque.
               pixels[index] = -16777216 | (newRed > pixelRed ? newRed : pixelRed) << 16 | (newGreen > pixelGreen ? newGreen : pixelGreen) << 8 | (newBlue > pixelBlue ? newBlue : pixelBlue);
            }
         }
      }
   }

   /**
    * A slot is shaded only when it is strictly inside the view and isLineBlocked reports no solid
    * tile between it and the light. Both ends of that line are raised by one cell. blinkOn adds 10
    * to the brightness shift.
    */
   public final void shadeSlots(int[] pixels, int lightX, int lightY) {
      if (this.slotX != null) {
         for(int slot = 0; slot < this.slotX.length; ++slot) {
            if (this.slotActive[slot] && this.slotX[slot] < this.originX + this.pixelWidth && this.slotX[slot] > this.originX && this.slotY[slot] < this.originY + this.pixelHeight && this.slotY[slot] > this.originY && !this.isLineBlocked(this.slotX[slot], this.slotY[slot] - this.cellHeight, lightX, lightY - this.cellHeight)) {
               int dx = Math.abs(this.slotX[slot] - lightX);
               int dy = Math.abs(this.slotY[slot] - lightY);
               this.applyShade(this.slotType[slot], pixels, dx, dy, this.blinkOn ? 5 : 0, false);
            }
         }
      }

   }

   /**
    * sprites[0] drives the viewport. Empty sprite slots are skipped; every effect slot must be
    * filled before this is called.
    */
   public final void updateAnimation() {
      // Flipping every call makes the shadeSlots boost alternate from frame to frame.
      this.blinkOn = !this.blinkOn;
      this.updateViewport(this.sprites[0].posX, this.sprites[0].posY);

      int index;
      for(index = 0; index < this.sprites.length; ++index) {
         if (this.sprites[index] != null) {
            this.sprites[index].updateVisibility();
            // Sprites are ticked only while active or moving; visibility is refreshed for every
            // non-null sprite regardless.
            if (this.sprites[index].active || this.sprites[index].moving) {
               this.sprites[index].tick();
            }
         }
      }

      index = this.effects.length;
      while(--index >= 0) {
         if (this.effects[index].visible) {
            this.effects[index].tick();
         }
      }

   }

   /**
    * Walks layers from the highest index down and advances the frame of each active entry.
    */
   public final void tickLayers() {
      for(int layer = this.layers.length - 1; layer >= 0; --layer) {
         for(int slot = 0; slot < this.layers[layer].length; ++slot) {
            if (this.layers[layer][slot] != null && this.layers[layer][slot].active) {
               this.layers[layer][slot].nextFrame();
            }
         }
      }

   }

   private void collectVisible() {
      for(int layer = this.layers.length - 1; layer >= 0; --layer) {
         // The count is reset per layer, so entries beyond visibleCounts from the last frame are
         // stale and must not be read.
         this.visibleCounts[layer] = 0;
         int count = 0;

         for(int slot = 0; slot < this.layers[layer].length; ++slot) {
            if (this.layers[layer][slot] != null && this.layers[layer][slot].isDrawable()) {
               this.visibleLayers[layer][count] = this.layers[layer][slot];
               ++count;
               ++this.visibleCounts[layer];
            }
         }
      }

   }

   private void sortVisible() {
      if (Device.isPaused()) {
         return;
      }

      // A single bubble pass on layer 1 only, ordering by descending posX. Each call moves the
      // smallest posX one full pass toward the end, so order settles over successive frames. It is
      // skipped while paused.
      for(int index = 0; index < this.visibleCounts[1] - 1; ++index) {
         if (this.visibleLayers[1][index].posX < this.visibleLayers[1][index + 1].posX) {
            AnimatedSprite swap = this.visibleLayers[1][index];
            this.visibleLayers[1][index] = this.visibleLayers[1][index + 1];
            this.visibleLayers[1][index + 1] = swap;
         }
      }

   }

   public final void render(Graphics graphics) {
      // The full map redraw runs only after a scroll; paint then runs every call.
      if (this.dirty) {
         this.grid.dirty = true;
         this.grid.render(graphics, this.viewX, this.viewY, this.pixelWidth, this.pixelHeight);
         this.dirty = false;
      }

      this.grid.paint(graphics, this.viewX, this.viewY);
   }

   public final void renderWithBorders(Graphics graphics) {
      this.collectVisible();
      this.sortVisible();

      // Layers are drawn from the highest index down, so layer 0 ends up on top.
      for(int layer = this.visibleLayers.length - 1; layer >= 0; --layer) {
         for(int slot = 0; slot < this.visibleCounts[layer]; ++slot) {
            this.visibleLayers[layer][slot].draw(graphics, this.viewX, this.viewY);
         }
      }

      // Four dark-blue bars cover the left, top, right and bottom margins around the viewport,
      // hiding any sprite pixels drawn past its edges. The right bar assumes the view is centred,
      // with width Display2.width - viewX.
      graphics.setColor(0, 0, 16);
      graphics.fillRect(0, 0, this.viewX, Display2.height);
      graphics.fillRect(0, 0, Display2.width, this.viewY);
      graphics.fillRect(Display2.width - this.viewX, 0, this.viewX, Display2.height);
      int bottom = this.viewY + this.pixelHeight;
      graphics.fillRect(0, bottom, Display2.width, Display2.height - bottom);
   }
}
