package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for a fixed 240x320 layout. The menu state these handlers share is kept mostly in static
 * fields, so every instance sees the same selection and list state.
 */
public final class GameEngine extends Canvas implements Runnable {

    public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static Font font;
    public static final int screenWidth;
    public static final int screenHeight;
    public Main game;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public boolean dirty;
    public static boolean gameOver;
    public static boolean battleMode;
    public static Camera currentMenu;
    public static Actor[] sprites;
    public static Actor cursorSprite;
    public static Actor hoveredItem;
    public static Actor[] actors;
    public static Combatant[] heroes;
    public static Vector party;
    public static Vector itemList;
    public static Vector dialogs;
    public static int[] expTable;
    public static int[] menuY;
    public Vector pendingMessages = new Vector();
    public static short baseSpeed;
    /**
     * Used here as the index of the selected party member in the equipment screens, kept in
     * 0..party.size()-1 by wrap-around.
     */
    public static int animY;
    /**
     * Cycles through 0..4 in handleEquipInput and is passed to registerUnlock when the equipment
     * lists are rebuilt.
     */
    public static byte rowIndex;
    public Actor dialogItem;
    public int focusRow;
    public boolean crafting;
    /**
     * Index into the selected hero's equipment list. It is reset to 0 whenever that list is
     * rebuilt.
     */
    public int dragStartX;
    /**
     * Index of the party member targeted by an item in handleItemInput. It wraps over
     * party.size().
     */
    public int confirmState;
    public static String[] heroNames;
    public static int cooldown;
    public static EquipData[] itemDefs;
    public static Inventory inventory2;
    public static Inventory cursorPanel;
    public static Item[] camps;
    public static ForgeData[] forgeTable;

    /**
     * Party and row selection for the equipment screen. Key 176 rebuilds every hero's equipment
     * list from itemList for the current rowIndex, then opens state 20 only if the selected member
     * has something to choose.
     */
    private void handleEquipInput() {
        if (isKeyPressed(64)) {
            enterState((byte) 15, 2);
            clearInput();
        }
        if (isKeyPressed(176)) {
            // The old cursor position may not exist in the rebuilt list, so it restarts at the
            // top.
            dragStartX = 0;
            // Every party member's list is emptied before the registerUnlock pass, so each rebuild
            // starts from empty.
            for (int i = 0; i < party.size(); i++) {
                Combatant combatant = (Combatant) party.elementAt(i);
                heroes[combatant.index].equipment.removeAllElements();
            }
            for (int i = 0; i < itemList.size(); i++) {
                registerUnlock((EquipData) itemList.elementAt(i), rowIndex);
            }
            // Only the member at animY is tested. Other members may end up with empty lists.
            if (((Combatant) party.elementAt(animY)).equipment.size() != 0) {
                enterState((byte) 20, 4);
                return;
            } else {
                showNotice("无该类型装备.");
                return;
            }
        }
        if (isKeyPressed(513)) {
            // Stepping back from 0 wraps to the last member. For example, with 3 members, 0
            // becomes 2.
            animY--;
            if (animY < 0) {
                animY = party.size() - 1;
                return;
            }
            return;
        }
        if (isKeyPressed(1026)) {
            // Requires a non-empty party, because the modulo by zero throws. The byte cast holds
            // for parties under 128.
            animY = (byte) ((animY + 1) % party.size());
            return;
        }
        if (isKeyPressed(260)) {
            rowIndex--;
            if (rowIndex < 0) {
                // rowIndex has five values. Stepping back from 0 gives 4, and stepping forward
                // from 4 gives 0 on the next line.
                rowIndex = 4;
                return;
            }
            return;
        } else if (isKeyPressed(2056)) {
            rowIndex = (byte) ((rowIndex + 1) % 5);
            return;
        } else {
            return;
        }
    }

