package unnamed;

import game.Main;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable
{
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font font;
  public static final int charWidth;
  public static final int lineHeight;
  public Main game;
  public static boolean musicEnabled;
  public boolean dirty;

  public static boolean gameOver;
  public static boolean battleMode;
  public static Camera currentMenu;
  public static Camera mapB;
  public static BattleScene dialog2;
  public static Actor[] sprites;
  public static Actor cursorSprite;
  public static Actor hoveredItem;
  public static Actor[] actors;
  public static Combatant[] heroes;

  public static Vector party;
  public static Vector cacheList;
  public static boolean cameraLocked;

  public static int cursorY;
  public static int cursorX;

  public static Actor activeUnit;
  public static boolean battleOver2;

  public static int damage;
  public static int effectTimer;
  public static int cursorIndex;
  public static int cursorY2;
  public static boolean effectActive;

  public int frameCounter2;

  public int mapY;

  public int bounceOffsetB;
  public static short baseSpeed;
  public static byte currentState;
  public static boolean hasSfx;
  public static String infoTitle;
  public static int infoIndex;
  public static boolean firstRun;
  public static String[] infoLines;
  public static char[][] glyphs;
  public static final int textMaxChars;
  public static int infoLineIdx;
  public static int infoCharIdx;
  public static int textY;
  public static int textStart;
  public static int textEnd;
  public static boolean infoWrapped;
  public static int selectedRow;
  public static int selectedCol;
  public static boolean confirmed2;
  public static final int buttonWidth;
  public static final int buttonX;
  public static final int nameBoxWidth;
  public static final int nameBoxHeight;
  public static final int nameBoxY;
  public static final int nameTextY;
  public static final int nameBoxX;
  public static int promptCode;
  public static Image iconSheet;
  public static int cooldown;
  public static String pendingMessage;
  public static int messageTimer;
  public static final int dialogWidth;
  public static final int dialogY;
  public static final int dialogTextX;
  public static boolean confirmed;
  public static String confirmText;
  public static int confirmIndex;
  public static final int listX;
  public static final int listTextX;
  public static boolean listOpen;
  public static String listTitle;
  public static int listIndex;
  public static boolean hasPendingBattle;
  public static int listScroll;
  public static final int dialogHeight;
  public static final int listY;
  public static final int listTextY;
  public static boolean panelOpen;
  public static boolean hasPendingShop;
  public static int panelIndex;
  public static String[] panelLabels;
  public static int panelCount;
  public static int panelScroll;
  public static int panelMax;
  public static boolean panelScrolling;
  public static String[] shopItems;
  public static int shopIndex;
  public static boolean hasPendingItem;
  public static boolean shopBuying;
  public static Image shopImage;
  public static int shopPrice;
  public static int shopCount;
  public static int shopSelected;
  public static boolean equipOpen;
  public static boolean autoRepeat;
  public static int equipIndex;
  public static int equipSlot;
  public static boolean showPanelB;
  public static boolean hasPendingMove;
  public static int statusIndex;
  public static int statusScroll;
  public static boolean showBackdrop;
  public static boolean hasPendingEncounter;
  public static int skillSelected;
  public static int skillScroll;
  public static final int[] dirDx;
  public static final int[] dirDy;

  public static byte displayMode;

  public static byte language;

  public static EquipData[] itemDefs;

  public static Inventory cursorPanel;

  public static Skill[] items;

  public static ForgeData[] forgeTable;

  /**
   * Draws a scrolling list panel with a highlight bar, a scrollbar and a description of the
   * selected entry. mode picks the entry type: 0 Skill, 1 and 4 Item, 2 and 5 EquipData, 3
   * Settings, 6 ForgeData. Mode -1 only fills the background. count is the selected index, and
   * entries needs at least rows elements.
   */
  public static void drawList(Graphics graphics, int x, int y, int width, int height, int bgColor, int barColor, int count, Object[] entries, int rows, int mode)
  {
    int baseY = y;
    int shownCount = count;

    // The highlight stays on row 2 in mode 2, on row 4 in modes 0, 4 and 5, and on row 5
    // otherwise. Below that, text moves up instead. Example: mode 1, count 7, lineHeight 16 moves
    // y up by 32 and draws the bar at baseY + 80.
    if (mode == 2)
    {
      if (count > 2)
      {
        y -= (count - 2) * lineHeight;
        shownCount = 2;
      }
    }
    else if ((mode == 5) || (mode == 4) || (mode == 0))
    {
      if (count > 4)
      {
        y -= (count - 4) * lineHeight;
        shownCount = 4;
      }
    }
    else if (count > 5)
    {
      y -= (count - 5) * lineHeight;
      shownCount = 5;
    }

    // The background is filled before the mode check, so mode -1 still clears the panel area.
    graphics.setColor(bgColor);
    graphics.fillRect(x, baseY, width, height);

    if (mode == -1)
    {
      // Every exit leaves the clip at the full 240x320 screen.
      graphics.setClip(0, 0, 240, 320);
      return;
    }

    graphics.setColor(barColor);
    // The bar is placed from baseY, not the shifted y, so it stays still while the text scrolls
    // under it.
    graphics.fillRect(x, baseY + shownCount * lineHeight, width, lineHeight);
    graphics.setColor(bgColor);
    graphics.fillRect(x + width + 3, baseY, 3, height);
    graphics.setColor(barColor);
    // rows must not be zero. With height 96, rows 8 and count 3, the thumb sits at baseY + 36 and
    // is 12 pixels tall.
    graphics.fillRect(x + width + 3, baseY + count * height / rows, 3, height / rows);

    cooldown += 5;

    for (int row = 0; row < rows; row++)
    {
      // The clip cuts off rows that scrolling pushed above or below the panel.
      graphics.setClip(x, baseY, width, height);

      switch (mode)
      {
      case 0:
        // A null slot leaves its row blank.
        if ((Skill)entries[row] != null)
        {
          drawBlackText(graphics, ((Skill)entries[row]).name, x, y + row * lineHeight);
          drawBlackText(graphics, String.valueOf(((Skill)entries[row]).level), x + width - font.stringWidth(String.valueOf(((Skill)entries[row]).level)), y + row * lineHeight);
        }

        break;
      case 1:
        if ((Item)entries[row] != null)
        {
          drawBlackText(graphics, ((Item)entries[row]).name, x, y + row * lineHeight);
          drawBlackText(graphics, String.valueOf(((Item)entries[row]).stackCount), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).stackCount)), y + row * lineHeight);
        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 2:
        if ((EquipData)entries[row] != null)
        {
          drawBlackText(graphics, ((EquipData)entries[row]).name, x, y + row * lineHeight);
          // Both labels are right-aligned by the same width, so they start at the same x.
          drawBlackText(graphics, ((EquipData)entries[row]).equipped ? "已装备" : "未装备", x + width - font.stringWidth("未装备"), y + row * lineHeight);
        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 3:
        if ((Settings)entries[row] != null)
        {
          drawBlackText(graphics, ((Settings)entries[row]).title, x, y + row * lineHeight);
          drawBlackText(graphics, ((Settings)entries[row]).visible ? "已完成" : "未完成", x + width - font.stringWidth("未完成"), y + row * lineHeight);
        }

        break;
      case 4:
        if ((Item)entries[row] != null)
        {
          drawBlackText(graphics, ((Item)entries[row]).name, x, y + row * lineHeight);

          // In state 27, displayMode 1 shows the count in the middle and weight / 4 at the right,
          // and displayMode 0 shows the weight. Any other displayMode shows only the name.
          if (currentState == 27)
          {
            if (displayMode == 1)
            {
              drawBlackText(graphics, String.valueOf(((Item)entries[row]).stackCount), x + width / 2 - font.stringWidth(String.valueOf(((Item)entries[row]).stackCount)), y + row * lineHeight);
              drawBlackText(graphics, String.valueOf(((Item)entries[row]).weight / 4), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).weight / 4)), y + row * lineHeight);
            }
            else if (displayMode == 0)
            {
              drawBlackText(graphics, String.valueOf(((Item)entries[row]).weight), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).weight)), y + row * lineHeight);
            }

          }
          else
          {
            drawBlackText(graphics, String.valueOf(((Item)entries[row]).stackCount), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).stackCount)), y + row * lineHeight);
          }
        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 5:
        if ((EquipData)entries[row] != null)
        {
          drawBlackText(graphics, itemDefs[((EquipData)entries[row]).defIndex].name, x, y + row * lineHeight);

          // Language 0 shows the full price and language 1 shows price / 4 (integer division, so
          // 10 shows as 2). Any other language shows no price.
          if (language == 0)
            drawBlackText(graphics, String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price), x + width - font.stringWidth(String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price)), y + row * lineHeight);
          else if (language == 1)
          {
            drawBlackText(graphics, String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price / 4), x + width - font.stringWidth(String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price / 4)), y + row * lineHeight);
          }

        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 6:
        if ((ForgeData)entries[row] != null)
        {
          drawBlackText(graphics, forgeTable[((ForgeData)entries[row]).defIndex].name, x, y + row * lineHeight);
        }
      }

      graphics.setClip(x, 0, width, 320);
    }

    // Modes 0, 2, 5 and 6 read entries[count], which must not be null. Modes 1 and 4 take the
    // description from cursorPanel. Mode 3 has none.
    graphics.setClip(x, 0, width, 320);
    switch (mode)
    {
    case 0:
      drawImageInRect(graphics, items[((Skill)entries[count]).defIndex].description, x + 10, baseY + 6 * lineHeight, baseSpeed, width);
      break;
    case 1:
      drawImageInRect(graphics, cursorPanel.current().description, x + 10, baseY + 6 * lineHeight, baseSpeed, width);
      break;
    case 2:
      drawImageInRect(graphics, itemDefs[((EquipData)entries[count]).defIndex].description, x + 10, baseY + 6 * lineHeight, baseSpeed, width);
      break;
    case 4:
      drawImageInRect(graphics, cursorPanel.current().description, x + 10, baseY + 5 * lineHeight, baseSpeed, width);
      break;
    case 5:
      drawImageInRect(graphics, itemDefs[((EquipData)entries[count]).defIndex].description, x + 10, baseY + 5 * lineHeight, baseSpeed, width);
      break;
    case 6:
      drawImageInRect(graphics, forgeTable[((ForgeData)entries[count]).defIndex].description, x + 10, baseY + 6 * lineHeight, baseSpeed, width);
    }
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Does nothing unless hasSfx is set. With show set, the box grows each frame, and the text
   * appears only after confirmed2 is set. Column 0 grows by 40 pixels a frame up to 240, which
   * takes 6 frames from 0. Column 1 grows upward by 10 a frame up to buttonWidth.
   */
  private static void drawTextBox(Graphics graphics, boolean show) {
    if (!hasSfx) return;

    if (show)
    {
      if (selectedCol == 0)
      {
        fillRectOrTile(graphics, 0, buttonX, selectedRow, buttonWidth, 1342987002);

        if (selectedRow < 240)
          selectedRow += 40;
        else if (selectedRow >= 240)
        {
          confirmed2 = true;
        }
      }
      else if (selectedCol == 1)
      {
        fillRectOrTile(graphics, 0, 320 - selectedRow, 240, selectedRow, 1342987002);

        if (selectedRow < buttonWidth)
          selectedRow += 10;
        else if (selectedRow >= buttonWidth)
        {
          confirmed2 = true;
        }
      }

      if (confirmed2)
      {
        if (infoIndex != 0)
        {
          drawWipe(graphics, iconSheet, 240 - iconSheet.getWidth(), buttonX - iconSheet.getHeight() + 5);
        }
        drawWhiteText(graphics, infoTitle, promptCode, nameTextY + 2);

        for (int i = 0; i < textY; i++) {
          // '&' marks a highlighted position. The character to draw is taken from glyphs[1] at the
          // same index.
          if (glyphs[0][i] == '&')
            drawCharAt(graphics, glyphs[1][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * lineHeight + 2);
          else {
            drawCharAt(graphics, glyphs[0][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * lineHeight + 2);
          }
        }

        // Reveals one more character when textEnd passes textStart. With textStart 2 the checks
        // see 0, 1, 2, 3, so a character appears every 4 frames.
        if ((textEnd++ > textStart) && (textY < glyphs[0].length)) {
          textY += 1; textEnd = 0;
        }
      }
    } else {
      if (infoIndex != 0)
      {
        drawWipe(graphics, iconSheet, 240 - iconSheet.getWidth(), buttonX - iconSheet.getHeight() + 5);
      }
      drawFramedPanel(graphics, getImage(58), 0, buttonX, 240, buttonWidth, 7160099, 16711552);
      drawFramedPanel(graphics, getImage(58), 5, nameBoxY, nameBoxWidth, nameBoxHeight, 7160099, 16711552);
      drawWhiteText(graphics, infoTitle, promptCode, nameTextY + 2);

      for (int i = 0; i < textY; i++) {
        if (glyphs[0][i] == '&')
          drawCharAt(graphics, glyphs[1][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * lineHeight + 2);
        else {
          drawCharAt(graphics, glyphs[0][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * lineHeight + 2);
        }
      }
      if ((textEnd++ > textStart) && (textY < glyphs[0].length)) {
        textY += 1; textEnd = 0;
      }
    }
  }

  private static void advanceTextPage()
  {
    // clearInput consumes the press, so one press does only one step: complete the current chunk,
    // mark the end, or load the next chunk.
    if (!isKeyPressed(176)) return;
    clearInput();

    if (textY < glyphs[0].length) {
      textY = glyphs[0].length;
      return;
    }

    if (infoWrapped) {
      firstRun = true;
      return;
    }
    nextTextChunk();
  }

  // Splits the text into plain characters, highlighted characters and a colour code;
  // a highlighted part lies between '\u2227' and '\u2228' and is marked by '&' in the plain text.
  private static void parseInfoText(String src)
  {
    StringBuffer source = new StringBuffer(src);
    StringBuffer text = new StringBuffer();
    StringBuffer highlighted = new StringBuffer();
    StringBuffer colorCode = new StringBuffer();
    boolean plain = true;
    boolean explicitColor = false;

    int i;
    for (i = 0; i < source.length(); i++)
    {
      char ch;

      if ((ch = source.charAt(i)) == 8743)
        plain = false;
      else if (ch == 8744)
        plain = true;
      else if (plain)
      {
        text.append(ch);
        // The space keeps both strings the same length, so any index into the plain text also
        // finds the matching highlighted character; nextTextChunk cuts both strings with the same
        // range.
        highlighted.append(' ');
      } else {
        // A highlight that starts with '0' carries its own colour. That '0' and the next 7
        // characters go into colorCode, and the characters after them are highlighted text.
        if (ch == '0') {
          explicitColor = true;
        }
        if (explicitColor)
          if (colorCode.length() != 8)
            colorCode.append(ch);
          else {
            text.append('&');
            highlighted.append(ch);
          }
        else {
          colorCode.append("0xffff00");
          text.append('&');
          highlighted.append(ch);
        }

      }

    }

    // infoLines needs at least three slots.
    infoLines[0] = text.toString();
    infoLines[1] = highlighted.toString();
    infoLines[2] = colorCode.toString();
  }

  /**
   * Loads the next window of up to two lines (textMaxChars * 2 characters). With textMaxChars 18
   * and 50 characters of text, the chunks are 0-36 and 36-50, and infoWrapped is set on the
   * second.
   */
  private static void nextTextChunk() {
    textY = 0;
    // Only the length of this array is used, to size the window.
    glyphs[0] = new char[textMaxChars * 2];

    infoLineIdx = infoCharIdx;
    infoCharIdx += glyphs[0].length;

    if (infoCharIdx >= infoLines[0].length())
    {
      infoCharIdx = infoLines[0].length();
      infoWrapped = true;
    }

    // Needs infoLines[1] to be at least as long as infoLines[0], which parseInfoText keeps.
    glyphs[0] = infoLines[0].substring(infoLineIdx, infoCharIdx).toCharArray();
    glyphs[1] = infoLines[1].substring(infoLineIdx, infoCharIdx).toCharArray();
  }

  private static void drawCharAt(Graphics graphics, char c, int x, int y) {
    graphics.setColor(16777215);
    graphics.drawChar(c, x, y, 20);
  }

  public static void drawBlackText(Graphics graphics, String text, int x, int y)
  {
    graphics.setColor(0);
    graphics.drawString(text, x, y, 20);
  }

  public static void drawWhiteText(Graphics graphics, String text, int x, int y)
  {
    graphics.setColor(16777215);
    graphics.drawString(text, x, y, 20);
  }

  public static void drawRegionAt(Graphics graphics, Image image, int width, int height, int x, int y, int tag)
  {
    graphics.drawRegion(image, 0, 0, width, height, tag, x, y, 20);
  }

  /**
   * The image is a 3x3 grid of cells. Corners are drawn once, and edges are tiled with the last
   * tile clipped. The centre is tiled in mode 0, left as is in mode -1, and filled with the colour
   * in mode otherwise. A 24x24 image gives 8-pixel cells, so a width of 30 gets top edge tiles 8
   * and 6 pixels wide.
   */
  private static void drawNinePatch(Graphics graphics, Image image, int x, int y, int width, int height, int mode)
  {
    int[] cell = { image.getWidth() / 3, image.getHeight() / 3 };
    int offsetX = 0;
    int offsetY = 0;

    if (mode == 0)
    {
      for (int row = y + cell[1]; row < y + height - cell[1]; row += cell[1])
      {
        int rowH = cell[1];

        if (row > y + height - 2 * cell[1])
          rowH = y + height - cell[1] - row;
        for (int col = x + cell[0]; col < x + width - cell[0]; col += cell[0])
        {
          int colW = cell[0];
          if (col > x + width - 2 * cell[0])
            colW = x + width - cell[0] - col;
          graphics.setClip(col, row, colW, rowH);
          // Drawing the image one cell up and left puts its centre cell under the clip.
          graphics.drawImage(image, col - cell[0], row - cell[1], 20);
        }
      }
    }
    else if (mode != -1) {
      graphics.setColor(mode);
      graphics.setClip(x, y, width, height);
      graphics.fillRect(x, y, width, height);
    }

    int tileW = cell[0];
    for (int colX = x + cell[0]; colX < x + width - cell[0]; colX += cell[0])
    {
      if (colX > x + width - 2 * cell[0])
        tileW = x + width - cell[0] - colX;
      graphics.setClip(colX, y, tileW, cell[1]);
      graphics.drawImage(image, colX - cell[0], y, 20);
      graphics.setClip(colX, y + height - cell[1], tileW, cell[1]);
      // Placing the image top two cells above the last row puts its bottom row under the clip.
      graphics.drawImage(image, colX - cell[0], y + height - cell[1] - 2 * cell[1], 20);
    }

    int tileH = cell[1];
    for (int rowY = y + cell[1]; rowY < y + height - cell[1]; rowY += cell[1])
    {
      if (rowY > y + height - 2 * cell[1])
        tileH = y + height - cell[1] - rowY;
      graphics.setClip(x, rowY, cell[0], tileH);
      graphics.drawImage(image, x, rowY - cell[1], 20);
      graphics.setClip(x + width - cell[0], rowY, cell[0], tileH);
      graphics.drawImage(image, x + width - cell[0] - 2 * cell[0], rowY - cell[1], 20);
    }

    graphics.setClip(x, y, cell[0], cell[1]);
    graphics.drawImage(image, x, y, 20);
    graphics.setClip(x + width - cell[0], y, cell[0], cell[1]);
    graphics.drawImage(image, x + width - cell[0] - 2 * cell[0], y, 20);
    graphics.setClip(x, y + height - cell[1], cell[0], cell[1]);
    graphics.drawImage(image, x, y + height - cell[1] - 2 * cell[1], 20);
    graphics.setClip(x + width - cell[0], y + height - cell[1], cell[0], cell[1]);
    graphics.drawImage(image, x + width - cell[0] - 2 * cell[0], y + height - cell[1] - 2 * cell[1], 20);

    graphics.setClip(0, 0, 240, 320);
  }

  private static void drawConfirmPanel(Graphics graphics) {
    drawFramedPanel(graphics, getImage(58), 0, dialogY, 240, dialogWidth, 7160099, 16711552);
    drawBlackText(graphics, pendingMessage, messageTimer, dialogTextX);
  }

  private static void showConfirm(String text)
  {
    confirmed = true;
    confirmText = text;
    // Centres the text: a width of 100 gives x 70. Text wider than 240 gives a negative x.
    confirmIndex = (240 - font.stringWidth(text)) / 2;
    clearInput();
  }

  private static void closeConfirm() {
    confirmed = false;
    // confirmText must be set when this runs. It is compared before it is cleared.
    if (confirmText.equals("金钱不足.5键继续"))
      getInstance().checkTutorialPurchase();
    confirmText = null;
    // cacheList must not be empty, or removeElementAt throws ArrayIndexOutOfBoundsException.
    cacheList.removeElementAt(0);
  }

  private static void drawConfirmText(Graphics graphics) {
    drawFramedPanel(graphics, getImage(58), 0, listX, 240, dialogHeight, 7160099, 16711552);
    drawBlackText(graphics, confirmText, confirmIndex, listTextX);
  }

  private static void handleConfirmInput() {
    if (!isKeyPressed(176)) return;
    closeConfirm();
    clearInput();
  }

  public static void showList(String text)
  {
    listOpen = true;
    listTitle = text;
    hasPendingBattle = false;
    listIndex = 0;
    listScroll = (240 - font.stringWidth(text)) / 2;
    clearInput();
  }

  private static void closeList() {
    listOpen = false;
    listTitle = null;
    hasPendingBattle = true;
    listIndex = 0;
  }

  private static void drawListHeader(Graphics graphics) {
    drawFramedPanel(graphics, getImage(58), 0, listY, 240, dialogHeight, 7160099, 16711552);
    drawBlackText(graphics, listTitle, listScroll, listTextY);
  }

  private static void updateList() {
    if (isKeyPressed(176))
    {
      clearInput();
      closeList();
    }
    else if (listIndex++ > 30)
      closeList();
  }

  private static void showPanel(String text)
  {
    panelLabels = wrapText(text, font, 214, '^');
    // The subtraction binds before >>, so the block is centred vertically. Five lines at
    // lineHeight 16 give (320 - 90) >> 1 = 115.
    panelMax = 320 - panelLabels.length * (lineHeight + 2) >> 1;
    panelScroll = panelLabels.length * (lineHeight + 2);
    panelCount = panelLabels.length;
    panelIndex = 0;
    panelOpen = true;
    hasPendingShop = false;
    clearInput();
  }

  private static void closePanel()
  {
    panelOpen = false;
    hasPendingShop = true;
    panelIndex = 0;
    panelLabels = null;
    panelMax = 0;
  }

  private static void paintPanel(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);

    // panelIndex is the clip height, so the text shows top-down one pixel row per update.
    graphics.setClip(0, panelMax, 240, panelIndex);
    for (int i = 0; i < panelCount; i++)
      graphics.drawString(panelLabels[i], 12, panelMax + (lineHeight + 2) * i, 0);
    graphics.setClip(0, 0, 240, 320);
  }

  private static void updatePanel() {
    if (isKeyPressed(176))
    {
      // The first press shows the whole text, and a later press flags the panel as done.
      if (panelIndex < panelScroll) {
        panelIndex = panelScroll;
      }
      else
        hasPendingShop = true;
      clearInput();
    }
    else if (panelIndex < panelScroll) {
      panelIndex += 1;
    }
  }

  private static void showHint(int id, boolean hasText, String text) {
    panelScrolling = true;
    hasPendingItem = false;

    if (id != -1) {
      shopImage = null;
      // If the image cannot be loaded, shopImage stays null and the text is centred on its own.
      try { shopImage = Image.createImage("/hint" + id + ".png"); }
      catch (IOException ioe) {}

      if (shopImage != null) {
        shopCount = (240 - shopImage.getWidth() >> 1);
        shopSelected = (320 - shopImage.getHeight() >> 1);
      }
    }

    shopBuying = hasText;
    if (shopBuying) {
      shopItems = wrapText(text, font, 214, '^');

      if (shopImage != null)
        shopPrice = (shopSelected + shopImage.getHeight() + 5);
      else
        shopPrice = (320 - shopItems.length * (lineHeight + 2) >> 1);
    }
  }

  private static void hideHint() {
    if (equipSlot >= 10)
      equipSlot = 0;
    shopImage = null;
    shopPrice = 0;
    shopCount = 0;
    shopSelected = 0;
    shopItems = null;
    hasPendingItem = true;
    panelScrolling = false;

    // State 14 clears the heroes and the party and moves to state 4.
    if (currentState == 14) {
      for (int i = 0; i < heroes.length; i++)
        heroes[i] = null;
      gameOver = false;
      battleMode = false;
      cameraLocked = false;
      party.removeAllElements();
      getInstance().enterState((byte)4, 6);
    }
  }

  private static void drawHint(Graphics graphics) {
    fillScreen(graphics, 0);

    if (shopImage != null) {
      graphics.drawImage(shopImage, shopCount, shopSelected, 20);
    }
    if (shopBuying) {
      graphics.setColor(16777215);
      for (int i = 0; i < shopItems.length; i++) {
        graphics.drawString(shopItems[i], 10, shopPrice + (lineHeight + 2) * i, 20);
      }
    }
    shopIndex += 1;
    // Dismisses itself after 61 frames. checkHintDismiss accepts a key only after 20 frames, so an
    // early press is ignored.
    if (shopIndex > 60)
      hideHint();
  }

  private static void checkHintDismiss() {
    if ((shopIndex > 20) && (isKeyPressed(176)))
      hideHint();
  }

  private static void startFade() {
    equipIndex = -1;
    equipSlot = 0;
    equipOpen = true;
    autoRepeat = false;
  }

  private static void beginFade(int direction) {
    equipIndex = direction;
    equipSlot = 10;

    if (direction % 2 == 1) {
      equipSlot = 0;
    }
    equipOpen = true;
    autoRepeat = false;
  }

  private static void updateFade() {
    if (!equipOpen) return;

    // Java's % keeps the sign of the dividend, so -1 % 2 is -1 and negative odd values take the
    // fade-out branch below.
    if (equipIndex % 2 == 1) {
      equipSlot += 1;

      if (equipSlot >= 10) {
        autoRepeat = true;
        equipOpen = false;
        equipSlot = 10;
      }
    }
    else {
      equipSlot -= 1;

      if (equipSlot < 0) {
        autoRepeat = true;
        equipOpen = false;
        equipSlot = 0;
      }
    }
  }

  // Covers the screen with a 20x15 grid of black cells that grow with the fade level (16.16 fixed point).
  private static void drawFadeMask(Graphics graphics) {
    if (equipIndex == -1)
      return;
    graphics.setColor(0);

    // equipSlot runs 0..10 and maps to 0..65536; equipSlot 5 gives 32768.
    int level = Math.min(equipSlot * 65536 / 10, 65536);

    if (!autoRepeat)
    {
      for (int row = 0; row < 15; row++) {
        for (int col = 0; col < 20; col++) {
          int x0 = col * 240 / 20;
          int y0 = row * 320 / 15;
          int cellW = (col + 1) * 240 / 20 - x0;
          int cellH = (row + 1) * 320 / 15 - y0;
          // Cells with larger row*col fill first, so the mask closes from the bottom-right corner.
          // For example, at level 32768 (half), row 4 and col 8 give 32768 + 2*32768*32/64 =
          // 65536, a full cell. The largest product, 2*65536*266, still fits in an int.
          int scaled = Math.min(level + 2 * level * (row * col) / 64, 65536);
          graphics.fillRect(x0 + 0, y0 + 0, cellW * scaled / 65536, cellH * scaled / 65536);
        }
      }
    }
    else if (equipIndex % 2 == 1)
      graphics.fillRect(0, 0, 240, 320);
  }

  private static void startBlink(int duration) {
    showPanelB = true;
    hasPendingMove = false;
    statusIndex = 0;
    statusScroll = duration;
  }

  private static void stopBlink() {
    showPanelB = false;
    hasPendingMove = true;
    statusIndex = -1;
    statusScroll = -1;
  }

  private static void drawBlink(Graphics graphics)
  {
    if (statusIndex % 2 == 0)
      graphics.setColor(0);
    else
      graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);

    // With duration d, hasPendingMove is set on the (d + 2)th call; d = 4 sets it on the 6th.
    if (statusIndex++ > statusScroll)
      hasPendingMove = true;
  }

  private static void startShake(int duration) {
    showBackdrop = true;
    hasPendingEncounter = false;
    skillSelected = 0;
    skillScroll = duration;
  }

  private static void stopShake() {
    showBackdrop = false;
    hasPendingEncounter = true;
    skillSelected = -1;
    skillScroll = -1;
  }

  private static void drawShake(Graphics graphics)
  {
    // dirDx and dirDy need at least 4 entries, because the offset cycles through them.
    graphics.translate(dirDx[(skillSelected % 4)], dirDy[(skillSelected % 4)]);

    if (skillSelected++ > skillScroll) {
      hasPendingEncounter = true;
      graphics.translate(0, 0);
    }
  }

}
