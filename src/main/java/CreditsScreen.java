/*
 * Shows a modal scrolling text panel for the title menu, holding help lines, credits, an exit
 * confirmation or wrapped body text. update() runs a blocking loop that calls step() and
 * Screen.clearCurrent() every 70 ms until state becomes 6. Over that time the panel slides in from
 * the right, grows out from its centre line, stays shown while keys scroll it, then shrinks back
 * and slides off to the left. draw() chooses what to paint from state and from
 * TitleScreen.menuChoice. The key handlers set the up and down flags that step() and draw() read,
 * and the scroll position lives in static fields that every instance shares.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen extends Screen {

    /**
     * width is the screen width less left on both sides, so the panel is centred horizontally;
     * initLayout() recomputes height.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Rectangle drawn during states 1 to 4; step() moves and resizes it every tick.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int flags;
    /**
     * Paces the update() loop; update() creates a new one on each call and release() drops it.
     */
    private Stopwatch frameTimer;
    // 1 slide in, 2 expand, 5 shown, 3 collapse, 4 slide out, 6 finished
    private int state;
    /**
     * Y at which the plain body text is drawn; initLayout() sets it to bodyTop.
     */
    private int textY;
    private String bodyFont;
    private String body;
    private String heading;
    private boolean upPressed;
    private boolean downPressed;
    private SpriteSheet background;
    private int[] colors;
    /**
     * Stays zero when no heading is given, so the body then starts 10 pixels below top.
     */
    private int headingHeight;
    private int bodyHeight;
    /**
     * Top of the scrollable body band; the arrow strips sit 11 pixels above it and 1 pixel below
     * its end.
     */
    private int bodyTop;

    /**
     * Help text drawn one entry per row when the menu choice is helpChoice; empty entries leave
     * blank rows.
     */
    public static String[] introLines = {
            "游戏简介：",
            "2022年，阿拉萨卡和",
            "米利特克两大世界超",
            "级集团的秘密冲突，",
            "有可能导致全面战争",
            "的爆发，在这个动荡",
            "的期间，间谍，雇佣",
            "兵以及各类商人都在",
            "为各自最大的买家服",
            "务来获取暴利。",
            "本次的任务就是彻底",
            "粉碎这个阴谋！！",
            "",
            "操作说明：",
            "动作：",
            "数字键4，6：行走",
            "重复按4，6：跑动",
            "8：蹲下 / 往下跳",
            "4，6：滚（蹲下时）",
            "2：跳起 / 往上爬",
            "1，3：往左/右跳动",
            "5：对敌人进行攻击",
            "0：收枪/拔枪/其他",
            "#：可以重复对话",
            "*：给枪填充子弹",
            "",
            "游戏规则：",
            "按照游戏中的提示，",
            "努力完成粉碎雅鲁",
            "塞克阴谋的任务吧！"
    };

    /**
     * Credit rows drawn when the menu choice is aboutChoice, one entry per row.
     */
    public static String[] creditLines = {
            "杀戮地带",
            "",
            "版本",
            "v1.0",
            "",
            "运营商：",
            "星河互娱",
            "",
            "网站：",
            "www.game-site",
            ".example",
            "",
            "客服电话：",
            "000-00000000",
            "",
            "客服信箱：",
            "service",
            "@game-site.example",
            "",
            "内容提供:",
            "远山工作室",
            "",
            "总制作",
            "Ash",
            "",
            "制作",
            "Ash",
            "Birch",
            "Cedar",
            "",
            "策划",
            "Dune",
            "Birch",
            "Elm",
            "Ash",
            "",
            "美术",
            "Ash",
            "Fern Hale",
            "Glen Marsh",
            "Heath",
            "",
            "主程序",
            "Ivo Stone",
            "",
            "程序",
            "Ivo Stone",
            "J.R",
            "Kestrel",
            "L.M",
            "",
            "市场",
            "Moss",
            "Nell",
            "Oak",
            "Pike",
            "",
            "测试",
            "Quinn Vale",
            "Reed",
            "Sage",
            "Tarn",
            "Umber",
            "Wren",
            "Xan",
            "Yarrow",
            "Zeno",
            "Brook",
            "Clay",
            "",
            "远山工作室版权所有."
    };

    /**
     * Space kept below the body band; it is used both in bodyHeight and in the list clip.
     */
    public static int buttonMargin = 30;
    /**
     * Index of the first visible row, shared by both lists; step() clamps it to 0..count-7, so the
     * last scroll still leaves seven rows in view.
     */
    public static int scrollIndex = 0;
    /**
     * Row i is drawn at y = textStartY + lineSpacing*(i - scrollIndex); for example scrollIndex 3
     * puts row 5 at 140 + 20*2 = 180.
     */
    public static int lineSpacing = 20;
    public static int textStartY = 140;
    public static int buttonWidth = 40;
    public static int buttonHeight = 20;
    public static int buttonBottomMargin = 25;
    /**
     * Taken from the array lengths when the class is initialised, so editing the arrays updates
     * the scroll limits.
     */
    public static int creditCount = creditLines.length;
    public static int introCount = introLines.length;
    /**
     * Scroll value for menu choices other than help and about; step() keeps it in 0..1.
     */
    public static int scrollOffset = 0;

    /**
     * TextRenderer keeps its font as shared state, so each setFont call must come before the wrap
     * or measure that depends on it.
     */
    public CreditsScreen(int leftEdge, int topEdge, int height, String bodyFont, String body, int[] colors, int extra, int flags, String headingText, SpriteSheet background) {
        this.background = background;
        this.left = leftEdge;
        this.top = topEdge;
        this.width = Display2.width - this.left * 2;
        this.height = height;
        this.bodyFont = bodyFont;
        TextRenderer.setFont(this.bodyFont);
        this.body = body;
        this.flags = flags;
        this.body = TextRenderer.wrapText(this.body, this.width - 4);
        TextRenderer.measureText("M");
        this.heading = headingText;
        this.colors = colors;
        if (this.heading != null) {
            TextRenderer.setFont("fontBig");
            // The heading uses the full width, while the body is wrapped 4 pixels narrower.
            this.heading = TextRenderer.wrapText(this.heading, this.width);
            this.headingHeight = TextRenderer.getLineHeight() + 2;
        }
    }

    public final void release() {
        // Safe to call between runs, because update() builds a fresh timer before using it.
        this.frameTimer = null;
    }

    /**
     * Must run before the animation starts; it resets the panel to a 1-pixel line just past the
     * right screen edge.
     */
    private void initLayout() {
        TextRenderer.setFont(this.bodyFont);
        TextRenderer.setColors(this.colors);
        TextRenderer.reset();
        this.bodyTop = this.top + this.headingHeight + 10;
        TextRenderer.wrapText(this.body, this.width);
        int bodyMaxHeight = Display2.height - 95;
        // Example: with a screen height of 320 and headingHeight 22, this gives 225 - 22 - 20 - 30
        // = 153, and height becomes 153 + 22 + 20 = 195.
        this.bodyHeight = bodyMaxHeight - this.headingHeight - 20 - buttonMargin;
        this.height = this.bodyHeight + this.headingHeight + 20;
        this.textY = this.bodyTop;
        this.panelX = Display2.width;
        // + binds tighter than &, so the centre line (top + height/2) is rounded down to an even
        // number, which keeps the growth in step 2 symmetric.
        this.panelY = this.top + this.height / 2 & ~1;
        this.panelWidth = this.width;
        this.panelHeight = 1;
        this.state = 1;
    }

    /**
     * Blocks the caller until the panel has fully left the screen; only step case 4 sets state 6.
     */
    public final void update() {
        super.active = false;
        this.frameTimer = new Stopwatch();
        this.initLayout();
        try {
            this.state = 1;
            super.active = true;
            do {
                this.frameTimer.start();
                this.step();
                Screen.clearCurrent();
                // Pads each tick to 70 ms from start(), which sets the speed of both the animation
                // and the key-held scrolling.
                this.frameTimer.waitFor(70L);
            } while (this.state != 6);
            TextRenderer.load(this.bodyFont);
            TextRenderer.unload(this.bodyFont);
            super.active = false;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Advances one tick of the state machine.
     */
    private void step() {
        switch (this.state) {
            case 1:
                if (this.panelX > this.left) {
                    // Halves the gap to left on each tick; for example 240 → 125 → 67 → 38 → 24 →
                    // 17 → 13 → 11 → 10 with left 10. Integer division makes it land exactly on
                    // left.
                    this.panelX = (this.panelX + this.left) / 2;
                    break;
                } else {
                    this.state = 2;
                    break;
                }
            case 2:
                if (this.panelY > this.top) {
                    // The panel rises by half the gap to top and grows by twice that, so it stays
                    // centred; for example top 20 and panelY 116 gives delta 48, panelY 68 and
                    // panelHeight grows by 96.
                    int delta = this.panelY - (this.panelY + this.top) / 2;
                    this.panelY -= delta;
                    this.panelY &= ~1;
                    this.panelHeight += delta * 2;
                    break;
                } else {
                    this.state = 5;
                    // Repaints once on entering state 5; the full content is drawn only in that
                    // state.
                    Display2.paintLayerToBuffer(this);
                    break;
                }
            case 3:
                int centerY = this.top + this.height / 2;
                // The loop stops once panelY is within 3 of the centre; the gap is then at least
                // 4, so stepY is at least 2 and every tick moves it.
                if (this.panelY < centerY - 3) {
                    int stepY = (centerY - this.panelY) / 2 & ~1;
                    this.panelY += stepY;
                    this.panelHeight /= 2;
                    break;
                } else {
                    this.state = 4;
                    // Snaps the panel back to the exact centre line, as in initLayout(), so the
                    // slide-out starts from a 1-pixel line.
                    this.panelY = this.top + this.height / 2 & ~1;
                    this.panelHeight = 1;
                    Display2.paintLayerToBuffer(this);
                    break;
                }
            case 4:
                if (this.panelX > -this.panelWidth - this.left) {
                    // Roughly halves the distance to a point fully off the left edge. With width
                    // 220 and left 10, starting from 10 it goes -115, -178, -209, -225, -232, and
                    // the next tick sets state 6.
                    this.panelX = -this.panelWidth - this.left + (this.panelX + this.panelWidth) / 2;
                    break;
                } else {
                    this.state = 6;
                    break;
                }
            case 5:
                // Down is checked first, so when both keys are held the list moves down.
                if (this.downPressed) {
                    if (TitleScreen.menuChoice == TitleScreen.helpChoice) {
                        if (scrollIndex < introCount - 7) {
                            scrollIndex++;
                        } else {
                            scrollIndex = introCount - 7;
                        }
                    } else if (TitleScreen.menuChoice == TitleScreen.aboutChoice) {
                        if (scrollIndex < creditCount - 7) {
                            scrollIndex++;
                        } else {
                            scrollIndex = creditCount - 7;
                        }
                    } else if (scrollOffset < 1) {
                        scrollOffset++;
                    } else {
                        scrollOffset = 1;
                    }
                } else if (this.upPressed) {
                    if (TitleScreen.menuChoice == TitleScreen.helpChoice) {
                        if (scrollIndex > 0) {
                            scrollIndex--;
                        } else {
                            scrollIndex = 0;
                        }
                    } else if (TitleScreen.menuChoice == TitleScreen.aboutChoice) {
                        if (scrollIndex > 0) {
                            scrollIndex--;
                        } else {
                            scrollIndex = 0;
                        }
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        scrollOffset = 0;
                    }
                }
                break;
        }
    }

    /**
     * States 1 to 4 draw only the moving hatched box; state 6 draws nothing.
     */
    public final void draw(Graphics graphics, boolean force) {
        switch (this.state) {
            case 1:
            case 2:
            case 3:
            case 4:
                this.drawBackground(graphics);
                drawHatchedBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                break;
            case 5:
                this.drawBackground(graphics);
                // This height equals the height computed in initLayout(), so the full panel
                // matches the last expanded box.
                drawHatchedBox(graphics, this.left, this.top, this.width, this.bodyHeight + 20 + this.headingHeight);
                // The heading and its two underline rules are hidden for the exit confirmation.
                if (this.heading != null && TitleScreen.menuChoice != TitleScreen.exitChoice) {
                    TextRenderer.setFont("fontBig");
                    TextRenderer.setColors(this.colors);
                    graphics.setColor(65280);
                    new TextRenderer().drawText(graphics, this.top + 4, this.heading);
                    graphics.setColor(9829770);
                    graphics.drawLine(this.left - 1, this.top + this.headingHeight - 3, this.left + this.width, this.top + this.headingHeight - 3);
                    graphics.setColor(1295872);
                    graphics.drawLine(this.left - 2, this.top + this.headingHeight - 2, this.left + this.width + 2, this.top + this.headingHeight - 2);
                }
                TextRenderer.setFont(this.bodyFont);
                if ((this.flags & 1) == 1) {
                    graphics.setColor(65280);
                    if (TitleScreen.menuChoice == TitleScreen.aboutChoice || TitleScreen.menuChoice == TitleScreen.helpChoice) {
                        drawScrollList(graphics);
                    } else if (TitleScreen.menuChoice == TitleScreen.exitChoice) {
                        drawExitConfirm(graphics);
                    } else {
                        new TextRenderer().drawText(graphics, this.textY, this.body);
                    }
                } else {
                    graphics.setColor(65280);
                    if (TitleScreen.menuChoice == TitleScreen.aboutChoice || TitleScreen.menuChoice == TitleScreen.helpChoice) {
                        drawScrollList(graphics);
                    } else if (TitleScreen.menuChoice == TitleScreen.exitChoice) {
                        drawExitConfirm(graphics);
                    } else {
                        new TextRenderer().drawText(graphics, this.textY, this.body);
                    }
                }
                // The arrow strips are shown on every panel except the exit prompt. Each arrow
                // turns brighter while its key is held.
                if (TitleScreen.menuChoice != TitleScreen.exitChoice) {
                    graphics.setClip(0, 0, Display2.width, Display2.height);
                    graphics.setColor(34816);
                    graphics.fillRect(this.left, this.bodyTop - 10 - 1, this.width, 10);
                    graphics.setColor(34816);
                    graphics.fillRect(this.left, this.bodyTop + this.bodyHeight + 1, this.width, 10);
                    int upArrowColor;
                    if (this.upPressed) {
                        upArrowColor = 65280;
                    } else {
                        upArrowColor = 21760;
                    }
                    graphics.setColor(upArrowColor);
                    for (int step = 0; step < 10; step++) {
                        // Each row widens by one pixel on each side moving down, which draws a
                        // triangle pointing up.
                        graphics.drawLine(this.left + this.width / 2 - step, this.bodyTop - 10 - 1 + step, this.left + this.width / 2 + step, this.bodyTop - 10 - 1 + step);
                    }
                    int downArrowColor;
                    if (this.downPressed) {
                        downArrowColor = 65280;
                    } else {
                        downArrowColor = 21760;
                    }
                    graphics.setColor(downArrowColor);
                    for (int step = 0; step < 10; step++) {
                        // Rows are drawn upward from the bottom tip, which draws a triangle
                        // pointing down.
                        graphics.drawLine(this.left + this.width / 2 - step, this.bodyTop + this.bodyHeight + 10 - step, this.left + this.width / 2 + step, this.bodyTop + this.bodyHeight + 10 - step);
                    }
                }
        }
    }

    /**
     * Rows above scrollIndex are skipped, and rows below the band are cut off by the clip.
     */
    private void drawScrollList(Graphics graphics) {
        if (TitleScreen.menuChoice == TitleScreen.aboutChoice) {
            for (int line = scrollIndex; line < creditCount; line++) {
                // The clip band is measured up from the bottom of the screen, bodyHeight tall, so
                // rows scrolled past its edges are hidden.
                graphics.setClip(0, Display2.height - buttonMargin - 10 - this.bodyHeight, Display2.width, this.bodyHeight);
                // Anchor 17 is HCENTER|TOP, so each row is centred on the screen.
                graphics.drawString(creditLines[line], Display2.width >> 1, textStartY + lineSpacing * line - scrollIndex * lineSpacing, 17);
            }
        } else if (TitleScreen.menuChoice == TitleScreen.helpChoice) {
            for (int line = scrollIndex; line < introCount; line++) {
                graphics.setClip(0, Display2.height - buttonMargin - 10 - this.bodyHeight, Display2.width, this.bodyHeight);
                graphics.drawString(introLines[line], Display2.width >> 1, textStartY + lineSpacing * line - scrollIndex * lineSpacing, 17);
            }
        }
        // The clip is reset first, because the list clip would otherwise hide the back button in
        // the bottom-right corner.
        graphics.setClip(0, 0, Display2.width, Display2.height);
        graphics.setColor(21760);
        graphics.fillRect(Display2.width - buttonWidth, Display2.height - buttonBottomMargin, buttonWidth - 3, buttonHeight);
        graphics.setColor(65280);
        graphics.drawRect(Display2.width - buttonWidth, Display2.height - buttonBottomMargin, buttonWidth - 3, buttonHeight);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.drawString("返回", Display2.width - buttonWidth + 1, Display2.height - buttonBottomMargin + 2, 20);
    }

    /**
     * Draws the prompt with its two choices near the lower left and lower right; onKeyPressed
     * handles the matching keys.
     */
    private static void drawExitConfirm(Graphics graphics) {
        Font.getDefaultFont();
        graphics.setClip(0, 0, Display2.width, Display2.height);
        graphics.setColor(65280);
        graphics.drawString("确定退出？", Display2.width >> 1, 120, 17);
        graphics.setColor(65280);
        graphics.drawString("是", 10, Display2.height - 55, 20);
        graphics.setColor(65280);
        graphics.drawString("否", Display2.width - 37, Display2.height - 55, 20);
    }

    private void drawBackground(Graphics graphics) {
        // The screen is cleared and the title image drawn only when a background sheet was given
        // to the constructor.
        if (this.background != null) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, Display2.width, Display2.height);
            graphics.setClip(0, 0, Display2.width, Display2.height);
            graphics.drawImage(TitleScreen.titleImage, 0, 0, 20);
        }
    }

    /**
     * Fills the box with 45° lines every 2 pixels, then adds two outlines 1 and 2 pixels outside
     * it.
     */
    private static void drawHatchedBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x12601D);
        graphics.setClip(x, y, w + 1, h + 1);
        // Starting h pixels to the left lets the diagonals cover the lower-left corner of the box;
        // the clip trims everything outside it.
        for (int xPos = x - h; xPos < x + w; xPos += 2) {
            graphics.drawLine(xPos, y + h, xPos + h, y);
        }
        graphics.setClip(0, 0, Display2.width, Display2.height);
        graphics.setColor(0x95FD8A);
        graphics.drawRect(x - 1, y - 1, w + 2, h + 2);
        graphics.setColor(0x13C600);
        graphics.drawRect(x - 2, y - 2, w + 4, h + 4);
    }

    /**
     * action codes 1 and 2 act as up and down. They latch until onKeyReleased clears them, so
     * step() scrolls one line per 70 ms tick while held.
     */
    public final void onKeyPressed(int key, int action) {
        if (action == 2) {
            this.downPressed = true;
        }
        if (action == 1) {
            this.upPressed = true;
        }
        // Key -7 always starts the collapse, even during slide-in; for the exit prompt this works
        // as cancel.
        if (key == -7) {
            this.state = 3;
        }
        // On the exit prompt these keys reset the save data and end the app. Help and about ignore
        // them, so only -7 closes those panels.
        if (key == -6 || key == 53 || action == 9 || action == 9 || key == -5) {
            if (TitleScreen.menuChoice == TitleScreen.exitChoice) {
                SaveFile.reset();
                AppLink.instance.destroyApp(true);
            } else if (TitleScreen.menuChoice != TitleScreen.helpChoice && TitleScreen.menuChoice != TitleScreen.aboutChoice) {
                this.state = 3;
            }
        }
    }

    /**
     * Clearing the latches stops the per-tick scrolling and dims the arrows on the next draw.
     */
    public final void onKeyReleased(int key, int action) {
        if (action == 2) {
            this.downPressed = false;
        }
        if (action == 1) {
            this.upPressed = false;
        }
    }
}
