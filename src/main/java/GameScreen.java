/*
 * Runs a cursor-driven menu screen. update lays out fixed panels around the display centre, then
 * loops, applying one queued key action per pass, until the shared static mode reaches 1 or 2.
 * onKeyPressed only records an action code. processInput consumes it to move cursors, toggle
 * settings on Gameplay, or switch mode between the main menu, weapon, inventory, level, options
 * and quit views. draw and drawPanels read the same mode, cursors and Gameplay fields to paint the
 * panels, with animTick-driven pulsing highlights. Leaving through the quit confirmation sets
 * Gameplay.gameState to 6 along with an exit delay.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {

   private Gameplay gameplay;
   private SpriteSheet spriteSheet;
   /**
    * One-shot request set by initLayout: the next draw paints the whole display black once, then
    * clears this flag.
    */
   private boolean needsClear;
   /**
    * Static, so it is shared with all other code. 0 while laying out, 3 main menu, 4 weapon
    * details, 5 inventory list, 6 level name, 7 options, 8 quit confirmation. Values 1 and 2 end
    * update's loop, and 1 also sets Gameplay's exit fields.
    */
   public static byte mode;
   /**
    * Panel rectangles in screen pixels, sized and placed by initLayout. drawPanels reassigns infoX
    * and several of the Y values before drawing, so the positions set there are the ones that end
    * up on screen.
    */
   private int boxX;
   private int boxY;
   private int boxWidth;
   private int boxHeight;
   private int infoX;
   private int infoY;
   private int infoWidth;
   private int infoHeight;
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   private int statX;
   private int statY;
   private int statWidth;
   private int statHeight;
   private int tableX;
   private int tableY;
   private int tableWidth;
   private int tableHeight;
   private int rowX;
   private int rowY;
   private int rowWidth;
   private int listHeight;
   private int bottomX;
   private int bottomY;
   private int bottomWidth;
   private int bottomHeight;
   private int detailX;
   private int detailY;
   private int detailWidth;
   private int detailHeight;
   /**
    * Font height plus one pixel. Every row stride in the panels is built from it, plus either
    * rowGap or a fixed 3.
    */
   private int lineHeight;
   /**
    * Action code queued by onKeyPressed: 1 select, 2 previous weapon, 3 next weapon, 4 move back,
    * 5 move forward, 0 none. processInput clears it after each pass.
    */
   private int pendingAction;
   /**
    * Cursors for the main menu (0 to 5), inventory list (0 to inventoryCounts.length - 1), options
    * (0 to 3) and quit confirmation (0 to 1). Each is drawn as highlighted row cursor + 1, because
    * row 0 of every panel holds its title.
    */
   private int menuCursor;
   private int listCursor;
   private int optionCursor;
   private int quitCursor;
   /**
    * Base RGB for drawHighlight's fill. It is darkened by at most 25 per channel, so it stays
    * within 0 to 255 without clamping.
    */
   private int highlightRed;
   private int highlightGreen;
   private int highlightBlue;
   /**
    * Base RGB for drawPulseBorder. It is darkened by up to 100 per channel, and blue can go below
    * zero, which is why that method clamps.
    */
   private int baseRed;
   private int baseGreen;
   private int baseBlue;
   /**
    * Scratch value overwritten by each highlight or border call before it is read; it carries
    * nothing between calls.
    */
   private int pulseOffset;
   /**
    * Counts update loop passes and stays within 0 to 100. Both pulse animations derive their
    * colour from it.
    */
   private int animTick;
   /**
    * Flipped by the star and pound keys; only the weapon damage row in drawPanels reads it.
    */
   private boolean toggleFlag = false;
   /**
    * Extra pixels added to each row stride in the stat, table, list and detail panels. Their box
    * heights add rowGap once per row so the outlines enclose the gapped rows.
    */
   public int rowGap = 5;
   /**
    * Set by input handling so the next draw repaints the background and the boxes that are drawn
    * only on a full redraw; draw clears it afterwards.
    */
   private boolean needsRedraw;

   /**
    * Only stores the references. All layout and font work waits for update, so every size and
    * position is zero until then.
    */
   public GameScreen(SpriteSheet spriteSheet, Gameplay gameplay) {
      this.spriteSheet = spriteSheet;
      this.gameplay = gameplay;
   }

   /**
    * Derives every panel size from the small font's height and from sprite frame 0, then centres
    * the combined box on Display2's centre. Example: font height 10, charWidth('A') 6, frame 0 of
    * 60 by 100. That gives lineHeight 11, statHeight 32, listHeight 87, detailHeight 76, so
    * boxHeight is 32 + 87 + 76 + 4 = 199. panelWidth is 64 and statWidth 90, so boxWidth is 155.
    */
   private void initLayout() {
      this.needsClear = true;
      this.highlightRed = 219;
      this.highlightGreen = 92;
      this.highlightBlue = 255;
      this.baseRed = 250;
      this.baseGreen = 243;
      this.baseBlue = 59;
      this.animTick = 0;
      this.needsRedraw = true;
      TextRenderer.loadFont("fontSmall");
      TextRenderer.prepareFont("fontSmall");
      TextRenderer.selectFont("fontSmall");
      TextRenderer.setColors(new int[]{0, -16773888, 0, 0});
      TextRenderer.applyFont();
      this.lineHeight = TextRenderer.getFontHeight() + 1;
      this.tableHeight = this.lineHeight * 4 - 1;
      this.listHeight = this.lineHeight * 8 - 1;
      this.detailHeight = this.lineHeight * 7 - 1;
      this.panelWidth = this.spriteSheet.getFrameWidth(0) + 4;
      this.statHeight = this.lineHeight * 3 - 1;
      this.panelHeight = this.spriteSheet.getFrameHeight(0) - 4;
      this.infoHeight = this.lineHeight;
      this.infoWidth = this.panelWidth - 1;
      this.tableWidth = this.panelWidth - 1;
      this.statWidth = TextRenderer.charWidth('A') * 15;
      this.rowWidth = this.statWidth;
      this.detailWidth = this.statWidth;
      this.bottomWidth = this.panelWidth - 1;
      this.bottomHeight = this.lineHeight * 7 - 1;
      this.boxWidth = this.panelWidth + this.statWidth + 1;
      this.boxHeight = this.statHeight + this.listHeight + this.detailHeight + 4;
      // With centerY 160 and boxHeight 199, boxY = 160 - 99 - 1 = 60. The box sits one pixel up
      // and left of exact centre.
      this.boxY = Display2.centerY - this.boxHeight / 2 - 1;
      this.boxX = Display2.centerX - this.boxWidth / 2 - 1;
      this.panelX = this.boxX;
      this.panelY = this.boxY;
      // The left column holds the sprite, info, table and bottom panels; the stat, list and detail
      // panels sit two pixels to its right.
      this.infoX = this.panelX;
      this.infoY = this.panelY + this.panelHeight + 1;
      this.statX = this.panelX + this.panelWidth + 2;
      this.statY = this.panelY;
      this.tableX = this.panelX;
      this.tableY = this.infoY + this.infoHeight + 2;
      this.rowX = this.panelX + this.panelWidth + 2;
      this.rowY = this.statY + this.statHeight + 2;
      this.detailX = this.panelX + this.panelWidth + 2;
      this.detailY = this.rowY + this.listHeight + 2;
      this.bottomX = this.panelX;
      this.bottomY = this.detailY;
   }

   /**
    * Layout runs while mode is 0. Then the main menu (mode 3) starts, and the loop keeps applying
    * input until mode becomes 1 or 2.
    */
   public final void update() {
      mode = 0;
      this.initLayout();
      mode = 3;
      this.active = true;

      do {
         Util.markTime();
         // Applies at most one queued action per pass. Keys pressed between passes overwrite
         // pendingAction, so only the last one counts.
         this.processInput();
         Screen.clearCurrent();
         Util.elapsedTime();
         Util.sleepRemaining(75);
         // animTick only feeds the pulse colours; the reset after 100 keeps it in a small range.
         ++this.animTick;
         if(this.animTick > 100) {
            this.animTick = 0;
         }
      } while(mode != 1 && mode != 2);

      // Mode 2, reached from menu row 0, returns with no Gameplay changes. Only the confirmed quit
      // sets these exit fields.
      if(mode == 1) {
         Gameplay.gameState = 6;
         this.gameplay.exitMode = 1;
         this.gameplay.exitDelay = 48;
      }

      // Selects and applies fontSmall again before returning, the same sequence initLayout uses
      // but without setting its colours.
      TextRenderer.loadFont("fontSmall");
      TextRenderer.prepareFont("fontSmall");
      TextRenderer.selectFont("fontSmall");
      TextRenderer.applyFont();
   }

   /**
    * Interprets pendingAction against the current mode. Select, move back and move forward always
    * set needsRedraw; previous and next weapon set it only when they act. The action is cleared at
    * the end whether or not the current mode used it.
    */
   private void processInput() {
      switch(this.pendingAction) {
      case 1:
         this.needsRedraw = true;
         if(mode == 3) {
            // Menu rows 0 to 5 map to modes 2, 4, 5, 6, 7 and 8; for example, cursor 2 opens the
            // inventory list (mode 5). The cursor is then reset so the menu starts at its top row
            // on return.
            switch(this.menuCursor) {
            case 0:
               mode = 2;
               break;
            case 1:
               mode = 4;
               break;
            case 2:
               mode = 5;
               break;
            case 3:
               mode = 6;
               break;
            case 4:
               mode = 7;
               break;
            case 5:
               // Opens the quit confirmation with its first row selected, so a single select there
               // goes back to the menu.
               this.quitCursor = 0;
               mode = 8;
            }

            this.menuCursor = 0;
         } else if(mode == 7) {
            // Cursor 0 toggles vibration, 1 music, 2 hints, and 3 goes back. This order matches
            // the rows drawn in drawPanels.
            if(this.optionCursor == 1) {
               Util.setMusicEnabled(!Util.isMusicEnabled());
               if(Util.isMusicEnabled()) {
                  // Turning music on starts Gameplay's track with the looping flag. Turning it off
                  // does not call playMidi here.
                  Util.playMidi(this.gameplay.musicName, true);
               }
            } else if(this.optionCursor == 0) {
               Util.setVibrationEnabled(!Util.isVibrationEnabled());
            } else if(this.optionCursor == 2) {
               this.gameplay.hintsOn = !this.gameplay.hintsOn;
            } else if(this.optionCursor == 3) {
               mode = 3;
            }
         } else if(mode == 8) {
            // Only the second quit row (quitCursor 1) gives mode 1, which ends the loop and
            // requests the exit. Any other choice returns to the menu with the cursor reset.
            if(this.quitCursor == 1) {
               mode = 1;
            } else {
               mode = 3;
               this.quitCursor = 0;
            }
         } else {
            // Select in the weapon, inventory or level views, or in any other mode, returns to the
            // main menu.
            mode = 3;
         }
         break;
      case 2:
         // Left and right only act in the weapon view. The selectedWeapon bound checks keep the
         // neighbour search starting inside unlockedWeapons.
         if(mode == 4 && this.gameplay.selectedWeapon > 0) {
            this.needsRedraw = true;
            this.gameplay.selectedWeapon = this.previousUnlocked();
         }
         break;
      case 3:
         if(mode == 4 && this.gameplay.selectedWeapon < this.gameplay.unlockedWeapons.length) {
            this.needsRedraw = true;
            this.gameplay.selectedWeapon = this.nextUnlocked();
         }
         break;
      case 4:
         // Wraps the cursor of the current view backwards. In the weapon view it steps to the
         // previous unlocked weapon; in the quit view it selects the first row.
         this.needsRedraw = true;
         if(mode == 3) {
            if(this.menuCursor > 0) {
               --this.menuCursor;
            } else {
               this.menuCursor = 5;
            }
         } else if(mode == 5) {
            if(this.listCursor > 0) {
               --this.listCursor;
            } else {
               // Wraps to the last inventory slot; with seven slots, cursor 0 becomes 6.
               this.listCursor = this.gameplay.inventoryCounts.length - 1;
            }
         } else if(mode == 4) {
            // Unlike action 2 there is no selectedWeapon > 0 check here. previousUnlocked already
            // returns the same slot when no unlocked slot lies below.
            if(this.gameplay.selectedWeapon < this.gameplay.unlockedWeapons.length) {
               this.gameplay.selectedWeapon = this.previousUnlocked();
            }
         } else if(mode == 7) {
            if(this.optionCursor > 0) {
               --this.optionCursor;
            } else {
               this.optionCursor = 3;
            }
         } else if(mode == 8) {
            this.quitCursor = 0;
         }
         break;
      case 5:
         // Mirror of action 4: wraps cursors forward, steps to the next unlocked weapon, or
         // selects the second quit row.
         this.needsRedraw = true;
         if(mode == 3) {
            if(this.menuCursor < 5) {
               ++this.menuCursor;
            } else {
               this.menuCursor = 0;
            }
         } else if(mode == 5) {
            if(this.listCursor < this.gameplay.inventoryCounts.length - 1) {
               ++this.listCursor;
            } else {
               this.listCursor = 0;
            }
         } else if(mode == 4) {
            if(this.gameplay.selectedWeapon < this.gameplay.unlockedWeapons.length) {
               this.gameplay.selectedWeapon = this.nextUnlocked();
            }
         } else if(mode == 7) {
            if(this.optionCursor < 3) {
               ++this.optionCursor;
            } else {
               this.optionCursor = 0;
            }
         } else if(mode == 8) {
            this.quitCursor = 1;
         }
      }

      // Clearing the action here makes each key press act once, even though update calls this
      // method on every pass.
      this.pendingAction = 0;
   }

   /**
    * Paints one frame. First a one-time black clear after layout; then, when the caller asks for a
    * full redraw or input set needsRedraw, a black background with the coloured frame around the
    * box; then all panels.
    */
   public final void draw(Graphics g, boolean fullRedraw) {
      g.setClip(0, 0, Display2.width, Display2.height);
      if(this.needsClear) {
         this.needsClear = false;
         g.setColor(0);
         g.fillRect(0, 0, Display2.width, Display2.height);
      }

      if(fullRedraw || this.needsRedraw) {
         g.setColor(0);
         g.fillRect(0, 0, Display2.width, Display2.height);
         g.setColor(2983168);
         g.fillRect(this.boxX - 2, this.boxY - 2, this.boxWidth + 6, this.boxHeight + 4);
      }

      // Any exception from drawPanels is printed and swallowed, so the frame may be only partly
      // drawn. needsRedraw is still cleared.
      try {
         this.drawPanels(g, fullRedraw || this.needsRedraw);
      } catch (Exception e) {
         e.printStackTrace();
      }
      this.needsRedraw = false;
   }

   /**
    * Fills a row in a colour that dims and brightens with animTick, using offset = abs(animTick %
    * 10 - 5) * 5, which runs from 0 to 25. At animTick 3 the offset is 10, giving 209, 82, 245.
    */
   private void drawHighlight(Graphics g, int x, int y, int width, int height) {
      this.pulseOffset = Math.abs(this.animTick % 10 - 5) * 5;
      g.setColor(this.highlightRed - this.pulseOffset, this.highlightGreen - this.pulseOffset, this.highlightBlue - this.pulseOffset);
      g.fillRect(x, y, width, height);
   }

   /**
    * Outlines a panel with a slower, deeper pulse, using offset = abs(animTick % 20 - 10) * 10,
    * which runs from 0 to 100. At animTick 0 the offset is 100, so 250, 243, 59 becomes 150, 143
    * and -41; the checks below raise the blue to 0.
    */
   private void drawPulseBorder(Graphics g, int x, int y, int width, int height) {
      this.pulseOffset = Math.abs(this.animTick % 20 - 10) * 10;
      int red = this.baseRed - this.pulseOffset;
      int green = this.baseGreen - this.pulseOffset;
      int blue = this.baseBlue - this.pulseOffset;
      // MIDP's Graphics.setColor(int, int, int) throws IllegalArgumentException for components
      // outside 0 to 255. Only the lower bound can be crossed, since the offset is subtracted.
      if(red < 0) {
         red = 0;
      }

      if(green < 0) {
         green = 0;
      }

      if(blue < 0) {
         blue = 0;
      }

      g.setColor(red, green, blue);
      g.drawRect(x, y, width, height);
   }

   /**
    * The sprite panel is drawn on every call. The info, stat and table boxes are drawn only on a
    * full redraw. The inventory, menu and detail panels are drawn whenever the mode shows them, so
    * their pulsing highlights animate every frame.
    */
   private void drawPanels(Graphics g, boolean fullRedraw) {
      TextRenderer.selectFont("fontSmall");
      g.setColor(0);
      // Clears the panel and clips to it so sprite frame 0 cannot spill outside. The full-display
      // clip is restored right after.
      g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight - 15);
      g.setClip(this.panelX, this.panelY, this.panelWidth - 1, this.panelHeight - 16);
      this.spriteSheet.drawFrame(g, 0, this.panelX + 1, this.panelY, 20, 0);
      g.setClip(0, 0, Display2.width, Display2.height);
      if(fullRedraw) {
         // Moves the info box to the right column at the panel's top, replacing the position
         // initLayout gave it.
         this.infoX = this.panelX + this.panelWidth + 2;
         this.infoY = this.panelY;
         g.setColor(16777215);
         g.fillRect(this.infoX, this.infoY, this.infoWidth + 20, this.infoHeight + 1);
         g.setColor(0);
         // The total shown is money plus the four bonus fields and scoreTotal.
         int total = this.gameplay.money + this.gameplay.stealBonus + this.gameplay.killBonus + this.gameplay.scoreBonus + this.gameplay.missionBonus + this.gameplay.scoreTotal;
         new TextRenderer().drawString(g, this.infoX, this.infoY + 1, TextRenderer.getText(56) + ":" + total);
         g.setColor(0);
         g.drawRect(this.infoX, this.infoY, this.infoWidth + 20, this.infoHeight + 1);
      }

      if(fullRedraw) {
         // Overrides the layout value for statY. The outline below grows by 3 * rowGap to enclose
         // the gapped rows.
         this.statY = this.panelY + this.panelHeight + 1 - 15;
         // Six weapon costs in two columns of three: indices 0 to 2 on the left, and 3 to 5
         // starting halfWidth pixels in.
         int halfWidth = this.statWidth / 2;
         g.setColor(16777215);
         g.fillRect(this.statX, this.statY, this.statWidth, this.statHeight);
         this.drawStripes(g, 3, this.statX, this.statY, this.statWidth);
         g.setColor(0);
         new TextRenderer().drawString(g, this.statX + 1, this.statY + 1, "" + TextRenderer.getText(50) + " " + this.gameplay.weaponCosts[0]);
         new TextRenderer().drawString(g, this.statX + 1, this.statY + this.lineHeight + this.rowGap, "" + TextRenderer.getText(51) + " " + this.gameplay.weaponCosts[1]);
         new TextRenderer().drawString(g, this.statX + 1, this.statY + this.lineHeight * 2 + this.rowGap * 2, "" + TextRenderer.getText(52) + " " + this.gameplay.weaponCosts[2]);
         new TextRenderer().drawString(g, this.statX + 1 + halfWidth, this.statY + 1, "" + TextRenderer.getText(53) + " " + this.gameplay.weaponCosts[3]);
         new TextRenderer().drawString(g, this.statX + 1 + halfWidth, this.statY + this.lineHeight + this.rowGap, "" + TextRenderer.getText(54) + " " + this.gameplay.weaponCosts[4]);
         new TextRenderer().drawString(g, this.statX + 1 + halfWidth, this.statY + this.lineHeight * 2 + this.rowGap * 2, "" + TextRenderer.getText(55) + " " + this.gameplay.weaponCosts[5]);
         g.setColor(0);
         g.drawLine(this.statX + halfWidth, this.statY, this.statX + halfWidth, this.statY + this.statHeight + this.rowGap * 3);
         g.drawRect(this.statX, this.statY, this.statWidth, this.statHeight + this.rowGap * 3);
      }

      if(fullRedraw) {
         this.tableY = this.panelY + this.panelHeight - 14;
         this.drawStripes(g, 4, this.tableX, this.tableY, this.tableWidth);
         g.setColor(0);
         new TextRenderer().drawString(g, this.tableX + 3, this.tableY + 1, "" + TextRenderer.getText(57) + ":");
         new TextRenderer().drawString(g, this.tableX + 3, this.tableY + this.lineHeight + this.rowGap, "" + TextRenderer.getText(58) + ":");
         new TextRenderer().drawString(g, this.tableX + 3, this.tableY + this.lineHeight * 2 + this.rowGap * 2, "" + TextRenderer.getText(59) + ":");
         new TextRenderer().drawString(g, this.tableX + 3, this.tableY + this.lineHeight * 3 + this.rowGap * 3, "" + TextRenderer.getText(60) + ":");
         // Counts inventory slots with a positive count; each filled slot takes 7 off
         // weaponCosts[6]. With weaponCosts[6] at 50 and three filled slots, the first row shows
         // 29.
         int filledSlots = 0;

         for(int slot = 0; slot < this.gameplay.inventoryCounts.length; ++slot) {
            if(this.gameplay.inventoryCounts[slot] > 0) {
               ++filledSlots;
            }
         }

         g.setColor(0);
         // Values are drawn 44 pixels left of the table's right edge, because tableX - 3 +
         // tableWidth - 41 equals tableX + tableWidth - 44.
         new TextRenderer().drawString(g, this.tableX - 3 + this.tableWidth - 41, this.tableY + 1, "" + (this.gameplay.weaponCosts[6] - filledSlots * 7));
         new TextRenderer().drawString(g, this.tableX - 3 + this.tableWidth - 41, this.tableY + this.lineHeight + this.rowGap, "" + this.gameplay.player.level);
         new TextRenderer().drawString(g, this.tableX - 3 + this.tableWidth - 41, this.tableY + this.lineHeight * 2 + this.rowGap * 2, "" + this.gameplay.player.experience);
         new TextRenderer().drawString(g, this.tableX - 3 + this.tableWidth - 41, this.tableY + this.lineHeight * 3 + this.rowGap * 3, "" + this.gameplay.player.sprite.health + "/" + this.gameplay.player.maxHealth);
         g.setColor(0);
         g.drawRect(this.tableX, this.tableY, this.tableWidth, this.tableHeight + this.rowGap * 4);
      }

      // A title row, then one row per slot with stride lineHeight + rowGap, and the highlight on
      // row listCursor + 1. The loop below reads seven entries, so inventoryCounts must hold at
      // least seven.
      if(mode == 5) {
         this.rowY = this.panelY;
         g.setColor(8708692);
         g.fillRect(this.rowX, this.rowY, this.rowWidth, this.lineHeight + this.rowGap);
         this.drawStripes(g, 7, this.rowX, this.rowY + this.lineHeight + this.rowGap, this.rowWidth);
         if(mode == 5) {
            this.drawHighlight(g, this.rowX, this.rowY + (this.lineHeight + this.rowGap) * (this.listCursor + 1), this.rowWidth, this.lineHeight + this.rowGap);
         }

         g.setColor(0);
         new TextRenderer().drawTextId(g, this.rowX + this.rowWidth / 2 - 50, this.rowY + 1, 17, 61);

         for(int slot = 0; slot < 7; ++slot) {
            byte count = this.gameplay.inventoryCounts[slot];
            g.setColor(0);
            // Shows the slot name (text 62 + slot) followed by the count; empty slots show two
            // dashes.
            new TextRenderer().drawString(g, this.rowX + this.rowWidth / 2 - 50, this.rowY + (this.lineHeight + this.rowGap) * (slot + 1), count > 0?TextRenderer.getText(62 + slot) + " " + count:"--");
         }

         g.setColor(0);
         g.drawLine(this.rowX, this.rowY + this.lineHeight + this.rowGap, this.rowX + this.rowWidth, this.rowY + this.lineHeight + this.rowGap);
         if(mode == 5) {
            this.drawPulseBorder(g, this.rowX, this.rowY, this.rowWidth, this.listHeight + this.rowGap * 8);
         } else {
            g.drawRect(this.rowX, this.rowY, this.rowWidth, this.listHeight + this.rowGap * 8);
         }
      }

      // This bottom panel hosts the main menu, options and quit views. Its rows use a fixed
      // 3-pixel gap, so highlights here use lineHeight + 3 as the stride, not rowGap.
      if(fullRedraw || mode == 7 || mode == 8 || mode == 3) {
         this.bottomY = this.panelY + this.statHeight + this.listHeight - 17;
         g.setColor(0);
         g.drawRect(this.bottomX, this.bottomY, this.bottomWidth, this.bottomHeight + 21);
         g.setColor(3907578);
         g.fillRect(this.bottomX, this.bottomY, this.bottomWidth, this.lineHeight + 3);
         g.setColor(11983869);
         g.fillRect(this.bottomX, this.bottomY + this.lineHeight + 3, this.bottomWidth, this.bottomHeight - this.lineHeight + 18);
         if(mode == 7) {
            // Option rows 1 to 4 line up with optionCursor 0 to 3: vibration, music, hints, back.
            // Each flag shows text 97 when it is on and 98 when it is off.
            this.drawHighlight(g, this.bottomX, this.bottomY + (this.lineHeight + 3) * (this.optionCursor + 1), this.bottomWidth, this.lineHeight + 3);
            g.setColor(0);
            // The title reuses text 84, the label on menu row 5, which is the row (menuCursor 4)
            // that opens this view.
            new TextRenderer().drawTextId(g, this.bottomX + this.bottomWidth / 2 - 25, this.bottomY + 1, 17, 84);
            // option labels are cut to six characters
            new TextRenderer().drawString(g, this.bottomX + 3, this.bottomY + this.lineHeight + 3, TextRenderer.getText(93).length() > 6?TextRenderer.getText(93).substring(0, 6):TextRenderer.getText(93));
            new TextRenderer().drawTextId(g, this.bottomX + 3 + 40, this.bottomY + this.lineHeight + 3, 24, Util.isVibrationEnabled()?97:98);
            new TextRenderer().drawString(g, this.bottomX + 3, this.bottomY + this.lineHeight * 2 + 6, TextRenderer.getText(94).length() > 6?TextRenderer.getText(94).substring(0, 6):TextRenderer.getText(94));
            new TextRenderer().drawTextId(g, this.bottomX + 3 + 40, this.bottomY + this.lineHeight * 2 + 6, 24, Util.isMusicEnabled()?97:98);
            new TextRenderer().drawString(g, this.bottomX + 3, this.bottomY + this.lineHeight * 3 + 9, TextRenderer.getText(117).length() > 6?TextRenderer.getText(117).substring(0, 6):TextRenderer.getText(117));
            new TextRenderer().drawTextId(g, this.bottomX + 3 + 40, this.bottomY + this.lineHeight * 3 + 9, 24, this.gameplay.hintsOn?97:98);
            new TextRenderer().drawString(g, this.bottomX + 3, this.bottomY + this.lineHeight * 4 + 12, TextRenderer.getText(95).length() > 6?TextRenderer.getText(95).substring(0, 6):TextRenderer.getText(95));
            g.setColor(0);
            g.drawLine(this.bottomX, this.bottomY + this.lineHeight + 3, this.bottomX + this.bottomWidth, this.bottomY + this.lineHeight + 3);
            this.drawPulseBorder(g, this.bottomX, this.bottomY, this.bottomWidth, this.bottomHeight + 21);
         } else if(mode == 8) {
            // Row 1 shows text 98 (quitCursor 0, back to the menu); row 2 shows text 97
            // (quitCursor 1, confirm).
            this.drawHighlight(g, this.bottomX, this.bottomY + (this.lineHeight + 3) * (this.quitCursor + 1), this.bottomWidth, this.lineHeight + 3);
            g.setColor(0);
            new TextRenderer().drawTextId(g, this.bottomX + this.bottomWidth / 2, this.bottomY + 1, 17, 96);
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight + 3, 20, 98);
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight * 2 + 6, 20, 97);
            g.setColor(0);
            g.drawLine(this.bottomX, this.bottomY + this.lineHeight + 3, this.bottomX + this.bottomWidth, this.bottomY + this.lineHeight + 3);
            this.drawPulseBorder(g, this.bottomX, this.bottomY, this.bottomWidth, this.bottomHeight + 21);
         } else {
            // Any other mode repaints the main menu. Only mode 3 gets the highlight and the
            // pulsing border; other modes get a plain outline.
            if(mode == 3) {
               this.drawHighlight(g, this.bottomX, this.bottomY + (this.lineHeight + 3) * (this.menuCursor + 1), this.bottomWidth, this.lineHeight + 3);
            }

            g.setColor(0);
            new TextRenderer().drawTextId(g, this.bottomX + this.bottomWidth / 2 - 25, this.bottomY + 1, 17, 79);
            // Menu text 80 + r sits on row r + 1, so menuCursor c highlights text 80 + c, which is
            // the entry processInput maps to a mode.
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight + 1 + 3, 20, 80);
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight * 2 + 1 + 6, 20, 81);
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight * 3 + 1 + 9, 20, 82);
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight * 4 + 1 + 12, 20, 83);
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight * 5 + 1 + 15, 20, 84);
            new TextRenderer().drawTextId(g, this.bottomX + 3, this.bottomY + this.lineHeight * 6 + 1 + 18, 20, 85);
            g.setColor(0);
            g.drawLine(this.bottomX, this.bottomY + this.lineHeight + 3, this.bottomX + this.bottomWidth, this.bottomY + this.lineHeight + 3);
            if(mode == 3) {
               this.drawPulseBorder(g, this.bottomX, this.bottomY, this.bottomWidth, this.bottomHeight + 21);
            } else {
               g.drawRect(this.bottomX, this.bottomY, this.bottomWidth, this.bottomHeight + 21);
            }
         }
      }

      if(fullRedraw || mode == 6 || mode == 5 || mode == 4) {
         // Recomputes detailY, then picks one of three layouts. Weapon stats are shown in mode 4
         // and on full redraws in other modes, the selected item's description in mode 5, and the
         // level name in mode 6.
         this.detailY = this.panelY + this.statHeight + this.listHeight + 4 - this.rowGap * 7;
         if(mode != 6 && mode != 5) {
            g.setColor(8708692);
            g.fillRect(this.detailX, this.detailY, this.detailWidth, this.lineHeight + this.rowGap);
            this.drawStripes(g, 6, this.detailX, this.detailY + this.lineHeight + this.rowGap, this.detailWidth);
            // Stat rows split into a 3/5 label column and a value column. With detailWidth 90,
            // labelWidth is 50 and valueWidth 32, so values start at detailX + 50 + 16 - 15 =
            // detailX + 51.
            int labelWidth = this.detailWidth * 3 / 5 - 4;
            int valueWidth = this.detailWidth - this.detailWidth * 3 / 5 - 4;
            g.setColor(14376191);
            if(mode == 4) {
               this.drawHighlight(g, this.detailX, this.detailY + this.lineHeight + this.rowGap, this.detailWidth, this.lineHeight + this.rowGap);
            }

            g.setColor(0);
            new TextRenderer().drawTextId(g, this.detailX + this.detailWidth / 2 - 57, this.detailY + 1, 17, 86);
            new TextRenderer().drawString(g, this.detailX + this.detailWidth / 2 - 57, this.detailY + this.lineHeight + 1 + this.rowGap, Gameplay.weaponNames[this.gameplay.selectedWeapon]);
            new TextRenderer().drawTextId(g, this.detailX + 3, this.detailY + this.lineHeight * 2 + 1 + this.rowGap * 2, 20, 87);
            String damageText;
            if(this.toggleFlag) {
               // The damage row shows weaponStats columns 0 and 1 joined by a dash.
               damageText = "" + Gameplay.weaponStats[this.gameplay.selectedWeapon][0] + "-" + Gameplay.weaponStats[this.gameplay.selectedWeapon][1];
               g.setColor(0);
               new TextRenderer().drawString(g, this.detailX + labelWidth + valueWidth / 2 - 15, this.detailY + this.lineHeight * 2 + 1 + this.rowGap * 2, damageText);
            } else {
               damageText = "" + Gameplay.weaponStats[this.gameplay.selectedWeapon][0] + "-" + Gameplay.weaponStats[this.gameplay.selectedWeapon][1];
               g.setColor(0);
               new TextRenderer().drawString(g, this.detailX + labelWidth + valueWidth / 2 - 15, this.detailY + this.lineHeight * 2 + 1 + this.rowGap * 2, damageText);
            }

            g.setColor(0);
            // The rows labelled by texts 88 to 91 show weaponStats columns 2 (with a percent
            // sign), 4, 3 and 5, in that order.
            new TextRenderer().drawTextId(g, this.detailX + 3, this.detailY + this.lineHeight * 3 + this.rowGap * 3, 20, 88);
            new TextRenderer().drawString(g, this.detailX + labelWidth + valueWidth / 2 - 15, this.detailY + this.lineHeight * 3 + this.rowGap * 3, "" + Gameplay.weaponStats[this.gameplay.selectedWeapon][2] + "%");
            new TextRenderer().drawTextId(g, this.detailX + 3, this.detailY + this.lineHeight * 4 + this.rowGap * 4, 20, 89);
            new TextRenderer().drawString(g, this.detailX + labelWidth + valueWidth / 2 - 15, this.detailY + this.lineHeight * 4 + this.rowGap * 4, "" + Gameplay.weaponStats[this.gameplay.selectedWeapon][4]);
            new TextRenderer().drawTextId(g, this.detailX + 3, this.detailY + this.lineHeight * 5 + this.rowGap * 5, 20, 90);
            new TextRenderer().drawString(g, this.detailX + labelWidth + valueWidth / 2 - 15, this.detailY + this.lineHeight * 5 + this.rowGap * 5, "" + Gameplay.weaponStats[this.gameplay.selectedWeapon][3]);
            new TextRenderer().drawTextId(g, this.detailX + 3, this.detailY + this.lineHeight * 6 + this.rowGap * 6, 20, 91);
            new TextRenderer().drawString(g, this.detailX + labelWidth + valueWidth / 2 - 15, this.detailY + this.lineHeight * 6 + this.rowGap * 6, "" + Gameplay.weaponStats[this.gameplay.selectedWeapon][5]);
            g.setColor(0);
            g.drawLine(this.detailX, this.detailY + this.lineHeight + this.rowGap, this.detailX + this.detailWidth, this.detailY + this.lineHeight + this.rowGap);
            g.drawLine(this.detailX, this.detailY + this.lineHeight * 2 + this.rowGap * 2, this.detailX + this.detailWidth, this.detailY + this.lineHeight * 2 + this.rowGap * 2);
            g.drawLine(this.detailX + labelWidth, this.detailY + this.lineHeight * 2 + this.rowGap * 2, this.detailX + labelWidth, this.detailY + this.lineHeight * 7 - 1 + this.rowGap * 7);
            if(mode == 4) {
               // Selector strip just above the panel, one cell per weapon. With detailWidth 90 and
               // six weapons: cellWidth 14, barWidth 14 * 6 + 6 + 1 = 91, and barX = detailX + 45
               // - 45. Each cell is coloured as selected, unlocked or locked.
               int cellWidth = this.detailWidth / this.gameplay.unlockedWeapons.length - 1;
               int barWidth = cellWidth * this.gameplay.unlockedWeapons.length + this.gameplay.unlockedWeapons.length + 1;
               int barX = this.detailX + this.detailWidth / 2 - barWidth / 2;
               g.setColor(0);
               g.fillRect(barX - 1, this.detailY - 10, barWidth, 10);
               int slot = this.gameplay.unlockedWeapons.length;

               while(--slot >= 0) {
                  if(this.gameplay.selectedWeapon == slot) {
                     g.setColor(14376191);
                  } else if(this.gameplay.unlockedWeapons[slot]) {
                     g.setColor(7681159);
                  } else {
                     g.setColor(8028306);
                  }

                  g.fillRect(barX + slot * (cellWidth + 1), this.detailY - 9, cellWidth, 8);
                  this.drawPulseBorder(g, this.detailX, this.detailY, this.detailWidth, this.detailHeight + this.rowGap * 7);
               }
            } else {
               g.setColor(0);
               g.drawRect(this.detailX, this.detailY, this.detailWidth, this.detailHeight + this.rowGap * 7);
            }
         } else {
            g.setColor(13823939);
            // Modes 5 and 6 share this background fill, which starts 5 * rowGap below detailY.
            g.fillRect(this.detailX, this.detailY + this.rowGap * 5, this.detailWidth, this.detailHeight + this.rowGap * 2);
            if(mode == 5) {
               byte count = this.gameplay.inventoryCounts[this.listCursor];
               if(count > 0) {
                  g.setColor(0);
                  new TextRenderer().drawString(g, this.detailX + this.detailWidth / 2 - 50, this.detailY + 1 + this.rowGap * 5, TextRenderer.getText(62 + this.listCursor));
                  // Slots 0 to 2, 4 and 5 map directly to description texts 70 to 72, 75 and 76.
                  // Slots 3 and 6 choose between two texts depending on whether the count is
                  // exactly 1, so slot 3 with count 2 uses text 74.
                  int textId = 0;
                  switch(this.listCursor) {
                  case 0:
                     textId = 70;
                     break;
                  case 1:
                     textId = 71;
                     break;
                  case 2:
                     textId = 72;
                     break;
                  case 3:
                     if(count == 1) {
                        textId = 73;
                     } else {
                        textId = 74;
                     }
                     break;
                  case 4:
                     textId = 75;
                     break;
                  case 5:
                     textId = 76;
                     break;
                  case 6:
                     if(count == 1) {
                        textId = 77;
                     } else {
                        textId = 78;
                     }
                  }

                  g.setColor(0);
                  new TextRenderer().drawWrapped(g, this.detailX + this.detailWidth / 2 - 50 - 3, this.detailY + this.rowGap * 5 + 20, TextRenderer.wrapText(TextRenderer.getText(textId), this.detailWidth - 2));
               } else {
                  g.setColor(0);
                  // Shows text 92 in place of a name, and no description is drawn.
                  new TextRenderer().drawString(g, this.detailX + this.detailWidth / 2 - 50, this.detailY + 1 + this.rowGap * 5, TextRenderer.getText(92));
               }

               g.setColor(0);
               g.drawRect(this.detailX, this.detailY + this.rowGap * 5, this.detailWidth, this.detailHeight + this.rowGap * 2);
            } else if(mode == 6) {
               // The title uses text 83, menu row 4's label (menuCursor 3 opens this view). Then
               // levelName is wrapped to the panel width minus 2 pixels.
               g.setColor(13823939);
               g.fillRect(this.detailX, this.detailY, this.detailWidth, this.detailHeight + this.rowGap * 7);
               g.setColor(0);
               new TextRenderer().drawString(g, this.detailX + this.detailWidth / 2 - 10, this.detailY + 1, TextRenderer.getText(83));
               new TextRenderer().drawWrappedCentered(g, this.detailX + this.detailWidth / 2 - 55, this.detailY + this.detailHeight / 2 - 30, TextRenderer.wrapText(this.gameplay.levelName, this.detailWidth - 2));
               this.drawPulseBorder(g, this.detailX, this.detailY, this.detailWidth, this.detailHeight + this.rowGap * 7);
            }
         }
      }

   }

   /**
    * Alternating row fills, each lineHeight + rowGap tall, starting at y. On low-end devices
    * nothing is drawn, so whatever background the caller painted shows through.
    */
   private void drawStripes(Graphics g, int rows, int x, int y, int width) {
      if(!Device.isLowEnd()) {
         for(int row = 0; row < rows; ++row) {
            g.setColor(row % 2 == 1?16777215:13823939);
            g.fillRect(x, y + (this.lineHeight + this.rowGap) * row, width, this.lineHeight + this.rowGap);
         }
      }

   }

   /**
    * Finds the next unlocked slot after selectedWeapon. If none exists, it returns selectedWeapon unchanged,
    * so the selection never leaves the array or lands on a locked slot.
    */
   private byte nextUnlocked() {
      // With unlocked slots {true, false, true, false} and selection 0, the walk skips slot 1 and
      // returns 2. From 2 it runs past the end and returns 2 unchanged.
      int slot = this.gameplay.selectedWeapon;

      do {
         ++slot;
         if(slot >= this.gameplay.unlockedWeapons.length) {
            return this.gameplay.selectedWeapon;
         }
      } while(!this.gameplay.unlockedWeapons[slot]);

      return (byte)slot;
   }

   /**
    * Mirror of nextUnlocked: walks down to the nearest unlocked slot below selectedWeapon, or
    * returns selectedWeapon if there is none. With {true, false, true} and selection 2 it returns
    * 0; from 0 it returns 0.
    */
   private byte previousUnlocked() {
      int slot = this.gameplay.selectedWeapon;

      do {
         --slot;
         if(slot < 0) {
            return this.gameplay.selectedWeapon;
         }
      } while(!this.gameplay.unlockedWeapons[slot]);

      return (byte)slot;
   }

   /**
    * Records one action for processInput instead of acting at once. 48 and 50 to 56 are the MIDP
    * KEY_NUM0 and KEY_NUM2 to KEY_NUM8 codes; 35 and 42 are the pound and star keys. Star and
    * pound act immediately, flipping toggleFlag and requesting a redraw. Codes with no case leave
    * pendingAction as it was.
    */
   public final void onKeyPressed(int keyCode, int action) {
      switch(keyCode) {
      case -7:
      case -6:
      case -5:
      case 48:
      case 53:
         this.pendingAction = 1;
         break;
      case 1:
      case 50:
         this.pendingAction = 4;
         break;
      case 2:
      case 52:
         this.pendingAction = 2;
         break;
      case 5:
      case 54:
         this.pendingAction = 3;
         break;
      case 6:
      case 56:
         this.pendingAction = 5;
         break;
      case 35:
      case 42:
         this.needsRedraw = true;
         this.toggleFlag = !this.toggleFlag;
         break;
      default:
      }
   }

   /**
    * Releases are ignored; each press acts once through pendingAction.
    */
   public final void onKeyReleased(int keyCode, int action) {
   }
}
