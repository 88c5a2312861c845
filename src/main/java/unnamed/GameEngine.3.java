package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class is the main game engine.

public final class GameEngine extends Canvas implements Runnable {

	// Font used to draw text on the screen.
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	public static Font font;

	public static final int screenWidth;

	public static final int screenHeight;

	// Reference to the main game object.
	public Main game;

	public static boolean soundEnabled;

	public static boolean musicEnabled;

	public boolean layoutPending;

	public boolean isWindowOpen;

	public static int currentMapId;

	public static Scene currentMenu;

	public static Room dialog2;

	public static Unit[] sprites;

	public static Unit cursorSprite;

	public static Unit hoveredItem;

	public static Sprite[] heroes;

	// The hero's party.
	public static Vector party;

	public static Vector itemList;

	// List of messages not shown yet.
	public static Vector messages;

	public static int selectedIndex;

	public static int frameCounter;

	public static int altMark;

	public static int[] expTable;

	public static int[] menuY;

	public static int cultivationPoints;

	public static Image background;

	// The graphics that are drawn on the background image.
	public Graphics canvasGraphics;

	public boolean useBlackText;

	public static int cursorIndex;

	public static int cursorY2;

	public static boolean[][] unlockedFlags;

	public static boolean[][] seenFlags;

	public int animFrame2;

	public static int timeLimit;

	public static boolean isDirty;

	public byte colorTheme;

	public static boolean fullScreen;

	public static boolean choiceVisible;

	public static int panelX;

	public static boolean busy;

	public static int[][] partyHeroX;

	public int focusRow;

	// The i-th element is the i-th hero's name.
	public static String[] heroNames;

	public static boolean mapDirty;

	private byte lastKey2;

	public static int activeQuestIndex;

	public static int loadSize;

	public static short[] enemySprites;

	public static int[] enemyHp;

	public static int[] enemyAtk;

	public static Frame[] animDefs;

	public static short[] effectIds;

	public static Unit[] allyList;

	public static int activeCount;

	public static int activeCount2;

