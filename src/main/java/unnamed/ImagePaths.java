package unnamed;

public final class ImagePaths {
    /**
     * The UI image file of each image id, "/i0.png" to "/i118.png"; the highest id the game asks
     * for is 118. The leading "/" is needed because the names are passed to Image.createImage as
     * they are.
     */
    public static String[] paths;

    static {
        // The 119 entries cover ids 0..118. A higher id is out of the array's bounds.
        paths = new String[119];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "/i" + i + ".png";
        }
    }
}
