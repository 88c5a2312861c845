package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's dialog: the purchase screen the game opens for each offer.
 * It sends nothing and shows only the offer text. Any key answers testResult, which is 4 (not
 * paid) unless a test has set it, gives the display back to the game canvas, then calls
 * canvas.onDialogClosed(this).
 */
public final class Dialog {
    /** The answer any key gives: 4 = not paid (3 or 5 would be paid). Only tests set this. */
    public static int testResult = 4;

    /** The offer id passed to prepare. */
    public int selectedButton;
    /** The result, set when the dialog closes. */
    public int type;

    private final MIDlet midlet;
    private final GameEngine canvas;
    private String text;
    private volatile boolean open;

    private final Canvas screen = new Canvas() {
        protected void paint(Graphics g) {
            Font f = Font.getDefaultFont();
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            g.setFont(f);
            Constants.drawWrapped(g, f, text, 4, 4, getWidth() - 8);
            // "按任意键返回": press any key to go back.
            g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", getWidth() / 2, getHeight() - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        protected void keyPressed(int keyCode) {
            close();
        }
    };

    public Dialog(MIDlet midlet, GameEngine canvas, String tag, int w, int h) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.text = "";
        screen.setFullScreenMode(true);
    }

    // smsCount, zero, permanent, b2 and code are the SDK's billing details; the stand-in ignores them.
    public boolean prepare(int id, String text, int smsCount, int zero, boolean permanent, boolean b2, int code) {
        this.selectedButton = id;
        this.text = text == null ? "" : text;
        return true;
    }

    public void show(Dialog d) {
        d.open = true;
        Display.getDisplay(d.midlet).setCurrent(d.screen);
    }

    private void close() {
        if (!open) {
            return;
        }
        open = false;
        type = testResult;
        Display.getDisplay(midlet).setCurrent(canvas);
        canvas.onDialogClosed(this);
    }
}