	// Reloads the current map and places the party on it.
	private void refresh() {
		if (isWindowOpen) {
			readGoods();
			okEntries();
			fileInventory();
			saveBlocks();
			readDialog();
			skipInput();
			loadFObjects();
		}

		if (soundEnabled) {
			compactIcons();
		}

		if (layoutPending) {
			relayout();
		}

		// Clear both flag tables and the start position, then grant 500 gold.
		if (musicEnabled) {
			int y = 0;

			while (y < unlockedFlags.length) {
				int x = 0;

				while (x < unlockedFlags[0].length) {
					unlockedFlags[y][x] = false;
					++x;
				}

				++y;
			}

			y = 0;

			while (y < seenFlags.length) {
				int x = 0;

				while (x < seenFlags[0].length) {
					seenFlags[y][x] = false;
					++x;
				}

				++y;
			}

			activeQuestIndex = -1;
			mapDirty = false;

			currentMapId = 0;
			selectedIndex = -1;
			frameCounter = -1;

			resetFlagTable();

			addGold(500, false);
		}

		background = Image.createImage(240, 320);
		canvasGraphics = background.getGraphics();
		allocateSprites();
		loadScene(currentMapId);

		int off = parseSceneHeader();
		int numGroups = parseGroups(off);
		readScript(numGroups);
		loadAnimations2(enemySprites);
		buildFrameIndex(enemySprites);
		loadAnimations(effectIds);
		loadMapLayers(0, currentMapId);
		initMapState();
		activeCount = 0;
		activeCount2 = 0;

		if (lastKey2 != 28) {
			enemyHp = new int[loadSize];
			enemyAtk = new int[loadSize];

			int i = 0;

			while (i < loadSize) {
				enemyHp[i] = -1;
				enemyAtk[i] = 0;
				++i;
			}
		}

		int i = 0;

		while (i < loadSize) {
			allyList[i].setIndex(i);
			allyList[i].reset();

			if (enemyHp[i] != -1 && allyList[i].kind != 2) {
				allyList[i].hp = enemyHp[i];
				allyList[i].x = expTable[i];
				allyList[i].y = menuY[i];
				allyList[i].baseY = allyList[i].y;
			}

			if (allyList[i].kind == '\u0079') {
				if (unlockedFlags[currentMapId][parseOnesDigit(String
						.valueOf(i))]) {
					allyList[i].setFlag(8, true);
					allyList[i].setState(2, true);
				}
			} else if (allyList[i].kind == '\u007a') {
				if (unlockedFlags[currentMapId][parseOnesDigit(String
						.valueOf(i))]) {
					allyList[i].setFlag(8, true);
					allyList[i].setState(2, true);
				}
			} else if (allyList[i].kind == '\u007b') {
				if (unlockedFlags[currentMapId][parseOnesDigit(String
						.valueOf(i))]) {
					allyList[i].setFlag(8, true);
					allyList[i].setFlag(16, true);
				}
			} else if (allyList[i].kind == '\u007c') {
				if (seenFlags[currentMapId][parseOnesDigit(String
						.valueOf(i))]) {
					allyList[i].setFlag(8, true);
					allyList[i].setFlag(16, true);
				}
			}

			addVisibleSprite(i);
			++activeCount2;
			++i;
		}

		if (selectedIndex != -1 && frameCounter != -1) {
			Unit.partySlots[0].x = selectedIndex;
			Unit.partySlots[0].y = frameCounter;
			Unit.partySlots[0].baseY = Unit.partySlots[0].y;
		}

		i = 0;

		while (i < loadSize) {
			if (selectedIndex == -1 && frameCounter == -1
					&& allyList[i].kind == 4) {
				Unit.partySlots[0].x = allyList[i].x;
				Unit.partySlots[0].y = allyList[i].baseY;
				Unit.partySlots[0].baseY = allyList[i].y;
			}

			if (allyList[i].kind == 4 || allyList[i].kind == 5
					|| allyList[i].kind == 6 || allyList[i].kind == 7) {
				int y;

				if (allyList[i].kind == 4) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 0
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Unit.partySlots[0]);
						}

						++y;
					}
				}

				if (allyList[i].kind == 5) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 1
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Unit.partySlots[0]);
						}

						++y;
					}
				}

				if (allyList[i].kind == 6) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 2
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Unit.partySlots[0]);
						}

						++y;
					}
				}

				if (allyList[i].kind == 7) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 3
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Unit.partySlots[0]);
						}

						++y;
					}
				}
			}

			if (altMark != -1
					&& (allyList[i].kind == 4 || allyList[i].kind == 5
							|| allyList[i].kind == 6 || allyList[i].kind == 7)) {
				int y;

				if (allyList[i].kind == 4) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 0
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setState(altMark, true);
						}

						++y;
					}
				}

				if (allyList[i].kind == 5) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 1
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setState(altMark, true);
						}

						++y;
					}
				}

				if (allyList[i].kind == 6) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 2
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setState(altMark, true);
						}

						++y;
					}
				}

				if (allyList[i].kind == 7) {
					y = 0;

					while (y < party.size()) {
						if (((Sprite) party.elementAt(y)).heroId == 3
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setState(altMark, true);
						}

						++y;
					}
				}
			}

			int y;

			switch (allyList[i].kind) {
			case '\u0004':
				Unit.partySlots[0] = allyList[i];
				break;
			case '\u0005':
				y = 0;

				while (y < party.size()) {
					if (((Sprite) party.elementAt(y)).heroId == 1) {
						if (soundEnabled) {
							if (heroes[1] != null) {
								Unit.partySlots[1] = allyList[i];
							}
						} else if (Unit.partySlots[1] != null) {
							Unit.partySlots[1] = allyList[i];
						}
					}

					++y;
				}

				break;
			case '\u0006':
				y = 0;

				while (y < party.size()) {
					if (((Sprite) party.elementAt(y)).heroId == 2) {
						if (soundEnabled) {
							if (heroes[2] != null) {
								Unit.partySlots[2] = allyList[i];
							}
						} else if (Unit.partySlots[2] != null) {
							Unit.partySlots[2] = allyList[i];
						}
					}

					++y;
				}

				break;
			case '\u0007':
				y = 0;

				while (y < party.size()) {
					if (((Sprite) party.elementAt(y)).heroId == 3) {
						if (soundEnabled) {
							if (heroes[3] != null) {
								Unit.partySlots[3] = allyList[i];
							}
						} else if (Unit.partySlots[3] != null) {
							Unit.partySlots[3] = allyList[i];
						}
					}

					++y;
				}
			}

			++i;
		}

		if (musicEnabled) {
			party.removeAllElements();
			i = 0;

			while (i < Unit.partySlots.length) {
				if (Unit.partySlots[i] != null) {
					addUnitFromType(Unit.partySlots[i]);
				}

				++i;
			}
		}

		i = 0;

		while (i < Unit.partySlots.length) {
			if (!hasUnitOfType(i)) {
				Unit.partySlots[i] = null;
			}

			++i;
		}

		cursorSprite = createSprite(120, 0, false);
		hoveredItem = createSprite(131, 0, false);
		cursorIndex = 0;
		cursorY2 = 0;
		setCameraFocus(Unit.partySlots[0], true);
		musicEnabled = false;
		soundEnabled = false;
		layoutPending = false;
		isWindowOpen = false;
		fullScreen = true;
		useBlackText = false;
	}

	// Returns the last digit of a number written with up to three digits.
	public static int parseOnesDigit(String string) {
		int i = 0;
		int j2;

		switch (string.length()) {
		case 1:
			i = Integer.parseInt(string);
			break;
		case 2:
			int 数字第一位 = Integer.parseInt(string);
			j2 = 数字第一位 / 10 * 10;
			i = 数字第一位 - j2;
			break;
		case 3:
			int 数字第一位3;
			if ((数字第一位3 = Integer.parseInt(string) % 100) > 9) {
				j2 = 数字第一位3 / 10 * 10;
				i = 数字第一位3 - j2;
			} else if (数字第一位3 <= 9) {
				i = 数字第一位3;
			}
		}

		return i;
	}

	public static short[] collectItemData(short[] itemIds) {

		int len = 0;

		for (int n = 0; n < itemIds.length; n++) {
			Frame frame = animDefs[itemIds[n]];
			if ((frame.flags & 1) == 0) { // entries with the low flag bit set are skipped
				len += frame.values.length;
			}
		}

		short[] arr = new short[len];
		int idx = -1;

		for (int n = 0; n < itemIds.length; n++) {
			Frame frame = animDefs[itemIds[n]];
			if ((frame.flags & 1) == 0) {
				for (int m = 0; m < frame.values.length; m++) {
					arr[++idx] = (short) frame.values[m];
				}
			}
		}
		return arr;
	}

	private static void applyStatBonus(Sprite unit, int stat, int amount,
			boolean showMsg, boolean increase) {
		switch (stat) {
		// 力量
		case 0:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.strength += 16;
				} else {
					unit.strength -= 16;
				}
				if (showMsg) {
					addMessage(new StringBuffer()
							.append(heroNames[unit.heroId]).append("共提升力量").append(16 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.strength += 32;
				} else {
					unit.strength -= 32;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升力量").append(32 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.strength += 8;
				} else {
					unit.strength -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升力量").append(8 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.strength += 8;
				} else {
					unit.strength -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升力量").append(8 * amount).toString());
				}
				break;
			default:
			}
			break;
		// 技巧
		case 1:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.skill += 24;
				} else {
					unit.skill -= 24;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升技巧").append(24 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.skill += 24;
				} else {
					unit.skill -= 24;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升技巧").append(24 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.skill += 16;
				} else {
					unit.skill -= 16;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升技巧").append(16 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.skill += 8;
				} else {
					unit.skill -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升技巧").append(8 * amount).toString());
				}
				break;
			default:
			}
			break;
		// 速度
		case 2:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.speed += 16;
				} else {
					unit.speed -= 16;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升速度").append(16 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.speed += 8;
				} else {
					unit.speed -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升速度").append(8 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.speed += 24;
				} else {
					unit.speed -= 24;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升速度").append(24 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.speed += 8;
				} else {
					unit.speed -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升速度").append(8 * amount).toString());
				}
				break;
			default:
			}
			break;
		// 生命上限
		case 3:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.addMaxHp(480);
				} else {
					unit.addMaxHp(-480);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升生命上限").append(480 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.addMaxHp(560);
				} else {
					unit.addMaxHp(-560);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升生命上限").append(560 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.addMaxHp(400);
				} else {
					unit.addMaxHp(-400);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升生命上限").append(400 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.addMaxHp(360);
				} else {
					unit.addMaxHp(-360);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升生命上限").append(360 * amount).toString());
				}
				break;
			default:
			}
			break;
		// 心法
		case 4:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.mind += 8;
				} else {
					unit.mind -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升心法").append(8 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.mind += 8;
				} else {
					unit.mind -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升心法").append(8 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.mind += 16;
				} else {
					unit.mind -= 16;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升心法").append(16 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.mind += 24;
				} else {
					unit.mind -= 24;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升心法").append(24 * amount).toString());
				}
				break;
			default:
			}
			break;
		// 精神
		case 5:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.spirit += 8;
				} else {
					unit.spirit -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升精神").append(8 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.spirit += 8;
				} else {
					unit.spirit -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升精神").append(8 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.spirit += 16;
				} else {
					unit.spirit -= 16;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升精神").append(16 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.spirit += 24;
				} else {
					unit.spirit -= 24;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升精神").append(24 * amount).toString());
				}
				break;
			default:
			}
			break;
		// 运气
		case 6:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.luck += 16;
				} else {
					unit.luck -= 16;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升运气").append(16 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.luck += 8;
				} else {
					unit.luck -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升运气").append(8 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.luck += 8;
				} else {
					unit.luck -= 8;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升运气").append(8 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.luck += 16;
				} else {
					unit.luck -= 16;
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升运气").append(16 * amount).toString());
				}
				break;
			default:
			}
			break;
		// 法力上限
		case 7:
			switch (unit.heroId) {
			case 0:
				if (increase) {
					unit.addMaxMp(120);
				} else {
					unit.addMaxMp(-120);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升法力上限").append(120 * amount).toString());
				}
				break;
			case 1:
				if (increase) {
					unit.addMaxMp(80);
				} else {
					unit.addMaxMp(-80);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升法力上限").append(80 * amount).toString());
				}
				break;
			case 2:
				if (increase) {
					unit.addMaxMp(160);
				} else {
					unit.addMaxMp(-160);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升法力上限").append(160 * amount).toString());
				}
				break;
			case 3:
				if (increase) {
					unit.addMaxMp(240);
				} else {
					unit.addMaxMp(-240);
				}
				if (showMsg) {
					addMessage(new StringBuffer().append(heroNames[unit.heroId]).append("共提升法力上限").append(240 * amount).toString());
				}
				break;
			default:
			}
			break;
		default:
		}
	}

	public static void addMessage(String message2) {

		Hotspot hotspot = new Hotspot();
		if(message2.equals("金钱不足.5键继续www.site.example")){
		    message2="金钱不足.5键继续";
		}
		hotspot.text = message2;
		messages.addElement(hotspot);
	}
}
