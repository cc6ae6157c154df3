/**
 * Base for world objects; subclasses supply per-frame update, drawing, event handling and reset.
 */
public abstract class GameObject {
   public int x;
   public int y;
   public boolean dead;
   public byte state;
   public boolean solid;
   public boolean flipped;
   public int[] hitOffsets = new int[]{0};
   public int layer;
   public short[] pathX;
   public int[] pathY;
   public int speed;
   public int hp;
   public int timer;
   public int damage;
   public int score;
   public byte direction;
   public Animation behavior;

   public GameObject(Gameplay world) {
   }

   public abstract void update2();

   public abstract void render();

   public abstract void handleEvent(int event);

   public abstract void reset();
}
