/*
 * Defines an update step and two drawing passes, a main and an overlay.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void update();
    void draw(Graphics graphics);
    void drawOverlay(Graphics graphics);
}
