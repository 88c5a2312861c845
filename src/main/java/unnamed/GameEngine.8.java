package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also keeps the game's shared state in static fields: party, inventory,
 * gold and cultivation points. Layout math throughout assumes a 240x320 screen.
 */
public final class GameEngine extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Font font; // 屏幕文字

    public static final int screenWidth;

    public static final int screenHeight;

    public static boolean soundEnabled;

    public boolean dirty;

    public static boolean gameOver;

    public static Camera currentMenu;

    public static Actor[] sprites;

    public static Combatant[] heroes;

    public static Vector party;

    // 道具
    public static Vector itemList;

    public static int gold;

    public static int cultivationPoints;

    public static Image background;

    public Graphics canvasGraphics;

    public static Image backBuffer;

    public static short baseSpeed;

    public int cursorX2;

    public int cursorY3;

    public int buttonHeight;

    public static String[] lines;

    public static boolean showAbout;

    public static String messageTitle;

    public int pageIndex;

    public int pageCount;

    public boolean confirmUpgrade;

    public int menuTop;

    public int animFrame3;

    public int animTick2;

    public static final short[] animTable;

    public static int cooldown;

    public static EquipData[] itemDefs;

    public static Vector filledSlots;

    public static RoleData[] chests;

    // Removes the bonuses of the item taken off and applies those of the item put on.
    private static void replaceSkill(int index, EquipData newItem,
            EquipData oldItem) {
        Combatant hero = (Combatant) party.elementAt(index);
        if (oldItem != null) {
            heroes[hero.id].spirit -= itemDefs[oldItem.typeId].spiritBonus;
            heroes[hero.id].stamina -= itemDefs[oldItem.typeId].staminaBonus;
            heroes[hero.id].agility -= itemDefs[oldItem.typeId].agilityBonus;
            heroes[hero.id].attack -= itemDefs[oldItem.typeId].attackBonus;
            heroes[hero.id].accuracy -= itemDefs[oldItem.typeId].accuracyBonus;
            heroes[hero.id].evasion -= itemDefs[oldItem.typeId].evasionBonus;
            heroes[hero.id].luck -= itemDefs[oldItem.typeId].luckBonus;
            heroes[hero.id].defense -= itemDefs[oldItem.typeId].defenseBonus;
            // maxMp is rebuilt from the just-adjusted spirit, so the spirit line must run first.
            // For example, spirit 10 after removal and mpBonus 5 gives maxMp 35.
            heroes[hero.id].maxMp = 4 * heroes[hero.id].spirit - itemDefs[oldItem.typeId].mpBonus;

            int i;
            // Items are matched by serial, not by reference, so every copy with that serial in
            // either list loses its equipped flag.
            for (i = 0; i < itemList.size(); i++) {
                EquipData a = (EquipData) itemList.elementAt(i);
                if (oldItem.serial == a.serial) {
                    a.equipped = false;
                }
            }
            for (i = 0; i < heroes[hero.id].equippableItems.size(); i++) {
                EquipData a = (EquipData) heroes[hero.id].equippableItems.elementAt(i);
                if (oldItem.serial == a.serial) {
                    a.equipped = false;
                }
            }
        }
        if (newItem != null && !soundEnabled) {
            heroes[hero.id].spirit += itemDefs[newItem.typeId].spiritBonus;
            heroes[hero.id].stamina += itemDefs[newItem.typeId].staminaBonus;
            heroes[hero.id].agility += itemDefs[newItem.typeId].agilityBonus;
            heroes[hero.id].attack += itemDefs[newItem.typeId].attackBonus;
            heroes[hero.id].accuracy += itemDefs[newItem.typeId].accuracyBonus;
            heroes[hero.id].evasion += itemDefs[newItem.typeId].evasionBonus;
            heroes[hero.id].luck += itemDefs[newItem.typeId].luckBonus;
            heroes[hero.id].defense += itemDefs[newItem.typeId].defenseBonus;
            // As on removal, spirit is already updated here. For example, spirit 12 and mpBonus 5
            // give 53.
            heroes[hero.id].maxMp = 4 * heroes[hero.id].spirit + itemDefs[newItem.typeId].mpBonus;
            // The item's definition picks the equipment slot, and this overwrites whatever that
            // slot held.
            heroes[hero.id].equipment[itemDefs[newItem.typeId].slot] = newItem;
            for (int i = 0; i < itemList.size(); i++) {
                EquipData a = (EquipData) itemList.elementAt(i);
                if (newItem.serial == a.serial) {
                    a.equipped = true;
                }
            }
        }
    }

    /**
     * Returns value itself, not its position, when any element equals it, and -1 otherwise. The
     * byte elements are sign-extended before comparing, so a value above 127 never matches.
     */
    private static int findByte(byte[] bytes, int value) {
        int result = -1;
        for (int index = 0; index < bytes.length; index++) {
            if (value == bytes[index]) {
                result = value;
            }
        }
        return result;
    }

    /**
     * Appends item to the equippable list of each party hero listed in the item's allowedHeroIds.
     * This only happens when the item fits the given slot and is not already equipped. The list is
     * not cleared here, and a hero id listed twice adds the item twice.
     */
    private static void registerUnlock(EquipData item, int slot) {
        for (int partyIndex = 0; partyIndex < party.size(); partyIndex++) {
            Combatant hero = (Combatant) party.elementAt(partyIndex);
            for (int slotIndex = 0; slotIndex < itemDefs[item.typeId].allowedHeroIds.length; slotIndex++) {
                if (hero.id == itemDefs[item.typeId].allowedHeroIds[slotIndex]
                        && itemDefs[item.typeId].slot == slot && !item.equipped) {
                    heroes[hero.id].equippableItems.addElement(item);
                }
            }
        }
    }

    /**
     * Draws the per-hero skill list, with one tab per party member across the top.
     */
    private void drawSkillPanel(Graphics graphics, int width, int height,
            Vector skills) {

        // Centres the panel on the 240x320 screen. For example, a width of 175 gives x = 32.
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099,
                16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
        // The highlight follows the selected tab. Tabs are 50 px apart, matching the name frames
        // drawn below.
        drawFramedPanel(graphics, getImage(60), x + 15 + cursorX2 * 50,
                y - 8, 50, 20, 7160099, 16768926);
        if (skills.size() > 1) {
            animTick2++;
            // animTick2 % 4 / 3 is 1 only when the tick is 3 mod 4. The arrows therefore step 1 px
            // outward one frame in four.
            drawFrame(graphics, 0, getImage(70), x + 5 - animTick2 % 4 / 3,
                    y - 3, 0, 0, 10, 9);
            drawFrame(graphics, 0, getImage(70), x + width - 10
                    + animTick2 % 4 / 3, y - 3, 2, 0, 10, 9);
        }

        int i;
        for (i = 0; i < skills.size(); i++) {
            drawFrame(graphics, ((Combatant) skills.elementAt(i)).id,
                    getImage(67), x + 22 + i * 50, y - 5, 0, 0, 33, 13);

        }

        drawFrame(graphics, 0, getImage(76), 50, 76, 0, 0, 39, 11);
        drawFrame(graphics, 2, getImage(76), 147, 76, 0, 0, 39, 11);

        // The last paintList argument is passed as 0 when the list has entries and -1 when it is
        // empty.
        if (!heroes[((Combatant) party.elementAt(cursorX2)).id].skills.isEmpty()) {
            paintList(graphics, 45, 90, 150, 6 * screenHeight, 7160099,
                    16513520, cursorY3,
                    heroes[((Combatant) skills.elementAt(cursorX2)).id].skills,
                    heroes[((Combatant) skills.elementAt(cursorX2)).id].skills.size(),
                    0);
        } else {

            paintList(graphics, 45, 90, 150, 6 * screenHeight, 7160099,
                    16513520, cursorY3,
                    heroes[((Combatant) skills.elementAt(cursorX2)).id].skills,
                    heroes[((Combatant) skills.elementAt(cursorX2)).id].skills.size(),
                    -1);
        }
    }

    /**
     * Input for the skill panel: 64 leaves to state 16, left and right change hero, up and down
     * move in the skill list. Every handled move sets cooldown to 80.
     */
    private void updateSkillCursor() {
        if (isKeyPressed(64)) {
            enterState((byte) 16, 2);
        } else {
            Combatant hero;
            if (isKeyPressed(513)) {
                --cursorX2;
                if (cursorX2 < 0) {
                    cursorX2 = party.size() - 1;
                }
                // With a single hero, return before the list cursor and cooldown are touched, so
                // the selection stays put.
                if (party.size() == 1) {
                    return;
                }
                cursorY3 = 0;
                cooldown = 80;
            } else if (isKeyPressed(1026)) {
                // The byte cast is harmless while the party has fewer than 128 members.
                cursorX2 = (byte) ((cursorX2 + 1) % party.size());
                if (party.size() == 1) {
                    return;
                }
                cursorY3 = 0;
                cooldown = 80;
            } else {
                if (isKeyPressed(260)) {
                    hero = (Combatant) party.elementAt(cursorX2);
                    --cursorY3;
                    if (cursorY3 < 0) {
                        // With an empty skill list this leaves cursorY3 at -1.
                        cursorY3 = heroes[hero.id].skills.size() - 1;
                    }
                    cooldown = 80;
                } else if (isKeyPressed(2056)) {
                    hero = (Combatant) party.elementAt(cursorX2);
                    // Guarded because a modulo by an empty list's size would throw
                    // ArithmeticException.
                    if (!heroes[hero.id].skills.isEmpty()) {
                        cursorY3 = (byte) ((cursorY3 + 1) % heroes[hero.id].skills.size());
                    }
                    cooldown = 80;
                }
            }
        }
    }

    /**
     * Input for the filled-slot list: 64 leaves to state 15, up and down wrap, 176 opens the
     * selected entry as a message.
     */
    private void updateItemCursor() {

        if (isKeyPressed(64)) {
            enterState((byte) 15, 2);
        } else if (isKeyPressed(260)) {
            --buttonHeight;
            if (buttonHeight < 0) {
                // On an empty list this sets buttonHeight to -1. The 176 branch below checks for
                // emptiness before reading.
                buttonHeight = filledSlots.size() - 1;
            }
        } else if (isKeyPressed(2056)) {
            if (!filledSlots.isEmpty()) {
                buttonHeight = (byte) ((buttonHeight + 1) % filledSlots.size());
            }
        } else if (isKeyPressed(176) && !filledSlots.isEmpty()) {
            showMessage((Settings) filledSlots.elementAt(buttonHeight));
        }
    }

    private void drawItemPanel(Graphics graphics, int width, int height) {

        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099,
                16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
        drawFrame(graphics, 2, getImage(61), x + 50, y - 5, 0, 0, 63, 15);

        drawFrame(graphics, 0, getImage(76), 45, 76, 0, 0, 39, 11);

        // An empty list is drawn with -1, otherwise with 3.
        if (filledSlots.isEmpty()) {
            paintList(graphics, 45, 90, 150, 6 * screenHeight, 7160099,
                    16513520, buttonHeight, filledSlots, filledSlots.size(), -1);
        } else {
            paintList(graphics, 45, 90, 150, 6 * screenHeight, 7160099,
                    16513520, buttonHeight, filledSlots, filledSlots.size(), 3);
        }
    }

    /**
     * Opens a text popup. Its text is wrapped to 166 px with '^' passed to wrapText, then the
     * engine moves to state 23. updateMessage returns to state 22.
     */
    private void showMessage(Settings message) {
        showAbout = true;

        lines = wrapText(message.text, font, 166, '^');
        messageTitle = message.title;
        enterState((byte) 23, 4);
    }

    private static void hideMessage() {
        showAbout = false;
    }

    private void updateMessage() {
        if (isKeyPressed(64)) {
            hideMessage();
            enterState((byte) 22, 4);
        }
    }

    private static void drawMessage(Graphics graphics, int height) {
        int y = (320 - height) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099,
                16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
        // The title is centred across the full 240 px width.
        drawLabel(graphics, messageTitle,
                (240 - font.stringWidth(messageTitle)) / 2, y - 5);

        // Lines start 20 px below the panel top and step by the font height. lines must be set (by
        // showMessage) before this runs.
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            drawLabel(graphics,
                    lines[lineIndex],
                    42,
                    y + 20 + lineIndex * font.getHeight());
        }

    }

    /**
     * Draws the rank page for the hero at pageIndex and rank slot pageCount (0–7). It shows the
     * upgrade cost, a scrolling hint, the per-rank bonus and the remaining cultivation points.
     */
    private void drawSkillDetail(Graphics graphics, int width, int panelHeight,
            Vector unlockedSkills) {

        int x = (240 - width) / 2;
        int y = (320 - panelHeight) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099,
                16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
        drawFramedPanel(graphics, getImage(60), x + 15 + pageIndex * 50,
                y - 8, 50, 20, 7160099, 16768926);

        int i;
        for (i = 0; i < unlockedSkills.size(); i++) {
            drawFrame(graphics, ((Combatant) unlockedSkills.elementAt(i)).id,
                    getImage(67), x + 22 + i * 50, y - 5, 0, 0, 33, 13);
        }
        if (unlockedSkills.size() > 1) {
            drawFrame(graphics, 0, getImage(70),
                    x + 5 - animTick2 % 4 / 3,
                    y - 3, 0, 0, 10, 9);
            drawFrame(graphics, 0, getImage(70),
                    x + width - 10 + animTick2 % 4 / 3,
                    y - 3, 2, 0, 10, 9);
        }
        sprites[heroes[((Combatant) party.elementAt(pageIndex)).id].id].draw(
                graphics, x + 93, 127, false, false, false);

        // The clip is limited to the hint strip so the scrolling text cannot draw outside it. It
        // is reset to the full screen after the text.
        graphics.setColor(12752762);
        graphics.setClip(x + 8, 201, width - 11, screenHeight + 1);
        graphics.fillRect(x + 8, 201, width - 11, screenHeight + 1);
        graphics.setColor(255, 255, 255);

        String message = "";
        String skillText = "";
        if (getSkillRank(heroes[((Combatant) party.elementAt(pageIndex)).id].id, pageCount) != -1) {
            skillText = getSkillRank(heroes[((Combatant) party.elementAt(pageIndex)).id].id,
                    pageCount)
                    + "段时领悟技能" + getRankSkill(
                            heroes[((Combatant) party.elementAt(pageIndex)).id].id,
                            pageCount).name + "。";

            if (heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount] < chests[heroes[((Combatant) party.elementAt(
                            pageIndex)).id].id].maxRank) {
                // The cost to reach the next rank is 100 + 300 * current rank. Rank 0 costs 100
                // and rank 2 costs 700. updateSkillUpgrade uses the same formula and both must
                // stay in step.
                message = "升到"
                        + (heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount] + 1)
                        + "段时需要消耗修为点"
                        + (100 + heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]
                                * 300) + "。";
            } else {
                message = "此宿已到达最大段位。";
            }
            message = message + skillText;
        } else if (heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount] < chests[heroes[((Combatant) party.elementAt(
                        pageIndex)).id].id].maxRank) {
            message = "升到"
                    + (heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount] + 1)
                    + "段时需要消耗修为点"
                    + (100 + heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]
                            * 300);
        } else {
            message = "此宿已到达最大段位。";
        }

        // Once the text has fully scrolled past, menuTop restarts at 80. Otherwise it advances 4
        // px per frame.
        if (x + width + font.stringWidth(message) - menuTop < 0) {

            menuTop = 80;
        } else {
            menuTop += 4;
        }
        drawScrollingText(graphics, message, x + 10, 204, baseSpeed, 176);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(GameEngine.getImage(118), 46, 180, 0);
        animTick2++;
        // animFrame3 advances every 4th tick. The two arrows bob 1 px in opposite directions.
        if (animTick2 % 4 == 0) {
            animFrame3++;
        }

        drawFrame(graphics, 0, GameEngine.getImage(112), 60,
                174 - animFrame3 % 2, 0, 0, 7, 6);
        drawFrame(graphics, 1, GameEngine.getImage(112), 60,
                195 + animFrame3 % 2, 0, 0, 7, 6);
        graphics.drawImage(GameEngine.getImage(111), 108, 180, 0);

        drawFrame(graphics, pageCount, getImage(113), 142, 181, 0, 0, 27, 13);
        graphics.drawImage(GameEngine.getImage(117), 125, 181, 0);
        // Hero ids 0–3 each have their own icon row and bonus multipliers. Any other id draws no
        // icon, rank or bonus.
        switch (heroes[((Combatant) party.elementAt(pageIndex)).id].id) {
        case 0: {
            drawFrame(graphics, 0, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            // Image 110 holds 8 icons per hero: hero 0 starts at frame 0, hero 2 at 8, hero 1 at
            // 16 and hero 3 at 24.
            drawFrame(graphics, pageCount, GameEngine.getImage(110), 50,
                    181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawText(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount])
                            .length());
            // The bonus shown is multiplier * rank, with the multiplier chosen by rank slot. For
            // example, hero 0 at slot 3, rank 2 shows 960.
            int bonus = 0;

            switch (pageCount) {
            case 0:
                bonus = 16 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 1:
                bonus = 24 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 2:
                bonus = 16 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 3:
                bonus = 480 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 4:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 5:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 6:
                bonus = 16 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 7:
                bonus = 120 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            default:
                break;
            }

            drawText(graphics, GameEngine.getImage(72), String.valueOf(bonus),
                    "0123456789/[", 170, 183, 6, 9, 0, 1,
                    String.valueOf(bonus).length());
            break;
        }
        case 1: {
            drawFrame(graphics, 2, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            drawFrame(graphics, pageCount + 16, GameEngine.getImage(110),
                    50, 181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawText(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount])
                            .length());
            int bonus = 0;

            switch (pageCount) {
            case 0:
                bonus = 32 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 1:
                bonus = 24 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 2:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 3:
                bonus = 560 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 4:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 5:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 6:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 7:
                bonus = 80 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            default:
                break;
            }

            drawText(graphics, GameEngine.getImage(72),
                    String.valueOf(bonus), "0123456789/[", 170, 183, 6, 9, 0,
                    1, String.valueOf(bonus).length());
            break;
        }
        case 2: {
            drawFrame(graphics, 1, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            drawFrame(graphics, pageCount + 8, GameEngine.getImage(110),
                    50, 181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawText(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount])
                            .length());
            int bonus = 0;

            switch (pageCount) {
            case 0:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 1:
                bonus = 16 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 2:
                bonus = 24 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 3:
                bonus = 400 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 4:
                bonus = 16 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 5:
                bonus = 16 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 6:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 7:
                bonus = 160 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            default:
                break;
            }

            drawText(graphics, GameEngine.getImage(72),
                    String.valueOf(bonus), "0123456789/[", 170, 183, 6, 9, 0,
                    1, String.valueOf(bonus).length());
            break;
        }
        case 3: {
            drawFrame(graphics, 3, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            drawFrame(graphics, pageCount + 24, GameEngine.getImage(110),
                    50, 181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawText(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount])
                            .length());
            int bonus = 0;

            switch (pageCount) {
            case 0:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 1:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 2:
                bonus = 8 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 3:
                bonus = 360 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 4:
                bonus = 24 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 5:
                bonus = 24 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 6:
                bonus = 16 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            case 7:
                bonus = 240 * heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount];
                break;
            default:
                break;
            }

            drawText(graphics, GameEngine.getImage(72),
                    String.valueOf(bonus), "0123456789/[", 170, 183, 6, 9, 0,
                    1, String.valueOf(bonus).length());
            break;
        }
        default:
            break;
        }

        // Remaining cultivation points, drawn at the right of the header.
        graphics.drawImage(GameEngine.getImage(78), x + width - 55 - 49,
                y + 23, 0);
        drawText(graphics,
                getImage(72),
                String.valueOf(cultivationPoints),
                "0123456789/[",
                x + width - 50,
                y + 25,
                6,
                9,
                0,
                1,
                String.valueOf(cultivationPoints).length());

        graphics.drawImage(GameEngine.getImage(97), x + 17, y
                + panelHeight - 39, 0);
        graphics.drawImage(GameEngine.getImage(98), x + 82, y
                + panelHeight - 39, 0);
        graphics.drawImage(GameEngine.getImage(100), x + 108, y
                + panelHeight - 39, 0);
        graphics.drawImage(GameEngine.getImage(101), x + 132, y
                + panelHeight - 39, 0);

    }

    /**
     * Two-step upgrade. The first 176 checks the max rank and the points and arms confirmUpgrade.
     * The second 176 pays and raises the rank, and 64 cancels. clearInput after each transition
     * stops the same press from also acting in the new state.
     */
    private void updateSkillUpgrade() {
        if (confirmUpgrade) {
            if (isKeyPressed(64)) {
                confirmUpgrade = false;
                clearInput();
            } else if (isKeyPressed(176)) {
                // The cost must be taken before the rank is incremented below, otherwise the next
                // rank's higher price is charged.
                cultivationPoints -= 100 + heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]
                        * 300;

                heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount]++;
                // Receives the rank after the increment.
                applyStatBonus(
                        (Combatant) party.elementAt(pageIndex),
                        pageCount,
                        heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount],
                        true,
                        true);

                levelUpUnit(
                        heroes[((Combatant) party.elementAt(pageIndex)).id].id,
                        0,
                        true);
                confirmUpgrade = false;
                clearInput();
            }
        } else {
            if (isKeyPressed(64)) {
                enterState((byte) 15, 2);
                clearInput();
            } else if (isKeyPressed(176)) {

                if (heroes[((Combatant) party.elementAt(pageIndex)).id].ranks[pageCount] >= chests[heroes[((Combatant) party.elementAt(
                                pageIndex)).id].id].maxRank) {

                    showWarning("此宿已到达最大段位..");

                } else if (cultivationPoints >= 100 + heroes[((Combatant) party.elementAt(
                                pageIndex)).id].ranks[pageCount] * 300) {
                    confirmUpgrade = true;
                    clearInput();
                } else {
                    showWarning("修为点数不够.");
                }
            } else if (isKeyPressed(513)) {
                // Changing hero wraps around the party and restarts at slot 0. The sprite action
                // is kept in sync with the slot shown.
                --pageIndex;
                if (pageIndex < 0) {
                    pageIndex = party.size() - 1;
                }
                pageCount = 0;
                sprites[heroes[((Combatant) party.elementAt(pageIndex)).id].id].setAction(
                        pageCount, true);
            } else if (isKeyPressed(1026)) {
                pageIndex = (byte) ((pageIndex + 1) % party.size());
                pageCount = 0;
                sprites[heroes[((Combatant) party.elementAt(pageIndex)).id].id].setAction(
                        pageCount, true);
            } else if (isKeyPressed(260)) {
                --pageCount;
                if (pageCount < 0) {
                    // Rank slots wrap within 0–7, matching the 8 cases in drawSkillDetail.
                    pageCount = 7;
                }
                sprites[heroes[((Combatant) party.elementAt(pageIndex)).id].id].setAction(
                        pageCount, true);
            } else if (isKeyPressed(2056)) {
                pageCount = (byte) ((pageCount + 1) % 8);
                sprites[heroes[((Combatant) party.elementAt(pageIndex)).id].id].setAction(
                        pageCount, true);
            }

        }

    }

}
