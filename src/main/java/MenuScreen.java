/*
 * Shows a blocking list menu: a hatched box slides in from the right, opens vertically, waits for
 * a choice, then closes and slides off to the left. update loops, stepping the animation with a 70
 * ms wait per tick until finished is set; when it returns, selected holds the chosen index.
 * onKeyPressed moves selected and, on a confirm key, switches phase 5 to 3. draw paints the moving
 * box itself, while full menu paints go through Display2.paintLayerToBuffer and paintState. The
 * three constructors differ in where the item strings come from.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Screen {

    /**
     * Items are the text entries firstItemIndex to firstItemIndex + itemCount - 1; itemCount is
     * kept as a byte, so a count above 127 wraps. The body font is set first because charWidth and
     * lineHeight read TextRenderer's current font. With a heading, the title font is left current
     * and headerHeight is the wrapped height plus 1; without one, headerHeight stays 0.
     */
    public MenuScreen(int x, int y, String titleFont, String bodyFont, int[] selectedPalette, int[] normalPalette, int firstItemIndex, int itemCount, boolean frameVisible, String heading, SpriteSheet sheet) {
        this.bodyFont = bodyFont;
        this.titleFont = titleFont;
        TextRenderer.setFont(this.bodyFont);
        this.selectedPalette = selectedPalette;
        this.normalPalette = normalPalette;
        this.charWidth = TextRenderer.charWidth('W');
        this.lineHeight = TextRenderer.getLineHeight();
        this.x = x;
        this.y = y;
        // The box spans the screen less a margin of x on each side, e.g. 240 - 2 * 10 = 220.
        this.width = Display2.width - (this.x * 2);
        this.firstItemIndex = firstItemIndex;
        this.heading = heading;
        this.itemCount = (byte) itemCount;
        this.items = new String[itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i] = TextRenderer.getText(this.firstItemIndex + i);
        }
        if (this.heading != null) {
            TextRenderer.setFont(this.titleFont);
            this.heading = TextRenderer.wrap(this.heading, this.width);
            this.headerHeight = TextRenderer.getWrappedHeight() + 1;
        }
        this.frameVisible = frameVisible;
    }

    /**
     * Uses the two fixed text entries 10 and 11 as its items.
     */
    public MenuScreen(int x, int y, String titleFont, String bodyFont, int[] selectedPalette, int[] normalPalette, boolean frameVisible, String heading, SpriteSheet sheet) {
        this.bodyFont = bodyFont;
        this.titleFont = titleFont;
        TextRenderer.setFont(this.bodyFont);
        this.selectedPalette = selectedPalette;
        this.normalPalette = normalPalette;
        this.charWidth = TextRenderer.charWidth('W');
        this.lineHeight = TextRenderer.getLineHeight();
        this.x = x;
        this.y = y;
        this.width = Display2.width - (this.x * 2);
        this.firstItemIndex = 10;
        this.itemCount = 2;
        this.items = new String[2];
        this.items[0] = TextRenderer.getText(this.firstItemIndex);
        this.items[1] = TextRenderer.getText(this.firstItemIndex + 1);
        this.heading = heading;
        if (this.heading != null) {
            TextRenderer.setFont(this.titleFont);
            this.heading = TextRenderer.wrap(this.heading, this.width);
            this.headerHeight = TextRenderer.getWrappedHeight() + 1;
        }
        this.frameVisible = frameVisible;
    }

    /**
     * Uses the given array itself as the item list.
     */
    public MenuScreen(int x, int y, String titleFont, String bodyFont, int[] selectedPalette, int[] normalPalette, String[] items, boolean frameVisible, String heading, SpriteSheet sheet) {
        this.bodyFont = bodyFont;
        this.titleFont = titleFont;
        TextRenderer.setFont(this.bodyFont);
        this.selectedPalette = selectedPalette;
        this.normalPalette = normalPalette;
        this.charWidth = TextRenderer.charWidth('W');
        this.lineHeight = TextRenderer.getLineHeight();
        this.x = x;
        this.y = y;
        this.width = Display2.width - (this.x * 2);
        this.heading = heading;
        this.items = items;
        this.itemCount = (byte) this.items.length;
        if (this.heading != null) {
            TextRenderer.setFont(titleFont);
            this.heading = TextRenderer.wrap(this.heading, this.width);
            this.headerHeight = TextRenderer.getWrappedHeight() + 1;
        }
        this.frameVisible = frameVisible;
    }

    /**
     * Index of the highlighted item; previousSelected holds its value before the last key and is
     * read by the partial repaint.
     */
    public byte selected;
    public byte previousSelected;
    private boolean inputPending = true;
    private String titleFont, bodyFont, heading;
    private boolean finished;
    private boolean frameVisible;
    private int x, y, width, height, slideX, slideY, boxWidth, boxHeight, firstItemIndex, headerHeight, charWidth, lineHeight;
    private int[] selectedPalette, normalPalette;
    private boolean partialRepaint = false;

    /**
     * Input only acts in phase 5; action 1 moves up and 2 moves down, wrapping at both ends
     * of the list.
     */
    public final void onKeyPressed(int key, int action) {
        inputPending = true;
        // Recorded before any change so the partial repaint knows which line goes back to the
        // normal palette.
        previousSelected = selected;

        switch (phase) {
            case 5:
                if (action == 1) {
                    // Stepping past either end wraps: with 3 items, up from 0 gives -1 and then 2,
                    // and down from 2 gives 3 and then 0.
                    this.selected = (byte) (this.selected - 1);
                    if (this.selected < 0) {
                        this.selected = (byte) (this.itemCount - 1);
                    }
                }
                if (action == 2) {
                    this.selected = (byte) (this.selected + 1);
                    if (this.selected >= this.itemCount) {
                        this.selected = 0;
                    }
                }
                // These keys and action 9 confirm the current choice and start closing the
                // box.
                if ((key == -6) || (key == 53) || (action == 9) || (action == 9) || (key == -5)) {

                    // Phase 3 starts closing; later keys fall outside this switch and are ignored.
                    phase = 3;
                }
                break;
        }
    }

    private void initLayout() {
        this.selected = 0;
        // Each item takes lineHeight plus 1 pixel below the heading: lineHeight 12, 3 items and
        // headerHeight 15 give 13 * 3 + 15 = 54.
        this.height = (1 + this.lineHeight) * itemCount + this.headerHeight;
        // y is kept only if it is below the point that centers the box. With centerY 100 and
        // height 54 that point is 73, so y 20 becomes 73 while y 90 stays.
        this.y = this.y > Display2.centerY - (height / 2) ? this.y : Display2.centerY - (height / 2);
        this.slideX = Display2.width;
        // Addition binds tighter than &, so this is the box's vertical middle rounded down to an
        // even value. The box starts there as a 1-pixel line just past the right screen edge.
        this.slideY = this.y + (height / 2) & ~1;
        this.boxWidth = this.width;
        this.boxHeight = 1;
        this.phase = 1;
        this.inputPending = false;
        this.finished = false;
    }

    private int phase;
    private Stopwatch ticker;
    private int frameCounter;
    private String[] items;
    private byte itemCount;

    /**
     * Clears the screen to black. When TitleScreen has a title image, it draws that image at the
     * top-left, since anchor 20 is TOP | LEFT.
     */
    private static void drawBackground(Graphics graphics) {
        if (TitleScreen.titleImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.width, Display2.height);
            graphics.setClip(0, 0, Display2.width, Display2.height);
            graphics.drawImage(TitleScreen.titleImage, 0, 0, 20);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.width, Display2.height);
        }
    }

    // Phases: 1 slide in, 2 open box, 3 close box, 4 slide out, 5 wait for input
    private void stepAnimation() {
        switch (this.phase) {
            case 1:
                // Halves the distance to x each tick. With width 240 and x 10, the left edge goes
                // 125, 67, 38, 24, 17, 13, 11, 10, and the next tick switches to phase 2.
                if (this.slideX > this.x) {
                    this.slideX = (this.slideX + this.x) / 2;
                } else {
                    this.phase = 2;
                }
                break;
            case 2:
                if (this.slideY > this.y) {
                    // Moves the top edge halfway up to y while boxHeight, the drawn box
                    // height, grows by twice the step so the box opens around its middle.
                    int target = (this.slideY + this.y) / 2;
                    int diff = (this.slideY - target);
                    // Example: y 73 and slideY 100 give target 86, diff 14, slideY 86 and
                    // boxHeight 1 + 28 = 29. The next step moves to 78 (79 rounded to even) with
                    // height 43.
                    this.slideY = target & ~1;
                    this.boxHeight += 2 * diff;
                } else {
                    // partialRepaint is cleared so the first paint in phase 5 draws the whole menu
                    // rather than only the changed items.
                    this.phase = 5;
                    this.partialRepaint = false;
                    Display2.paintLayerToBuffer(this);
                }
                break;
            case 3:
                // Reverses phase 2: the top edge moves half the way down toward the box middle, in
                // even steps, while boxHeight halves. A gap of more than 3 keeps each step at
                // least 2, so the loop always advances. With y 72 and height 54 the target is 99,
                // and slideY goes 72, 84, 90, 94, 96 before phase 4 begins.
                int target = this.y + this.height / 2;
                if (this.slideY < target - 3) {
                    this.slideY += (target - this.slideY) / 2 & ~1;
                    this.boxHeight /= 2;
                } else {
                    this.phase = 4;
                    this.slideY = this.y + this.height / 2 & ~1;
                    this.boxHeight = 1;
                    Display2.paintLayerToBuffer(this);
                }
                break;
            case 4:
                // Pulls the box left until slideX reaches -boxWidth - x. With boxWidth 220 and x
                // 10, slideX goes 10, -115, -178, -209, -225, -232, and the next tick sets
                // finished.
                if (this.slideX > -this.boxWidth - this.x) {
                    this.slideX = -this.boxWidth - this.x + (this.slideX + this.boxWidth) / 2;
                } else {
                    this.finished = true;
                }
                break;
            case 5:
                if (this.inputPending) {
                    this.inputPending = false;
                    this.partialRepaint = true;
                    Display2.paintLayerToBuffer(this);
                }
                return;
        }
        // Input is consumed every tick, so a press that arrives during an animation phase is not
        // carried into phase 5; in phase 5 it is cleared before the repaint it asks for.
        this.inputPending = false;
    }

    private static void drawBorderedBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x12601D);
        graphics.setClip(x, y, w + 1, h + 1);
        for (int nx = x - h; nx < x + w; nx += 2) {
            graphics.drawLine(nx, y + h, nx + h, y);
        }
        graphics.setClip(0, 0, Display2.width, Display2.height);
        graphics.setColor(0x95FD8A);
        graphics.drawRect(x - 1, y - 1, w + 2, h + 2);
        graphics.setColor(0x13C600);
        graphics.drawRect(x - 2, y - 2, w + 4, h + 4);
    }

    private void paintState(Graphics graphics) {
        switch (phase) {
            // Phases 1 to 4 only clear the background here; draw paints the moving box.
            case 1, 2, 3, 4:
                drawBackground(graphics);
                break;
            case 5:
                graphics.setClip(0, 0, Display2.width, Display2.height);
                TextRenderer.setFont(this.bodyFont);
                // A full paint draws every item; the partialRepaint branch runs after input and
                // also clears the flag so the next paint is full again.
                if (!this.partialRepaint) {
                    drawBackground(graphics);
                    graphics.setColor(0);
                    if (this.frameVisible) drawBorderedBox(graphics, this.x - 1, this.y - 1, this.width + 2, this.height + 2);
                    if (this.heading != null) {
                        TextRenderer.setFont(this.titleFont);
                        TextRenderer.setPalette(this.selectedPalette);
                        graphics.setColor(0x13F600);
                        new TextRenderer().drawText(graphics, this.y + 0, this.heading);
                        graphics.setColor(0x13C600);
                        // Divider 2 pixels above the first item, reaching past both sides of the
                        // box.
                        graphics.drawLine(this.x - 1, (this.y + this.headerHeight) - 2, this.x + this.width + 2, (this.y + this.headerHeight) - 2);
                    }
                    TextRenderer.setFont(this.bodyFont);
                    for (int i = 0; i < this.itemCount; i++) {
                        // An item's top is y plus headerHeight plus (lineHeight + 1) times its
                        // index, matching the height from initLayout. The selected item uses the
                        // selected palette and bright green.
                        if (this.selected == i) {
                            TextRenderer.setPalette(this.selectedPalette);
                            graphics.setColor(0xff00);
                            new TextRenderer().drawText(graphics, (this.y + ((1 + this.lineHeight) * i) + this.headerHeight) + 0, this.items[i]);
                        } else {
                            TextRenderer.setPalette(this.normalPalette);
                            graphics.setColor(0x12C600);
                            new TextRenderer().drawText(graphics, (this.y + ((1 + this.lineHeight) * i) + this.headerHeight) + 0, this.items[i]);
                        }
                    }
                } else {
                    drawBackground(graphics);
                    graphics.setColor(0);
                    if (this.frameVisible) drawBorderedBox(graphics, this.x - 1, this.y - 1, this.width + 2, this.height + 2);
                    if (this.heading != null) {
                        TextRenderer.setFont(this.titleFont);
                        TextRenderer.setPalette(this.selectedPalette);
                        graphics.setColor(0x13F600);
                        new TextRenderer().drawText(graphics, this.y + 0, this.heading);
                        graphics.setColor(0x13C600);
                        graphics.drawLine(this.x - 1, (this.y + this.headerHeight) - 2, this.x + this.width + 2, (this.y + this.headerHeight) - 2);
                    }
                    TextRenderer.setFont(this.bodyFont);
                    this.partialRepaint = false;
                    TextRenderer.setPalette(this.normalPalette);
                    graphics.setColor(0x12C600);
                    // The old selection is drawn in the normal palette and the new one
                    // highlighted, using previousSelected from onKeyPressed.
                    new TextRenderer().drawText(graphics, (this.y + ((1 + this.lineHeight) * this.previousSelected) + this.headerHeight) + 0, this.items[this.previousSelected]);
                    TextRenderer.setPalette(this.selectedPalette);
                    graphics.setColor(0xff00);
                    new TextRenderer().drawText(graphics, (this.y + ((1 + this.lineHeight) * this.selected) + this.headerHeight) + 0, this.items[this.selected]);
                    for (int i = 0; i < this.itemCount; i++) {
                        if (this.selected == i) {
                            TextRenderer.setPalette(this.selectedPalette);
                            graphics.setColor(0xff00);
                            new TextRenderer().drawText(graphics, (this.y + ((1 + this.lineHeight) * i) + this.headerHeight) + 0, this.items[i]);
                        } else {
                            TextRenderer.setPalette(this.normalPalette);
                            graphics.setColor(0x12C600);
                            new TextRenderer().drawText(graphics, (this.y + ((1 + this.lineHeight) * i) + this.headerHeight) + 0, this.items[i]);
                        }
                    }
                }

        }
    }

    public final void draw(Graphics graphics, boolean fullRedraw) {
        graphics.setClip(0, 0, Display2.width, Display2.height);
        switch (phase) {
            case 1, 2, 3, 4:
                drawBackground(graphics);
                // During animation the box is drawn at slideX and slideY with width boxWidth and
                // height boxHeight.
                drawBorderedBox(graphics, slideX, slideY, boxWidth, boxHeight);
                break;
            case 5:
                // Nothing is drawn directly in phase 5; a full redraw is requested through
                // Display2.paintLayerToBuffer instead.
                if (fullRedraw) {
                    Display2.paintLayerToBuffer(this);
                }
        }
    }

    public final void paintBackground(Graphics graphics) {
        // An exception while painting is printed and not passed on to the caller.
        try {
            paintState(graphics);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * update uses ticker on every tick, so this belongs after update has returned.
     */
    public final void release() {
        this.ticker = null;
        this.items = null;
    }

    public final void update() {
        // active is off while the layout is reset and on only while the loop runs.
        super.active = false;
        this.ticker = new Stopwatch();
        initLayout();
        try {
            super.active = true;

            // Each tick restarts the stopwatch, counts frameCounter from 0 to 99 and round again,
            // steps the animation and waits on the stopwatch with 70 ms. This repeats until phase
            // 4 sets finished.
            do {
                this.ticker.start();
                this.frameCounter++;
                if (this.frameCounter >= 100) {
                    this.frameCounter = 0;
                }
                stepAnimation();
                Screen.clearCurrent();

                this.ticker.elapsedMillis();
                this.ticker.waitFor(70L);
            } while (!finished);
            super.active = false;
        } catch (Exception e) {
            throw e;
        }
    }
}
