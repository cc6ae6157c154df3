/*
 * Loads a group of shapes from a binary stream, then scales and draws them as one unit. The
 * constructor reads a flag byte, an optional name, a run of MeshShape records and, when a flag bit
 * is set, a run of Placement records; each record parses its own bytes from the same stream. The
 * scale and draw methods pass one factor or pixel offset to every member. A Placement's curX and
 * curY can serve as the anchor for both.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SceneNode
{
   private String    name;
   private int       nodeCount;
   private MeshShape[]   nodes;
   private int       linkCount;
   private Placement[]  links;

   /**
    * Flag bit 2 means a UTF name follows, and bit 4 means placements follow. When bit 4 is clear,
    * links stays null and linkCount stays 0. Any exception, checked ones such as IOException
    * included, is rethrown unchanged through sneakyThrow.
    */
   public SceneNode(VggFile file, DataInputStream stream) {
      try {
         byte flags = stream.readByte();
         this.name = (flags & 2) == 0 ? null : stream.readUTF();
         this.nodes = new MeshShape[this.nodeCount = stream.readByte()];

         int index;
         for(index = 0; index < this.nodes.length; ++index) {
            this.nodes[index] = new MeshShape(this, stream, null);
         }

         if ((flags & 4) != 0) {
            this.links = new Placement[this.linkCount = stream.readByte()];

            for(index = 0; index < this.linkCount; ++index) {
               this.links[index] = new Placement(this, stream);
            }
         }

      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Scans from the last index down, so among shapes with the same name the one with the highest
    * index is returned. Unnamed shapes are skipped, and null comes back when nothing matches.
    */
   public final MeshShape findNode(String nodeName) {
      int index = this.nodes.length;

      MeshShape node;
      while(--index >= 0) {
         if (MeshShape.getName(node = this.nodes[index]) != null && MeshShape.getName(node).equals(nodeName)) {
            return node;
         }
      }

      return null;
   }

   public final MeshShape getNode(int index) {
      return this.nodes[index];
   }

   public final Placement findLink(String linkName) {
      // The loop is bounded by linkCount, not links.length, so with no placements read it never
      // runs and null is returned without touching the null array.
      int index = this.linkCount;

      Placement link;
      while(--index >= 0) {
         if (Placement.getName(link = this.links[index]) != null && Placement.getName(link).equals(linkName)) {
            return link;
         }
      }

      return null;
   }

   public final Placement getLink(int index) {
      return this.links[index];
   }

   public final void setUniformScale(int scale) {
      this.applyScale(scale, scale, 0, 0);
   }

   public final void setScale(int scaleX, int scaleY) {
      this.applyScale(scaleX, scaleY, 0, 0);
   }

   public final void setUniformScaleAbout(int scale, Placement anchor) {
      this.applyScale(scale, scale, anchor.curX, anchor.curY);
   }

   public final void setScaleAbout(int scaleX, int scaleY, Placement anchor) {
      this.applyScale(scaleX, scaleY, anchor.curX, anchor.curY);
   }

   /**
    * The same scale is applied to every shape and every placement.
    */
   private void applyScale(int scaleX, int scaleY, int anchorX, int anchorY) {
      int index = this.nodeCount;

      while(--index >= 0) {
         MeshShape.project(this.nodes[index], scaleX, scaleY, anchorX, anchorY);
      }

      if (this.links != null) {
         index = this.linkCount;

         while(--index >= 0) {
            Placement.interpolateFor(this.links[index], scaleX, scaleY, anchorX, anchorY);
         }
      }
   }

   public final void draw(Graphics graphics, int x, int y) {
      this.drawOffset(graphics, x, y, 0, 0);
   }

   public final void drawSnapped(Graphics graphics, int x, int y, Placement anchor) {
      this.drawOffset(graphics, x, y, anchor.curX, anchor.curY);
   }

   public final void drawBetween(Graphics graphics, Placement position, Placement anchor) {
      this.drawOffset(graphics, position.curX, position.curY, anchor.curX, anchor.curY);
   }

   /**
    * The anchor is subtracted from the target point. For example, x=100 with anchorX=20 draws
    * every shape with dx=80. Shapes are drawn in increasing index order, sharing one PolyFiller
    * made per call.
    */
   private void drawOffset(Graphics graphics, int x, int y, int anchorX, int anchorY) {
      int dx = x - anchorX;
      int dy = y - anchorY;
      PolyFiller filler = new PolyFiller(graphics);

      for(int index = 0; index < this.nodeCount; ++index) {
         MeshShape.draw(this.nodes[index], filler, dx, dy);
      }

   }

   public static String getName(SceneNode node) {
      return node.name;
   }

   /**
    * The cast to T is erased at run time, so the original throwable is thrown as is. The
    * RuntimeException return type only lets callers write throw sneakyThrow(...); the method never
    * returns normally.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
