/**
 * Abstract base for world objects: subclasses supply tick, activate, handleEvent and reset, while
 * public fields carry event codes, flags, frames, target ids, a coloured box and a sprite.
 */
public abstract class GameObject {
   public int activateEvent;
   public int resetEvent;
   public boolean usable;
   public byte type;
   public boolean powered;
   public boolean flipped;
   public int[] frames = new int[]{0};
   public int param;
   public short[] targets;
   public int[] terminalParams;
   public int boxX;
   public int boxY;
   public int boxHeight;
   public int boxWidth;
   public int boxColor;
   public byte direction;
   public Animation sprite;

   public GameObject(Gameplay world) {
   }

   public abstract void tick();

   public abstract void activate();

   public abstract void handleEvent(int event);

   public abstract void reset();
}
