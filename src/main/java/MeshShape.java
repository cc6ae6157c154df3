/*
 * Reads one two-dimensional shape, a polygon or a curve, from a binary stream and draws it through
 * PolyFiller. Points are kept in 16.16 fixed point. screenX and screenY hold their rounded pixel
 * values, set by resetPoints when loading and by project when scaling about an offset. drawShape
 * shifts those by a position into drawX and drawY and hands them on. The header byte holds the
 * type in bits 0-1, filled in bit 2 and visible in bit 3. Bits 4 to 7 flag an optional name, fill
 * color, outline color and byte-sized coordinates.
 */
import java.io.DataInputStream;

public final class MeshShape
{
    private String name;
    public boolean filled;
    public boolean visible;
    public int fillColor;
    public int outlineColor;
    private int shapeType;
    private int pointCount;
    private int[] rawX;
    private int[] rawY;
    private short[] drawX;
    private short[] drawY;
    private int lastX;
    private int lastY;
    private short[] screenX;
    private short[] screenY;
    private boolean dirty;

    private MeshShape(SceneNode sceneNode, DataInputStream data)
    {
        try {
            // readByte is signed, so with bit 7 set settings is negative, but the masks below
            // still test the right bits.
            int settings = data.readByte();
            this.shapeType = settings & 0b0000_0011; //0 - polygon, 1 - curve

            this.name = (settings & 0b0001_0000) != 0 ? data.readUTF() : null;

            this.visible = (settings & 0b0000_1000) != 0;
            this.filled = (settings & 0b0000_0100) != 0;

            // Colors are stored as 15-bit RGB and expanded to 24-bit
            if ((settings & 0b0010_0000) != 0) {
                short color = data.readShort();
                // Each 5-bit channel moves to the top of its 8-bit byte, so 0x7FFF gives 0xF8F8F8.
                // -1 marks a missing color.
                this.fillColor = (color & 0b0111_1100_0000_0000) << 9 | (color & 0b0000_0011_1110_0000) << 6 | (color & 0b0000_0000_0001_1111) << 3;
            } else {
                this.fillColor = -1;
            }
            if ((settings & 0b0100_0000) != 0) {
                short color = data.readShort();
                this.outlineColor = (color & 0b0111_1100_0000_0000) << 9 | (color & 0b0000_0011_1110_0000) << 6 | (color & 0b0000_0000_0001_1111) << 3;
            } else {
                this.outlineColor = -1;
            }

            // A signed short; a negative count makes the array allocation throw, and rethrow
            // passes that on.
            this.pointCount = data.readShort();
            this.rawX = new int[this.pointCount];
            this.rawY = new int[this.pointCount];
            this.screenX = new short[this.pointCount];
            this.screenY = new short[this.pointCount];
            this.drawX = new short[this.pointCount];
            this.drawY = new short[this.pointCount];

            // Short coordinates carry 8 fraction bits and byte ones none; both are widened to
            // 16.16. Short 384 becomes 98304 (1.5) and byte 3 becomes 196608 (3.0).
            if ((settings & 0b1000_0000) == 0) {
                for (int i = 0; i < this.pointCount; i++) {
                    this.rawX[i] = data.readShort() << 8;
                    this.rawY[i] = data.readShort() << 8;
                }
            } else {
                for (int i = 0; i < this.pointCount; i++) {
                    this.rawX[i] = data.readByte() << 16;
                    this.rawY[i] = data.readByte() << 16;
                }
            }

            resetPoints();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public MeshShape(SceneNode sceneNode, DataInputStream data, ShapeLoader shapeLoader) {
        this(sceneNode, data);
    }

    public static String getName(MeshShape shape) {
        return shape.name;
    }

    public static void project(MeshShape shape, int scaleX, int scaleY, int offsetX, int offsetY) {
        shape.projectPoints(scaleX, scaleY, offsetX, offsetY);
    }

    public static void draw(MeshShape shape, PolyFiller polyFiller, int x, int y) {
        shape.drawShape(polyFiller, x, y);
    }

    private void projectPoints(int scaleX, int scaleY, int offsetX, int offsetY) {
        int i = this.pointCount;
        while (--i >= 0) {
            // With scale in 16.16 the product has 32 fraction bits; shifting by 31, adding 1 and
            // shifting once more rounds it to whole pixels, and the long keeps it from
            // overflowing. Example: scale 131072 (2.0), raw 327680 (5.0), offset 1 gives 2^17 *
            // 2^18 = 2^35, then >> 31 = 16, (16 + 1) >> 1 = 8, plus 1 = 9.
            this.screenX[i] = (short) (((((long) scaleX * (this.rawX[i] - (offsetX << 16))) >> 31) + 1L >> 1) + offsetX);
            this.screenY[i] = (short) (((((long) scaleY * (this.rawY[i] - (offsetY << 16))) >> 31) + 1L >> 1) + offsetY);
        }
        this.dirty = true;
    }

    private void resetPoints() {
        int i = this.pointCount;
        while (--i >= 0) {
            // Rounds 16.16 to the nearest pixel: 98304 (1.5) >> 15 = 3, then (3 + 1) >> 1 = 2.
            this.screenX[i] = (short) ((this.rawX[i] >> 15) + 1 >> 1);
            this.screenY[i] = (short) ((this.rawY[i] >> 15) + 1 >> 1);
        }
        this.dirty = true;
    }

    private void drawShape(PolyFiller polyFiller, int x, int y) {
        if (this.visible) {
            // drawX and drawY are the screen points shifted by the draw position.
            if (this.dirty || x != this.lastX || y != this.lastY) {
                for (int i = 0; i < this.pointCount; i++) {
                    this.drawX[i] = (short) (this.screenX[i] + x);
                    this.drawY[i] = (short) (this.screenY[i] + y);
                }
            }
            // Types 2 and 3 draw nothing.
            if (this.shapeType == 1) { //Curve
                polyFiller.drawCurve(this.drawX, this.drawY, this.filled, this.fillColor, this.outlineColor);
            } else if (this.shapeType == 0) { //Polygon
                polyFiller.drawPolygon(this.drawX, this.drawY, this.filled, this.fillColor, this.outlineColor);
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked throw needs no throws
        // clause. The return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
