package unnamed;

import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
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
	public static final int rowHeight;
	public Main game;
	public boolean paused;
	public boolean quitRequested;
	public static boolean loadingSave;
	public static boolean newGamePending;
	public boolean layoutPending;
	public boolean reloadTables;
	public boolean buttonPressed;
	public static boolean riding;
	public static boolean rideSwapPending;
	public static int currentMapId;
	public static Camera mapWave;
	public static Camera photoWave;
	public static BattleScene battleScene;
	public static Actor[] sprites;
	public static Actor cursorSprite;
	public static Actor rippleSprite;
	public static Actor[] actors;
	public static Combatant[] heroes;
	public static Vector party;
	public static Vector itemList;
	public static Vector recipes;
	public static Vector messageQueue;
	public static int entryX;
	public static int entryY;
	public static int entryAction;
	public static int[] savedAllyX;
	public static int[] savedAllyY;
	public Vector risingParticles = new Vector();
	public static int gold;
	public static int cultivationPoints;
	public static Image background;
	public Graphics canvasGraphics;
	public static Image backBuffer;
	public static Graphics backGfx;
	public RippleEffect titleRipple;
	public boolean confirmOverwrite;
	public static int fadeAlpha;
	public static boolean fadeActive;
	public static int fadeDirection;
	public static boolean cameraLocked;
	public static int cameraTarget;
	public static int cursorX;
	public static int cursorY;
	public static int lastShakePattern;
	public static Actor fullScreenAnimSprite;
	public static boolean fullScreenAnimActive;
	public static int fullScreenAnimMinFrames;
	public static int fullScreenAnimFrames;
	public static int cursorIndex;
	public static int cursorY2;
	public static boolean rippleActive;
	public static int rippleWidth;
	public static int rippleHeight;
	public int frameCounter2;
	public int titleBounceTick;
	public int bounceOffsetB;
	public int bounceOffsetA;
	public int menuStep;
	public static String[] labels;
	public int titleMenuIndex;
	public int labelCount;
	public static boolean[][] unlockedFlags;
	public static boolean[][] seenFlags;
	public static int raidMode;
	public static int raidBackground;
	public static int[] raidEnemyIds;
	public static int[] raidEnemyLevels;
	public int volumeCursor;
	public static int volumeLevel;
	public static boolean vibrateEnabled;
	public static int loadCount;
	public byte shakeStep;
	public byte shakePattern;
	public byte shakeCycles;
	public static boolean fullScreen;
	public static boolean choiceVisible;
	public static int panelX;
	public static int panelY;
	public static int menuIndex;
	public static boolean overlaysHidden;
	public static String[] categoryNames;
	public static int maxMenuIndex;
	public int statusMemberIndex;
	public int portraitWidth;
	public int portraitHeight;
	public static int[] spriteIds;
	public static int[][] portraitOffsets;
	public static int dialogIndex;
	public static int scrollTextOffset;
	public static String[] dialogTexts;
	public static String currentScrollText;
	public static short baseSpeed;
	public int tabIndex;
	public static int equipMemberIndex;
	public static byte equipSlotRow;
	public Actor forgeEffect;
	public int recipeCursor;
	public boolean crafting;
	public int equipCursor;
	public int itemTargetIndex;
	public static String[] heroNames;
	public int skillMemberIndex;
	public int skillListCursor;
	public int questCursor;
	public static String[] lines;
	public static boolean questActive;
	public static boolean showAbout;
	public static String messageTitle;
	public int rankHeroIndex;
	public int rankSlot;
	public boolean confirmUpgrade;
	public int menuTop;
	public int arrowBobFrame;
	public int arrowTick;
	public static String[] menuItems;
	public static int systemMenuIndex;
	public int menuCount;
	public static long frameStartTime;
	/**
	 * Only the array reference is final; the 400 entries can still be changed.
	 */
	public static final short[] animTable;
	public static int scriptCount;
	public static int currentScript;
	public static int scriptPc;
	public static short[][][] scriptCommands;
	public static short[] palette;
	public static boolean scriptRunning;
	public static boolean scriptOpFirstCall;
	public static int battleRound;
	public static int battleCount;
	public static boolean canvasHidden;
	public static byte currentState;
	private byte previousState;
	private byte targetState;
	public static int splashFrames;
	public int transitionFlags;
	public Actor[] loadingSprites;
	public boolean transitionHooksRun;
	public boolean inTransition;
	public boolean animated;
	public int transitionProgress;
	public int transitionStep;
	public static String[] helpTexts;
	public static int helpIndex;
	public static int helpPage;
	public static int helpCount;
	public static boolean clearBackground;
	public static Image backgroundImage;
	public static boolean autoScroll;
	public static boolean infoOpen;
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
	public static boolean infoBoxGrown;
	public static final int buttonWidth;
	public static final int buttonX;
	public static final int nameBoxWidth;
	public static final int nameBoxHeight;
	public static final int nameBoxY;
	public static final int nameTextY;
	public static final int nameBoxX;
	public static int infoTitleX;
	public static Image iconSheet;
	public static int[] panelIds;
	public static int cooldown;
	public static int selectedItem;
	public static int revealStripCount;
	public static int revealStripHeight;
	public static int revealLines;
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
	public static boolean noticeOpen;
	public static String noticeText;
	public static int noticeFrames;
	public static boolean noticeDone;
	public static int noticeX;
	public static final int dialogHeight;
	public static final int dialogY;
	public static final int dialogTextY;
	public static boolean panelOpen;
	public static boolean panelDone;
	public static int panelRevealHeight;
	public static String[] panelLines;
	public static int panelLineCount;
	public static int panelTextHeight;
	public static int panelTextY;
	public static boolean hintOpen;
	public static String[] hintLines;
	public static int hintFrames;
	public static boolean hintDone;
	public static boolean hintHasText;
	public static Image hintImage;
	public static int hintTextY;
	public static int hintImageX;
	public static int hintImageY;
	public static boolean maskFadeActive;
	public static boolean maskFadeDone;
	public static int maskFadeMode;
	public static int maskFadeLevel;
	public static boolean blinkActive;
	public static boolean blinkDone;
	public static int blinkFrame;
	public static int blinkDuration;
	public static boolean screenShakeActive;
	public static boolean screenShakeDone;
	public static int screenShakeFrame;
	public static int screenShakeDuration;
	public static final int[] dirDx;
	public static final int[] dirDy;
	public static int activeQuestIndex;
	public static boolean goodsShopDone;
	public static int minLevel;
	public static int maxLevel;
	public Inventory shopStock;
	public static byte displayMode;
	public static boolean buyListPending;
	public static int minRank;
	public static int maxRank;
	public Vector availableList;
	public Vector logEntries;
	public static byte buySellTab;
	public static int buyMenuCursor;
	public Item quantityItem;
	public static int tradeQuantity;
	public static int unitPrice;
	public static boolean dialogOpen;
	public int optionCount;
	public String title;
	public String[] options;
	public int lineHeight;
	public int optionCursor;
	public static boolean chestPromptOpen;
	public byte chestAnswer;
	public static EquipData[] itemDefs;
	public static Inventory bag;
	public static Inventory cursorPanel;
	public static Item[] goodsDefs;
	public static Settings[] questTable;
	public static Vector questLog;
	public static Skill[] skillDefs;
	public static DataRecord[] npcDefs;
	public static RoleData[] roleDefs;
	public static ForgeData[] forgeTable;
	public static boolean hasMapBounds;
	public static short[] mapBounds;
	public static int viewX;
	public static int viewY;
	public static int cameraFocusX;
	public static int cameraFocusY;
	public static int shakeFrames;
	public static Actor cameraTarget2;
	public static boolean isCameraSettled;
	public static boolean cameraPanning;
	public static int tileShiftX;
	public static int tileShiftY;
	public static boolean buffered;
	public static short[][][] map;
	public static Image[] tileImages;
	public static byte[] tilesPerRow;
	public static boolean mapBufferDirty;
	public static boolean isIsoMap;
	public static int layerCount;
	public static short[] layerRowCounts;
	public static short[] layerColCounts;
	public static byte[] layerTileWidths;
	public static byte[] layerTileHeights;
	public static byte[] layerTypes;
	public static Image mapBuffer;
	public static Graphics mapBufferGraphics;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int mapRows;
	public static int mapCols;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int bufferRows;
	public static int bufferCols;
	public static int bufStartCol;
	public static int bufEndCol;
	public static int bufStartRow;
	public static int bufEndRow;
	public static int auxLayerRows;
	public static int auxLayerCols;
	public static int isoTileWidth;
	public static int isoTileHeight;
	public static Random random;
	public static String[] keys;
	public static byte[] sceneData;
	public static int sceneByteCount;
	public static byte[] sceneBytes;
	public static int loadSize;
	public static int sceneShortCount;
	public static short[] sceneShorts;
	public static int[] enemyHp;
	public static int[] enemyAtk;
	public static int[] sceneEntryOffsets;
	public static short[] entryBounds;
	public static short[] entryAltBounds;
	public static int groupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupMemberIds;
	public static byte[][][] animations;
	public static int mapTick;
	public static int mapTickMax;
	public static int barHeight;
	public static boolean allowSkip;
	public static boolean battleStarted;
	public static boolean victory;
	public static boolean defeat;
	public static Image[] animImages;
	public static SpriteSheet[] animationCache;
	public static int animationCount;
	public static int[] animVersions;
	public static short[] sceneImageIds;
	public static final Object[] imageCache;
	public static Actor[] allyList;
	public static Actor[] activeSprites;
	public static int activeCount;
	public static int activeCount2;
	public static int actorPoolSize;
	public static int freeStart;
	public static int deathCount;
	public static byte[] indexData;
	public static int indexCount;
	public static Player[] audioPlayers;
	public static boolean soundOn;
	public static int currentSoundId;
	public static int currentSoundLoops;
	public static long gameTime;
	public static int keysDown;
	public static int keysPressed;
	public static int keysReleased;
	public static int keyRepeatFlags;
	public static int keyHoldCandidate;
	public static int keyHoldFrames;
	public static int rawKeys;
	public static int[] damageNumbers;
	public static final String[] menuLabels;
	public static final String[] quickTabNames;
	public static int shopMenuIndex;
	public static int[] flags;
	public static final String[] buyLabels;
	public Dialog dialog;
	private Image[] promoIcons;
	private String[] promoTexts;
	private String[] promoUrls;
	private String[] promoTitles;
	private int promoMode;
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
		rowHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
		sprites = new Actor[4];
		heroes = new Combatant[4];
		party = new Vector();
		itemList = new Vector();
		recipes = new Vector();
		messageQueue = new Vector();
		entryX = -1;
		entryY = -1;
		entryAction = -1;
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
		overlaysHidden = false;
		categoryNames = new String[] { "\u4eba\u7269\u72b6\u6001", "\u88c5\u5907\u9053\u5177",
				"\u6b66\u5de5\u6280\u80fd", "\u4efb\u52a1\u7b80\u4ecb", "\u4fee\u4e3a\u5883\u754c", "\u7cfb\u7edf\u83dc\u5355" };
		// Starts at the last index of categoryNames, which is 5 for its six entries.
		maxMenuIndex = categoryNames.length - 1;
		// These four ids are also the first four entries of panelIds.
		spriteIds = new int[] { 20, 17, 23, 18 };
		portraitOffsets = new int[][] { { 14, 3 }, { 26, 2 }, { 6, 0 }, { 7, 3 } };
		dialogTexts = null;
		currentScrollText = null;
		baseSpeed = 20;
		heroNames = new String[] { "\u5415\u6d0b", "\u675c\u6d52", "\u8d75\u707f", "\u6bb5\u6708\u513f" };
		menuItems = new String[] { "\u6e38\u620f\u8bfb\u6863", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
				"\u56de\u4e3b\u83dc\u5355" };
		// The final static fields below depend on font, charWidth and rowHeight, so those must
		// stay assigned above them.
		animTable = new short[400];
		currentScript = -1;
		scriptPc = -1;
		scriptRunning = false;
		short[] frameIds = { 4, 5, 6, 7 };
		firstRun = true;
		infoLines = new String[3];
		glyphs = new char[2][];
		// charWidth must not be zero. For example, a charWidth of 12 gives 225 / 12 = 18
		// characters.
		textMaxChars = 225 / charWidth;
		textStart = 0;
		// Worked with rowHeight 14: buttonWidth is 40 and buttonX is 320 - 40 = 280.
		buttonWidth = rowHeight * 2 + 12;
		buttonX = 320 - buttonWidth;
		// With charWidth 12 the name box is 12 * 4 + 20 = 68 wide. With rowHeight 14 it is 24
		// tall.
		nameBoxWidth = charWidth * 4 + 20;
		nameBoxHeight = rowHeight + 10;
		// The box sits 3 pixels above the button band. With the numbers above, nameBoxY is 320 -
		// 40 - 3 - 24 = 253.
		nameBoxY = 320 - buttonWidth - 3 - nameBoxHeight;
		// This centres the text vertically in the box. For example, 253 + (24 - 14) / 2 = 258.
		nameTextY = nameBoxY + (nameBoxHeight - rowHeight) / 2;
		nameBoxX = buttonX + 5;
		// The first four ids repeat spriteIds; four more follow.
		panelIds = new int[] { 20, 17, 23, 18, 22, 16, 21, 19 };
		cooldown = 80;
		new Random();
		selectedItem = -1;
		// The dialog and list boxes are centred on x = 160. With rowHeight 14 the width is 24,
		// the box starts at 148, and the text starts at 153.
		dialogWidth = rowHeight + 10;
		dialogX = 160 - dialogWidth / 2;
		dialogTextX = dialogX + 5;
		listWidth = rowHeight + 10;
		listX = 160 - listWidth / 2;
		listTextX = listX + 5;
		// This is the same centring on y = 160. A height of 24 gives dialogY 148 and dialogTextY
		// 153.
		dialogHeight = rowHeight + 10;
		dialogY = 160 - dialogHeight / 2;
		dialogTextY = dialogY + 5;
		maskFadeDone = true;
		maskFadeMode = -1;
		// dirDx and dirDy are read as pairs by index. The pairs are (-2,-2), (2,-2), (2,2) and
		// (-2,2), which are four diagonal 2-pixel steps: up-left, up-right, down-right and
		// down-left.
		dirDx = new int[] { -2, 2, 2, -2 };
		dirDy = new int[] { -2, -2, 2, 2 };
		dialogOpen = false;
		bag = new Inventory();
		cursorPanel = new Inventory();
		questLog = new Vector();
		hasMapBounds = false;
		mapBounds = new short[4];
		buffered = true;
		// Seeding with the clock gives a different sequence on each run.
		random = new Random(System.currentTimeMillis());
		// There is one cache slot per entry of ImagePaths.paths, so the two arrays must stay the
		// same length.
		imageCache = new Object[ImagePaths.paths.length];
		actorPoolSize = 240;
		currentSoundId = 0;
		currentSoundLoops = -1;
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
		// promoUrls arrays.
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
		shakePattern = -1;
		shakeCycles = 0;
		portraitWidth = 75;
		portraitHeight = 86;
		menuTop = 80;
		font.stringWidth(menuItems[0]);
		// menuCount is 4 for the four entries of menuItems.
		menuCount = menuItems.length;
		loadingSprites = new Actor[4];
		transitionProgress = 0;
		transitionStep = 1;
		lineHeight = 25;
		promoIcons = new Image[4];
		promoUrls = new String[4];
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
			RecordStore store = RecordStore.openRecordStore("DSFXL", false);
			int records = store.getNumRecords();
			store.closeRecordStore();
			return records > 0;
		} catch (Exception ex) {
			return false;
		}
	}

