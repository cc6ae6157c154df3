import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private int tileCount;

    /** Pixel width of a single tile. */
    public int tileWidth;
    /** Pixel height of a single tile. */
    public int tileHeight;

    private SpriteSheet tileset;
    private SpriteSheet overlaySet;

    /** Number of tile columns in the map. */
    public int columns;
    /** Number of tile rows in the map. */
    public int rows;

    /** Tile indices: tiles[column][row]. */
    private int[][] tiles;

    /** Current scroll/view offset in pixels. */
    public int viewX;
    public int viewY;

    private int lastViewX;
    private int lastViewY;

    /** Viewport dimensions in pixels. */
    private int viewWidth;
    private int viewHeight;

    /** Tile cache — redraw only when dirty. */
    public boolean cacheEnabled = true;
    public boolean dirty = true;

    /** If true, smooth-scrolls the viewport toward the target position. */
    public boolean smoothScroll = false;

    private byte[] tileFlags;
    private Image cacheImage;

    /**
     * Build a TileMap from level data.
     *
     * @param owner        unused
     * @param levelData    map file stream (width, height, tile grid, frame flags)
     * @param tilesetFile   filename of the tileset sprite sheet (.lmb)
     * @param overlayFile   filename of the overlay sprite sheet (or ".lmb" for none)
     * @param viewCols      viewport width in tiles
     * @param viewRows      viewport height in tiles
     * @param startX        unused
     * @param startY        unused
     * @param tileCount     tile count (one more than the number of frame flags)
     */
    public TileMap(SpriteLayer owner, DataInputStream levelData,
            String tilesetFile, String overlayFile,
            int viewCols, int viewRows,
            int startX, int startY, int tileCount) {
        try {
            smoothScroll = false;

            // Read map dimensions
            columns = levelData.readByte();
            rows    = levelData.readByte();
            this.tileCount = tileCount;

            // Read tile grid
            tiles = new int[columns][rows];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    // Stored values are one-based, so a stored 0 becomes -1, meaning no main tile;
                    // the draw code skips negative indices and treats -1 specially for the
                    // overlay.
                    tiles[c][r] = levelData.readShort() - 1;
                }
            }

            // Read which tileset frames to load
            boolean[] frameMask = new boolean[tileCount - 1];
            levelData.readByte(); // skip
            for (int i = 0; i < tileCount - 1; i++) {
                frameMask[i] = levelData.readByte() == 1;
            }
            // Forced on because the tile size is read from this frame below; a masked-out frame
            // would give a width and height of zero in a packed sheet or fail in an image sheet.
            frameMask[tileCount - 2] = true; // this frame gives the tile size

            // Load tileset
            tileset = new SpriteSheet(tilesetFile, frameMask);
            tileWidth  = tileset.getFrameWidth(tileCount - 2);
            tileHeight = tileset.getFrameHeight(tileCount - 2);

            // Optionally load overlay
            if (!overlayFile.equals(".lmb")) {
                overlaySet = new SpriteSheet(overlayFile);
                overlaySet.getPalette();
            }

            viewX = 0;
            viewY = 0;
            viewWidth  = viewCols * tileWidth;
            viewHeight = viewRows * tileHeight;

            // Create tile cache image
            cacheImage = Image.createImage(viewWidth, viewHeight);

            // Load filled-tile flags
            tileFlags = new byte[364];
            DataInputStream flagStream = Util.openResource("filledTiles.dat");
            for (int i = 0; i < 364; i++) {
                tileFlags[i] = flagStream.readByte();
            }
            flagStream.close();
        } catch (Throwable t) {
            // Rethrows the original exception unchanged, so I/O and image errors escape the
            // constructor without a throws clause.
            throw sneakyThrow(t);
        }
    }

    public final void release() {
        tileFlags = null;
        tiles = null;
        if (cacheImage != null) cacheImage = null;
        if (tileset != null) {
            tileset.release();
            tileset = null;
        }
        if (overlaySet != null) {
            overlaySet.release();
            overlaySet = null;
        }
    }

    /**
     * Move the viewport toward the given world coordinates.
     *
     * @param centerX  target world X
     * @param centerY  target world Y
     * @return true if the cache is dirty and needs re-rendering
     */
    public final boolean scrollTo(int centerX, int centerY) {
        if (!smoothScroll) {
            // Snaps to whole screens: with viewWidth 160, centerX 350 gives viewX 320, so the view
            // jumps a page at a time.
            viewX = (centerX / viewWidth) * viewWidth;
            viewY = (centerY / viewHeight) * viewHeight;
        } else {
            // Smooth scroll — average between current and target
            viewX = (viewX + centerX) / 2;
            viewY = (viewY + centerY) / 2;
        }

        // lastViewX/lastViewY are recorded before clamping, so a target that stays beyond the edge
        // still compares equal next call and does not mark the cache dirty again.
        if (viewX != lastViewX || viewY != lastViewY) {
            dirty = true;
            lastViewX = viewX;
            lastViewY = viewY;
        }

        clampView();
        return dirty;
    }

    /** Set the on-screen viewport size (may differ from cache). */
    public final void setViewSize(int x, int y, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** Clamp viewport so it never scrolls past map edges. */
    private void clampView() {
        if (viewX < 0) {
            viewX = 0;
        } else {
            // A map smaller than the view makes maxX negative; the view then stays at zero.
            int maxX = columns * tileWidth - viewWidth;
            if (viewX > maxX) viewX = maxX < 0 ? 0 : maxX;
        }
        if (viewY < 0) {
            viewY = 0;
        } else {
            int maxY = rows * tileHeight - viewHeight;
            if (viewY > maxY) viewY = maxY < 0 ? 0 : maxY;
        }
    }

    /** Convert world X to column index, or -1 if off-map. */
    public final int toColumn(int worldX) {
        // Negative coordinates give -1 rather than truncating toward zero, which would wrongly
        // report column 0 for x in -tileWidth+1..-1.
        return worldX >= 0 ? worldX / tileWidth : -1;
    }

    /** Convert world Y to row index, or -1 if off-map. */
    public final int toRow(int worldY) {
        return worldY >= 0 ? worldY / tileHeight : -1;
    }

    /** Get the tile index at a world pixel. Returns 10000 (sentinel) if off-map. */
    public final int tileAtPixel(int worldX, int worldY) {
        // Like toColumn and toRow, a pixel just left of or above the map gives the off-map
        // sentinel.
        return tileAt(toColumn(worldX), toRow(worldY));
    }

    /** Get the tile index at a grid position. Returns 10000 (sentinel) if off-map. */
    public final int tileAt(int col, int row) {
        // Row bound comes from the first column; every column has the same length because tiles is
        // allocated rectangular.
        return (col >= 0 && row >= 0 && col < tiles.length && row < tiles[0].length)
                ? tiles[col][row]
                : 10000;
    }

    /** Set a tile at a grid position. */
    public final void setTile(int col, int row, short value) {
        // No bounds check; an off-map position throws ArrayIndexOutOfBoundsException.
        tiles[col][row] = value;
    }

    /** Snap a Y pixel to the start of its row. */
    public final int snapToRow(int worldY) {
        // Rounds down, so negative rows stay negative: worldY -5 with tileHeight 16 gives -16.
        return (worldY < 0 ? (worldY + 1) / tileHeight - 1 : worldY / tileHeight) * tileHeight;
    }

    /** Get the center X pixel of the column containing the given world X. */
    public final int columnCenter(int worldX) {
        return (worldX / tileWidth) * tileWidth + tileWidth / 2;
    }

    /** Render visible tiles into the given graphics context at (posX, posY). */
    private void drawTiles(Graphics g, int posX, int posY, int width, int height) {
        int camX = this.viewX;
        int camY = this.viewY;
        int startCol = camX / tileWidth;
        int startRow = camY / tileHeight;
        // Rounded up, so a partially visible last column or row is drawn too.
        int endCol   = (camX + width + tileWidth - 1) / tileWidth;
        int endRow   = (camY + height + tileHeight - 1) / tileHeight;
        // Offset of the first tile inside the view: camX 20 with 16-pixel tiles gives -4, so
        // column 1 starts 4 pixels left of posX.
        int drawX = -camX % tileWidth;
        int drawY = -camY % tileHeight;

        g.setColor(0);
        // Clears the whole display area, not only the given rectangle, before drawing tiles.
        g.fillRect(0, 0, Display2.width, Display2.height);

        int py = drawY;
        for (int row = startRow; row < endRow; py += tileHeight, row++) {
            int px = drawX;
            for (int col = startCol; col < endCol; px += tileWidth, col++) {
                // Draw overlay tile (if applicable)
                if (overlaySet != null) {
                    try {
                        // Overlay is drawn where the tile is flagged as filled or where there is
                        // no main tile, and always beneath the main tile drawn next.
                        if (tiles[col][row] >= 0 && tileFlags[tiles[col][row]] == 1
                                || tiles[col][row] == -1) {
                            // Overlay frames are numbered by position within the view, ten per
                            // row, so the overlay sheet must hold ten frames per visible row.
                            overlaySet.drawFrame(g, (row - startRow) * 10 + (col - startCol),
                                    px + posX, py + posY, 20, 0);
                        }
                    } catch (Exception e) { /* ignore */ }
                }

                // Draw main tile
                try {
                    if (tiles[col][row] >= 0) {
                        try {
                            tileset.drawFrame(g, tiles[col][row], px + posX, py + posY, 20, 0);
                        } catch (Exception e) { /* ignore */ }
                    }
                } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /** Draw the tile cache image (fast path). */
    public final void paint(Graphics g, int x, int y) {
        if (cacheEnabled) {
            g.drawImage(cacheImage, x, y, 0);
        } else {
            try {
                // The screen position is passed on; drawTiles adds it to each tile position.
                drawTiles(g, x, y, viewWidth, viewHeight);
            } catch (Exception e) { /* ignore */ }
        }
    }

    /**
     * With the cache enabled, does nothing unless dirty; otherwise refreshes the
     * cache first. Then draws the tiles directly into g.
     */
    public final void render(Graphics g, int posX, int posY, int width, int height) {
        if (cacheEnabled) {
            // With caching on, a clean cache means nothing is drawn to g at all this call.
            if (!dirty) return;
            dirty = false;
            try {
                // The cache is drawn at the origin with the caller's size, so width and height
                // should not exceed the size it was created with.
                drawTiles(cacheImage.getGraphics(), 0, 0, width, height);
            } catch (Exception e) { /* ignore */ }
        }
        drawTiles(g, posX, posY, width, height);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
