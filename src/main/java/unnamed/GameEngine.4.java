package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Item lookup and granting, unit stat setup and levelling, battle start, and the
// input dispatch for the current state.
public final class GameEngine extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int screenHeight;
    public boolean paused;
    public boolean awaitingInput;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public boolean dirty;
    public static boolean gameOver;
    public static boolean battleMode;
    public static Scene mapB;
    public static Room dialog2;
    public static Unit[] sprites;
    public static Unit cursorSprite;
    public static Unit hoveredItem;
    public static Unit[] actors;
    public static Sprite[] heroes;
    public static Vector party;
    public static Vector dialogs;
    public static Vector cacheList;
    public static int selectedIndex;
    public static int frameCounter;
    public static int altMark;
    public static int[] expTable;
    public static int[] menuY;
    public Vector pendingMessages = new Vector();
    public static int gold;
    public static int cultivationPoints;
    public Graphics canvasGraphics;
    public static Image backBuffer;
    public static Graphics backGfx;
    public RippleEffect scene;
    public boolean confirmOverwrite;
    public static boolean battleOver;
    public static boolean cameraLocked;
    public static int cursorX;
    public static boolean battleOver2;
    public static int effectTimer;
    public static int cursorIndex;
    public static String[] labels;
    public static boolean[][] unlockedFlags;
    public static int lastKey;
    public static int keyRepeat;
    public static int[] pathXs;
    public static int[] countTable;
    public static int difficulty;
    public static boolean choiceVisible;
    public static int panelY;
    public static int menuIndex;
    public static String[] categoryNames;
    public int colorA;
    public int colorB;
    public static int[] iconIds;
    public int animFrame;
    public int focusRow;
    public static String[] heroNames;
    public static byte currentState;
    private byte lastKey2;
    public boolean busy2;
    public static boolean confirmed;
    public static boolean listOpen;
    public static boolean panelScrolling;
    public static boolean ready;
    public static ShopItem[] items;
    public static DataRecord[] doors;
    public static RoleData[] chests;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean battleStarted;
    public static boolean audioReady;
    public static int cursorX3;
    public static int cursorY4;

   private static ShopItem findItemInSlot(int heroIndex, int slot) {
      ShopItem found = null;

      // When several entries map to the slot, the last one wins because the loop never stops
      // early. Entries with id 0 are skipped, and null means nothing matched.
      for(int entry = 0; entry < chests[heroes[heroIndex].typeId].entries.length; ++entry) {
         if (items[chests[heroes[heroIndex].typeId].entries[entry][0]].statIndex - 1 == slot && items[chests[heroes[heroIndex].typeId].entries[entry][0]].id != 0) {
            found = items[chests[heroes[heroIndex].typeId].entries[entry][0]];
         }
      }

      return found;
   }

   /**
    * Returns column 1 of the last entry whose statIndex - 1 equals slot, which is the level or
    * rank threshold that collectItems checks, not an item id. Entries with id 0 count here too,
    * unlike findItemInSlot. Gives -1 when no entry matches.
    */
   private static int getSlotItemId(int heroIndex, int slot) {
      int result = -1;

      for(int entry = 0; entry < chests[heroes[heroIndex].typeId].entries.length; ++entry) {
         if (items[chests[heroes[heroIndex].typeId].entries[entry][0]].statIndex - 1 == slot) {
            result = chests[heroes[heroIndex].typeId].entries[entry][1];
         }
      }

      return result;
   }

   private static void collectItems(int heroIndex, boolean announce) {
      // chests is indexed by the hero's typeId, not by heroIndex. Column 0 of each entry is an
      // item index and column 1 is the threshold. Items with statIndex 0 are gated by hero level,
      // and the others by ranks[statIndex - 1]. Id 0 is never granted, and an id the hero already
      // holds is not added again.
      for(int entry = 0; entry < chests[heroes[heroIndex].typeId].entries.length; ++entry) {
         if (items[chests[heroes[heroIndex].typeId].entries[entry][0]].statIndex == 0) {
            if (chests[heroes[heroIndex].typeId].entries[entry][1] <= heroes[heroIndex].level) {
               // The empty-list branch adds the same item that the lookup branch would, because
               // indexOfItemId returns -1 on an empty list.
               if (heroes[heroIndex].items.size() == 0) {
                  if (items[chests[heroes[heroIndex].typeId].entries[entry][0]].id != 0) {
                     heroes[heroIndex].items.addElement(items[chests[heroes[heroIndex].typeId].entries[entry][0]]);
                     if (announce) {
                         addMessage(new StringBuffer().append(heroNames[heroes[heroIndex].typeId]).append("\u9886\u609f").append(items[chests[heroes[heroIndex].typeId].entries[entry][0]].name).toString());
                     }
                  }
               } else if (indexOfItemId(heroes[heroIndex].items, items[chests[heroes[heroIndex].typeId].entries[entry][0]].id) == -1 && items[chests[heroes[heroIndex].typeId].entries[entry][0]].id != 0) {
                  heroes[heroIndex].items.addElement(items[chests[heroes[heroIndex].typeId].entries[entry][0]]);
                  if (announce) {
                      addMessage(new StringBuffer().append(heroNames[heroes[heroIndex].typeId]).append("\u9886\u609f").append(items[chests[heroes[heroIndex].typeId].entries[entry][0]].name).toString());
                  }
               }
            }
         } else if (chests[heroes[heroIndex].typeId].entries[entry][1] <= heroes[heroIndex].ranks[items[chests[heroes[heroIndex].typeId].entries[entry][0]].statIndex - 1]) {
            if (heroes[heroIndex].items.size() == 0) {
               if (items[chests[heroes[heroIndex].typeId].entries[entry][0]].id != 0) {
                  heroes[heroIndex].items.addElement(items[chests[heroes[heroIndex].typeId].entries[entry][0]]);
                  if (announce) {
                      addMessage(new StringBuffer().append(heroNames[heroes[heroIndex].typeId]).append("\u9886\u609f").append(items[chests[heroes[heroIndex].typeId].entries[entry][0]].name).toString());
                  }
               }
            } else if (indexOfItemId(heroes[heroIndex].items, items[chests[heroes[heroIndex].typeId].entries[entry][0]].id) == -1 && items[chests[heroes[heroIndex].typeId].entries[entry][0]].id != 0) {
               heroes[heroIndex].items.addElement(items[chests[heroes[heroIndex].typeId].entries[entry][0]]);
               if (announce) {
                   addMessage(new StringBuffer().append(heroNames[heroes[heroIndex].typeId]).append("\u9886\u609f").append(items[chests[heroes[heroIndex].typeId].entries[entry][0]].name).toString());
               }
            }
         }
      }

      // The list is re-sorted after every grant pass so that newly added items take their ordered
      // place.
      sortByLayer(heroes[heroIndex].items);
   }

   public static void collectZoneItems(Sprite unit) {
      // Only level-gated entries (statIndex 0) are granted here. There is no message and no sort,
      // unlike collectItems.
      for(int entry = 0; entry < doors[unit.typeId].grid.length; ++entry) {
         if (items[doors[unit.typeId].grid[entry][0]].statIndex == 0 && doors[unit.typeId].grid[entry][1] <= unit.level) {
            if (unit.items.size() == 0) {
               if (items[doors[unit.typeId].grid[entry][0]].id != 0) {
                  unit.items.addElement(items[doors[unit.typeId].grid[entry][0]]);
               }
            } else if (indexOfItemId(unit.items, items[doors[unit.typeId].grid[entry][0]].id) == -1 && items[doors[unit.typeId].grid[entry][0]].id != 0) {
               unit.items.addElement(items[doors[unit.typeId].grid[entry][0]]);
            }
         }
      }

   }

   // Returns the id itself when an item with that id is in the list, otherwise -1.
   private static int indexOfItemId(Vector list, int id) {
      int size;
      if ((size = list.size()) > 0) {
         for(int index = 0; index < size; ++index) {
            if (((ShopItem)list.elementAt(index)).id == id) {
               return id;
            }
         }
      }

      return -1;
   }

   private static void initUnitStats(int heroIndex) {
      // Only the base stats are set. An existing Sprite keeps its level, exp, hp and items. An
      // index outside 0 to 3 does nothing.
      switch(heroIndex) {
      case 0:
         if (heroes[0] == null) {
            heroes[0] = new Sprite();
         }

         heroes[0].strength = 12;
         heroes[0].agility = 8;
         heroes[0].vitality = 6;
         heroes[0].intellect = 2;
         heroes[0].luck = 2;
         heroes[0].willpower = 4;
         break;
      case 1:
         if (heroes[1] == null) {
            heroes[1] = new Sprite();
         }

         heroes[1].strength = 15;
         heroes[1].agility = 11;
         heroes[1].vitality = 4;
         heroes[1].intellect = 1;
         heroes[1].luck = 1;
         heroes[1].willpower = 2;
         break;
      case 2:
         if (heroes[2] == null) {
            heroes[2] = new Sprite();
         }

         heroes[2].strength = 9;
         heroes[2].agility = 8;
         heroes[2].vitality = 8;
         heroes[2].intellect = 2;
         heroes[2].luck = 2;
         heroes[2].willpower = 5;
         break;
      case 3:
         if (heroes[3] == null) {
            heroes[3] = new Sprite();
         }

         heroes[3].strength = 4;
         heroes[3].agility = 2;
         heroes[3].vitality = 2;
         heroes[3].intellect = 12;
         heroes[3].luck = 8;
         heroes[3].willpower = 6;
      }

   }

   public static boolean hasUnitOfType(int typeId) {
      boolean found = false;

      // The whole party is scanned without stopping early. The result is true if any member has
      // the type.
      for(int index = 0; index < party.size(); ++index) {
         if (((Sprite)party.elementAt(index)).typeId == typeId) {
            found = true;
         }
      }

      return found;
   }

   private static void addUnitFromType(Unit unit) {
      // Slots 4 to 7 map to heroes 0 to 3, and any other slot does nothing. Level and exp are set
      // only when the Sprite is new, so a hero added again keeps its level. Stats and hp are then
      // reset to base and grown by the whole level. For example, hero 0 at level 2 gets strength
      // 12 + 2*2 = 16, and maxHp 280 + 2*60 = 400 when soundEnabled is false.
      switch(unit.slot) {
      case 4:
         if (heroes[0] == null) {
            heroes[0] = new Sprite();
            heroes[0].exp = 0;
            heroes[0].level = 2;
         }

         heroes[0].typeId = 0;
         heroes[0].strength = 12;
         heroes[0].agility = 8;
         heroes[0].vitality = 6;
         heroes[0].intellect = 2;
         heroes[0].luck = 2;
         heroes[0].willpower = 4;
         heroes[0].hp = 280;
         heroes[0].maxHp = 280;
         heroes[0].mp = 30;
         heroes[0].maxMp = 30;
         levelUpUnit(0, heroes[0].level, false);
         party.addElement(heroes[0]);
         break;
      case 5:
         if (heroes[1] == null) {
            heroes[1] = new Sprite();
            heroes[1].exp = 0;
            heroes[1].level = 15;
         }

         heroes[1].typeId = 1;
         heroes[1].strength = 15;
         heroes[1].agility = 11;
         heroes[1].vitality = 4;
         heroes[1].intellect = 1;
         heroes[1].luck = 1;
         heroes[1].willpower = 2;
         heroes[1].hp = 300;
         heroes[1].maxHp = 300;
         heroes[1].mp = 30;
         heroes[1].maxMp = 30;
         levelUpUnit(1, heroes[1].level, false);
         if (party.size() <= 1) {
            party.addElement(heroes[1]);
         } else {
            // Inserting at index 2 needs at least two members, which the size check above
            // guarantees. Heroes 2 and 3 go in at index 1 instead.
            party.insertElementAt(heroes[1], 2);
         }
         break;
      case 6:
         if (heroes[2] == null) {
            heroes[2] = new Sprite();
            heroes[2].exp = 0;
            heroes[2].level = 2;
         }

         heroes[2].typeId = 2;
         heroes[2].strength = 9;
         heroes[2].agility = 8;
         heroes[2].vitality = 8;
         heroes[2].intellect = 2;
         heroes[2].luck = 2;
         heroes[2].willpower = 5;
         heroes[2].hp = 260;
         heroes[2].maxHp = 260;
         heroes[2].mp = 30;
         heroes[2].maxMp = 30;
         levelUpUnit(2, heroes[2].level, false);
         if (party.size() <= 1) {
            party.addElement(heroes[2]);
         } else {
            party.insertElementAt(heroes[2], 1);
         }
         break;
      case 7:
         if (heroes[3] == null) {
            heroes[3] = new Sprite();
            heroes[3].exp = 0;
            heroes[3].level = 5;
         }

         heroes[3].typeId = 3;
         heroes[3].strength = 4;
         heroes[3].agility = 2;
         heroes[3].vitality = 2;
         heroes[3].intellect = 12;
         heroes[3].luck = 8;
         heroes[3].willpower = 6;
         heroes[3].hp = 260;
         heroes[3].maxHp = 260;
         heroes[3].mp = 30;
         heroes[3].maxMp = 30;
         levelUpUnit(3, heroes[3].level, false);
         if (party.size() <= 1) {
            party.addElement(heroes[3]);
         } else {
            party.insertElementAt(heroes[3], 1);
         }
      }

   }

   public static void levelUpUnit(int heroIndex, int levels, boolean announce) {
      // Level bracket bonus used in the experience requirement below
      int expBonus = 1;
      if (heroes[heroIndex].level >= 1 && heroes[heroIndex].level <= 5) {
         expBonus = 1;
      } else if (heroes[heroIndex].level >= 6 && heroes[heroIndex].level <= 12) {
         expBonus = 2;
      } else if (heroes[heroIndex].level >= 13 && heroes[heroIndex].level <= 20) {
         expBonus = 4;
      } else if (heroes[heroIndex].level >= 21 && heroes[heroIndex].level <= 30) {
         expBonus = 7;
      } else if (heroes[heroIndex].level >= 31 && heroes[heroIndex].level <= 40) {
         expBonus = 11;
      } else if (heroes[heroIndex].level >= 41 && heroes[heroIndex].level <= 50) {
         expBonus = 16;
      } else if (heroes[heroIndex].level >= 51 && heroes[heroIndex].level <= 60) {
         expBonus = 22;
      } else if (heroes[heroIndex].level >= 61 && heroes[heroIndex].level <= 70) {
         expBonus = 30;
      } else if (heroes[heroIndex].level >= 71 && heroes[heroIndex].level <= 80) {
         expBonus = 40;
      } else if (heroes[heroIndex].level >= 81 && heroes[heroIndex].level <= 99) {
         expBonus = 55;
      }

      // levels is a count of levels gained and is multiplied by each growth rate. This method
      // never changes level itself. A heroIndex outside 0 to 3 gets no growth, but the derived
      // stats below are still recomputed.
      switch(heroIndex) {
      case 0:
         heroes[heroIndex].strength += levels * 2;
         heroes[heroIndex].agility += levels * 3;
         heroes[heroIndex].vitality += levels * 2;
         heroes[heroIndex].intellect += levels * 1;
         heroes[heroIndex].luck += levels * 1;
         heroes[heroIndex].willpower += levels * 2;
         if (!soundEnabled) {
            heroes[heroIndex].hp += levels * 60;
            heroes[heroIndex].maxHp += levels * 60;
            heroes[heroIndex].mp += levels * 15;
            heroes[heroIndex].maxMp += levels * 15;
         }
         break;
      case 1:
         heroes[heroIndex].strength += levels * 4;
         heroes[heroIndex].agility += levels * 3;
         heroes[heroIndex].vitality += levels * 1;
         heroes[heroIndex].intellect += levels * 1;
         heroes[heroIndex].luck += levels * 1;
         heroes[heroIndex].willpower += levels * 1;
         if (!soundEnabled) {
            heroes[heroIndex].hp += levels * 70;
            heroes[heroIndex].maxHp += levels * 70;
            heroes[heroIndex].mp += levels * 15;
            heroes[heroIndex].maxMp += levels * 15;
         }
         break;
      case 2:
         heroes[heroIndex].strength += levels * 1;
         heroes[heroIndex].agility += levels * 2;
         heroes[heroIndex].vitality += levels * 3;
         heroes[heroIndex].intellect += levels * 2;
         heroes[heroIndex].luck += levels * 2;
         heroes[heroIndex].willpower += levels * 1;
         if (!soundEnabled) {
            heroes[heroIndex].hp += levels * 50;
            heroes[heroIndex].maxHp += levels * 50;
            heroes[heroIndex].mp += levels * 15;
            heroes[heroIndex].maxMp += levels * 15;
         }
         break;
      case 3:
         heroes[heroIndex].strength += levels * 1;
         heroes[heroIndex].agility += levels * 1;
         heroes[heroIndex].vitality += levels * 1;
         heroes[heroIndex].intellect += levels * 3;
         heroes[heroIndex].luck += levels * 3;
         heroes[heroIndex].willpower += levels * 2;
         if (!soundEnabled) {
            heroes[heroIndex].hp += levels * 45;
            heroes[heroIndex].maxHp += levels * 45;
            heroes[heroIndex].mp += levels * 15;
            heroes[heroIndex].maxMp += levels * 15;
         }
      }

      // hp, mp and nextExp change only when soundEnabled is false, and both pools are then
      // refilled to their maximums. For example, level 15 falls in bracket 4, so nextExp = (2*15 +
      // 4) * (45 + 5*15) = 34 * 120 = 4080.
      if (!soundEnabled) {
         heroes[heroIndex].hp = heroes[heroIndex].maxHp;
         heroes[heroIndex].mp = heroes[heroIndex].maxMp;
         heroes[heroIndex].nextExp = (2 * heroes[heroIndex].level + expBonus) * (45 + 5 * heroes[heroIndex].level);
      }

      heroes[heroIndex].attack = 4 * heroes[heroIndex].strength;
      heroes[heroIndex].magicAttack = 4 * heroes[heroIndex].intellect;
      // This is integer division, so willpower 14 gives 0 and willpower 30 gives 2.
      heroes[heroIndex].critChance = heroes[heroIndex].willpower / 15;
      collectItems(heroIndex, announce);
   }

   private static void refreshUnitDerived(int heroIndex, boolean announce) {
      // This is the same derivation as the end of levelUpUnit, without any growth, so it can be
      // used after stats are changed directly.
      heroes[heroIndex].attack = 4 * heroes[heroIndex].strength;
      heroes[heroIndex].magicAttack = 4 * heroes[heroIndex].intellect;
      heroes[heroIndex].critChance = heroes[heroIndex].willpower / 15;
      collectItems(heroIndex, announce);
   }

   private static void resetGameState() {
      battleStarted = false;
      battleOver = false;
      closeInfo();
      resetCamera();
      clearSceneHeader();
      clearGroups();
      clearAnimations();
      resetSprites();
      clearMapCache();
      releaseMapState();
      stopScript();
      // The garbage collector is asked to run only after all scene, map and sprite state has been
      // released.
      System.gc();
   }

   private void startBattle() {
      int[][] recordData = null;
      int index;
      DataRecord record;
      if (lastKey == 0) {
         // Both branches build identical rows, so lastKey changes nothing here beyond being passed
         // to enterBattle.
         recordData = new int[pathXs.length][4];

         for(index = 0; index < recordData.length; ++index) {
            record = doors[pathXs[index]];
            // This overwrites value on the shared DataRecord in doors, so the count stays on that
            // record after the battle. countTable must be at least as long as pathXs.
            record.value = countTable[index];
            // Each row is laid out as kind, value, index, level.
            recordData[index][0] = record.kind;
            recordData[index][1] = record.value;
            recordData[index][2] = record.index;
            recordData[index][3] = record.level;
         }
      } else {
         recordData = new int[pathXs.length][4];

         for(index = 0; index < recordData.length; ++index) {
            record = doors[pathXs[index]];
            record.value = countTable[index];
            recordData[index][0] = record.kind;
            recordData[index][1] = record.value;
            recordData[index][2] = record.index;
            recordData[index][3] = record.level;
         }
      }

      // The camera is zeroed before the battle room is created, so the battle starts at the
      // origin.
      cameraX2 = 0;
      cameraY2 = 0;
      dialog2 = new Room();
      dialog2.enterBattle(this, keyRepeat, recordData, lastKey);
   }

   private void handleInput3() {
      // The overlay flags are checked in a fixed priority, and only the first one that is set
      // handles the key. busy2 blocks only the per-state dispatch below, not these overlays.
      if (paused) {
         if (isKeyPressed(64)) {
            paused = false;
            playSound(cursorX3, cursorY4);
         }
      } else if (confirmOverwrite) {
         if (isKeyPressed(32)) {
            deleteSave();
            enterState((byte)10, 7);
         } else if (isKeyPressed(64)) {
            confirmOverwrite = false;
         }
      } else if (listOpen) {
         handleListOpen();
      } else if (confirmed) {
         handleConfirm();
      } else if (choiceVisible) {
         confirmSave();
      } else if (panelScrolling) {
         updatePanelScroll();
      } else if (ready) {
         updateMainMenu();
      } else if (!busy2) {
         switch(currentState) {
         case 1:
            break;
         case 2:
            if (isKeyPressed(32)) {
               // Both choices enter state 4. One sets difficulty 3 with audioReady true, and the
               // other sets difficulty 0 with audioReady false.
               enterState((byte)4, 7);
               audioReady = true;
               difficulty = 3;
            } else if (isKeyPressed(64)) {
               enterState((byte)4, 7);
               audioReady = false;
               difficulty = 0;
            }
            break;
         case 3:
            break;
         case 4:
            handleInput2();
            break;
         case 5:
         case 6:
            if (isKeyPressed(64)) {
               enterState(lastKey2, 2);
            }
            break;
         case 7:
            handleVolumeInput();
            break;
         case 9:
            if (isKeyPressed(32)) {
               awaitingInput = true;
            } else if (isKeyPressed(64)) {
               enterState(lastKey2, 2);
            }
            break;
         case 10:
            handleMainInput();
            break;
         case 13:
         case 14:
            if (isKeyPressed(176)) {
               // Nulling every hero makes addUnitFromType create fresh Sprites, so the next run
               // starts from the starting levels and exp instead of keeping the old values.
               for(int index = 0; index < heroes.length; ++index) {
                  heroes[index] = null;
               }

               gameOver = false;
               battleMode = false;
               cameraLocked = false;
               party.removeAllElements();
               enterState((byte)4, 6);
            }
            break;
         case 15:
            handleMenuInput();
            break;
         case 16:
            handleListInput();
            break;
         case 17:
            handleTabInput();
            break;
         case 18:
            handleEquipInput();
            break;
         case 19:
            handleItemInput();
            break;
         case 20:
            handleEquipSelect();
            break;
         case 21:
            updateSkillCursor();
            break;
         case 22:
            updateItemCursor();
            break;
         case 23:
            updateMessage();
            break;
         case 24:
            updateSkillUpgrade();
            break;
         case 25:
            handleMenuKeys();
            break;
         case 26:
            updateDialog();
            break;
         case 27:
            updateSellMenu();
            break;
         case 28:
            // This uses the Room that startBattle stores in dialog2.
            dialog2.handleKeys();
            break;
         case 29:
            updateQuantity();
            break;
         case 31:
            updateBuyMenu();
            break;
         case 32:
            // focusRow must be a valid index into dialogs, and that element must be a Skill.
            craftRecipe((Skill)dialogs.elementAt(focusRow));
            break;
         case 33:
            handleInput();
            break;
         default:
            break;
         }
      }

   }

}
