package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
    public int width;
    public int mode;

    public Camera(Image img) {
        width = img.getWidth();
    }

    public static void configure(short value) {
    }

    public void draw(Graphics g, Image img, int x, int y) {
    }

    public void update() {
    }
}
