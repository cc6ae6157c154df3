import javax.microedition.lcdui.Graphics;

/**
 * Base class for a screen run through Display2.
 */
public abstract class Screen {

    public boolean active;

    /**
     * Activate this screen and run {@link #update()} until it returns.
     */
    public final void run() {
        // exit runs in finally so the display stack is unwound even if update throws.
        Display2.enter(this);
        try {
            active = false;
            update();
        } finally {
            Display2.exit();
        }
    }

    public static void clearCurrent() {
        Display2.clear();
    }

    /** Main body of the screen, called by {@link #run()}. */
    public abstract void update();

    /**
     * fullRedraw is true on the first paint after start or after the canvas was hidden.
     */
    public abstract void draw(Graphics g, boolean fullRedraw);

    public void onShow() { }

    public void onHide() { }

    public void paintBackground(Graphics g) { }

    public abstract void onKeyPressed(int key, int action);

    public void onKeyReleased(int key, int action) { }

}
