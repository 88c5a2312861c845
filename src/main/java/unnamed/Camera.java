package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen image effect: the image is drawn in bands of rows, each band shifted sideways
 * along a wave that moves one step per update. Used on the map while the camera is locked and
 * for an actor's photo mode.
 */
public final class Camera {
    // Largest sideways shift in pixels, shared by every effect (script ops 40 and 41).
    private static int amplitude = 4;
    public int width;
    // 0: the bands follow one wave; otherwise neighbouring bands move in opposite directions.
    public int mode;
    private final int height;
    private int phase;

    public Camera(Image img) {
        width = img.getWidth();
        height = img.getHeight();
    }

    /**
     * amplitude is static, so this changes every Camera at once.
     */
    public static void configure(short value) {
        amplitude = value;
    }

    public void draw(Graphics g, Image img, int x, int y) {
        // Bands are 4 rows high. The last band is shorter when height is not a multiple of 4.
        for (int row = 0; row < height; row += 4) {
            int h = Math.min(4, height - row);
            // a triangle wave over 32 steps, from -amplitude to amplitude
            int t = (phase + (row >> 2)) & 31;
            // With amplitude 4: t = 0 gives -4, t = 8 gives 0, t = 16 gives 4, and t = 1 gives 4 *
            // -7 / 8 = -3, since the division truncates toward zero.
            int dx = amplitude * (t < 16 ? t - 8 : 24 - t) / 8;
            // row & 4 alternates from band to band.
            if (mode != 0 && (row & 4) != 0) {
                dx = -dx;
            }
            g.drawRegion(img, 0, row, width, h, 0, x + dx, y + row, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void update() {
        phase++;
    }
}
