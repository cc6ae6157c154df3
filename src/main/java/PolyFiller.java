/*
 * Fills and outlines polygons and cubic Bezier chains on a Graphics, using static scratch buffers
 * that every instance shares. The first constructor sizes a crossing table by the larger display
 * dimension and the curve point buffers; releaseBuffers drops them and the next constructor
 * allocates them again. drawPolygon clips the bounding box to the display, then fills either row
 * by row (fillSpans) or column by column (fillColumns): crossings of each scan line with every
 * edge are collected, sorted, and filled between pairs. drawCurve flattens the control points into
 * xs and ys through subdivideBezier and hands the result to drawPolygon for filling and outlining.
 */
import javax.microedition.lcdui.Graphics;

public final class PolyFiller {
   /**
    * Crossings a single scan line can hold; an edge that would add more stops its walk in the
    * catch inside fillSpans or fillColumns.
    */
   private static int maxCrossings = 20;
   private static int maxSegmentsPerCurve = 15;
   /**
    * maxCurves and maxSegmentsPerCurve are both 15, so xs and ys hold 226 points: 15 per curve segment for
    * 15 segments, plus the closing point.
    */
   private static int maxCurves = maxSegmentsPerCurve;
   private static boolean initialized = false;
   private static int[][] spans;
   private static int[] spanCounts;
   private static int[] xs;
   private static int[] ys;
   private static int pointCount;
   /**
    * Each fill covers this many rows or columns and the scan steps by the same amount, so a value
    * above 1 samples every nth line and draws it thicker.
    */
   public static int lineThickness = 1;
   /**
    * Points emitted per Bezier segment, capped at maxSegmentsPerCurve.
    */
   public static int segmentsPerCurve = 5;
   private Graphics graphics;

   /**
    * One table sized by the larger display dimension serves both row and column scans; Display2
    * must already hold the screen size.
    */
   public PolyFiller(Graphics graphics) {
      if(!initialized) {
         spans = new int[Math.max(Display2.width, Display2.height)][maxCrossings];
         spanCounts = new int[Math.max(Display2.width, Display2.height)];
         xs = new int[maxCurves * maxSegmentsPerCurve + 1];
         ys = new int[maxCurves * maxSegmentsPerCurve + 1];
         initialized = true;
      }

      this.graphics = graphics;
   }

   /**
    * An instance built earlier cannot draw after this until some new PolyFiller is constructed.
    */
   public static void releaseBuffers() {
      spans = null;
      spanCounts = null;
      xs = null;
      ys = null;
      initialized = false;
   }