    /**
     * Draws the forge dialog: result name, two ingredient lines and a confirm row. While crafting
     * it also runs the craft animation and, when that finishes, grants the result and removes the
     * recipe.
     */
    private void drawRecipeDialog(Graphics graphics, int panelWidth, int panelHeight,
            ForgeData forgeData) {
        // Centring on the 240x320 screen. For example, a 180x200 panel gives centerX 30 and
        // centerY 60, which places the title frame at (80, 55).
        int centerX = (240 - panelWidth) / 2;
        int centerY = (320 - panelHeight) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205,
                7160099, 16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26,
                16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165,
                16768926, -1);
        drawFrame(graphics, 0, getImage(61), centerX + 50, centerY - 5, 0, 0, 63, 15);
        graphics.setColor(7160099);
        graphics.fillRect(65, 80, 110, 25);
        graphics.setColor(7160099);
        graphics.fillRect(65, 110, 110, 25);
        graphics.setColor(7160099);
        graphics.fillRect(65, 140, 110, 25);
        graphics.setColor(7160099);
        graphics.fillRect(65, 170, 110, 25);
        // The fourth row is repainted in the highlight colour, so the confirm row always stands
        // out.
        graphics.setColor(16513520);
        graphics.fillRect(65, 170, 110, 25);
        if (forgeData != null) {
            // Each label is centred by its own width. For example, a 60 px name starts at x = (240
            // - 60) / 2 = 90.
            drawLabel(graphics, itemDefs[forgeData.resultEquipIndex].name, (240 - font.stringWidth(itemDefs[forgeData.resultEquipIndex].name)) / 2, 80);
            drawLabel(graphics, new StringBuffer().append(camps[forgeData.ingredient1Index].name).append("X").append(forgeData.ingredient1Count).toString(),
                    (240 - font.stringWidth(new StringBuffer().append(camps[forgeData.ingredient1Index].name).append("X").append(forgeData.ingredient1Count).toString())) / 2, 110);
            drawLabel(graphics, new StringBuffer().append(camps[forgeData.ingredient2Index].name).append("X").append(forgeData.ingredient2Count).toString(), (240 - font.stringWidth(new StringBuffer().append(camps[forgeData.ingredient2Index].name).append("X").append(forgeData.ingredient2Count).toString())) / 2, 140);
            drawLabel(graphics, "确定", (240 - font.stringWidth("确定")) / 2, 170);
        }
        // Once crafting is set, each repaint advances the animation. The result is granted only on
        // the frame where dialogItem reports ready.
        if (crafting) {
            dialogItem.draw(graphics, 110, 220, false, false, false);
            dialogItem.update();
            if (dialogItem.ready) {
                addOwnedGood(forgeData.resultItemId, true);
                // Every itemList entry built from the forged equipment definition is taken off the
                // list and out of its owner's equipment. The owner is heroIds[0] of that
                // definition.
                for (int i = 0; i < itemList.size(); i++) {
                    EquipData equipData2;
                    if ((equipData2 = (EquipData) itemList.elementAt(i)).defIndex == forgeData.resultEquipIndex) {
                        if (equipData2.equipped) {
                            // A worn entry is first passed to replaceSkill together with the last
                            // entry of itemList, before it is removed.
                            replaceSkill(itemDefs[equipData2.defIndex].heroIds[0],
                                    (EquipData) itemList.elementAt(itemList.size() - 1), equipData2);
                        }
                        itemList.removeElementAt(i);
                        heroes[itemDefs[equipData2.defIndex].heroIds[0]].equipment.removeElement(equipData2);

                    }
                }
                // Keeps focusRow inside dialogs after the removal. Deleting the last row moves
                // focus up one, unless it is the only row.
                if (dialogs.size() != 1 && focusRow == dialogs.size() - 1) {
                    focusRow--;
                }
                dialogs.removeElement(forgeData);
                crafting = false;
                enterState((byte) 17, 2);

            }
        }
        if (forgeData != null) {
            cooldown += 5;
            // The scrolling recipe name is confined to x 45..195.
            graphics.setClip(45, 0, 150, 320);
            drawScrollingText(graphics, forgeTable[forgeData.forgeIndex].name, 55, 200, baseSpeed, 150);
        }
        // The clip is restored to the full screen so later drawing in the same frame is not cut
        // off.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Confirm handling for the forge dialog. Both ingredients must be present in inventory2 with
     * enough stackCount. They are deducted as soon as the animation starts, and the result arrives
     * later in drawRecipeDialog.
     */
    private void craftRecipe(ForgeData forgeData) {
        if (isKeyPressed(64)) {
            enterState((byte) 17, 2);
        } else {
            // Presses are ignored while an animation runs, so one craft cannot consume ingredients
            // twice.
            if (!isKeyPressed(176) || crafting) {
                return;
            }
            if (inventory2.findById(forgeData.ingredient1Index) != null && inventory2.findById(forgeData.ingredient2Index) != null) {
                if (inventory2.findById(forgeData.ingredient1Index).stackCount >= forgeData.ingredient1Count && inventory2.findById(forgeData.ingredient2Index).stackCount >= forgeData.ingredient2Count) {
                    dialogItem.play(1, true);
                    crafting = true;
                    // Counts drop here, before the result exists. For example, a stack of 5 with
                    // ingredient1Count 3 leaves 2.
                    inventory2.findById(forgeData.ingredient1Index).stackCount -= forgeData.ingredient1Count;
                    inventory2.findById(forgeData.ingredient2Index).stackCount -= forgeData.ingredient2Count;
                } else {
                    showNotice("材料不足.");
                }
            } else {
                showNotice("材料不足.");
            }
        }
        // Reached after a back press or a handled confirm, so the same press is not processed
        // again next frame.
        clearInput();
    }

