/*
 * Parses a VGG scene from a stream into SceneNode entries and offers name lookup, a bulk scale
 * setter and a rounded scale read. The constructor checks a fixed signature and version 1, reads
 * the scale and the count, then passes the same stream to each SceneNode in file order.
 */
import java.io.DataInputStream;

public final class VggFile {

    private SceneNode[] entries;
    private int entryCount;
    private int scale;

    public VggFile(final DataInputStream inputStream) {
        try {
            final byte[] header = new byte[5];
            inputStream.readFully(header);
            if (header[0] != 0 || header[1] != 86 || header[2] != 71 || header[3] != 71) {
                throw new Exception("VGG(): Invalid VGG format!");
            }
            if (header[4] != 1) {
                throw new Exception("VGG(): Invalid VGG version!");
            }
            // The scale is stored shifted left by 12; the following short is skipped.
            this.scale = inputStream.readShort() << 12;
            inputStream.readShort();
            this.entries = new SceneNode[this.entryCount = inputStream.readShort()];
            for (int i = 0; i < this.entryCount; ++i) {
                this.entries[i] = new SceneNode(this, inputStream);
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final SceneNode findEntry(final String name) {
        int i = this.entryCount;
        // Scans from the last entry to the first, skipping unnamed ones, so a later duplicate name
        // wins. Returns null when no entry matches.
        while (--i >= 0) {
            final SceneNode sceneNode;
            if (SceneNode.getName(sceneNode = this.entries[i]) != null && SceneNode.getName(sceneNode).equals(name)) {
                return sceneNode;
            }
        }
        return null;
    }

    public final void setScaleAll(final int scaleFactor) {
        int i = this.entryCount;
        while (--i >= 0) {
            this.entries[i].setUniformScale(scaleFactor);
        }
    }

    public final int getScale() {
        // Rounds the stored short divided by 16. For example, 24 becomes 98304; 98304 >> 15 is 3,
        // and (3 + 1) >> 1 is 2.
        return (this.scale >> 15) + 1 >> 1;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
