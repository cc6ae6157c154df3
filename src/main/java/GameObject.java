/**
 * Base for world objects; subclasses supply per-frame update, drawing, event handling and reset.
 */
public abstract class GameObject {
   public int x;
   public int resetEvent;
   public boolean dead;
   public byte state;
   public boolean solid;
   public boolean flipped;
   public int[] frames = new int[]{0};
   public int layer;
   public short[] targets;
   public int[] terminalParams;
   public int boxX;
   public int boxY;
   public int boxHeight;
   public int boxWidth;
   public int boxColor;
   public byte direction;
   public Animation behavior;

   public GameObject(Gameplay world) {
   }

   public abstract void update2();

   public abstract void render();

   public abstract void handleEvent(int event);

   public abstract void reset();
}
