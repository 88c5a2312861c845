package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A floating battle number or word. It rises for a few frames, holds, then draws nothing; the
 * battle clears its list of popups itself.
 */
public final class BattlePopup {
    private final String text;
    private final int x;
    private int y;
    private final boolean showBg;
    // 1 hp or miss, 2 critical, 3 mp
    private final int style;
    private int age;

    public BattlePopup(BattleScene owner, String text, int x, int y, boolean showBg, int style) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.showBg = showBg;
        this.style = style;
    }

    public void paint(Graphics g) {
        // After 20 frames the popup draws nothing, and age stops counting.
        if (age >= 20) {
            return;
        }
        age++;
        // The popup rises 2 pixels a frame for the first 10 frames, 20 pixels in all, then holds.
        if (age <= 10) {
            y -= 2;
        }
        g.setFont(GameEngine.font);
        if (showBg) {
            g.setColor(0);
            // The background is 2 pixels wider than the text on each side and 1 pixel taller above
            // and below.
            g.fillRect(x - 2, y - 1, GameEngine.font.stringWidth(text) + 4, GameEngine.rowHeight + 2);
        }
        g.setColor(style == 2 ? 0xFFFF00 : style == 3 ? 0x40A0FF : 0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