   /**
    * px and py must be non-null and equally long, and filling needs at least three points; a
    * colour of -1 skips that pass.
    */
   public final void drawPolygon(short[] px, short[] py, boolean closed, int fillColor, int lineColor) {
      if(px != null && py != null && px.length == py.length) {
         if(fillColor != -1) {
            if(px.length < 3) {
               throw new IllegalArgumentException();
            }

            int length = px.length;
            short minX;
            int maxX = minX = px[0];
            int k = length;

            while(--k > 0) {
               short v;
               if((v = px[k]) < minX) {
                  minX = v;
               } else if(v > maxX) {
                  maxX = v;
               }
            }

            short minY;
            int maxY = minY = py[0];
            int m = length;

            while(--m > 0) {
               short v;
               if((v = py[m]) < minY) {
                  minY = v;
               } else if(v > maxY) {
                  maxY = v;
               }
            }

            // Filling happens only when the box reaches into the display; the maximum sides are
            // clamped to the display, and the minimum sides are clamped to 0 in the scan methods.
            if(maxX > 0 && minX < Display2.width && maxY > 0 && minY < Display2.height) {
               if(maxX > Display2.width) {
                  maxX = Display2.width;
               }

               if(maxY > Display2.height) {
                  maxY = Display2.height;
               }

               this.graphics.setColor(fillColor);
               // Scan along the shorter dimension
               if(maxX - minX > maxY - minY) {
                  this.fillSpans(px, py, minY, maxY);
               } else {
                  this.fillColumns(px, py, minX, maxX);
               }
            }
         }

         if(lineColor != -1) {
            this.graphics.setColor(lineColor);
            int length = px.length;
            // Each pass draws the edge from point length back to the point before it; closed
            // includes point 0, whose edge wraps to the last point. Four closed points give edges
            // 3-2, 2-1, 1-0 and 0-3; open ones skip 0-3.
            int start = closed?0:1;

            while(--length >= start) {
               int prev;
               this.graphics.drawLine(px[length], py[length], px[prev = (length > 0?length:px.length) - 1], py[prev]);
            }
         }

      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Input follows subdivideBezier's rules; the points are copied into short arrays because
    * drawPolygon takes shorts and xs and ys are shared.
    */
   public final void drawCurve(short[] px, short[] py, boolean closed, int fillColor, int lineColor) {
      subdivideBezier(px, py);
      short[] curvedX = new short[pointCount];
      short[] curvedY = new short[pointCount];
      int k = pointCount;

      while(--k >= 0) {
         curvedX[k] = (short)xs[k];
         curvedY[k] = (short)ys[k];
      }

      this.drawPolygon(curvedX, curvedY, closed, fillColor, lineColor);
   }

   // Flattens a chain of cubic Bezier segments into xs/ys using 16.16 fixed-point weights.
   private static void subdivideBezier(short[] px, short[] py) {
      // Needs 3n + 1 control points with n at least 1; consecutive segments share an end point.
      if(px != null && py != null && px.length == py.length && px.length >= 4 && (px.length - 1) % 3 == 0) {
         pointCount = 0;
         // Steps per segment are capped at maxSegmentsPerCurve so the output fits in xs and ys.
         int steps = segmentsPerCurve < maxSegmentsPerCurve?segmentsPerCurve:maxSegmentsPerCurve;
         int length = px.length;
         int idx = 0;

         // Each pass reads four points but advances idx by three, leaving it on the end point that
         // starts the next segment.
         while(idx < length - 1) {
            short x0 = px[idx];
            short y0 = py[idx++];
            short x1 = px[idx];
            short y1 = py[idx++];
            short x2 = px[idx];
            short y2 = py[idx++];
            short x3 = px[idx];
            short y3 = py[idx];
            // t is 16.16, so 65536 is 1; with 5 steps, stepSize 13107 places points near t 0.2,
            // 0.4, 0.6 and 0.8. The end point at t 1 comes from the next segment's start or from
            // the block after the loop.
            int stepSize = 65536 / steps;
            int t = 0;
            xs[pointCount] = x0;
            ys[pointCount++] = y0;

            for(int k = 1; k < steps; ++k) {
               int inv;
               // Cubic Bernstein weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3; a product of three
               // 16.16 values has 48 fractional bits, so shifting by 32 returns to 16.16.
               int w0 = (int)((long)(inv = 65536 - (t += stepSize)) * inv * inv >> 32);
               int w1 = (int)((long)t * inv * inv * 3L >> 32);
               int w2 = (int)((long)t * t * inv * 3L >> 32);
               int w3 = (int)((long)t * t * t >> 32);
               // The weights sum to about 65536, so this is a weighted average rounded to the
               // nearest pixel by the same shift, add and shift as elsewhere.
               xs[pointCount] = (w0 * x0 + w1 * x1 + w2 * x2 + w3 * x3 >> 15) + 1 >> 1;
               ys[pointCount++] = (w0 * y0 + w1 * y1 + w2 * y2 + w3 * y3 >> 15) + 1 >> 1;
            }
         }

         // Adds the final end point only when it differs from the first point.
         if(px[0] != px[length - 1] || py[0] != py[length - 1]) {
            xs[pointCount] = px[length - 1];
            ys[pointCount++] = py[length - 1];
         }

      } else {
         throw new IllegalArgumentException();
      }
   }

   // Collects edge crossings per row, then fills horizontal spans between pairs.
   private final void fillSpans(short[] px, short[] py, int yMin, int yMax) {
      // yMax comes in already clamped to the display height; only rows in range have their
      // counters reset.
      if(yMin < 0) {
         yMin = 0;
      }

      for(int yy = yMin; yy < yMax; ++yy) {
         spanCounts[yy] = 0;
      }

      int length = px.length;

      int prev;
      int lo;
      int hi;
      int xCur;
      while(--length >= 0) {
         // Edge from point length to the one before it, with point 0 wrapping to the last point.
         prev = (length > 0?length:px.length) - 1;
         short ya = py[length];
         short yb = py[prev];
         int xa = px[length];
         int xb = px[prev];
         // Edges with both ends at or above row 0 are skipped; an edge crossing row 0 has its
         // upper end moved onto it. With ya -10, yb 10, xa 0 and xb 20, xa becomes 10.
         if(ya > 0 || yb > 0) {
            if(ya < 0) {
               xa += -ya * (xb - xa) / (yb - ya);
               ya = 0;
            } else if(yb < 0) {
               xb += -yb * (xa - xb) / (ya - yb);
               yb = 0;
            }

            // Horizontal edges add no crossing. Each edge covers rows from its lower y up to but
            // not including its higher y, so a vertex between a rising and a falling edge is
            // counted once, and a peak or valley vertex twice or not at all, keeping each row's
            // count even.
            if(ya != yb) {
               int step;
               if(ya < yb) {
                  lo = ya;
                  hi = yb > spans.length?spans.length:yb;
                  // x is carried in 16.16 and advanced by a fixed step per row; hi is capped at
                  // the table size.
                  xCur = xa << 16;
                  step = ((xb << 16) - xCur) / (yb - ya);
               } else {
                  lo = yb;
                  hi = ya > spans.length?spans.length:ya;
                  xCur = xb << 16;
                  step = ((xa << 16) - xCur) / (ya - yb);
               }

               try {
                  while(lo < hi) {
                     int[] row = spans[lo];
                     // Stores the crossing rounded to the nearest pixel and moves to the next row.
                     row[spanCounts[lo++]++] = (xCur >> 15) + 1 >> 1;
                     xCur += step;
                  }
               } catch (Exception ignored) {
               }
            }
         }
      }

      // Scans rows from yMin to yMax in steps of lineThickness.
      int y = yMin;

      while(true) {
         int row = y;
         if(y >= yMax) {
            return;
         }

         int count;
         // Two crossings make one span, filled whichever order they were found in.
         if((count = spanCounts[row]) == 2) {
            prev = spans[row][0];
            lo = spans[row][1];
            Graphics g;
            int fx;
            int fy;
            int fEnd;
            int fStart;
            if(prev < lo) {
               g = this.graphics;
               fx = prev;
               fy = row;
               fEnd = lo;
               fStart = prev;
            } else {
               g = this.graphics;
               fx = lo;
               fy = row;
               fEnd = prev;
               fStart = lo;
            }

            g.fillRect(fx, fy, fEnd - fStart, lineThickness);
         } else if(count == 4) {
            int[] quad = spans[row];
            int x1 = quad[0];
            int x2 = quad[1];
            int x3 = quad[2];
            int x4 = quad[3];
            int swap;
            if(x2 < x1) {
               swap = x1;
               x1 = x2;
               x2 = swap;
            }

            if(x3 < x1) {
               swap = x1;
               x1 = x3;
               x3 = swap;
            }

            if(x4 < x1) {
               swap = x1;
               x1 = x4;
               x4 = swap;
            }

            if(x3 < x2) {
               swap = x2;
               x2 = x3;
               x3 = swap;
            }

            if(x4 < x2) {
               swap = x2;
               x2 = x4;
               x4 = swap;
            }

            if(x4 < x3) {
               swap = x3;
               x3 = x4;
               x4 = swap;
            }

            this.graphics.fillRect(x1, row, x2 - x1, lineThickness);
            this.graphics.fillRect(x3, row, x4 - x3, lineThickness);
         } else {
            // Any other count is selection-sorted in place and filled pair by pair; a count of 0
            // fills nothing.
            int[] xsRow = spans[row];

            int p;
            for(p = 0; p < count - 1; ++p) {
               int min = xsRow[p];
               int minIdx = p;

               for(int m = p + 1; m < count; ++m) {
                  if(xsRow[m] < min) {
                     min = xsRow[m];
                     minIdx = m;
                  }
               }

               if(minIdx > p) {
                  xsRow[minIdx] = xsRow[p];
                  xsRow[p] = min;
               }
            }

            for(p = 0; p < count; this.graphics.fillRect(prev, row, lo - prev, lineThickness)) {
               prev = xsRow[p++];
               lo = xsRow[p++];
            }
         }

         y = row + lineThickness;
      }
   }

   // Column-wise counterpart of fillSpans, filling vertical spans.
   private final void fillColumns(short[] px, short[] py, int xMin, int xMax) {
      // Same steps as fillSpans with x and y swapped: edges are clipped at column 0, y crossings
      // are collected per column, and vertical strips lineThickness wide are filled.
      if(xMin < 0) {
         xMin = 0;
      }

      for(int c = xMin; c < xMax; ++c) {
         spanCounts[c] = 0;
      }

      int length = py.length;

      int prev;
      int lo;
      int hi;
      int yCur;
      while(--length >= 0) {
         prev = (length > 0?length:px.length) - 1;
         short xa = px[length];
         short xb = px[prev];
         int ya = py[length];
         int yb = py[prev];
         if(xa > 0 || xb > 0) {
            if(xa < 0) {
               ya += -xa * (yb - ya) / (xb - xa);
               xa = 0;
            } else if(xb < 0) {
               yb += -xb * (ya - yb) / (xa - xb);
               xb = 0;
            }

            // Vertical edges add no crossing, and each edge covers columns half-open as in
            // fillSpans, so each column's count stays even.
            if(xa != xb) {
               int step;
               if(xa < xb) {
                  lo = xa;
                  hi = xb > spans.length?spans.length:xb;
                  yCur = ya << 16;
                  step = ((yb << 16) - yCur) / (xb - xa);
               } else {
                  lo = xb;
                  hi = xa > spans.length?spans.length:xa;
                  yCur = yb << 16;
                  step = ((ya << 16) - yCur) / (xa - xb);
               }

               try {
                  while(lo < hi) {
                     int[] column = spans[lo];
                     column[spanCounts[lo++]++] = (yCur >> 15) + 1 >> 1;
                     yCur += step;
                  }
               } catch (Exception ignored) {
               }
            }
         }
      }

      int x = xMin;

      while(true) {
         int col = x;
         if(x >= xMax) {
            return;
         }

         int count;
         if((count = spanCounts[col]) == 2) {
            prev = spans[col][0];
            lo = spans[col][1];
            Graphics g;
            int fx;
            int fy;
            int fEnd;
            int fStart;
            if(prev < lo) {
               g = this.graphics;
               fx = col;
               fy = prev;
               fEnd = lo;
               fStart = prev;
            } else {
               g = this.graphics;
               fx = col;
               fy = lo;
               fEnd = prev;
               fStart = lo;
            }

            // Two crossings fill one vertical run between them, in either order.
            g.fillRect(fx, fy, lineThickness, fEnd - fStart);
         } else if(count == 4) {
            int[] quad = spans[col];
            int y1 = quad[0];
            int y2 = quad[1];
            int y3 = quad[2];
            int y4 = quad[3];
            int swap;
            if(y2 < y1) {
               swap = y1;
               y1 = y2;
               y2 = swap;
            }

            if(y3 < y1) {
               swap = y1;
               y1 = y3;
               y3 = swap;
            }

            if(y4 < y1) {
               swap = y1;
               y1 = y4;
               y4 = swap;
            }

            if(y3 < y2) {
               swap = y2;
               y2 = y3;
               y3 = swap;
            }

            if(y4 < y2) {
               swap = y2;
               y2 = y4;
               y4 = swap;
            }

            if(y4 < y3) {
               swap = y3;
               y3 = y4;
               y4 = swap;
            }

            // After the same four-way sort, the runs y1 to y2 and y3 to y4 are filled.
            this.graphics.fillRect(col, y1, lineThickness, y2 - y1);
            this.graphics.fillRect(col, y3, lineThickness, y4 - y3);
         } else {
            int[] spanRow = spans[col];

            int p;
            for(p = 0; p < count - 1; ++p) {
               int min = spanRow[p];
               int minIdx = p;

               for(int m = p + 1; m < count; ++m) {
                  if(spanRow[m] < min) {
                     min = spanRow[m];
                     minIdx = m;
                  }
               }

               if(minIdx > p) {
                  spanRow[minIdx] = spanRow[p];
                  spanRow[p] = min;
               }
            }

            for(p = 0; p < count; this.graphics.fillRect(col, prev, lineThickness, lo - prev)) {
               prev = spanRow[p++];
               lo = spanRow[p++];
            }
         }

         // Columns advance by lineThickness, matching the strip width.
         x = col + lineThickness;
      }
   }
}
