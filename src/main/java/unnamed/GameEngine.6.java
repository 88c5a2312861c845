package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and panel drawing for a fixed 240x320 screen. Most state is static and shared across
 * screens, and each enterState call switches the active screen.
 */
public final class GameEngine extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    public static final int rowHeight;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public boolean running;
    public static boolean battleMode;
    public static Camera currentMenu;
    public static Actor[] sprites;
    public static Actor[] actors;
    public static Vector party;
    public static Vector itemList;
    public static Vector dialogs;
    public static Vector cacheList;
    public static int selectedIndex;
    public static int scrollX;
    public static int scrollY;
    public static int gold;
    public static int menuIndex;
    public static int maxMenuIndex;
    public int infoX;
    public int portraitFrameX;
    public int portraitFrameY;
    public static int[] iconIds;
    public static int[][] iconSizes;
    public static int dialogIndex;
    public static int mapHeight;
    public static String[] dialogTexts;
    public static String currentScrollText;
    public int tabIndex;
    public static int animY;
    public static byte detailCursor;
    public Actor effectSprite;
    public int dialogCursor;
    public int itemActionIndex;
    public int detailRow;
    public int detailColumn;
    public int galleryIndex;
    public int galleryTick;
    public boolean galleryPlaying;
    public int arrowTick;
    public static int menuIndex2;
    public static final int promptHeight;
    public static final int promptY;
    public static final int promptTextY;
    public static EquipData[] itemDefs;
    public static Inventory inventory;
    public static Inventory listPanel;
    public static Settings[] cellStates;
    public static Vector filledSlots;
    public static ForgeData[] forges;

    private static void drawOverwritePrompt(Graphics graphics) {
        drawFramedPanel(graphics, getImage(58), 0, promptY, 240, promptHeight, 7160099, 16711552);
        // The x position is half of the width the text leaves free. For example, a 200 px string
        // starts at x = 20.
        drawCenteredText(graphics, "覆盖原有的记录.是否保存?", (240 - textFont.stringWidth("覆盖原有的记录.是否保存?")) >> 1, promptTextY);
        drawConfirmKey(graphics, 0, 320);
        drawBackKey(graphics, 240, 320);
    }

    /**
     * Only the first matching key acts. The game is saved before the overlay closes, and the
     * confirmation message is shown last.
     */
    private static void confirmSave() {
        if (isKeyPressed(176)) {
            saveGame();
            hideOverlay();
            showMessage("保存成功");
        } else if (isKeyPressed(64)) {
            hideOverlay();
        }
    }

    /**
     * Indices 0 to 5 open their own screen, each after preparing that screen's state. Any other
     * index does nothing.
     */
    private void selectMenuItem(int index) {
        switch (index) {
            case 0:
                this.infoX = 0;
                enterState((byte) 16, 4);
                return;
            case 1:
                animY = 0;
                // The array matches Actor.instances in length. Empty slots stay null, and the rest
                // loop animation 4.
                actors = new Actor[Actor.instances.length];
                for (int i = 0; i < Actor.instances.length; i++) {
                    if (Actor.instances[i] != null) {
                        actors[i] = createSprite(Actor.instances[i].spriteId, 0, false);
                        actors[i].setAnimation(4, true);
                    }
                }
                enterState((byte) 18, 4);
                return;
            case 2:
                this.tabIndex = 0;
                dialogs.removeAllElements();
                // A forge entry is added once for every inventory item whose id matches its
                // itemId. Duplicate items therefore give duplicate entries.
                for (int i2 = 0; i2 < forges.length; i2++) {
                    ForgeData forge = forges[i2];
                    for (int i3 = 0; i3 < itemList.size(); i3++) {
                        if (((EquipData) itemList.elementAt(i3)).id == forge.itemId) {
                            dialogs.addElement(forge);
                        }
                    }
                }
                showList(inventory.filterByCategory(new int[]{0}), 3, 25);
                enterState((byte) 17, 4);
                return;
            case 3:
                filledSlots.removeAllElements();
                for (int i4 = 0; i4 < cellStates.length; i4++) {
                    // A cell is listed if it is enabled or visible.
                    if (cellStates[i4].enabled || cellStates[i4].visible) {
                        filledSlots.addElement(cellStates[i4]);
                    }
                }
                enterState((byte) 22, 4);
                return;
            case 4:
                this.galleryIndex = 0;
                this.galleryTick = 0;
                this.galleryPlaying = false;
                // sprites must already be allocated. Slot i gets sprite id 132 + i.
                for (int i5 = 0; i5 < sprites.length; i5++) {
                    sprites[i5] = createSprite(132 + i5, 0, false);
                }
                enterState((byte) 24, 4);
                return;
            case 5:
                menuIndex2 = 0;
                enterState((byte) 25, 4);
                return;
            default:
                return;
        }
    }

    private static void drawMainMenu(Graphics graphics) {
        drawFrame(graphics, 0, getImage(69), 0, 301, 0, 0, 36, 19);
        drawFrame(graphics, 0, getImage(69), 204, 301, 2, 0, 36, 19);
        graphics.drawImage(getImage(75), 36, 304, 0);
        // The selected entry's icon is drawn 5 px higher than the others so it stands out. The
        // entry at index 2 uses 1 px different offsets.
        if (menuIndex == 0) {
            graphics.drawImage(getImage(52), 41, 277, 0);
        } else {
            graphics.drawImage(getImage(52), 41, 282, 0);
        }
        if (menuIndex == 1) {
            graphics.drawImage(getImage(53), 71, 277, 0);
        } else {
            graphics.drawImage(getImage(53), 71, 282, 0);
        }
        if (menuIndex == 2) {
            graphics.drawImage(getImage(104), 96, 278, 0);
        } else {
            graphics.drawImage(getImage(104), 96, 283, 0);
        }
        if (menuIndex == 3) {
            graphics.drawImage(getImage(55), 123, 281, 0);
        } else {
            graphics.drawImage(getImage(55), 123, 286, 0);
        }
        if (menuIndex == 4) {
            graphics.drawImage(getImage(56), 153, 285, 0);
        } else {
            graphics.drawImage(getImage(56), 153, 290, 0);
        }
        if (menuIndex == 5) {
            graphics.drawImage(getImage(57), 181, 280, 0);
        } else {
            graphics.drawImage(getImage(57), 181, 285, 0);
        }
        // The highlight moves 28 px per entry. For example, menuIndex 2 puts it at x = 83.
        graphics.drawImage(getImage(66), 27 + (28 * menuIndex), 259, 0);
        drawFrame(graphics, menuIndex, getImage(91), 42 + (28 * menuIndex), 261, 0, 0, 31, 15);
        drawSelectKey(graphics, 0, 320);
        drawBackKey(graphics, 240, 320);
    }

    /**
     * Only one key is handled per call, tested in this order. The index stops at 0 and at
     * maxMenuIndex instead of wrapping.
     */
    private void handleMenuInput() {
        if (isKeyPressed(513)) {
            if (menuIndex > 0) {
                menuIndex--;
            }
        } else if (isKeyPressed(1026)) {
            if (menuIndex < maxMenuIndex) {
                menuIndex++;
            }
        } else if (isKeyPressed(176)) {
            selectMenuItem(menuIndex);
        } else if (isKeyPressed(64)) {
            enterState((byte) 10, 2);
        }
    }

    // Multi-line text scrolls upwards inside a one-line clip window
    private static void drawScrollingText(Graphics graphics, String str, int i, int i2, int textTickDivisor, int windowWidth) {
        // The text is re-wrapped and the scroll state reset only when a different string arrives,
        // or on the first call when nothing is cached. Passing the same string each frame keeps
        // the scroll position.
        if (currentScrollText != null) {
            if (!currentScrollText.equals(str)) {
                mapHeight = 0;
                dialogIndex = 0;
                currentScrollText = str;
                dialogTexts = wrapText(currentScrollText, textFont, windowWidth - 10, '^');
            }
        } else {
            mapHeight = 0;
            dialogIndex = 0;
            currentScrollText = str;
            dialogTexts = wrapText(currentScrollText, textFont, windowWidth - 10, '^');
        }
        graphics.setColor(0);
        // The clip is one text line high and always 176 px wide, whatever windowWidth is. Lines
        // outside it are drawn but not visible.
        graphics.setClip(i, i2, 176, textFont.getHeight());
        if (dialogTexts.length > 1) {
            dialogIndex++;
            // The offset grows 2 px only on the last (fontHeight / 2) ticks of every
            // textTickDivisor ticks. That moves one line height per cycle and then holds. Example:
            // divisor 60 and height 16 give a threshold of 51, so ticks 52 to 59 step 8 times,
            // which is 16 px. textTickDivisor must not be zero, because the modulo would throw.
            if (dialogIndex % textTickDivisor > textTickDivisor - ((textFont.getHeight() / 2) + 1)) {
                mapHeight += 2;
            }
            // Once the offset has scrolled past the whole text, the offset and the tick counter
            // restart together, so the first line shows again.
            if (mapHeight >= dialogTexts.length * textFont.getHeight()) {
                mapHeight = 0;
                dialogIndex = 0;
            }
            for (int i3 = 0; i3 < dialogTexts.length; i3++) {
                graphics.drawString(dialogTexts[i3], i, (i3 * textFont.getHeight()) + i2 + (-mapHeight), 0);
            }
        } else {
            // A text that fits on one line is drawn still, and the tick counter is left alone.
            for (int i4 = 0; i4 < dialogTexts.length; i4++) {
                graphics.drawString(dialogTexts[i4], i, (i4 * textFont.getHeight()) + i2, 0);
            }
        }
        // Later drawing expects the full 240x320 clip, so it is restored here.
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawUnitCard(Graphics graphics, int width, int height, Combatant combatant) {
        int panelX = (240 - width) / 2;
        // The card is centered horizontally and sits 17 px above vertical center.
        int panelY = ((320 - height) / 2) - 17;
        drawFramedPanel(graphics, getImage(58), panelX, panelY, width, height, 7160099, 16711552);
        drawFramedPanel(graphics, getImage(59), panelX + 5, panelY + 5, width - 10, 183, 16768926, -1);
        int headerY = panelY + 8;
        drawFrame(graphics, combatant.roleId, getImage(67), panelX + 70 + 15, headerY, 0, 20, 33, 13);
        graphics.drawImage(getImage(65), (panelX + 70 + 25) + 33, headerY + 3, 20);
        drawText(graphics, getImage(72), String.valueOf(combatant.level), "0123456789/[", panelX + 70 + 27 + 33 + 13, headerY + 2, 6, 9, 0, 1, String.valueOf(combatant.level).length());
        int statY = headerY + 19;
        drawFrame(graphics, 0, getImage(93), panelX + 70 + 15, statY, 0, 20, 28, 14);
        statY += 30;
        drawFrame(graphics, 1, getImage(93), panelX + 70 + 15, statY, 0, 20, 28, 14);
        statY += 38;
        drawFrame(graphics, 2, getImage(93), panelX + 15 + 2, statY, 0, 20, 28, 14);
        graphics.setColor(0);
        graphics.fillRect(panelX + 65 + 6 + 28, panelY + 45 + 2, 62, 10);
        graphics.fillRect(panelX + 65 + 6 + 28, panelY + 75 + 2, 62, 10);
        graphics.fillRect(panelX + 25 + 6 + 28, panelY + 95 + 2, 82, 10);
        graphics.setColor(10380860);
        graphics.fillRect(panelX + 65 + 7 + 28, (panelY + 45) + 3, 60, 8);
        graphics.fillRect(panelX + 65 + 7 + 28, (panelY + 75) + 3, 60, 8);
        graphics.fillRect(panelX + 25 + 7 + 28, (panelY + 95) + 3, 80, 8);
        graphics.setColor(16267305);
        // Bar width is hp * 60 / maxHp. For example, hp 45 and maxHp 90 give 30 px. A zero maxHp
        // throws. An hp above maxHp draws past the 60 px background.
        graphics.fillRect(panelX + 65 + 7 + 28, (panelY + 45) + 3, (combatant.hp * 60) / combatant.maxHp, 8);
        graphics.setColor(2596602);
        graphics.fillRect(panelX + 65 + 7 + 28, (panelY + 75) + 3, (combatant.mp * 60) / combatant.maxMp, 8);
        graphics.setColor(2620092);
        // The experience bar uses the same scaling over 80 px. maxExp must not be zero.
        graphics.fillRect(panelX + 25 + 7 + 28, (panelY + 95) + 3, (combatant.exp * 80) / combatant.maxExp, 8);
        drawText(graphics, getImage(72), String.valueOf(new StringBuffer().append(combatant.hp).append("/").append(combatant.maxHp).toString()), "0123456789/[", panelX + 65 + 6 + 28, panelY + 40 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(combatant.hp).append("/").append(combatant.maxHp).toString()).length());
        drawText(graphics, getImage(72), String.valueOf(new StringBuffer().append(combatant.mp).append("/").append(combatant.maxMp).toString()), "0123456789/[", panelX + 65 + 6 + 28, panelY + 70 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(combatant.mp).append("/").append(combatant.maxMp).toString()).length());
        drawText(graphics, getImage(72), String.valueOf(new StringBuffer().append(combatant.exp).append("/").append(combatant.maxExp).toString()), "0123456789/[", panelX + 25 + 6 + 28, panelY + 90 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(combatant.exp).append("/").append(combatant.maxExp).toString()).length());
        graphics.setColor(10380860);
        graphics.fillRect(panelX + 12 + 2, panelY + 73 + 36, 150, 75);
        drawFrame(graphics, 0, getImage(87), panelX + 20 + 2, panelY + 68 + 44, 0, 20, 14, 14);
        drawFrame(graphics, 3, getImage(87), panelX + 20 + 2, panelY + 68 + 64, 0, 20, 14, 14);
        drawFrame(graphics, 2, getImage(87), panelX + 20 + 2, panelY + 68 + 84, 0, 20, 14, 14);
        drawFrame(graphics, 1, getImage(87), panelX + 100 + 2, panelY + 68 + 44, 0, 20, 14, 14);
        drawFrame(graphics, 4, getImage(87), panelX + 100 + 2, panelY + 68 + 64, 0, 20, 14, 14);
        drawFrame(graphics, 5, getImage(87), panelX + 100 + 2, panelY + 68 + 84, 0, 20, 14, 14);
        drawText(graphics, getImage(72), String.valueOf(combatant.attribute0), "0123456789/[", panelX + 35 + 14, panelY + 78 + 36, 6, 9, 0, 1, String.valueOf(combatant.attribute0).length());
        drawText(graphics, getImage(72), String.valueOf(combatant.attribute3), "0123456789/[", panelX + 35 + 14, panelY + 78 + 56, 6, 9, 0, 1, String.valueOf(combatant.attribute3).length());
        drawText(graphics, getImage(72), String.valueOf(combatant.attribute2), "0123456789/[", panelX + 35 + 14, panelY + 78 + 76, 6, 9, 0, 1, String.valueOf(combatant.attribute2).length());
        drawText(graphics, getImage(72), String.valueOf(combatant.attribute1), "0123456789/[", panelX + 115 + 14, panelY + 78 + 36, 6, 9, 0, 1, String.valueOf(combatant.attribute1).length());
        drawText(graphics, getImage(72), String.valueOf(combatant.attribute4), "0123456789/[", panelX + 115 + 14, panelY + 78 + 56, 6, 9, 0, 1, String.valueOf(combatant.attribute4).length());
        drawText(graphics, getImage(72), String.valueOf(combatant.attribute5), "0123456789/[", panelX + 115 + 14, panelY + 78 + 76, 6, 9, 0, 1, String.valueOf(combatant.attribute5).length());
        graphics.drawImage(getImage(64), (panelX + width) - 55 - 25, (panelY + height) - 13 - 5, 0);
        drawText(graphics, getImage(72), String.valueOf(gold), "0123456789/[", (panelX + width) - 50, (panelY + height) - 13 - 3, 6, 9, 0, 1, String.valueOf(gold).length());
        graphics.drawImage(getImage(100), panelX + 50, panelY + 78 + 90, 0);
        graphics.drawImage(getImage(102), panelX + 75, panelY + 78 + 90, 0);
        // The portrait image and its frame size are both chosen by the combatant's roleId.
        drawImageRegion(graphics, getImage(iconIds[combatant.roleId]), panelX + 8, panelY + 1, iconSizes[combatant.roleId][0], iconSizes[combatant.roleId][1], this.portraitFrameX, this.portraitFrameY, 2, 0);
        // Arrows hint at switching members, so they appear only when there is more than one.
        if (party.size() > 1) {
            this.arrowTick++;
            // (arrowTick % 4) / 3 is 1 only on every fourth paint. That nudges the two arrows one
            // pixel outward, away from each other, as a small pulse.
            drawFrame(graphics, 0, getImage(70), (panelX + 5) - ((this.arrowTick % 4) / 3), panelY + 45, 0, 0, 10, 9);
            drawFrame(graphics, 0, getImage(70), ((panelX + 73) + ((this.arrowTick % 4) / 3)) - 0, panelY + 45, 2, 0, 10, 9);
        }
    }

    private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int width, int height, int frameX, int frameY, int transform, int anchor) {
        drawSprite(graphics, image, width, height, frameX, frameY, transform, x, y, anchor, false, x, y);
    }

    private void handleListInput() {
        if (isKeyPressed(64)) {
            enterState((byte) 15, 2);
            return;
        }
        if (isKeyPressed(773)) {
            this.infoX--;
            if (this.infoX < 0) {
                // Moving back from the first member wraps to the last one.
                this.infoX = party.size() - 1;
                return;
            }
            return;
        }
        if (isKeyPressed(3082)) {
            // The next key wraps through the modulo, and the previous key wraps to the last
            // member. Both need a non-empty party, since a zero size makes the modulo throw.
            this.infoX = (byte) ((this.infoX + 1) % party.size());
        } else if (isKeyPressed(176)) {
            // The detail cursor is reset so the detail screen always opens at its first cell.
            this.detailRow = 0;
            this.detailColumn = 0;
            enterState((byte) 21, 4);
        }
    }

    /**
     * Tabs 0 to 2 wrap in both directions. Only tabs 0 and 1 rebuild listPanel. Tab 2 shows the
     * forge entries gathered when the menu opened.
     */
    private void handleTabInput() {
        if (isKeyPressed(64)) {
            enterState((byte) 15, 2);
            clearInput();
        } else if (isKeyPressed(513)) {
            this.tabIndex--;
            if (this.tabIndex < 0) {
                this.tabIndex = 2;
            }
            if (this.tabIndex == 1) {
                showList(inventory.filterByCategory(new int[]{2, 1}), 3, 25);
            } else if (this.tabIndex == 0) {
                showList(inventory.filterByCategory(new int[]{0}), 3, 25);
            }
        } else if (isKeyPressed(1026)) {
            this.tabIndex = (byte) ((this.tabIndex + 1) % 3);
            if (this.tabIndex == 1) {
                showList(inventory.filterByCategory(new int[]{2, 1}), 3, 25);
            } else if (this.tabIndex == 0) {
                showList(inventory.filterByCategory(new int[]{0}), 3, 25);
            }
        }
        // This is not an else branch. After a tab change, the new tab's input handling runs in the
        // same call.
        if (this.tabIndex == 0) {
            listPanel.handleKeys();
            if (isKeyPressed(176)) {
                this.itemActionIndex = 0;
                // A confirm on an empty list stays on this screen. Input is cleared either way, so
                // the key is not read again by the next state.
                if (!listPanel.isEmpty()) {
                    enterState((byte) 19, 2);
                }
                clearInput();
                return;
            }
            return;
        }
        if (this.tabIndex == 1) {
            listPanel.handleKeys();
            return;
        }
        if (this.tabIndex == 2) {
            if (isKeyPressed(176)) {
                if (!dialogs.isEmpty()) {
                    this.effectSprite = createSprite(118, 0, false);
                    enterState((byte) 32, 4);
                    return;
                }
                return;
            }
            if (isKeyPressed(260)) {
                this.dialogCursor--;
                if (this.dialogCursor < 0) {
                    this.dialogCursor = dialogs.size() - 1;
                }
            } else if (isKeyPressed(2056)) {
                // The guard keeps the modulo away from a zero size when there are no forge
                // entries.
                if (!dialogs.isEmpty()) {
                    // The byte cast assumes fewer than 128 forge entries. A larger index would
                    // turn negative.
                    this.dialogCursor = (byte) ((this.dialogCursor + 1) % dialogs.size());
                }
            }
        }
    }

    /**
     * The selected tab's frame moves 42 px per tab. For example, i3 = 1 places it at i4 + 67. i
     * and i2 only center the tab row and arrows.
     */
    private void drawSaveDialog(Graphics graphics, int i, int i2, int i3) {
        int i4 = (240 - i) / 2;
        int i5 = (320 - i2) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099, 16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(60), i4 + 25 + (i3 * 42), i5 - 9, 40, 23, 7160099, 16768926);
        this.arrowTick++;
        drawFrame(graphics, 0, getImage(70), (i4 + 5) - ((this.arrowTick % 4) / 3), i5 - 3, 0, 0, 10, 9);
        drawFrame(graphics, 0, getImage(70), ((i4 + i) - 10) + ((this.arrowTick % 4) / 3), i5 - 3, 2, 0, 10, 9);
        drawFrame(graphics, 0, getImage(90), i4 + 31, i5 - 4, 0, 0, 28, 14);
        drawFrame(graphics, 2, getImage(90), i4 + 75, i5 - 4, 0, 0, 28, 14);
        drawFrame(graphics, 3, getImage(90), i4 + 115, i5 - 4, 0, 0, 28, 14);
        if (this.tabIndex == 0) {
            drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
            drawFrame(graphics, 0, getImage(76), 50, 76, 0, 0, 39, 11);
            drawFrame(graphics, 1, getImage(76), 147, 76, 0, 0, 39, 11);
            // The last argument passed to paintList is -1 when there is nothing to list.
            if (!listPanel.isEmpty()) {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, listPanel.cursor, listPanel.items, listPanel.size, 1);
            } else {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, listPanel.cursor, listPanel.items, listPanel.size, -1);
            }
        }
        if (this.tabIndex == 1) {
            drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
            drawFrame(graphics, 0, getImage(76), 50, 76, 0, 0, 39, 11);
            drawFrame(graphics, 1, getImage(76), 147, 76, 0, 0, 39, 11);
            if (!listPanel.isEmpty()) {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, listPanel.cursor, listPanel.items, listPanel.size, 1);
            } else {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, listPanel.cursor, listPanel.items, listPanel.size, -1);
            }
        }
        if (this.tabIndex == 2) {
            drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
            drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
            drawFrame(graphics, 0, getImage(76), 50, 76, 0, 0, 39, 11);
            drawFrame(graphics, 1, getImage(76), 147, 76, 0, 0, 39, 11);
            if (!dialogs.isEmpty()) {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, this.dialogCursor, dialogs, dialogs.size(), 6);
            } else {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, this.dialogCursor, dialogs, dialogs.size(), -1);
            }
        }
    }

    private void drawUnitDetail(Graphics g, int w, int h, Combatant c) {
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        drawFramedPanel(g, getImage(58), 35, 40, 175, 208, 7160099, 16711552);
        drawFramedPanel(g, getImage(59), x + 8, y - 10, w - 10, 64, 16768926, -1);
        drawFramedPanel(g, getImage(59), x + 8, y + 56, w - 10, 130, 16768926, -1);
        drawFramedPanel(g, getImage(60), x + 10, y - 5, 55, 55, 7160099, 16768926);
        // The actor is looked up by roleId in the array filled when this screen was entered from
        // the menu. update() advances its animation once per paint.
        actors[c.roleId].draw(g, x + 10 + 28, y + 45, false, false, false);
        actors[c.roleId].update();
        if (party.size() > 1) {
            this.arrowTick++;
            drawFrame(g, 0, getImage(70), (x + 10) - ((this.arrowTick % 4) / 3), y + 23, 0, 0, 10, 9);
            drawFrame(g, 0, getImage(70), ((x + 53) + ((this.arrowTick % 4) / 3)) - 0, y + 23, 2, 0, 10, 9);
        }
        g.setColor(16513520);
        // The highlight row sits 24 px per cursor step below the equipment panel top. For example,
        // detailCursor 2 puts it at y + 104.
        g.fillRect(x + 8, y + 56 + (detailCursor * 24), w - 10, textFont.getHeight() - 1);
        drawFrame(g, c.roleId, getImage(67), x + 70 + 5, y - 5, 0, 20, 33, 13);
        g.drawImage(getImage(65), (x + 70 + 25) + 33, y - 4, 20);
        drawText(g, getImage(72), String.valueOf(c.level), "0123456789/[", x + 70 + 27 + 33 + 13, y - 4, 6, 9, 0, 1, String.valueOf(c.level).length());
        drawFrame(g, 0, getImage(93), x + 55 + 15, y + 10, 0, 20, 28, 14);
        drawFrame(g, 1, getImage(93), x + 55 + 15, y + 37, 0, 20, 28, 14);
        g.setColor(0);
        g.fillRect(x + 70 + 6 + 28, y + 15 + 2, 62, 10);
        g.fillRect(x + 70 + 6 + 28, y + 35 + 2, 62, 10);
        g.setColor(10380860);
        g.fillRect(x + 70 + 7 + 28, (y + 15) + 3, 60, 8);
        g.fillRect(x + 70 + 7 + 28, (y + 35) + 3, 60, 8);
        g.setColor(16267305);
        // Same scaling as the card view: hp * 60 / maxHp, so maxHp and maxMp must be non-zero.
        g.fillRect(x + 70 + 7 + 28, (y + 15) + 3, (c.hp * 60) / c.maxHp, 8);
        g.setColor(2596602);
        g.fillRect(x + 70 + 7 + 28, (y + 35) + 3, (c.mp * 60) / c.maxMp, 8);
        drawText(g, getImage(72), String.valueOf(new StringBuffer().append(c.hp).append("/").append(c.maxHp).toString()), "0123456789/[", x + 70 + 6 + 28, y + 10 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(c.hp).append("/").append(c.maxHp).toString()).length());
        drawText(g, getImage(72), String.valueOf(new StringBuffer().append(c.mp).append("/").append(c.maxMp).toString()), "0123456789/[", x + 70 + 6 + 28, y + 30 + 3, 6, 9, 0, 1, String.valueOf(new StringBuffer().append(c.mp).append("/").append(c.maxMp).toString()).length());
        drawFrame(g, 0, getImage(83), x + 20, y + 58, 0, 0, 27, 13);
        g.setColor(0);
        // Empty slots show only their label. A filled slot's name comes from itemDefs, indexed by
        // the equipped item's id.
        if (c.equipment[0] != null) {
            g.drawString(itemDefs[c.equipment[0].id].name, x + 65, y + 58 + 0, 0);
        }
        drawFrame(g, 1, getImage(83), x + 20, y + 58 + 24, 0, 0, 27, 13);
        if (c.equipment[1] != null) {
            g.drawString(itemDefs[c.equipment[1].id].name, x + 65, y + 58 + 18, 0);
        }
        drawFrame(g, 2, getImage(83), x + 20, y + 58 + 48, 0, 0, 27, 13);
        if (c.equipment[2] != null) {
            g.drawString(itemDefs[c.equipment[2].id].name, x + 65, y + 58 + 36 + 0, 0);
        }
        drawFrame(g, 3, getImage(83), x + 20, y + 58 + 72, 0, 0, 27, 13);
        if (c.equipment[3] != null) {
            g.drawString(itemDefs[c.equipment[3].id].name, x + 65, y + 58 + 54, 0);
        }
        drawFrame(g, 4, getImage(83), x + 20, y + 58 + 96, 0, 0, 27, 13);
        if (c.equipment[4] != null) {
            g.drawString(itemDefs[c.equipment[4].id].name, x + 65, y + 58 + 72, 0);
        }
        g.drawImage(getImage(97), x + 15, y + h - 36, 0);
        g.drawImage(getImage(99), x + 80, y + h - 36, 0);
        g.drawImage(getImage(100), x + 110, y + h - 36, 0);
        g.drawImage(getImage(103), x + 133, y + h - 36, 0);
    }
}
