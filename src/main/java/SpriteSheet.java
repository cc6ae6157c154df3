/*
 * Loads sprite frames from a binary .lmb stream or a single .sbi image and draws them with an
 * optional transform. Format 1 frames become ARGB images through a 256-entry RGB 3-3-2 table, and
 * format 4 frames are decoded from encoded image bytes. Formats 2 and 3 keep packed 4- or 2-bit
 * indices, which drawFrame expands on each call through the current palette into one static
 * scratch buffer shared by every instance. setPalette and restorePalette swap that palette, and
 * decodePacked turns packed frames into images once, after which palette changes have no effect. A
 * frame mask skips unwanted frames, leaving them without data.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /** 256-entry RGB 3-3-2 color table. */
    private static final int[] FULL_PALETTE;

    static {
        FULL_PALETTE = new int[256];
        int idx = 0;
        // The index works out to r*32 + g*4 + b, so a color byte splits into 3 red, 3 green and 2
        // blue bits. Each channel is scaled to 0–255: r 7 gives 255, and b 1 gives 1*255/3 = 85.
        for (int r = 0; r < 8; r++) {
            for (int g = 0; g < 8; g++) {
                for (int b = 0; b < 4; b++) {
                    // Special case: color index 192 (r 6, g 0, b 0) = transparent
                    FULL_PALETTE[idx++] = (r == 6 && g == 0 && b == 0) ? 0
                            : 0xFF000000
                            | (r * 255 / 7) << 16
                            | (g * 255 / 7) << 8
                            | (b * 255 / 3);
                }
            }
        }
    }

    /** Reusable pixel buffer for decoded frames. */
    private static int[] scratchPixels;

    /**
     * The buffer only grows and never shrinks, so it always fits the largest packed frame loaded
     * by any sheet so far.
     */
    private static void ensureBuffer(int size) {
        if (scratchPixels == null || size > scratchPixels.length) {
            scratchPixels = new int[size];
        }
    }

    /** Storage format: 1=8-bit indexed, 2=4bpp, 3=2bpp, 4=images. */
    private int format;

    /**
     * Read from the stream as a signed short; it also sizes widths, heights and the image or
     * packed arrays.
     */
    public int frameCount;


    /**
     * Indexed by frame. images is null for formats 2 and 3 until decodePacked runs, and packedData
     * is null for formats 1 and 4.
     */
    private Image[] images;
    private byte[][] packedData;
    private short[] widths;
    private short[] heights;

    /** Current palette used to decode packed frames (4 or 16 entries). */
    private int[] packedPalette;
    /** Palette as loaded from the file. */
    private int[] palette;

    public SpriteSheet(String name) {
        this(name, 0);
    }

    public SpriteSheet(String name, boolean[] frameMask) {
        this(name, 0, frameMask);
    }

    public SpriteSheet(String name, int viewWidth) {
        this(name, viewWidth, null);
    }

    public SpriteSheet(String name, int viewWidth, boolean[] frameMask) {
        images = null;
        packedData = null;
        widths = null;
        heights = null;
        packedPalette = null;
        palette = null;

        try {
            // Names ending in .lmb are read as binary sheets; any other name loads "/" + name +
            // ".sbi" as a single image, giving format 4 with one frame.
            if (name.endsWith(".lmb")) {
                // Binary sprite sheet
                DataInputStream reader = Util.openResource(name);
                load(reader, frameMask);
                reader.close();
            } else {
                // Single image
                format = 4;
                frameCount = 1;
                images = new Image[1];
                images[0] = Image.createImage("/" + name + ".sbi");
                widths = new short[1];
                widths[0] = (short) images[0].getWidth();
                heights = new short[1];
                heights[0] = (short) images[0].getHeight();
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions such as IOException unchanged, so callers see the
            // original failure without a throws clause.
            throw sneakyThrow(t);
        }
    }

    public SpriteSheet(DataInputStream reader) {
        this(reader, 0);
    }

    private SpriteSheet(DataInputStream reader, int nameFlag) {
        this(reader, null);
    }

    private SpriteSheet(DataInputStream reader, boolean[] frameMask) {
        images = null;
        packedData = null;
        widths = null;
        heights = null;
        packedPalette = null;
        palette = null;
        load(reader, frameMask);
    }

    /**
     * Read sprite sheet data from a stream.
     *
     * @param reader     data input stream
     * @param frameMask  if non-null, only load frames where mask[index] is true
     */
    private void load(DataInputStream reader, boolean[] frameMask) {
        try {
            // The header is a format byte and a frame-count short, followed by format-specific
            // data in the order read below.
            format = reader.readByte();
            frameCount = reader.readShort();

            widths = new short[frameCount];
            heights = new short[frameCount];

            byte[] buf;

            switch (format) {
                case 1 -> {
                    // One byte per pixel, indexing the full color table
                    for (int i = 0; i < frameCount; i++) {
                        widths[i] = reader.readShort();
                        heights[i] = reader.readShort();
                    }
                    images = new Image[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        if (frameMask != null && !frameMask[i]) {
                            // Masked-out frames still consume width × height bytes so the
                            // following frames stay aligned; their image slot stays null.
                            reader.skipBytes(widths[i] * heights[i]);
                        } else {
                            buf = new byte[widths[i] * heights[i]];
                            int[] pixels = new int[buf.length];
                            reader.readFully(buf);
                            int p = pixels.length;
                            while (--p >= 0) {
                                // Masking with 0xFF turns the signed byte into 0–255 for the table
                                // lookup.
                                pixels[p] = FULL_PALETTE[buf[p] & 0xFF];
                            }
                            images[i] = Image.createRGBImage(pixels, widths[i], heights[i], true);
                        }
                    }
                }
                case 2, 3 -> {
                    // Palette-encoded: 2bpp (format 3) or 4bpp (format 2)
                    buf = new byte[format == 2 ? 16 : 4];
                    palette = new int[buf.length];
                    // Each file palette entry is one byte, an index into the 3-3-2 table.
                    reader.readFully(buf);
                    int i = palette.length;
                    while (--i >= 0) {
                        palette[i] = FULL_PALETTE[buf[i] & 0xFF];
                    }
                    // setPalette copies into a new array, so palette keeps the file colors for
                    // restorePalette.
                    setPalette(palette);

                    // Read frame dimensions
                    for (i = 0; i < frameCount; i++) {
                        widths[i] = reader.readShort();
                        heights[i] = reader.readShort();
                    }
                    packedData = new byte[frameCount][];

                    // bpp-aware packing: pixelsPerByte = 2 for 4bpp, 4 for 2bpp
                    int pixelsPerByte = format == 2 ? 2 : 4;
                    int maxPixels = 0;

                    for (i = 0; i < frameCount; i++) {
                        int pixelCount = widths[i] * heights[i];
                        // Rounds up to whole bytes: a 5×3 frame in 2bpp has 15 pixels, so 15/4 =
                        // 3, plus 1 for the remainder, gives 4 bytes.
                        int dataSize = pixelCount / pixelsPerByte + (pixelCount % pixelsPerByte == 0 ? 0 : 1);
                        if (frameMask != null && !frameMask[i]) {
                            reader.skipBytes(dataSize);
                        } else {
                            // The decoders expand whole bytes, so the buffer must hold dataSize ×
                            // pixelsPerByte pixels. For the 4-byte frame above that is 16, more
                            // than its 15 pixels.
                            int decodedSize = dataSize * pixelsPerByte;
                            if (decodedSize > maxPixels) maxPixels = decodedSize;
                            packedData[i] = new byte[dataSize];
                            reader.readFully(packedData[i]);
                        }
                    }
                    // Called after all frames are read so the shared buffer covers the largest
                    // kept frame. If every frame is masked, maxPixels stays 0 and the buffer is
                    // left as it is.
                    ensureBuffer(maxPixels);
                }
                case 4 -> {
                    // Encoded images
                    int[] pngSizes = new int[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        // The encoded byte length of each frame comes first, as a signed short.
                        pngSizes[i] = reader.readShort();
                    }
                    images = new Image[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        if (frameMask != null && !frameMask[i]) {
                            reader.skipBytes(pngSizes[i]);
                        } else {
                            buf = new byte[pngSizes[i]];
                            reader.readFully(buf);
                            images[i] = Image.createImage(buf, 0, buf.length);
                            // Frame sizes are taken from the decoded image, since this format
                            // stores only byte lengths.
                            widths[i] = (short) images[i].getWidth();
                            heights[i] = (short) images[i].getHeight();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void setPalette(int[] colors) {
        // Formats 1 and 4 have no packed palette, so the call does nothing for them. Entries that
        // colors doesn't supply stay 0, which is fully transparent in ARGB.
        if (format == 3 || format == 2) {
            int len = format == 2 ? 16 : 4;
            packedPalette = new int[len];
            int i = colors.length;
            while (--i >= 0) {
                packedPalette[i] = colors[i];
            }
        }
    }

    public final int[] getPalette() {
        if (format == 3 || format == 2) {
            // Returns a copy, so a change to it takes effect only after it is passed back to
            // setPalette.
            int[] copy = new int[packedPalette.length];
            int i = packedPalette.length;
            while (--i >= 0) {
                copy[i] = packedPalette[i];
            }
            return copy;
        }
        return null;
    }

    public final void restorePalette() {
        setPalette(palette);
    }

    /**
     * Decode all palette-encoded frames into ARGB Image objects.
     * After this call, format becomes 4 (frames drawn from images).
     */
    public final void decodePacked() {
        if (format == 3 || format == 2) {
            images = new Image[frameCount];

            for (int i = 0; i < frameCount; i++) {
                byte[] src = packedData[i];
                int[] pixels = scratchPixels;
                // Masked-out frames have no data and stay without an image.
                if (src == null) continue;

                if (format == 2) {
                    // 4 bits per pixel — high nibble is the earlier pixel
                    int p = src.length * 2;
                    int j = src.length;
                    while (--j >= 0) {
                        pixels[--p] = packedPalette[src[j] & 0x0F];
                        // Shifting a signed byte right sign-extends it, so the 0x0F mask is what
                        // keeps the index within 0–15.
                        pixels[--p] = packedPalette[src[j] >> 4 & 0x0F];
                    }
                } else {
                    // 2 bits per pixel — most significant bits are the earliest pixel
                    int p = src.length * 4;
                    int j = src.length;
                    while (--j >= 0) {
                        pixels[--p] = packedPalette[src[j] & 3];
                        pixels[--p] = packedPalette[src[j] >> 2 & 3];
                        pixels[--p] = packedPalette[src[j] >> 4 & 3];
                        pixels[--p] = packedPalette[src[j] >> 6 & 3];
                    }
                }

                // The scratch buffer is reused for the next frame once this frame's image has been
                // built.
                packedData[i] = null; // free source data
                images[i] = Image.createRGBImage(pixels, widths[i], heights[i], true);
            }

            packedData = null;
            packedPalette = null;
            // From here on, drawFrame draws stored images, setPalette does nothing and getPalette
            // returns null.
            format = 4;
        }
    }

    /**
     * After this the sheet has no frame data, so it can no longer draw frames or report their
     * sizes.
     */
    public final void release() {
        images = null;
        packedData = null;
        widths = null;
        heights = null;
        System.gc();
    }

    /**
     * frame is a 0-based index below frameCount. Formats 1 to 3 store sizes for masked frames too;
     * in format 4 a masked frame reports 0.
     */
    public final int getFrameWidth(int frame) {
        return widths[frame];
    }

    public final int getFrameHeight(int frame) {
        return heights[frame];
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        Image img;
        // Formats 1 and 4 draw stored images. Packed frames are expanded through the current
        // palette on every call, so a setPalette change shows on the next draw.
        if (format != 2 && format != 3) {
            img = images[frame];
        } else {
            // Decode packed data on the fly into scratch buffer
            byte[] src = packedData[frame];
            int[] pixels = scratchPixels;

            if (format == 2) {
                int p = src.length * 2;
                int i = src.length;
                while (--i >= 0) {
                    pixels[--p] = packedPalette[src[i] & 0x0F];
                    pixels[--p] = packedPalette[src[i] >> 4 & 0x0F];
                }
            } else {
                int p = src.length * 4;
                int i = src.length;
                while (--i >= 0) {
                    pixels[--p] = packedPalette[src[i] & 3];
                    pixels[--p] = packedPalette[src[i] >> 2 & 3];
                    pixels[--p] = packedPalette[src[i] >> 4 & 3];
                    pixels[--p] = packedPalette[src[i] >> 6 & 3];
                }
            }
            // A fresh image is built from the shared buffer on each draw, so the frame must be
            // expanded just before this line.
            img = Image.createRGBImage(pixels, widths[frame], heights[frame], true);
        }

        // Transform 0 draws the image as it is; any other value goes through drawRegion over the
        // whole frame with that transform.
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, widths[frame], heights[frame], transform, x, y, anchor);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable pass as T, so it is thrown without being declared.
        // The RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
