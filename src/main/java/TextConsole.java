/*
 * Keeps a character-cell text screen with a cursor and draws it in paint. A cell holding a
 * negative value is a changed character waiting to be drawn: writers store -ch, and paint draws it
 * and stores it back as positive, so a normal frame redraws only changed cells. putChar writes at
 * the cursor, wraps lines and scrolls at the bottom. run is a loop for its own thread that calls
 * Screen.clearCurrent every 25 ms while host.active, until stop is called. The public methods are
 * synchronized, so painting and writing do not interleave.
 */
import javax.microedition.lcdui.Graphics;

public final class TextConsole implements Runnable
{
   /**
    * Row-major, with index cursorY*columns + cursorX; the sign marks a pending redraw.
    */
   private short[]   cells;
   private int       columns;
   private int       rows;
   private int       cellCount;
   private int       charWidth;
   private int       lineHeight;
   private boolean   cursorOn;
   public int        cursorX;
   public int        cursorY;
   private int       blinkTimer;
   private boolean   redrawNeeded;
   private boolean   stopped;
   private final Terminal host;

   public TextConsole(Terminal host) {
      this.host = host;
      TextRenderer.setGroup("console");
      // Metrics come from the "console" group, which paint also uses, and the group is then
      // switched back to "subtitles". For example, width 176 with 6 px characters gives (176-10)/6
      // = 27 columns.
      this.charWidth = TextRenderer.charWidth();
      this.lineHeight = TextRenderer.fontHeight() + 2;
      TextRenderer.setGroup("subtitles");
      this.columns = (Display2.width - 10) / this.charWidth;
      this.rows = (Display2.height - 15 - TextRenderer.ascent()) / this.lineHeight;
      this.cells = new short[this.cellCount = this.columns * this.rows];
      this.clear();
      this.showCursor();
   }

   public final void run() {
      this.stopped = false;

      while(!this.stopped) {
         if (this.host.active) {
            Screen.clearCurrent();
         }

         Util.sleep(25L);
      }

   }

   public final synchronized void stop() {
      this.stopped = true;
   }

   public final synchronized void paint(Graphics graphics, boolean redrawAll) {
      // Once stop has been called, nothing is drawn.
      if (!this.stopped) {
         if (this.redrawNeeded || redrawAll) {
            this.redrawNeeded = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.width, Display2.height);
         }

         TextRenderer.setGroup("console");
         int x = 5;
         int y = 5;
         int rowWidth = this.columns * this.charWidth;

         for(int index = 0; index < this.cellCount; ++index) {
            int ch;
            // A pending cell has its background erased before the glyph is drawn, and it is then
            // flipped positive so later frames skip it.
            if (this.cells[index] < 0) {
               graphics.setClip(0, 0, Display2.width, Display2.height);
               graphics.setColor(0);
               graphics.fillRect(x, y + 1, this.charWidth, this.lineHeight + 2);
               this.cells[index] = (short)(ch = (short)(-this.cells[index]));
               TextRenderer.drawChar(graphics, x, y, 0, (char)ch);
            } else if (redrawAll) {
               graphics.setClip(0, 0, Display2.width, Display2.height);
               graphics.setColor(0);
               graphics.fillRect(x, y + 3, this.charWidth, this.lineHeight + 2);
               ch = Math.abs(this.cells[index]);
               TextRenderer.drawChar(graphics, x, y, 0, (char)ch);
            }

            // x starts at a 5 px margin and wraps to the next line after columns characters.
            if ((x += this.charWidth) >= rowWidth + 5) {
               x = 5;
               y += this.lineHeight;
            }
         }

         if (this.cursorOn) {
            // blinkTimer drops on each paint. Starting from 5, the cursor is drawn for four paints
            // (4 down to 1) and hidden for seven (0 down to -6), then reset. Drawing it also
            // blacks out the cell to its right.
            if (--this.blinkTimer > 0) {
               graphics.setColor(0);
               graphics.fillRect((this.cursorX + 1) * this.charWidth + 5, this.cursorY * this.lineHeight + 5 + 5, this.charWidth - 1, this.lineHeight - 2);
               graphics.setColor(65280);
               graphics.fillRect(this.cursorX * this.charWidth + 5, this.cursorY * this.lineHeight + 5 + 5, this.charWidth - 1, this.lineHeight - 2);
            } else if (this.blinkTimer < -5) {
               this.blinkTimer = 5;
            }
         }

         TextRenderer.setGroup("subtitles");
         new TextRenderer().drawText(graphics, 5, Display2.height - 5 - 25, TextRenderer.lookup(131));
         new TextRenderer().drawText(graphics, Display2.width - 5 - 35, Display2.height - 5 - 25, TextRenderer.lookup(132));
      }
   }

   public final synchronized void showCursor() {
      this.cursorOn = true;
   }

   public final synchronized void hideCursor() {
      this.cursorOn = false;
   }

   public final synchronized void setCursor(int column, int row) {
      // Clamps both coordinates into the grid; for example, column -3 becomes 0 and column 99
      // becomes columns-1.
      this.cursorX = column < this.columns ? (column < 0 ? 0 : column) : this.columns - 1;
      this.cursorY = row < this.rows ? (row < 0 ? 0 : row) : this.rows - 1;
   }

   public final synchronized int putChar(char ch) {
      if (ch >= ' ' && ch != '~' || ch == '?') {
         // Printable characters other than '~' are stored negated, so the next paint draws them.
         this.cells[this.cursorY * this.columns + this.cursorX++] = (short)(-ch);
      }

      // A newline, '~' or running past the last column moves to column 0 of the next row. On the
      // last row, the screen scrolls instead, the cursor stays on that row, and 1 is returned.
      if (this.cursorX >= this.columns || ch == '\n' || ch == '~') {
         this.cursorX = 0;
         if (this.cursorY + 1 == this.rows) {
            this.scrollUp();
            return 1;
         }

         ++this.cursorY;
      }

      return 0;
   }

   public final synchronized int putString(String text) {
      // Returns the number of times the screen scrolled while writing the text.
      int scrolled = 0;
      char[] chars = text.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         scrolled += this.putChar(chars[index]);
      }

      return scrolled;
   }

   public final synchronized void clear() {
      // Cells are set to positive spaces, so they are not drawn one by one; redrawNeeded makes the
      // next paint black out the whole screen instead.
      this.redrawNeeded = true;
      int index = this.cellCount;

      while(--index >= 0) {
         this.cells[index] = 32;
      }

      this.setCursor(0, 0);
   }

   private synchronized void scrollUp() {
      int limit = this.cellCount - this.columns;

      short cell;
      for(int index = 0; index < limit; ++index) {
         cell = this.cells[index + this.columns];
         // Every moved cell is stored negative so the whole screen is redrawn, and the freed
         // bottom row becomes pending spaces.
         this.cells[index] = cell < 0 ? cell : (short)(-cell);
      }

      for(int index = this.cellCount - this.columns; index < this.cellCount; ++index) {
         this.cells[index] = -32;
      }

   }
}
