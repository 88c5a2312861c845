package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas that holds most of the game state in static fields. The shop and dialog painters
 * centre panels on a fixed 240x320 screen.
 */
public final class GameEngine extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static final int fontHeight;
    public static final int rowHeight;

    public Main game;
    
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    
    public boolean dirty;
    
    public static int currentMapId;
    
    public static Camera currentMenu; 
    
    public static Actor[] sprites;
    public static Actor cursorSprite;

    public static Actor hoveredItem;
    public static Actor[] actors;
    public static Combatant[] heroes;
    public static Vector party;
    public static Vector itemList;
    public static int selectedIndex;
    public static int frameCounter;
    public static int altMark;
    public static int gold;
    public static int cultivationPoints;
    public static boolean infoShown;
    public int frameCounter2;
    public int bounceOffsetA;
    public int menuStep;
    public static String[] labels;
    public int listCount;
    public int labelCount;
    public static boolean[][] unlockedFlags;
    public static boolean[][] seenFlags;
    public static int lastKey;
    public static int keyRepeat;
    public static int[] pathXs;
    public static int[] countTable;
    public byte dirY;
    public static int panelX;
    public static int panelY;
    public static String[] heroNames;
    public static boolean mapDirty;
    public static final short[] animTable;
    public static final int dialogTextY;
    public static int activeQuestIndex;
    public static boolean hasPendingEffect;
    
    public static int minLevel;
    public static int maxLevel;
    
    public Inventory inventory;
    public static byte displayMode;
    
    public static boolean buyListPending;
    
    public static int minRank;
    public static int maxRank;
    
    public Vector availableList;
    public Vector logEntries;

    public static byte language;
    public static int cursorIndex2;
    
    public Item camera;
    
    public static int fadeTarget;
    public static int fadeStep;
    public static boolean fadeDone;
    
    public int fadeDuration;
    
    public String title;
    public String[] options;
    public int lineHeight;
    public int optionCursor;
    public byte actionCode;
    public static EquipData[] itemDefs;
    public static Inventory inventory2;
    public static Inventory cursorPanel;
    public static Item[] camps;
    public static Settings[] cellStates;
    public static int[] flags;
    public static final String[] buyLabels;
    public Dialog dialog;
    
    /**
     * Marks a quest as accepted only if it is neither accepted nor completed, so repeat calls
     * change nothing. It returns true in every case, so the result cannot tell a new acceptance
     * from a no-op.
     */
    private static boolean acceptQuest(int questIndex, int questId, int priority) {
        if (!cellStates[questIndex].accepted && !cellStates[questIndex].completed) {
            cellStates[questIndex].accepted = true;
            cellStates[questIndex].checkId = (byte) questId;
            cellStates[questIndex].useClock = (short) priority;
            activeQuestIndex = questIndex;
            mapDirty = true;
            
            showNotice("接受" + cellStates[questIndex].title + "任务");
            
            // Only quests accepted with STATUS_AVAILABLE_AUTO refresh task rewards at acceptance
            // time.
            if (questId == Settings.STATUS_AVAILABLE_AUTO) {
                refreshTaskRewards();
            }
        }
        return true;
    }
    
    /**
     * Acts only on a quest that is accepted and not yet completed, so a second call shows no
     * second notice. It always returns true.
     */
    private static boolean completeQuest(int questIndex) {
        if (cellStates[questIndex].accepted && !cellStates[questIndex].completed) {
                        
            // Clears the active-quest marker that acceptQuest set.
            mapDirty = false;
            activeQuestIndex = -1;
            cellStates[questIndex].completed = true;
                        
            showNotice("完成" + cellStates[questIndex].title + "任务");
        }
        
        return true;
    }
    
    /**
     * The three coordinates are kept in selectedIndex, frameCounter and altMark, and must be
     * stored before the state switch below.
     */
    private static void enterScene(int mapId, int x, int y, int state) {
            GameEngine.currentMapId = mapId; 
            selectedIndex = x; 
            frameCounter = y; 
            altMark = state; 
        
            Main.engine.enterState((byte) 10, 7);
    }
    
    /**
     * The uid is the list length before the append, so the fourth good added to an empty list gets
     * uid 3.
     */
    private static boolean addOwnedGood(int defIndex, boolean notify) {
        // No notice is shown while currentMapId is 0.
        if (currentMapId != 0 && notify) {
            showNotice("获得" + itemDefs[defIndex].name);
        }
        
        EquipData good = new EquipData();
        good.defId = (short)defIndex;
        good.uid = itemList.size();
        itemList.addElement(good);
        return true;
    }

    /**
     * count is used only in the notice text. The result is whatever addById reports.
     */
    private static boolean addBagItem(int itemId, boolean notify, int count) {
        if (currentMapId != 0 && notify) {
            showNotice("获得" + new Item(itemId).name + "X" + String.valueOf(count));
        }
        
        return inventory2.addById(itemId);
    }
    
    /**
     * Returns false and leaves the shop view alone when inventory2 does not accept the removal.
     */
    private static boolean tryBuyItem(int itemId) {
        Item e = cursorPanel.findById(itemId);
        
        if (inventory2.remove(e)) {
            // On success, the list view is reset to category 0 of the updated bag.
            setShop(inventory2.filterByCategory(new int[]{0}), 3, 25);
        } else {
            return false;
        }
        
        return true;
    }

    /**
     * Adds exp to every party member's hero. Leftover exp carries over after each level, so exp
     * 250 against nextExp 100 gains two levels and keeps 50.
     */
    private static void distributeExp(int exp, boolean notify) {
        if (notify) {
            addMessage("队伍每人获得经验" + exp);
        }
        
        for (int i = 0; i < party.size(); i++) {
            boolean notice = false;
            heroes[((Combatant)party.elementAt(i)).heroIndex].exp += exp;
            // A loop rather than an if, so one large award can raise several levels.
            while(heroes[((Combatant)party.elementAt(i)).heroIndex].exp >= heroes[((Combatant)party.elementAt(i)).heroIndex].nextExp) {
                heroes[((Combatant)party.elementAt(i)).heroIndex].level++;
                heroes[((Combatant)party.elementAt(i)).heroIndex].exp -= heroes[((Combatant)party.elementAt(i)).heroIndex].nextExp;
                levelUpUnit(heroes[((Combatant)party.elementAt(i)).heroIndex].heroIndex, 1, true);
                notice = true;
            }
            if (heroes[((Combatant)party.elementAt(i)).heroIndex].exp < heroes[((Combatant)party.elementAt(i)).heroIndex].nextExp) {
                // One message per hero, showing only the final level reached.
                if (notice) {
                    addMessage(heroNames[heroes[((Combatant)party.elementAt(i)).heroIndex].heroIndex] + "等级提升到" + heroes[((Combatant)party.elementAt(i)).heroIndex].level);
                }
            }
        }
        
    }
    
    /**
     * Clamps the total to 0..9999999. Negative amounts subtract. The message reports the requested
     * amount, not the applied one, so 9999990 plus 20 stores 9999999 but says 20.
     */
    private static void addSkillPoints(int amount, boolean notify) {
        cultivationPoints += amount;
        
        if (cultivationPoints > 9999999) {
            cultivationPoints = 9999999;
        }
        
        if (cultivationPoints < 0) {
            cultivationPoints = 0;
        }
        
        if (notify) {
            addMessage("获得修为" + amount);
        }
    }
    
    /**
     * Same clamp as addSkillPoints. Callers spend gold by passing a negative amount, and the total
     * never goes below 0.
     */
    public static void addGold(int amount, boolean notify) {
        gold += amount;
                
        if (gold > 9999999) {
            gold = 9999999;
        }
        
        if (gold < 0) {
            gold = 0;
        }
        
        if (notify) {
            addMessage("获得金钱" + amount);
        }
    }
    
    /**
     * Mode 0 takes camps with locked == 0 and level inside minLevel..maxLevel, both bounds
     * inclusive. Mode 1 takes camps with level 0. Any other mode leaves the list empty.
     */
    private void buildSellList(int mode) {
        hasPendingEffect = false;
        inventory = new Inventory();
        
        if (mode == 0) {
            for (int i = 0; i < camps.length; i++) {
                if (camps[i].locked == 0 && camps[i].level >= minLevel && camps[i].level <= maxLevel) {
                    inventory.add(camps[i].copy());
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < camps.length; i++) {
                if (camps[i].level == 0) {
                    inventory.add(camps[i].copy());
                }
            }
        }
        
        // Every rebuild opens on tab 0.
        displayMode = 0;
    }
    
    private static void markListDirty() {
        hasPendingEffect = true;
    }
    
    /**
     * The second argument becomes minLevel and the third becomes maxLevel. Both must be set before
     * buildSellList, which reads them.
     */
    private void openSellMenu(int mode, int maxCount, int minCount) {
                
        minLevel = maxCount;
        maxLevel = minCount;
        buildSellList(mode);
        setSideTab((byte)0);
        enterState((byte) 27, 4);
        
        clearInput();
    }
    
    private void closeSellMenu() {
        markListDirty();
        refreshTaskRewards();
        
        // -1 marks the level bounds as unset once the menu closes.
        minLevel = -1;
        maxLevel = -1;
        
        enterState((byte) 10, 2);
        clearInput();
    }
    
    /**
     * Tab 0 shows the shop stock and tab 1 shows inventory2. Any other value only stores
     * displayMode.
     */
    private void setSideTab(byte tab) {
        displayMode = tab;
        switch (displayMode) {
            case 0:
                setShop(inventory, 3, 25);
                // Forces the cursor to 0 even when setShop skipped setCursor on an empty list.
                inventory.cursor = 0;
                return;
            case 1:
                setShop(inventory2, 3, 25);
                inventory2.cursor = 0;
                break;
            default:
                break;
        }
    }
    
    private void paintSellMenu(Graphics g, int width, int height) {
        // Centres the panel on a 240x320 screen, so a width of 200 gives x = 20.
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        
        drawFramedPanel(g, this.getImage(58), 35, 40, 175, 205, 7160099, 16711552);
        
        drawFramedPanel(g, this.getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(g, this.getImage(59), 40, 75, 165, 165, 16768926, -1);
        
        // Tab highlight: each tab is 70 px wide, so tab 1 starts 70 px right of tab 0.
        drawFramedPanel(g, this.getImage(60), (x + 20 + displayMode * 70), y - 9, 70, 23, 7160099, 16768926);
        drawLabel(g, "买", (x + 60 - font.stringWidth("买")), y - 7);
        drawLabel(g, "卖", (x + 60 + 70 - font.stringWidth("卖")), y - 7);
                
        if (displayMode == 1) {
            drawLabel(g, "名称", 45, 74);
            drawLabel(g, "数量", 45 + font.stringWidth("名称") + 20, 74);
            drawLabel(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!cursorPanel.isEmpty()) {
                paintItemList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, 4);
            } else {
                paintItemList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, -1);
            }
            
        } else if (displayMode == 0) {
            drawLabel(g, "名称", 45, 74);
            drawLabel(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!inventory.isEmpty()) {
                paintItemList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, inventory.cursor, inventory.items, inventory.size, 4);
            } else {
                paintItemList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, inventory.cursor, inventory.items, inventory.size, -1);
            }
        }
        
        g.drawImage(this.getImage(64), (x + width - 55 - 25), (y + height - 13 - 27), 0);
        // Gold is drawn from the digit strip "0123456789/[", with each glyph 6x9.
        drawText(g, getImage(72), String.valueOf(gold), "0123456789/[", x + width - 50, y + height - 13 - 25, 6, 9, 0, 1, String.valueOf(gold).length());
    }
    
    private void updateSellMenu() {
        // Only the first matching key among 64, 513 and 1026 is handled in a frame. List handling
        // below still runs in that frame.
        if (isKeyPressed(64)) {
            closeSellMenu();
            clearInput();
        } else if (isKeyPressed(513)) {
            if (displayMode != 0) {
                setSideTab((byte)0);
            }
        } else if (isKeyPressed(1026)) {
            if (displayMode != 1) {
                setSideTab((byte)1);
            }
        }
        
        if (displayMode == 1) {
            cursorPanel.handleKeys(); 
            
            // selling returns a quarter of the item's price
            if (isKeyPressed(176) && cursorPanel.items[cursorPanel.cursor].stackCount > 0) {
                // The stack is decremented before the zero check, so removing the last unit also
                // drops the entry.
                cursorPanel.items[cursorPanel.cursor].stackCount--;
                if (cursorPanel.items[cursorPanel.cursor].stackCount == 0) {
                    tryBuyItem(cursorPanel.items[cursorPanel.cursor].itemId);
                }
                
                // Integer division rounds down, so weight 30 returns 7 gold.
                gold += cursorPanel.items[cursorPanel.cursor].weight / 4;
                
                return;
            }
        } else if (displayMode == 0) {
            inventory.handleKeys(); 
            
            if (isKeyPressed(176)) {
                // Purchase is refused unless gold covers the full weight. Nothing is deducted on
                // refusal.
                if (gold >= inventory.items[inventory.cursor].weight) {
                    gold -= inventory.items[inventory.cursor].weight;
                    addBagItem(inventory.items[inventory.cursor].itemId, false, 1);
                    
                    if (inventory2.findById(inventory.items[inventory.cursor].itemId) != null) {
                        inventory2.findById(inventory.items[inventory.cursor].itemId).stackCount++;
                        return;
                    }
                } else {
                    addMessage("金钱不足.5键继续");
                }
            }
        }
    }
    
    /**
     * Mode 3 takes every kind, mode 0 kind 0, mode 1 kinds 1 and 2, and mode 2 kinds 3 and 4. All
     * of them require available == 1 and a rank inside minRank..maxRank inclusive.
     */
    private void buildBuyList(int mode) {
                
    	buyListPending = false;
    	availableList = new Vector();
    	logEntries = new Vector();
    	if (mode == 3) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if (e.rank >= minRank && e.rank <= maxRank && e.available == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		// In every mode, the sell side lists all owned goods with equipped == 0, regardless of
    		// kind.
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                
                if (e.equipped == 0) {
                	logEntries.addElement(e);
                }
            }
    	} else if (mode == 0) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if (e.kind == mode && e.rank >= minRank && e.rank <= maxRank && e.available == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                
                if (e.equipped == 0) {
                	logEntries.addElement(e);
                }
            }
    	} else if (mode == 1) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if ((e.kind == 1 || e.kind == 2) && e.rank >= minRank && e.rank <= maxRank && e.available == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                
                if (e.equipped == 0) {
                	logEntries.addElement(e);
                }
            }
    	} else if (mode == 2) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if ((e.kind == 3 || e.kind == 4) && e.rank >= minRank && e.rank <= maxRank && e.available == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                if (e.equipped == 0) {
                	logEntries.addElement(e);
                }
            }
    	}
    	
        // Rebuilding always reopens on tab 0.
        language = 0;
    }
    
    private static void markBuyDirty() {
    	buyListPending = true;
    }
    
    /**
     * Parameter names are shadowed: the second argument is stored as minRank and the third as
     * maxRank. Both must be set before buildBuyList.
     */
    private void openBuyMenu(int mode, int maxRank, int minRank) {
        
        GameEngine.minRank = maxRank;
        GameEngine.maxRank = minRank;
        
        buildBuyList(mode);
        
        setBuyTab((byte)0);
        
        enterState((byte) 31, 4);
        
        clearInput();
    }
    
    /**
     * Does not clear input itself. updateBuyMenu does that right after calling it.
     */
    private void closeBuyMenu() {
    	markBuyDirty();
    	 refreshTaskRewards();
        // -1 marks the rank bounds as unset.
        minRank = -1;
        maxRank = -1;
        enterState((byte) 10, 2);
    }
    
    /**
     * Switching to tab 0 or tab 1 resets the shared cursor so it cannot point past the other
     * list's end.
     */
    private static void setBuyTab(byte tab) {
        language = tab;
        switch (language) {
            case 0:
                cursorIndex2 = 0;
                break;
                
            case 1:
                cursorIndex2 = 0;
        }
    }
    
    private void paintBuyMenu(Graphics g, int width, int height) {
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        
        drawFramedPanel(g, this.getImage(58), 35, 40, 175, 205, 7160099, 16711552);
        
        drawFramedPanel(g, this.getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(g, this.getImage(59), 40, 75, 165, 165, 16768926, -1);
        
        // language doubles as the selected tab index here.
        drawFramedPanel(g, this.getImage(60), (x + 20 + language * 70), y - 9, 70, 23, 7160099, 16768926);
        drawLabel(g, "买", (x + 60 - font.stringWidth("买")), y - 7);
        drawLabel(g, "卖", (x + 60 + 70 - font.stringWidth("卖")), y - 7);
                
        if (language == 0) {
            drawLabel(g, "名称", 45, 74);
            drawLabel(g, "等级", 45 + font.stringWidth("等级") + 20, 74);
            drawLabel(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!availableList.isEmpty()) {
                drawList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, cursorIndex2, availableList, availableList.size(), 5);
            } else {
                drawList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, cursorIndex2, availableList, availableList.size(), -1);
            }
        } else if (language == 1) {
            drawLabel(g, "名称", 45, 74);
            drawLabel(g, "等级", 45 + font.stringWidth("等级") + 20, 74);
            drawLabel(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!logEntries.isEmpty()) {
                drawList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, cursorIndex2, logEntries, logEntries.size(), 5);
            } else {
                drawList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, cursorIndex2, logEntries, logEntries.size(), -1);
            }
        }
        
        g.drawImage(this.getImage(64), (x + width - 55 - 25), (y + height - 13 - 27), 0);
        drawText(g, getImage(72), String.valueOf(gold), "0123456789/[", x + width - 50, y + height - 13 - 25, 6, 9, 0, 1, String.valueOf(gold).length());
    }
    
    private void updateBuyMenu() {
        // Tab keys are tested before list keys in one else-if chain. A frame that presses a tab
        // key does no buying or selling.
        if (isKeyPressed(64)) {
            closeBuyMenu();
            clearInput();
            return;
        }
        
        if (isKeyPressed(513)) {
            if (language != 0) {
                setBuyTab((byte)0);
                return;
            }
        } else if (isKeyPressed(1026)) {
            if (language != 1) {
                setBuyTab((byte)1);
   	            return;
            }
        } else if (language == 1) {
        	// This early return guarantees size() > 0 for the modulo further down.
        	if (logEntries.isEmpty()) {
        		return;
        	}
        	
        	if (isKeyPressed(176)) {
        		// Selling returns a quarter of the definition price, rounded down, so 90 gives 22.
        		gold += itemDefs[((EquipData)logEntries.elementAt(cursorIndex2)).defId].price / 4;
        		
        		for (int i = 0; i < itemList.size(); i++) {
            		if (((EquipData)itemList.elementAt(i)).uid == ((EquipData)logEntries.elementAt(cursorIndex2)).uid) {
            			itemList.removeElementAt(i);
            		}
            	}
        		
        		if (!(logEntries.size() == 1) && cursorIndex2 == logEntries.size() - 1) {
            		cursorIndex2--;
            	}
        		
            	logEntries.removeElementAt(cursorIndex2);
            	return;
            } else if (isKeyPressed(260)) {
        		cursorIndex2--;
        		if (cursorIndex2 < 0) {
        			cursorIndex2 = logEntries.size() - 1;
        			return;
        		}
        	} else if (isKeyPressed(2056)) {
        		cursorIndex2++;
        		// Wraps past the last row back to 0. Three rows with the cursor at 2 move to 0.
        		cursorIndex2 = (byte)(cursorIndex2 % logEntries.size());
            	return;
        	}
        	
        } else if (language == 0) {
        	if (availableList.isEmpty()) {
        		return;
        	}
        	
        	if (isKeyPressed(176)) {
        		if (gold >= ((EquipData)availableList.elementAt(cursorIndex2)).price) {
            		gold -= itemDefs[((EquipData)availableList.elementAt(cursorIndex2)).defId].price;
            		addOwnedGood(((EquipData)availableList.elementAt(cursorIndex2)).defId, true);
                	// The bought entry is appended to the sell list so it shows on tab 1 without a
                	// rebuild.
                	logEntries.addElement(availableList.elementAt(cursorIndex2));
            	} else {
            		showNotice("金钱不足");
            	}
            	
            	return;
            }
        	if (isKeyPressed(260)) {
        		cursorIndex2--;
        		if (cursorIndex2 < 0) {
        			cursorIndex2 = availableList.size() - 1;
        			return;
        		}
        	} else if (isKeyPressed(2056)) {
        		cursorIndex2++;
        		cursorIndex2 = (byte)(cursorIndex2 % availableList.size());
        	}
        }
    }

    /**
     * Clears the chosen quantity and item, then returns to the shop state 27.
     */
    private void resetQuantity() {
        fadeTarget = 0;
        camera = null;
        enterState((byte) 27, 4);
    }
    
    /**
     * fadeTarget is the quantity being chosen. Key 2056 lowers it to no less than 1, and key 260
     * raises it.
     */
    private void updateQuantity() {
        if (this.isKeyPressed(2056)) {
            fadeTarget--;
            if (fadeTarget < 1) {
                fadeTarget = 1;
                return;
            }
        } else if (this.isKeyPressed(260)) {
            switch (displayMode) {
                // 买
                case 0:
                    if (this.inventory2.findById(this.camera.itemId) == null) {
                        // When buying, held plus chosen stays under 99. With 97 held, the quantity
                        // can reach 1 but not 2.
                        if (fadeTarget < 99) {
                            fadeTarget++;
                            break;
                        }
                        break;
                    }
                    if (fadeTarget + this.inventory2.findById(this.camera.itemId).stackCount < 99) {
                        fadeTarget++;
                        break;
                    }
                    break;
                    
                // 卖
                case 1:
                    // When selling, the quantity cannot exceed the held stack.
                    if (fadeTarget < this.inventory2.findById(this.camera.itemId).stackCount) {
                        fadeTarget++;
                        break;
                    }
                    break;
            }
            return;
        } else if (this.isKeyPressed(176)) {
            // Total price is quantity times unit price, so 3 at 25 costs 75.
            int price = fadeTarget * fadeStep;
            switch (displayMode) {
                // 买
                case 0:
                    if (this.inventory2.findById(this.camera.itemId) != null && this.inventory2.findById(this.cursorPanel.current().itemId).stackCount >= 99) {
                        showNotice("已经持有最大数量");
                        return;
                    }
                    // Gold goes through addGold, so the clamp to 0..9999999 applies.
                    if (gold >= price) {
                        for (int count = 0; count < fadeTarget; count++) {
                            this.inventory2.add(this.camera);
                        }
                        showNotice("获得 " + this.camera.name + "×" + fadeTarget);
                        GameEngine.addGold(-price, false);
                        this.resetQuantity();
                        break;
                    }
                    addMessage("金钱不足.5键继续");
                    break;
                    
                // 卖
                case 1:
                    // Removes one unit per chosen quantity.
                    for (int count = 0; count < fadeTarget; count++) {
                        GameEngine.tryBuyItem(this.camera.itemId);
                    }
                    showNotice("金钱增加" + price);
                    GameEngine.addGold(price, false);
                    this.resetQuantity();
            }
            return;
        } else if (this.isKeyPressed(64)) {
            this.resetQuantity();
        }
    }
    
    /**
     * count is the number of options. Only the first count of the four arguments are stored, and
     * the array length equals count.
     */
    public final void showDialog(int count, String title, String option1, String option2, String option3, String option4) {
        this.title = title;
        // fadeDuration holds the option count that paintDialog and updateDialog loop over.
        this.fadeDuration = count;
        this.options = new String[count];
        
        if (!option1.equals("") || option1 != null) {
            if(count >= 1)this.options[0] = option1;
        }
        if (!option2.equals("") || option2 != null) {
            if(count >= 2)this.options[1] = option2;
        }
        if (!option3.equals("") || option3 != null) {
            if(count >= 3)this.options[2] = option3;
        }
        if (!option4.equals("") || option4 != null) {
            if(count >= 4)this.options[3] = option4;
        }
        
        this.optionCursor = 0;
        if(flags[5] == 1){
        	animTable[110] = animTable[1];
        }
        // fadeDone stays true while the dialog is open. closeDialog resets it.
        fadeDone = true;
        this.enterState((byte) 26, 4);
    }
    
    private void closeDialog() {
        this.options = null;
        this.title = null;
        fadeDone = false;
        this.enterState((byte) 10, 2);
    }
    
    private void paintDialog(Graphics g) {
        this.drawSprites(g);
        g.setColor(7826019);
        g.fillRect(panelX, panelY, 176, 208);
        g.setColor(16304498); 
        g.fillRect(panelX + 5, panelY + 5, 168, 200);
        g.setColor(7826019);
        g.fillRect(panelX + 10, panelY + 10, 156, 188);
        g.setStrokeStyle(1);
        g.setColor(16304498);
        g.drawLine(panelX + 8, panelY + 30, 166, panelY + 30);
        drawPanelFill(g, this.getImage(58), panelX + 13, panelY + 35, 150, 26, 0);
        // Shift binds looser than minus, so this is (150 - width) / 2. A 60 px title starts 45 px
        // in.
        drawLabel(g, this.title, panelX + (150 - font.stringWidth(this.title) >> 1), panelY + 39);
        drawPanelFill(g, this.getImage(58), panelX + 13, panelY + 68, 150, 113, 0);
        g.setColor(1159654);
        // Highlight bar for the selected row. It moves by lineHeight per option.
        g.fillRect(panelX + 16, panelY + 76 + this.optionCursor * this.lineHeight, 144, rowHeight + 4);
        for (int count = 0; count < this.fadeDuration; count++) {
            drawLabel(g, this.options[count], panelX + (150 - font.stringWidth(this.options[count]) >> 1), panelY + 78 + count * this.lineHeight);
        }
        
        drawIconOne(g, panelX, panelY + 208);
        drawIconFour(g, panelX + 176, panelY + 208);
    }
    
    private void updateDialog() {
        if (this.isKeyPressed(176)) {
            // Option 0 opens a prompt through dialog. The menu closes afterwards only when
            // flags[5] is 1.
            if (this.optionCursor == 0) {
            	if(Billing.getMode() == 0){
            		if(dialog.prompt(1,buyLabels[6],2,0,true,false,1)){
            			// Releases key 0 before showing the prompt dialog.
            			this.keyReleased(0);
            			dialog.show(dialog);
            		}
            	}else{
            		if(dialog.prompt(1,"神剑在手，人挡杀人，魔挡杀魔！带着最强的信念，开启全部剧情并可获得眼前的神剑。只需信息费4元，需发送1条短信，每条4元，不含通信费。购买成功后，重新开始游戏此功能不再要求付费。 ",1,0,true,false,1)){
            			this.keyReleased(0);
            			dialog.show(dialog);
            		}
            	}
            	if(flags[5] == 1){
            		this.closeDialog();
            		return;
            	}
            } else if (this.optionCursor == 1) {
                this.closeDialog();
                return;
            }
        } else if (this.isKeyPressed(260)) {
            this.optionCursor--;
            // Up from the first option wraps to the last, and down from the last wraps to 0.
            if (this.optionCursor < 0) {
                this.optionCursor = this.fadeDuration - 1;
                return;
            }
        } else if (this.isKeyPressed(2056)) {
            this.optionCursor++;
            if (this.optionCursor > this.fadeDuration - 1) {
                this.optionCursor = 0;
            }
        }
    }
    
    /**
     * The state lives on the instance returned by getInstance, not on a static.
     */
    public static void setScreenState(byte state) {
        getInstance().actionCode = state;
    }
    
    public static byte getScreenState() {
        return getInstance().actionCode;
    }

    private static void paintChestPrompt(Graphics g) {
        // Centred on a 240 px wide screen at the shared dialog text row.
        drawLabel(g, "宝箱有锁，是否开启", (240 - font.stringWidth("宝箱有锁，是否开启")) >> 1, GameEngine.dialogTextY);
        // Icons are anchored at the bottom corners, 2 px in from each side.
        drawIconThree(g, 2, 318);
        drawIconTwo(g, 238, 318);
    }
    
    /**
     * Key 64 sets actionCode 2, and key 176 sets it to 1 only when 64 is not pressed. With neither
     * key, actionCode is left as it was.
     */
    private void updateMainMenu() {
        if (this.isKeyPressed(64)) {
        	actionCode = 2;
            return;
        } else if(this.isKeyPressed(176))
        actionCode = 1;
    }
    
    /**
     * Makes items the list that the sell tab and tryBuyItem work on. The cursor is set only on a
     * non-empty list.
     */
    public static void setShop(Inventory items, int defaultId, int minRank) {
        cursorPanel = items;
        
        if (!cursorPanel.isEmpty()) {
            cursorPanel.setCursor(0, defaultId);
        }
    }
}