    /**
     * Applies the current cursorPanel item to the party member at confirmState. The up/down keys
     * move the target with wrap-around.
     */
    private void handleItemInput() {
        if (isKeyPressed(260)) {
            confirmState--;
            if (confirmState < 0) {
                confirmState = party.size() - 1;
                return;
            }
            return;
        }
        if (isKeyPressed(2056)) {
            confirmState = (byte) ((confirmState + 1) % party.size());
            return;
        }
        if (isKeyPressed(176)) {
            // A non-zero reviveOnly item can only target a hero whose hp is 0 or below.
            if (cursorPanel.current().reviveOnly != 0 && heroes[((Combatant) party.elementAt(confirmState)).index].hp > 0) {
                showNotice("无法使用");
                return;
            }
            // An item restoring both hp and mp is refused if either one is already at its maximum.
            if (cursorPanel.current().hpRestore != 0 && heroes[((Combatant) party.elementAt(confirmState)).index].hp >= heroes[((Combatant) party.elementAt(confirmState)).index].maxHp) {
                addMessage(new StringBuffer().append(heroNames[((Combatant) party.elementAt(confirmState)).index]).append("的生命已满").toString());
                return;
            }
            if (cursorPanel.current().mpRestore != 0 && heroes[((Combatant) party.elementAt(confirmState)).index].mp >= heroes[((Combatant) party.elementAt(confirmState)).index].maxMp) {
                addMessage(new StringBuffer().append(heroNames[((Combatant) party.elementAt(confirmState)).index]).append("的法力已满").toString());
                return;
            }
            heroes[((Combatant) party.elementAt(confirmState)).index].addHp(cursorPanel.current().hpRestore);
            heroes[((Combatant) party.elementAt(confirmState)).index].addMp(cursorPanel.current().mpRestore);
            // Exactly one item is removed, and only after both restores have been applied.
            inventory2.remove(cursorPanel.current());
            // The list is rebuilt from category 0 of inventory2 so it reflects the changed
            // quantities.
            setShop(inventory2.filterByCategory(new int[]{0}),
                    3, 25);
            enterState((byte) 17, 2);
            clearInput();
            return;
        }
        if (isKeyPressed(64)) {
            enterState((byte) 17, 2);
            clearInput();
            return;
        }
    }

    /**
     * Vertical list of party members in 18 px rows, centred on the 320 px screen. For example,
     * with 3 members the rows start at (320 - 54) / 2 = 133, and the panel spans 128..192.
     */
    private void drawHeroList(Graphics graphics) {
        drawFramedPanel(graphics, getImage(58), 87, (320 - 18 * party.size()) / 2 - 5, 65, 18 * party.size() + 10,
                7160099, 16711552);
        graphics.setColor(16768926);
        // The highlight row follows confirmState, the same index handleItemInput moves.
        graphics.fillRect(92, (320 - 18 * party.size()) / 2 + 18 * confirmState, 55, 18);
        for (int i = 0; i < party.size(); i++) {
            drawFrame(graphics, heroes[((Combatant) party.elementAt(i)).index].index, getImage(79), 92, (320 - 18 * party.size()) / 2 + 18 * i, 0, 0, 55, 18);
        }

    }

