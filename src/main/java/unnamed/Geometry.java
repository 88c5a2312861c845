package unnamed;

public final class Geometry {

    // True when the two rectangles overlap; touching edges do not count.
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles (0,0,10,10) and (10,0,5,5) share an edge, and 10 < 10 fails, so they do not
        // overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
