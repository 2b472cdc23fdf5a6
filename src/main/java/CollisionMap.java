import java.io.IOException;
import java.io.InputStream;

/**
 * The level's cells: tileTypes[col][row] holds the tile codes of the 28 x 18 map, and
 * platformMask[col] has bit row set where that cell is solid.
 */
public final class CollisionMap {

    public static int[] platformMask = new int[28];
    public byte[][] tileTypes = new byte[28][18];

    /**
     * Reads the 28 x 18 tile codes, column by column, each a signed byte, and rebuilds
     * platformMask from them.
     */
    public final void load(InputStream in) throws IOException {
        for (int col = 0; col < 28; col++) {
            platformMask[col] = 0;
            for (int row = 0; row < 18; row++) {
                tileTypes[col][row] = (byte) in.read();
                if (!isFree(col, row)) {
                    platformMask[col] |= 1 << row;
                }
            }
        }
    }

    public final short getTile(int col, int row) {
        if (col < 0 || col >= 28 || row < 0 || row >= 18) {
            return 0;
        }
        return tileTypes[col][row];
    }

    /**
     * Empty cells, the enemy markers -95 to -97, ladders 4, doors 77 to 96 and checkpoints 99 and
     * 100 can be walked through; every other code is solid, and so is everything outside the map.
     */
    public final boolean isFree(int col, int row) {
        if (col < 0 || col >= 28 || row < 0 || row >= 18) {
            return false;
        }
        int t = tileTypes[col][row];
        return t == 0 || (t >= -97 && t <= -95) || t == 4 || (t >= 77 && t <= 96) || t == 99 || t == 100;
    }
}