private static void saveGame() {
    try {
        RecordStore store = RecordStore.openRecordStore("DSFXL", true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeInt(currentMapId);        

            // on map 43 a fixed spot is saved instead of the player's position
            if(currentMapId == 43){
                int savedX = Actor.team[0].x;
                int savedY = Actor.team[0].y;
                Actor.team[0].x = 122;
                Actor.team[0].y = 181;                
                
                out.writeInt(Actor.team[0].x);
                out.writeInt(Actor.team[0].y);
                                
                Actor.team[0].x = savedX;
                Actor.team[0].y = savedY;                  
            }else{
                out.writeInt(Actor.team[0].x);
                out.writeInt(Actor.team[0].baseY);                   
            }    
            
        out.writeInt(gold); 
        out.writeInt(cultivationPoints);
        out.writeInt(party.size()); 
        out.writeInt(itemList.size());             
        
            EquipData w;
            for (int i = 0; i < itemList.size(); i++) {
                w = (EquipData) itemList.elementAt(i);
                out.writeShort(w.defIndex);
                out.writeBoolean(w.equipped);
                out.writeInt(w.serial);
            }            
            
        for (int i = 0; i < party.size(); i++) {
            out.writeInt(((Combatant) party.elementAt(i)).id);
        }
                   
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                out.writeInt(i); 
                      out.writeInt(heroes[i].id);                
                            out.writeInt(heroes[i].hp);
                            out.writeInt(heroes[i].mp);        

                            out.writeInt(heroes[i].strength);
                            out.writeInt(heroes[i].agility);
                            out.writeInt(heroes[i].vitality);       

                            out.writeInt(heroes[i].luck);
                            out.writeInt(heroes[i].intellect);
                            out.writeInt(heroes[i].level);                      

                            out.writeInt(heroes[i].exp);
                            out.writeInt(heroes[i].willpower);                      
                            out.writeInt(heroes[i].maxHp);    
                            out.writeInt(heroes[i].maxMp);
                            out.writeInt(heroes[i].nextExp);                      


                            for (int s = 0; s < heroes[i].ranks.length; s++) {
                                out.writeInt(heroes[i].ranks[s]);
                            }  

                            out.writeInt(heroes[i].equipment.size());                                                            

                            EquipData e;
                            for (int f = 0; f < heroes[i].equipment.size(); f++) {
                                e = (EquipData) heroes[i].equipment.elementAt(f);
                                out.writeShort(e.defIndex);
                                out.writeBoolean(e.equipped);
                                out.writeInt(e.serial);
                            }        
                            
                            int empty = 0;
                            for (int g = 0; g < heroes[i].equipped.length; g++) {                               
                                if(heroes[i].equipped[g] != null){
                                    empty++;
                                }
                            }   
  
                            out.writeInt(empty);
                            for (int g = 0; g < heroes[i].equipped.length; g++) {
                                if(heroes[i].equipped[g] != null){
                                    EquipData k;
                                    k = heroes[i].equipped[g];
                                    out.writeInt(g);
                                    out.writeShort(k.defIndex);
                                    out.writeBoolean(k.equipped);
                                    out.writeInt(k.serial);
                                }
                            }                               
                   }else{
                       // 10 marks an empty hero slot
                       out.writeInt(10);
                   }
                }

          
        out.writeShort(bag.size);
            for (int j = 0; j < bag.size; j++) {
                Item item = bag.items[j];                               

                out.writeShort(item.itemId);                 
                out.writeByte(item.stackCount);        
            }                        
            
        out.writeShort(questTable.length);
        for(int g = 0; g < questTable.length; g++){              
           Settings temp = questTable[g];
           
           out.writeBoolean(temp.accepted);
           out.writeBoolean(temp.completed);
           
           out.writeByte(temp.questType); 
           out.writeInt(temp.progress);                    
           out.writeShort(temp.targetId);          
        }            
        
        out.writeInt(activeQuestIndex);   
        out.writeBoolean(questActive);
    
        out.writeShort(animTable.length);        
        for(int p = 0; p < animTable.length; p++){
            out.writeShort(animTable[p]);
        }
            
        for(int a = 0; a < unlockedFlags.length; a++){
            for(int x = 0; x < unlockedFlags[0].length; x++){
                out.writeBoolean(unlockedFlags[a][x]);                
            }
        }     
        
        for(int a = 0; a < seenFlags.length; a++){
            for(int x = 0; x < seenFlags[0].length; x++){
                out.writeBoolean(seenFlags[a][x]);                
            }
        }            
            
        byte buf[] = baos.toByteArray();
        if (store.getNumRecords() > 0) {            
            if (store.getNextRecordID() == 1) {
                store.setRecord(1, buf, 0, buf.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, buf, 0, buf.length);
            }
        } else {
            store.addRecord(buf, 0, buf.length);
        }       
        store.closeRecordStore();
        out.close();
        
    } catch (Exception e) {
        logMessage("save");
    }
}
    private static void loadGame(){
            DataInputStream in = null;
        try {
            RecordStore store = RecordStore.openRecordStore("DSFXL", false );
            
            byte buf[] = null;            
            
            if (store.getNextRecordID() == 1){
               buf = store.getRecord(1);
            }else{
               buf = store.getRecord(store.getNextRecordID() - 1);       
            }

            in = new DataInputStream(new ByteArrayInputStream(buf));
            
            currentMapId = in.readInt();         
            entryX = in.readInt();
            entryY = in.readInt();                    
            gold = in.readInt();
            cultivationPoints = in.readInt();     
            
            int partySize = in.readInt();    
            int partyHeroIds[] = new int[partySize];

            for(int g = 0; g < heroes.length; g++){
                heroes[g] = null;            
            }  
            
            party.removeAllElements();                        
            itemList.removeAllElements();
           
                int length = in.readInt();
   
                EquipData equip;        
                        
                for (int i = 0; i < length; i++) {
                    equip = new EquipData();

                    equip.defIndex = in.readShort();
                    equip.equipped = in.readBoolean();
                    equip.serial = in.readInt();
                    itemList.addElement(equip);
                }   
                
                   for (int i = 0; i < partyHeroIds.length; i++) {
                    partyHeroIds[i] = in.readInt();  
                    
                    initHeroBaseStats(partyHeroIds[i]);                              
                }     
                 
                 for (int i = 0; i < heroes.length; i++) {
                     int heroId = in.readInt();

                     // 10 marks an empty hero slot
                     if(heroId != 10){
                         if(heroes[heroId] != null){
                            heroes[heroId].id = in.readInt();
                            heroes[heroId].hp = in.readInt();
                            heroes[heroId].mp = in.readInt();

                            heroes[heroId].strength = in.readInt();
                            heroes[heroId].agility = in.readInt();
                            heroes[heroId].vitality = in.readInt();

                            heroes[heroId].luck = in.readInt();
                            heroes[heroId].intellect = in.readInt();
                            heroes[heroId].level = in.readInt();

                            heroes[heroId].exp = in.readInt();  
                            heroes[heroId].willpower = in.readInt();
                            heroes[heroId].maxHp = in.readInt(); 
                            heroes[heroId].maxMp = in.readInt();   
                            heroes[heroId].nextExp = in.readInt();  

                            for (int s = 0; s < heroes[heroId].ranks.length; s++) {
                                heroes[heroId].ranks[s] = in.readInt();
                            }

                            int length2 = in.readInt();
                            EquipData e;      
                            for (int g = 0; g < length2; g++) {
                                e = new EquipData();

                                e.defIndex = in.readShort();
                                e.equipped = in.readBoolean();
                                e.serial = in.readInt();
                                heroes[heroId].equipment.addElement(e);
                            }                    
                                
                            int length3 = in.readInt();
                            EquipData k;  
                            for (int h = 0; h < length3; h++) { 
                                int slotId = in.readInt();
                                
                                k = new EquipData();
                                
                                k.defIndex = in.readShort();
                                k.equipped = in.readBoolean();                                 
                                k.serial = in.readInt();                                   
                                    
                                heroes[heroId].equipped[slotId] = k;  
                            }  
                            
                            refreshUnitDerived(heroId, false);
                      }else{
                            heroes[heroId] = new Combatant();

                              heroes[heroId].id = in.readInt();
                              heroes[heroId].hp = in.readInt();
                              heroes[heroId].mp = in.readInt();

                              heroes[heroId].strength = in.readInt();
                              heroes[heroId].agility = in.readInt();
                              heroes[heroId].vitality = in.readInt();

                              heroes[heroId].luck = in.readInt();
                              heroes[heroId].intellect = in.readInt();
                              heroes[heroId].level = in.readInt();

                              heroes[heroId].exp = in.readInt();
                              heroes[heroId].willpower = in.readInt();
                              heroes[heroId].maxHp = in.readInt();  
                              heroes[heroId].maxMp = in.readInt();
                              heroes[heroId].nextExp = in.readInt();  
                              

                                for (int s = 0; s < heroes[heroId].ranks.length; s++) {
                                    heroes[heroId].ranks[s] = in.readInt();
                                }          


                                int length2 = in.readInt();
                                EquipData e;                          

                                for (int g = 0; g < length2; g++) {
                                    e = new EquipData();

                                    e.defIndex = in.readShort();
                                    e.equipped = in.readBoolean();
                                    e.serial = in.readInt();

                                    heroes[heroId].equipment.addElement(e);
                                }                     

                                int length3 = in.readInt();
                                EquipData k;  
                                for (int h = 0; h < length3; h++) { 
                                    int slotId = in.readInt();
                                    k = new EquipData();

                                    k.defIndex = in.readShort();
                                    k.equipped = in.readBoolean();                                 
                                    k.serial = in.readInt();                                   

                                    heroes[heroId].equipped[slotId] = k;                                     
                                }  
                                
                                refreshUnitDerived(heroId, false);
                        } 
                    }
                }                        
                  
                for(int a = 0; a < partyHeroIds.length; a++){
                    party.addElement(heroes[partyHeroIds[a]]);
                }
                  
                for(int c = 0; c < party.size(); c++){
                    int currentId = ((Combatant) party.elementAt(c)).id;
                    
                    for (int h = 0; h < heroes[currentId].equipped.length; h++) { 
                        if(heroes[currentId].equipped[h] != null){
                            swapEquipment(c, heroes[currentId].equipped[h], null);
                        }
                    }                     
            }
                  
            bag.clear();
            bag = new Inventory();
            
            short size = in.readShort();             
            
            for (int i = 0; i < size; i++) {
                short id = in.readShort();
                byte amount = in.readByte();

                for (int j = 0; j < amount; j++) {
                    bag.addById(id);
                    bag.findById(id).stackCount = amount;
                }   
            }                     
            
            short arrLength = in.readShort();
            for(int g = 0; g < arrLength; g++){

                Settings quest = questTable[g];           
                quest.accepted = in.readBoolean();
                quest.completed = in.readBoolean();
           
                quest.questType = in.readByte();      
                quest.progress = in.readInt();
                
                quest.targetId = in.readShort();
            }      
            
            activeQuestIndex = in.readInt(); 
            questActive = in.readBoolean();
            
            arrLength = in.readShort();
            for(int z = 0; z < arrLength; z++){
                animTable[z] = in.readShort();              
            }             

            for(int a = 0; a < unlockedFlags.length; a++){
                for(int x = 0; x < unlockedFlags[0].length; x++){
                     unlockedFlags[a][x] = in.readBoolean();
                }
            }                   
            
            for(int a = 0; a < seenFlags.length; a++){
                for(int x = 0; x < seenFlags[0].length; x++){
                     seenFlags[a][x] = in.readBoolean();
                }
            }                   
            
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
           
            logMessage("load");
        }finally {
            if (in != null) {
                try{
                    in.close();
                }catch (IOException ex) {}
            }
        }        
    }
    
    private static void deleteSave(){
        try{
            RecordStore store = RecordStore.openRecordStore("DSFXL", false );                                       

            if (store.getNumRecords() > 0){
                if(store.getNextRecordID() == 1){
                   store.deleteRecord(1); 
                }else{
                   store.deleteRecord(store.getNextRecordID() - 1);
                }
            }
            store.closeRecordStore();
        }catch (Exception e){}
    }    
    
    private static void resetFlagTable(){
        animTable[0] = 1;
        animTable[1] = 1;
        animTable[2] = 0;
        
        animTable[99] = 0;
        
        for(int g = 3; g < animTable.length; g++){
            animTable[g] = 0;
        }
    }    
    
    private void onStateEnter(byte command) {
        switch (command) {
            case 1:
                getImage(35);
                getImage(49);
                getImage(15);                
                break;
            case 3:
                restartFrame();
                break;
            case 4:
                initTitleMenu();
                break;
            case 5:
                showScrollText(readLines("/help.txt")[1], false, false, null);
                break;
            case 6:
                showScrollText(readLines("/help.txt")[0], false, false, null);
                break;
            case 10:
                loadMap();
                break;
            case 13: 
               stopSound(currentSoundId, false);
               
               getImage(46);
               
                risingParticles.removeAllElements();
                int particleCount = randomInRange(0, 6, 10);

                for (int i = 0; i < particleCount; i++) {
                    Hotspot particle = new Hotspot();
                    particle.x = randomInRange(0, 0, 235);
                    particle.y = randomInRange(0, 320, 350);

                    particle.speed = randomInRange(0, 4, 7);
                    particle.kind = randomInRange(0, 0, 3);

                    risingParticles.addElement(particle);
                }                       
                break;                
            case 14:
                break;
            case 23:
                break;
            case 25:                   
                  systemMenuIndex = 0;
                break;                  
            case 28:
                startBattle();
                break;
            case 99:
                super.repaint();
                super.serviceRepaints();
                loadPromoResources();
                break;
            case 100:
                resetFrame();
                break;
            default:
                break;
        }
    }    

    private void onStateLeave(int state) {
        switch (state) {
            case 1: 
                clearImage(35);
                clearImage(49);
                clearImage(15);                
                break;
            case 4:
                disposeTitleMenu();
                break;
            case 5:
            case 6:
                closeScrollText();
                break;
            case 10:
                resetGameState();
                break;
            case 13: 
                clearImage(46);
                clearImage(25);
                clearImage(26);
                clearImage(27);                              
                break;
            case 25:
                resetGameState();
                break;
            case 28:
                if (battleScene != null) {
                    battleScene.releaseResources();
                    battleScene = null;
                }

                if (Actor.team[0] != null) {
                    setCameraFocus(Actor.team[0], true);
                }                 
                
                break;
            default:
                break;
        }
        System.gc();
    }

    private void resetFrame() {
        frameCounter2 = 0;
    }

    private void restartFrame() {
        frameCounter2 = 0;
        playSound(0, -1);
    }
    
    private void drawTopBar(Graphics graphics) {
        fillScreen(graphics, 0);        
          
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        
        frameCounter2++;      
    }    

    private void initTitleMenu() {
        if (bag != null) {
            bag.clear();
        }

        frameCounter2 = 0;
        menuStep = 0;

        bounceOffsetB = 0;
        bounceOffsetA = 0;

        titleBounceTick = 0;

        titleRipple = new RippleEffect();
        titleRipple.load(getImage(2));

        getImage(7);
        getImage(8);
        getImage(9);
        getImage(10);
        getImage(1);  

        playSound(0, -1);
    }

    private void disposeTitleMenu() {
        clearImage(7);
        clearImage(8);
        clearImage(9);
        clearImage(10);
        clearImage(1);
        clearImage(2);
        clearImage(3);
        clearImage(4);
        clearImage(5);
        
        titleRipple = null;
        clearAnimations();
    }     
    
    private void drawTitleMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        titleBounceTick++;

        bounceOffsetA = titleBounceTick % 3;
        bounceOffsetB = titleBounceTick % 3;

        if (titleBounceTick > 100) {
            titleBounceTick = 0;
        }

        graphics.drawImage(getImage(1), 0, 0, 0);

        titleRipple.render(graphics);
        titleRipple.update();

        graphics.drawImage(getImage(3), 0, 320 - getImage(3).getHeight(), 0); 

        if (menuStep >= 1 && menuStep < 154) {
            menuStep += 25;
        }

        graphics.drawImage(getImage(7), 27 - menuStep, 275, 0); 
        graphics.drawImage(getImage(8), 60, 260, 0); 
        graphics.drawImage(getImage(4), (240 - getImage(4).getWidth()) / 2, 35, 0);

        drawFrame(graphics, titleMenuIndex, getImage(10), 83, 284, 0, 0, 74, 15); 
        drawFrame(graphics, 0, getImage(9), 108, 267 - bounceOffsetA, 0, 0, 23, 7);
        drawFrame(graphics, 0, getImage(9), 108, 310 + bounceOffsetB, 1, 0, 23, 7);          

        graphics.drawImage(getImage(5), 200, 291, 0); 

        if (menuStep >= 154 && menuStep - 154 < 240) {
            if (menuStep - 154 < 30) {
                menuStep += 10;

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 40, 2);
            } else if (menuStep - 154 < 170) {
                menuStep += 130;

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 170, 2);
            } else {
                menuStep += 70;

                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 159, 240, 2);
            }
        }

        if (menuStep - 154 >= 240 && menuStep - 154 - 240 <= 160) {
            if (menuStep - 154 - 240 < 30) {
                menuStep += 30;

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 130, 240, 30);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 30);
            } else if (menuStep - 154 - 240 < 120) {
                menuStep += 90;

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 40, 240, 120);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 120);
            } else {
                menuStep += 40;

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 160);

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160, 240, 160);
            }
        }
    }    
  
    private void handleTitleInput() {
        if (menuStep == 0) {
            if (isKeyPressed(260)) {
                titleMenuIndex--;

                if (titleMenuIndex < 0) {
                    titleMenuIndex = labelCount - 1;
                }
            } else if (isKeyPressed(2056)) {
                titleMenuIndex = (titleMenuIndex + 1) % labelCount;                
            } else if (isKeyPressed(176)) {
                menuStep = 1;
            } else if (isKeyPressed(64)) {
                openPromo(0);
            }
        } else if (menuStep - 154 - 240 > 160) {
            // the opening animation has finished: act on the chosen entry
            switch (titleMenuIndex) {

                case 0:
                    newGamePending = true;
                    reloadTables = true;
                    layoutPending = true;

                    if (hasSaveRecord()) {
                            confirmOverwrite = true;
                    } else {
                        enterState((byte) 10, 7);                                                    
                    }
                    break;
                case 1:
                    if (hasSaveRecord()) {                        
                        loadingSave = true;
                        newGamePending = false;                        
                    }else{
                        newGamePending = true;
                    }
                    
                    layoutPending = true;
                    reloadTables = true;
                    enterState((byte) 10, 7);
                    break;  
                case 2:
                    enterState((byte) 7, 4);
                    break;
                case 3:
                    enterState((byte) 6, 4);
                    break;
                case 4:
                    enterState((byte) 5, 4);
                    break;
                case 5:
                    new Thread() {
                        public final void run() {
                            try {
                                if(game.platformRequest(ExternalLink.getUrl())){
                                    game.notifyDestroyed();                                                
                                } 
                            } catch (Exception objA) {}
                        }                   
                    }.start();
                    break;
                case 6:
                    openPromo(1);
                    break;                    
            }

            menuStep = 0;

            bounceOffsetB = 0;
            bounceOffsetA = 0;

            titleBounceTick = 0;
        }
    }     

	// Reloads the current map and places the party on it.
	private void loadMap() {
		if (reloadTables) {
			loadEquips();
			loadGoods();
			loadTasks();
			loadSkills();
			loadNpcs();
			loadRoles();
			loadForges();
		}

		if (loadingSave) {
			loadGame();
		}

		if (layoutPending) {
			loadPurchases();
		}

		// Clear both flag tables, the start position and the followers, then grant 500 gold.
		if (newGamePending) {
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
			questActive = false;

			currentMapId = 0;
			entryX = -1;
			entryY = -1;

			resetFlagTable();

			addGold(500, false);
			Actor.team = new Actor[4];
		}

		background = Image.createImage(240, 320);
		canvasGraphics = background.getGraphics();
		allocateSprites();
		loadScene(currentMapId);

		int off = parseSceneHeader();
		int numGroups = parseGroups(off);
		readScript(numGroups);
		loadSpriteSheets(sceneShorts);
		sceneImageIds = collectImageIds(sceneShorts);
		loadAnimations(sceneImageIds);
		loadMapLayers(0, currentMapId);
		initMapState();
		activeCount = 0;
		activeCount2 = 0;

		if (previousState != 28) {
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
				allyList[i].x = savedAllyX[i];
				allyList[i].y = savedAllyY[i];
				allyList[i].baseY = allyList[i].y;
			}

			if (allyList[i].kind == 121) {
				if (unlockedFlags[currentMapId][parseOnesDigit(String
						.valueOf(i))]) {
					allyList[i].setFlag(8, true);
					allyList[i].setAction(2, true);
				}
			} else if (allyList[i].kind == 122) {
				if (unlockedFlags[currentMapId][parseOnesDigit(String
						.valueOf(i))]) {
					allyList[i].setFlag(8, true);
					allyList[i].setAction(2, true);
				}
			} else if (allyList[i].kind == 123) {
				if (unlockedFlags[currentMapId][parseOnesDigit(String
						.valueOf(i))]) {
					allyList[i].setFlag(8, true);
					allyList[i].setFlag(16, true);
				}
			} else if (allyList[i].kind == 124) {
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

		if (entryX != -1 && entryY != -1) {
			Actor.team[0].x = entryX;
			Actor.team[0].y = entryY;
			Actor.team[0].baseY = Actor.team[0].y;
		}

		i = 0;

		while (i < loadSize) {
			if (entryX == -1 && entryY == -1
					&& allyList[i].kind == 4) {
				Actor.team[0].x = allyList[i].x;
				Actor.team[0].y = allyList[i].baseY;
				Actor.team[0].baseY = allyList[i].y;
			}

			if (allyList[i].kind == 4 || allyList[i].kind == 5
					|| allyList[i].kind == 6 || allyList[i].kind == 7) {
				int y;

				if (allyList[i].kind == 4) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 0
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Actor.team[0]);
						}

						++y;
					}
				}

				if (allyList[i].kind == 5) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 1
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Actor.team[0]);
						}

						++y;
					}
				}

				if (allyList[i].kind == 6) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 2
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Actor.team[0]);
						}

						++y;
					}
				}

				if (allyList[i].kind == 7) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 3
								&& !allyList[i].hasFlag(8)) {
							allyList[i].follow(Actor.team[0]);
						}

						++y;
					}
				}
			}

			if (entryAction != -1
					&& (allyList[i].kind == 4 || allyList[i].kind == 5
							|| allyList[i].kind == 6 || allyList[i].kind == 7)) {
				int y;

				if (allyList[i].kind == 4) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 0
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setAction(entryAction, true);
						}

						++y;
					}
				}

				if (allyList[i].kind == 5) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 1
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setAction(entryAction, true);
						}

						++y;
					}
				}

				if (allyList[i].kind == 6) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 2
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setAction(entryAction, true);
						}

						++y;
					}
				}

				if (allyList[i].kind == 7) {
					y = 0;

					while (y < party.size()) {
						if (((Combatant) party.elementAt(y)).id == 3
								&& !allyList[i].hasFlag(8)) {
							allyList[i].setAction(entryAction, true);
						}

						++y;
					}
				}
			}

			int y;

			switch (allyList[i].kind) {
			case 4:
				Actor.team[0] = allyList[i];
				break;
			case 5:
				y = 0;

				while (y < party.size()) {
					if (((Combatant) party.elementAt(y)).id == 1) {
						if (loadingSave) {
							if (heroes[1] != null) {
								Actor.team[1] = allyList[i];
							}
						} else if (Actor.team[1] != null) {
							Actor.team[1] = allyList[i];
						}
					}

					++y;
				}

				break;
			case 6:
				y = 0;

				while (y < party.size()) {
					if (((Combatant) party.elementAt(y)).id == 2) {
						if (loadingSave) {
							if (heroes[2] != null) {
								Actor.team[2] = allyList[i];
							}
						} else if (Actor.team[2] != null) {
							Actor.team[2] = allyList[i];
						}
					}

					++y;
				}

				break;
			case 7:
				y = 0;

				while (y < party.size()) {
					if (((Combatant) party.elementAt(y)).id == 3) {
						if (loadingSave) {
							if (heroes[3] != null) {
								Actor.team[3] = allyList[i];
							}
						} else if (Actor.team[3] != null) {
							Actor.team[3] = allyList[i];
						}
					}

					++y;
				}
			}

			++i;
		}

		if (newGamePending) {
			party.removeAllElements();
			i = 0;

			while (i < Actor.team.length) {
				if (Actor.team[i] != null) {
					addHeroForActor(Actor.team[i]);
				}

				++i;
			}
		}

		i = 0;

		while (i < Actor.team.length) {
			if (!isHeroInParty(i)) {
				Actor.team[i] = null;
			}

			++i;
		}

		cursorSprite = createSprite(120, 0, false);
		rippleSprite = createSprite(131, 0, false);
		cursorIndex = 0;
		cursorY2 = 0;
		setCameraFocus(Actor.team[0], true);
		newGamePending = false;
		loadingSave = false;
		layoutPending = false;
		reloadTables = false;
		fullScreen = true;
		confirmOverwrite = false;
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
			int number = Integer.parseInt(string);
			j2 = number / 10 * 10;
			i = number - j2;
			break;
		case 3:
			int lastTwoDigits;
			if ((lastTwoDigits = Integer.parseInt(string) % 100) > 9) {
				j2 = lastTwoDigits / 10 * 10;
				i = lastTwoDigits - j2;
			} else {
				i = lastTwoDigits;
			}
		}

		return i;
	}

	public static short[] collectImageIds(short[] itemIds) {

		int len = 0;

		for (int n = 0; n < itemIds.length; n++) {
			SpriteSheet frame = animationCache[itemIds[n]];
			if ((frame.version & 1) == 0) { // entries with the low flag bit set are skipped
				len += frame.codes.length;
			}
		}

		short[] arr = new short[len];
		int idx = -1;

		for (int n = 0; n < itemIds.length; n++) {
			SpriteSheet frame = animationCache[itemIds[n]];
			if ((frame.version & 1) == 0) {
				for (int m = 0; m < frame.codes.length; m++) {
					arr[++idx] = (short) frame.codes[m];
				}
			}
		}
		return arr;
	}

	private static void applyStatBonus(Combatant unit, int stat, int amount,
			boolean showMsg, boolean increase) {
		switch (stat) {
		// 力量
		case 0:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.strength += 16;
				} else {
					unit.strength -= 16;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升力量" + 16 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.strength += 32;
				} else {
					unit.strength -= 32;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升力量" + 32 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.strength += 8;
				} else {
					unit.strength -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升力量" + 8 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.strength += 8;
				} else {
					unit.strength -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升力量" + 8 * amount);
				}
				break;
			}
			break;
		// 技巧
		case 1:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.agility += 24;
				} else {
					unit.agility -= 24;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升技巧" + 24 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.agility += 24;
				} else {
					unit.agility -= 24;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升技巧" + 24 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.agility += 16;
				} else {
					unit.agility -= 16;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升技巧" + 16 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.agility += 8;
				} else {
					unit.agility -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升技巧" + 8 * amount);
				}
				break;
			}
			break;
		// 速度
		case 2:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.vitality += 16;
				} else {
					unit.vitality -= 16;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升速度" + 16 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.vitality += 8;
				} else {
					unit.vitality -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升速度" + 8 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.vitality += 24;
				} else {
					unit.vitality -= 24;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升速度" + 24 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.vitality += 8;
				} else {
					unit.vitality -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升速度" + 8 * amount);
				}
				break;
			}
			break;
		// 生命上限
		case 3:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.addMaxHp(480);
				} else {
					unit.addMaxHp(-480);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升生命上限" + 480 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.addMaxHp(560);
				} else {
					unit.addMaxHp(-560);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升生命上限" + 560 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.addMaxHp(400);
				} else {
					unit.addMaxHp(-400);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升生命上限" + 400 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.addMaxHp(360);
				} else {
					unit.addMaxHp(-360);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升生命上限" + 360 * amount);
				}
				break;
			}
			break;
		// 心法
		case 4:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.intellect += 8;
				} else {
					unit.intellect -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升心法" + 8 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.intellect += 8;
				} else {
					unit.intellect -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升心法" + 8 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.intellect += 16;
				} else {
					unit.intellect -= 16;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升心法" + 16 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.intellect += 24;
				} else {
					unit.intellect -= 24;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升心法" + 24 * amount);
				}
				break;
			}
			break;
		// 精神
		case 5:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.luck += 8;
				} else {
					unit.luck -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升精神" + 8 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.luck += 8;
				} else {
					unit.luck -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升精神" + 8 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.luck += 16;
				} else {
					unit.luck -= 16;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升精神" + 16 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.luck += 24;
				} else {
					unit.luck -= 24;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升精神" + 24 * amount);
				}
				break;
			}
			break;
		// 运气
		case 6:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.willpower += 16;
				} else {
					unit.willpower -= 16;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升运气" + 16 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.willpower += 8;
				} else {
					unit.willpower -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升运气" + 8 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.willpower += 8;
				} else {
					unit.willpower -= 8;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升运气" + 8 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.willpower += 16;
				} else {
					unit.willpower -= 16;
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升运气" + 16 * amount);
				}
				break;
			}
			break;
		// 法力上限
		case 7:
			switch (unit.id) {
			case 0:
				if (increase) {
					unit.addMaxMp(120);
				} else {
					unit.addMaxMp(-120);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升法力上限" + 120 * amount);
				}
				break;
			case 1:
				if (increase) {
					unit.addMaxMp(80);
				} else {
					unit.addMaxMp(-80);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升法力上限" + 80 * amount);
				}
				break;
			case 2:
				if (increase) {
					unit.addMaxMp(160);
				} else {
					unit.addMaxMp(-160);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升法力上限" + 160 * amount);
				}
				break;
			case 3:
				if (increase) {
					unit.addMaxMp(240);
				} else {
					unit.addMaxMp(-240);
				}
				if (showMsg) {
					addMessage(heroNames[unit.id] + "共提升法力上限" + 240 * amount);
				}
				break;
			}
			break;
		}
	}

	public static void addMessage(String message) {

		Hotspot hotspot = new Hotspot();
		if(message.equals("金钱不足.5键继续www.site.example")){
		    message="金钱不足.5键继续";
		}
		hotspot.text = message;
		messageQueue.addElement(hotspot);
	}

   private static Skill findRankSkill(int heroIndex, int slot) {
      Skill found = null;

      // When several entries map to the slot, the last one wins because the loop never stops
      // early. Entries with id 0 are skipped, and null means nothing matched.
      for(int entry = 0; entry < roleDefs[heroes[heroIndex].id].entries.length; ++entry) {
         if (skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].statIndex - 1 == slot && skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].id != 0) {
            found = skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]];
         }
      }

      return found;
   }

   /**
    * Returns column 1 of the last entry whose statIndex - 1 equals slot, which is the level or
    * rank threshold that learnEarnedSkills checks, not an item id. Entries with id 0 count here too,
    * unlike findRankSkill. Gives -1 when no entry matches.
    */
   private static int getRankSkillThreshold(int heroIndex, int slot) {
      int result = -1;

      for(int entry = 0; entry < roleDefs[heroes[heroIndex].id].entries.length; ++entry) {
         if (skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].statIndex - 1 == slot) {
            result = roleDefs[heroes[heroIndex].id].entries[entry][1];
         }
      }

      return result;
   }

   private static void learnEarnedSkills(int heroIndex, boolean announce) {
      // roleDefs is indexed by the hero's typeId, not by heroIndex. Column 0 of each entry is an
      // item index and column 1 is the threshold. Items with statIndex 0 are gated by hero level,
      // and the others by ranks[statIndex - 1]. Id 0 is never granted, and an id the hero already
      // holds is not added again.
      for(int entry = 0; entry < roleDefs[heroes[heroIndex].id].entries.length; ++entry) {
         if (skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].statIndex == 0) {
            if (roleDefs[heroes[heroIndex].id].entries[entry][1] <= heroes[heroIndex].level) {
               // The empty-list branch adds the same item that the lookup branch would, because
               // findSkillId returns -1 on an empty list.
               if (heroes[heroIndex].skills.size() == 0) {
                  if (skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].id != 0) {
                     heroes[heroIndex].skills.addElement(skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]]);
                     if (announce) {
                         addMessage(heroNames[heroes[heroIndex].id] + "\u9886\u609f" + skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].name);
                     }
                  }
               } else if (findSkillId(heroes[heroIndex].skills, skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].id) == -1 && skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].id != 0) {
                  heroes[heroIndex].skills.addElement(skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]]);
                  if (announce) {
                      addMessage(heroNames[heroes[heroIndex].id] + "\u9886\u609f" + skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].name);
                  }
               }
            }
         } else if (roleDefs[heroes[heroIndex].id].entries[entry][1] <= heroes[heroIndex].ranks[skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].statIndex - 1]) {
            if (heroes[heroIndex].skills.size() == 0) {
               if (skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].id != 0) {
                  heroes[heroIndex].skills.addElement(skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]]);
                  if (announce) {
                      addMessage(heroNames[heroes[heroIndex].id] + "\u9886\u609f" + skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].name);
                  }
               }
            } else if (findSkillId(heroes[heroIndex].skills, skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].id) == -1 && skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].id != 0) {
               heroes[heroIndex].skills.addElement(skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]]);
               if (announce) {
                   addMessage(heroNames[heroes[heroIndex].id] + "\u9886\u609f" + skillDefs[roleDefs[heroes[heroIndex].id].entries[entry][0]].name);
               }
            }
         }
      }

      // The list is re-sorted after every grant pass so that newly added items take their ordered
      // place.
      sortSkills(heroes[heroIndex].skills);
   }

   public static void learnEnemySkills(Combatant unit) {
      // Only level-gated entries (statIndex 0) are granted here. There is no message and no sort,
      // unlike learnEarnedSkills.
      for(int entry = 0; entry < npcDefs[unit.id].skillUnlocks.length; ++entry) {
         if (skillDefs[npcDefs[unit.id].skillUnlocks[entry][0]].statIndex == 0 && npcDefs[unit.id].skillUnlocks[entry][1] <= unit.level) {
            if (unit.skills.size() == 0) {
               if (skillDefs[npcDefs[unit.id].skillUnlocks[entry][0]].id != 0) {
                  unit.skills.addElement(skillDefs[npcDefs[unit.id].skillUnlocks[entry][0]]);
               }
            } else if (findSkillId(unit.skills, skillDefs[npcDefs[unit.id].skillUnlocks[entry][0]].id) == -1 && skillDefs[npcDefs[unit.id].skillUnlocks[entry][0]].id != 0) {
               unit.skills.addElement(skillDefs[npcDefs[unit.id].skillUnlocks[entry][0]]);
            }
         }
      }

   }

   // Returns the id itself when an item with that id is in the list, otherwise -1.
   private static int findSkillId(Vector list, int id) {
      int size;
      if ((size = list.size()) > 0) {
         for(int index = 0; index < size; ++index) {
            if (((Skill)list.elementAt(index)).id == id) {
               return id;
            }
         }
      }

      return -1;
   }

   private static void initHeroBaseStats(int heroIndex) {
      // Only the base stats are set. An existing Combatant keeps its level, exp, hp and items. An
      // index outside 0 to 3 does nothing.
      switch(heroIndex) {
      case 0:
         if (heroes[0] == null) {
            heroes[0] = new Combatant();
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
            heroes[1] = new Combatant();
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
            heroes[2] = new Combatant();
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
            heroes[3] = new Combatant();
         }

         heroes[3].strength = 4;
         heroes[3].agility = 2;
         heroes[3].vitality = 2;
         heroes[3].intellect = 12;
         heroes[3].luck = 8;
         heroes[3].willpower = 6;
      }

   }

   public static boolean isHeroInParty(int typeId) {
      boolean found = false;

      // The whole party is scanned without stopping early. The result is true if any member has
      // the type.
      for(int index = 0; index < party.size(); ++index) {
         if (((Combatant)party.elementAt(index)).id == typeId) {
            found = true;
         }
      }

      return found;
   }

   private static void addHeroForActor(Actor unit) {
      // Slots 4 to 7 map to heroes 0 to 3, and any other slot does nothing. Level and exp are set
      // only when the Combatant is new, so a hero added again keeps its level. Stats and hp are then
      // reset to base and grown by the whole level. For example, hero 0 at level 2 gets strength
      // 12 + 2*2 = 16, and maxHp 280 + 2*60 = 400 when loadingSave is false.
      switch(unit.kind) {
      case 4:
         if (heroes[0] == null) {
            heroes[0] = new Combatant();
            heroes[0].exp = 0;
            heroes[0].level = 2;
         }

         heroes[0].id = 0;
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
         applyLevelGrowth(0, heroes[0].level, false);
         party.addElement(heroes[0]);
         break;
      case 5:
         if (heroes[1] == null) {
            heroes[1] = new Combatant();
            heroes[1].exp = 0;
            heroes[1].level = 15;
         }

         heroes[1].id = 1;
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
         applyLevelGrowth(1, heroes[1].level, false);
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
            heroes[2] = new Combatant();
            heroes[2].exp = 0;
            heroes[2].level = 2;
         }

         heroes[2].id = 2;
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
         applyLevelGrowth(2, heroes[2].level, false);
         if (party.size() <= 1) {
            party.addElement(heroes[2]);
         } else {
            party.insertElementAt(heroes[2], 1);
         }
         break;
      case 7:
         if (heroes[3] == null) {
            heroes[3] = new Combatant();
            heroes[3].exp = 0;
            heroes[3].level = 5;
         }

         heroes[3].id = 3;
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
         applyLevelGrowth(3, heroes[3].level, false);
         if (party.size() <= 1) {
            party.addElement(heroes[3]);
         } else {
            party.insertElementAt(heroes[3], 1);
         }
      }

   }

   public static void applyLevelGrowth(int heroIndex, int levels, boolean announce) {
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
         if (!loadingSave) {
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
         if (!loadingSave) {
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
         if (!loadingSave) {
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
         if (!loadingSave) {
            heroes[heroIndex].hp += levels * 45;
            heroes[heroIndex].maxHp += levels * 45;
            heroes[heroIndex].mp += levels * 15;
            heroes[heroIndex].maxMp += levels * 15;
         }
      }

      // hp, mp and nextExp change only when loadingSave is false, and both pools are then
      // refilled to their maximums. For example, level 15 falls in bracket 4, so nextExp = (2*15 +
      // 4) * (45 + 5*15) = 34 * 120 = 4080.
      if (!loadingSave) {
         heroes[heroIndex].hp = heroes[heroIndex].maxHp;
         heroes[heroIndex].mp = heroes[heroIndex].maxMp;
         heroes[heroIndex].nextExp = (2 * heroes[heroIndex].level + expBonus) * (45 + 5 * heroes[heroIndex].level);
      }

      heroes[heroIndex].attack = 4 * heroes[heroIndex].strength;
      heroes[heroIndex].magicPower = 4 * heroes[heroIndex].intellect;
      // This is integer division, so willpower 14 gives 0 and willpower 30 gives 2.
      heroes[heroIndex].magicResist = heroes[heroIndex].willpower / 15;
      learnEarnedSkills(heroIndex, announce);
   }

   private static void refreshUnitDerived(int heroIndex, boolean announce) {
      // This is the same derivation as the end of applyLevelGrowth, without any growth, so it can be
      // used after stats are changed directly.
      heroes[heroIndex].attack = 4 * heroes[heroIndex].strength;
      heroes[heroIndex].magicPower = 4 * heroes[heroIndex].intellect;
      heroes[heroIndex].magicResist = heroes[heroIndex].willpower / 15;
      learnEarnedSkills(heroIndex, announce);
   }

   private static void resetGameState() {
      battleStarted = false;
      fadeActive = false;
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
      if (raidMode == 0) {
         // Both branches build identical rows, so raidMode changes nothing here beyond being passed
         // to enterBattle.
         recordData = new int[raidEnemyIds.length][4];

         for(index = 0; index < recordData.length; ++index) {
            record = npcDefs[raidEnemyIds[index]];
            // This overwrites value on the shared DataRecord in npcDefs, so the count stays on that
            // record after the battle. raidEnemyLevels must be at least as long as raidEnemyIds.
            record.battleLevel = raidEnemyLevels[index];
            // Each row is laid out as kind, value, index, level.
            recordData[index][0] = record.npcId;
            recordData[index][1] = record.battleLevel;
            recordData[index][2] = record.spriteId;
            recordData[index][3] = record.rewardTier;
         }
      } else {
         recordData = new int[raidEnemyIds.length][4];

         for(index = 0; index < recordData.length; ++index) {
            record = npcDefs[raidEnemyIds[index]];
            record.battleLevel = raidEnemyLevels[index];
            recordData[index][0] = record.npcId;
            recordData[index][1] = record.battleLevel;
            recordData[index][2] = record.spriteId;
            recordData[index][3] = record.rewardTier;
         }
      }

      // The camera is zeroed before the battle room is created, so the battle starts at the
      // origin.
      viewX = 0;
      viewY = 0;
      battleScene = new BattleScene();
      battleScene.openRaid(this, raidBackground, recordData, raidMode);
   }

   private void dispatchInput() {
      // The overlay flags are checked in a fixed priority, and only the first one that is set
      // handles the key. inTransition blocks only the per-state dispatch below, not these overlays.
      if (paused) {
         if (isKeyPressed(64)) {
            paused = false;
            playSound(currentSoundId, currentSoundLoops);
         }
      } else if (confirmOverwrite) {
         if (isKeyPressed(32)) {
            deleteSave();
            enterState((byte)10, 7);
         } else if (isKeyPressed(64)) {
            confirmOverwrite = false;
         }
      } else if (noticeOpen) {
         updateNotice();
      } else if (confirmed) {
         handleConfirmInput();
      } else if (choiceVisible) {
         handleSavePromptInput();
      } else if (hintOpen) {
         checkHintDismiss();
      } else if (chestPromptOpen) {
         handleChestPromptInput();
      } else if (!inTransition) {
         switch(currentState) {
         case 1:
            break;
         case 2:
            if (isKeyPressed(32)) {
               // Both choices enter state 4. One sets volumeLevel 3 with soundOn true, and the
               // other sets volumeLevel 0 with soundOn false.
               enterState((byte)4, 7);
               soundOn = true;
               volumeLevel = 3;
            } else if (isKeyPressed(64)) {
               enterState((byte)4, 7);
               soundOn = false;
               volumeLevel = 0;
            }
            break;
         case 3:
            break;
         case 4:
            handleTitleInput();
            break;
         case 5:
         case 6:
            if (isKeyPressed(64)) {
               enterState(previousState, 2);
            }
            break;
         case 7:
            handleVolumeInput();
            break;
         case 9:
            if (isKeyPressed(32)) {
               quitRequested = true;
            } else if (isKeyPressed(64)) {
               enterState(previousState, 2);
            }
            break;
         case 10:
            handleMapInput();
            break;
         case 13:
         case 14:
            if (isKeyPressed(176)) {
               // Nulling every hero makes addHeroForActor create fresh Sprites, so the next run
               // starts from the starting levels and exp instead of keeping the old values.
               for(int index = 0; index < heroes.length; ++index) {
                  heroes[index] = null;
               }

               riding = false;
               rideSwapPending = false;
               cameraLocked = false;
               party.removeAllElements();
               enterState((byte)4, 6);
            }
            break;
         case 15:
            handleMenuInput();
            break;
         case 16:
            handleStatusInput();
            break;
         case 17:
            handleBagInput();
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
            handleSkillListInput();
            break;
         case 22:
            handleQuestListInput();
            break;
         case 23:
            handleQuestDetailInput();
            break;
         case 24:
            handleRankInput();
            break;
         case 25:
            handleSystemMenuInput();
            break;
         case 26:
            updateDialog();
            break;
         case 27:
            updateGoodsShop();
            break;
         case 28:
            // This uses the BattleScene that startBattle stores in battleScene.
            battleScene.handleInput();
            break;
         case 29:
            updateQuantity();
            break;
         case 31:
            updateEquipShop();
            break;
         case 32:
            // recipeCursor must be a valid index into recipes, and that element must be a ForgeData.
            handleForgeDialogInput((ForgeData)recipes.elementAt(recipeCursor));
            break;
         case 33:
            handleSmsShopInput();
            break;
         default:
            break;
         }
      }

   }

	/**
	 * Slide mode takes priority over pause, and pause over the state switch. Overlays are drawn
	 * after the state so they sit on top.
	 */
	private void drawScene(Graphics g) {
		g.setFont(font);
		if (inTransition) {
			paintSlide(g);
		} else {
			if (paused) {
				fillScreen(g, 0);
				drawFramedPanel(g, getImage(58), 0, 0, 240, 320, 7160099, 16711552);
				g.setColor(16777215);
				g.drawString("\u6682\u505c", (240 - g.getFont().stringWidth("\u6682\u505c")) >> 1, 160, Graphics.TOP | Graphics.LEFT);
				drawIconFour(g, 240, 320);
			} else {
				// The overwrite prompt and the choice overlay return early, so none of the
				// overlays below are drawn while either is up.
				if (confirmOverwrite) {
					fillScreen(g, 0);
					g.setColor(-1);
					g.drawString("\u65e7\u5b58\u6863\u5c06\u4f1a\u88ab\u8986\u76d6!", 120 - (font.stringWidth("\u65e7\u5b58\u6863\u5c06\u4f1a\u88ab\u8986\u76d6!") >> 1), 160, 0);
					g.drawString("\u662f", 0, 295, 0);
					g.drawString("\u5426", 240 - g.getFont().stringWidth("\u5426"), 295, 0);
					return;
				}
				if (choiceVisible) {
					drawSprites(g);
					drawOverwritePrompt(g);
					return;
				}
				if (!messageQueue.isEmpty() && selectedItem == -1 && !confirmed) {
					showConfirm(((Hotspot) messageQueue.elementAt(0)).text);
				}
				switch (currentState) {
				case 1:
					drawSplash(g);
					break;

				case 2:
					fillScreen(g, 0);
					drawSoundPrompt(g);
					drawIconOne(g, 0, 320);
					drawIconFour(g, 240, 320);
					break;

				case 3:
					drawTopBar(g);
					break;

				case 4:
					drawTitleMenu(g);
					break;

				case 5:
				case 6:
					fillScreen(g, 0);
					g.setColor(0);
					updateScroll();
					drawFramedPanel(g, getImage(58), 0, 0, 240, 320, 7160099, 16711552);
					drawFramedPanel(g, getImage(59), 5, 5, 230, 26, 16768926, -1);
					drawFramedPanel(g, getImage(59), 5, 35, 230, 280, 16768926, -1);
					if (currentState == 6) {
						// The frame height is 105 divided by the number of labels entries,
						// so that array must not be empty.
						drawFrame(g, 3, getImage(10), 83, 10, 0, 0, 74, 105 / labels.length);
					} else {
						if (currentState == 5) {
							drawFrame(g, 4, getImage(10), 83, 10, 0, 0, 74, 105 / labels.length);
						}
					}
					// Clipping below y 40 keeps the scrolling text out of the title band. The full
					// clip is restored before the icons are drawn.
					g.setClip(0, 40, 240, 320);
					paintScrollText(g);
					g.setClip(0, 0, 240, 320);
					drawIconFour(g, 240, 320);
					break;

				case 7:
					drawVolumeMenu(g);
					drawIconFour(g, 240, 320);
					break;

				case 9:
					drawExitConfirm(g);
					break;

				case 10:
					completeReadyTasks();
					updateSprites();
					drawSprites(g);
					if (fadeActive) {
						int a = 0;
						// Alpha sits in the top byte of the colour, so fadeAlpha must stay within
						// 0..255. A value of 130 gives 0x82000000, but 260 keeps only its low
						// eight bits and shows as 4. It moves by 10 per frame and is not clamped
						// here.
						fillAlphaRect(g, 0, 0, 240, 320, fadeAlpha << 24);
						if (fadeDirection == 0) {
							fadeAlpha += 10;
						} else if (fadeDirection == 1) {
							fadeAlpha -= 10;
						}
					}
					break;

				case 13:
					// Particles rise by their speed. One that leaves the top is replaced by a new
					// one placed below the screen, so the count stays the same.
					for (int a = 0; a < risingParticles.size(); a++) {
						Hotspot rain = (Hotspot) risingParticles.elementAt(a);
						rain.y -= rain.speed;
						if (rain.y < -10) {
							risingParticles.removeElementAt(a--);
							Hotspot rain2 = new Hotspot();
							rain2.x = randomInRange(0, 0, 235);
							rain2.y = randomInRange(0, 320, 350);
							rain2.speed = randomInRange(0, 4, 8);
							rain2.kind = randomInRange(0, 0, 3);
							risingParticles.addElement(rain2);
						}
					}
					fillScreen(g, 0);
					g.drawImage(getImage(46), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					for (int a = 0; a < risingParticles.size(); a++) {
						Hotspot rain = (Hotspot) risingParticles.elementAt(a);
						if (rain.kind == 0) {
							g.drawImage(getImage(25), rain.x, rain.y, 0);
						} else {
							if (rain.kind == 1) {
								g.drawImage(getImage(26), rain.x, rain.y, 0);
							} else {
								if (rain.kind == 2) {
									g.drawImage(getImage(27), rain.x, rain.y, 0);
								}
							}
						}
					}
					drawIconOne(g, 0, 320);
					break;

				case 15:
					drawSprites(g);
					drawMainMenu(g);
					break;

				case 16:
					drawSprites(g);
					drawMainMenu(g);
					drawUnitCard(g, 176, 208, (Combatant) party.elementAt(statusMemberIndex));
					break;

				case 17:
					drawSprites(g);
					drawMainMenu(g);
					drawBagPanel(g, 176, 208, tabIndex);
					break;

				case 18:
					drawSprites(g);
					drawMainMenu(g);
					drawEquipScreen(g, 176, 208, (Combatant) party.elementAt(equipMemberIndex));
					break;

				case 19:
					drawSprites(g);
					drawMainMenu(g);
					drawBagPanel(g, 176, 208, tabIndex);
					drawHeroList(g);
					break;

				case 20:
					drawSprites(g);
					drawMainMenu(g);
					drawStatCompare(g, 176, 208, (Combatant) party.elementAt(equipMemberIndex), (EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor));
					break;

				case 21:
					drawSprites(g);
					drawMainMenu(g);
					drawSkillPanel(g, 176, 208, party);
					break;

				case 22:
					drawSprites(g);
					drawMainMenu(g);
					drawQuestList(g, 176, 208);
					break;

				case 23:
					drawSprites(g);
					drawMainMenu(g);
					drawQuestDetail(g, 208);
					break;

				case 24:
					drawSprites(g);
					drawMainMenu(g);
					drawRankPage(g, 176, 208, party);
					if (confirmUpgrade) {
						drawFramedPanel(g, getImage(58), 0, dialogY, 240, dialogHeight, 7160099, 16711552);
						// The prompt shows the next stage, one above the current stage limit.
						drawBlackText(g, "\u662f\u5426\u63d0\u5347\u6b64\u661f\u5bbf\u5230" + (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot] + 1) + "\u6bb5\uff1f", 240 - font.stringWidth("\u662f\u5426\u63d0\u5347\u6b64\u661f\u5bbf\u5230" + (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot] + 1) + "\u6bb5\uff1f") >> 1, dialogTextY);
						drawIconOne(g, 0, 320);
						drawIconFour(g, 240, 320);
					}
					break;

				case 25:
					drawSprites(g);
					drawMainMenu(g);
					drawSystemMenu(g, 176, 208);
					break;

				case 26:
					paintDialog(g);
					break;

				case 27:
					drawSprites(g);
					drawMainMenu(g);
					paintGoodsShop(g, 176, 208);
					break;

				case 28:
					if (battleScene != null) {
						battleScene.paint(g);
					}
					break;

				case 31:
					drawSprites(g);
					drawMainMenu(g);
					paintEquipShop(g, 176, 208);
					break;

				case 32:
					drawSprites(g);
					drawMainMenu(g);
					if (recipes.isEmpty()) {
						drawRecipeDialog(g, 176, 208, null);
					} else {
						drawRecipeDialog(g, 176, 208, (ForgeData) recipes.elementAt(recipeCursor));
					}
					break;

				case 33:
					paintSmsShop(g);
					break;

				default:
					break;
				}
				// overlaysHidden covers only this group. The list, confirm box and battle menu below
				// are drawn regardless.
				if (!overlaysHidden) {
					if (maskFadeActive) {
						updateFade();
						drawFadeMask(g);
					}
					if (infoOpen) {
						advanceTextPage();
						drawTextBox(g, false);
					}
					if (panelOpen) {
						updatePanel();
						paintPanel(g);
					}
					if (hintOpen) {
						drawHint(g);
					}
					if (blinkActive) {
						drawBlink(g);
					}
					if (chestPromptOpen) {
						paintChestPrompt(g);
					}
				}
				if (noticeOpen) {
					drawNotice(g);
				}
				if (confirmed) {
					drawConfirmText(g);
				}
				if (battleMenuOpen) {
					drawConfirmPanel(g);
				}
				if (fullScreenAnimActive) {
					fillScreen(g, 0);
					fullScreenAnimSprite.draw(g, fullScreenAnimSprite.x, fullScreenAnimSprite.y, false, false, false);
					fullScreenAnimSprite.update();
					fullScreenAnimFrames++;
					// The effect holds until its animation finishes and more than fullScreenAnimMinFrames frames
					// have passed.
					if (fullScreenAnimSprite.finished && fullScreenAnimFrames > fullScreenAnimMinFrames) {
						fullScreenAnimActive = false;
					}
				}
			}
		}
	}

	public final void paint(Graphics g) {
		if (screenShakeActive) {
			drawShake(g);
		}
		applyShake(g);
		drawScene(g);
	}

	private void drawVolumeMenu(Graphics g) {
		drawFramedPanel(g, getImage(58), 0, 0, 240, 320, 7160099, 16711552);
		drawFramedPanel(g, getImage(59), 5, 5, 230, 26, 16768926, -1);
		drawFramedPanel(g, getImage(59), 5, 35, 230, 280, 16768926, -1);
		drawFrame(g, 1, getImage(61), 88, 10, 0, 0, 63, 15);
		if (volumeCursor == 0) {
			g.setColor(16513520);
			g.fillRect(45, 75, 140, 70);
		}
		if (volumeLevel == 0) {
			g.drawImage(getImage(62), 50, 120, 0);
		} else {
			g.drawImage(getImage(63), 50, 120, 0);
		}
		// The five columns hold 1 to 5 blocks, each block 12 px above the last. Level N lights the
		// first N columns, so level 3 lights 1+2+3 = 6 blocks.
		g.setColor(192, 192, 192);
		g.fillRect(70, 132, 16, 7);
		for (int i = 0; i < 2; i++) {
			g.fillRect(92, 132 - i * 12, 16, 7);
		}
		for (int i = 0; i < 3; i++) {
			g.fillRect(114, 132 - i * 12, 16, 7);
		}
		for (int i = 0; i < 4; i++) {
			g.fillRect(139, 132 - i * 12, 16, 7);
		}
		for (int i = 0; i < 5; i++) {
			g.fillRect(164, 132 - i * 12, 16, 7);
		}
		switch (volumeLevel) {
		case 0:
			break;

		case 1:
			g.drawImage(getImage(82), 70, 132, 0);
			break;

		case 2:
			g.drawImage(getImage(82), 70, 132, 0);
			for (int i = 0; i < 2; i++) {
				g.drawImage(getImage(82), 92, 132 - i * 12, 0);
			}
			break;

		case 3:
			g.drawImage(getImage(82), 70, 132, 0);
			for (int i = 0; i < 2; i++) {
				g.drawImage(getImage(82), 92, 132 - i * 12, 0);
			}

			for (int i = 0; i < 3; i++) {
				g.drawImage(getImage(82), 114, 132 - i * 12, 0);
			}

			break;

		case 4:
			g.drawImage(getImage(82), 70, 132, 0);

			for (int i = 0; i < 2; i++) {
				g.drawImage(getImage(82), 92, 132 - i * 12, 0);
			}

			for (int i = 0; i < 3; i++) {
				g.drawImage(getImage(82), 114, 132 - i * 12, 0);
			}

			for (int i = 0; i < 4; i++) {
				g.drawImage(getImage(82), 139, 132 - i * 12, 0);
			}

			break;

		case 5:
			g.drawImage(getImage(82), 70, 132, 0);

			for (int i = 0; i < 2; i++) {
				g.drawImage(getImage(82), 92, 132 - i * 12, 0);
			}

			for (int i = 0; i < 3; i++) {
				g.drawImage(getImage(82), 114, 132 - i * 12, 0);
			}

			for (int i = 0; i < 4; i++) {
				g.drawImage(getImage(82), 139, 132 - i * 12, 0);
			}

			for (int i = 0; i < 5; i++) {
				g.drawImage(getImage(82), 164, 132 - i * 12, 0);
			}

			break;

		default:
			break;
		}
	}

	private void handleVolumeInput() {
		if (isKeyPressed(513)) {
			if (volumeCursor == 0) {
				if (volumeLevel > 0) {
					--volumeLevel;
				}
				// Level 0 marks audio off. Any higher level turns it on and starts music if no
				// player exists yet.
				if (volumeLevel == 0) {
					soundOn = false;
				} else {
					soundOn = true;
					if (audioPlayers == null) {
						playSound(currentSoundId, currentSoundLoops);
					}
				}
				if (audioPlayers != null && audioPlayers[currentSoundId] != null) {
					VolumeControl volumeControl = (VolumeControl) audioPlayers[currentSoundId].getControl("VolumeControl");
					// Levels 0..5 map onto VolumeControl's 0..100 scale in steps of 20, so level 3
					// gives 60.
					volumeControl.setLevel(volumeLevel * 20);
					return;
				}
			}
		} else if (isKeyPressed(1026)) {
			if (volumeCursor == 0) {
				if (volumeLevel < 5) {
					++volumeLevel;
				}
				if (volumeLevel == 0) {
					soundOn = false;
				} else {
					soundOn = true;
					if (audioPlayers == null) {
						playSound(currentSoundId, currentSoundLoops);
					}
				}
				if (audioPlayers != null && audioPlayers[currentSoundId] != null) {
					VolumeControl volumeControl = (VolumeControl) audioPlayers[currentSoundId].getControl("VolumeControl");
					volumeControl.setLevel(volumeLevel * 20);
					return;
				}
			}
		} else if (isKeyPressed(64)) {
			// Returns to the state saved in previousState.
			enterState(previousState, 2);
		}
	}

	public final void setShake(int pattern, int cycles, boolean restart) {
		// Counts below -1 are ignored. cycles is stored as a byte, so values above 127 wrap.
		if (cycles < -1) {
			return;
		}
		// Calling again with the same pattern keeps the running countdown unless restart forces a
		// restart. A new pattern always restarts at the first offset.
		if (shakePattern != pattern || restart || shakeCycles == 0) {
			shakePattern = (byte) pattern;
			shakeCycles = (byte) cycles;
			shakeStep = 0;
		}
	}

	private void applyShake(Graphics g) {
		if (shakeCycles != 0) {
			int dx = 0;
			int dy = 0;
			byte[] offsets = new byte[] { -4, 4, -2, 2, -1, 1 };
			// Pattern 1 moves only x, pattern 2 moves only y, and pattern 3 moves both axes
			// together. Patterns 4 and 5 only change the cycle length and leave the offset at
			// zero.
			switch (shakePattern) {
			case 1:
				dx = offsets[shakeStep];
				break;

			case 2:
				offsets = new byte[] { -4, 4, -2, 2, -1, 1 };
				dy = offsets[shakeStep];
				break;

			case 3:
				offsets = new byte[] { 1, -1, -1, 0, 0, 0 };
				dx = offsets[shakeStep];
				dy = offsets[shakeStep];
				break;

			case 4:
				offsets = new byte[] { 1, -1 };
				break;

			case 5:
				offsets = new byte[] { 1, 0 };
				break;

			default:
				break;
			}
			g.translate(dx, dy);
			// shakeStep steps through the active offset table and wraps after its last entry, and each
			// wrap uses up one shake cycle. A cycle lasts six frames with the six-entry tables and
			// two frames with the two-entry tables.
			if (shakeStep++ > offsets.length - 2) {
				shakeStep = 0;
				// A count of -1 is never decremented, so the shake runs until setShake is called
				// with a new count.
				if (shakeCycles != -1) {
					--shakeCycles;
				}
			}
		}
	}

	private static void drawExitConfirm(Graphics g) {
		fillScreen(g, 0);
		drawFramedPanel(g, getImage(58), 0, 0, 240, 320, 7160099, 16711552);
		g.setColor(16777215);
		g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 240 - g.getFont().stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f") >> 1, 160, Graphics.TOP | Graphics.LEFT);
		drawIconOne(g, 0, 320);
		drawIconFour(g, 240, 320);
	}

	/**
	 * Pixels that contain every bit of mask are cut down to exactly mask, and all others are
	 * unchanged. With mask 0xFFFF0000, 0xFFFF1234 becomes 0xFFFF0000 while 0x80FF1234 is kept.
	 * Each call replaces the shared backBuffer.
	 */
	public static Image maskImage(Image img, int mask) {
		int width = img.getWidth();
		int height = img.getHeight();
		int[] rawData = new int[width * height];
		img.getRGB(rawData, 0, width, 0, 0, width, height);
		try {
			for (int i = 0; i < rawData.length; ++i) {
				if ((rawData[i] & mask) == mask) {
					rawData[i] &= mask;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		backBuffer = Image.createRGBImage(rawData, width, height, true);
		return backBuffer;
	}

	private void drawSprites(Graphics g) {
		fillScreen(g, 0xffffff);
		// Flagged sprites are removed before sorting, so the sort and draw loops see only live
		// ones.
		for (int i = 0; i < activeCount2; ++i) {
			Actor element;
			if ((element = allyList[i]).hasFlag(64)) {
				removeSprite(element.index);
			}
		}
		sortSprites(activeSprites, activeCount);
		updateCamera(false);
		paintMap();
		if (currentState == 10) {
			if (!cameraLocked) {
				g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 0);
			} else {
				++cursorX;
				// While the camera is locked, the menu shows for part of each cameraTarget-frame
				// cycle. With cameraTarget 10 and cursorY 4 it shows on remainders 4..9, six
				// frames out of ten. cameraTarget must not be zero.
				if (cursorX % cameraTarget >= cursorY) {
					// The subtraction binds before the shift, so this centres the menu at (240 -
					// width) / 2.
					mapWave.draw(g, background, 240 - mapWave.width >> 1, 0);
					mapWave.update();
				} else {
					g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 0);
				}
			}
		} else {
			g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 0);
		}
		if (!riding) {
			for (int i = 0; i < activeCount; ++i) {
				if (activeSprites[i].kind != 103) {
					activeSprites[i].render(g);
				}
			}
		} else {
			for (int i = 0; i < activeCount; ++i) {
				if (activeSprites[i].kind != 116 && activeSprites[i].kind != 103) {
					activeSprites[i].render(g);
				}
			}
		}
		// Type 103, and in battle mode type 116 too, is held back from the first pass and drawn
		// after the overlay so it stays on top.
		drawOverlay(g);
		if (riding) {
			for (int i = 0; i < activeCount; ++i) {
				if (activeSprites[i].kind == 116) {
					activeSprites[i].render(g);
				}
			}
		}
		for (int i = 0; i < activeCount; ++i) {
			if (activeSprites[i].kind == 103) {
				activeSprites[i].render(g);
			}
		}
		if (rippleActive) {
			// The ripple grows 25 px a frame. Starting from zero it reaches 320 on the thirteenth
			// frame, after which only the cursor sprite is shown.
			if (rippleHeight < 320) {
				rippleWidth += 25;
				rippleHeight += 25;
				g.setColor(13107405);
				g.drawArc(120 - rippleWidth / 2, 160 - rippleHeight / 2, rippleWidth, rippleHeight, 0, 360);
				g.setColor(218099455);
				g.drawArc(120 - (rippleWidth + 2) / 2, 160 - (rippleHeight + 2) / 2, rippleWidth + 2, rippleHeight + 2, 0, 360);
				rippleSprite.draw(g, 120, 160, false, false, false);
				rippleSprite.update();
			} else {
				cursorSprite.draw(g, cursorSprite.x + 15, cursorSprite.y - 55, false, false, false);
				cursorSprite.update();
			}
		}
		g.setColor(0);
		// The black bars are drawn last so they cover everything, including the overlay.
		g.fillRect(0, 0, 240, barHeight);
		g.fillRect(0, 320 - barHeight, 240, barHeight);
	}

	private static void updateSprites() {
		// Sprites at freeStart are swapped into the slots just past the active range, which then
		// grows by deathCount. With activeCount2 5 and deathCount 2, slots 5 and 6 are filled and
		// activeCount2 becomes 7.
		if (deathCount > 0) {
			for (int i = 0; i < deathCount; ++i) {
				int index = i + activeCount2;
				swapSprites(allyList, index, freeStart);
				allyList[index].index = index;
				allyList[freeStart].reset();
				addVisibleSprite(index);
				++freeStart;
			}
			activeCount2 += deathCount;
			deathCount = 0;
		}
		int i;
		// Type 2 sprites in mode 2 are ticked here and again in the loop below, so they advance
		// twice per frame.
		for (i = 0; i < activeCount2; ++i) {
			if (allyList[i].kind == 2 && allyList[i].getAction() == 2 && allyList[i] != null) {
				// An exception from a single tick is dropped, so one failing sprite does not halt
				// the rest of the frame.
				try {
					if (allyList[i].index != -1) {
						allyList[i].tick();
					}
				}  catch (Exception ex) {
				}
			}
		}
		for (i = 0; i < activeCount2; ++i) {
			// On entering battle, units of types 4..7 are hidden when isHeroInParty reports their
			// slot, and the type 116 sprite takes slot 0 and the camera. Clearing rideSwapPending makes
			// this run once rather than once per outer iteration.
			if (riding && rideSwapPending) {
				for (int j = 0; j < activeCount2; ++j) {
					if (allyList[j].kind == 4 || allyList[j].kind == 5 || allyList[j].kind == 6 || allyList[j].kind == 7) {
						if (isHeroInParty(0) && allyList[j].kind == 4) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
						if (isHeroInParty(1) && allyList[j].kind == 5) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
						if (isHeroInParty(2) && allyList[j].kind == 6) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
						if (isHeroInParty(3) && allyList[j].kind == 7) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
					}
					if (allyList[j].kind == 116) {
						allyList[j].follow(Actor.team[0]);
						allyList[j].setFlag(8, false);
						allyList[j].setFlag(16, false);
						allyList[j].setAction(Actor.team[0].getAction(), true);
						setCameraFocus(allyList[j], true);
						Actor.team[0] = allyList[j];
					}
				}
				rideSwapPending = false;
			}
			// Leaving battle reverses the swap: the units reattach to the type 116 sprite, which
			// is then hidden, and the type 4 unit becomes slot 0. findSpriteByType(116) must find
			// a sprite here, since its mode is read directly.
			if (rideSwapPending && !riding) {
				for (int j = 0; j < activeCount2; ++j) {
					if (allyList[j].kind == 4 || allyList[j].kind == 5 || allyList[j].kind == 6 || allyList[j].kind == 7) {
						if (isHeroInParty(0) && allyList[j].kind == 4) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].follow(findSpriteByType(116));
							allyList[j].setAction(findSpriteByType(116).getAction(), true);
						}
						if (isHeroInParty(1) && allyList[j].kind == 5) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].follow(findSpriteByType(116));
							allyList[j].setAction(findSpriteByType(116).getAction(), true);
						}
						if (isHeroInParty(2) && allyList[j].kind == 6) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].follow(findSpriteByType(116));
							allyList[j].setAction(findSpriteByType(116).getAction(), true);
						}
						if (isHeroInParty(3) && allyList[j].kind == 7) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].follow(findSpriteByType(116));
							allyList[j].setAction(findSpriteByType(116).getAction(), true);
						}
						if (allyList[j].kind == 4) {
							Actor.team[0] = allyList[j];
						}
					}
					if (allyList[j].kind == 116) {
						allyList[j].setFlag(8, true);
						allyList[j].setFlag(16, true);
					}
				}
				setCameraFocus(Actor.team[0], true);
				rideSwapPending = false;
			}
			// Type 123 sprites show mode 1 while the ripple info is up and mode 0 otherwise.
			if (rippleActive) {
				if (allyList[i].kind == 123 && allyList[i].getAction() != 1) {
					allyList[i].setAction(1, true);
				}
			} else if (allyList[i].kind == 123 && allyList[i].getAction() != 0) {
				allyList[i].setAction(0, true);
			}
			if (allyList[i] != null) {
				try {
					if (allyList[i].index != -1) {
						allyList[i].tick();
					}
				}  catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Returns the last sprite of that type in the whole allyList, active or not, or null when none
	 * matches. Every entry must be non-null.
	 */
	public static Actor findSpriteByType(int type) {
		Actor sprite = null;
		for (int i = 0; i < allyList.length; ++i) {
			if (allyList[i].kind == type) {
				sprite = allyList[i];
			}
		}
		return sprite;
	}

	private void handleMapInput() {
		if (!allowSkip && !scriptRunning) {
			if (isKeyPressed(64)) {
				// The action runs only when flags[5] is 1; otherwise just a message is shown.
				if (flags[5] == 1) {
					openSmsShop();
				} else {
					addMessage("\u6b64\u529f\u80fd\u8fd8\u672a\u5f00\u542f");
				}
				clearInput();
				return;
			}
			if (!scriptRunning) {
				if (isKeyPressed(32)) {
					enterState((byte) 15, 4);
					menuIndex = 0;
					return;
				}
				if (isKeyPressed(1048576)) {
					menuIndex = 3;
					// The list is rebuilt on every open, so it holds only cells that are currently
					// accepted or completed.
					questLog.removeAllElements();
					for (int i = 0; i < questTable.length; ++i) {
						if (questTable[i].accepted || questTable[i].completed) {
							questLog.addElement(questTable[i]);
						}
					}
					enterState((byte) 22, 4);
				}
			}
			return;
		}
	}

	/**
	 * While choiceVisible is set, drawScene draws only the sprites and the overwrite prompt.
	 */
	private static void showSavePrompt() {
		choiceVisible = true;
	}

	private static void hideSavePrompt() {
		choiceVisible = false;
	}

    private static void drawOverwritePrompt(Graphics graphics) {
        drawFramedPanel(graphics, getImage(58), 0, dialogY, 240, dialogHeight, 7160099, 16711552);
        // The x position is half of the width the text leaves free. For example, a 200 px string
        // starts at x = 20.
        drawBlackText(graphics, "覆盖原有的记录.是否保存?", (240 - font.stringWidth("覆盖原有的记录.是否保存?")) >> 1, dialogTextY);
        drawIconOne(graphics, 0, 320);
        drawIconFour(graphics, 240, 320);
    }

    /**
     * Only the first matching key acts. The game is saved before the overlay closes, and the
     * confirmation message is shown last.
     */
    private static void handleSavePromptInput() {
        if (isKeyPressed(176)) {
            saveGame();
            hideSavePrompt();
            showNotice("保存成功");
        } else if (isKeyPressed(64)) {
            hideSavePrompt();
        }
    }

    /**
     * Indices 0 to 5 open their own screen, each after preparing that screen's state. Any other
     * index does nothing.
     */
    private void selectMenuItem(int index) {
        switch (index) {
            case 0:
                this.statusMemberIndex = 0;
                enterState((byte) 16, 4);
                return;
            case 1:
                equipMemberIndex = 0;
                // The array matches Actor.team in length. Empty slots stay null, and the rest
                // loop animation 4.
                actors = new Actor[Actor.team.length];
                for (int i = 0; i < Actor.team.length; i++) {
                    if (Actor.team[i] != null) {
                        actors[i] = createSprite(Actor.team[i].spriteIndex, 0, false);
                        actors[i].setAction(4, true);
                    }
                }
                enterState((byte) 18, 4);
                return;
            case 2:
                this.tabIndex = 0;
                recipes.removeAllElements();
                // A forge entry is added once for every bag item whose id matches its
                // itemId. Duplicate items therefore give duplicate entries.
                for (int i2 = 0; i2 < forgeTable.length; i2++) {
                    ForgeData forge = forgeTable[i2];
                    for (int i3 = 0; i3 < itemList.size(); i3++) {
                        if (((EquipData) itemList.elementAt(i3)).defIndex == forge.baseEquipIndex) {
                            recipes.addElement(forge);
                        }
                    }
                }
                setActiveList(bag.filterByCategory(new int[]{0}), 3, 25);
                enterState((byte) 17, 4);
                return;
            case 3:
                questLog.removeAllElements();
                for (int i4 = 0; i4 < questTable.length; i4++) {
                    // A quest is listed if it is accepted or completed.
                    if (questTable[i4].accepted || questTable[i4].completed) {
                        questLog.addElement(questTable[i4]);
                    }
                }
                enterState((byte) 22, 4);
                return;
            case 4:
                this.rankHeroIndex = 0;
                this.rankSlot = 0;
                this.confirmUpgrade = false;
                // sprites must already be allocated. Slot i gets sprite id 132 + i.
                for (int i5 = 0; i5 < sprites.length; i5++) {
                    sprites[i5] = createSprite(132 + i5, 0, false);
                }
                enterState((byte) 24, 4);
                return;
            case 5:
                systemMenuIndex = 0;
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
        drawIconThree(graphics, 0, 320);
        drawIconFour(graphics, 240, 320);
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
                scrollTextOffset = 0;
                dialogIndex = 0;
                currentScrollText = str;
                dialogTexts = wrapText(currentScrollText, font, windowWidth - 10, '^');
            }
        } else {
            scrollTextOffset = 0;
            dialogIndex = 0;
            currentScrollText = str;
            dialogTexts = wrapText(currentScrollText, font, windowWidth - 10, '^');
        }
        graphics.setColor(0);
        // The clip is one text line high and always 176 px wide, whatever windowWidth is. Lines
        // outside it are drawn but not visible.
        graphics.setClip(i, i2, 176, font.getHeight());
        if (dialogTexts.length > 1) {
            dialogIndex++;
            // The offset grows 2 px only on the last (fontHeight / 2) ticks of every
            // textTickDivisor ticks. That moves one line height per cycle and then holds. Example:
            // divisor 60 and height 16 give a threshold of 51, so ticks 52 to 59 step 8 times,
            // which is 16 px. textTickDivisor must not be zero, because the modulo would throw.
            if (dialogIndex % textTickDivisor > textTickDivisor - ((font.getHeight() / 2) + 1)) {
                scrollTextOffset += 2;
            }
            // Once the offset has scrolled past the whole text, the offset and the tick counter
            // restart together, so the first line shows again.
            if (scrollTextOffset >= dialogTexts.length * font.getHeight()) {
                scrollTextOffset = 0;
                dialogIndex = 0;
            }
            for (int i3 = 0; i3 < dialogTexts.length; i3++) {
                graphics.drawString(dialogTexts[i3], i, (i3 * font.getHeight()) + i2 - scrollTextOffset, 0);
            }
        } else {
            // A text that fits on one line is drawn still, and the tick counter is left alone.
            for (int i4 = 0; i4 < dialogTexts.length; i4++) {
                graphics.drawString(dialogTexts[i4], i, (i4 * font.getHeight()) + i2, 0);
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
        drawFrame(graphics, combatant.id, getImage(67), panelX + 70 + 15, headerY, 0, Graphics.TOP | Graphics.LEFT, 33, 13);
        graphics.drawImage(getImage(65), (panelX + 70 + 25) + 33, headerY + 3, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, getImage(72), String.valueOf(combatant.level), "0123456789/[", panelX + 70 + 27 + 33 + 13, headerY + 2, 6, 9, 0, 1, String.valueOf(combatant.level).length());
        int statY = headerY + 19;
        drawFrame(graphics, 0, getImage(93), panelX + 70 + 15, statY, 0, Graphics.TOP | Graphics.LEFT, 28, 14);
        statY += 30;
        drawFrame(graphics, 1, getImage(93), panelX + 70 + 15, statY, 0, Graphics.TOP | Graphics.LEFT, 28, 14);
        statY += 38;
        drawFrame(graphics, 2, getImage(93), panelX + 15 + 2, statY, 0, Graphics.TOP | Graphics.LEFT, 28, 14);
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
        // The experience bar uses the same scaling over 80 px. nextExp must not be zero.
        graphics.fillRect(panelX + 25 + 7 + 28, (panelY + 95) + 3, (combatant.exp * 80) / combatant.nextExp, 8);
        drawDigits(graphics, getImage(72), combatant.hp + "/" + combatant.maxHp, "0123456789/[", panelX + 65 + 6 + 28, panelY + 40 + 3, 6, 9, 0, 1, (combatant.hp + "/" + combatant.maxHp).length());
        drawDigits(graphics, getImage(72), combatant.mp + "/" + combatant.maxMp, "0123456789/[", panelX + 65 + 6 + 28, panelY + 70 + 3, 6, 9, 0, 1, (combatant.mp + "/" + combatant.maxMp).length());
        drawDigits(graphics, getImage(72), combatant.exp + "/" + combatant.nextExp, "0123456789/[", panelX + 25 + 6 + 28, panelY + 90 + 3, 6, 9, 0, 1, (combatant.exp + "/" + combatant.nextExp).length());
        graphics.setColor(10380860);
        graphics.fillRect(panelX + 12 + 2, panelY + 73 + 36, 150, 75);
        drawFrame(graphics, 0, getImage(87), panelX + 20 + 2, panelY + 68 + 44, 0, Graphics.TOP | Graphics.LEFT, 14, 14);
        drawFrame(graphics, 3, getImage(87), panelX + 20 + 2, panelY + 68 + 64, 0, Graphics.TOP | Graphics.LEFT, 14, 14);
        drawFrame(graphics, 2, getImage(87), panelX + 20 + 2, panelY + 68 + 84, 0, Graphics.TOP | Graphics.LEFT, 14, 14);
        drawFrame(graphics, 1, getImage(87), panelX + 100 + 2, panelY + 68 + 44, 0, Graphics.TOP | Graphics.LEFT, 14, 14);
        drawFrame(graphics, 4, getImage(87), panelX + 100 + 2, panelY + 68 + 64, 0, Graphics.TOP | Graphics.LEFT, 14, 14);
        drawFrame(graphics, 5, getImage(87), panelX + 100 + 2, panelY + 68 + 84, 0, Graphics.TOP | Graphics.LEFT, 14, 14);
        drawDigits(graphics, getImage(72), String.valueOf(combatant.strength), "0123456789/[", panelX + 35 + 14, panelY + 78 + 36, 6, 9, 0, 1, String.valueOf(combatant.strength).length());
        drawDigits(graphics, getImage(72), String.valueOf(combatant.intellect), "0123456789/[", panelX + 35 + 14, panelY + 78 + 56, 6, 9, 0, 1, String.valueOf(combatant.intellect).length());
        drawDigits(graphics, getImage(72), String.valueOf(combatant.vitality), "0123456789/[", panelX + 35 + 14, panelY + 78 + 76, 6, 9, 0, 1, String.valueOf(combatant.vitality).length());
        drawDigits(graphics, getImage(72), String.valueOf(combatant.agility), "0123456789/[", panelX + 115 + 14, panelY + 78 + 36, 6, 9, 0, 1, String.valueOf(combatant.agility).length());
        drawDigits(graphics, getImage(72), String.valueOf(combatant.luck), "0123456789/[", panelX + 115 + 14, panelY + 78 + 56, 6, 9, 0, 1, String.valueOf(combatant.luck).length());
        drawDigits(graphics, getImage(72), String.valueOf(combatant.willpower), "0123456789/[", panelX + 115 + 14, panelY + 78 + 76, 6, 9, 0, 1, String.valueOf(combatant.willpower).length());
        graphics.drawImage(getImage(64), (panelX + width) - 55 - 25, (panelY + height) - 13 - 5, 0);
        drawDigits(graphics, getImage(72), String.valueOf(gold), "0123456789/[", (panelX + width) - 50, (panelY + height) - 13 - 3, 6, 9, 0, 1, String.valueOf(gold).length());
        graphics.drawImage(getImage(100), panelX + 50, panelY + 78 + 90, 0);
        graphics.drawImage(getImage(102), panelX + 75, panelY + 78 + 90, 0);
        // The portrait image and its frame size are both chosen by the combatant's roleId.
        drawImageRegion(graphics, getImage(spriteIds[combatant.id]), panelX + 8, panelY + 1, portraitOffsets[combatant.id][0], portraitOffsets[combatant.id][1], this.portraitWidth, this.portraitHeight, 2, 0);
        // Arrows hint at switching members, so they appear only when there is more than one.
        if (party.size() > 1) {
            this.arrowTick++;
            // (arrowTick % 4) / 3 is 1 only on every fourth paint. That nudges the two arrows one
            // pixel outward, away from each other, as a small pulse.
            drawFrame(graphics, 0, getImage(70), (panelX + 5) - ((this.arrowTick % 4) / 3), panelY + 45, 0, 0, 10, 9);
            drawFrame(graphics, 0, getImage(70), (panelX + 73) + ((this.arrowTick % 4) / 3), panelY + 45, 2, 0, 10, 9);
        }
    }

    private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform, int anchor) {
        drawSprite(graphics, image, srcX, srcY, width, height, transform, x, y, anchor, false, x, y);
    }

    private void handleStatusInput() {
        if (isKeyPressed(64)) {
            enterState((byte) 15, 2);
            return;
        }
        if (isKeyPressed(773)) {
            this.statusMemberIndex--;
            if (this.statusMemberIndex < 0) {
                // Moving back from the first member wraps to the last one.
                this.statusMemberIndex = party.size() - 1;
                return;
            }
            return;
        }
        if (isKeyPressed(3082)) {
            // The next key wraps through the modulo, and the previous key wraps to the last
            // member. Both need a non-empty party, since a zero size makes the modulo throw.
            this.statusMemberIndex = (byte) ((this.statusMemberIndex + 1) % party.size());
        } else if (isKeyPressed(176)) {
            // The detail cursor is reset so the detail screen always opens at its first cell.
            this.skillMemberIndex = 0;
            this.skillListCursor = 0;
            enterState((byte) 21, 4);
        }
    }

    /**
     * Tabs 0 to 2 wrap in both directions. Only tabs 0 and 1 rebuild cursorPanel. Tab 2 shows the
     * forge entries gathered when the menu opened.
     */
    private void handleBagInput() {
        if (isKeyPressed(64)) {
            enterState((byte) 15, 2);
            clearInput();
        } else if (isKeyPressed(513)) {
            this.tabIndex--;
            if (this.tabIndex < 0) {
                this.tabIndex = 2;
            }
            if (this.tabIndex == 1) {
                setActiveList(bag.filterByCategory(new int[]{2, 1}), 3, 25);
            } else if (this.tabIndex == 0) {
                setActiveList(bag.filterByCategory(new int[]{0}), 3, 25);
            }
        } else if (isKeyPressed(1026)) {
            this.tabIndex = (byte) ((this.tabIndex + 1) % 3);
            if (this.tabIndex == 1) {
                setActiveList(bag.filterByCategory(new int[]{2, 1}), 3, 25);
            } else if (this.tabIndex == 0) {
                setActiveList(bag.filterByCategory(new int[]{0}), 3, 25);
            }
        }
        // This is not an else branch. After a tab change, the new tab's input handling runs in the
        // same call.
        if (this.tabIndex == 0) {
            cursorPanel.handleKeys();
            if (isKeyPressed(176)) {
                this.itemTargetIndex = 0;
                // A confirm on an empty list stays on this screen. Input is cleared either way, so
                // the key is not read again by the next state.
                if (!cursorPanel.isEmpty()) {
                    enterState((byte) 19, 2);
                }
                clearInput();
                return;
            }
            return;
        }
        if (this.tabIndex == 1) {
            cursorPanel.handleKeys();
            return;
        }
        if (this.tabIndex == 2) {
            if (isKeyPressed(176)) {
                if (!recipes.isEmpty()) {
                    this.forgeEffect = createSprite(118, 0, false);
                    enterState((byte) 32, 4);
                    return;
                }
                return;
            }
            if (isKeyPressed(260)) {
                this.recipeCursor--;
                if (this.recipeCursor < 0) {
                    this.recipeCursor = recipes.size() - 1;
                }
            } else if (isKeyPressed(2056)) {
                // The guard keeps the modulo away from a zero size when there are no forge
                // entries.
                if (!recipes.isEmpty()) {
                    // The byte cast assumes fewer than 128 forge entries. A larger index would
                    // turn negative.
                    this.recipeCursor = (byte) ((this.recipeCursor + 1) % recipes.size());
                }
            }
        }
    }

    /**
     * The selected tab's frame moves 42 px per tab. For example, i3 = 1 places it at i4 + 67. i
     * and i2 only center the tab row and arrows.
     */
    private void drawBagPanel(Graphics graphics, int i, int i2, int i3) {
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
            if (!cursorPanel.isEmpty()) {
                drawList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, 1);
            } else {
                drawList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, -1);
            }
        }
        if (this.tabIndex == 1) {
            drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
            drawFrame(graphics, 0, getImage(76), 50, 76, 0, 0, 39, 11);
            drawFrame(graphics, 1, getImage(76), 147, 76, 0, 0, 39, 11);
            if (!cursorPanel.isEmpty()) {
                drawList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, 1);
            } else {
                drawList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, -1);
            }
        }
        if (this.tabIndex == 2) {
            drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
            drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
            drawFrame(graphics, 0, getImage(76), 50, 76, 0, 0, 39, 11);
            drawFrame(graphics, 1, getImage(76), 147, 76, 0, 0, 39, 11);
            if (!recipes.isEmpty()) {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, this.recipeCursor, recipes, recipes.size(), 6);
            } else {
                paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099, 16513520, this.recipeCursor, recipes, recipes.size(), -1);
            }
        }
    }

    private void drawEquipScreen(Graphics g, int w, int h, Combatant c) {
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        drawFramedPanel(g, getImage(58), 35, 40, 175, 208, 7160099, 16711552);
        drawFramedPanel(g, getImage(59), x + 8, y - 10, w - 10, 64, 16768926, -1);
        drawFramedPanel(g, getImage(59), x + 8, y + 56, w - 10, 130, 16768926, -1);
        drawFramedPanel(g, getImage(60), x + 10, y - 5, 55, 55, 7160099, 16768926);
        // The actor is looked up by roleId in the array filled when this screen was entered from
        // the menu. update() advances its animation once per paint.
        actors[c.id].draw(g, x + 10 + 28, y + 45, false, false, false);
        actors[c.id].update();
        if (party.size() > 1) {
            this.arrowTick++;
            drawFrame(g, 0, getImage(70), (x + 10) - ((this.arrowTick % 4) / 3), y + 23, 0, 0, 10, 9);
            drawFrame(g, 0, getImage(70), (x + 53) + ((this.arrowTick % 4) / 3), y + 23, 2, 0, 10, 9);
        }
        g.setColor(16513520);
        // The highlight row sits 24 px per cursor step below the equipment panel top. For example,
        // equipSlotRow 2 puts it at y + 104.
        g.fillRect(x + 8, y + 56 + (equipSlotRow * 24), w - 10, font.getHeight() - 1);
        drawFrame(g, c.id, getImage(67), x + 70 + 5, y - 5, 0, Graphics.TOP | Graphics.LEFT, 33, 13);
        g.drawImage(getImage(65), (x + 70 + 25) + 33, y - 4, Graphics.TOP | Graphics.LEFT);
        drawDigits(g, getImage(72), String.valueOf(c.level), "0123456789/[", x + 70 + 27 + 33 + 13, y - 4, 6, 9, 0, 1, String.valueOf(c.level).length());
        drawFrame(g, 0, getImage(93), x + 55 + 15, y + 10, 0, Graphics.TOP | Graphics.LEFT, 28, 14);
        drawFrame(g, 1, getImage(93), x + 55 + 15, y + 37, 0, Graphics.TOP | Graphics.LEFT, 28, 14);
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
        drawDigits(g, getImage(72), c.hp + "/" + c.maxHp, "0123456789/[", x + 70 + 6 + 28, y + 10 + 3, 6, 9, 0, 1, (c.hp + "/" + c.maxHp).length());
        drawDigits(g, getImage(72), c.mp + "/" + c.maxMp, "0123456789/[", x + 70 + 6 + 28, y + 30 + 3, 6, 9, 0, 1, (c.mp + "/" + c.maxMp).length());
        drawFrame(g, 0, getImage(83), x + 20, y + 58, 0, 0, 27, 13);
        g.setColor(0);
        // Empty slots show only their label. A filled slot's name comes from itemDefs, indexed by
        // the equipped item's id.
        if (c.equipped[0] != null) {
            g.drawString(itemDefs[c.equipped[0].defIndex].name, x + 65, y + 58 + 0, 0);
        }
        drawFrame(g, 1, getImage(83), x + 20, y + 58 + 24, 0, 0, 27, 13);
        if (c.equipped[1] != null) {
            g.drawString(itemDefs[c.equipped[1].defIndex].name, x + 65, y + 58 + 24, 0);
        }
        drawFrame(g, 2, getImage(83), x + 20, y + 58 + 48, 0, 0, 27, 13);
        if (c.equipped[2] != null) {
            g.drawString(itemDefs[c.equipped[2].defIndex].name, x + 65, y + 58 + 48, 0);
        }
        drawFrame(g, 3, getImage(83), x + 20, y + 58 + 72, 0, 0, 27, 13);
        if (c.equipped[3] != null) {
            g.drawString(itemDefs[c.equipped[3].defIndex].name, x + 65, y + 58 + 72, 0);
        }
        drawFrame(g, 4, getImage(83), x + 20, y + 58 + 96, 0, 0, 27, 13);
        if (c.equipped[4] != null) {
            g.drawString(itemDefs[c.equipped[4].defIndex].name, x + 65, y + 58 + 96, 0);
        }
        g.drawImage(getImage(97), x + 15, y + h - 36, 0);
        g.drawImage(getImage(99), x + 80, y + h - 36, 0);
        g.drawImage(getImage(100), x + 110, y + h - 36, 0);
        g.drawImage(getImage(103), x + 133, y + h - 36, 0);
    }

    /**
     * Party and row selection for the equipment screen. Key 176 rebuilds every hero's equipment
     * list from itemList for the current equipSlotRow, then opens state 20 only if the selected member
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
            equipCursor = 0;
            // Every party member's list is emptied before the addToEquippableLists pass, so each rebuild
            // starts from empty.
            for (int i = 0; i < party.size(); i++) {
                Combatant combatant = (Combatant) party.elementAt(i);
                heroes[combatant.id].equipment.removeAllElements();
            }
            for (int i = 0; i < itemList.size(); i++) {
                addToEquippableLists((EquipData) itemList.elementAt(i), equipSlotRow);
            }
            // Only the member at equipMemberIndex is tested. Other members may end up with empty lists.
            if (((Combatant) party.elementAt(equipMemberIndex)).equipment.size() != 0) {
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
            equipMemberIndex--;
            if (equipMemberIndex < 0) {
                equipMemberIndex = party.size() - 1;
                return;
            }
            return;
        }
        if (isKeyPressed(1026)) {
            // Requires a non-empty party, because the modulo by zero throws. The byte cast holds
            // for parties under 128.
            equipMemberIndex = (byte) ((equipMemberIndex + 1) % party.size());
            return;
        }
        if (isKeyPressed(260)) {
            equipSlotRow--;
            if (equipSlotRow < 0) {
                // equipSlotRow has five values. Stepping back from 0 gives 4, and stepping forward
                // from 4 gives 0 on the next line.
                equipSlotRow = 4;
                return;
            }
            return;
        } else if (isKeyPressed(2056)) {
            equipSlotRow = (byte) ((equipSlotRow + 1) % 5);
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
            drawBlackText(graphics, itemDefs[forgeData.baseEquipIndex].name, (240 - font.stringWidth(itemDefs[forgeData.baseEquipIndex].name)) / 2, 80);
            drawBlackText(graphics, goodsDefs[forgeData.ingredient1Index].name + "X" + forgeData.ingredient1Count,
                    (240 - font.stringWidth(goodsDefs[forgeData.ingredient1Index].name + "X" + forgeData.ingredient1Count)) / 2, 110);
            drawBlackText(graphics, goodsDefs[forgeData.ingredient2Index].name + "X" + forgeData.ingredient2Count, (240 - font.stringWidth(goodsDefs[forgeData.ingredient2Index].name + "X" + forgeData.ingredient2Count)) / 2, 140);
            drawBlackText(graphics, "确定", (240 - font.stringWidth("确定")) / 2, 170);
        }
        // Once crafting is set, each repaint advances the animation. The result is granted only on
        // the frame where forgeEffect reports ready.
        if (crafting) {
            forgeEffect.draw(graphics, 110, 220, false, false, false);
            forgeEffect.update();
            if (forgeEffect.finished) {
                addOwnedEquipment(forgeData.grantedEquipIndex, true);
                // Every itemList entry built from the forged equipment definition is taken off the
                // list and out of its owner's equipment. The owner is heroIds[0] of that
                // definition.
                for (int i = 0; i < itemList.size(); i++) {
                    EquipData equipData2;
                    if ((equipData2 = (EquipData) itemList.elementAt(i)).defIndex == forgeData.baseEquipIndex) {
                        if (equipData2.equipped) {
                            // A worn entry is first passed to swapEquipment together with the last
                            // entry of itemList, before it is removed.
                            swapEquipment(party.indexOf(heroes[itemDefs[equipData2.defIndex].heroIds[0]]),
                                    (EquipData) itemList.elementAt(itemList.size() - 1), equipData2);
                        }
                        itemList.removeElementAt(i);
                        heroes[itemDefs[equipData2.defIndex].heroIds[0]].equipment.removeElement(equipData2);
                        i--;

                    }
                }
                // Keeps recipeCursor inside recipes after the removal. Deleting the last row moves
                // focus up one, unless it is the only row.
                if (recipes.size() != 1 && recipeCursor == recipes.size() - 1) {
                    recipeCursor--;
                }
                recipes.removeElement(forgeData);
                crafting = false;
                enterState((byte) 17, 2);

            }
        }
        if (forgeData != null) {
            cooldown += 5;
            // The scrolling recipe name is confined to x 45..195.
            graphics.setClip(45, 0, 150, 320);
            drawScrollingText(graphics, forgeTable[forgeData.recipeIndex].name, 55, 200, baseSpeed, 150);
        }
        // The clip is restored to the full screen so later drawing in the same frame is not cut
        // off.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Confirm handling for the forge dialog. Both ingredients must be present in bag with
     * enough stackCount. They are deducted as soon as the animation starts, and the result arrives
     * later in drawRecipeDialog.
     */
    private void handleForgeDialogInput(ForgeData forgeData) {
        if (isKeyPressed(64)) {
            enterState((byte) 17, 2);
        } else {
            // Presses are ignored while an animation runs, so one craft cannot consume ingredients
            // twice.
            if (!isKeyPressed(176) || crafting) {
                return;
            }
            if (bag.findById(forgeData.ingredient1Index) != null && bag.findById(forgeData.ingredient2Index) != null) {
                if (bag.findById(forgeData.ingredient1Index).stackCount >= forgeData.ingredient1Count && bag.findById(forgeData.ingredient2Index).stackCount >= forgeData.ingredient2Count) {
                    forgeEffect.setAction(1, true);
                    crafting = true;
                    // Counts drop here, before the result exists. For example, a stack of 5 with
                    // ingredient1Count 3 leaves 2.
                    bag.findById(forgeData.ingredient1Index).stackCount -= forgeData.ingredient1Count;
                    bag.findById(forgeData.ingredient2Index).stackCount -= forgeData.ingredient2Count;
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
     * Applies the current cursorPanel item to the party member at itemTargetIndex. The up/down keys
     * move the target with wrap-around.
     */
    private void handleItemInput() {
        if (isKeyPressed(260)) {
            itemTargetIndex--;
            if (itemTargetIndex < 0) {
                itemTargetIndex = party.size() - 1;
                return;
            }
            return;
        }
        if (isKeyPressed(2056)) {
            itemTargetIndex = (byte) ((itemTargetIndex + 1) % party.size());
            return;
        }
        if (isKeyPressed(176)) {
            // A non-zero reviveOnly item can only target a hero whose hp is 0 or below.
            if (cursorPanel.current().revive != 0 && heroes[((Combatant) party.elementAt(itemTargetIndex)).id].hp > 0) {
                showNotice("无法使用");
                return;
            }
            // An item restoring both hp and mp is refused if either one is already at its maximum.
            if (cursorPanel.current().hpRestore != 0 && heroes[((Combatant) party.elementAt(itemTargetIndex)).id].hp >= heroes[((Combatant) party.elementAt(itemTargetIndex)).id].maxHp) {
                addMessage(heroNames[((Combatant) party.elementAt(itemTargetIndex)).id] + "的生命已满");
                return;
            }
            if (cursorPanel.current().mpRestore != 0 && heroes[((Combatant) party.elementAt(itemTargetIndex)).id].mp >= heroes[((Combatant) party.elementAt(itemTargetIndex)).id].maxMp) {
                addMessage(heroNames[((Combatant) party.elementAt(itemTargetIndex)).id] + "的法力已满");
                return;
            }
            heroes[((Combatant) party.elementAt(itemTargetIndex)).id].changeHp(cursorPanel.current().hpRestore);
            heroes[((Combatant) party.elementAt(itemTargetIndex)).id].changeMp(cursorPanel.current().mpRestore);
            // Exactly one item is removed, and only after both restores have been applied.
            bag.remove(cursorPanel.current());
            // The list is rebuilt from category 0 of bag so it reflects the changed
            // quantities.
            setActiveList(bag.filterByCategory(new int[]{0}),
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
        // The highlight row follows itemTargetIndex, the same index handleItemInput moves.
        graphics.fillRect(92, (320 - 18 * party.size()) / 2 + 18 * itemTargetIndex, 55, 18);
        for (int i = 0; i < party.size(); i++) {
            drawFrame(graphics, heroes[((Combatant) party.elementAt(i)).id].id, getImage(79), 92, (320 - 18 * party.size()) / 2 + 18 * i, 0, 0, 55, 18);
        }

    }

    /**
     * Preview of the selected hero's stats if the equipment at equipCursor replaced whatever is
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

        actors[combatant.id].draw(graphics, centerX + 28, centerY + 45, false, false, false);
        actors[combatant.id].update();
        // Stat icons: even frames 0,2,4,6 go in the left column and odd frames 1,3,5,7 in the
        // right, matching computeStats indices.
        drawFrame(graphics, 0, getImage(89), centerX + 45 + 2, centerY - 5, 0, Graphics.TOP | Graphics.LEFT, 15, 15);
        drawFrame(graphics, 2, getImage(89), centerX + 45 + 2, centerY + 10, 0, Graphics.TOP | Graphics.LEFT, 15, 15);
        drawFrame(graphics, 4, getImage(89), centerX + 45 + 2, centerY + 25, 0, Graphics.TOP | Graphics.LEFT, 15, 15);
        drawFrame(graphics, 6, getImage(89), centerX + 45 + 2, centerY + 40, 0, Graphics.TOP | Graphics.LEFT, 15, 15);
        drawFrame(graphics, 1, getImage(89), centerX + 45 + 50 + 10 + 2, centerY - 5, 0, Graphics.TOP | Graphics.LEFT, 15, 15);
        drawFrame(graphics, 3, getImage(89), centerX + 45 + 50 + 10 + 2, centerY + 10, 0, Graphics.TOP | Graphics.LEFT, 15, 15);
        drawFrame(graphics, 5, getImage(89), centerX + 45 + 50 + 10 + 2, centerY + 25, 0, Graphics.TOP | Graphics.LEFT, 15, 15);
        drawFrame(graphics, 7, getImage(89), centerX + 45 + 50 + 10 + 2, centerY + 40, 0, Graphics.TOP | Graphics.LEFT, 15, 15);

        // The number drawn is the projected stat. The last argument is the digit count of the
        // definition's base value, not of the projected number.
        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[0]),
                "0123456789/[", centerX + 65 + 10, centerY - 2, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseHp).length());
        // Frame 0 of image 32 marks a projected gain and frame 1 a loss. An unchanged stat gets no
        // mark.
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[0]
                > combatant.hp) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY - 5, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[0]
                    < combatant.hp) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY - 5, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }

        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[1]),
                "0123456789/[", centerX + 65 + 10, centerY + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseAttack).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[1]
                > combatant.attack) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY + 10, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[1]
                    < combatant.attack) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY + 10, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }


        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[2]),
                "0123456789/[", centerX + 65 + 10, centerY + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseDefense).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[2]
                > combatant.defense) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY + 25, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[2]
                    < combatant.defense) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY + 25, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }


        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[3]),
                "0123456789/[", centerX + 63 + 10, centerY + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseSpeed).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[3]
                > combatant.agility) {
            drawFrame(graphics, 0, getImage(32), centerX + 60 + 2, centerY + 40, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[3]
                    < combatant.agility) {
                drawFrame(graphics, 1, getImage(32), centerX + 60 + 2, centerY + 40, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }



        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[4]),
                "0123456789/[", centerX + 125 + 10, centerY - 2, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseMp).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[4]
                > combatant.mp) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY - 5, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[4]
                    < combatant.mp) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY - 5, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }


        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[5]),
                "0123456789/[", centerX + 125 + 10, centerY + 13, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseMagic).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[5]
                > combatant.magicPower) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY + 10, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[5]
                    < combatant.magicPower) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY + 10, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }


        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[6]),
                "0123456789/[", centerX + 125 + 10, centerY + 28, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseResist).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[6]
                > combatant.magicResist) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY + 25, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[6]
                    < combatant.magicResist) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY + 25, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }


        drawDigits(graphics, getImage(72), String.valueOf(computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[7]),
                "0123456789/[", centerX + 125 + 10, centerY + 43, 6, 9, 0, 1, String.valueOf(itemDefs[equipData.defIndex].baseLuck).length());
        if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[7]
                > combatant.luck) {
            drawFrame(graphics, 0, getImage(32), centerX + 120 + 2, centerY + 40, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
        } else {
            if (computeStats((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot], combatant)[7]
                    < combatant.luck) {
                drawFrame(graphics, 1, getImage(32), centerX + 120 + 2, centerY + 40, 0, Graphics.TOP | Graphics.LEFT, 10, 10);
            }
        }



        graphics.drawImage(getImage(97), centerX + 15, centerY + panelHeight - 39, 0);

        graphics.drawImage(getImage(99), centerX + 50 + 30, centerY + panelHeight - 39, 0);

        graphics.drawImage(getImage(100), centerX + 50 + 60, centerY + panelHeight - 39, 0);

        graphics.drawImage(getImage(99), centerX + 133, centerY + panelHeight - 39, 0);
        // Same list either way. Only the final argument changes, 2 when the hero has equipment and
        // -1 when the list is empty.
        if (!heroes[((Combatant) party.elementAt(equipMemberIndex)).id].equipment.isEmpty()) {
            paintList(graphics, 45, 125, 150, 3 * rowHeight,
                    7160099, 16513520, equipCursor, heroes[((Combatant) party.elementAt(equipMemberIndex)).id].equipment, heroes[((Combatant) party.elementAt(equipMemberIndex)).id].equipment.size(), 2);
        } else {
            paintList(graphics, 45, 125, 150, 3 * rowHeight,
                    7160099, 16513520, equipCursor, heroes[((Combatant) party.elementAt(equipMemberIndex)).id].equipment, heroes[((Combatant) party.elementAt(equipMemberIndex)).id].equipment.size(), -1);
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
            stats[3] = combatant.agility
                    + (itemDefs[equipData.defIndex].baseSpeed
                    - itemDefs[equipData2.defIndex].baseSpeed);
            stats[4] = combatant.mp
                    + (itemDefs[equipData.defIndex].baseMp
                    - itemDefs[equipData2.defIndex].baseMp);
            stats[5] = combatant.magicPower
                    + (itemDefs[equipData.defIndex].baseMagic
                    - itemDefs[equipData2.defIndex].baseMagic);
            stats[6] = combatant.magicResist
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
        stats[3] = combatant.agility + itemDefs[equipData.defIndex].baseSpeed;
        stats[4] = combatant.mp + itemDefs[equipData.defIndex].baseMp;
        stats[5] = combatant.magicPower + itemDefs[equipData.defIndex].baseMagic;
        stats[6] = combatant.magicResist + itemDefs[equipData.defIndex].baseResist;
        stats[7] = combatant.luck + itemDefs[equipData.defIndex].baseLuck;
        return stats;
    }

    /**
     * Equip selection for the hero at equipMemberIndex. The checks run in this order: hero allowed, level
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
                if (findByte(itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].heroIds,
                        ((Combatant) party.elementAt(equipMemberIndex)).id) != -1) {
                    if (((Combatant) party.elementAt(equipMemberIndex)).level >= itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].level) {
                        if (!((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).equipped) {
                            // The item currently in the same slot, possibly null, is handed to
                            // swapEquipment before the new entry is flagged as equipped.
                            swapEquipment(equipMemberIndex,
                                    (EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor),
                                    ((Combatant) party.elementAt(equipMemberIndex)).equipped[itemDefs[((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).defIndex].slot]);
                            ((EquipData) ((Combatant) party.elementAt(equipMemberIndex)).equipment.elementAt(equipCursor)).equipped = true;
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
                equipCursor--;
                if (equipCursor < 0) {
                    equipCursor = heroes[((Combatant) party.elementAt(equipMemberIndex)).id].equipment.size() - 1;
                    return;
                }
                return;
            }
            if (isKeyPressed(2056)) {
                // The equipment list must be non-empty here, because the modulo by size throws on
                // zero.
                equipCursor = (byte) ((equipCursor + 1) % heroes[((Combatant) party.elementAt(equipMemberIndex)).id].equipment.size());
                return;
            } else {
                return;
            }
        }
    }

    // Removes the bonuses of the item taken off and applies those of the item put on.
    private static void swapEquipment(int index, EquipData newItem,
            EquipData oldItem) {
        Combatant hero = (Combatant) party.elementAt(index);
        if (oldItem != null) {
            heroes[hero.id].intellect -= itemDefs[oldItem.defIndex].baseMp;
            heroes[hero.id].strength -= itemDefs[oldItem.defIndex].baseHp;
            heroes[hero.id].agility -= itemDefs[oldItem.defIndex].baseSpeed;
            heroes[hero.id].attack -= itemDefs[oldItem.defIndex].baseAttack;
            heroes[hero.id].vitality -= itemDefs[oldItem.defIndex].accuracyBonus;
            heroes[hero.id].willpower -= itemDefs[oldItem.defIndex].baseResist;
            heroes[hero.id].luck -= itemDefs[oldItem.defIndex].baseLuck;
            heroes[hero.id].defense -= itemDefs[oldItem.defIndex].baseDefense;
            // maxMp is rebuilt from the just-adjusted spirit, so the spirit line must run first.
            // For example, spirit 10 after removal gives maxMp 40.
            heroes[hero.id].magicPower = 4 * heroes[hero.id].intellect;

            int i;
            // Items are matched by serial, not by reference, so every copy with that serial in
            // either list loses its equipped flag.
            for (i = 0; i < itemList.size(); i++) {
                EquipData a = (EquipData) itemList.elementAt(i);
                if (oldItem.serial == a.serial) {
                    a.equipped = false;
                }
            }
            for (i = 0; i < heroes[hero.id].equipment.size(); i++) {
                EquipData a = (EquipData) heroes[hero.id].equipment.elementAt(i);
                if (oldItem.serial == a.serial) {
                    a.equipped = false;
                }
            }
        }
        if (newItem != null && !loadingSave) {
            heroes[hero.id].intellect += itemDefs[newItem.defIndex].baseMp;
            heroes[hero.id].strength += itemDefs[newItem.defIndex].baseHp;
            heroes[hero.id].agility += itemDefs[newItem.defIndex].baseSpeed;
            heroes[hero.id].attack += itemDefs[newItem.defIndex].baseAttack;
            heroes[hero.id].vitality += itemDefs[newItem.defIndex].accuracyBonus;
            heroes[hero.id].willpower += itemDefs[newItem.defIndex].baseResist;
            heroes[hero.id].luck += itemDefs[newItem.defIndex].baseLuck;
            heroes[hero.id].defense += itemDefs[newItem.defIndex].baseDefense;
            // As on removal, spirit is already updated here. For example, spirit 12 and mpBonus 5
            // give 53.
            heroes[hero.id].magicPower = 4 * heroes[hero.id].intellect + itemDefs[newItem.defIndex].baseMagic;
            // The item's definition picks the equipment slot, and this overwrites whatever that
            // slot held.
            heroes[hero.id].equipped[itemDefs[newItem.defIndex].slot] = newItem;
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
    private static void addToEquippableLists(EquipData item, int slot) {
        for (int partyIndex = 0; partyIndex < party.size(); partyIndex++) {
            Combatant hero = (Combatant) party.elementAt(partyIndex);
            for (int slotIndex = 0; slotIndex < itemDefs[item.defIndex].heroIds.length; slotIndex++) {
                if (hero.id == itemDefs[item.defIndex].heroIds[slotIndex]
                        && itemDefs[item.defIndex].slot == slot && !item.equipped) {
                    heroes[hero.id].equipment.addElement(item);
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
        drawFramedPanel(graphics, getImage(60), x + 15 + skillMemberIndex * 50,
                y - 8, 50, 20, 7160099, 16768926);
        if (skills.size() > 1) {
            arrowTick++;
            // arrowTick % 4 / 3 is 1 only when the tick is 3 mod 4. The arrows therefore step 1 px
            // outward one frame in four.
            drawFrame(graphics, 0, getImage(70), x + 5 - arrowTick % 4 / 3,
                    y - 3, 0, 0, 10, 9);
            drawFrame(graphics, 0, getImage(70), x + width - 10
                    + arrowTick % 4 / 3, y - 3, 2, 0, 10, 9);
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
        if (!heroes[((Combatant) party.elementAt(skillMemberIndex)).id].skills.isEmpty()) {
            paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099,
                    16513520, skillListCursor,
                    heroes[((Combatant) skills.elementAt(skillMemberIndex)).id].skills,
                    heroes[((Combatant) skills.elementAt(skillMemberIndex)).id].skills.size(),
                    0);
        } else {

            paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099,
                    16513520, skillListCursor,
                    heroes[((Combatant) skills.elementAt(skillMemberIndex)).id].skills,
                    heroes[((Combatant) skills.elementAt(skillMemberIndex)).id].skills.size(),
                    -1);
        }
    }

    /**
     * Input for the skill panel: 64 leaves to state 16, left and right change hero, up and down
     * move in the skill list. Every handled move sets cooldown to 80.
     */
    private void handleSkillListInput() {
        if (isKeyPressed(64)) {
            enterState((byte) 16, 2);
        } else {
            Combatant hero;
            if (isKeyPressed(513)) {
                --skillMemberIndex;
                if (skillMemberIndex < 0) {
                    skillMemberIndex = party.size() - 1;
                }
                // With a single hero, return before the list cursor and cooldown are touched, so
                // the selection stays put.
                if (party.size() == 1) {
                    return;
                }
                skillListCursor = 0;
                cooldown = 80;
            } else if (isKeyPressed(1026)) {
                // The byte cast is harmless while the party has fewer than 128 members.
                skillMemberIndex = (byte) ((skillMemberIndex + 1) % party.size());
                if (party.size() == 1) {
                    return;
                }
                skillListCursor = 0;
                cooldown = 80;
            } else {
                if (isKeyPressed(260)) {
                    hero = (Combatant) party.elementAt(skillMemberIndex);
                    --skillListCursor;
                    if (skillListCursor < 0) {
                        // With an empty skill list this leaves skillListCursor at -1.
                        skillListCursor = heroes[hero.id].skills.size() - 1;
                    }
                    cooldown = 80;
                } else if (isKeyPressed(2056)) {
                    hero = (Combatant) party.elementAt(skillMemberIndex);
                    // Guarded because a modulo by an empty list's size would throw
                    // ArithmeticException.
                    if (!heroes[hero.id].skills.isEmpty()) {
                        skillListCursor = (byte) ((skillListCursor + 1) % heroes[hero.id].skills.size());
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
    private void handleQuestListInput() {

        if (isKeyPressed(64)) {
            enterState((byte) 15, 2);
        } else if (isKeyPressed(260) && !questLog.isEmpty()) {
            --questCursor;
            if (questCursor < 0) {
                // Wraps to the last entry; like down, up leaves the cursor alone on an empty list.
                questCursor = questLog.size() - 1;
            }
        } else if (isKeyPressed(2056)) {
            if (!questLog.isEmpty()) {
                questCursor = (byte) ((questCursor + 1) % questLog.size());
            }
        } else if (isKeyPressed(176) && !questLog.isEmpty()) {
            showQuestDetail((Settings) questLog.elementAt(questCursor));
        }
    }

    private void drawQuestList(Graphics graphics, int width, int height) {

        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099,
                16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
        drawFrame(graphics, 2, getImage(61), x + 50, y - 5, 0, 0, 63, 15);

        drawFrame(graphics, 0, getImage(76), 45, 76, 0, 0, 39, 11);

        // An empty list is drawn with -1, otherwise with 3.
        if (questLog.isEmpty()) {
            paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099,
                    16513520, questCursor, questLog, questLog.size(), -1);
        } else {
            paintList(graphics, 45, 90, 150, 6 * rowHeight, 7160099,
                    16513520, questCursor, questLog, questLog.size(), 3);
        }
    }

    /**
     * Opens a text popup. Its text is wrapped to 166 px with '^' passed to wrapText, then the
     * engine moves to state 23. handleQuestDetailInput returns to state 22.
     */
    private void showQuestDetail(Settings message) {
        showAbout = true;

        lines = wrapText(message.label, font, 166, '^');
        messageTitle = message.title;
        enterState((byte) 23, 4);
    }

    private static void hideQuestDetail() {
        showAbout = false;
    }

    private void handleQuestDetailInput() {
        if (isKeyPressed(64)) {
            hideQuestDetail();
            enterState((byte) 22, 4);
        }
    }

    private static void drawQuestDetail(Graphics graphics, int height) {
        int y = (320 - height) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099,
                16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
        // The title is centred across the full 240 px width.
        drawBlackText(graphics, messageTitle,
                (240 - font.stringWidth(messageTitle)) / 2, y - 5);

        // Lines start 20 px below the panel top and step by the font height. lines must be set (by
        // showQuestDetail) before this runs.
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            drawBlackText(graphics,
                    lines[lineIndex],
                    42,
                    y + 20 + lineIndex * font.getHeight());
        }

    }

    /**
     * Draws the rank page for the hero at rankHeroIndex and rank slot rankSlot (0–7). It shows the
     * upgrade cost, a scrolling hint, the per-rank bonus and the remaining cultivation points.
     */
    private void drawRankPage(Graphics graphics, int width, int panelHeight,
            Vector unlockedSkills) {

        int x = (240 - width) / 2;
        int y = (320 - panelHeight) / 2;
        drawFramedPanel(graphics, getImage(58), 35, 40, 175, 205, 7160099,
                16711552);
        drawFramedPanel(graphics, getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(graphics, getImage(59), 40, 75, 165, 165, 16768926, -1);
        drawFramedPanel(graphics, getImage(60), x + 15 + rankHeroIndex * 50,
                y - 8, 50, 20, 7160099, 16768926);

        int i;
        for (i = 0; i < unlockedSkills.size(); i++) {
            drawFrame(graphics, ((Combatant) unlockedSkills.elementAt(i)).id,
                    getImage(67), x + 22 + i * 50, y - 5, 0, 0, 33, 13);
        }
        if (unlockedSkills.size() > 1) {
            drawFrame(graphics, 0, getImage(70),
                    x + 5 - arrowTick % 4 / 3,
                    y - 3, 0, 0, 10, 9);
            drawFrame(graphics, 0, getImage(70),
                    x + width - 10 + arrowTick % 4 / 3,
                    y - 3, 2, 0, 10, 9);
        }
        sprites[heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id].draw(
                graphics, x + 93, 127, false, false, false);

        // The clip is limited to the hint strip so the scrolling text cannot draw outside it. It
        // is reset to the full screen after the text.
        graphics.setColor(12752762);
        graphics.setClip(x + 8, 201, width - 11, rowHeight + 1);
        graphics.fillRect(x + 8, 201, width - 11, rowHeight + 1);
        graphics.setColor(255, 255, 255);

        String message = "";
        String skillText = "";
        if (getRankSkillThreshold(heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id, rankSlot) != -1) {
            skillText = getRankSkillThreshold(heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id,
                    rankSlot)
                    + "段时领悟技能" + findRankSkill(
                            heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id,
                            rankSlot).name + "。";

            if (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot] < roleDefs[heroes[((Combatant) party.elementAt(
                            rankHeroIndex)).id].id].maxRank) {
                // The cost to reach the next rank is 100 + 300 * current rank. Rank 0 costs 100
                // and rank 2 costs 700. handleRankInput uses the same formula and both must
                // stay in step.
                message = "升到"
                        + (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot] + 1)
                        + "段时需要消耗修为点"
                        + (100 + heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]
                                * 300) + "。";
            } else {
                message = "此宿已到达最大段位。";
            }
            message = message + skillText;
        } else if (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot] < roleDefs[heroes[((Combatant) party.elementAt(
                        rankHeroIndex)).id].id].maxRank) {
            message = "升到"
                    + (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot] + 1)
                    + "段时需要消耗修为点"
                    + (100 + heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]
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
        arrowTick++;
        // arrowBobFrame advances every 4th tick. The two arrows bob 1 px in opposite directions.
        if (arrowTick % 4 == 0) {
            arrowBobFrame++;
        }

        drawFrame(graphics, 0, GameEngine.getImage(112), 60,
                174 - arrowBobFrame % 2, 0, 0, 7, 6);
        drawFrame(graphics, 1, GameEngine.getImage(112), 60,
                195 + arrowBobFrame % 2, 0, 0, 7, 6);
        graphics.drawImage(GameEngine.getImage(111), 108, 180, 0);

        drawFrame(graphics, rankSlot, getImage(113), 142, 181, 0, 0, 27, 13);
        graphics.drawImage(GameEngine.getImage(117), 125, 181, 0);
        // Hero ids 0–3 each have their own icon row and bonus multipliers. Any other id draws no
        // icon, rank or bonus.
        switch (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id) {
        case 0: {
            drawFrame(graphics, 0, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            // Image 110 holds 8 icons per hero: hero 0 starts at frame 0, hero 2 at 8, hero 1 at
            // 16 and hero 3 at 24.
            drawFrame(graphics, rankSlot, GameEngine.getImage(110), 50,
                    181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawDigits(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot])
                            .length());
            // The bonus shown is multiplier * rank, with the multiplier chosen by rank slot. For
            // example, hero 0 at slot 3, rank 2 shows 960.
            int bonus = 0;

            switch (rankSlot) {
            case 0:
                bonus = 16 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 1:
                bonus = 24 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 2:
                bonus = 16 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 3:
                bonus = 480 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 4:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 5:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 6:
                bonus = 16 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 7:
                bonus = 120 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            default:
                break;
            }

            drawDigits(graphics, GameEngine.getImage(72), String.valueOf(bonus),
                    "0123456789/[", 170, 183, 6, 9, 0, 1,
                    String.valueOf(bonus).length());
            break;
        }
        case 1: {
            drawFrame(graphics, 2, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            drawFrame(graphics, rankSlot + 16, GameEngine.getImage(110),
                    50, 181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawDigits(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot])
                            .length());
            int bonus = 0;

            switch (rankSlot) {
            case 0:
                bonus = 32 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 1:
                bonus = 24 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 2:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 3:
                bonus = 560 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 4:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 5:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 6:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 7:
                bonus = 80 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            default:
                break;
            }

            drawDigits(graphics, GameEngine.getImage(72),
                    String.valueOf(bonus), "0123456789/[", 170, 183, 6, 9, 0,
                    1, String.valueOf(bonus).length());
            break;
        }
        case 2: {
            drawFrame(graphics, 1, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            drawFrame(graphics, rankSlot + 8, GameEngine.getImage(110),
                    50, 181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawDigits(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot])
                            .length());
            int bonus = 0;

            switch (rankSlot) {
            case 0:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 1:
                bonus = 16 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 2:
                bonus = 24 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 3:
                bonus = 400 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 4:
                bonus = 16 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 5:
                bonus = 16 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 6:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 7:
                bonus = 160 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            default:
                break;
            }

            drawDigits(graphics, GameEngine.getImage(72),
                    String.valueOf(bonus), "0123456789/[", 170, 183, 6, 9, 0,
                    1, String.valueOf(bonus).length());
            break;
        }
        case 3: {
            drawFrame(graphics, 3, GameEngine.getImage(114), x + 12, 80, 0,
                    0, 29, 15);

            drawFrame(graphics, rankSlot + 24, GameEngine.getImage(110),
                    50, 181, 0, 0, 13, 13);
            graphics.drawImage(GameEngine.getImage(116), 63, 181, 0);
            // 等级
            drawDigits(graphics, GameEngine.getImage(72),
                    String.valueOf(heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]),
                    "0123456789/[", 115, 183, 6, 9, 0, 1,
                    String.valueOf(
                            heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot])
                            .length());
            int bonus = 0;

            switch (rankSlot) {
            case 0:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 1:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 2:
                bonus = 8 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 3:
                bonus = 360 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 4:
                bonus = 24 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 5:
                bonus = 24 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 6:
                bonus = 16 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            case 7:
                bonus = 240 * heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot];
                break;
            default:
                break;
            }

            drawDigits(graphics, GameEngine.getImage(72),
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
        drawDigits(graphics,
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
    private void handleRankInput() {
        if (confirmUpgrade) {
            if (isKeyPressed(64)) {
                confirmUpgrade = false;
                clearInput();
            } else if (isKeyPressed(176)) {
                // The cost must be taken before the rank is incremented below, otherwise the next
                // rank's higher price is charged.
                cultivationPoints -= 100 + heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]
                        * 300;

                heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot]++;
                // Receives the rank after the increment.
                applyStatBonus(
                        (Combatant) party.elementAt(rankHeroIndex),
                        rankSlot,
                        heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot],
                        true,
                        true);

                applyLevelGrowth(
                        heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id,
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

                if (heroes[((Combatant) party.elementAt(rankHeroIndex)).id].ranks[rankSlot] >= roleDefs[heroes[((Combatant) party.elementAt(
                                rankHeroIndex)).id].id].maxRank) {

                    showNotice("此宿已到达最大段位..");

                } else if (cultivationPoints >= 100 + heroes[((Combatant) party.elementAt(
                                rankHeroIndex)).id].ranks[rankSlot] * 300) {
                    confirmUpgrade = true;
                    clearInput();
                } else {
                    showNotice("修为点数不够.");
                }
            } else if (isKeyPressed(513)) {
                // Changing hero wraps around the party and restarts at slot 0. The sprite action
                // is kept in sync with the slot shown.
                --rankHeroIndex;
                if (rankHeroIndex < 0) {
                    rankHeroIndex = party.size() - 1;
                }
                rankSlot = 0;
                sprites[heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id].setAction(
                        rankSlot, true);
            } else if (isKeyPressed(1026)) {
                rankHeroIndex = (byte) ((rankHeroIndex + 1) % party.size());
                rankSlot = 0;
                sprites[heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id].setAction(
                        rankSlot, true);
            } else if (isKeyPressed(260)) {
                --rankSlot;
                if (rankSlot < 0) {
                    // Rank slots wrap within 0–7, matching the 8 cases in drawRankPage.
                    rankSlot = 7;
                }
                sprites[heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id].setAction(
                        rankSlot, true);
            } else if (isKeyPressed(2056)) {
                rankSlot = (byte) ((rankSlot + 1) % 8);
                sprites[heroes[((Combatant) party.elementAt(rankHeroIndex)).id].id].setAction(
                        rankSlot, true);
            }

        }

    }

	/**
	 * Centred on a 240x320 screen; the highlight bar tracks systemMenuIndex in 20-pixel steps, so row 0
	 * starts at y 110 and row 3 at y 170.
	 */
	private static void drawSystemMenu(Graphics g, int dialogWidth, int dialogHeight)
	{
		int x = (240-dialogWidth)/2;
		int y = (320-dialogHeight)/2;
		
		drawFramedPanel(g, getImage(58), 35, 40, 175, 205, 0x6D4123, 0xFEFF80);
		
		drawFramedPanel(g, getImage(45+14), 40, 45, 165, 26, 0xFFDF9E, -1);
		drawFramedPanel(g, getImage(45+14), 40, 45+30, 165, 165, 0xFFDF9E, -1);
		
		drawFrame(g, 4, getImage(61), x+55, y-5, 0, 0, 63, 15);
		
		g.setColor(0x6D4123);
		g.fillRect(48, 103, 150, 90);
		
		g.setColor(0xFBF9F0);
		// The +7 lines the bar up with the label rows drawn below, which start 55 pixels under the
		// dialog top.
		g.fillRect(48, 103+7+20*systemMenuIndex, 150, 20);
		
		for(int i=0; i<4; i++)
			drawClipped(g, getImage(77), x+60, y+55+20*i, 0, 15+(75*i)/5, 61+2, 15); 
	}

	// draws the part of the image starting at (srcX, srcY) at (x, y), clipped to width x height
	private static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		// The clip goes back to the whole 240x320 screen, so callers must not count on an earlier
		// clip surviving this call.
		g.setClip(0, 0, 240, 320);
	}
	
	/**
	 * Sorts in place by ascending order and returns the same Vector. Equal orders keep their
	 * relative position, since only a strictly greater order swaps. An empty Vector comes back
	 * untouched.
	 */
	private static Vector sortSkills(Vector v) {
		if (!v.isEmpty()) {
			Skill[] arr = new Skill[v.size()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = (Skill) v.elementAt(i);
			}
			v.removeAllElements();
			int n = arr.length;
			for (int i = 0; i < arr.length - 1; i++) {
				for (int j = 0; j < n - 1 - i; j++) {
					if (arr[j].id > arr[j + 1].id) {
						Skill tmp = arr[j];
						arr[j] = arr[j + 1];
						arr[j + 1] = tmp;
					}
				}
			}
			// add back in sorted order
			for (int i = 0; i < arr.length; i++) v.addElement(arr[i]);
		}
		return v;
	}
	
	private void handleSystemMenuInput() {
		// Moving up from the first entry wraps to the last one.
		if (isKeyPressed(260)) {
			if ((--systemMenuIndex) < 0) {
				systemMenuIndex = menuCount-1;
			}
			return;
		}
		if (isKeyPressed(2056)) {
			// Moving down wraps through the modulo, so menuCount must be above zero here or the
			// division throws.
			systemMenuIndex = (byte) ((systemMenuIndex + 1) % menuCount);
			return;
		}
		if (isKeyPressed(176)) {
			switch (systemMenuIndex) {
				case 0:
					// Entries 0 and 3 both drop the heroes, the party and the mode flags before
					// leaving, so the next game starts from an empty party.
					for (int i = 0; i < heroes.length; i++) {
						heroes[i] = null;
					}
					riding = false;
					rideSwapPending = false;
					cameraLocked = false;
					party.removeAllElements();
					if (hasSaveRecord()) {
						loadingSave = true;
					} else {
						newGamePending = true;
					}
					enterState((byte) 10, 7);
					return;
				case 1:
					enterState((byte) 7, 4);
					return;
				case 2:
					enterState((byte) 6, 4);
					return;
				case 3:
					for (int i = 0; i < heroes.length; i++) {
						heroes[i] = null;
					}
					riding = false;
					rideSwapPending = false;
					cameraLocked = false;
					party.removeAllElements();
					// The state change comes before resetGameState, so the reset sees the new
					// state.
					enterState((byte) 4, 7);
					resetGameState();
					return;
			}
			return;
		}
		if (isKeyPressed(64)) {
			enterState((byte) 15, 4);
		}
	}

	private void drawSplash(Graphics g) {
		// Counts frames: below 30 shows the first image on orange, 30 to 60 the second on white,
		// and above 60 moves on.
		splashFrames++;
		if (splashFrames > 60) {
			enterState((byte) 2, 6);
		}else {
			fillScreen(g, 0xFF9000);
			if (splashFrames < 30) {
				g.drawImage(getImage(40-5), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}else {
				fillScreen(g, 0xFFFFFF);
				g.drawImage(getImage(20-5), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	public final void run() {
		while (!quitRequested) {
			try {
				// drawReveal sets selectedItem to -1 once the reveal is complete, which lets the
				// loop finish the transition and start the next screen.
				if (selectedItem == -1) {
					updateKeyState();
					dispatchInput();
				}
				if (currentState == 10 && !inTransition) {
					updateScript();
				}
				frameStartTime = System.currentTimeMillis();
				if (inTransition) {
					finishTransition();
				} else {
					repaint();
					serviceRepaints();
					// After the repaint, frameStartTime holds how long the frame took, not when it
					// started.
					frameStartTime = System.currentTimeMillis() - frameStartTime;
					// State 10 gets a 40 ms pause and every other state 50 ms.
					if (currentState == 10) {
						sleep(40);
					} else {
						sleep(50);
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		stopSound(currentSoundId, true);
		game.exitApp();
	}

	/**
	 * Busy-waits and yields instead of using Thread.sleep, which keeps the thread runnable for the
	 * whole pause.
	 */
	private static void sleep(int millis) {
		long start = System.currentTimeMillis();
		do {
			Thread.yield();
		} while (System.currentTimeMillis() - start < millis);
	}
	
	// reveals the image one more line per call in every strip, then draws it whole
	private static void drawReveal(Graphics g, Image image, int x, int y) {
		if (revealLines < revealStripHeight) {
			revealLines++;
			// The pre-decrement draws strips revealStripCount-1 down to 0; with revealStripCount 6
			// that is strips 5, 4, 3, 2, 1 and 0.
			for (int row = revealStripCount; --row >= 0;) {
				drawClipped(g, image, x, y + row * revealStripHeight, 0, row * revealStripHeight, image.getWidth(), revealLines);
			}
			return;
		}
		selectedItem = -1;
		g.drawImage(image, x, y, 0);
	}
	
	// runs one script command; scriptOpFirstCall marks its first call, later calls wait until it
	// may advance
	private static void runScriptCommand(short[] args) {
		// While a notice is open or messages are queued the command is left as it is and retried
		// later.
		if (noticeOpen) {
		} else {
			if (!messageQueue.isEmpty()) {
				// no commands while messages are queued
			} else {
				switch (args[0]) {
					case 9: {
						short opt = args[4];
						if (scriptOpFirstCall) {
							switch (opt) {
								case 0: {
									openInfo(getString(args[1]), getString(args[2]), args[3]);
									break;
								}
								case 1: {
									showNotice(getString(args[2]));
									break;
								}
								case 2: {
									showPanel(getString(args[2]));
									break;
								}
							}
							scriptOpFirstCall = false;
						} else {
							switch (opt) {
								case 0:
									if (firstRun) {
										closeInfo();
										advanceOp();
									}
									break;
								case 1:
									if (noticeDone) {
										closeNotice();
										advanceOp();
									}
									break;
								case 2:
									if (panelDone) {
										closePanel();
										advanceOp();
									}
									break;
							}
						}
						break;
					}
					case 10: {
						// Waits until the key whose bit is args[1] is pressed.
						if (isKeyPressed(1 << args[1])) advanceOp();
						break;
					}
					case 11: {
						if (scriptOpFirstCall) {
							beginFade(args[1]);
							scriptOpFirstCall = false;
						} else {
							if (maskFadeDone) advanceOp();
						}
						break;
					}
					case 12: {
						if (scriptOpFirstCall) {
							setCameraFocus(getSprite(args[1]), args[2] == 1);
							scriptOpFirstCall = false;
							cameraPanning = true;
							mapBufferDirty = true;
						} else {
							if (isCameraSettled) {
								cameraPanning = false;
								advanceOp();
							}
						}
						break;
					}
					case 13: {
						short opt = args[1];
						if (scriptOpFirstCall) {
							switch (opt) {
								case 0: {
									startBlink(args[2]);
									break;
								}
								case 1: {
									startShake(args[2]);
									break;
								}
							}
							scriptOpFirstCall = false;
						} else {
							switch (opt) {
								case 0:
									if (blinkDone) {
										stopBlink();
										advanceOp();
									}
									break;
								case 1:
									if (screenShakeDone) {
										stopShake();
										advanceOp();
									}
									break;
							}
						}
						break;
					}
					case 14: {
						if (acceptQuest(args[1], args[2], args[3])) advanceOp();
						break;
					}
					case 15: {
						if (completeQuest(args[1])) advanceOp();
						break;
					}
					case 16: {
						if (scriptOpFirstCall) {
							if (addBagItem(args[1], true, args[2])) {
								// On top of the bag item, the same amount is added to the matching
								// bag entry when one exists.
								if (bag.findById(args[1]) != null) bag.findById(args[1]).stackCount += args[2];
								refreshCollectProgress();
							}
							scriptOpFirstCall = false;
						} else {
							if (noticeDone) {
								closeNotice();
								advanceOp();
							}
						}
						break;
					}
					case 17: {
						if (scriptOpFirstCall) {
							addOwnedEquipment(args[1], true);
							scriptOpFirstCall = false;
						} else {
							if (noticeDone) {
								closeNotice();
								advanceOp();
							}
						}
						break;
					}
					case 18: {
						if (scriptOpFirstCall) {
							getInstance().openGoodsShop(args[1], args[2], args[3]);
							scriptOpFirstCall = false;
						} else {
							if (goodsShopDone) advanceOp();
						}
						break;
					}
					case 19: {
						if (scriptOpFirstCall) {
							getInstance().openEquipShop(args[1], args[2], args[3]);
							scriptOpFirstCall = false;
						} else {
							if (buyListPending) advanceOp();
						}
						break;
					}
					case 21: {
						riding = false;
						rideSwapPending = false;
						rippleActive = false;
						cameraLocked = false;
						advanceOp();
						// advanceOp runs first, and it goes straight on into the following
						// commands, so any of them that finish at once run before the scene is
						// entered.
						enterScene(args[1], args[2], args[3], args[4]);
						break;
					}
					case 22: {
						short val1 = args[1], val2 = args[2];
						if (val2 == 0) {
							stopCurrentSound();
							playSound(val1, -1);
						} else {
							stopCurrentSound();
						}
						advanceOp();
						break;
					}
					case 23: {
						short val1 = args[1], val2 = args[2];
						short val3 = args[3];
						
						advanceOp();
						// The two -1 markers let command 26 know that this setup has run.
						entryX = -1;
						entryY = -1;
						savedAllyX = new int[loadSize];
						savedAllyY = new int[loadSize];
						// Keeps the current x and baseY of the first loadSize allies, so allyList
						// must hold at least that many.
						for (int i=0; i<loadSize; i++) {
							savedAllyX[i] = allyList[i].x;
							savedAllyY[i] = allyList[i].baseY;
						}
						entryAction = Actor.team[0].getAction();
						
						raidBackground = val1;
						raidMode = val2;
						
						raidEnemyIds = new int[val3];
						raidEnemyLevels = new int[val3];
						
						for (int i=0; i<raidEnemyIds.length; i++)
							raidEnemyIds[i] = args[4+i];
						for (int i=0; i<raidEnemyLevels.length; i++)
							raidEnemyLevels[i] = args[7+i];
						
						if (raidMode == 0) Actor.team[0].linked.setFlag(16, true);
						Main.canvas.enterState((byte) 28, 7);
						break;
					}
					case 25: {
						short val1 = args[1], val2 = args[2], val3 = args[3];
						Actor actor = getSprite(val1);
						// Flags 8 and 128 always get the same value; flag 16 is set only when val3
						// is 0.
						actor.setFlag(8, val2 != 0);
						actor.setFlag(128, val2 != 0);
						actor.setFlag(16, val3 == 0);
						advanceOp();
						break;
					}
					case 26: {
						if (Actor.team[0] != null) {
							// The team leader is moved only after command 23 has set both markers
							// to -1.
							if (entryX == -1 && entryY == -1) {
								Actor.team[0].x = args[1];
								Actor.team[0].baseY = args[2];
								Actor.team[0].y = Actor.team[0].baseY;
								setCameraFocus(Actor.team[0], true);
							}
						}
						advanceOp();
						break;
					}
					case 27: {
						// args[1]: follower slot, args[2]: 1 removes it, 2 adds it
						short val1 = args[1], val2 = args[2];
						switch (val2) {
							case 1: {
								switch (val1) {
									case 1: {
										for (int i = 0; i < allyList.length; i++) {
											// Slots 1, 2 and 3 match ally kinds 5, 6 and 7 and
											// party ids 1, 2 and 3.
											if (allyList[i].kind == 5) {
												Actor.team[1] = null;
											}
										}
										for (int i = 0; i < party.size(); i++) {
											if (((Combatant) party.elementAt(i)).id == 1) {
												party.removeElementAt(i);
											}
										}
										break;
									}
									case 2: {
										for (int i = 0; i < allyList.length; i++) {
											if (allyList[i].kind == 6) {
												Actor.team[2] = null;
											}
										}
										for (int i = 0; i < party.size(); i++) {
											if (((Combatant) party.elementAt(i)).id == 2) {
												party.removeElementAt(i);
											}
										}
										break;
									}
									case 3: {
										for (int i = 0; i < allyList.length; i++) {
											if (allyList[i].kind == 7) {
												Actor.team[3] = null;
											}
										}
										for (int i = 0; i < party.size(); i++) {
											if (((Combatant) party.elementAt(i)).id == 3) {
												party.removeElementAt(i);
											}
										}
										break;
									}
								}
								break;
							}
							case 2: {
								switch (val1) {
									case 1: {
										// If several allies have the same kind, the last one in
										// allyList fills the slot.
										for (int i = 0; i < allyList.length; i++) {
											if (allyList[i].kind == 5) {
												Actor.team[1] = allyList[i];
											}
										}
										if (riding) {
											Actor.team[1].setFlag(8, true);
											Actor.team[1].setFlag(16, true);
										}
										Actor.team[1].follow(Actor.team[0]);
										Actor.team[1].setAction(Actor.team[0].getAction(), true);
										if (!isHeroInParty(1)) addHeroForActor(Actor.team[1]);
										break;
									}
									case 2: {
										for (int i = 0; i < allyList.length; i++) {
											if (allyList[i].kind == 6) {
												Actor.team[2] = allyList[i];
											}
										}
										if (riding) {
											Actor.team[2].setFlag(8, true);
											Actor.team[2].setFlag(16, true);
										}
										Actor.team[2].follow(Actor.team[0]);
										Actor.team[2].setAction(Actor.team[0].getAction(), true);
										if (!isHeroInParty(2)) addHeroForActor(Actor.team[2]);
										break;
									}
									case 3: {
										for (int i = 0; i < allyList.length; i++) {
											if (allyList[i].kind == 7) {
												Actor.team[3] = allyList[i];
											}
										}
										if (riding) {
											Actor.team[3].setFlag(8, true);
											Actor.team[3].setFlag(16, true);
										}
										Actor.team[3].follow(Actor.team[0]);
										Actor.team[3].setAction(Actor.team[0].getAction(), true);
										if (!isHeroInParty(3)) addHeroForActor(Actor.team[3]);
										break;
									}
								}
								break;
							}
						}
						advanceOp();
						break;
					}
					case 29: {
						if (scriptOpFirstCall) {
							showSavePrompt();
							scriptOpFirstCall = false;
						} else {
							if (!choiceVisible) advanceOp();
						}
						break;
					}
					case 30: {
						if (scriptOpFirstCall) {
							showHint(args[1], args[2] == 0, getString(args[3]));
							scriptOpFirstCall = false;
						} else {
							if (hintDone) advanceOp();
						}
						break;
					}
					case 31: {
						// plays an action on a sprite and waits until it has ended more than args[3] times
						Actor sprite = getSprite(args[1]);
						if (scriptOpFirstCall) {
							battleRound = args[3];
							battleCount = 0;
							sprite.setAction(args[2], true);
							scriptOpFirstCall = false;
						} else {
							if (sprite != null) {
								// Advances only after the animation has ended args[3]+1 times;
								// with args[3] of 0, one end is enough.
								if (battleCount > battleRound) {
									advanceOp();
								} else {
									if (sprite.finished) battleCount++;
								}
							} else {
								advanceOp();
							}
						}
						break;
					}
					case 32: {
						fullScreen = args[2] != 0;
						advanceOp();
						break;
					}
					case 33: {
						addGold(args[1], args[2] == 0);
						distributeExp(args[3], args[4] == 0);
						addCultivationPoints(args[5], args[6] == 0);
						
						advanceOp();
						break;
					}
					case 36: {
						advanceOp();
						cursorIndex = args[1];
						cursorY2 = args[2];
						break;
					}
					case 37: {
						advanceOp();
						fullScreenAnimSprite = createSprite(args[1], 0, false);
						fullScreenAnimSprite.setAction(args[2], true);
						fullScreenAnimMinFrames = args[3];
						fullScreenAnimSprite.x = 120;
						fullScreenAnimSprite.y = 160;
						fullScreenAnimFrames = 0;
						fullScreenAnimActive = true;
						break;
					}
					case 38: {
						advanceOp();
						lastShakePattern = args[1];
						getInstance().setShake(lastShakePattern, 2, true);
						break;
					}
					case 39: {
						advanceOp();
						allowSkip = args[1] == 0;
						break;
					}
					case 40: {
						advanceOp();
						cameraLocked = args[1] == 0;
						cameraTarget = args[2]+args[3];
						cursorY = args[3];
						mapWave.mode = args[4];
						Camera.configure(args[5]);
						break;
					}
					case 41: {
						advanceOp();
						if (args[1] == 0) {
							getSprite(args[2]).photoMode = true;
							getSprite(args[2]).photoEnd = args[3]+args[4];

							try {
								// The off-screen buffer matches the sprite's photo size, and photoWave
								// draws into it.
								backBuffer = Image.createImage(getSprite(args[2]).photoWidth,
									getSprite(args[2]).photoHeight);
								backGfx = backBuffer.getGraphics();
								photoWave = new Camera(backBuffer);
							} catch (Exception exception) {
								exception.printStackTrace();
							}

							getSprite(args[2]).photoDelay = args[4];
							photoWave.mode = args[5];
							Camera.configure(args[6]);
						} else {
							backBuffer = null;
							photoWave = null;
							backGfx = null;
							getSprite(args[2]).photoMode = false;
						}
						break;
					}
					case 42: {
						// fade: target 0 fades up to 250, target 1 fades down to 10
						if (scriptOpFirstCall) {
							fadeActive = args[1] == 0;
							fadeDirection = args[2];
							// Target 0 starts fully clear and waits for alpha 250; target 1 starts
							// at 255 and waits for 10.
							if (fadeDirection == 0) {
								fadeAlpha = 0;
							} else if (fadeDirection == 1) {
								fadeAlpha = 255;
							}
							scriptOpFirstCall = false;
						} else {
							if (fadeDirection == 0) {
								if (fadeAlpha >= 250) advanceOp();
							} else if (fadeDirection == 1) {
								if (fadeAlpha <= 10) advanceOp();
							}
						}
						break;
					}
					case 43: {
						advanceOp();
						// Sets every level to the chest's maxLevel and applies one bonus per level
						// step. In this branch applyLevelGrowth runs once per level entry, not once per
						// hero.
						if (args[1] == 0) { // max
							for (int i = 0; i < party.size(); i++) {
								for (int j = 0; j < heroes[((Combatant) party
										.elementAt(i)).id].ranks.length; j++) {
									heroes[((Combatant) party.elementAt(i)).id].ranks[j] = roleDefs[heroes[((Combatant) party
											.elementAt(i)).id].id].maxRank;
									for (int k = 0; k < roleDefs[heroes[((Combatant) party
										.elementAt(i)).id].id].maxRank; k++) {
										applyStatBonus(heroes[((Combatant) party.elementAt(i)).id], j, k,
												false, true);
									}
									applyLevelGrowth(heroes[((Combatant) party.elementAt(i)).id].id, 0, false);
								}
							}
						} else if (args[1] == 1) { // min
							for (int i = 0; i < party.size(); i++) {
								// Skills are cleared for the whole party before any level is
								// reset.
								heroes[((Combatant) party.elementAt(i)).id].skills.removeAllElements();
							}
							for (int i = 0; i < party.size(); i++) {
								for (int j = 0; j < heroes[((Combatant) party
										.elementAt(i)).id].ranks.length; j++) {
									heroes[((Combatant) party.elementAt(i)).id].ranks[j] = 0;
									for (int k = 0; k < roleDefs[heroes[((Combatant) party
											.elementAt(i)).id].id].maxRank; k++) {
										applyStatBonus(heroes[((Combatant) party.elementAt(i)).id], j, k,
											false, false);
									}
								}
								applyLevelGrowth(heroes[((Combatant) party.elementAt(i)).id].id, 0, false);
							}
						}
						break;
					}
					case 45: {
						if (scriptOpFirstCall) {
							showHint(args[1], args[2] == 0, getString(args[3]));
							Main.canvas.enterState((byte) 14, 6);
							scriptOpFirstCall = false;
						} else {
							if (hintDone) advanceOp();
						}
						break;
					}
				}
			}
		}
	}

	// /////////////////////////////////////////////////////

	private static int readScript(int pos) {
		// Position 0 is skipped: it reads nothing and returns 1.
		if (pos == 0) return pos+1;
		
		scriptCount = readByte(sceneData, pos);
		pos++;
		
		// Layout: a byte script count, then per script a short value kept in palette, a short
		// command count, and per command a keyword byte, an argument-count byte and that many
		// shorts. A command with 2 arguments takes 6 bytes and becomes a short[3].
		scriptCommands = new short[scriptCount][][];
		palette = new short[scriptCount];
		
		for (int k = 0; k < scriptCommands.length; k++) {
			palette[k] = readShort(sceneData, pos);
			pos += 2;
			
			short nums = readShort(sceneData, pos);
			pos += 2;
			
			scriptCommands[k] = new short[nums][];
			
			for (int cmdIdx = 0; cmdIdx < nums; cmdIdx++) {
				byte cmdKeyword = readByte(sceneData, pos);
				pos++;
				
				int num = readByte(sceneData, pos);
				
				pos++;
				
				scriptCommands[k][cmdIdx] = new short[num+1];
				
				scriptCommands[k][cmdIdx][0] = cmdKeyword;
				
				for (int i=1; i<=num; i++) {
					scriptCommands[k][cmdIdx][i] = readShort(sceneData, pos);
					pos+=2;
				}
			}
		}
		
		return pos;
	}

	public static void startScript(int cmdIdx) {
		// scriptOpFirstCall true marks the first call of the first command, so its setup runs.
		scriptRunning = true;
		currentScript = cmdIdx;
		scriptPc = 0;
		scriptOpFirstCall = true;
	}

	private static void stopScript() {
		scriptRunning = false;
		scriptPc = -1;
		currentScript = -1;
		scriptOpFirstCall = false;
	}

	public static void updateScript() {
		if (!scriptRunning) return;
		
		// Runs only the current command; advanceOp chains on to the ones after it in the same
		// call.
		executeOp(scriptCommands[currentScript][scriptPc]);
	}

	private static void executeOp(short[] cmd) {
		switch(cmd[0]) {
			case -1:
				advanceOp();
				break;
			// cmd[2] is the comparison code passed to testCondition; the jump target is the last
			// argument.
			case 1: // test a variable; jump to the last argument when false
			{
				boolean expr = false;
				
				short cur = cmd[1];
				short arg1 = cmd[2];
				
				switch(cmd[3]) {
					case 0: // compare with a constant
						// Variable 99 gets a fresh randomInRange value before every constant
						// comparison.
						if (cur == 99) animTable[cur] = (short) randomInRange(0,0,99);
						expr = testCondition(animTable[cur], arg1, cmd[4]);
						break;
					case 1: // compare with another variable
						expr = testCondition(animTable[cur], arg1, animTable[cmd[5]]);
						break;
				}
				
				if (expr) {
					advanceOp();
				} else {
					// Jumps set scriptPc and then advance, so execution resumes at the command
					// after the target; a target of 5 runs command 6 next.
					scriptPc = cmd[cmd.length-1];
					advanceOp();
				}
			}
			break;
			case 0: // compute a variable
			{
				short k = cmd[1];
				
				switch(cmd[3]) {
					case 0: // with a constant
						// cmd[2] is the operation code handed to applyOperator.
						animTable[k] = applyOperator(animTable[k], cmd[2], cmd[4]);
						break;
					case 1: // with another variable
						animTable[k] = applyOperator(animTable[k], cmd[2], animTable[cmd[5]]);
						break;
				}
				
				advanceOp();
			}
			break;
			case 2:
				scriptPc = cmd[1];
				advanceOp();		
				break;
			case 3:
				advanceOp();
				break;
			case 4:
				advanceOp();
				break;
			case 5:
				scriptPc = cmd[1];
				advanceOp();
				break;
			case 6:
				scriptPc = cmd[1];
				advanceOp();
				break;
			case 7:
				stopScript();
				break;
			case 8:
				// The current script index is also used as the sprite id; this command does not
				// advance on its own.
				getSprite(currentScript).trigger(cmd[1]);
				break;
			default:
				runScriptCommand(cmd);
				break;
		}
	}

	static void advanceOp() {
		// Setting scriptOpFirstCall tells the next command that this is its first call.
		scriptOpFirstCall = true;
		
		scriptPc++;
		// Reaching the last entry of a script stops it, so that entry never runs.
		if (scriptPc < scriptCommands[currentScript].length-1) {
			executeOp(scriptCommands[currentScript][scriptPc]);
		} else {
			stopScript();
		}
	}
	
	/**
	 * t picks the test: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=; any other code gives false.
	 */
	private static boolean testCondition(int a, int t, int b) {
		switch(t) {
			case 0:
				return a < b;
			case 1:
				return a <= b;
			case 2:
				return a > b;
			case 3:
				return a >= b;
			case 4:
				return a == b;
			case 5:
				return a != b;
		}
		return false;
	}

    private void paintSlide(Graphics g) {
        if (!this.animated) {
            return;
        }
        fillScreen(g, 0);
        g.drawImage(getImage(33), 70, 133, 0);
        // The four sprites follow each other 40 px apart along y 280. Their x is driven by the
        // transition progress in transitionProgress.
        this.loadingSprites[0].draw(g, 0 + this.transitionProgress, 280, false, false, false);
        this.loadingSprites[2].draw(g, -40 + this.transitionProgress, 280, false, false, false);
        this.loadingSprites[3].draw(g, -80 + this.transitionProgress, 280, false, false, false);
        this.loadingSprites[1].draw(g, -120 + this.transitionProgress, 280, false, false, false);
        for (int i = 0; i < this.loadingSprites.length; i++) {
            this.loadingSprites[i].update();
        }
    }

    private static void showScrollText(String text, boolean clear, boolean scroll, Image bg) {
        helpTexts = wrapText(text, font, 240, '^');
        // Scrolling starts at 320, the bottom of the 240x320 screen, so the text enters from
        // below.
        helpIndex = helpTexts.length * rowHeight;
        helpPage = 320;
        helpCount = 0;
        clearBackground = clear;
        backgroundImage = bg;
        autoScroll = scroll;
    }

    /**
     * The text moves up 2 px per call, and helpIndex is the total text height in pixels.
     */
    private static void updateScroll() {
        helpPage -= 2;
        int end = helpPage + helpIndex;
        if (currentState != 6 && currentState != 5) {
            // stop once the last line is on screen, then close after a pause if requested
            if (end < 320) {
                helpPage += 2;
                // Once the text has stopped, an auto-scroll panel closes on the 42nd further call.
                if (autoScroll && helpCount++ > 40) {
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
        evictImage(backgroundImage);
        backgroundImage = null;
    }

    private static void paintScrollText(Graphics g) {
        if (clearBackground) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        // helpTexts must be set, so this is only valid between showScrollText and closeScrollText.
        for (int i = 0; i < helpTexts.length; i++) {
            g.setColor(clearBackground ? 16777215 : 0);
            g.drawString(helpTexts[i], 120, (i * rowHeight) + helpPage, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void openInfo(String title, String text, int icon) {
        // icon is 1-based into panelIds, and 0 means no icon. closeInfo uses the same numbering to
        // release the image.
        if (icon != 0) {
            iconSheet = getImage(panelIds[icon - 1]);
        }

        // Actors with action 4 or above are set back to action minus 4.
        for (int i = 0; i < Actor.team.length; i++) {
            if (Actor.team[i] != null && Actor.team[i].getAction() >= 4) {
                Actor.team[i].setAction(Actor.team[i].getAction() - 4, true);
            }
        }
        selectedRow = 0;
        selectedCol = randomInRange(0, 1, 2);
        infoBoxGrown = false;
        if (iconSheet != null) {
            revealStripCount = 6;
            // The icon sheet holds 6 frames stacked vertically, so one frame is a sixth of its
            // height.
            revealStripHeight = iconSheet.getHeight() / 6;
            revealLines = 0;
        }
        infoOpen = true;
        firstRun = false;
        infoTitle = title;
        infoIndex = icon;
        // Centres the title inside nameBoxWidth after a 5 px margin. For example, a width of 100
        // and a title 60 wide give 5 + 20 = 25.
        infoTitleX = 5 + (nameBoxWidth - font.stringWidth(title)) / 2;
        infoLines = new String[3];
        glyphs = new char[2][];
        infoLineIdx = 0;
        infoCharIdx = 0;
        infoWrapped = false;
        parseInfoText(text);
        nextTextChunk();
        // parseInfoText must have filled infoLines[2] with a non-null string. If that string is not
        // empty, it must be valid hex after its first two characters, otherwise parseInt throws.
        if (!infoLines[2].equals("")) {
            Integer.parseInt(infoLines[2].substring(2, infoLines[2].length()), 16);
        }
        clearInput();
    }

    private static void closeInfo() {
        infoOpen = false;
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
     * The first call runs the leave and command hooks once, guarded by transitionHooksRun. An animated
     * transition then returns on every call until the thread has pushed transitionProgress to 256. A
     * non-animated one completes in this same call.
     */
    private void finishTransition() {
        if (!this.transitionHooksRun) {
            if ((this.transitionFlags & 2) != 0) {
                onStateLeave(this.previousState);
            }
            if ((this.transitionFlags & 4) != 0) {
                onStateEnter(this.targetState);
            }
            if (!this.animated) {
                this.transitionProgress = 254;
            }
            this.transitionHooksRun = true;
        }
        if ((!this.transitionHooksRun || this.transitionProgress < 256) && this.animated) {
            return;
        }
        this.inTransition = false;
        clearInput();
        currentState = this.targetState;
        // Setting 256 here also stops the progress thread if it is still running.
        this.transitionProgress = 256;
        startFade();
        releaseLoadingImage();
        if ((this.transitionFlags & 0x10) != 0) {
            playSound(currentSoundId, currentSoundLoops);
        }

    }

    private void startTransition() {
        this.transitionHooksRun = false;
        this.inTransition = true;
        this.transitionProgress = 0;
        this.transitionStep = 1;
        if (this.animated) {
            getImage(33);
            for (int i = 0; i < this.loadingSprites.length; i++) {
                if (this.loadingSprites[i] == null) {
                    this.loadingSprites[i] = createSprite(4 + i, 0, false);
                    this.loadingSprites[i].setAction(6, true);
                }
            }
            // This thread is started only for animated transitions. It moves transitionProgress from 0
            // towards 256 by transitionStep every 30 ms and repaints each step.
            new Thread() {
                public final void run() {
                    // The loop ends only when transitionProgress equals exactly 256. The clamp below keeps
                    // the progress from stepping past that value, which would leave this loop
                    // running forever.
                    while (transitionProgress != 256) {
                        transitionProgress += transitionStep;
                        // Before finishTransition sets transitionHooksRun the step stays at 1. After that it
                        // jumps to the cap of 10, so the rest of the slide finishes quickly.
                        if (transitionHooksRun) {
                            if (animated) {
                                transitionStep += 10;
                                if (transitionStep > 10) {
                                    transitionStep = 10;
                                }
                            } else {
                                transitionProgress = 256;
                            }
                        }
                        if (transitionProgress > 256) {
                            transitionProgress = 256;
                        }
                        try {
                            repaint();
                            serviceRepaints();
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
     * transitionFlags is a bit set. Bit 1 animates the transition, 2 calls onStateLeave with the
     * old state, and 4 calls onStateEnter with the new state. Bit 8 stops the current sound first,
     * and 0x10 plays currentSoundId/currentSoundLoops once the transition ends.
     */
    public final void enterState(byte targetState, int transitionFlags) {
        clearInput();
        this.transitionFlags = transitionFlags;
        if ((transitionFlags & 8) != 0) {
            stopCurrentSound();
        }
        splashFrames = 0;
        this.targetState = targetState;
        // The old state is kept so finishTransition can leave it. currentState changes only when
        // the transition completes.
        previousState = currentState;
        this.animated = (transitionFlags & 1) != 0;
        startTransition();
    }

    /**
     * Folds a and b with operator code op. Codes 0, 7 and 11 use only b, and code 6 adds exactly
     * like code 1. Any unknown code returns a. Codes 4 and 5 throw ArithmeticException when b is
     * 0.
     */
    private static short applyOperator(int a, int op, int b) {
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
     * The game is paused and the sound stopped whenever the canvas is hidden. canvasHidden stays true
     * until showNotify.
     */
    public final void hideNotify() {
        canvasHidden = true;
        paused = true;
        stopSound(currentSoundId, false);
    }

    public final void showNotify() {
        canvasHidden = false;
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
                    scrollOffset = (count - 2) * rowHeight;
                    selectionRow = 2;
                }
                break;
            case 5:
            case 4:
            case 0:
                if (count > 4) {
                    scrollOffset = (count - 4) * rowHeight;
                    selectionRow = 4;
                }
                break;
            default:
                if (count > 5) {
                    scrollOffset = (count - 5) * rowHeight;
                    selectionRow = 5;
                }
                break;
        }
        y -= scrollOffset;
        g.setColor(bgColor);
        g.fillRect(x, oy, width, height);
        if (type != -1) {
            g.setColor(borderColor);
            g.fillRect(x, oy + (selectionRow * rowHeight), width, rowHeight);
            // scroll bar
            g.setColor(bgColor);
            g.fillRect(x + width + 3, oy, 3, height);
            g.setColor(borderColor);
            // The thumb is height/visibleRows tall and moves down by that amount for each selected
            // index.
            g.fillRect(x + width + 3, oy + (count * height / visibleRows), 3, height / visibleRows);
            cooldown += 5;
            // Rows are read with elementAt(0..visibleRows-1), so items needs at least visibleRows
            // elements. Null entries are skipped.
            for (int i = 0; i < visibleRows; i++) {
                // Row text is clipped to the list box so scrolled rows do not spill outside it.
                // The clip is widened back to the full column height after each row.
                g.setClip(x, oy, width, height);
                switch (type) {
                    case 0:
                        if ((Skill) items.elementAt(i) != null) {
                            drawBlackText(g, ((Skill) items.elementAt(i)).name, x, y + (i * rowHeight));
                            drawBlackText(g, String.valueOf(((Skill) items.elementAt(i)).cost), (x + width) - font.stringWidth(String.valueOf(((Skill) items.elementAt(i)).cost)), y + (i * rowHeight));
                            break;
                        }
                        continue;
                    case 1:
                        if ((Item) items.elementAt(i) != null) {
                            drawBlackText(g, ((Item) items.elementAt(i)).name, x, y + (i * rowHeight));
                            drawBlackText(g, String.valueOf(((Item) items.elementAt(i)).stackCount), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).stackCount)), y + (i * rowHeight));
                        }
                        g.setClip(x, 0, width, 320);
                        continue;
                    case 2:
                        if ((EquipData) items.elementAt(i) != null) {
                            for (int j = 0; j < itemDefs[((EquipData) items.elementAt(i)).defIndex].heroIds.length; j++) {
                                if (findByte(itemDefs[((EquipData) items.elementAt(i)).defIndex].heroIds, ((Combatant) party.elementAt(equipMemberIndex)).id) != -1) {
                                    switch (itemDefs[((EquipData) items.elementAt(i)).defIndex].quality) {
                                        case 0:
                                            drawBlackText(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * rowHeight));
                                            break;
                                        case 1:
                                            drawBlackText(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * rowHeight));
                                            break;
                                        case 2:
                                            drawBlackText(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * rowHeight));
                                            break;
                                        case 3:
                                            drawBlackText(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * rowHeight));
                                            break;
                                    }
                                    g.drawImage(getImage(65), ((x + width) - 13) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)) - 5, (y + 5) + (i * rowHeight), Graphics.TOP | Graphics.LEFT);
                                    drawDigits(g, getImage(72), String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level), "0123456789/[", (x + width) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)), (y + 5) + (i * rowHeight), 6, 9, 0, 1, String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level).length());
                                } else {
                                    drawBlackText(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * rowHeight));
                                    g.drawImage(getImage(65), ((x + width) - 13) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)) - 5, (y + 5) + (i * rowHeight), Graphics.TOP | Graphics.LEFT);
                                    drawDigits(g, getImage(72), String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level), "0123456789/[", (x + width) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level)), (y + 5) + (i * rowHeight), 6, 9, 0, 1, String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level).length());
                                }
                            }
                        }
                        g.setClip(x, 0, width, 320);
                        continue;
                    case 3:
                        if ((Settings) items.elementAt(i) != null) {
                            drawBlackText(g, ((Settings) items.elementAt(i)).title, x, y + (i * rowHeight));
                            drawBlackText(g, ((Settings) items.elementAt(i)).completed ? "已完成" : "未完成", (x + width) - font.stringWidth("未完成"), y + (i * rowHeight));
                        }
                        continue;
                    case 4:
                        if ((Item) items.elementAt(i) != null) {
                            drawBlackText(g, ((Item) items.elementAt(i)).name, x, y + (i * rowHeight));
                            if (currentState == 27) {
                                if (displayMode == 1) {
                                    drawBlackText(g, String.valueOf(((Item) items.elementAt(i)).stackCount), (x + (width / 2)) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).stackCount)), y + (i * rowHeight));
                                    // With displayMode 1 the list shows quantity and a quarter of
                                    // the price, so a price of 100 shows as 25.
                                    drawBlackText(g, String.valueOf(((Item) items.elementAt(i)).price / 4), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).price / 4)), y + (i * rowHeight));
                                } else if (displayMode == 0) {
                                    drawBlackText(g, String.valueOf(((Item) items.elementAt(i)).price), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).price)), y + (i * rowHeight));
                                }
                            } else {
                                drawBlackText(g, String.valueOf(((Item) items.elementAt(i)).stackCount), (x + width) - font.stringWidth(String.valueOf(((Item) items.elementAt(i)).stackCount)), y + (i * rowHeight));
                            }
                        }
                        g.setClip(x, 0, width, 320);
                        continue;
                    case 5:
                        if ((EquipData) items.elementAt(i) != null) {
                            drawBlackText(g, itemDefs[((EquipData) items.elementAt(i)).defIndex].name, x, y + (i * rowHeight));
                            if (buySellTab == 0) {
                                drawBlackText(g, String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price), (x + width) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price)), y + (i * rowHeight));
                            } else if (buySellTab == 1) {
                                drawBlackText(g, String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price / 4), (x + width) - font.stringWidth(String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].price / 4)), y + (i * rowHeight));
                            }
                            g.drawImage(getImage(65), x + font.stringWidth("四个文字") + 5, (y + 5) + (i * rowHeight), Graphics.TOP | Graphics.LEFT);
                            drawDigits(g, getImage(72), String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level), "0123456789/[", x + font.stringWidth("四个文字") + 5 + 13, (y + 5) + (i * rowHeight), 6, 9, 0, 1, String.valueOf(itemDefs[((EquipData) items.elementAt(i)).defIndex].level).length());
                        }
                        break;
                    case 6:
                        if ((ForgeData) items.elementAt(i) != null) {
                            drawBlackText(g, forgeTable[((ForgeData) items.elementAt(i)).recipeIndex].name, x, y + (i * rowHeight));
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
                    drawScrollingText(g, GameEngine.skillDefs[((Skill) items.elementAt(count)).id].description, x + 10, oy + (6 * rowHeight), baseSpeed, width);
                    break;
                case 1:
                    drawScrollingText(g, cursorPanel.current().description, x + 10, oy + (6 * rowHeight), baseSpeed, width);
                    break;
                case 2:
                    drawScrollingText(g, itemDefs[((EquipData) items.elementAt(count)).defIndex].description, x + 10, oy + (3 * rowHeight), baseSpeed, width);
                    break;
                case 4:
                    drawScrollingText(g, cursorPanel.current().description, x + 10, oy + (5 * rowHeight), baseSpeed, width);
                    break;
                case 5:
                    drawScrollingText(g, itemDefs[((EquipData) items.elementAt(count)).defIndex].description, x + 10, oy + (5 * rowHeight), baseSpeed, width);
                    break;
                case 6:
                    drawScrollingText(g, forgeTable[((ForgeData) items.elementAt(count)).recipeIndex].description, x + 10, oy + (6 * rowHeight), baseSpeed, width);
                    break;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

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
    // otherwise. Below that, text moves up instead. Example: mode 1, count 7, rowHeight 16 moves
    // y up by 32 and draws the bar at baseY + 80.
    if (mode == 2)
    {
      if (count > 2)
      {
        y -= (count - 2) * rowHeight;
        shownCount = 2;
      }
    }
    else if ((mode == 5) || (mode == 4) || (mode == 0))
    {
      if (count > 4)
      {
        y -= (count - 4) * rowHeight;
        shownCount = 4;
      }
    }
    else if (count > 5)
    {
      y -= (count - 5) * rowHeight;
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
    graphics.fillRect(x, baseY + shownCount * rowHeight, width, rowHeight);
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
        if (entries[row] != null)
        {
          drawBlackText(graphics, ((Skill)entries[row]).name, x, y + row * rowHeight);
          drawBlackText(graphics, String.valueOf(((Skill)entries[row]).cost), x + width - font.stringWidth(String.valueOf(((Skill)entries[row]).cost)), y + row * rowHeight);
        }

        break;
      case 1:
        if (entries[row] != null)
        {
          drawBlackText(graphics, ((Item)entries[row]).name, x, y + row * rowHeight);
          drawBlackText(graphics, String.valueOf(((Item)entries[row]).stackCount), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).stackCount)), y + row * rowHeight);
        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 2:
        if (entries[row] != null)
        {
          drawBlackText(graphics, ((EquipData)entries[row]).name, x, y + row * rowHeight);
          // Both labels are right-aligned by the same width, so they start at the same x.
          drawBlackText(graphics, ((EquipData)entries[row]).equipped ? "已装备" : "未装备", x + width - font.stringWidth("未装备"), y + row * rowHeight);
        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 3:
        if (entries[row] != null)
        {
          drawBlackText(graphics, ((Settings)entries[row]).title, x, y + row * rowHeight);
          drawBlackText(graphics, ((Settings)entries[row]).completed ? "已完成" : "未完成", x + width - font.stringWidth("未完成"), y + row * rowHeight);
        }

        break;
      case 4:
        if (entries[row] != null)
        {
          drawBlackText(graphics, ((Item)entries[row]).name, x, y + row * rowHeight);

          // In state 27, displayMode 1 shows the count in the middle and price / 4 at the right,
          // and displayMode 0 shows the price. Any other displayMode shows only the name.
          if (currentState == 27)
          {
            if (displayMode == 1)
            {
              drawBlackText(graphics, String.valueOf(((Item)entries[row]).stackCount), x + width / 2 - font.stringWidth(String.valueOf(((Item)entries[row]).stackCount)), y + row * rowHeight);
              drawBlackText(graphics, String.valueOf(((Item)entries[row]).price / 4), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).price / 4)), y + row * rowHeight);
            }
            else if (displayMode == 0)
            {
              drawBlackText(graphics, String.valueOf(((Item)entries[row]).price), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).price)), y + row * rowHeight);
            }

          }
          else
          {
            drawBlackText(graphics, String.valueOf(((Item)entries[row]).stackCount), x + width - font.stringWidth(String.valueOf(((Item)entries[row]).stackCount)), y + row * rowHeight);
          }
        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 5:
        if (entries[row] != null)
        {
          drawBlackText(graphics, itemDefs[((EquipData)entries[row]).defIndex].name, x, y + row * rowHeight);

          // Tab 0 shows the full price and tab 1 shows price / 4 (integer division, so
          // 10 shows as 2). Any other tab shows no price.
          if (buySellTab == 0)
            drawBlackText(graphics, String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price), x + width - font.stringWidth(String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price)), y + row * rowHeight);
          else if (buySellTab == 1)
          {
            drawBlackText(graphics, String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price / 4), x + width - font.stringWidth(String.valueOf(itemDefs[((EquipData)entries[row]).defIndex].price / 4)), y + row * rowHeight);
          }

        }

        graphics.setClip(x, 0, width, 320);
        break;
      case 6:
        if (entries[row] != null)
        {
          drawBlackText(graphics, forgeTable[((ForgeData)entries[row]).recipeIndex].name, x, y + row * rowHeight);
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
      drawScrollingText(graphics, skillDefs[((Skill)entries[count]).id].description, x + 10, baseY + 6 * rowHeight, baseSpeed, width);
      break;
    case 1:
      drawScrollingText(graphics, cursorPanel.current().description, x + 10, baseY + 6 * rowHeight, baseSpeed, width);
      break;
    case 2:
      drawScrollingText(graphics, itemDefs[((EquipData)entries[count]).defIndex].description, x + 10, baseY + 6 * rowHeight, baseSpeed, width);
      break;
    case 4:
      drawScrollingText(graphics, cursorPanel.current().description, x + 10, baseY + 5 * rowHeight, baseSpeed, width);
      break;
    case 5:
      drawScrollingText(graphics, itemDefs[((EquipData)entries[count]).defIndex].description, x + 10, baseY + 5 * rowHeight, baseSpeed, width);
      break;
    case 6:
      drawScrollingText(graphics, forgeTable[((ForgeData)entries[count]).recipeIndex].description, x + 10, baseY + 6 * rowHeight, baseSpeed, width);
    }
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Does nothing unless infoOpen is set. With show set, the box grows each frame, and the text
   * appears only after infoBoxGrown is set. Column 0 grows by 40 pixels a frame up to 240, which
   * takes 6 frames from 0. Column 1 grows upward by 10 a frame up to buttonWidth.
   */
  private static void drawTextBox(Graphics graphics, boolean show) {
    if (!infoOpen) return;

    if (show)
    {
      if (selectedCol == 0)
      {
        fillAlphaRect(graphics, 0, buttonX, selectedRow, buttonWidth, 1342987002);

        if (selectedRow < 240)
          selectedRow += 40;
        else if (selectedRow >= 240)
        {
          infoBoxGrown = true;
        }
      }
      else if (selectedCol == 1)
      {
        fillAlphaRect(graphics, 0, 320 - selectedRow, 240, selectedRow, 1342987002);

        if (selectedRow < buttonWidth)
          selectedRow += 10;
        else if (selectedRow >= buttonWidth)
        {
          infoBoxGrown = true;
        }
      }

      if (infoBoxGrown)
      {
        if (infoIndex != 0)
        {
          drawReveal(graphics, iconSheet, 240 - iconSheet.getWidth(), buttonX - iconSheet.getHeight() + 5);
        }
        drawWhiteText(graphics, infoTitle, infoTitleX, nameTextY + 2);

        for (int i = 0; i < textY; i++) {
          // '&' marks a highlighted position. The character to draw is taken from glyphs[1] at the
          // same index.
          if (glyphs[0][i] == '&')
            drawCharAt(graphics, glyphs[1][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * rowHeight + 2);
          else {
            drawCharAt(graphics, glyphs[0][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * rowHeight + 2);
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
        drawReveal(graphics, iconSheet, 240 - iconSheet.getWidth(), buttonX - iconSheet.getHeight() + 5);
      }
      drawFramedPanel(graphics, getImage(58), 0, buttonX, 240, buttonWidth, 7160099, 16711552);
      drawFramedPanel(graphics, getImage(58), 5, nameBoxY, nameBoxWidth, nameBoxHeight, 7160099, 16711552);
      drawWhiteText(graphics, infoTitle, infoTitleX, nameTextY + 2);

      for (int i = 0; i < textY; i++) {
        if (glyphs[0][i] == '&')
          drawCharAt(graphics, glyphs[1][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * rowHeight + 2);
        else {
          drawCharAt(graphics, glyphs[0][i], 10 + i % textMaxChars * charWidth, nameBoxX + i / textMaxChars * rowHeight + 2);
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

      if ((ch = source.charAt(i)) == '\u2227')
        plain = false;
      else if (ch == '\u2228')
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
        if (ch == '0' && source.charAt(i - 1) == '\u2227') {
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
          if (colorCode.length() == 0) colorCode.append("0xffff00");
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
    graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawBlackText(Graphics graphics, String text, int x, int y)
  {
    graphics.setColor(0);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawWhiteText(Graphics graphics, String text, int x, int y)
  {
    graphics.setColor(16777215);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawRegionAt(Graphics graphics, Image image, int width, int height, int x, int y, int tag)
  {
    graphics.drawRegion(image, 0, 0, width, height, tag, x, y, Graphics.TOP | Graphics.LEFT);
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
          graphics.drawImage(image, col - cell[0], row - cell[1], Graphics.TOP | Graphics.LEFT);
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
      graphics.drawImage(image, colX - cell[0], y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(colX, y + height - cell[1], tileW, cell[1]);
      // Placing the image top two cells above the last row puts its bottom row under the clip.
      graphics.drawImage(image, colX - cell[0], y + height - cell[1] - 2 * cell[1], Graphics.TOP | Graphics.LEFT);
    }

    int tileH = cell[1];
    for (int rowY = y + cell[1]; rowY < y + height - cell[1]; rowY += cell[1])
    {
      if (rowY > y + height - 2 * cell[1])
        tileH = y + height - cell[1] - rowY;
      graphics.setClip(x, rowY, cell[0], tileH);
      graphics.drawImage(image, x, rowY - cell[1], Graphics.TOP | Graphics.LEFT);
      graphics.setClip(x + width - cell[0], rowY, cell[0], tileH);
      graphics.drawImage(image, x + width - cell[0] - 2 * cell[0], rowY - cell[1], Graphics.TOP | Graphics.LEFT);
    }

    graphics.setClip(x, y, cell[0], cell[1]);
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(x + width - cell[0], y, cell[0], cell[1]);
    graphics.drawImage(image, x + width - cell[0] - 2 * cell[0], y, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(x, y + height - cell[1], cell[0], cell[1]);
    graphics.drawImage(image, x, y + height - cell[1] - 2 * cell[1], Graphics.TOP | Graphics.LEFT);
    graphics.setClip(x + width - cell[0], y + height - cell[1], cell[0], cell[1]);
    graphics.drawImage(image, x + width - cell[0] - 2 * cell[0], y + height - cell[1] - 2 * cell[1], Graphics.TOP | Graphics.LEFT);

    graphics.setClip(0, 0, 240, 320);
  }

  private static void drawConfirmPanel(Graphics graphics) {
    drawFramedPanel(graphics, getImage(58), 0, dialogX, 240, dialogWidth, 7160099, 16711552);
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
      getInstance().offerGoldPurchase();
    confirmText = null;
    // messageQueue must not be empty, or removeElementAt throws ArrayIndexOutOfBoundsException.
    messageQueue.removeElementAt(0);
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

  public static void showNotice(String text)
  {
    noticeOpen = true;
    noticeText = text;
    noticeDone = false;
    noticeFrames = 0;
    noticeX = (240 - font.stringWidth(text)) / 2;
    clearInput();
  }

  private static void closeNotice() {
    noticeOpen = false;
    noticeText = null;
    noticeDone = true;
    noticeFrames = 0;
  }

  private static void drawNotice(Graphics graphics) {
    drawFramedPanel(graphics, getImage(58), 0, dialogY, 240, dialogHeight, 7160099, 16711552);
    drawBlackText(graphics, noticeText, noticeX, dialogTextY);
  }

  private static void updateNotice() {
    if (isKeyPressed(176))
    {
      clearInput();
      closeNotice();
    }
    else if (noticeFrames++ > 30)
      closeNotice();
  }

  private static void showPanel(String text)
  {
    panelLines = wrapText(text, font, 214, '^');
    // The subtraction binds before >>, so the block is centred vertically. Five lines at
    // rowHeight 16 give (320 - 90) >> 1 = 115.
    panelTextY = 320 - panelLines.length * (rowHeight + 2) >> 1;
    panelTextHeight = panelLines.length * (rowHeight + 2);
    panelLineCount = panelLines.length;
    panelRevealHeight = 0;
    panelOpen = true;
    panelDone = false;
    clearInput();
  }

  private static void closePanel()
  {
    panelOpen = false;
    panelDone = true;
    panelRevealHeight = 0;
    panelLines = null;
    panelTextY = 0;
  }

  private static void paintPanel(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);

    // panelRevealHeight is the clip height, so the text shows top-down one pixel row per update.
    graphics.setClip(0, panelTextY, 240, panelRevealHeight);
    for (int i = 0; i < panelLineCount; i++)
      graphics.drawString(panelLines[i], 12, panelTextY + (rowHeight + 2) * i, 0);
    graphics.setClip(0, 0, 240, 320);
  }

  private static void updatePanel() {
    if (isKeyPressed(176))
    {
      // The first press shows the whole text, and a later press flags the panel as done.
      if (panelRevealHeight < panelTextHeight) {
        panelRevealHeight = panelTextHeight;
      }
      else
        panelDone = true;
      clearInput();
    }
    else if (panelRevealHeight < panelTextHeight) {
      panelRevealHeight += 1;
    }
  }

  private static void showHint(int id, boolean hasText, String text) {
    hintOpen = true;
    hintDone = false;
    hintFrames = 0;

    if (id != -1) {
      hintImage = null;
      // If the image cannot be loaded, hintImage stays null and the text is centred on its own.
      try { hintImage = Image.createImage("/hint" + id + ".png"); }
      catch (IOException ioe) {}

      if (hintImage != null) {
        hintImageX = (240 - hintImage.getWidth() >> 1);
        hintImageY = (320 - hintImage.getHeight() >> 1);
      }
    }

    hintHasText = hasText;
    if (hintHasText) {
      hintLines = wrapText(text, font, 214, '^');

      if (hintImage != null)
        hintTextY = (hintImageY + hintImage.getHeight() + 5);
      else
        hintTextY = (320 - hintLines.length * (rowHeight + 2) >> 1);
    }
  }

  private static void hideHint() {
    if (maskFadeLevel >= 10)
      maskFadeLevel = 0;
    hintImage = null;
    hintTextY = 0;
    hintImageX = 0;
    hintImageY = 0;
    hintLines = null;
    hintDone = true;
    hintOpen = false;

    // State 14 clears the heroes and the party and moves to state 4.
    if (currentState == 14) {
      for (int i = 0; i < heroes.length; i++)
        heroes[i] = null;
      riding = false;
      rideSwapPending = false;
      cameraLocked = false;
      party.removeAllElements();
      getInstance().enterState((byte)4, 6);
    }
  }

  private static void drawHint(Graphics graphics) {
    fillScreen(graphics, 0);

    if (hintImage != null) {
      graphics.drawImage(hintImage, hintImageX, hintImageY, Graphics.TOP | Graphics.LEFT);
    }
    if (hintHasText) {
      graphics.setColor(16777215);
      for (int i = 0; i < hintLines.length; i++) {
        graphics.drawString(hintLines[i], 10, hintTextY + (rowHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
      }
    }
    hintFrames += 1;
    // Dismisses itself after 61 frames. checkHintDismiss accepts a key only after 20 frames, so an
    // early press is ignored.
    if (hintFrames > 60)
      hideHint();
  }

  private static void checkHintDismiss() {
    if ((hintFrames > 20) && (isKeyPressed(176)))
      hideHint();
  }

  private static void startFade() {
    maskFadeMode = -1;
    maskFadeLevel = 0;
    maskFadeActive = true;
    maskFadeDone = false;
  }

  private static void beginFade(int direction) {
    maskFadeMode = direction;
    maskFadeLevel = 10;

    if (direction % 2 == 1) {
      maskFadeLevel = 0;
    }
    maskFadeActive = true;
    maskFadeDone = false;
  }

  private static void updateFade() {
    if (!maskFadeActive) return;

    // Java's % keeps the sign of the dividend, so -1 % 2 is -1 and negative odd values take the
    // fade-out branch below.
    if (maskFadeMode % 2 == 1) {
      maskFadeLevel += 1;

      if (maskFadeLevel >= 10) {
        maskFadeDone = true;
        maskFadeActive = false;
        maskFadeLevel = 10;
      }
    }
    else {
      maskFadeLevel -= 1;

      if (maskFadeLevel < 0) {
        maskFadeDone = true;
        maskFadeActive = false;
        maskFadeLevel = 0;
      }
    }
  }

  // Covers the screen with a 20x15 grid of black cells that grow with the fade level (16.16 fixed point).
  private static void drawFadeMask(Graphics graphics) {
    if (maskFadeMode == -1)
      return;
    graphics.setColor(0);

    // maskFadeLevel runs 0..10 and maps to 0..65536; maskFadeLevel 5 gives 32768.
    int level = Math.min(maskFadeLevel * 65536 / 10, 65536);

    if (!maskFadeDone)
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
    else if (maskFadeMode % 2 == 1)
      graphics.fillRect(0, 0, 240, 320);
  }

  private static void startBlink(int duration) {
    blinkActive = true;
    blinkDone = false;
    blinkFrame = 0;
    blinkDuration = duration;
  }

  private static void stopBlink() {
    blinkActive = false;
    blinkDone = true;
    blinkFrame = -1;
    blinkDuration = -1;
  }

  private static void drawBlink(Graphics graphics)
  {
    if (blinkFrame % 2 == 0)
      graphics.setColor(0);
    else
      graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);

    // With duration d, blinkDone is set on the (d + 2)th call; d = 4 sets it on the 6th.
    if (blinkFrame++ > blinkDuration)
      blinkDone = true;
  }

  private static void startShake(int duration) {
    screenShakeActive = true;
    screenShakeDone = false;
    screenShakeFrame = 0;
    screenShakeDuration = duration;
  }

  private static void stopShake() {
    screenShakeActive = false;
    screenShakeDone = true;
    screenShakeFrame = -1;
    screenShakeDuration = -1;
  }

  private static void drawShake(Graphics graphics)
  {
    // dirDx and dirDy need at least 4 entries, because the offset cycles through them.
    graphics.translate(dirDx[(screenShakeFrame % 4)], dirDy[(screenShakeFrame % 4)]);

    if (screenShakeFrame++ > screenShakeDuration) {
      screenShakeDone = true;
      graphics.translate(0, 0);
    }
  }

    /**
     * Marks a quest as accepted only if it is neither accepted nor completed, so repeat calls
     * change nothing. It returns true in every case, so the result cannot tell a new acceptance
     * from a no-op.
     */
    private static boolean acceptQuest(int questIndex, int questType, int targetId) {
        if (!questTable[questIndex].accepted && !questTable[questIndex].completed) {
            questTable[questIndex].accepted = true;
            questTable[questIndex].questType = (byte) questType;
            questTable[questIndex].targetId = (short) targetId;
            activeQuestIndex = questIndex;
            questActive = true;
            
            showNotice("接受" + questTable[questIndex].title + "任务");
            
            // Only collect quests refresh their progress at acceptance time.
            if (questType == Settings.TYPE_COLLECT) {
                refreshCollectProgress();
            }
        }
        return true;
    }
    
    /**
     * Acts only on a quest that is accepted and not yet completed, so a second call shows no
     * second notice. It always returns true.
     */
    private static boolean completeQuest(int questIndex) {
        if (questTable[questIndex].accepted && !questTable[questIndex].completed) {
                        
            // Clears the active-quest marker that acceptQuest set.
            questActive = false;
            activeQuestIndex = -1;
            questTable[questIndex].completed = true;
                        
            showNotice("完成" + questTable[questIndex].title + "任务");
        }
        
        return true;
    }
    
    /**
     * The three coordinates are kept in entryX, entryY and entryAction, and must be
     * stored before the state switch below.
     */
    private static void enterScene(int mapId, int x, int y, int action) {
            GameEngine.currentMapId = mapId; 
            entryX = x; 
            entryY = y; 
            entryAction = action; 
        
            Main.canvas.enterState((byte) 10, 7);
    }
    
    /**
     * The uid is one above the last good's, so the first good added to an empty list gets uid 0.
     */
    private static boolean addOwnedEquipment(int defIndex, boolean notify) {
        // No notice is shown while currentMapId is 0.
        if (currentMapId != 0 && notify) {
            showNotice("获得" + itemDefs[defIndex].name);
        }
        
        EquipData good = new EquipData();
        good.defIndex = (short)defIndex;
        good.serial = itemList.isEmpty() ? 0 : ((EquipData) itemList.lastElement()).serial + 1;
        itemList.addElement(good);
        return true;
    }

    /**
     * count is used only in the notice text. The result is whatever addById reports.
     */
    private static boolean addBagItem(int itemId, boolean notify, int count) {
        if (currentMapId != 0 && notify) {
            showNotice("获得" + new Item(itemId).name + "X" + count);
        }
        
        return bag.addById(itemId);
    }
    
    /**
     * Returns false and leaves the shop view alone when bag does not accept the removal.
     */
    private static boolean removeBagItem(int itemId) {
        if (bag.remove(cursorPanel.findById(itemId))) {
            // On success, the list view is reset to category 0 of the updated bag.
            setActiveList(bag.filterByCategory(new int[]{0}), 3, 25);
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
            heroes[((Combatant)party.elementAt(i)).id].exp += exp;
            // A loop rather than an if, so one large award can raise several levels.
            while(heroes[((Combatant)party.elementAt(i)).id].exp >= heroes[((Combatant)party.elementAt(i)).id].nextExp) {
                heroes[((Combatant)party.elementAt(i)).id].level++;
                heroes[((Combatant)party.elementAt(i)).id].exp -= heroes[((Combatant)party.elementAt(i)).id].nextExp;
                applyLevelGrowth(heroes[((Combatant)party.elementAt(i)).id].id, 1, true);
                notice = true;
            }
            if (heroes[((Combatant)party.elementAt(i)).id].exp < heroes[((Combatant)party.elementAt(i)).id].nextExp) {
                // One message per hero, showing only the final level reached.
                if (notice) {
                    addMessage(heroNames[heroes[((Combatant)party.elementAt(i)).id].id] + "等级提升到" + heroes[((Combatant)party.elementAt(i)).id].level);
                }
            }
        }
        
    }
    
    /**
     * Clamps the total to 0..9999999. Negative amounts subtract. The message reports the requested
     * amount, not the applied one, so 9999990 plus 20 stores 9999999 but says 20.
     */
    private static void addCultivationPoints(int amount, boolean notify) {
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
     * Same clamp as addCultivationPoints. Callers spend gold by passing a negative amount, and the total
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
     * Mode 0 takes goodsDefs with locked == 0 and level inside minLevel..maxLevel, both bounds
     * inclusive. Mode 1 takes goodsDefs with level 0. Any other mode leaves the list empty.
     */
    private void buildGoodsStock(int mode) {
        goodsShopDone = false;
        shopStock = new Inventory();
        
        if (mode == 0) {
            for (int i = 0; i < goodsDefs.length; i++) {
                if (goodsDefs[i].range == 0 && goodsDefs[i].armor >= minLevel && goodsDefs[i].armor <= maxLevel) {
                    shopStock.add(goodsDefs[i].copy());
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < goodsDefs.length; i++) {
                if (goodsDefs[i].armor == 0) {
                    shopStock.add(goodsDefs[i].copy());
                }
            }
        }
        
        // Every rebuild opens on tab 0.
        displayMode = 0;
    }
    
    private static void markListDirty() {
        goodsShopDone = true;
    }
    
    /**
     * The second argument becomes minLevel and the third becomes maxLevel. Both must be set before
     * buildGoodsStock, which reads them.
     */
    private void openGoodsShop(int mode, int lowLevel, int highLevel) {
                
        minLevel = lowLevel;
        maxLevel = highLevel;
        buildGoodsStock(mode);
        setGoodsShopTab((byte)0);
        enterState((byte) 27, 4);
        
        clearInput();
    }
    
    private void closeGoodsShop() {
        markListDirty();
        refreshCollectProgress();
        
        // -1 marks the level bounds as unset once the menu closes.
        minLevel = -1;
        maxLevel = -1;
        
        enterState((byte) 10, 2);
        clearInput();
    }
    
    /**
     * Tab 0 shows the shop stock and tab 1 shows bag. Any other value only stores
     * displayMode.
     */
    private void setGoodsShopTab(byte tab) {
        displayMode = tab;
        switch (displayMode) {
            case 0:
                setActiveList(shopStock, 3, 25);
                // Forces the cursor to 0 even when setActiveList skipped setCursor on an empty list.
                shopStock.cursor = 0;
                return;
            case 1:
                setActiveList(bag, 3, 25);
                bag.cursor = 0;
                break;
            default:
                break;
        }
    }
    
    private void paintGoodsShop(Graphics g, int width, int height) {
        // Centres the panel on a 240x320 screen, so a width of 200 gives x = 20.
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        
        drawFramedPanel(g, this.getImage(58), 35, 40, 175, 205, 7160099, 16711552);
        
        drawFramedPanel(g, this.getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(g, this.getImage(59), 40, 75, 165, 165, 16768926, -1);
        
        // Tab highlight: each tab is 70 px wide, so tab 1 starts 70 px right of tab 0.
        drawFramedPanel(g, this.getImage(60), (x + 20 + displayMode * 70), y - 9, 70, 23, 7160099, 16768926);
        drawBlackText(g, "买", (x + 60 - font.stringWidth("买")), y - 7);
        drawBlackText(g, "卖", (x + 60 + 70 - font.stringWidth("卖")), y - 7);
                
        if (displayMode == 1) {
            drawBlackText(g, "名称", 45, 74);
            drawBlackText(g, "数量", 45 + font.stringWidth("名称") + 20, 74);
            drawBlackText(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!cursorPanel.isEmpty()) {
                drawList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, 4);
            } else {
                drawList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, cursorPanel.cursor, cursorPanel.items, cursorPanel.size, -1);
            }
            
        } else if (displayMode == 0) {
            drawBlackText(g, "名称", 45, 74);
            drawBlackText(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!shopStock.isEmpty()) {
                drawList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, shopStock.cursor, shopStock.items, shopStock.size, 4);
            } else {
                drawList(g, 45, 90, 150, 5 * rowHeight, 7160099, 16513520, shopStock.cursor, shopStock.items, shopStock.size, -1);
            }
        }
        
        g.drawImage(this.getImage(64), (x + width - 55 - 25), (y + height - 13 - 27), 0);
        // Gold is drawn from the digit strip "0123456789/[", with each glyph 6x9.
        drawDigits(g, getImage(72), String.valueOf(gold), "0123456789/[", x + width - 50, y + height - 13 - 25, 6, 9, 0, 1, String.valueOf(gold).length());
    }
    
    private void updateGoodsShop() {
        // Only the first matching key among 64, 513 and 1026 is handled in a frame. List handling
        // below still runs in that frame.
        if (isKeyPressed(64)) {
            closeGoodsShop();
            clearInput();
        } else if (isKeyPressed(513)) {
            if (displayMode != 0) {
                setGoodsShopTab((byte)0);
            }
        } else if (isKeyPressed(1026)) {
            if (displayMode != 1) {
                setGoodsShopTab((byte)1);
            }
        }
        
        if (displayMode == 1) {
            cursorPanel.handleKeys(); 
            
            // selling returns a quarter of the item's price
            if (isKeyPressed(176) && cursorPanel.items[cursorPanel.cursor].stackCount > 0) {
                // Integer division rounds down, so price 30 returns 7 gold.
                gold += cursorPanel.items[cursorPanel.cursor].price / 4;
                
                // The stack is decremented before the zero check, so removing the last unit also
                // drops the entry.
                cursorPanel.items[cursorPanel.cursor].stackCount--;
                if (cursorPanel.items[cursorPanel.cursor].stackCount == 0) {
                    removeBagItem(cursorPanel.items[cursorPanel.cursor].itemId);
                }
                
                return;
            }
        } else if (displayMode == 0) {
            shopStock.handleKeys(); 
            
            if (isKeyPressed(176)) {
                // Purchase is refused unless gold covers the full price. Nothing is deducted on
                // refusal.
                if (gold >= shopStock.items[shopStock.cursor].price) {
                    gold -= shopStock.items[shopStock.cursor].price;
                    addBagItem(shopStock.items[shopStock.cursor].itemId, false, 1);
                    
                    if (bag.findById(shopStock.items[shopStock.cursor].itemId) != null) {
                        bag.findById(shopStock.items[shopStock.cursor].itemId).stackCount++;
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
     * of them require forSale == 1 and a rank inside minRank..maxRank inclusive.
     */
    private void buildEquipShopLists(int mode) {
                
    	buyListPending = false;
    	availableList = new Vector();
    	logEntries = new Vector();
    	if (mode == 3) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if (e.level >= minRank && e.level <= maxRank && e.forSale == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		// In every mode, the sell side lists all owned pieces that are not equipped, regardless of
    		// kind.
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                
                if (!e.equipped) {
                	logEntries.addElement(e);
                }
            }
    	} else if (mode == 0) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if (e.slot == mode && e.level >= minRank && e.level <= maxRank && e.forSale == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                
                if (!e.equipped) {
                	logEntries.addElement(e);
                }
            }
    	} else if (mode == 1) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if ((e.slot == 1 || e.slot == 2) && e.level >= minRank && e.level <= maxRank && e.forSale == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                
                if (!e.equipped) {
                	logEntries.addElement(e);
                }
            }
    	} else if (mode == 2) {
    		for (int i = 0; i < itemDefs.length; i++) {
                EquipData e = itemDefs[i];
                if ((e.slot == 3 || e.slot == 4) && e.level >= minRank && e.level <= maxRank && e.forSale == 1) {
                	availableList.addElement(e);
                }
            }
    		
    		for (int i = 0; i < itemList.size(); i++) {
                EquipData e = (EquipData)itemList.elementAt(i);
                if (!e.equipped) {
                	logEntries.addElement(e);
                }
            }
    	}
    	
        // Rebuilding always reopens on tab 0.
        buySellTab = 0;
    }
    
    private static void markBuyDirty() {
    	buyListPending = true;
    }
    
    /**
     * Parameter names are shadowed: the second argument is stored as minRank and the third as
     * maxRank. Both must be set before buildEquipShopLists.
     */
    private void openEquipShop(int mode, int lowRank, int highRank) {
        
        GameEngine.minRank = lowRank;
        GameEngine.maxRank = highRank;
        
        buildEquipShopLists(mode);
        
        setEquipShopTab((byte)0);
        
        enterState((byte) 31, 4);
        
        clearInput();
    }
    
    /**
     * Does not clear input itself. updateEquipShop does that right after calling it.
     */
    private void closeEquipShop() {
    	markBuyDirty();
    	 refreshCollectProgress();
        // -1 marks the rank bounds as unset.
        minRank = -1;
        maxRank = -1;
        enterState((byte) 10, 2);
    }
    
    /**
     * Switching to tab 0 or tab 1 resets the shared cursor so it cannot point past the other
     * list's end.
     */
    private static void setEquipShopTab(byte tab) {
        buySellTab = tab;
        switch (buySellTab) {
            case 0:
                buyMenuCursor = 0;
                break;
                
            case 1:
                buyMenuCursor = 0;
        }
    }
    
    private void paintEquipShop(Graphics g, int width, int height) {
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        
        drawFramedPanel(g, this.getImage(58), 35, 40, 175, 205, 7160099, 16711552);
        
        drawFramedPanel(g, this.getImage(59), 40, 45, 165, 26, 16768926, -1);
        drawFramedPanel(g, this.getImage(59), 40, 75, 165, 165, 16768926, -1);
        
        // buySellTab is the selected tab index here.
        drawFramedPanel(g, this.getImage(60), (x + 20 + buySellTab * 70), y - 9, 70, 23, 7160099, 16768926);
        drawBlackText(g, "买", (x + 60 - font.stringWidth("买")), y - 7);
        drawBlackText(g, "卖", (x + 60 + 70 - font.stringWidth("卖")), y - 7);
                
        if (buySellTab == 0) {
            drawBlackText(g, "名称", 45, 74);
            drawBlackText(g, "等级", 45 + font.stringWidth("等级") + 20, 74);
            drawBlackText(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!availableList.isEmpty()) {
                paintList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, buyMenuCursor, availableList, availableList.size(), 5);
            } else {
                paintList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, buyMenuCursor, availableList, availableList.size(), -1);
            }
        } else if (buySellTab == 1) {
            drawBlackText(g, "名称", 45, 74);
            drawBlackText(g, "等级", 45 + font.stringWidth("等级") + 20, 74);
            drawBlackText(g, "价格", 195 - font.stringWidth("价格"), 74);
            
            if (!logEntries.isEmpty()) {
                paintList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, buyMenuCursor, logEntries, logEntries.size(), 5);
            } else {
                paintList(g, 45, 92, 150, 5 * rowHeight, 7160099, 16513520, buyMenuCursor, logEntries, logEntries.size(), -1);
            }
        }
        
        g.drawImage(this.getImage(64), (x + width - 55 - 25), (y + height - 13 - 27), 0);
        drawDigits(g, getImage(72), String.valueOf(gold), "0123456789/[", x + width - 50, y + height - 13 - 25, 6, 9, 0, 1, String.valueOf(gold).length());
    }
    
    private void updateEquipShop() {
        // Tab keys are tested before list keys in one else-if chain. A frame that presses a tab
        // key does no buying or selling.
        if (isKeyPressed(64)) {
            closeEquipShop();
            clearInput();
            return;
        }
        
        if (isKeyPressed(513)) {
            if (buySellTab != 0) {
                setEquipShopTab((byte)0);
                return;
            }
        } else if (isKeyPressed(1026)) {
            if (buySellTab != 1) {
                setEquipShopTab((byte)1);
   	            return;
            }
        } else if (buySellTab == 1) {
        	// This early return guarantees size() > 0 for the modulo further down.
        	if (logEntries.isEmpty()) {
        		return;
        	}
        	
        	if (isKeyPressed(176)) {
        		// Selling returns a quarter of the definition price, rounded down, so 90 gives 22.
        		gold += itemDefs[((EquipData)logEntries.elementAt(buyMenuCursor)).defIndex].price / 4;
        		
        		for (int i = 0; i < itemList.size(); i++) {
            		if (((EquipData)itemList.elementAt(i)).serial == ((EquipData)logEntries.elementAt(buyMenuCursor)).serial) {
            			itemList.removeElementAt(i);
            		}
            	}
        		
            	logEntries.removeElementAt(buyMenuCursor);
        		if (!logEntries.isEmpty() && buyMenuCursor == logEntries.size()) {
            		buyMenuCursor--;
            	}
            	return;
            } else if (isKeyPressed(260)) {
        		buyMenuCursor--;
        		if (buyMenuCursor < 0) {
        			buyMenuCursor = logEntries.size() - 1;
        			return;
        		}
        	} else if (isKeyPressed(2056)) {
        		buyMenuCursor++;
        		// Wraps past the last row back to 0. Three rows with the cursor at 2 move to 0.
        		buyMenuCursor = (byte)(buyMenuCursor % logEntries.size());
            	return;
        	}
        	
        } else if (buySellTab == 0) {
        	if (availableList.isEmpty()) {
        		return;
        	}
        	
        	if (isKeyPressed(176)) {
        		if (gold >= ((EquipData)availableList.elementAt(buyMenuCursor)).price) {
            		gold -= itemDefs[((EquipData)availableList.elementAt(buyMenuCursor)).defIndex].price;
            		addOwnedEquipment(((EquipData)availableList.elementAt(buyMenuCursor)).defIndex, true);
                	// The bought entry is appended to the sell list so it shows on tab 1 without a
                	// rebuild.
                	logEntries.addElement(itemList.lastElement());
            	} else {
            		showNotice("金钱不足");
            	}
            	
            	return;
            }
        	if (isKeyPressed(260)) {
        		buyMenuCursor--;
        		if (buyMenuCursor < 0) {
        			buyMenuCursor = availableList.size() - 1;
        			return;
        		}
        	} else if (isKeyPressed(2056)) {
        		buyMenuCursor++;
        		buyMenuCursor = (byte)(buyMenuCursor % availableList.size());
        	}
        }
    }

    /**
     * Clears the chosen quantity and item, then returns to the shop state 27.
     */
    private void resetQuantity() {
        tradeQuantity = 0;
        quantityItem = null;
        enterState((byte) 27, 4);
    }
    
    /**
     * tradeQuantity is the quantity being chosen. Key 2056 lowers it to no less than 1, and key 260
     * raises it.
     */
    private void updateQuantity() {
        if (this.isKeyPressed(2056)) {
            tradeQuantity--;
            if (tradeQuantity < 1) {
                tradeQuantity = 1;
                return;
            }
        } else if (this.isKeyPressed(260)) {
            switch (displayMode) {
                // 买
                case 0:
                    if (this.bag.findById(this.quantityItem.itemId) == null) {
                        // When buying, held plus chosen stays under 99. With 97 held, the quantity
                        // can reach 1 but not 2.
                        if (tradeQuantity < 99) {
                            tradeQuantity++;
                            break;
                        }
                        break;
                    }
                    if (tradeQuantity + this.bag.findById(this.quantityItem.itemId).stackCount < 99) {
                        tradeQuantity++;
                        break;
                    }
                    break;
                    
                // 卖
                case 1:
                    // When selling, the quantity cannot exceed the held stack.
                    if (tradeQuantity < this.bag.findById(this.quantityItem.itemId).stackCount) {
                        tradeQuantity++;
                        break;
                    }
                    break;
            }
            return;
        } else if (this.isKeyPressed(176)) {
            // Total price is quantity times unit price, so 3 at 25 costs 75.
            int price = tradeQuantity * unitPrice;
            switch (displayMode) {
                // 买
                case 0:
                    if (this.bag.findById(this.quantityItem.itemId) != null && this.bag.findById(this.cursorPanel.current().itemId).stackCount >= 99) {
                        showNotice("已经持有最大数量");
                        return;
                    }
                    // Gold goes through addGold, so the clamp to 0..9999999 applies.
                    if (gold >= price) {
                        for (int count = 0; count < tradeQuantity; count++) {
                            this.bag.add(this.quantityItem);
                        }
                        showNotice("获得 " + this.quantityItem.name + "×" + tradeQuantity);
                        GameEngine.addGold(-price, false);
                        this.resetQuantity();
                        break;
                    }
                    addMessage("金钱不足.5键继续");
                    break;
                    
                // 卖
                case 1:
                    // Removes one unit per chosen quantity.
                    for (int count = 0; count < tradeQuantity; count++) {
                        GameEngine.removeBagItem(this.quantityItem.itemId);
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
        // optionCount is what paintDialog and updateDialog loop over.
        this.optionCount = count;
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
        // dialogOpen stays true while the dialog is open. closeDialog resets it.
        dialogOpen = true;
        this.enterState((byte) 26, 4);
    }
    
    private void closeDialog() {
        this.options = null;
        this.title = null;
        dialogOpen = false;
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
        g.drawLine(panelX + 8, panelY + 30, panelX + 166, panelY + 30);
        drawNinePatch(g, this.getImage(58), panelX + 13, panelY + 35, 150, 26, 0);
        // Shift binds looser than minus, so this is (150 - width) / 2. A 60 px title starts 45 px
        // in.
        drawBlackText(g, this.title, panelX + (150 - font.stringWidth(this.title) >> 1), panelY + 39);
        drawNinePatch(g, this.getImage(58), panelX + 13, panelY + 68, 150, 113, 0);
        g.setColor(1159654);
        // Highlight bar for the selected row. It moves by lineHeight per option.
        g.fillRect(panelX + 16, panelY + 76 + this.optionCursor * this.lineHeight, 144, rowHeight + 4);
        for (int count = 0; count < this.optionCount; count++) {
            drawBlackText(g, this.options[count], panelX + (150 - font.stringWidth(this.options[count]) >> 1), panelY + 78 + count * this.lineHeight);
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
            		if(dialog.prepare(1,buyLabels[6],2,0,true,false,1)){
            			// Releases key 0 before showing the prompt dialog.
            			this.keyReleased(0);
            			dialog.show(dialog);
            		}
            	}else{
            		if(dialog.prepare(1,"神剑在手，人挡杀人，魔挡杀魔！带着最强的信念，开启全部剧情并可获得眼前的神剑。只需信息费4元，需发送1条短信，每条4元，不含通信费。购买成功后，重新开始游戏此功能不再要求付费。 ",1,0,true,false,1)){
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
                this.optionCursor = this.optionCount - 1;
                return;
            }
        } else if (this.isKeyPressed(2056)) {
            this.optionCursor++;
            if (this.optionCursor > this.optionCount - 1) {
                this.optionCursor = 0;
            }
        }
    }
    
    /**
     * The state lives on the instance returned by getInstance, not on a static.
     */
    public static void setChestAnswer(byte state) {
        getInstance().chestAnswer = state;
    }
    
    public static byte getChestAnswer() {
        return getInstance().chestAnswer;
    }

    private static void paintChestPrompt(Graphics g) {
        // Centred on a 240 px wide screen at the shared dialog text row.
        drawBlackText(g, "宝箱有锁，是否开启", (240 - font.stringWidth("宝箱有锁，是否开启")) >> 1, GameEngine.dialogTextY);
        // Icons are anchored at the bottom corners, 2 px in from each side.
        drawIconThree(g, 2, 318);
        drawIconTwo(g, 238, 318);
    }
    
    /**
     * Key 64 sets chestAnswer 2, and key 176 sets it to 1 only when 64 is not pressed. With neither
     * key, chestAnswer is left as it was.
     */
    private void handleChestPromptInput() {
        if (this.isKeyPressed(64)) {
        	chestAnswer = 2;
            return;
        } else if(this.isKeyPressed(176))
        chestAnswer = 1;
    }
    
    /**
     * Makes items the list that the sell tab and removeBagItem work on. The cursor is set only on a
     * non-empty list.
     */
    public static void setActiveList(Inventory items, int defaultId, int minRank) {
        cursorPanel = items;
        
        if (!cursorPanel.isEmpty()) {
            cursorPanel.setCursor(0, defaultId);
        }
    }

	private static void loadEquips() {
		// 读取装备信息
		DataInputStream in = openResource("/Equip.bin");
		try {
			// Every table file starts with a byte giving how many header bytes to skip, then an
			// unsigned short record count; the other loaders use the same layout.
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				in.readByte(); // 跳过文件头
			}
			n = in.readUnsignedShort();
			itemDefs = new EquipData[n];
			for (int i = 0; i < n; ++i) {
				EquipData b = new EquipData();
				b.defIndex = (short) i;
				b.name = in.readUTF();
				b.description = in.readUTF();
				b.price = in.readInt();
				b.level = in.readByte();
				b.heroIdCount = in.readByte();
				b.heroIds = new byte[b.heroIdCount];
				for (int j = 0; j < b.heroIds.length; j++) {
					b.heroIds[j] = in.readByte();
				}
				b.quality = in.readByte();
				b.slot = in.readByte();
				// Unnamed fields are still read so later fields stay aligned; the read order must
				// match the file exactly.
				in.readByte();

				b.category = in.readByte();

				b.baseHp = in.readShort();

				b.baseMp = in.readShort();
				b.baseAttack = in.readShort();
				b.baseDefense = in.readShort();
				b.baseMagic = in.readShort();
				b.baseResist = in.readShort();
				b.baseSpeed = in.readShort();
				b.accuracyBonus = in.readShort();
				b.baseLuck = in.readShort();
				b.weaponImageIndex = in.readByte();

				b.forSale = in.readByte();

				itemDefs[i] = b; // 分配对象
			}
		} catch (Exception ex) {
			// A read error leaves the remaining slots null while the array stays in place.
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void loadGoods() {
		// 读取商品信息
		DataInputStream in = openResource("/goods.bin");
		try {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				in.readByte(); // 跳过文件头
			}
			n = in.readUnsignedShort();
			goodsDefs = new Item[n];
			for (int i = 0; i < n; ++i) {
				Item x = new Item();
				x.itemId = (short) i;
				x.name = in.readUTF();
				x.description = in.readUTF();
				x.price = in.readShort();
				x.category = in.readByte();
				x.tier = in.readByte();
				x.slot = in.readByte();
				x.targetScope = in.readByte();
				x.revive = in.readByte();
				x.hpRestore = in.readShort();
				x.mpRestore = in.readShort();
				x.armor = in.readByte();
				x.range = in.readByte();
				x.cooldown = in.readByte();
				goodsDefs[i] = x; // 分配对象
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void loadTasks() {
		// 读取任务信息
		DataInputStream in = openResource("/task.bin");
		try {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				in.readByte(); // 跳过文件头
			}
			n = in.readUnsignedShort();
			questTable = new Settings[n];
			for (int i = 0; i < n; ++i) {
				Settings d = new Settings();
				d.title = in.readUTF();
				d.label = in.readUTF();
				in.readUTF();
				d.targetCount = in.readByte(); // 目标数量
				// The task index is kept in speed and later passed to completeQuest.
				d.questNumber = (short) i; // 任务编号
				questTable[i] = d; // 分配对象
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void completeReadyTasks() {
		// An unloaded table has a null first slot.
		if (questTable[0] == null) { // 任务列表未加载
			return;
		}
		int length = questTable.length; // 任务长度
		for (int i = 0; i < length; i++) {
			// 找出已接受、未完成且已达到目标数量的任务
			Settings x = questTable[i];
			if (x.accepted && !x.completed && x.questType != Settings.TYPE_SCRIPTED && x.progress >= x.targetCount) {
				// Copies animTable[1] into this task's slot before completing it; the slot index
				// equals the task number held in speed.
				animTable[i] = animTable[1];
				completeQuest(x.questNumber);
			}
		}
	}

	// 按背包中的物品数量刷新收集类任务的进度
	private static void refreshCollectProgress() {
		if (bag.size > 0) {
			int n = questTable.length;
			for (int i = 0; i < n; i++) {
				Settings d = questTable[i];
				if (d.questType == Settings.TYPE_COLLECT) {
					if (bag.findById(d.targetId) != null) { // 物品拥有
						// Sets the progress to the current stack count rather than adding to it;
						// targetId holds the item id.
						d.progress = bag.findById(d.targetId).stackCount; // 更新收集数量
					}
				}
			}
		}
	}

	public static void advanceTaskProgress(int enemyId) { // 任务进度推进
		int n = questTable.length;
		for (int i = 0; i < n; i++) {
			Settings x = questTable[i];
			// Every matching task with this item id gains one, so tasks sharing an item all
			// advance together.
			if (x.questType == Settings.TYPE_DEFEAT && x.accepted && !x.completed && x.targetId == enemyId) {
				x.progress++;
			}
		}
	}

	private static void loadSkills() {
		// 读取技能信息
		DataInputStream in = openResource("/Skill.bin");
		try {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				in.readByte(); // 跳过文件头
			}
			n = in.readUnsignedShort();
			skillDefs = new Skill[n];
			for (int i = 0; i < n; ++i) {
				Skill x = new Skill();
				// Cast to byte, so skills past index 127 get negative ids.
				x.id = (byte) i;
				x.name = in.readUTF();
				x.description = in.readUTF();
				in.readByte();
				x.status = in.readByte();
				x.power = in.readShort();
				x.power2 = in.readShort();
				x.scope = in.readByte();
				x.target = in.readByte();
				x.attackBonus = in.readShort();
				x.cost = in.readShort();
				x.defenseBonus = in.readShort();
				in.readShort();
				in.readShort();
				in.readShort();
				in.readShort();
				x.revive = in.readByte();
				x.curedStatus = in.readByte();
				x.duration = in.readShort();
				x.hitCount = in.readByte();
				x.moveMode = in.readByte();
				x.castAction = in.readByte();
				x.triggerFrame = in.readShort();
				x.effectAction = in.readShort();
				x.statIndex = in.readByte();
				x.effectImage = in.readShort();
				x.screenFlash = in.readShort();
				x.flashColor = in.readUTF();
				x.flash = in.readByte();
				skillDefs[i] = x;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void loadNpcs() {
		// 读取NPC信息
		DataInputStream in = openResource("/NpcList.bin");
		try {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				in.readByte(); // 跳过文件头
			}
			n = in.readUnsignedShort();
			npcDefs = new DataRecord[n];
			for (int i = 0; i < n; i++) {
				DataRecord x = new DataRecord();
				// The index is cast to byte, so ids above 127 wrap to negative values.
				x.npcId = (byte) i;
				in.readUTF();
				in.readUTF();
				x.rewardTier = in.readByte();
				x.spriteId = in.readShort();
				x.battleLevel = in.readShort();
				// Grid size comes from DataRecord, and every row is read with the length of the
				// first row.
				for (int j = 0; j < x.skillUnlocks.length; j++) {
					for (int k = 0; k < x.skillUnlocks[0].length; k++) {
						x.skillUnlocks[j][k] = in.readByte();
					}
				}
				npcDefs[i] = x; // 分配对象
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void loadRoles() {
		// 读取角色信息
		DataInputStream in = openResource("/RoleList.bin");
		try {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				in.readByte(); // 跳过文件头
			}
			n = in.readUnsignedShort();
			roleDefs = new RoleData[n];

			for (int i = 0; i < n; i++) {
				RoleData d = new RoleData();
				in.readUTF();
				in.readUTF();
				in.readByte();
				in.readByte();
				in.readByte();
				in.readShort();
				for (int j = 0; j < d.entries.length; j++) {
					for (int k = 0; k < d.entries[0].length; k++) {
						d.entries[j][k] = in.readByte();
					}
				}
				// names and amounts are filled in pairs, so amounts must be at least as long as
				// names.
				for (int j = 0; j < d.names.length; j++) {
					d.names[j] = in.readUTF();
					d.amounts[j] = in.readShort();
				}
				d.maxRank = in.readByte();
				roleDefs[i] = d; // 分配对象
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void loadForges() {
		// 读取锻造信息
		DataInputStream in = openResource("/Forge.bin");
		try {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				in.readByte(); // 跳过文件头
			}
			n = in.readUnsignedShort();
			forgeTable = new ForgeData[n];
			for (int i = 0; i < n; ++i) {
				ForgeData x = new ForgeData();
				x.recipeIndex = (byte) i;
				x.name = in.readUTF();
				x.description = in.readUTF();
				x.baseEquipIndex = in.readByte();
				x.grantedEquipIndex = in.readByte();
				x.ingredient1Index = in.readShort();
				x.ingredient1Count = in.readByte();
				x.ingredient2Index = in.readShort();
				x.ingredient2Count = in.readByte();
				forgeTable[i] = x; // 分配对象
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void resetCamera() {
		viewX = 0;
		viewY = 0;
		cameraTarget2 = null;
	}

	public static void setCameraFocus(Actor actor, boolean instant) {
		cameraTarget2 = actor;
		mapBufferDirty = instant;
		// An instant focus snaps the camera and counts as settled at once.
		isCameraSettled = instant;
		updateCamera(instant);
	}

	private static void updateCamera(boolean instant) {
		if (cameraTarget2 != null) {
			cameraFocusX = cameraTarget2.x;
			cameraFocusY = cameraTarget2.y;
		}
		int i = cameraFocusX - 120;
		// Left edge of the view is target X minus 120 (half of a 240-wide view), clamped to the
		// custom bounds or to 0..mapWidth-240; the upper clamp yields bound-1. Example without
		// bounds: target X 100 gives -20, clamped to 0.
		int j = (i < (hasMapBounds ? mapBounds[0] : 0)) ? (hasMapBounds ? mapBounds[0] : 0)
				: (i >= (hasMapBounds ? mapBounds[2] : mapPixelWidth - 240) ? ((hasMapBounds ? mapBounds[2] : mapPixelWidth - 240) - 1)
						: i);
		int k = cameraFocusY - 160;
		// Same clamp vertically, with a 160 offset and a mapPixelHeight-320 limit.
		int m = (k < (hasMapBounds ? mapBounds[1] : 0)) ? (hasMapBounds ? mapBounds[1] : 0)
				: (k >= (hasMapBounds ? mapBounds[3] : mapPixelHeight - 320) ? ((hasMapBounds ? mapBounds[3] : mapPixelHeight - 320) - 1)
						: k);
		if (shakeFrames > 0) {
			// Shake alternates 4 pixels down and up each frame, +4 on odd counts; in instant mode
			// the assignment below overwrites this offset.
			viewY += (shakeFrames % 2 == 1 ? 4 : -4);
			shakeFrames--;
		}

		if (instant) {
			viewX = j;
			viewY = m;
			cameraFocusX = j + 120;
			cameraFocusY = m + 160;
		} else {
			int dx = j - viewX;
			int dy = m - viewY;
			int absX = Math.abs(dx);
			int absY = Math.abs(dy);

			// 距离较远时按主方向限制每帧移动量，另一方向按比例缩放
			if (absX > absY) {
				if (absX > 10) {
					// Slope is 8.8 fixed point, and dx cannot be zero here because absX exceeds
					// absY. Example: dx 100, dy 50 gives slope 128 and steps of 16 and 8, then 8
					// and 4 after halving.
					int slope = (dy << 8) / dx;
					dx = dx > 0 ? 16 : -16;
					dy = (dx * slope) >> 8;
				}
			} else if (absX < absY) {
				if (absY > 10) {
					int slope = (dx << 8) / dy;
					dy = dy > 0 ? 16 : -16;
					dx = (dy * slope) >> 8;
				}
			}

			// Halving makes the camera ease in; a remaining gap of 1 halves to 0, so the camera
			// can stop one pixel short.
			viewX += dx / 2;
			viewY += dy / 2;
		}
		// Settling only checks X, in 4-pixel cells, when the camera is level with j or one cell
		// to either side, since the halving stops one pixel short; Y is never compared.
		if (Math.abs((j >> 2) - (viewX >> 2)) <= 1) {
			isCameraSettled = true;
		}
	}

	private static void clearMapCache() {
		tilesPerRow = null;
		layerRowCounts = null;
		layerColCounts = null;
		layerTileWidths = null;
		layerTileHeights = null;
		map = null;
	}

	private static void loadMapLayers(int mapId, int stageId) {
		String path = "/p" + mapId + ".bin";
		DataInputStream in = null;
		try {
			in = openEntryStream(path, stageId);

			// Layout: layer count, then per layer its type, column count, row count, tile width,
			// tile height and cells.
			layerCount = in.readUnsignedByte(); // 开头都是层数

			layerTypes = new byte[layerCount];
			layerRowCounts = new short[layerCount];
			layerColCounts = new short[layerCount];
			layerTileWidths = new byte[layerCount];
			layerTileHeights = new byte[layerCount];
			map = new short[layerCount][][];

			for (int i = 0; i < layerCount; i++) {
				layerTypes[i] = in.readByte();
				layerColCounts[i] = in.readShort();
				layerRowCounts[i] = in.readShort();
				layerTileWidths[i] = in.readByte();
				layerTileHeights[i] = in.readByte();

				map[i] = new short[layerRowCounts[i]][layerColCounts[i]];
				// The topmost layer stores each cell as a signed byte and the others as shorts;
				// reading the wrong width misaligns every later layer.
				if (i + 1 == layerCount) { // 最上面一个层是用byte读的
					for (int j = 0; j < layerRowCounts[i]; j++) {
						for (int k = 0; k < layerColCounts[i]; k++) {
							map[i][j][k] = in.readByte();
						}
					}
				} else {
					for (int j = 0; j < layerRowCounts[i]; j++) {
						for (int k = 0; k < layerColCounts[i]; k++) {
							map[i][j][k] = in.readShort();
						}
					}
				}
			}

		} catch (Exception ex) {
			// On failure the arrays stay partly filled and the error is only logged.
			logMessage("plfd");
		} finally {
			if (in != null) {
				try {
					in.close(); // 关闭输入流
				} catch (IOException e) {
				}
			}
		}
	}

	private static void loadMapImages(boolean shift) {
		// Images load only while the array is null; releaseMapState clears it, clearMapCache keeps
		// it.
		if (tileImages == null) {
			tileImages = new Image[TileSets.imageIndexes[currentMapId].length];
			tilesPerRow = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++) {
				try {
					int imgId = TileSets.imageIndexes[currentMapId][i]; // 图像列表索引

					// Consecutive equal ids share one Image object.
					if (i > 0 && TileSets.imageIndexes[currentMapId][i - 1] == imgId) {
						tileImages[i] = tileImages[i - 1]; // 同样的图片ID则复用上一张
					} else if (!shift) {
						if ((currentMapId >= 43 && currentMapId <= 47) || (currentMapId == 50) || (currentMapId == 51)
								|| (currentMapId == 53) || (currentMapId == 59) || (currentMapId == 62)
								|| (currentMapId == 68)) {
							tileImages[i] = invertColors(
									Image.createImage("/" + TileSets.imagePaths[imgId]));
						} else {
							tileImages[i] = Image.createImage("/" + TileSets.imagePaths[imgId]);
						}
					} else {
						DataInputStream in = null;
						try {
							in = openEntryStream("/bi.bin", imgId);
							int len = in.readUnsignedShort(); // 读取图片字节的长度
							byte[] data = new byte[len];
							in.readFully(data); // 读取图片的数据
							tileImages[i] = Image.createImage(data, 0, len);
						} catch (Exception ex) {
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
								}
							}
						}
					}

				} catch (IOException e) { // 读取不到图片文件
					logMessage("!!! /" + TileSets.imagePaths[TileSets.imageIndexes[currentMapId][i]]);
				}
				// Tiles across the image, e.g. a 128-pixel image with 16-pixel tiles gives 8; the
				// image index i is also used as a layer index into layerTileWidths.
				tilesPerRow[i] = (byte) (tileImages[i].getWidth() / layerTileWidths[i]);
			}
		}
	}

	private static void initMapState() {
		isIsoMap = (layerTypes[layerCount - 1] == 1);
		mapRows = layerRowCounts[0];
		mapCols = layerColCounts[0];
		tileWidth = layerTileWidths[0];
		tileHeight = layerTileHeights[0];
		// layerColCounts holds column counts and layerRowCounts row counts, matching map[layer][row][col], so
		// this is the map width in pixels.
		mapPixelWidth = mapCols * tileWidth;
		mapPixelHeight = mapRows * tileHeight;
		// Requires at least four layers, because layer 3 is read as the auxiliary layer.
		auxLayerRows = layerRowCounts[3];
		auxLayerCols = layerColCounts[3];
		isoTileWidth = layerTileWidths[3];
		isoTileHeight = layerTileHeights[3];

		// 缓冲区尺寸按图块对齐并多留一块
		bufferWidth = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
		bufferHeight = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
		bufferRows = bufferHeight / tileHeight;
		bufferCols = bufferWidth / tileWidth;

		if (buffered) {
			mapBuffer = Image.createImage(bufferWidth, bufferHeight);
			mapBufferGraphics = mapBuffer.getGraphics();
		}
		// Must follow the layer reads, because tile counts divide image width by layerTileWidths[i].
		loadMapImages(false);

		if (isIsoMap) {
			// tileShiftX is 4 either way; only tileShiftY differs.
			tileShiftX = 4;
			tileShiftY = 3;
		} else {
			tileShiftX = 4;
			tileShiftY = 4;
		}

		try {
			// If creating the Camera throws, mapWave keeps its previous value.
			mapWave = new Camera(background);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}

		mapBufferDirty = true;
	}

	private static void releaseMapState() {

		map = null;
		tileImages = null;
		layerRowCounts = null;
		layerColCounts = null;
		layerTileWidths = null;
		layerTileHeights = null;
		mapBuffer = null;
		mapBufferGraphics = null;
		background = null;
		// Unlike clearMapCache, this also drops images and buffers, so the next map reloads them.
		System.gc();
	}

    private void paintMap() {
        if (tileImages == null) {
            return;
        }
        int clipW = canvasGraphics.getClipWidth();
        int clipH = canvasGraphics.getClipHeight();
        int xc = viewX;
        int yc = viewY;
        if (yc == -1) {
            yc = 0;
        }
        if (xc == -1) {
            xc = 0;
        }
        int sx = xc >> tileShiftX;
        int ex = xc + 240 >> tileShiftX;
        // The start row divides while the other bounds shift. Both agree only while tileHeight is
        // 1 << tileShiftY.
        int sy = yc / tileHeight;
        int ey = yc + 320 >> tileShiftY;
        if (sy < 0) {
            sy = 0;
        }
        if (ey >= mapRows) {
            ey = mapRows - 1;
        }
        if (sx < 0) {
            sx = 0;
        }
        if (ex >= mapCols) {
            ex = mapCols - 1;
        }

        if (buffered) {
            // only the tiles that scrolled into view are redrawn into the buffer
            if (mapBufferDirty) {
                bufStartCol = sx;
                bufEndCol = ex;
                bufStartRow = sy;
                bufEndRow = ey;
                // Cells already in the buffer are not redrawn, so a change to map content shows
                // only after mapBufferDirty is set.
                drawTileLayers(mapBufferGraphics, bufStartCol, bufStartRow, bufEndCol, bufEndRow, true, 0, 0);
                mapBufferDirty = false;
            } else {
                if (sx != bufStartCol || ex != bufEndCol) {
                    if (ex > bufEndCol) {
                        // Only the newly exposed side is drawn: columns past the old end when the
                        // view moved right, otherwise those before the old start.
                        drawTileLayers(mapBufferGraphics, bufEndCol + 1, sy, ex, ey, true, 0, 0);
                    } else {
                        drawTileLayers(mapBufferGraphics, sx, sy, bufStartCol - 1, ey, true, 0, 0);
                    }
                    bufStartCol = sx;
                    bufEndCol = ex;
                }
                if (sy != bufStartRow || ey != bufEndRow) {
                    if (ey > bufEndRow) {
                        drawTileLayers(mapBufferGraphics, sx, bufEndRow + 1, ex, ey, true, 0, 0);
                    } else {
                        drawTileLayers(mapBufferGraphics, sx, sy, ex, bufStartRow - 1, true, 0, 0);
                    }
                    bufStartRow = sy;
                    bufEndRow = ey;
                }
            }
            // the buffer wraps around, so the visible area may be split into up to four pieces
            int srcX = xc % bufferWidth;
            int srcY = yc % bufferHeight;
            // The screen strip crosses the buffer's right edge when wrapX is not past srcX. The
            // first piece is then 240 - wrapX wide, which equals bufferWidth - srcX. With
            // bufferWidth 256 and xc 200, srcX is 200 and wrapX is 184, so 56 columns come from
            // buffer x 200 and 184 from buffer x 0, drawn at screen x 56. This only works while
            // bufferWidth is at least 240 and bufferHeight at least 320.
            int wrapX = (xc + 240) % bufferWidth;
            int wrapY = (yc + 320) % bufferHeight;
            if (wrapX > srcX) {
                if (wrapY > srcY) {
                    canvasGraphics.drawRegion(mapBuffer, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    canvasGraphics.drawRegion(mapBuffer, srcX, srcY, 240, 320 - wrapY, 0, 0, 0, 0);
                    canvasGraphics.drawRegion(mapBuffer, srcX, 0, 240, wrapY, 0, 0, 320 - wrapY, 0);
                }
            } else if (wrapY > srcY) {
                canvasGraphics.drawRegion(mapBuffer, srcX, srcY, 240 - wrapX, 320, 0, 0, 0, 0);
                canvasGraphics.drawRegion(mapBuffer, 0, srcY, wrapX, 320, 0, 240 - wrapX, 0, 0);
            } else {
                canvasGraphics.drawRegion(mapBuffer, srcX, srcY, 240 - wrapX, 320 - wrapY, 0, 0, 0, 0);
                canvasGraphics.drawRegion(mapBuffer, srcX, 0, 240 - wrapX, wrapY, 0, 0, 320 - wrapY, 0);
                canvasGraphics.drawRegion(mapBuffer, 0, srcY, wrapX, 320 - wrapY, 0, 240 - wrapX, 0, 0);
                canvasGraphics.drawRegion(mapBuffer, 0, 0, wrapX, wrapY, 0, 240 - wrapX, 320 - wrapY, 0);
            }
        } else {
            drawTileLayers(canvasGraphics, sx, sy, ex, ey, false, xc, yc);
        }

        canvasGraphics.setClip(0, 0, clipW, clipH);
    }

    // a map cell holds the tile index + 1 in its low 12 bits and the transform in the high 4 bits
    private static void drawTileLayers(Graphics g, int sx, int sy, int ex, int ey, boolean toBuffer, int xc, int yc) {
        g.setColor(0);
        if (toBuffer) {
            for (int border = sy; border <= ey; ++border) {
                for (int border00 = sx; border00 <= ex; ++border00) {
                    // With tilesPerRow[0] 8 and 16-pixel tiles, cell value 20 is tile 19, at column 3,
                    // row 2 of the image, so the frame starts at 48, 32. A cell of 0 gives -1 and
                    // draws nothing.
                    int index00 = (map[0][border][border00] & 4095) - 1;
                    // Masking with 0xF000 yields 0..15 even for a negative short. The value goes
                    // straight to drawRegion as its transform, which accepts only 0..7.
                    int flip00 = (map[0][border][border00] & 0xF000) >> 12;
                    // Buffer positions wrap by bufferCols and bufferRows and ignore the camera.
                    // Direct drawing subtracts the camera instead.
                    int drawPosX00 = border00 % bufferCols << tileShiftX;
                    int drawPosY00 = border % bufferRows << tileShiftY;
                    int frameX00 = index00 % tilesPerRow[0] << tileShiftX;
                    int frameY00 = index00 / tilesPerRow[0] << tileShiftY;
                    if (index00 >= 0) {
                        g.drawRegion(tileImages[0], frameX00, frameY00, tileWidth, tileHeight, flip00, drawPosX00, drawPosY00, 0);
                    }

                    // Layer 1 is drawn right after layer 0 in the same cell, so it covers it.
                    int index11 = (map[1][border][border00] & 4095) - 1;
                    int flip11 = (map[1][border][border00] & 0xF000) >> 12;
                    int drawPosX11 = border00 % bufferCols << tileShiftX;
                    int drawPosY11 = border % bufferRows << tileShiftY;
                    int frameX11 = index11 % tilesPerRow[1] << tileShiftX;
                    int frameY11 = index11 / tilesPerRow[1] << tileShiftY;
                    if (index11 >= 0) {
                        g.drawRegion(tileImages[1], frameX11, frameY11, tileWidth, tileHeight, flip11, drawPosX11, drawPosY11, 0);
                    }
                }
            }
        } else {
            // Here x walks rows and y walks columns, matching map[layer][row][column].
            for (int x = sy; x <= ey; ++x) {
                for (int y = sx; y <= ex; ++y) {
                    int index0 = (map[0][x][y] & 4095) - 1;
                    int flip0 = (map[0][x][y] & 0xF000) >> 12;
                    int drawPosX0 = y * tileWidth - xc;
                    int drawPosY0 = x * tileHeight - yc;
                    int frameX0 = index0 % tilesPerRow[0] << tileShiftX;
                    int frameY0 = index0 / tilesPerRow[0] << tileShiftY;
                    if (index0 >= 0) {
                        g.drawRegion(tileImages[0], frameX0, frameY0, tileWidth, tileHeight, flip0, drawPosX0, drawPosY0, 0);
                    }

                    int index1 = (map[1][x][y] & 4095) - 1;
                    int flip1 = (map[1][x][y] & 0xF000) >> 12;
                    int drawPosX1 = (y << tileShiftX) - xc;
                    int drawPosY1 = (x << tileShiftY) - yc;
                    int frameX1 = index1 % tilesPerRow[1] << tileShiftX;
                    int frameY1 = index1 / tilesPerRow[1] << tileShiftY;
                    if (index1 >= 0) {
                        g.drawRegion(tileImages[1], frameX1, frameY1, tileWidth, tileHeight, flip1, drawPosX1, drawPosY1, 0);
                    }
                }
            }

        }
    }


    /**
     * Draws map layer 2 over the visible area through drawSprite, using the same cell layout as
     * the lower layers.
     */
    private static void drawOverlay(Graphics g) {
        if (tileImages == null) {
            return;
        }
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int xc = viewX;
        int yc = viewY;
        if (Math.abs(yc) == 1) {
            yc = 0;
        }
        if (Math.abs(xc) == 1) {
            xc = 0;
        }
        int sx = xc >> tileShiftX;
        int ex = xc + 240 >> tileShiftX;
        int sy = yc / tileHeight;
        int ey = yc + 320 >> tileShiftY;
        int index0 = 0;
        int index1 = 0;
        try {
            for (int x = sy; x <= ey; ++x) {
                for (int y = sx; y <= ex; ++y) {
                    if (x == map[2].length || y == map[2][0].length || map == null || tileImages[2] == null) {
                        break;
                    }
                    index0 = (map[2][x][y] & 4095) - 1;
                    index1 = (map[2][x][y] & 0xF000) >> 12;
                    int drawPosX = (y << tileShiftX) - xc;
                    int drawPosY = (x << tileShiftY) - yc;
                    int frameX0 = index0 % tilesPerRow[2] << tileShiftX;
                    int frameY0 = index0 / tilesPerRow[2] << tileShiftY;
                    if (index0 >= 0) {
                        drawSprite(g, tileImages[2], frameX0, frameY0, tileWidth, tileHeight, index1, drawPosX, drawPosY, 0, false, 0, 0);
                    }
                }
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        g.setClip(0, 0, clipW, clipH);
    }

    // picks the diamond-shaped iso tile under a point; returns column << 16 | row
    private static int isoCellAt(int x, int y) {
        int cx = x / isoTileWidth * isoTileWidth + isoTileWidth / 2;
        int cy = y / isoTileHeight * isoTileHeight + isoTileHeight / 2;
        int dx = (x - cx) * isoTileHeight / 2;
        int dy = (y - cy) * isoTileWidth / 2;
        // Scaling each offset by half the other side turns the diamond test |x-cx|/(w/2) +
        // |y-cy|/(h/2) <= 1 into integer math. With 32x16 tiles, point (34, 17) gives 14*8 + 7*16
        // = 224 > 128, so it is shifted half a tile and lands in column 0, odd row 1. Point (20,
        // 5) gives 32 + 48 = 80 and stays in column 0, row 0.
        if (Math.abs(dx) + Math.abs(dy) <= isoTileWidth * isoTileHeight / 4) {
            cx = x / isoTileWidth;
            cy = (y / isoTileHeight) * 2;
        } else {
            x -= isoTileWidth / 2;
            y -= isoTileHeight / 2;
            cx = x / isoTileWidth;
            cy = (y / isoTileHeight) * 2 + 1;
        }
        return cx << 16 | cy;
    }

    private static int diagonalCellAt(int sx, int sy) {
        int x = sx + mapPixelWidth;
        int y = sy + (mapPixelHeight + (isoTileHeight >> 1));
        int half = isoTileWidth >> 1;

        x >>= 1;

        // Halving x and then dividing both sums by half a tile width puts the point on the two
        // diagonal axes. These follow the tile edges when isoTileHeight is half isoTileWidth. The
        // second value is added, not or-ed, so a negative one borrows from the first.
        return ((y + x) / half << 16) + (y - x) / half;
    }

    private static int gridCellAt(int x, int y) {
        return x / tileWidth << 16 | y / tileHeight;
    }

    public static int mapCellAt(int sx, int sy, int layer, boolean isIso, boolean layerDraw) {
        if (layerDraw) {
            if (sx >= 0 && sy >= 0 && sx < mapCols && sy < mapRows) {
                // Here sx and sy are cell coordinates. The raw cell minus one is returned
                // unmasked, so any transform bits stay in the result.
                return map[layer][sy][sx] - 1;
            } else {
                return -1;
            }
        } else if (layer == 3) {
            // Layer 3 is bounded by auxLayerRows and auxLayerCols. With isIso set, the diamond picker
            // replaces the grid result.
            int c = gridCellAt(sx, sy);
            if (isIso) {
                c = isoCellAt(sx, sy);
            }
            int xx;
            int yy;
            // The column is in the high half. A negative row sets all upper bits, which makes yy
            // -1, so the lookup returns -1.
            yy = (c & ~0xffff) >> 16;
            xx = c & 0xFFFF;
            if (yy >= 0 && xx >= 0 && yy < auxLayerCols && xx < auxLayerRows) {
                return map[layer][xx][yy] - 1;
            } else {
                return -1;
            }
        } else {
            int c = gridCellAt(sx, sy);
            int yy = (c & ~0xffff) >> 16;
            int xx = c & 0xFFFF;
            if (yy >= 0 && xx >= 0 && yy < mapCols && xx < mapRows) {
                return map[layer][xx][yy] - 1;
            } else {
                return -1;
            }
        }

    }

    // draws digits and a few signs from a strip image laid out from '0' onward
    public static void drawDigits(Graphics g, Image text, String string, int x, int y, int charWidth, int charHeight) {
        for (int q = 0; q < string.length(); q++) {
            String glyph = string.substring(q, q + 1);
            // The hashCode of a one-character String is its char value, so '0' gives 48.
            int glyphIndex = glyph.hashCode();
            // Characters advance by charWidth + charHeight pixels. The clip, not this step, sets
            // the glyph width.
            int charPosX0 = q * (charWidth + charHeight) + x;
            int charPosY0 = y;
            // '/', '+', '-' and '%' follow '9' in the strip at positions 10 to 13.
            if (glyphIndex == 47) {
                glyphIndex = 58;
            } else if (glyphIndex == 43) {
                glyphIndex = 59;
            } else if (glyphIndex == 45) {
                glyphIndex = 60;
            } else if (glyphIndex == 37) {
                glyphIndex = 61;
            }

            glyphIndex -= 48;
            g.setClip(charPosX0, charPosY0, charWidth, text.getHeight());
            // The strip is shifted left so the wanted glyph falls inside the clip. For '%' with
            // charWidth 8, the strip starts 104 pixels left of the cell.
            g.drawImage(text, charPosX0 - glyphIndex * charWidth, charPosY0, Graphics.TOP | Graphics.LEFT);
        }

        // The clip is reset to the full screen, not to the one in place before.
        g.setClip(0, 0, 240, 320);
    }


    public static int randomInRange(int j, int min, int max) {
        // If both bounds are at or below zero the result is 0. Otherwise max must differ from min,
        // or the modulo divides by zero.
        if (0 >= min & 0 >= max) {
            return 0;
        }
        int result = 0;
        int k = max;
        // l is non-negative, so case 0 yields min..max-1 and case 1 yields -(max-1)..-min. With
        // min 3 and max 7, case 0 gives 3 to 6. Case 2 takes the sign from l itself.
        int l = random.nextInt() >>> 1;
        switch (j) {
            case 0:
                result = l % (k - min) + min;
                break;
            case 1:
                result = -l % (k - min) - min;
                break;
            case 2:
                l = random.nextInt();
                if (l < 0) {
                    result = l % (k - min) - min;
                } else {
                    result = l % (k - min) + min;
                }
                break;
            case 3:
                if (random.nextInt() < 0) {
                    result = random.nextInt() % (k - min) - min;
                } else {
                    result = random.nextInt() % (k - min) + min;
                }
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Without cached keys, every call rereads /s.bin from the start and skips index strings, so
     * the cost grows with the index. On failure an empty string comes back.
     */
    public static String getString(int index) {
        if (keys != null) {
            return keys[index];
        }
        String result = "";
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            // string count
            dis.readUnsignedShort();
            for (int i = 0; i < index; ++i) {
                dis.readUTF();
            }

            result = dis.readUTF();
        } catch (Exception ignored) {
            logMessage("s");
        } finally {
            try {
                dis.close();
                // Every loader here clears indexData and runs gc after closing, so even a string
                // lookup discards the index table read by loadSpriteSheets.
                indexData = null;
                System.gc();
            } catch (IOException ignored) {
            }
        }
        return result;
    }


    private static void loadScene(int level) {
        DataInputStream dis = null;
        try {
            dis = openEntryStream("/c.bin", level);
            // If opening fails, sceneData still holds the previous scene's bytes.
            sceneData = new byte[getEntrySize(level)];
            dis.readFully(sceneData, 0, sceneData.length);
        } catch (Exception ignored) {
            logMessage("scene");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                    indexData = null;
                    System.gc();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The header holds one byte n and n bytes, then a u16 count and that many u16 values, then a
     * u16 entry count and the entries. It returns the offset just past the last entry, where
     * parseGroups starts.
     */
    private static int parseSceneHeader() {
        int offset = 0;
        sceneByteCount = readByte(sceneData, offset);
        ++offset;
        sceneBytes = new byte[sceneByteCount];
        for (int i = 0; i < sceneByteCount; ++i) {
            sceneBytes[i] = readByte(sceneData, offset);
            ++offset;
        }
        sceneShortCount = readInt(sceneData, offset, 2);
        offset += 2;
        sceneShorts = new short[sceneShortCount];
        int ta = 0;
        while (ta < sceneShortCount) {
            sceneShorts[ta] = (short) readInt(sceneData, offset, 2);

            ++ta;
            offset += 2;
        }
        loadSize = readInt(sceneData, offset, 2);
        offset += 2;
        sceneEntryOffsets = new int[loadSize];
        entryBounds = new short[4 * loadSize];
        entryAltBounds = new short[4 * loadSize];
        int k = 0;
        while (k < loadSize) {
            sceneEntryOffsets[k] = offset;
            // Each entry starts with a u16 length L and spans 14 + L bytes, so an entry with L =
            // 20 is 34 bytes long. Bounds come from bytes 14..21 of the entry and alternate bounds
            // from 22..29. Values of 32768 and above turn negative in the short cast.
            entryBounds[4 * k] = (short) readInt(sceneData, offset + 10 + 3 + 1, 2);
            entryBounds[4 * k + 1] = (short) readInt(sceneData, offset + 12 + 3 + 1, 2);
            entryBounds[4 * k + 2] = (short) readInt(sceneData, offset + 14 + 3 + 1, 2);
            entryBounds[4 * k + 3] = (short) readInt(sceneData, offset + 16 + 3 + 1, 2);
            entryAltBounds[4 * k] = (short) readInt(sceneData, offset + 18 + 3 + 1, 2);
            entryAltBounds[4 * k + 1] = (short) readInt(sceneData, offset + 20 + 3 + 1, 2);
            entryAltBounds[4 * k + 2] = (short) readInt(sceneData, offset + 22 + 3 + 1, 2);
            entryAltBounds[4 * k + 3] = (short) readInt(sceneData, offset + 24 + 3 + 1, 2);
            k++;
            offset += 10 + 4 + readInt(sceneData, offset, 2);
        }

        activeCount = loadSize;
        return offset;
    }

    private static void clearSceneHeader() {
        sceneByteCount = 0;
        sceneBytes = null;
        loadSize = 0;
        sceneShortCount = 0;
        sceneShorts = null;
        sceneEntryOffsets = null;
        entryBounds = null;
    }

    private static void clearGroups() {
        groupCount = 0;
        groupIds = null;
        groupSizes = null;
        groupMemberIds = null;
        animations = null;
    }

    /**
     * Reads from j: a group count, then for each group a two-byte id and a member count. Each
     * member then has a two-byte id, a frame count and 10 bytes per frame, so a member with 3
     * frames takes 33 bytes.
     */
    private static int parseGroups(int j) {
        int offset = j;
        // Counts are signed bytes, so 128 or more reads negative and the array allocation throws.
        groupCount = readByte(sceneData, offset);
        // With zero groups, the group arrays keep whatever they held before.
        if (groupCount == 0) {
            return offset + 1;
        }
        ++offset;
        groupIds = new short[groupCount];
        groupSizes = new short[groupCount];
        groupMemberIds = new short[groupCount][];
        animations = new byte[groupCount][][];
        int k = 0;
        while (k < groupCount) {
            groupIds[k] = readShort(sceneData, offset);
            offset += 2;
            byte count = readByte(sceneData, offset);
            ++offset;
            groupSizes[k] = count;
            groupMemberIds[k] = new short[count];
            animations[k] = new byte[count][];
            byte ta = 0;
            while (ta < count) {
                groupMemberIds[k][ta] = readShort(sceneData, offset);
                offset += 2;
                short anim = readByte(sceneData, offset);
                ++offset;
                animations[k][ta] = new byte[anim * 10];
                copyBytes(sceneData, offset, animations[k][ta]);
                offset += animations[k][ta].length;
                ++ta;
            }

            ++k;
        }

        return offset;
    }

    public static void clearAnimations() {
        animImages = null;
        animationCache = null;
        animationCount = 0;
        animVersions = null;
    }


    /**
     * Loads entry id from /a.bin once and caches it; animVersions[id] gets the sheet's version.
     */
    public static SpriteSheet getAnimation(int id) {
        DataInputStream dd = null;
        if (animationCache == null) {
            try {
                dd = openResource("/a.bin");
                animationCount = dd.readShort();
                animationCache = new SpriteSheet[animationCount];
                animVersions = new int[animationCount];
            } catch (Exception ignored) {
                // the lookup below reports the failure
            } finally {
                if (dd != null) {
                    try {
                        dd.close();
                        // Nulling dd keeps the second finally from closing the header stream
                        // again.
                        dd = null;
                        indexData = null;
                        System.gc();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        try {
            if (animationCache[id] == null) {
                dd = openEntryStream("/a.bin", id);
                // entry length
                dd.readUnsignedShort();
                SpriteSheet k = new SpriteSheet();
                k.load(dd);
                animationCache[id] = k;
                animVersions[id] = k.version;
            }
        } catch (Exception ex2) {
            logMessage("anim");
        } finally {
            if (dd != null) {
                try {
                    dd.close();
                    indexData = null;
                    System.gc();
                } catch (IOException ignored) {
                }
            }
        }
        return animationCache[id];
    }


    /**
     * Sorts s in place, so the caller's array ends up ascending. s must not be empty.
     */
    private static SpriteSheet[] loadSpriteSheets(short[] sheetIds) {

        DataInputStream dd = null;
        int lastIndex = sheetIds.length - 1;
        for (int r = 0; r < sheetIds.length - 1; r++) {
            for (int u = 0; u < lastIndex - r; u++) {
                if (sheetIds[u] > sheetIds[u + 1]) {
                    short tmp = sheetIds[u];
                    sheetIds[u] = sheetIds[u + 1];
                    sheetIds[u + 1] = tmp;
                }
            }
        }

        // number of entries to skip before each requested animation
        int[] seq = new int[sheetIds.length];
        // After an entry is loaded the stream sits at the next one, hence the -1. For example, s
        // {2, 5, 6} gives {2, 2, 0}. A repeated id gives -1 and is skipped.
        seq[0] = sheetIds[0];
        for (int i = 0; i < seq.length - 1; i++) {
            seq[i + 1] = sheetIds[i + 1] - sheetIds[i] - 1;
        }
        try {
            dd = openResource("/a.bin");
            animationCount = dd.readShort();
            if (animationCache == null) {
                animationCache = new SpriteSheet[animationCount];
                animVersions = new int[animationCount];
            }
            indexCount = animationCount;
            indexData = new byte[indexCount * 6];
            dd.readFully(indexData, 0, indexCount * 6);

            for (int m = 0; m < seq.length; ++m) {
                if (seq[m] == 0) {
                    if (animationCache[sheetIds[m]] == null) {
                        dd.readUnsignedShort();
                        SpriteSheet anim = new SpriteSheet();
                        anim.load(dd);
                        animationCache[sheetIds[m]] = anim;
                        animVersions[sheetIds[m]] = anim.version;
                    } else {
                        dd.skip(dd.readUnsignedShort());
                    }
                } else if (seq[m] > 0) {
                    for (int k = 0; k < seq[m]; k++) {
                        // Each entry begins with its u16 length, so reading it and skipping that
                        // many bytes passes one entry.
                        dd.skip(dd.readUnsignedShort());
                    }
                    dd.readUnsignedShort();
                    SpriteSheet anim = new SpriteSheet();
                    anim.load(dd);
                    animationCache[sheetIds[m]] = anim;
                    animVersions[sheetIds[m]] = anim.version;
                }
            }
        } catch (Exception ex1) {
            logMessage(ex1.toString() + "anim");
        } finally {
            if (dd != null) {
                try {
                    dd.close();
                    indexData = null;
                    System.gc();
                } catch (IOException ignored) {
                }
            }
        }
        return animationCache;
    }

    /**
     * Concatenates the codes of every sheet in s with an even version, in the order of s; odd
     * versions add nothing. Sheets of 3 and 4 codes give 7 entries. Every id in s must already be
     * cached.
     */
    private static void buildFrameIndex(short[] s) {
        int i;
        int j2 = 0;
        for (i = 0; i < s.length; i++) {
            SpriteSheet anim = animationCache[s[i]];
            if ((anim.version & 1) == 0) {
                j2 += anim.codes.length;
            }
        }
        sceneImageIds = new short[j2];

        int jt = -1;
        for (i = 0; i < s.length; i++) {
            SpriteSheet anim = animationCache[s[i]];
            if ((anim.version & 1) == 0) {
                for (j2 = 0; j2 < anim.codes.length; j2++) {
                    jt++;
                    sceneImageIds[jt] = (short) anim.codes[j2];
                }
            }
        }

    }

        /**
         * Loads several packed images from /ai.bin in one forward pass. The caller's array is
         * sorted in place. It must hold at least one entry, because indices[0] is read outside the
         * try.
         */
        public static void loadAnimations(short[] indices) {
            if(animImages == null) {
                animImages = new Image[ResourceTable.names.length];
            }  
            for(int i = 0; i < indices.length - 1; i++) {
                for(int l = 0; l < (indices.length - 1) - i; l++) {
                    if(indices[l] > indices[l + 1]) {
                        
                        short tmp = indices[l];
                        indices[l] = indices[l + 1];
                        indices[l + 1] = tmp;
                    }
                }
            }
            // number of packed images to skip before each wanted one
            int gaps[] = new int[indices.length];
            gaps[0] = indices[0];
            // Example: sorted indices {2, 3, 7} give gaps {2, 0, 3}. Skip two records and read
            // one, read the next, then skip three and read one. A duplicate index gives -1 and is
            // passed over.
            for(int n = 0; n < gaps.length - 1; n++) {
                gaps[n + 1] = (indices[n + 1] - indices[n]) - 1;
            }
            try {
            	DataInputStream dataInputStream = openResource("/ai.bin");
                indexCount = dataInputStream.readUnsignedShort();
                indexData = new byte[indexCount * 6];
                dataInputStream.readFully(indexData, 0, indexCount * 6);
                for(int n = 0; n < gaps.length; n++) {
                
                    if(gaps[n] == 0) {
                        if(animImages[indices[n]] == null) {
                            byte[] data;
                            int len;
                            // Each packed record is a 2-byte unsigned length followed by that many
                            // bytes of image data.
                            data = new byte[len = dataInputStream.readUnsignedShort()];
                            dataInputStream.readFully(data);
                            animImages[indices[n]] = Image.createImage(data, 0, len);
                        } else {
                            dataInputStream.skip(dataInputStream.readUnsignedShort());
                        }
                    } else if(gaps[n] > 0) {
                        for(int s = 0; s < gaps[n]; s++) {
                            dataInputStream.skip(dataInputStream.readUnsignedShort());
                        }
                        byte[] data;
                        int len;
                        data = new byte[len = dataInputStream.readUnsignedShort()];
                        dataInputStream.readFully(data);
                        animImages[indices[n]] = Image.createImage(data, 0, len);
                    }
                }
                dataInputStream.close();
            }
            catch(Exception exception) {
                logMessage("   error animation image"); 

            }
        }
        /**
         * Loads the images named by one SpriteSheet's codes, but only when bit 0 of its version is
         * clear. Afterwards it rebinds frameImages of every active actor that uses this animation.
         */
        private static void loadAnimation(int index, boolean packed) {
            
        	if(animImages == null) {
        		animImages = new Image[ResourceTable.names.length];
        	}
        	SpriteSheet frame;
        	if((((frame = animationCache[index]).version & 1) == 0))
            {
                for(int i = 0; i < frame.codes.length; i++) {
                                
                	final int code = frame.codes[i];
                    if(animImages[code] == null) {
                            
                    	if(packed) {
                            DataInputStream dataInputStream = null;
	                        try {
	                        	byte[] buffer;
	                        	int len;
	                            // Each packed image reopens /ai.bin and rereads its index, because
	                            // the finally block drops indexData after every image.
	                            buffer = new byte[len = (dataInputStream = openEntryStream("/ai.bin", code)).readUnsignedShort()];
	                            dataInputStream.readFully(buffer);
	                            animImages[code] = Image.createImage(buffer, 0, len);
                                
                           } catch(Exception exception) {
                                logMessage("   error animation image");
                           } finally {
	                               if(dataInputStream != null) {
	                            	   
	                            	   try {
		                               
	                            		   dataInputStream.close();
		                               indexData = null;
		                               System.gc();
		                           } catch(IOException ioexception) {
		                        	   
		                        	   }
		                       }
	                       }

                        
                       } else {
	                            try {
	                                animImages[code] = Image.createImage("/" + ResourceTable.names[code]);
	                            } catch(Exception exception1) {
	                                    
	                                logMessage("   error animation image"); 
	                            }
                       }
                            
                    }
                }

                // Actors created before these images existed hold stale or null frame arrays.
                // Fresh arrays are built here, in the same order as frame.codes.
                for(int j = 0; j < activeCount2; j++) {
                        
                	if (allyList[j] != null && allyList[j].spriteSheet != null) {
                        
	                    if(allyList[j].spriteIndex == index) {
                        
	                        allyList[j].frameImages = new Image[frame.codes.length];
	                            
	                        for(int k = 0; k < frame.codes.length; k++) {
                            
	                            allyList[j].frameImages[k] = animImages[frame.codes[k]];

	                        }

                        }
                    }
                }

            }
        }
        /**
         * Loads on first use. After an IOException it logs the path and returns null, and the load
         * is tried again on the next call.
         */
        public static Image getImage(int index) {
        	if(imageCache[index] == null) {
        		try {
        			imageCache[index] = Image.createImage(ImagePaths.paths[index]);
        		} catch(IOException ioexception) {
        			logMessage("!!! " + ImagePaths.paths[index]); 
        			}
        		}
        	return (Image)imageCache[index];
        }
        /**
         * Only the first matching cache slot is cleared.
         */
        private static void evictImage(Image image) {
        	if(image != null) {
            	for(int i = 0; i < imageCache.length; i++) {
	                if(image.equals(imageCache[i]))	 {
	                	imageCache[i] = null;
	                	return;
	                }
	            }
            }
        }
        public static void clearImage(int index) {
        	imageCache[index] = null;
        }   
        private static void resetSprites() { 
        	activeCount = 0;
        	activeCount2 = 0;
        	
        	for(int i = 0; i < actorPoolSize; i++) {
	    		allyList[i].reset();
	    		allyList[i].frameImages = null;
	    		allyList[i].index = -1; 
    		}
        }    
        private static void allocateSprites() {
        	activeCount = 0;
        	activeCount2 = 0;
        	allyList = new Actor[actorPoolSize];
        	activeSprites = new Actor[actorPoolSize];
        	
	        for(int i = 0; i < actorPoolSize; i++) {
	        	allyList[i] = new Actor();
	            allyList[i].index = -1;
	        }
	    	
	        // Pooled actors are handed out from the top of allyList down. freeStart counts how
	        // many remain.
	        freeStart = actorPoolSize;
	    	deathCount = 0; 
        }   
        /**
         * With reuse, this takes the next pooled actor. At most actorPoolSize such calls fit between
         * allocateSprites calls, because freeStart goes down by one each time. Without reuse, the
         * new actor is returned but not stored in allyList.
         */
        private static Actor createSprite(int animIndex, int dirIndex, boolean reuse)
        {
        	getAnimation(animIndex);
            loadAnimation(animIndex, true);
            Actor sprite;
            if(reuse) {
                
            	freeStart--;
                sprite = allyList[freeStart].init(freeStart, animIndex, dirIndex);
                allyList[freeStart].prepare();
                deathCount++;
                        
            } else {
            			
            	sprite = new Actor();
            	sprite.init(freeStart, animIndex, dirIndex);
            	sprite.prepare();
                        
            }

            return sprite;
                    
        }
        private static void swapSprites(Actor[] sprites, int i, int j) {
    		Actor temp = sprites[j];
    		sprites[j] = sprites[i];
    		sprites[i] = temp;
    	}
        private static void removeSprite(int index) {
        	
        	// Entries below loadSize keep their slot and are reset and set to sequence 28 in
        	// place. Later entries are removed from the active range.
        	if(index < loadSize) {
                
                allyList[index].reset();
                allyList[index].index = index;
                allyList[index].setAction(28, true);
                
            } else {
                
            	// Swaps the removed entry one place up on each step, pulling later actors down and
            	// lowering their slot numbers to match.
            	for(int k = index; k < activeCount2 - 1 && index < activeCount2; k++) {
            		
                    if(allyList[k + 1].index > -1) {
                        
                    	allyList[k + 1].index--;
                        allyList[k].index = -1;
                        allyList[k].reset();
                        swapSprites(allyList, k + 1, k);
                        
                    }
                }

                activeCount2--;
            }
            updateVisibleSprites();
        }
        public static Actor getSprite(int index)
        {
            return allyList[index];
        }   
        private static void addVisibleSprite(int i)
        {

            Actor animation;

            // An actor is drawn only if it holds a slot, does not have flag 80, and has a sheet
            // with bit 0 of its version clear.
            if((animation = allyList[i]).index > -1 && !animation.hasFlag(80) && animation.spriteSheet != null&&(animation.spriteSheet.version & 1) == 0) {
                
            	activeSprites[activeCount] = animation;
                activeCount++;
                
            }
        }
        /**
         * Rebuilds activeSprites from scratch. Call it after any change to allyList or
         * activeCount2.
         */
        public static void updateVisibleSprites() {
            activeCount = 0;
            for(int i = 0; i < activeCount2; i++) {
            	addVisibleSprite(i);
            }
        }        	   
        private static void logMessage(String message) {
            System.out.println(message);
        }
        private static DataInputStream openResource(String path) {
        	return new DataInputStream(path.getClass().getResourceAsStream(path));
        }
        private static DataInputStream openEntryStream(String path, int index) throws Exception {
        	int pos;
        	DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        	indexCount = dataInputStream.readUnsignedShort();
        	indexData = new byte[indexCount * 6];
        	dataInputStream.readFully(indexData, 0, indexCount * 6);
        	short link;

            // each 6-byte entry holds a 4-byte end offset and a 2-byte link to a shared entry (-1 for none);
            // the data starts at the end of the nearest earlier entry whose offset is set
            if((link = (short) readInt(indexData, index * 6 + 4, 2)) == -1)
            {
                // Example: when the end offset of entry 4 is -1 and entry 3 ends at 900, the data
                // for entry 5 starts 900 bytes after the table.
                pos = index > 0 ? readInt(indexData, (index - 1) * 6, 4) : 0;
                for(int i = index - 1; pos == -1; i--)
                    pos = readInt(indexData, i * 6, 4);

            } else
            {
            	 pos = link > 0 ? readInt(indexData, (link - 1) * 6, 4) : 0;
                for(int j = link - 1; pos == -1; j--)
                    pos = readInt(indexData, j * 6, 4);

            }
          // Offsets count from the first byte after the index table, which is where the stream
          // stands now.
          dataInputStream.skip(pos);
          return dataInputStream;
        }
        /**
         * Size of an entry is its end offset minus the previous end. For example, ends of 300 and
         * 480 give 180 bytes. It needs indexData from the last openEntryStream, so call it before
         * that stream is closed.
         */
        private static int getEntrySize(int index)
        {
            int j = 0;
            if(index > 0)
                j = readInt(indexData, (index - 1) * 6, 4);
            int k = readInt(indexData, index * 6, 4);
            return k - j;
        }
        /**
         * Big-endian unsigned read of up to 4 bytes. For example, 0x01 0x2C gives 300. With 4
         * bytes of 0xFF it gives -1, which the index uses as "no offset".
         */
        public static final int readInt(byte[] data, int offset, int length) {
            int v = 0;
            for(int n = 0; n < length; n++) {
                v = v << 8 | (data[offset + n] & 0xff);
            }
            return v;
        }
        /**
         * Signed big-endian 16-bit read. For example, 0xFF 0xFE gives -2.
         */
        public static short readShort(byte[] data, int offset)
        {
            return (short)((data[offset] << 8) + (0xff & data[offset + 1]));
        }
        public static byte readByte(byte[] data, int offset)
        {
            return data[offset];
        }
        private static byte[] copyBytes(byte[] src, int offset, byte[] dest) {
        	System.arraycopy(src, offset, dest, 0, dest.length);
        	return dest;
        }
        /**
         * Creates and realizes the player for an entry of /sd.bin once, then keeps it in
         * audioPlayers. The volume is volumeLevel times 20, so 5 gives the VolumeControl maximum of
         * 100.
         */
        private static void loadMidi(int index) {
        	if(audioPlayers[index] == null) {
        		DataInputStream dataInputStream = null;
	            InputStream byteArrayInputStream;
	            try {
	            	dataInputStream = openEntryStream("/sd.bin", index);
	                byte[] buffer = new byte[getEntrySize(index)];
	                dataInputStream.readFully(buffer);
	                byteArrayInputStream=new ByteArrayInputStream(buffer);
	                audioPlayers[index] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
	                audioPlayers[index].realize();
	                VolumeControl volumeControl = (VolumeControl) audioPlayers[index].getControl("VolumeControl");
	                volumeControl.setLevel(volumeLevel * 20);
	                byteArrayInputStream.close();
	            } catch(Exception exception) { 
	            	exception.printStackTrace(); 
	            } finally {
	            	if(dataInputStream != null) {
	            		try {
	            			dataInputStream.close();
	            			indexData = null;
	            			System.gc();
	            		}catch (IOException ioexception) { }
	            	}
	            }
	            // Marks the moment of loading, so playSound waits before starting a player that
	            // was just created.
	            gameTime = System.currentTimeMillis();
            }
        }
        /**
         * The requested sound and loop count are recorded even when audio is off or a boss fight
         * is on.
         */
        private static void playSound(int soundId, int loops) {
        	if(soundId < 0) {
        		return;
        	}
        	stopCurrentSound();
        	currentSoundId = soundId;
        	currentSoundLoops = loops;
        	
        	if(soundOn && !canvasHidden) {
        		
	            if(audioPlayers == null) {	               
	            	
	            	try {                
	            		// Opening entry 0 only reads the header of /sd.bin, so the player array
	            		// can be sized to its entry count.
	            		openEntryStream("/sd.bin", 0).close();
	            		Object dataInputStream = null;

	            		audioPlayers = new Player[indexCount];
	            	} catch(Exception exception) { exception.printStackTrace(); }
	            }
	            loadMidi(soundId);
	            // currentSoundId already holds soundId here, so a sound
	            // that is already playing is stopped and then restarted below.
	            if ((audioPlayers[soundId] == null)||(audioPlayers[soundId].getState() == Player.STARTED)) {
            		stopCurrentSound();
            	}
            	try {
            		// Waits 100 ms when a player was loaded or stopped less than 100 ms ago.
            		if(System.currentTimeMillis() - gameTime < 100L) {
            			Thread.sleep(100L);
            		}
            		currentSoundLoops = loops;
                	currentSoundId = soundId;
            		audioPlayers[soundId].setLoopCount(loops);
            		VolumeControl volumeControl= (VolumeControl) audioPlayers[soundId].getControl("VolumeControl");
            		volumeControl.setLevel(volumeLevel * 20);
            		audioPlayers[soundId].start();
    	            
            	} catch(Exception exception) { logMessage("pSd"); }    
        	}
        }
        private static void stopSound(int index, boolean closePlayer) {
        	if((index >= 0)&&(audioPlayers != null)&&(audioPlayers[index] != null)) {

	            try {       
	            	audioPlayers[index].stop();
	            	audioPlayers[index].deallocate();
	            	// Close also forgets the current sound. A player that is only deallocated can
	            	// be started again.
	            	if(closePlayer) {
		                audioPlayers[index].close();
		                currentSoundId = -1;
		                currentSoundLoops = -1;
		                System.gc();
	            	}
	            	gameTime = System.currentTimeMillis();
	            } catch(Exception exception) { logMessage("sSd"); }
	
        	}
        }
        private static void stopCurrentSound() {
            stopSound(currentSoundId, false);
        }
        /**
         * Reports every just-pressed key as released once, then forgets all key state, including
         * keys still physically held. damageNumbers must hold at least 32 entries.
         */
        public static void clearInput()
        {
            keysReleased |= keysPressed;
            keyHoldCandidate = keyRepeatFlags = keysPressed = keysDown = keyHoldFrames = rawKeys = 0;
            for(int i = 0; i < 32; i++) {
                damageNumbers[i] = 0;
            }

        }
        private static  int getRawKeys()
        {
            return rawKeys;
        }
        private static  void updateKeyState()
        {
            int i = getRawKeys();
            // Edges from the previous frame. For example, held 4 and raw 6 give pressed 2 and
            // released 0.
            keysPressed = ~keysDown & i;
            keysReleased = keysDown & ~i;
            keysDown = i;
                
            // Counts frames since the last press that was not a repeat.
            keyHoldFrames++;
            if(keysPressed != 0) {
                // the same keys pressed again within a few frames count as a repeat
                if(keyHoldCandidate != 0 && keyHoldFrames < 4 && keyHoldCandidate == keysPressed) {
                    keyRepeatFlags = keysPressed;
                    keyHoldCandidate = 0;
                    } else {
                        keyHoldFrames = 0;
                        keyRepeatFlags = 0;
                        keyHoldCandidate = keysPressed;
                    }
                } else
                    if(keyRepeatFlags != 0) {
                        keyRepeatFlags = 0;
                    }
        }
        public static boolean isKeyDown(int key) {
        	return (keysDown & key) != 0;
        }
        public static boolean isKeyPressed(int key) {
        	return (keysPressed & key) != 0;
        }
        public final void keyPressed(int keyCode) {
        	pressKeys(keyToAction(keyCode));
        }
        public final void keyReleased(int keyCode) {
        	releaseKeys(keyToAction(keyCode));
    	}
        private static void pressKeys(int action) {
        	rawKeys |= action;
        }
        private static void releaseKeys(int action) {
            rawKeys &= ~action;
    	}
        // maps a key code to the game's key bit mask
        private int keyToAction(int keyCode)
        {
        // Digit, star and hash codes are matched before getGameAction. So 2, 4, 6 and 8 give their
        // digit bits, not the direction bits 4, 1, 2 and 8. A return of 0 leaves the key state
        // unchanged.
        switch(keyCode)
        {
            case Canvas.KEY_NUM0:
                return 65536;

            case Canvas.KEY_NUM1:
                return 4096;

            case Canvas.KEY_NUM2:
                return 256;

            case Canvas.KEY_NUM3:
                return 8192;

            case Canvas.KEY_NUM4:
                return 512;

            case Canvas.KEY_NUM5:
                return 128;

            case Canvas.KEY_NUM6:
                return 1024;

            case Canvas.KEY_NUM7:
                return 16384;

            case Canvas.KEY_NUM8:
                return 2048;

            case Canvas.KEY_NUM9:
                return 32768;

            case Canvas.KEY_STAR:
                return 524288;

            case Canvas.KEY_POUND:
                return 1048576;
            
            default:
            	try {
	                switch(getGameAction(keyCode))
	                {
	                    
	                case Canvas.UP:
	                    return 4;
	                
	                case Canvas.LEFT:
	                    return 1;
	        
	                case Canvas.RIGHT:
	                    return 2;
	        
	                case Canvas.DOWN:
	                    return 8;
	
	                default:
	                    break;
	        
	                }
        		} catch(Exception exception) {
        			
        		}
                // soft keys
                switch(Math.abs(keyCode))
                {
                
                case 5:
                case 20:
                    return 16;
        
                case 6:
                case 21:
                    return 32;
        
                case 7:
                case 22:
                    return 64;
        
                default:
                    return 0;
                }
            }
        }
        /**
         * The anchor offset is subtracted from the target point. With screenRender, the point is
         * shifted so that worldX lands at the horizontal centre and worldY at the bottom edge of
         * backBuffer.
         */
        public static void drawSprite(Graphics graphics, Image image, int fromX, int fromY, int width, int height, int rotation, int toX, int toY, int anchor, boolean screenRender, int worldX, int worldY) {
        	int x = (toX - ((short)((anchor = computeAnchor(anchor, rotation, width, height)) >> 16) & 0xffff));
        	int y = (toY - (short)(anchor & 0xffff));
        	if(screenRender) {
        		backGfx.drawRegion(image, fromX, fromY, width, height, rotation, 
        				(x - worldX + backBuffer.getWidth() / 2), 
        				(y - worldY + backBuffer.getHeight()), Graphics.TOP | Graphics.LEFT);
        		return;
        	}
        	graphics.drawRegion(image, fromX, fromY, width, height, rotation, x, y, Graphics.TOP | Graphics.LEFT);
        }
        public static void drawFrame(Graphics graphics, int frame, Image image, int toX, int toY, int rotation, int anchor, int width, int height) {
        	if(frame == -1) {
        		return;
        	}
        	// Frames are laid out row-major in cells of width by height. For example, an 84-wide
        	// image with 21-wide cells has 4 per row, so frame 5 is cut at (21, 21). Frame -1
        	// draws nothing.
        	int framesPerRow = image.getWidth()/width;
        	drawSprite(graphics, image, frame%framesPerRow*width, frame/framesPerRow*height, width, height, rotation, toX, toY, anchor, false, toX, toY);
        	}
        /**
         * The text is left-padded with '0' to integerLength, so "7" with 3 becomes "007".
         * Characters missing from characters still take their cell width. The anchoring width adds
         * colSpacing only once.
         */
        public static void drawDigits(Graphics graphics,Image image,String text,String characters,int toX,int toY,int width,int height, int anchor,int colSpacing,int integerLength) {
        	StringBuffer buffer = new StringBuffer(text);
        	for(int i = buffer.length(); i < integerLength; i++) {
        		buffer.insert(0, "0");
        	}
            text = buffer.toString();
        	integerLength = text.length();
        	int x = (toX - (((anchor = computeAnchor(anchor, 0,integerLength*width+colSpacing, height)) & 0xffff0000) >> 16)), y = (toY - (anchor & 0xffff));
        	for(int i = 0; i < integerLength; i++) {
        		int index;
	        	if((index = characters.indexOf(text.charAt(i))) != -1) {
	        		drawSprite(graphics, image, index*width, 0, width, height, 0, x, y, 0, false, 0, 0);
	        	}
	        	x+=width+colSpacing;
        	}
        }
        public static void fillScreen(Graphics graphics, int color) {
        	graphics.setColor(color);
    		// The fill always covers a fixed 240 by 320 area, whatever the canvas size.
    		graphics.fillRect(0, 0, 240, 320);
        }
        // returns the anchor offset packed as x << 16 | y
        private static int computeAnchor(int anchor, int transform, int width, int height) {
    		int x = 0;
    		int y = 0;
    		if((transform & 4) != 0)
    		{
    			int tmp = width;
    			width = height;
    			height = tmp;
    		}
    		if((anchor & Graphics.BASELINE) != 0)
    			throw new IllegalArgumentException();
    		if((anchor & Graphics.HCENTER) != 0)
    			x = width >> 1;
    		else
    			if((anchor & Graphics.RIGHT) != 0)
    				x = width;
    			if((anchor & Graphics.VCENTER) != 0)
    				y = height >> 1;
    			else
    				if((anchor & Graphics.BOTTOM) != 0)
    					y = height;
    			return x << 16 | y;
    		}
    	
        /**
         * A trailing breakChar is appended so that the last line is always emitted. Each breakChar
         * ends a line and is dropped. A line that would exceed maxWidth ends before the character
         * that overflows, and the next line starts with that character. After an exception, the
         * lines found so far are returned.
         */
        private static String[] wrapText(String text, Font font, int maxWidth, char breakChar) {
        	Vector vector = new Vector();
        try
        {
            text = text + breakChar;
            int breakPos = 0;
            int start = 0;
            for(int pos = 0; pos < text.length();)
            {
                char ch;
                boolean isBreak = (ch = text.charAt(pos)) == breakChar;
                if((ch == ' ' || ch == ',') && isAsciiChar(ch) || isBreak || !isAsciiChar(ch))
                    breakPos = pos;
                boolean tooWide;
                if((tooWide = font.stringWidth(text.substring(start, pos + 1)) > maxWidth) || isBreak)
                {
                    if(tooWide)
                    {
                        breakPos = pos;
                    }
                    vector.addElement(text.substring(start, breakPos));
                    if(isBreak)
                    {
                        start = breakPos + 1;
                    } else
                    {
                        start = breakPos;
                    }
                }
                pos++;
            }
            
        }
        catch(Exception exception){
        	logMessage("subS");
        }

        String lines[] = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
      }
      private static boolean isAsciiChar(char c)
      {
          return ((short)c < 0xff);
      }
      private static String[] readLines(String path)
      {
        DataInputStream dataInputStream = null;
        char c;
        StringBuffer stringBuffer = new StringBuffer();
        Vector vector = new Vector();
        try {
        	
        	dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        	// Skips the 2-byte byte-order mark. readChar then reads big-endian UTF-16 units.
        	dataInputStream.skip(2L);
        	// A char is never -1, so the loop ends only through the caught EOFException.
        	while ((c = dataInputStream.readChar()) != -1){
        		if(c != '\n') {
        			stringBuffer.append(c);
        		}else {
        			// Expects every line to end in \r\n. The character before each \n is dropped.
        			// A bare \n at the start of a line would throw.
        			stringBuffer.deleteCharAt(stringBuffer.length()-1);
        			vector.addElement(stringBuffer.toString());
        			stringBuffer.delete(0, stringBuffer.length());
        		}
        	}
        	dataInputStream.close();
        } catch(EOFException eofexception) {
        }
        catch(IOException ioexception) {
        	logMessage(path);
        }
        	
        // The last line is kept even without a final newline.
        if(stringBuffer.length() > 0) {
        	vector.addElement(stringBuffer.toString());
        }
        String[] buffer = new String[vector.size()];
        vector.copyInto(buffer);
        return buffer;
      }        
      /**
       * Icons are 21 by 21 frames of image 48, drawn with their bottom edge at toY. The Two and
       * Four variants also put their right edge at toX.
       */
      public static void drawIconOne(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 1, getImage(48), toX, toY-21, 0, Graphics.TOP | Graphics.LEFT, 21, 21);
      }
      private static void drawIconTwo(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 2, getImage(48), toX-21, toY-21, 0, Graphics.TOP | Graphics.LEFT, 21, 21);
      }
      private static void drawIconThree(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 3, getImage(48), toX, toY-21, 0, Graphics.TOP | Graphics.LEFT, 21, 21);
      }
      public static void drawIconFour(Graphics graphics, int toX, int toY)
      {
          drawFrame(graphics, 4, getImage(48), toX-21, toY-21, 0, Graphics.TOP | Graphics.LEFT, 21, 21);
      }
      private static void drawSoundPrompt(Graphics graphics)
      {
          // The anchor centres the icon on the 240 by 320 screen, and the prompt text is centred
          // horizontally under it.
          drawFrame(graphics, 5, getImage(48), 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER, 21, 21);
          graphics.setColor(16777215);
          graphics.drawString("\u662f\u5426\u5F00\u542F\u58F0\u97F3\uFF1F", 120 - (font.stringWidth("\u662f\u5426\u5F00\u542F\u58F0\u97F3\uFF1F") >> 1), 180, 0);
      }
      private void sortSprites(Actor[] sprites, int count) {
    	      if(count > 1){
    	      	  Actor[] left = new Actor[count >> 1];
    	          Actor[] right = new Actor[count - (count >> 1)];
    	      
    	          for (int n = 0; n < (count >> 1); n++) {
    	        	  left[n] = sprites[n];
    	          }
    	          for (int n = (count >> 1); n < count; n++) {
    	        	  right[(n - (count >> 1))] = sprites[n];
    	          }
    	          sortSprites(left, count >> 1);
    	          sortSprites(right, count - (count >> 1));
    	          // In this mode every pair is compared on the boxes given by diagonalCellAt, with x in
    	          // the low and y in the high 16 bits, extended by bounds[3] and bounds[2]. The
    	          // pair swaps when the second box starts before the first ends on both axes, but
    	          // not the other way round.
    	          if(isIsoMap) {
    		          for (int first = 0; first < count; first++) {
    		              for (int second = first + 1; second < count; second++) {
    		            	  
    		            	  int ax = diagonalCellAt(sprites[first].x, sprites[first].y * sprites[first].depthScale);
    		            	  short x1 = (short) (ax & 0xffff);
    		            	  short y1 = (short) ((ax >> 16) & 0xffff);
    		            	  int y1_max = y1 + sprites[first].bounds[2];
    		            	  int x1_max = x1 + sprites[first].bounds[3];
    		            	  int bx = diagonalCellAt(sprites[second].x, sprites[second].y * sprites[second].depthScale);
    		            	  short x2 = (short)(bx & 0xffff);
    		            	  short y2 = (short)((bx >> 16) & 0xffff);
    		            	  int y2_max = (y2 + sprites[second].bounds[2]);
    		            	  int x2_max = x2 + sprites[second].bounds[3];
    		            	  boolean flag1 = (x1 < x2_max);
    		                  boolean flag2 = (y1 < y2_max);
    		                  boolean flag3 = (x2 < x1_max);
    		                  boolean flag4 = (y2 < y1_max);
    		            	  if (flag3 && flag4 && (!flag1 || !flag2)) { 
        		            	  
        		            	swapSprites(sprites, second, first);
    		            	  }	
    		              }
    		            																		
    		          }
    	          }else { 
    	          mergeSprites(sprites, left, right, count >> 1, count - (count >> 1));
    	          }
    	      }
      }
      /**
       * Takes from the left when drawsBefore(left, right) is true, else from the right. Once one
       * side runs out, the other is copied.
       */
      private static void mergeSprites(Actor[] sprites, Actor[] spriteLeft, Actor[] spriteRight, int countLeft, int countRight) {
    	  for (int i = 0, j = 0, k = 0; k < countLeft + countRight; k++)
	          if ((i < countLeft) && (j < countRight) && drawsBefore(spriteLeft[i], spriteRight[j]))
	        	  sprites[k] = spriteLeft[(i++)];
	          else {
	        	  if ((i < countLeft) && (j < countRight) && !drawsBefore(spriteLeft[i], spriteRight[j]))
	        		  sprites[k] = spriteRight[(j++)];
	        	  else if (i >= countLeft)
	        		  sprites[k] = spriteRight[(j++)];
	        	  else if (j >= countRight)
	        		  sprites[k] = spriteLeft[(i++)];
	          }
      }
      /**
       * Returns ARGB pixels row by row, w * h entries.
       */
      private static int[] getPixels(Image image) {
    	  int w = image.getWidth(), h = image.getHeight();
    	  int pixels[] = new int[w * h];
    	  image.getRGB(pixels, 0, w, 0,0,w,h);
    	  return pixels;
      }
      private static Image createImageFromRgb(final int pixels[], final int w, final int h) {
    	  // Alpha is kept, so transparent pixels from getPixels stay transparent.
    	  return Image.createRGBImage(pixels, w, h, true);
      }

    private static Image invertColors(Image source)
    {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = getPixels(source);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int index = y * width + x;

                // Opaque white is made fully transparent before the colour is inverted, so it ends
                // up as 0x00000000 rather than opaque black. All other pixels keep their alpha.
                if (pixels[index] == 0xFFFFFFFF)
                {
                    pixels[index] = 0x00FFFFFF;
                }
                int pixel = pixels[index];
                // The mask-and-shift keeps only the top byte: the right shift sign-extends, but
                // the left shift by 24 drops those bits again, so alpha stays in place. For
                // example, 0xFF102030 becomes 0xFFEFDFCF.
                int alpha = (pixel & 0xFF000000) >> 24 << 24;
                int r = (pixel & 0x00FF0000) >> 16;
                int g = (pixel & 0x0000FF00) >> 8;
                int b = pixel & 0x000000FF;
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
                pixels[index] = alpha | r << 16 | g << 8 | b;
            }
        }
        return createImageFromRgb(pixels, width, height);
    }

	// True when first's value * amount does not exceed second's for the listed kind pairs,
	// always true when second is of kind 116, otherwise true only when strictly less.
	private static boolean drawsBefore(Actor first, Actor second) {
		boolean result = false;

		if(second.kind == 4
				&& (first.kind == 5
				|| first.kind == 6
				|| first.kind == 7)
		) {
			if(first.y * first.depthScale == second.y * second.depthScale) {
				result = true;
			} else if(first.y * first.depthScale < second.y * second.depthScale) {
				result = true;
			}
		} else if(second.kind == 5
				&& (first.kind == 6
				|| first.kind == 7)
		) {
			if(first.y * first.depthScale == second.y * second.depthScale) {
				result = true;
			} else if(first.y * first.depthScale < second.y * second.depthScale) {
				result = true;
			}
		} else if(second.kind == 6
				&& (first.kind == 7)
		) {
			if(first.y * first.depthScale == second.y * second.depthScale) {
				result = true;
			} else if(first.y * first.depthScale < second.y * second.depthScale) {
				result = true;
			}
		} else if(second.kind == 116) {
			result = true;
		} else if(first.y * first.depthScale < second.y * second.depthScale) {
			result = true;
		}

		return result;
    }

    private void openSmsShop()
    {
        shopMenuIndex = 0;
        enterState((byte) 33, 4);
    }

    private void closeSmsShop()
    {
        enterState((byte) 10, 2);
        playSound(currentSoundId, currentSoundLoops);
    }

	private static void paintSmsShop(Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		// Subtraction binds tighter than the shift, so this is (240 - width) >> 1. A 100-pixel
		// label gives x = 70. Both lists use the width of menuLabels[0], so the quick tabs share
		// that left edge.
		int x = 240 - graphics.getFont().stringWidth(
				menuLabels[0]) >> 1;
		// Quick tabs start one row lower (y 60) than the main list (y 30). The cursor frame is
		// drawn 30 pixels left of the text and 2 pixels down.
		switch (Navigation.getMode()) {
		case 0:
			for (int index = 0; index < menuLabels.length; index++) {
				graphics.drawString(menuLabels[index],
						x, 30 + index * 30, Graphics.TOP | Graphics.LEFT);
			}

			drawFrame(graphics,
					0,
					getImage(48), x - 30, 30 + shopMenuIndex * 30 + 2, 0, Graphics.TOP | Graphics.LEFT, 21, 21);

			break;
		case 1:
			for (int index = 0; index < quickTabNames.length; index++) {
				graphics.drawString(quickTabNames[index],
						x, 30 * 2 + index * 30, Graphics.TOP | Graphics.LEFT);
			}

			drawFrame(graphics,
					0,
					getImage(48), x - 30, 30 * 2 + shopMenuIndex * 30 + 2, 0, Graphics.TOP | Graphics.LEFT, 21, 21);

			break;
		}

		drawIconThree(graphics, 0, 320);
		drawIconFour(graphics, 240, 320);
	}

	/**
	 * The cursor wraps at both ends within the length of the list shown in the current mode.
	 */
	private void handleSmsShopInput() {
		if (isKeyPressed(260)) {
			if (--shopMenuIndex < 0) {
				switch (Navigation.getMode()) {
				case 0:
					shopMenuIndex = menuLabels.length - 1;
					break;
				case 1:
					shopMenuIndex = quickTabNames.length - 1;
				}
			}
		} else if (isKeyPressed(2056)) {
			++shopMenuIndex;
			switch (Navigation.getMode()) {
			case 0:
				if (shopMenuIndex > menuLabels.length - 1) {
					shopMenuIndex = 0;
				}
				break;
			case 1:
				if (shopMenuIndex > quickTabNames.length - 1) {
					shopMenuIndex = 0;
				}
			}
		} else if (isKeyPressed(176)) {
			clearInput();
			switch (Navigation.getMode()) {
			case 0:
				switch (shopMenuIndex) {
				case 0:
					if (this.dialog.prepare(6, buyLabels[0], 1, 0, true,
							true, 15)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				// This row opens its dialog only while canBuyUpgrade holds. Otherwise it queues a
				// message instead.
				case 1:
					if (canBuyUpgrade()) {
						if (this.dialog.prepare(5, buyLabels[1], 1, 0,
								false, false, 15)) {
							keyReleased(0);
							this.dialog.show(this.dialog);
						}
					} else {
						addMessage("\u5df2\u8fbe\u5230\u8d2d\u4e70\u7b49\u7ea7\u4e0a\u9650"); //已达到购买等级上限
					}
					break;
				case 2:
					if (this.dialog.prepare(3, buyLabels[2], 1, 0,
							false, false, 6)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 3:
					if (this.dialog.prepare(4, buyLabels[3], 1, 0,
							false, false, 15)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 4:
					if (this.dialog.prepare(2, buyLabels[4], 1, 0,
							true, true, 3)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				}
				break;
			case 1:
				// Quick-tab rows 0, 1 and 2 open the same dialogs as main-menu rows 0, 2 and 4.
				// Change both switches together.
				switch (shopMenuIndex) {
				case 0:
					if (this.dialog.prepare(6, buyLabels[0], 1, 0, true,
							true, 15)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 1:
					if (this.dialog.prepare(3, buyLabels[2], 1, 0,
							false, false, 6)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
					break;
				case 2:
					if (dialog.prepare(2, buyLabels[4], 1, 0,
							true, true, 3)) {
						keyReleased(0);
						this.dialog.show(this.dialog);
					}
				}
			}
		} else {
			if (isKeyPressed(64)) {
				closeSmsShop();
				clearInput();
			}
		}
	}

    /**
     * Every option ends in savePurchases, so a flag set here persists even when the option changes
     * nothing else. Option 1 adds 10 levels per party hero and is not limited by canBuyUpgrade.
     */
    private void grantPurchase(int option)
    {
        switch (option)
        {
          case 0:
              flags[0] = 1;
            break;

          case 1:
              flags[1] = 1;

              for (int i = 0; i < party.size(); i++) {
                  heroes[((Combatant) party.elementAt(i)).id].level += 10;
                  applyLevelGrowth(((Combatant) party.elementAt(i)).id, 10, false);
              }
              addGold(2000, false);
            break;

          case 2:
              flags[2] = 1;
              addGold(10000, false);
            break;

          case 3:
              flags[3] = 1;
              addCultivationPoints(10000, false);
            break;

          case 4:
              flags[4] = 1;
            break;

          // Option 5 also saves the game and closes the dialog before the flags are written.
          case 5:
              flags[5] = 1;
              animTable[110] = animTable[1];
            saveGame();
            closeDialog();
            break;

        case 6:
                // Each purchase adds 3 levels, and the gate only stops heroes above 89. A hero at
                // level 89 can still reach 92, and is blocked after that. Unlike the other
                // options, this one sets no flag, so it can be bought repeatedly.
                if (canBuyUpgrade()) {
                    for (int i = 0; i < party.size(); i++) {
                        heroes[((Combatant) party.elementAt(i)).id].level += 3;
                        applyLevelGrowth(((Combatant) party.elementAt(i)).id,
                                3, false);
                        if (battleScene.players[i].hp > 0) {
                            battleScene.findUnit(i).setAction(0, true);
                        }
                    }
                }
                battleScene.restartTurn();
                break;
        }

        savePurchases();
    }

    public final void onDialogClosed(Dialog closed)
    {
        int buttonId = closed.selectedButton;

        // For dialog types 3 and 5, buttons 1 to 7 map to options 5, 4, 2, 3, 1, 0 and 6, in that
        // order. The mapping is not sequential, so keep it in step with the buttons in the dialog.
        switch (closed.type)
        {
            case 3:
            case 5:
                switch (buttonId)
                {
                    case 1:
                        clearInput();
                        grantPurchase(5);
                        break;

                    case 2:
                        clearInput();
                        grantPurchase(4);
                        break;

                    case 3:
                        clearInput();
                        grantPurchase(2);
                        break;

                    case 4:
                        clearInput();
                        grantPurchase(3);
                        break;

                    case 5:
                        clearInput();
                        grantPurchase(1);
                        break;

                    case 6:
                        clearInput();
                        grantPurchase(0);
                        break;

                    case 7:
                        clearInput();
                        grantPurchase( 6);
                        break;
                }

                break;

            case 4:
                switch (buttonId)
                {
                    case 1:
                        closeDialog();
                        animTable[110] = animTable[2];
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Buttons 2 to 6 return to a state only when previousState is 33, the state
                        // openSmsShop enters. In every other case they do nothing here.
                        if (previousState == 33)
                        {
                            enterState(previousState, 2);

                        }
                        break;

                    case 7:
                        battleScene.state = 13;
                        break;
                }
                break;
        }

        playSound(currentSoundId, currentSoundLoops);
    }

    /**
     * The type-3 purchase dialog reopens only after flags[5] has been set by option 5.
     */
    private void offerGoldPurchase()
    {
        if (flags[5] == 1 && dialog.prepare(3, buyLabels[2], 1, 0, false, false, 6))
        {
            keyReleased(0);
            dialog.show(dialog);
        }
    }

	/**
	 * Returns false as soon as any party hero is above level 89. An empty party returns true.
	 */
	private static boolean canBuyUpgrade() {
		for (int index = 0; index < party.size(); index++) {
			if (heroes[((Combatant) party.elementAt(index)).id].level > 89) {
				return false;
			}
		}

		return true;
	}

    /**
     * The record holds flags.length big-endian ints of 4 bytes each. Record id 1 is the first
     * record added to a new store, so later saves overwrite it in place. Exceptions are swallowed,
     * so a failed save leaves the previous record unchanged.
     */
    private static void savePurchases()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("DSFXL_SMS", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < flags.length; i++)
            {
                dos.writeInt(flags[i]);
            }
            byte[] dataBuffer = baos.toByteArray();
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, dataBuffer, 0, dataBuffer.length);
            }
            else
            {
                recordStore.addRecord(dataBuffer, 0, dataBuffer.length);

            }
            recordStore.closeRecordStore();
            dos.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The store is opened without being created, so on first run this throws and the flags keep
     * their current values. A record shorter than flags.length ints throws part way through,
     * leaving only the earlier flags updated.
     */
    private static void loadPurchases()
    {
        RecordStore store = null;
        DataInputStream dataInputStream = null;
        try
        {
            store = RecordStore.openRecordStore("DSFXL_SMS", false);
            byte[] dataBuffer = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffer);
            dataInputStream = new DataInputStream(bais);
            for (int i = 0; i < flags.length; i++)
            {
                flags[i] = dataInputStream.readInt();
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            if (dataInputStream != null)
            {
                try
                {
                    dataInputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * promoIcons must be no longer than gameIds, and promoUrls must already hold at least 4 slots.
     * promoTexts and promoUrls are filled before showPromoScreen because it reads both.
     */
    private void loadPromoResources()
    {
        int i;
        for (i = 0; i < promoIcons.length; i++)
        {
            promoIcons[i] = getImage(gameIds[i]);
        }

        promoTexts = new String[]
                {
                        "\u4e00\u628a\u7edd\u4e16\u5b9d\u5200\uff0c\u4e24\u4ee3\u4eba\u4ee5\u547d\u76f8\u640f\uff0c\u4e09\u5927\u4e0a\u53e4\u795e\u5668\uff0c\u56db\u540d\u9752\u5e74\u7537\u5973\uff0c\u4e94\u5473\u7231\u6068\u60c5\u4ec7\uff0c\u7ec8\u56e0\u516d\u9053\u8f6e\u56de\u800c\u76f8\u805a\u3002\u94ed\u8bb0\u8fd9\u4efd\u601d\u5ff5\uff0c\u7ec8\u80fd\u5728\u9006\u5883\u4e2d\u627e\u5230\u81ea\u5df1\u4eba\u751f\u7684\u9053\u8def\u3002\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                        "\u73b0\u4ee3\u5c11\u5e74\u5c0f\u4e91\u610f\u5916\u95ef\u5165\u4e09\u56fd\u4e71\u4e16\uff0c\u8bef\u6253\u8bef\u649e\u626e\u8d75\u4e91\uff0c\u7aa5\u5c0f\u4e54\uff0c\u4e94\u6b21\u4e09\u756a\uff1b\u5929\u7b97\u5929\u673a\u8650\u5415\u5e03\uff0c\u620f\u8c82\u8749\uff0c\u4e03\u4e0a\u516b\u4e0b\u3002\u540c\u662f\u6df7\u5728\u4e09\u56fd\u6ca6\u843d\u4eba\uff0c\u76f8\u9022\u4f55\u5fc5\u7206\u7b11\u4e0d\u79bb\u624b\uff1f\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                        "\u611f\u4eba\u80ba\u8151\u7684\u5267\u60c5\uff0c\u7cbe\u7f8e\u7ec6\u81f4\u7684\u753b\u9762\u5e26\u60a8\u56de\u5230\u5343\u5e74\u524d\u7684\u968b\u5510\u4e71\u4e16\u3002\u6570\u5341\u79cd\u7eda\u4e3d\u7684\u6280\u80fd\uff0c\u548c\u60a8\u719f\u6089\u7684\u5386\u53f2\u540d\u5c06\u4ea4\u7ec7\u6210\u60a8\u719f\u6089\u53c8\u964c\u751f\u7684\u968b\u5510\u6f14\u4e49\uff0c\u7edd\u5bf9\u8ba9\u60a8\u6b32\u7f62\u4e0d\u80fd\uff01\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                        "\u5e74\u5ea6\u53cd\u6050\u6218\u4e89\u706b\u7206\u5927\u620f\uff0c\u9876\u7ea7\u6295\u8d44\u5e26\u6765\u9707\u64bc\u4eab\u53d7\u3002\u534e\u4e3d\u7684\u6218\u573a\u4e0a\uff0c\u5f3a\u5927\u7684\u5173\u5e95\u7b49\u5f85\u60a8\u7684\u6311\u6218\u3002\u5728\u7a81\u7834\u654c\u65b9\u5bc6\u96c6\u70ae\u706b\u4e4b\u540e\uff0c\u60a8\u80fd\u6210\u4e3a\u80dc\u5229\u51ef\u65cb\u7684\u53cd\u6050\u7cbe\u82f1\u4e48\uff1f\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002"
                };

        this.promoUrls[0] = buildDownloadUrl(0);
        this.promoUrls[1] = buildDownloadUrl(1);
        this.promoUrls[2] = buildDownloadUrl(2);
        this.promoUrls[3] = buildDownloadUrl(3);
        this.promoTitles = defaultLabels;
        showPromoScreen(promoMode);
    }

    /**
     * Entries are nulled but the arrays are kept, so loadPromoResources can refill them. Each
     * clearImage call pairs with a getImage call in loadPromoResources.
     */
    public final void releasePromoResources()
    {
        for (int i = 0; i < promoIcons.length; i++)
        {
            promoIcons[i] = null;
        }
        for (int i = 0; i < promoTexts.length; i++)
        {
            promoTexts[i] = null;
        }
        for (int i = 0; i < promoUrls.length; i++)
        {
            promoUrls[i] = null;
        }
        for (int i = 0; i < gameIds.length; i++)
        {
            clearImage(gameIds[i]);
        }
    }

    /**
     * Options 0 to 3 each select a resource id. Any other value leaves resId empty. If the "Term"
     * property is absent, getAppProperty returns null and StringBuffer appends the text "null".
     */
    private String buildDownloadUrl(int option)
    {
        StringBuffer sb = new StringBuffer();
        String brand = "Motorola";
        
        sb.append("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
         
        switch (option)
        {
            case 0:
                sb.append("MA2009080600007");
                break;
                
            case 1:
                sb.append("MA2009122900026");
                break;
                
            case 2:
                sb.append("MA2009122900025");
                break;
                
            case 3:
                sb.append("MA2010010700020");
                break;
        }

        sb.append("&chargeMethod=S&feeType=F&brand=");
        sb.append(brand);
        sb.append("&series=");
        sb.append(this.game.getAppProperty("Term"));

        return sb.toString();
    }

    /**
     * Index 0 shows entries 0 to 2, and any other index shows only entry 3. Icons are used when
     * the needed slot is loaded. Otherwise text labels from promoTitles are used, so that array
     * needs at least 4 entries.
     */
    private void showPromoScreen(int index)
    {
        String[] texts;
        String[] urls;

        if (index == 0)
        {
            texts = new String[]{promoTexts[0], promoTexts[1], promoTexts[2]};
            Constants.setTexts(texts);
            urls = new String[]{promoUrls[0], promoUrls[1], promoUrls[2]};
            Constants.setUrls(urls);
            Image[] icons;
            if (promoIcons != null && promoIcons[0] != null)
            {
                icons = promoIcons;
                Constants.setIcons(icons);
            }
            else
            {
                Constants.setLabels(promoTitles);
            }
        }
        else
        {
            texts = new String[]{promoTexts[2]};
            Constants.setTexts(texts);
            String[] labels = new String[]{promoTexts[3]};
            Constants.setTexts(labels);
            urls = new String[]{promoUrls[3]};
            Constants.setUrls(urls);
            Image[] icons;
            if (promoIcons != null && promoIcons[3] != null)
            {
                icons = new Image[]{promoIcons[3]};
                Constants.setIcons(icons);
            }
            else
            {
                Constants.setLabels(new String[]{promoTitles[3]});
            }
        }
        new Constants(Main.instance, this, 240, 320, index, false, false, new PlatformLauncher(this, index));
    }

    /**
     * promoMode is stored before the state change because showPromoScreen later reads it
     * through loadPromoResources.
     */
    private void openPromo(int mode)
    {
        promoMode = mode;
        enterState((byte) 99, 5);
        clearInput();
    }

    /**
     * Callers get the live array, not a copy, so writes through it change the links shown in the
     * dialog.
     */
    public static String[] getPromoUrls(GameEngine engine)
    {
        return engine.promoUrls;
    }
}
