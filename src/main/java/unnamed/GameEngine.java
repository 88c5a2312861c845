package unnamed;

import game.Main;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, so every GameEngine shares it; the constructor also starts a thread
 * on this object, so the fields may be touched by that thread too.
 */
public final class GameEngine extends Canvas implements Runnable {

	/**
	 * The engine draws with this small system font; font below is the same object, and every
	 * width-based layout value is derived from it.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int charWidth;
	public static final int fontHeight;
	public Main game;
	public boolean paused;
	public boolean awaitingInput;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public boolean layoutPending;
	public boolean dirty;
	public boolean buttonPressed;
	public static boolean gameOver;
	public static boolean battleMode;
	public static int currentMapId;
	public static Camera currentMenu;
	public static Camera mapB;
	public static BattleScene battleScene;
	public static Actor[] sprites;
	public static Actor cursorSprite;
	public static Actor hoveredItem;
	public static Actor[] actors;
	public static Combatant[] heroes;
	public static Vector party;
	public static Vector itemList;
	public static Vector dialogs;
	public static Vector cacheList;
	public static int selectedIndex;
	public static int frameCounter;
	public static int altMark;
	public static int[] slotIds;
	public static int[] slotValues;
	public Vector pendingMessages = new Vector();
	public static int gold;
	public static int cultivationPoints;
	public static Image background;
	public Graphics canvasGraphics;
	public static Image backBuffer;
	public static Graphics backGfx;
	public RippleEffect scene;
	public boolean confirmOverwrite;
	public static int fadeAlpha;
	public static boolean battleOver;
	public static int counterR;
	public static boolean cameraLocked;
	public static int cameraTarget;
	public static int cursorX;
	public static int cursorY;
	public static int lastSceneId;
	public static Actor activeUnit;
	public static boolean battleOver2;
	public static int damage;
	public static int effectTimer;
	public static int cursorIndex;
	public static int cursorY2;
	public static boolean infoShown;
	public static int rippleWidth;
	public static int rippleHeight;
	public int frameCounter2;
	public int mapY;
	public int bounceOffsetB;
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
	public int animFrame2;
	public static int difficulty;
	public static boolean isDirty;
	public byte dirX;
	public byte dirY;
	public byte colorTheme;
	public static boolean fullScreen;
	public static boolean choiceVisible;
	public static int panelX;
	public static int panelY;
	public static int menuIndex;
	public static boolean busy;
	public static String[] categoryNames;
	public static int animTick;
	public int infoX;
	public int colorA;
	public int colorB;
	public static int[] iconIds;
	public static int[][] iconSizes;
	public static int dialogIndex;
	public static int mapHeight;
	public static String[] dialogTexts;
	public static String currentSave;
	public static short baseSpeed;
	public int animFrame;
	public static int animY;
	public static byte rowIndex;
	public Actor dialogItem;
	public int focusRow;
	public boolean crafting;
	public int dragStartX;
	public int confirmState;
	public static String[] heroNames;
	public int cursorX2;
	public int cursorY3;
	public int buttonHeight;
	public static String[] lines;
	public static boolean mapDirty;
	public static boolean showAbout;
	public static String messageTitle;
	public int pageIndex;
	public int pageCount;
	public boolean confirmUpgrade;
	public int menuTop;
	public int animFrame3;
	public int animTick2;
	public static String[] menuItems;
	public static int menuIndex2;
	public int menuCount;
	public static long frameStartTime;
	/**
	 * Only the array reference is final; the 400 entries can still be changed.
	 */
	public static final short[] animTable;
	public static int mapOffsetX;
	public static int currentScript;
	public static int scriptPc;
	public static short[][][] mapLayers;
	public static short[] palette;
	public static boolean locked;
	public static boolean inBattle;
	public static int battleRound;
	public static int battleCount;
	public static boolean bossFight;
	public static byte currentState;
	private byte pendingState;
	private byte lastState;
	public static int fpsCounter;
	public int spriteId;
	public Actor[] loadingSprites;
	public boolean canSave;
	public boolean busy2;
	public boolean animated;
	public int cursorRow;
	public int cursorCol;
	public static String[] helpTexts;
	public static int helpIndex;
	public static int helpPage;
	public static int helpCount;
	public static boolean clearBackground;
	public static Image backgroundImage;
	public static boolean autoScroll;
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
	public static int[] panelIds;
	public static int cooldown;
	public static int selectedItem;
	public static int frameHeight;
	public static int curX;
	public static int curY;
	public static boolean battleMenuOpen;
	public static String pendingMessage;
	public static int messageTimer;
	public static final int dialogWidth;
	public static final int dialogX;
	public static final int dialogTextX;
	public static boolean confirmed;
	public static String confirmText;
	public static int confirmIndex;
	public static final int listWidth;
	public static final int listX;
	public static final int listTextX;
	public static boolean listOpen;
	public static String listTitle;
	public static int listIndex;
	public static boolean hasPendingBattle;
	public static int listScroll;
	public static final int dialogHeight;
	public static final int dialogY;
	public static final int dialogTextY;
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
	public static boolean ready;
	public byte actionCode;
	public static EquipData[] itemDefs;
	public static Inventory inventory2;
	public static Inventory cursorPanel;
	public static Item[] camps;
	public static Settings[] cellStates;
	public static Vector filledSlots;
	public static Skill[] items;
	public static DataRecord[] doors;
	public static RoleData[] chests;
	public static ForgeData[] forgeTable;
	public static boolean hasMapBounds;
	public static short[] animDeltas;
	public static int cameraX2;
	public static int cameraY2;
	public static int atkBonus;
	public static int defBonus;
	public static int shakeFrames;
	public static Actor cameraTarget2;
	public static boolean isCameraSettled;
	public static boolean sfxEnabled;
	public static int stageIndex;
	public static int idleFrames;
	public static boolean buffered;
	public static short[][][] mapData;
	public static Image[] tileImages;
	public static byte[] tileFlags;
	public static boolean animDone;
	public static boolean hasIntro;
	public static int introTimer;
	public static short[] frameX;
	public static short[] frameY;
	public static byte[] collision;
	public static byte[] layerFlags;
	public static byte[] layerTypes;
	public static Image backBuffer2;
	public static Graphics backGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int bgScrollX;
	public static int bgScrollY;
	public static int tileWidth;
	public static int tileHeight;
	public static int cameraX;
	public static int cameraY;
	public static int chunkHeight;
	public static int chunkWidth;
	public static int lastLeft;
	public static int lastRight;
	public static int lastTop;
	public static int lastBottom;
	public static int auxLayerRows;
	public static int auxLayerCols;
	public static int auxTileWidth;
	public static int auxTileHeight;
	public static Random random;
	public static String[] keyNames;
	public static byte[] saveBuffer;
	public static int layerCount;
	public static byte[] layerIds;
	public static int loadSize;
	public static int paletteCount;
	public static short[] enemySprites;
	public static int[] enemyHp;
	public static int[] enemyAtk;
	public static int[] enemyDef;
	public static short[] itemSprites;
	public static short[] itemIcons;
	public static int buyCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] bgTiles;
	public static byte[][][] groupData;
	public static int mapTick;
	public static int mapTickMax;
	public static int barHeight;
	public static boolean allowSkip;
	public static boolean battleStarted;
	public static boolean victory;
	public static boolean defeat;
	public static Image[] animImages;
	public static SpriteSheet[] animDefs;
	public static int animationCount;
	public static int[] animationFlags;
	public static short[] effectIds;
	public static final Object[] imageCache;
	public static Actor[] allyList;
	public static Actor[] activeSprites;
	public static int activeCount;
	public static int activeCount2;
	public static int maxExp;
	public static int freeStart;
	public static int deathCount;
	public static byte[] indexData;
	public static int indexCount;
	public static Player[] audioPlayers;
	public static boolean audioReady;
	public static int cursorX3;
	public static int cursorY4;
	public static long gameTime;
	public static int keysDown;
	public static int keysPressed;
	public static int keysReleased;
	public static int keyRepeatFlags;
	public static int keyHoldCandidate;
	public static int keyHoldFrames;
	public static int pressY;
	public static int[] damageNumbers;
	public static final String[] menuLabels;
	public static final String[] quickTabNames;
	public static int offerIndex;
	public static int[] flags;
	public static final String[] buyLabels;
	public Dialog dialog;
	private Image[] promoIcons;
	private String[] promoLines;
	private String[] promoTitles;
	private String[] promoDetails;
	private int promoIndex;
	public static final String[] defaultLabels;
	public static final int[] gameIds;

	static {
		Font.getDefaultFont();
		font = smallFont;
		// This is measured on one fixed glyph, so charWidth and every size derived from it follow
		// that glyph's width in the small font.
		charWidth = font.charWidth('\u4e2d');
		font.charWidth('A');
		// A glyph as tall as it is wide gets 2 pixels of spacing. For example, width 12 and height
		// 12 give 14, while width 12 and height 14 give 14.
		fontHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
		sprites = new Actor[4];
		heroes = new Combatant[4];
		party = new Vector();
		itemList = new Vector();
		dialogs = new Vector();
		cacheList = new Vector();
		selectedIndex = -1;
		frameCounter = -1;
		altMark = -1;
		gold = 0;
		cultivationPoints = 0;
		labels = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9",
				"\u5173\u4e8e", "QQ\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f" };
		// A 100 by 10 grid of flags; seenFlags below has the same shape.
		unlockedFlags = new boolean[100][10];
		seenFlags = new boolean[100][10];
		fullScreen = true;
		panelX = 32;
		panelY = 56;
		menuIndex = 0;
		busy = false;
		categoryNames = new String[] { "\u4eba\u7269\u72b6\u6001", "\u88c5\u5907\u9053\u5177",
				"\u6b66\u5de5\u6280\u80fd", "\u4efb\u52a1\u7b80\u4ecb", "\u4fee\u4e3a\u5883\u754c", "\u7cfb\u7edf\u83dc\u5355" };
		// Starts at the last index of categoryNames, which is 5 for its six entries.
		animTick = categoryNames.length - 1;
		// These four ids are also the first four entries of panelIds.
		iconIds = new int[] { 20, 17, 23, 18 };
		iconSizes = new int[][] { { 14, 3 }, { 26, 2 }, { 6, 0 }, { 7, 3 } };
		dialogTexts = null;
		currentSave = null;
		baseSpeed = 20;
		heroNames = new String[] { "\u5415\u6d0b", "\u675c\u6d52", "\u8d75\u707f", "\u6bb5\u6708\u513f" };
		menuItems = new String[] { "\u6e38\u620f\u8bfb\u6863", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
				"\u56de\u4e3b\u83dc\u5355" };
		// The final static fields below depend on font, charWidth and fontHeight, so those must
		// stay assigned above them.
		animTable = new short[400];
		currentScript = -1;
		scriptPc = -1;
		locked = false;
		short[] frameIds = { 4, 5, 6, 7 };
		firstRun = true;
		infoLines = new String[3];
		glyphs = new char[2][];
		// charWidth must not be zero. For example, a charWidth of 12 gives 225 / 12 = 18
		// characters.
		textMaxChars = 225 / charWidth;
		textStart = 0;
		// Worked with fontHeight 14: buttonWidth is 40 and buttonX is 320 - 40 = 280.
		buttonWidth = fontHeight * 2 + 12;
		buttonX = 320 - buttonWidth;
		// With charWidth 12 the name box is 12 * 4 + 20 = 68 wide. With fontHeight 14 it is 24
		// tall.
		nameBoxWidth = charWidth * 4 + 20;
		nameBoxHeight = fontHeight + 10;
		// The box sits 3 pixels above the button band. With the numbers above, nameBoxY is 320 -
		// 40 - 3 - 24 = 253.
		nameBoxY = 320 - buttonWidth - 3 - nameBoxHeight;
		// This centres the text vertically in the box. For example, 253 + (24 - 14) / 2 = 258.
		nameTextY = nameBoxY + (nameBoxHeight - fontHeight) / 2;
		nameBoxX = buttonX + 5;
		// The first four ids repeat iconIds; four more follow.
		panelIds = new int[] { 20, 17, 23, 18, 22, 16, 21, 19 };
		cooldown = 80;
		new Random();
		selectedItem = -1;
		// The dialog and list boxes are centred on x = 160. With fontHeight 14 the width is 24,
		// the box starts at 148, and the text starts at 153.
		dialogWidth = fontHeight + 10;
		dialogX = 160 - dialogWidth / 2;
		dialogTextX = dialogX + 5;
		listWidth = fontHeight + 10;
		listX = 160 - listWidth / 2;
		listTextX = listX + 5;
		// This is the same centring on y = 160. A height of 24 gives dialogY 148 and dialogTextY
		// 153.
		dialogHeight = fontHeight + 10;
		dialogY = 160 - dialogHeight / 2;
		dialogTextY = dialogY + 5;
		autoRepeat = true;
		equipIndex = -1;
		// dirDx and dirDy are read as pairs by index. The pairs are (-2,-2), (2,-2), (2,2) and
		// (-2,2), which are four diagonal 2-pixel steps: up-left, up-right, down-right and
		// down-left.
		dirDx = new int[] { -2, 2, 2, -2 };
		dirDy = new int[] { -2, -2, 2, 2 };
		fadeDone = false;
		inventory2 = new Inventory();
		cursorPanel = new Inventory();
		filledSlots = new Vector();
		hasMapBounds = false;
		animDeltas = new short[4];
		buffered = true;
		// Seeding with the clock gives a different sequence on each run.
		random = new Random(System.currentTimeMillis());
		// There is one cache slot per entry of ResourceList.names, so the two arrays must stay the
		// same length.
		imageCache = new Object[ResourceList.names.length];
		maxExp = 240;
		cursorX3 = 0;
		cursorY4 = -1;
		damageNumbers = new int[32];
		// 0~90度正弦表（乘以4096）
		int[] sineTable = { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265,
				1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349,
				2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
				3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
				3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086,
				4090, 4093, 4095, 4096 };
		menuLabels = new String[] { "\u5feb\u901f\u5347\u7ea7", "\u8fde\u5347\u5341\u7ea7", "1\u4e07\u91d1",
				"1\u4e07\u4fee\u4e3a", "\u7279\u6b8a\u9053\u5177" };
		quickTabNames = new String[] { "\u5feb\u901f\u5347\u7ea7", "\u8d2d\u4e70\u91d1\u94b1", "\u7279\u6b8a\u9053\u5177" };
		// Seven slots, the same count as the buyLabels entries below.
		flags = new int[7];
		// Seven descriptions. menuLabels and quickTabNames above hold five and three entries.
		buyLabels = new String[] {
				"\u5b66\u4e60\u5feb\u901f\u5347\u7ea7\uff0c\u6218\u6597\u80dc\u5229\u540e\u5168\u5458\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\uff0c\u53cc\u500d\u4fee\u4e3a\u70b9\u6570\u3002\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002",
				"\u4e0e\u5b88\u62a4\u795e\u5171\u9e23\uff0c\u5168\u5458\u7b49\u7ea7\u63d0\u534710\u7ea7\uff0c\u53e6\u8d60\u90012000\u91d1\u3002\u5415\u6d0b\u7b49\u7ea7\u672a\u8fbe\u523090\u7ea7\u65f6\u53ef\u7528\u3002\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
				"\u7acb\u5373\u5151\u636210000\u91d1\u3002\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
				"\u7acb\u5373\u5151\u636210000\u4fee\u4e3a\uff0c\u53ef\u4ee5\u8fc5\u901f\u63d0\u5347\u961f\u5458\u7684\u6218\u6597\u80fd\u529b\u3002\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
				"\u65b0\u578b\u98de\u5929\u846b\u82a6\uff0c\u9ad8\u901f\u98de\u8d8a\u969c\u788d\uff0c\u4e0d\u4f1a\u9047\u654c\uff01\u53e6\u8d60\u9001\u5929\u773c\u6280\u80fd\u3002\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002",
				"\u5b88\u62a4\u795e\u8d50\u4e88\u4f60\u795e\u5723\u4e4b\u5149\uff01\u5168\u5458\u8fde\u53473\u7ea7\uff0c\u5e76\u6ee1\u8840\u590d\u6d3b\u3002\u53ea\u9700\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
				"\u795e\u5251\u5728\u624b\uff0c\u4eba\u6321\u6740\u4eba\uff0c\u9b54\u6321\u6740\u9b54\uff01\u5e26\u7740\u6700\u5f3a\u7684\u4fe1\u5ff5\uff0c\u5f00\u542f\u5168\u90e8\u5267\u60c5\u5e76\u53ef\u83b7\u5f97\u773c\u524d\u7684\u795e\u5251\u3002\u53ea\u9700\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c\u6bcf\u67612\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002 " };
		// Four entries, matching the four entries of gameIds and the four-slot promoIcons and
		// promoTitles arrays.
		defaultLabels = new String[] { "\u78a7\u8840\u6c5f\u6e56-\u821e\u5203\u60c5\u5929", "\u6df7\u5728\u4e09\u56fd",
				"\u968b\u5510\u6f14\u4e49\u4e4b\u5200\u5251\u7ea2\u989c",
				"\u53cd\u6050\u7cbe\u82f1-\u88c5\u7532\u6838\u5fc3" };
		String[] emptyTexts = { "", "", "" };
		gameIds = new int[] { 24, 47, 50, 51 };
	}

	/**
	 * This returns whatever Main.canvas holds; this class never assigns it.
	 */
	public static GameEngine getInstance() {
		return Main.canvas;
	}

	/**
	 * Field setup runs first and the thread starts last, so run() begins with game, dialog and the
	 * first state already set.
	 */
	public GameEngine(Main main) {
		int[] anchorXs = { 156, 0, 69, 165, 82, 81 };
		int[] anchorYs = { 199, 101, 295, 295, 0, 0 };
		// labelCount is 7 for the seven entries of labels.
		labelCount = labels.length;
		byte[] shakeOffsets = { -4, 4, -2, 2, -1, 1 };
		dirY = -1;
		colorTheme = 0;
		colorA = 75;
		colorB = 86;
		menuTop = 80;
		font.stringWidth(menuItems[0]);
		// menuCount is 4 for the four entries of menuItems.
		menuCount = menuItems.length;
		loadingSprites = new Actor[4];
		cursorRow = 0;
		cursorCol = 1;
		lineHeight = 25;
		promoIcons = new Image[4];
		promoTitles = new String[4];
		// game must be assigned before the Dialog is built, because the Dialog receives both main
		// and this.
		game = main;
		// Passing this here hands out the canvas before the constructor has finished.
		this.dialog = new Dialog(main, this, "sms", 240, 320);
		// The first state is entered before full-screen mode and before the loop thread starts.
		enterState((byte) 1, 6);
		// Canvas full-screen mode can change the reported canvas size after this call.
		setFullScreenMode(true);
		resetFlagTable();
		// Thread.start makes all earlier writes in this constructor visible to the new thread.
		new Thread(this).start();
	}

	// 检查存档记录是否存在
	private static boolean hasSaveRecord() {
		// The store is opened with createIfNecessary false, so a missing store throws instead of
		// being created. Any exception, including that one, counts as no save.
		try {
			// A store that exists but holds zero records also counts as no save.
			if (RecordStore.openRecordStore("DSFXL", false).getNumRecords() <= 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
