public final class NamedCache {
   private static String[] keys = new String[20];
   private static SpriteSheet[] values = new SpriteSheet[20];
   private static int[] refCounts = new int[20];

   private NamedCache() {
   }

   /**
    * Returns the cached sheet for key, or loads and caches it in the first free slot. Slots fill
    * from the front and are only cleared together, so the first null ends the search. With all 20
    * slots taken by other keys, freeSlot stays -1 and the store throws.
    */
   public static SpriteSheet acquire(String key) {
      int freeSlot = -1;

      for(int k = 0; k < 20; ++k) {
         if(keys[k] == null) {
            freeSlot = k;
            break;
         }

         if(keys[k].equals(key)) {
            return values[k];
         }
      }

      values[freeSlot] = new SpriteSheet(key);
      keys[freeSlot] = key;
      refCounts[freeSlot]++;
      return values[freeSlot];
   }

   /**
    * Releases every loaded sheet and empties all slots so later acquire() calls reload from
    * scratch.
    */
   public static void releaseAll() {
      for(int i = 0; i < 20; ++i) {
         if(values[i] != null) {
            System.out.println(new StringBuffer().append("Liberando ").append(keys[i]).toString());
            values[i].release();
         }

         values[i] = null;
         keys[i] = null;
         refCounts[i] = 0;
      }

   }
}
