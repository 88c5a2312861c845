package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattlePopup {

    public BattlePopup(BattleScene owner, String text, int x, int y, boolean showBg, int style) {
    }

    public void paint(Graphics g) {
    }
}
