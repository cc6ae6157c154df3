/*
 * Reads a name and a byte-sized position from a stream, keeps that position as the base and
 * exposes a current position that interpolateFor moves between a given origin and the base. Any
 * read failure is rethrown unchecked.
 */
import java.io.DataInputStream;

public final class Placement {
   private String name;
   private short baseX;
   private short baseY;
   public short curX;
   public short curY;

   public Placement(SceneNode node, DataInputStream stream) {
      try {
         // An empty UTF string is stored as null, so getName returns null for it.
         this.name = (this.name = stream.readUTF()).length() == 0?null:this.name;
         this.curX = this.baseX = stream.readByte();
         this.curY = this.baseY = stream.readByte();
      } catch (Throwable error) {
         // The generic cast lets a checked exception such as IOException leave the constructor
         // without a throws clause.
         throw rethrow(error);
      }
   }

   // Fixed-point blend between the origin (ox, oy) and the base position.
   private void interpolate(int fx, int fy, int ox, int oy) {
      // Factors are 16.16, so 65536 lands on the base and 0 on the origin; shifting by 15, adding
      // 1 and shifting once more rounds to nearest. With fx 32768, baseX 10 and ox 0: 327680 >> 15
      // is 10, plus 1 is 11, >> 1 gives 5.
      this.curX = (short)((((long)fx * (this.baseX - ox) >> 15) + 1L >> 1) + ox);
      this.curY = (short)((((long)fy * (this.baseY - oy) >> 15) + 1L >> 1) + oy);
   }

   public static String getName(Placement placement) {
      return placement.name;
   }

   public static void interpolateFor(Placement placement, int fx, int fy, int ox, int oy) {
      placement.interpolate(fx, fy, ox, oy);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
