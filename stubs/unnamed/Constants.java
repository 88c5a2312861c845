package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion SDK's "more games" download screen (game state 99). It shows itself
 * when built and lists the offered games by label, or by text when there are no labels; mode 0
 * lists every entry, mode 1 only the first. UP/DOWN move; FIRE stores the entry in linkIndex and
 * calls listener.openLink(); the right soft key gives the display back to the game canvas and
 * calls listener.doContinue(); in mode 1 the left soft key calls listener.exitApp(). It downloads
 * nothing itself and draws no icons.
 */
public final class Constants extends Canvas {
    /** The entry the user picked. */
    public static int linkIndex;

    static String[] texts;
    static String[] urls;
    static Image[] icons;
    static String[] labels;

    private final MIDlet midlet;
    private final GameEngine canvas;
    private final int mode;
    private final PlatformLauncher listener;
    private final int count;
    private int row;
    private boolean closed;

    public static void setTexts(String[] t) {
        texts = t;
    }

    public static void setUrls(String[] u) {
        urls = u;
    }

    public static void setIcons(Image[] i) {
        icons = i;
    }

    public static void setLabels(String[] l) {
        labels = l;
    }

    // w, h and the two flags are the SDK's layout options; the stand-in uses the canvas size.
    public Constants(MIDlet midlet, GameEngine canvas, int w, int h, int mode, boolean b1, boolean b2,
            PlatformLauncher listener) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.mode = mode;
        this.listener = listener;
        int n = texts == null ? 0 : texts.length;
        this.count = mode == 0 ? n : Math.min(n, 1);
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    private String entry(int i) {
        if (labels != null && i < labels.length && labels[i] != null && labels[i].length() > 0) {
            return labels[i];
        }
        return texts[i] == null ? "" : texts[i];
    }

    protected void paint(Graphics g) {
        Font f = Font.getDefaultFont();
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(f);
        int y = 4;
        for (int i = 0; i < count; i++) {
            g.setColor(i == row ? 0x0000ff : 0x000000);
            if (i == row) {
                g.drawString(">", 2, y, Graphics.TOP | Graphics.LEFT);
            }
            y = drawWrapped(g, f, entry(i), 12, y, getWidth() - 16) + 6;
        }
        g.setColor(0x000000);
        // "返回": back.
        g.drawString("\u8fd4\u56de", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (mode != 0) {
            // "退出": exit.
            g.drawString("\u9000\u51fa", 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        if (closed) {
            return;
        }
        if (keyCode == -7) {
            closed = true;
            Display.getDisplay(midlet).setCurrent(canvas);
            listener.doContinue();
            return;
        }
        if (keyCode == -6) {
            if (mode != 0) {
                closed = true;
                listener.exitApp();
            }
            return;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (action == UP && row > 0) {
            row--;
        } else if (action == DOWN && row < count - 1) {
            row++;
        } else if (action == FIRE && count > 0) {
            linkIndex = row;
            listener.openLink();
        }
        repaint();
    }

    // Draws s wrapped to width from (x, y); returns the y below its last line.
    static int drawWrapped(Graphics g, Font f, String s, int x, int y, int width) {
        int start = 0;
        int lineW = 0;
        for (int k = 0; k < s.length(); k++) {
            int cw = f.charWidth(s.charAt(k));
            if (lineW + cw > width) {
                g.drawSubstring(s, start, k - start, x, y, Graphics.TOP | Graphics.LEFT);
                y += f.getHeight();
                start = k;
                lineW = 0;
            }
            lineW += cw;
        }
        g.drawSubstring(s, start, s.length() - start, x, y, Graphics.TOP | Graphics.LEFT);
        return y + f.getHeight();
    }
}
