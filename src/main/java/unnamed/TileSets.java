package unnamed;

/**
 * Only maps 0 and 1 have rows, and every slot uses tileset 0, the one image listed.
 */
public final class TileSets {
    /** Per map id, the tileset id of each layer slot (maps 0 and 1, three slots each). */
    public static int[][] imageIndexes = { { 0, 0, 0 }, { 0, 0, 0 } };

    /** The tileset image per tileset id, without "/" (the loader adds it). */
    public static String[] imagePaths = { "t0.png" };
}