    /**
     * Preview of the selected hero's stats if the equipment at dragStartX replaced whatever is
     * worn in its slot. The left column shows stats 0..3 and the right column 4..7.
     */
    private void drawStatCompare(Graphics graphics, int panelWidth, int panelHeight,
            Combatant combatant, EquipData equipData) {
        int centerX = (240 - panelWidth) / 2;
        int centerY = (320 - panelHeight) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205,
                7160099, 16711552);
        drawFramedPanel(graphics, getImage(59), centerX + 8, centerY - 10,
                panelWidth - 10, 68, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), centerX + 8, centerY + 64,
                panelWidth - 10, 100, 16768926, -1);

        actors[combatant.index].draw(graphics, centerX + 28, centerY + 45, false, false, false);
        actors[combatant.index].update();
        // Stat icons: even frames 0,2,4,6 go in the left column and odd frames 1,3,5,7 in the
        // right, matching computeStats indices.
        drawFrame(graphics, 0, getImage(89), centerX + 45 + 2, centerY - 5, 0, 20, 15, 15);
        drawFrame(graphics, 2, getImage(89), centerX + 45 + 2, centerY + 10, 0, 20, 15, 15);
        drawFrame(graphics, 4, getImage(89), centerX + 45 + 2, centerY + 25, 0, 20, 15, 15);
        drawFrame(graphics, 6, getImage(89), centerX + 45 + 2, centerY + 40, 0, 20, 15, 15);
        drawFrame(graphics, 1, getImage(89), centerX + 45 + 50 + 10 + 2, centerY - 5, 0, 20, 15, 15);
        drawFrame(graphics, 3, getImage(89), centerX + 45 + 50 + 10 + 2, centerY + 10, 0, 20, 15, 15);
        drawFrame(graphics, 5, getImage(89), centerX + 45 + 50 + 10 + 2, centerY + 25, 0, 20, 15, 15);
        drawFrame(graphics, 7, getImage(89), centerX + 45 + 50 + 10 + 2, centerY + 40, 0, 20, 15, 15);

        // The number drawn is the projected stat. The last argument is the digit count of the
        // definition's base value, not of the projected number.
        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[0]),
                "0123456789/[", centerX + 65 + 10, centerY - 2, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseHp).length());
        // Frame 0 of image 32 marks a projected gain and frame 1 a loss. An unchanged stat gets no
        // mark.
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[0]
                > combatant.hp) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY - 5, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[0]
                    < combatant.hp) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY - 5, 0, 20, 10, 10);
            }
        }

        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[1]),
                "0123456789/[", centerX + 65 + 10, centerY + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseAttack).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[1]
                > combatant.attack) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY + 10, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[1]
                    < combatant.attack) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY + 10, 0, 20, 10, 10);
            }
        }


        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[2]),
                "0123456789/[", centerX + 65 + 10, centerY + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseDefense).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[2]
                > combatant.defense) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY + 25, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[2]
                    < combatant.defense) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY + 25, 0, 20, 10, 10);
            }
        }


        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[3]),
                "0123456789/[", centerX + 63 + 10, centerY + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseSpeed).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[3]
                > combatant.speed) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY + 40, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[3]
                    < combatant.speed) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY + 40, 0, 20, 10, 10);
            }
        }



        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[4]),
                "0123456789/[", centerX + 125 + 10, centerY - 2, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseMp).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[4]
                > combatant.mp) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY - 5, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[4]
                    < combatant.mp) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY - 5, 0, 20, 10, 10);
            }
        }


        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[5]),
                "0123456789/[", centerX + 125 + 10, centerY + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseMagic).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[5]
                > combatant.magic) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY + 10, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[5]
                    < combatant.magic) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY + 10, 0, 20, 10, 10);
            }
        }


        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[6]),
                "0123456789/[", centerX + 125 + 10, centerY + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseResist).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[6]
                > combatant.resistance) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY + 25, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[6]
                    < combatant.resistance) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY + 25, 0, 20, 10, 10);
            }
        }


        drawText(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[7]),
                "0123456789/[", centerX + 125 + 10, centerY + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseLuck).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[7]
                > combatant.luck) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY + 40, 0, 20, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot], combatant)[7]
                    < combatant.luck) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY + 40, 0, 20, 10, 10);
            }
        }



        graphics.drawImage(getImage(97), centerX + 15, centerY + panelHeight - 39, 0);

        graphics.drawImage(getImage(99), centerX + 50 + 30, centerY + panelHeight - 39, 0);

        graphics.drawImage(getImage(100), centerX + 50 + 60, centerY + panelHeight - 39, 0);

        graphics.drawImage(getImage(99), centerX + 133, centerY + panelHeight - 39, 0);
        // Same list either way. Only the final argument changes, 2 when the hero has equipment and
        // -1 when the list is empty.
        if (!heroes[((Combatant) party.elementAt(animY)).index].equipment.isEmpty()) {
            paintList(graphics, 45, 125, 150, 3 * screenHeight,
                    7160099, 16513520, dragStartX, heroes[((Combatant) party.elementAt(animY)).index].equipment, heroes[((Combatant) party.elementAt(animY)).index].equipment.size(), 2);
        } else {
            paintList(graphics, 45, 125, 150, 3 * screenHeight,
                    7160099, 16513520, dragStartX, heroes[((Combatant) party.elementAt(animY)).index].equipment, heroes[((Combatant) party.elementAt(animY)).index].equipment.size(), -1);
        }
    }

    // Stats the combatant would have with equipData worn in place of equipData2 (or added, if nothing is worn).
    private static int[] computeStats(EquipData equipData, EquipData equipData2, Combatant combatant) {
        // Index order: hp, attack, defense, speed, mp, magic, resistance, luck, which is the order
        // drawStatCompare reads.
        int[] stats = new int[8];
        // A null equipData2 means the slot is empty, so the new item's values are simply added.
        // For example, hp 100 with baseHp 30 gives 130. If the worn item has baseHp 10, the result
        // is 100 + (30 - 10) = 120.
        if (equipData2 != null) {
            stats[0] = combatant.hp
                    + (itemDefs[equipData.defIndex].baseHp
                    - itemDefs[equipData2.defIndex].baseHp);
            stats[1] = combatant.attack
                    + (itemDefs[equipData.defIndex].baseAttack
                    - itemDefs[equipData2.defIndex].baseAttack);
            stats[2] = combatant.defense
                    + (itemDefs[equipData.defIndex].baseDefense
                    - itemDefs[equipData2.defIndex].baseDefense);
            stats[3] = combatant.speed
                    + (itemDefs[equipData.defIndex].baseSpeed
                    - itemDefs[equipData2.defIndex].baseSpeed);
            stats[4] = combatant.mp
                    + (itemDefs[equipData.defIndex].baseMp
                    - itemDefs[equipData2.defIndex].baseMp);
            stats[5] = combatant.magic
                    + (itemDefs[equipData.defIndex].baseMagic
                    - itemDefs[equipData2.defIndex].baseMagic);
            stats[6] = combatant.resistance
                    + (itemDefs[equipData.defIndex].baseResist
                    - itemDefs[equipData2.defIndex].baseResist);
            stats[7] = combatant.luck
                    + (itemDefs[equipData.defIndex].baseLuck
                    - itemDefs[equipData2.defIndex].baseLuck);
            return stats;
        }
        stats[0] = combatant.hp + itemDefs[equipData.defIndex].baseHp;
        stats[1] = combatant.attack + itemDefs[equipData.defIndex].baseAttack;
        stats[2] = combatant.defense + itemDefs[equipData.defIndex].baseDefense;
        stats[3] = combatant.speed + itemDefs[equipData.defIndex].baseSpeed;
        stats[4] = combatant.mp + itemDefs[equipData.defIndex].baseMp;
        stats[5] = combatant.magic + itemDefs[equipData.defIndex].baseMagic;
        stats[6] = combatant.resistance + itemDefs[equipData.defIndex].baseResist;
        stats[7] = combatant.luck + itemDefs[equipData.defIndex].baseLuck;
        return stats;
    }

    /**
     * Equip selection for the hero at animY. The checks run in this order: hero allowed, level
     * requirement met, not already worn. The first one that fails shows its notice and leaves the
     * state unchanged.
     */
    private void handleEquipSelect() {
        if (isKeyPressed(64)) {
            enterState((byte) 18, 2);
            clearInput();
        } else {
            if (isKeyPressed(176)) {
                // findByte returning -1 means this hero's index is not among the definition's
                // heroIds.
                if (findByte(itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].heroIds,
                        ((Combatant) party.elementAt(animY)).index) != -1) {
                    if (((Combatant) party.elementAt(animY)).level >= itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].requiredLevel) {
                        if (!((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).equipped) {
                            // The item currently in the same slot, possibly null, is handed to
                            // replaceSkill before the new entry is flagged as equipped.
                            replaceSkill(animY,
                                    (EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX),
                                    ((Combatant) party.elementAt(animY)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).defIndex].slot]);
                            ((EquipData) ((Combatant) party.elementAt(animY)).equipment.elementAt(dragStartX)).equipped = true;
                            showNotice("装备成功.");
                            enterState((byte) 18, 2);
                            clearInput();
                            return;
                        } else {
                            showNotice("已被装备.");
                            return;
                        }
                    } else {
                        showNotice("无法装备,等级不够.");
                        return;
                    }
                } else {
                    showNotice("该人物无法使用.");
                    return;
                }
            }
            if (isKeyPressed(260)) {
                dragStartX--;
                if (dragStartX < 0) {
                    dragStartX = heroes[((Combatant) party.elementAt(animY)).index].equipment.size() - 1;
                    return;
                }
                return;
            }
            if (isKeyPressed(2056)) {
                // The equipment list must be non-empty here, because the modulo by size throws on
                // zero.
                dragStartX = (byte) ((dragStartX + 1) % heroes[((Combatant) party.elementAt(animY)).index].equipment.size());
                return;
            } else {
                return;
            }
        }
    }
}
