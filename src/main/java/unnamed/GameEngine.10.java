package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int smallFontHeight;
    public Main main;
    public boolean paused;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean menuVisible;
    public static boolean dialogVisible;
    public static Scene scene;
    public static Actor[] partyActors;
    public static Actor[] enemyActors;
    public static Vector combatants;
    public static int mapId;
    public static boolean inBattle;
    public static int battleTurn;
    public static boolean battleOver;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static boolean autoMode;
    public static int gold;
    public static short descScroll;
    public static int animY;
    public static boolean bossFight;
    public static byte currentState;
    private byte lastKey2;
    private byte lastAction;
    public static int fpsCounter;
    public int spriteId;
    public Actor[] loadingSprites;
    public boolean canSave;
    public boolean busy2;
    public boolean animated;
    public int cursorRow;
    public int cursorCol;
    public static String[] helpTexts;
    public static int helpCount;
    public static int helpPage;
    public static int helpIndex;
    public static boolean clearBackground;
    public static Image backgroundImage;
    public static boolean autoScroll;
    public static boolean hasSfx;
    public static String infoTitle;
    public static int infoIndex;
    public static boolean firstRun;
    public static String[] infoLines;
    public static char[][] glyphs;
    public static int infoLineIdx;
    public static int infoCharIdx;
    public static boolean infoWrapped;
    public static boolean confirmed2;
    public static final int nameBoxWidth;
    public static int promptCode;
    public static Image iconSheet;
    public static int[] panelIds;
    public static int listTicker;
    public static int iconFrameCount;
    public static byte displayMode;
    public static byte language;
    public static EquipData[] itemDefs;
    public static Inventory cursorPanel;
    public static Skill[] skillDefs;
    public static ForgeData[] forgeTable;
    public static int cursorX3;
    public static int cursorY4;

    private void paintSlide(Graphics g) {
        if (!this.animated) {
            return;
        }
        fillScreen(g, 0);
        g.drawImage(getImage(33), 70, 133, 0);
        // The four sprites follow each other 40 px apart along y 280. Their x is driven by the
        // transition progress in cursorRow.
        this.loadingSprites[0].paint(g, 0 + this.cursorRow, 280, false, false, false);
        this.loadingSprites[2].paint(g, -40 + this.cursorRow, 280, false, false, false);
        this.loadingSprites[3].paint(g, -80 + this.cursorRow, 280, false, false, false);
        this.loadingSprites[1].paint(g, -120 + this.cursorRow, 280, false, false, false);
        for (int i = 0; i < this.loadingSprites.length; i++) {
            this.loadingSprites[i].nextFrame();
        }
    }

    private static void showScrollText(String text, boolean clear, boolean scroll, Image bg) {
        helpTexts = wrapText(text, font, 240, '^');
        // Scrolling starts at 320, the bottom of the 240x320 screen, so the text enters from
        // below.
        helpCount = helpTexts.length * frameHeight;
        helpPage = 320;
        helpIndex = 0;
        clearBackground = clear;
        backgroundImage = bg;
        autoScroll = scroll;
    }

    /**
     * The text moves up 2 px per call, and helpCount is the total text height in pixels.
     */
    private static void updateScroll() {
        helpPage -= 2;
        int end = helpPage + helpCount;
        if (currentState != 6 && currentState != 5) {
            // stop once the last line is on screen, then close after a pause if requested
            if (end < 320) {
                helpPage += 2;
                // Once the text has stopped, an auto-scroll panel closes on the 42nd further call.
                if (autoScroll && helpIndex++ > 40) {
                    closeScrollText();
                }
            }
        } else if (end < 0) {
            // In states 5 and 6 the text never stops. Once it has left the top, it restarts from
            // the bottom edge.
            helpPage = 320;
            return;
        }
    }

    private static void closeScrollText() {
        // helpTexts is cleared before the callback, and the background image is handed over before
        // it is dropped.
        helpTexts = null;
        onScrollTextEnd(backgroundImage);
        backgroundImage = null;
    }

    private static void paintScrollText(Graphics g) {
        if (clearBackground) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 120, 160, 3);
        }
        // helpTexts must be set, so this is only valid between showScrollText and closeScrollText.
        for (int i = 0; i < helpTexts.length; i++) {
            g.setColor(0);
            g.drawString(helpTexts[i], 120, (i * frameHeight) + helpPage, 17);
        }
    }

    private static void openInfo(String title, String text, int icon) {
        // icon is 1-based into panelIds, and 0 means no icon. closeInfo uses the same numbering to
        // release the image.
        if (icon != 0) {
            iconSheet = getImage(panelIds[icon - 1]);
        }

        // Actors with action 4 or above are set back to action minus 4.
        for (int i = 0; i < Actor.instances.length; i++) {
            if (Actor.instances[i] != null && Actor.instances[i].getAction() >= 4) {
                Actor.instances[i].setAction(Actor.instances[i].getAction() - 4, true);
            }
        }
        selectedRow = 0;
        selectedCol = randomInRange(0, 1, 2);
        confirmed2 = false;
        if (iconSheet != null) {
            iconFrameCount = 6;
            // The icon sheet holds 6 frames stacked vertically, so one frame is a sixth of its
            // height.
            curY = iconSheet.getHeight() / 6;
            curX = 0;
        }
        hasSfx = true;
        firstRun = false;
        infoTitle = title;
        infoIndex = icon;
        // Centres the title inside nameBoxWidth after a 5 px margin. For example, a width of 100
        // and a title 60 wide give 5 + 20 = 25.
        promptCode = 5 + (nameBoxWidth - font.stringWidth(title)) / 2;
        infoLines = new String[3];
        glyphs = new char[2][];
        infoLineIdx = 0;
        infoCharIdx = 0;
        infoWrapped = false;
        parseText(text);
        resetScrollState();
        // parseText must have filled infoLines[2] with a non-null string. If that string is not
        // empty, it must be valid hex after its first two characters, otherwise parseInt throws.
        if (!infoLines[2].equals("")) {
            Integer.parseInt(infoLines[2].substring(2, infoLines[2].length()), 16);
        }
        clearInput();
    }

    private static void closeInfo() {
        hasSfx = false;
        firstRun = true;
        infoTitle = null;
        iconSheet = null;
        if (infoIndex != 0) {
            clearImage(panelIds[infoIndex - 1]);
        }
        infoLines = null;
        glyphs = null;
    }

    private static void releaseLoadingImage() {
        clearImage(33);
    }

    /**
     * The first call runs the leave and command hooks once, guarded by canSave. An animated
     * transition then returns on every call until the thread has pushed cursorRow to 256. A
     * non-animated one completes in this same call.
     */
    private void finishTransition() {
        if (!this.canSave) {
            if ((this.spriteId & 2) != 0) {
                leaveState(this.lastKey2);
            }
            if ((this.spriteId & 4) != 0) {
                runCommand(this.lastAction);
            }
            if (!this.animated) {
                this.cursorRow = 254;
            }
            this.canSave = true;
        }
        if ((!this.canSave || this.cursorRow < 256) && this.animated) {
            return;
        }
        this.busy2 = false;
        clearInput();
        currentState = this.lastAction;
        // Setting 256 here also stops the progress thread if it is still running.
        this.cursorRow = 256;
        refreshLayout();
        releaseLoadingImage();
        if ((this.spriteId & 0x10) != 0) {
            playSound(cursorX3, cursorY4);
        }

    }

    private void startTransition() {
        this.canSave = false;
        this.busy2 = true;
        this.cursorRow = 0;
        this.cursorCol = 1;
        if (this.animated) {
            getImage(33);
            for (int i = 0; i < this.loadingSprites.length; i++) {
                if (this.loadingSprites[i] == null) {
                    this.loadingSprites[i] = createSprite(4 + i, 0, false);
                    this.loadingSprites[i].setAction(6, true);
                }
            }
            // This thread is started only for animated transitions. It moves cursorRow from 0
            // towards 256 by cursorCol every 30 ms and repaints each step.
            new Thread() {
                private final GameEngine engine;

                {
                    engine = GameEngine.this;
                }

                public final void run() {
                    // The loop ends only when cursorRow equals exactly 256. The clamp below keeps
                    // the progress from stepping past that value, which would leave this loop
                    // running forever.
                    while (engine.cursorRow != 256) {
                        engine.cursorRow = engine.cursorRow + engine.cursorCol;
                        // Before finishTransition sets canSave the step stays at 1. After that it
                        // jumps to the cap of 10, so the rest of the slide finishes quickly.
                        if (engine.canSave) {
                            if (engine.animated) {
                                engine.cursorCol += 10;
                                if (engine.cursorCol > 10) {
                                    engine.cursorCol = 10;
                                }
                            } else {
                                engine.cursorRow = 256;
                            }
                        }
                        if (engine.cursorRow > 256) {
                            engine.cursorRow = 256;
                        }
                        try {
                            engine.repaint();
                            engine.serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * spriteId is a bit set. Bit 1 animates the transition, 2 calls leaveState with the old state,
     * and 4 calls runCommand with the new state. Bit 8 stops the current sound first, and 0x10
     * plays cursorX3/cursorY4 once the transition ends.
     */
    public final void enterState(byte lastAction, int spriteId) {
        clearInput();
        this.spriteId = spriteId;
        if ((spriteId & 8) != 0) {
            stopCurrentSound();
        }
        fpsCounter = 0;
        this.lastAction = lastAction;
        // The old state is kept so finishTransition can leave it. currentState changes only when
        // the transition completes.
        lastKey2 = currentState;
        this.animated = (spriteId & 1) != 0;
        startTransition();
    }

    /**
     * Folds a and b with operator code op. Codes 0, 7 and 11 use only b, and code 6 adds exactly
     * like code 1. Any unknown code returns a. Codes 4 and 5 throw ArithmeticException when b is
     * 0.
     */
    private static short compute(int a, int op, int b) {
        int n;
        switch (op) {
            default:
                n = a;
                break;
            case 0:
                n = b;
                break;
            case 1:
                n = a + b;
                break;
            case 2:
                n = a - b;
                break;
            case 3:
                n = a * b;
                break;
            case 4:
                n = a / b;
                break;
            case 5:
                n = a % b;
                break;
            case 6:
                n = a + b;
                break;
            case 7:
                n = Math.abs(b);
                break;
            case 8:
                n = a & b;
                break;
            case 9:
                n = a | b;
                break;
            case 10:
                n = a ^ b;
                break;
            case 11:
                n = ~b;
                break;
            case 12:
                n = a << b;
                break;
            case 13:
                n = a >> b;
                break;
        }
        // Only results above Short.MAX_VALUE throw. Every other int result is narrowed by the cast
        // below.
        if (n > Short.MAX_VALUE) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) n;
    }

    /**
     * The game is paused and the sound stopped whenever the canvas is hidden. bossFight stays true
     * until showNotify.
     */
    public final void hideNotify() {
        bossFight = true;
        if (!paused) {
            paused = true;
        }
        stopSound(cursorX3, false);
    }

    public final void showNotify() {
        bossFight = false;
    }

    public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width > 0 && height > 0) {
            // fully opaque colours can use a plain fill
            if ((argb & 0xff000000) == 0xff000000) {
                g.setColor(argb);
                g.fillRect(x, y, width, height);
                return;
            }
            // A zero alpha byte draws nothing. Partial alpha goes through drawRGB with alpha
            // processing enabled.
            if ((argb & 0xff000000) != 0) {
                int[] pixels = new int[width * height];
                pixels[0] = argb;
                int chunk;
                // fill the buffer by repeatedly doubling the copied part
                for (int filled = 1; filled < pixels.length; filled += chunk) {
                    chunk = filled;
                    // The last copy is trimmed to fit. For example, 10 pixels are filled by copies
                    // of 1, 2 and 4 followed by a final copy of 2.
                    if (filled + chunk > pixels.length) {
                        chunk = pixels.length - filled;
                    }
                    System.arraycopy(pixels, 0, pixels, filled, chunk);
                }
                g.drawRGB(pixels, 0, width, x, y, width, height, true);
            }
        }
    }

    public static void drawFramedPanel(Graphics g, Image sheet, int x, int y, int width, int height, int bgColor, int borderColor) {
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        // With -1 no border is drawn. Otherwise a black 1 px outline is drawn with the border
        // colour inset 1 px inside it.
        if (borderColor != -1) {
            g.setColor(0);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(borderColor);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        // Each corner uses the top-left quarter of the sheet with frame index 0 to 3, placed flush
        // with its own corner of the panel.
        drawFrame(g, 0, sheet, x, y, 0, 0, sheet.getWidth() / 2, sheet.getHeight() / 2);
        drawFrame(g, 1, sheet, (x + width) - (sheet.getWidth() / 2), y, 0, 0, sheet.getWidth() / 2, sheet.getHeight() / 2);
        drawFrame(g, 2, sheet, x, (y + height) - (sheet.getHeight() / 2), 0, 0, sheet.getWidth() / 2, sheet.getHeight() / 2);
        drawFrame(g, 3, sheet, (x + width) - (sheet.getWidth() / 2), (y + height) - (sheet.getHeight() / 2), 0, 0, sheet.getWidth() / 2, sheet.getHeight() / 2);
    }

    /**
     * count is the selected item index. Type 2 keeps the highlight on row 2, types 0, 4 and 5 on
     * row 4, and the others on row 5. The list scrolls by whole rows to hold it there. For
     * example, type 0 with count 7 scrolls by 3 rows and highlights row 4. Type -1 paints only the
     * background.
     */
    public static void paintList(Graphics g, int x, int y, int width, int height, int bgColor, int borderColor, int count, Vector items, int visibleRows, int type) {
        int oy = y;
        int selectionRow = count;
        int scrollOffset = 0;
        // scroll the rows so the selected one stays inside the visible area
        switch (type) {
            case 2:
                if (count > 2) {
                    scrollOffset = (count - 2) * frameHeight;
                    selectionRow = 2;
                }
                break;
            case 5:
            case 4:
            case 0:
                if (count > 4) {
                    scrollOffset = (count - 4) * frameHeight;
                    selectionRow = 4;
                }
                break;
            default:
                if (count > 5) {
                    scrollOffset = (count - 5) * frameHeight;
                    selectionRow = 5;
                }
                break;
        }
        y -= scrollOffset;
        g.setColor(bgColor);
        g.fillRect(x, oy, width, height);
        if (type != -1) {
            g.setColor(borderColor);
            g.fillRect(x, oy + (selectionRow * frameHeight), width, frameHeight);
            // scroll bar
            g.setColor(bgColor);
            g.fillRect(x + width + 3, oy, 3, height);
            g.setColor(borderColor);
            // The thumb is height/visibleRows tall and moves down by that amount for each selected
            // index.
            g.fillRect(x + width + 3, oy + (count * height / visibleRows), 3, height / visibleRows);
            listTicker += 5;
            // Rows are read with elementAt(0..visibleRows-1), so items needs at least visibleRows
            // elements. Null entries are skipped.
            for (int i = 0; i < visibleRows; i++) {
                // Row text is clipped to the list box so scrolled rows do not spill outside it.
                // The clip is widened back to the full column height after each row.
                g.setClip(x, oy, width, height);
                switch (type) {
                    case 0:
                        if ((Skill) items.elementAt(i) != null) {
                            drawString(g, ((Skill) items.elementAt(i)).name, x, y + (i * frameHeight));
                            drawString(g, String.valueOf(((Skill) items.elementAt(i)).cost), (x + width) - font.stringWidth(String.valueOf(((Skill) items.elementAt(i)).cost)), y + (i * frameHeight));
                            break;
                        }
                        continue;
                    case 1:
                        if ((Item) items.elementAt(i) != null) {
                            drawString(g, ((Item) items.elementAt(i)).name, x, y + (i * frameHeight));
                            drawString(g, String.valueOf(((Item) items.elementAt(i)).quantity), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).quantity)), y + (i * frameHeight));
                        }
                        g.setClip(x, 0, width, 320);
                        continue;
                    case 2:
                        if ((EquipData) items.elementAt(i) != null) {
                            for (int j = 0; j < itemDefs[((EquipData) items.elementAt(i)).defIndex].users.length; j++) {
                                if (indexOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].users, ((Combatant) combatants.elementAt(animY)).classId) != -1) {
                                    switch (itemDefs[((EquipData) items.elementAt(i)).defIndex].kind) {
                                        case 0:
                                            drawString(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * frameHeight));
                                            break;
                                        case 1:
                                            drawString(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * frameHeight));
                                            break;
                                        case 2:
                                            drawString(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * frameHeight));
                                            break;
                                        case 3:
                                            drawString(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * frameHeight));
                                            break;
                                    }
                                    g.drawImage(getImage(65), ((x + width) - 13) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)) - 5, (y + 5) + (i * frameHeight), 20);
                                    drawText(g, getImage(72), String.valueOf(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)), "0123456789/[", (x + width) - font.stringWidth(String.valueOf(((EquipData) items.elementAt(i)).level)), (y + 5) + (i * frameHeight), 6, 9, 0, 1, String.valueOf(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)).length());
                                } else {
                                    drawString(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * frameHeight));
                                    g.drawImage(getImage(65), ((x + width) - 13) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)) - 5, (y + 5) + (i * frameHeight), 20);
                                    drawText(g, getImage(72), String.valueOf(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)), "0123456789/[", (x + width) - font.stringWidth(String.valueOf(((EquipData) items.elementAt(i)).level)), (y + 5) + (i * frameHeight), 6, 9, 0, 1, String.valueOf(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)).length());
                                }
                            }
                        }
                        g.setClip(x, 0, width, 320);
                        continue;
                    case 3:
                        if ((Settings) items.elementAt(i) != null) {
                            drawString(g, ((Settings) items.elementAt(i)).title, x, y + (i * frameHeight));
                            drawString(g, ((Settings) items.elementAt(i)).completed ? "已完成" : "未完成", (x + width) - font.stringWidth("未完成"), y + (i * frameHeight));
                        }
                        continue;
                    case 4:
                        if ((Item) items.elementAt(i) != null) {
                            drawString(g, ((Item) items.elementAt(i)).name, x, y + (i * frameHeight));
                            if (currentState == 27) {
                                if (displayMode == 1) {
                                    drawString(g, String.valueOf(((Item) items.elementAt(i)).quantity), (x + (width / 2)) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).quantity)), y + (i * frameHeight));
                                    // With displayMode 1 the list shows quantity and a quarter of
                                    // the price, so a price of 100 shows as 25.
                                    drawString(g, String.valueOf(((Item) items.elementAt(i)).price / 4), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).price / 4)), y + (i * frameHeight));
                                } else if (displayMode == 0) {
                                    drawString(g, String.valueOf(((Item) items.elementAt(i)).price), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).price)), y + (i * frameHeight));
                                }
                            } else {
                                drawString(g, String.valueOf(((Item) items.elementAt(i)).quantity), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).quantity)), y + (i * frameHeight));
                            }
                        }
                        g.setClip(x, 0, width, 320);
                        continue;
                    case 5:
                        if ((EquipData) items.elementAt(i) != null) {
                            drawString(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * frameHeight));
                            if (language == 0) {
                                drawString(g, String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price), (x + width) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price)), y + (i * frameHeight));
                            } else if (language == 1) {
                                drawString(g, String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price / 4), (x + width) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price / 4)), y + (i * frameHeight));
                            }
                        }
                        g.drawImage(getImage(65), x + font.stringWidth(String.valueOf("四个文字")) + 5, (y + 5) + (i * frameHeight), 20);
                        drawText(g, getImage(72), String.valueOf(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)), "0123456789/[", x + font.stringWidth(String.valueOf("四个文字")) + 5 + 13, (y + 5) + (i * frameHeight), 6, 9, 0, 1, String.valueOf(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)).length());
                        break;
                    case 6:
                        if ((ForgeData) items.elementAt(i) != null) {
                            drawString(g, forgeTable[((ForgeData) items.elementAt(i)).recipeIndex].name, x, y + (i * frameHeight));
                        }
                        break;
                    default:
                        continue;
                }
                g.setClip(x, 0, width, 320);
            }
            g.setClip(x, 0, width, 320);
            switch (type) {
                case 0:
                    // The description of the selected entry is drawn below the list, at a row
                    // offset fixed per type.
                    drawImageBar(g, skillDefs[((Skill) items.elementAt(count)).tableIndex].description, x + 10, oy + (6 * frameHeight), descScroll, width);
                    break;
                case 1:
                    drawImageBar(g, cursorPanel.getSelected().description, x + 10, oy + (6 * frameHeight), descScroll, width);
                    break;
                case 2:
                    drawImageBar(g, itemDefs[((EquipData) items.elementAt(count)).defIndex].description, x + 10, oy + (3 * frameHeight), descScroll, width);
                    break;
                case 4:
                    drawImageBar(g, cursorPanel.getSelected().description, x + 10, oy + (5 * frameHeight), descScroll, width);
                    break;
                case 5:
                    drawImageBar(g, itemDefs[((EquipData) items.elementAt(count)).defIndex].description, x + 10, oy + (5 * frameHeight), descScroll, width);
                    break;
                case 6:
                    drawImageBar(g, forgeTable[((ForgeData) items.elementAt(count)).recipeIndex].description, x + 10, oy + (6 * frameHeight), descScroll, width);
                    break;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public static final int frameHeight;
    public static int curX;
    public static int curY;
    public static int selectedRow;
    public static int selectedCol;
}
