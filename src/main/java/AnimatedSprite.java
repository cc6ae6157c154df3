/*
 * Holds one sprite's position, frame list and on-screen state, and draws its current frame from a
 * SpriteSheet relative to a SpriteLayer's origin. setFrames installs a frame list and rewinds it,
 * nextFrame advances a looping animation and resizes width and height to the new frame rounded to
 * layer cells, and tick calls updateVisibility to test that box against the layer view. A negative
 * frame value draws the sheet frame at its absolute index with the transform switched between 0
 * and 2. draw paints the optional overlay both before and after the frame.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
   public int posX;
   public int posY;
   public int[] offsetX;
   public int[] offsetY;
   public int width;
   public int height;
   public int[] frames;
   public int frameIndex;
   public boolean visible;
   public boolean active;
   public boolean looping;
   public boolean loopWrap;
   public boolean finished;
   public boolean onScreen;
   public SpriteSheet spriteSheet;
   public int anchor;
   public int transform;
   public int yShift;
   public Renderable overlay;
   private final SpriteLayer layer;

   /**
    * The size starts at one layer cell, and frames holds the single entry 0 so that currentFrame
    * works before setFrames. spriteSheet starts null and must be assigned before nextFrame,
    * snapToTile or draw is called.
    */
   private AnimatedSprite(SpriteLayer layer, Renderable overlay) {
      this.layer = layer;
      this.overlay = overlay;
      this.visible = true;
      this.onScreen = false;
      this.frames = new int[1];
      this.width = layer.cellWidth;
      this.height = layer.cellHeight;
   }

   public AnimatedSprite(SpriteLayer layer, Renderable overlay, AnimationOptions options) {
      this(layer, overlay);
   }

   /**
    * The array is kept by reference, so later changes by the caller show up in the animation;
    * finished is left as it was.
    */
   public final void setFrames(int[] newFrames, boolean looping, boolean loopWrap) {
      this.frames = newFrames;
      this.looping = looping;
      this.loopWrap = loopWrap;
      this.frameIndex = 0;
   }

   /**
    * A negative result means the frame at the absolute index, drawn with the switched transform.
    */
   public final int currentFrame() {
      return this.frames[this.frameIndex];
   }

   /**
    * Rounds the frame's height down to whole cells, with one cell as the floor; with cellHeight
    * 16, a height of 40 gives 32 and a height of 10 gives 16.
    */
   public final int snapToTile(int frame) {
      int snapped;
      if((snapped = this.spriteSheet.getFrameHeight(Math.abs(frame)) / this.layer.cellHeight * this.layer.cellHeight) < this.layer.cellHeight) {
         snapped = this.layer.cellHeight;
      }

      return snapped;
   }

   /**
    * frameIndex is public and nextFrame only advances it when looping, so a non-looping sprite
    * reports finished only when frameIndex is set past the end from outside.
    */
   public final boolean isFinished() {
      if(this.looping) {
         return this.finished;
      } else {
         return this.frameIndex >= this.frames.length;
      }
   }

   public final boolean isLastFrame() {
      return this.frameIndex >= this.frames.length - 1;
   }

   public final boolean isDrawable() {
      return this.visible && this.onScreen;
   }

   /**
    * posX is the horizontal centre and posY the bottom edge; at (100, 80) with width 32 and height
    * 16 the box tested is x 84, y 64, 32 by 16.
    */
   public final void updateVisibility() {
      this.onScreen = this.layer.overlapsView(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height);
   }

   public void tick() {
      this.updateVisibility();
   }

   /**
    * Past the last frame, finished is set and the index either wraps to 0 (loopWrap) or holds on
    * the last frame; any other step clears finished.
    */
   public void nextFrame() {
      if(this.looping) {
         if(++this.frameIndex >= this.frames.length) {
            this.finished = true;
            if(this.loopWrap) {
               this.frameIndex = 0;
            } else {
               this.frameIndex = this.frames.length - 1;
            }
         } else {
            this.finished = false;
         }
      }

      // Width is rounded down to whole cells, unlike height.
      this.width = this.spriteSheet.getFrameWidth(Math.abs(this.frames[this.frameIndex])) / this.layer.cellWidth * this.layer.cellWidth;
      // Height is rounded to the nearest cell; with cellHeight 16, a frame 40 high gives 32
      // (remainder 8 is not over 8) and one 41 high gives 48.
      int total = this.spriteSheet.getFrameHeight(Math.abs(this.frames[this.frameIndex])) / this.layer.cellHeight * this.layer.cellHeight + (this.spriteSheet.getFrameHeight(Math.abs(this.frames[this.frameIndex])) % this.layer.cellHeight > this.layer.cellHeight / 2?this.layer.cellHeight:0);
      this.height = total == 0?1:total;
      // The check above turns 0 into 1, and this one then lifts anything under a cell to a full
      // cell.
      if(this.height < this.layer.cellHeight) {
         this.height = this.layer.cellHeight;
      }

      if(this.width < this.layer.cellWidth) {
         this.width = this.layer.cellWidth;
      }

   }

   /**
    * Screen position is base plus sprite position minus the layer origin, plus the per-frame
    * offset when offsets are set and yShift.
    */
   public void draw(Graphics graphics, int baseX, int baseY) {
      if(this.overlay != null) {
         this.overlay.draw(graphics);
      }

      int frame = this.frames[this.frameIndex];
      int drawX;
      int drawY;
      // offsetX and offsetY are indexed by the absolute frame index, so they need an entry for
      // every frame used.
      if(this.offsetX != null) {
         if(frame < 0) {
            int idx = -frame;
            // When mirrored, the x offset is negated, plus one pixel for even-width frames so the
            // flip keeps its centre; the transform passed is 2 when this.transform is 0, otherwise
            // 0, so the offset follows the transform that is drawn.
            this.spriteSheet.drawFrame(graphics, idx, baseX + this.posX - this.layer.originX + (this.transform != 0?this.offsetX[idx]:-this.offsetX[idx] + (this.spriteSheet.getFrameWidth(idx) % 2 == 0?1:0)), baseY + this.posY - this.layer.originY + this.offsetY[idx] + this.yShift, this.anchor, this.transform == 0?2:0);
         } else {
            // For an unmirrored frame the offset is used as stored when transform is 0, and
            // negated, plus one for even widths, otherwise.
            drawX = baseX + this.posX - this.layer.originX + (this.transform == 0?this.offsetX[frame]:-this.offsetX[frame] + (this.spriteSheet.getFrameWidth(frame) % 2 == 0?1:0));
            drawY = baseY + this.posY - this.layer.originY + this.offsetY[frame];
            this.spriteSheet.drawFrame(graphics, frame, drawX, drawY + this.yShift, this.anchor, this.transform);
         }
      } else if(frame < 0) {
         // Without offsets a mirrored frame is drawn at the same point, only with the switched
         // transform.
         this.spriteSheet.drawFrame(graphics, -frame, baseX + this.posX - this.layer.originX, baseY + this.posY - this.layer.originY + this.yShift, this.anchor, this.transform == 0?2:0);
      } else {
         drawX = baseX + this.posX - this.layer.originX;
         drawY = baseY + this.posY - this.layer.originY;
         this.spriteSheet.drawFrame(graphics, frame, drawX, drawY + this.yShift, this.anchor, this.transform);
      }

      if(this.overlay != null) {
         this.overlay.drawOverlay(graphics);
      }

   }
}
