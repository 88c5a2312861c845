package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that owns the frame loop, the state switch and the script interpreter; almost all game
 * state is static so scripts and menus share it.
 */
public final class GameEngine extends Canvas implements Runnable
{
	public static Font font = Font.getFont(0, 0, 8);
	public static Font altFont;
	public static final int screenWidth;
	public static final int screenHeight;
	public Main game;
	public boolean awaitingInput;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public boolean started;
	public static boolean gameOver;
	public static boolean battleMode;
	public static Camera currentMenu;
	public static Camera mapB;
	public static WorldMap worldMap;
	public static Actor[] sprites;
	public static Actor focusActor;
	public static Actor selectedActor;
	public static Actor[] actorPool;
	public static Combatant[] heroes;
	public static Vector party;
	public static Vector spriteList;
	public static Vector messageQueue;
	public static int altMark;
	public static int frameCounter;
	public static int savedAction;
	public static int[] expTable;
	public static int[] menuY;
	public static int tickCount;
	public static Image bufferImage;
	public Graphics bufferGraphics;
	public static Image backBuffer;
	public static Graphics backGfx;
	public Panel panel;
	public boolean needsRedraw;
	public static int fadeAlpha;
	public static boolean battleOver;
	public static int fadeTarget;
	public static boolean cameraLocked;
	public static int cameraTarget;
	public static int cameraOffset;
	public static int cursorY;
	public static int lastSceneId;
	public static Actor activeUnit;
	public static boolean battleOver2;
	public static int damage;
	public static int effectTimer;
	public static int cursorIndex;
	public static int cursorY2;
	public static boolean overlayShown;
	public int scrollX;
	public int scrollY;
	public static int lastKey;
	public static int keyRepeat;
	public static int[] pathXs;
	public static int[] countTable;
	public byte subState;
	public static boolean fullScreen;
	public static boolean choiceVisible;
	public static int musicIndex;
	public static String[] texts;
	public static int menuIndex2;
	public int menuCount;
	public static long frameStartTime;
	public static final short[] animTable;
	public static int scriptCount;
	public static int currentScript;
	public static int scriptPc;
	public static short[][][] mapLayers;
	public static short[] palette;
	public static boolean locked;
	public static boolean inBattle;
	public static int battleRound;
	public static int battleCount;
	public static byte currentState;
	public static int fpsCounter;
	public boolean busy2;
	public static boolean promptDone;
	public static int selectedItem;
	public static int frameHeight;
	public static int curX;
	public static int curY;
	public static boolean listOpen;
	public static boolean hasPendingBattle;
	public static boolean hasPendingShop;
	public static boolean hasPendingItem;
	public static boolean autoRepeat;
	public static boolean hasPendingMove;
	public static boolean hasPendingEncounter;
	public static boolean hasPendingEffect;
	public static boolean buyListPending;
	public static Inventory inventory2;
	public static Chest[] chests;
	public static boolean isCameraSettled;
	public static boolean sfxEnabled;
	public static boolean animDone;
	public static byte[] saveBuffer;
	public static int loadSize;
	public static boolean allowSkip;
	public static Actor[] allyList;
	public static int playingSound;

	/**
	 * Centred on a 240x320 screen; the highlight bar tracks menuIndex2 in 20-pixel steps, so row 0
	 * starts at y 110 and row 3 at y 170.
	 */
	private static void drawOptionsMenu(Graphics g, int dialogWidth, int dialogHeight)
	{
		int x = (240-dialogWidth)/2;
		int y = (320-dialogHeight)/2;
		
		drawFrame(g, getImage(58), 35, 40, 175, 205, 0x6D4123, 0xFEFF80);
		
		drawFrame(g, getImage(45+14), 40, 45, 165, 26, 0xFFDF9E, -1);
		drawFrame(g, getImage(45+14), 40, 45+30, 165, 165, 0xFFDF9E, -1);
		
		drawRegion(g, 4, getImage(61), x+55, y-5, 0, 0, 63, 15);
		
		g.setColor(0x6D4123);
		g.fillRect(48, 103, 150, 90);
		
		g.setColor(0xFBF9F0);
		// The +7 lines the bar up with the label rows drawn below, which start 55 pixels under the
		// dialog top.
		g.fillRect(48, 103+7+20*menuIndex2, 150, 20);
		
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
					if (arr[j].order > arr[j + 1].order) {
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
	
	private void handleMenuKeys() {
		// Moving up from the first entry wraps to the last one.
		if (isKeyPressed(260)) {
			if ((--menuIndex2) < 0) {
				menuIndex2 = menuCount-1;
			}
			return;
		}
		if (isKeyPressed(2056)) {
			// Moving down wraps through the modulo, so menuCount must be above zero here or the
			// division throws.
			menuIndex2 = (byte) ((menuIndex2 + 1) % menuCount);
			return;
		}
		if (isKeyPressed(176)) {
			switch (menuIndex2) {
				case 0:
					// Entries 0 and 3 both drop the heroes, the party and the mode flags before
					// leaving, so the next game starts from an empty party.
					for (int i = 0; i < heroes.length; i++) {
						heroes[i] = null;
					}
					gameOver = false;
					battleMode = false;
					cameraLocked = false;
					party.removeAllElements();
					if (hasSaveRecord()) {
						soundEnabled = true;
					} else {
						musicEnabled = true;
					}
					changeState((byte) 10, 7);
					return;
				case 1:
					changeState((byte) 7, 4);
					return;
				case 2:
					changeState((byte) 6, 4);
					return;
				case 3:
					for (int i = 0; i < heroes.length; i++) {
						heroes[i] = null;
					}
					gameOver = false;
					battleMode = false;
					cameraLocked = false;
					party.removeAllElements();
					// The state change comes before resetGameState, so the reset sees the new
					// state.
					changeState((byte) 4, 7);
					resetGameState();
					return;
			}
			return;
		}
		if (isKeyPressed(64)) {
			changeState((byte) 15, 4);
		}
	}

	private void drawSplash(Graphics g) {
		// Counts frames: below 30 shows the first image on orange, 30 to 60 the second on white,
		// and above 60 moves on.
		fpsCounter++;
		if (fpsCounter > 60) {
			changeState((byte) 2, 6);
		}else {
			clearScreen(g, 0xFF9000);
			if (fpsCounter < 30) {
				g.drawImage(getImage(40-5), 120, 160, 3);
			}else {
				clearScreen(g, 0xFFFFFF);
				g.drawImage(getImage(20-5), 120, 160, 3);
			}
		}
	}

	public final void run() {
		while (!awaitingInput) {
			try {
				// drawReveal sets selectedItem to -1 once the reveal is complete, which lets the
				// loop finish the transition and start the next screen.
				if (selectedItem == -1) {
					finishTransition();
					beginScreen();
				}
				frameStartTime = System.currentTimeMillis();
				if (busy2) {
					processFrame();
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
		stopSound(playingSound, true);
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
	private static void drawReveal(Graphics g, Image file, int x, int y) {
		if (curY < curX) {
			curY++;
			// The pre-decrement draws strips frameHeight-2 down to 0; with frameHeight 4 that is
			// strips 2, 1 and 0.
			for (int row = frameHeight - 1; --row >= 0;) {
				drawClipped(g, file, x, y + row * curX, 0, row * curX, file.getWidth(), curY);
			}
			return;
		}
		selectedItem = -1;
		g.drawImage(file, x, y, 0);
	}
	
	// runs one script command; inBattle marks its first call, later calls wait until it may advance
	private static void runCommand(short[] args) {
		// While a list is open or messages are queued the command is left as it is and retried
		// later.
		if (listOpen) {
		} else {
			if (!messageQueue.isEmpty()) {
				// no commands while messages are queued
			} else {
				switch (args[0]) {
					case 9: {
						short opt = args[4];
						if (inBattle) {
							switch (opt) {
								case 0: {
									openPromptDialog(getString(args[1]), getString(args[2]), args[3]);
									break;
								}
								case 1: {
									openMessageDialog(getString(args[2]));
									break;
								}
								case 2: {
									openShopDialog(getString(args[2]));
									break;
								}
							}
							inBattle = false;
						} else {
							switch (opt) {
								case 0:
									if (promptDone) {
										closePrompt();
										advanceOp();
									}
									break;
								case 1:
									if (hasPendingBattle) {
										cancelPendingBattle();
										advanceOp();
									}
									break;
								case 2:
									if (hasPendingShop) {
										closeShop();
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
						if (inBattle) {
							showBubble(args[1]);
							inBattle = false;
						} else {
							if (autoRepeat) advanceOp();
						}
						break;
					}
					case 12: {
						if (inBattle) {
							setCameraFocus(getSprite(args[1]), args[2] == 1);
							inBattle = false;
							sfxEnabled = true;
							animDone = true;
						} else {
							if (isCameraSettled) {
								sfxEnabled = false;
								advanceOp();
							}
						}
						break;
					}
					case 13: {
						short opt = args[1];
						if (inBattle) {
							switch (opt) {
								case 0: {
									startMove(args[2]);
									break;
								}
								case 1: {
									scrollSkills(args[2]);
									break;
								}
							}
							inBattle = false;
						} else {
							switch (opt) {
								case 0:
									if (hasPendingMove) {
										cancelPendingMove();
										advanceOp();
									}
									break;
								case 1:
									if (hasPendingEncounter) {
										cancelPendingEncounter();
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
						if (inBattle) {
							if (addBagItem(args[1], true, args[2])) {
								refreshTaskRewards();
								// On top of the bag item, the same amount is added to the matching
								// inventory2 entry when one exists.
								if (inventory2.getItem(args[1]) != null) inventory2.getItem(args[1]).count += args[2];
							}
							inBattle = false;
						} else {
							if (hasPendingBattle) {
								cancelPendingBattle();
								advanceOp();
							}
						}
						break;
					}
					case 17: {
						if (inBattle) {
							addOwnedGood(args[1], true);
							inBattle = false;
						} else {
							if (hasPendingBattle) {
								cancelPendingBattle();
								advanceOp();
							}
						}
						break;
					}
					case 18: {
						if (inBattle) {
							getInstance().openSellMenu(args[1], args[2], args[3]);
							inBattle = false;
						} else {
							if (hasPendingEffect) advanceOp();
						}
						break;
					}
					case 19: {
						if (inBattle) {
							getInstance().openBuyMenu(args[1], args[2], args[3]);
							inBattle = false;
						} else {
							if (buyListPending) advanceOp();
						}
						break;
					}
					case 21: {
						gameOver = false;
						battleMode = false;
						overlayShown = false;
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
						altMark = -1;
						frameCounter = -1;
						expTable = new int[loadSize];
						menuY = new int[loadSize];
						// Keeps the current x and baseY of the first loadSize allies, so allyList
						// must hold at least that many.
						for (int i=0; i<loadSize; i++) {
							expTable[i] = allyList[i].x;
							menuY[i] = allyList[i].baseY;
						}
						savedAction = Actor.team[0].getAction();
						
						keyRepeat = val1;
						lastKey = val2;
						
						pathXs = new int[val3];
						countTable = new int[val3];
						
						for (int i=0; i<pathXs.length; i++)
							pathXs[i] = args[4+i];
						for (int i=0; i<countTable.length; i++)
							countTable[i] = args[7+i];
						
						if (lastKey == 0) Actor.team[0].linked.setFlag(16, true);
						Main.canvas.changeState((byte) 28, 7);
						break;
					}
					case 25: {
						short val1 = args[1], val2 = args[2], val3 = args[3];
						Actor actor = getSprite(val1);
						// Flags 8 and 128 always get the same value; flag 16 is set only when val3
						// is 0.
						actor.setFlag(8, val2==0?false:true);
						actor.setFlag(128, val2==0?false:true);
						actor.setFlag(16, val3==0?true:false);
						advanceOp();
						break;
					}
					case 26: {
						if (Actor.team[0] != null) {
							// The team leader is moved only after command 23 has set both markers
							// to -1.
							if (altMark == -1 && frameCounter == -1) {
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
										if (gameOver) {
											Actor.team[1].setFlag(8, true);
											Actor.team[1].setFlag(16, true);
										}
										Actor.team[1].follow(Actor.team[0]);
										Actor.team[1].setAction(Actor.team[0].getAction(), true);
										if (!hasUnitOfType(1)) addUnitFromType(Actor.team[1]);
										break;
									}
									case 2: {
										for (int i = 0; i < allyList.length; i++) {
											if (allyList[i].kind == 6) {
												Actor.team[2] = allyList[i];
											}
										}
										if (gameOver) {
											Actor.team[2].setFlag(8, true);
											Actor.team[2].setFlag(16, true);
										}
										Actor.team[2].follow(Actor.team[0]);
										Actor.team[2].setAction(Actor.team[0].getAction(), true);
										if (!hasUnitOfType(2)) addUnitFromType(Actor.team[2]);
										break;
									}
									case 3: {
										for (int i = 0; i < allyList.length; i++) {
											if (allyList[i].kind == 7) {
												Actor.team[3] = allyList[i];
											}
										}
										if (gameOver) {
											Actor.team[3].setFlag(8, true);
											Actor.team[3].setFlag(16, true);
										}
										Actor.team[3].follow(Actor.team[0]);
										Actor.team[3].setAction(Actor.team[0].getAction(), true);
										if (!hasUnitOfType(3)) addUnitFromType(Actor.team[3]);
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
						if (inBattle) {
							showChoice();
							inBattle = false;
						} else {
							if (!choiceVisible) advanceOp();
						}
						break;
					}
					case 30: {
						if (inBattle) {
							showItem(args[1], args[2] == 0, getString(args[3]));
							inBattle = false;
						} else {
							if (hasPendingItem) advanceOp();
						}
						break;
					}
					case 31: {
						// plays an action on a sprite and waits until it has ended more than args[3] times
						Actor sprite = getSprite(args[1]);
						if (inBattle) {
							battleRound = args[3];
							battleCount = 0;
							sprite.setAction(args[2], true);
							inBattle = false;
						} else {
							if (sprite != null) {
								// Advances only after the animation has ended args[3]+1 times;
								// with args[3] of 0, one end is enough.
								if (battleCount > battleRound) {
									advanceOp();
								} else {
									if (sprite.animEnded) battleCount++;
								}
							} else {
								advanceOp();
							}
						}
						break;
					}
					case 32: {
						fullScreen = args[2] == 0 ? false : true;
						advanceOp();
						break;
					}
					case 33: {
						addGold(args[1], args[2] == 0);
						distributeExp(args[3], args[4] == 0);
						addSkillPoints(args[5], args[6] == 0);
						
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
						activeUnit = createSprite(args[1], 0, false);
						activeUnit.setAction(args[2], true);
						damage = args[3];
						activeUnit.x = 120;
						activeUnit.y = 160;
						effectTimer = 0;
						battleOver2 = true;
						break;
					}
					case 38: {
						advanceOp();
						lastSceneId = args[1];
						getInstance().setShake(lastSceneId, 2, true);
						break;
					}
					case 39: {
						advanceOp();
						if (args[1] == 0) {
							allowSkip = true;
						} else {
							allowSkip = false;
						}
						break;
					}
					case 40: {
						advanceOp();
						if (args[1] == 0) {
							cameraLocked = true;
						} else {
							cameraLocked = false;
						}
						cameraTarget = args[2]+args[3];
						cursorY = args[3];
						currentMenu.mode = args[4];
						Camera.configure(args[5]);
						break;
					}
					case 41: {
						advanceOp();
						if (args[1] == 0) {
							getSprite(args[2]).photoMode = true;
							getSprite(args[2]).photoEnd = args[3]+args[4];

							try {
								// The off-screen buffer matches the sprite's photo size, and mapB
								// draws into it.
								backBuffer = Image.createImage(getSprite(args[2]).photoWidth,
									getSprite(args[2]).photoHeight);
								backGfx = backBuffer.getGraphics();
								mapB = new Camera(backBuffer);
							} catch (Exception exception) {
								exception.printStackTrace();
							}

							getSprite(args[2]).photoDelay = args[4];
							mapB.mode = args[5];
							Camera.configure(args[6]);
						} else {
							if (backBuffer != null) backBuffer = null;
							if (mapB != null) mapB = null;
							if (backGfx != null) backGfx = null;
							getSprite(args[2]).photoMode = false;
						}
						break;
					}
					case 42: {
						// fade: target 0 fades up to 250, target 1 fades down to 10
						if (inBattle) {
							if (args[1] == 0) {
								battleOver = true;
							} else {
								battleOver = false;
							}
							fadeTarget = args[2];
							// Target 0 starts fully clear and waits for alpha 250; target 1 starts
							// at 255 and waits for 10.
							if (fadeTarget == 0) {
								fadeAlpha = 0;
							} else if (fadeTarget == 1) {
								fadeAlpha = 255;
							}
							inBattle = false;
						} else {
							if (fadeTarget == 0) {
								if (fadeAlpha >= 250) advanceOp();
							} else if (fadeTarget == 1) {
								if (fadeAlpha <= 10) advanceOp();
							}
						}
						break;
					}
					case 43: {
						advanceOp();
						// Sets every level to the chest's maxLevel and applies one bonus per level
						// step. In this branch levelUpUnit runs once per level entry, not once per
						// hero.
						if (args[1] == 0) { // max
							for (int i = 0; i < party.size(); i++) {
								for (int j = 0; j < heroes[((Combatant) party
										.elementAt(i)).id].levels.length; j++) {
									heroes[((Combatant) party.elementAt(i)).id].levels[j] = chests[heroes[((Combatant) party
											.elementAt(i)).id].id].maxLevel;
									for (int k = 0; k < chests[heroes[((Combatant) party
										.elementAt(i)).id].id].maxLevel; k++) {
										applyStatBonus(heroes[((Combatant) party.elementAt(i)).id], j, k,
												false, true);
									}
									levelUpUnit(heroes[((Combatant) party.elementAt(i)).id].id, 0, false);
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
										.elementAt(i)).id].levels.length; j++) {
									heroes[((Combatant) party.elementAt(i)).id].levels[j] = 0;
									for (int k = 0; k < chests[heroes[((Combatant) party
											.elementAt(i)).id].id].maxLevel; k++) {
										applyStatBonus(heroes[((Combatant) party.elementAt(i)).id], j, k,
											false, false);
									}
								}
								levelUpUnit(heroes[((Combatant) party.elementAt(i)).id].id, 0, false);
							}
						}
						break;
					}
					case 45: {
						if (inBattle) {
							showItem(args[1], args[2] == 0, getString(args[3]));
							Main.canvas.changeState((byte) 14, 6);
							inBattle = false;
						} else {
							if (hasPendingItem) advanceOp();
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
		
		scriptCount = readByte(saveBuffer, pos);
		pos++;
		
		// Layout: a byte script count, then per script a short value kept in palette, a short
		// command count, and per command a keyword byte, an argument-count byte and that many
		// shorts. A command with 2 arguments takes 6 bytes and becomes a short[3].
		mapLayers = new short[scriptCount][][];
		palette = new short[scriptCount];
		
		for (int k = 0; k < mapLayers.length; k++) {
			palette[k] = readShort2(saveBuffer, pos);
			pos += 2;
			
			short nums = readShort2(saveBuffer, pos);
			pos += 2;
			
			mapLayers[k] = new short[nums][];
			
			for (int cmdIdx = 0; cmdIdx < nums; cmdIdx++) {
				byte cmdKeyword = readByte(saveBuffer, pos);
				pos++;
				
				int num = readByte(saveBuffer, pos);
				
				pos++;
				
				mapLayers[k][cmdIdx] = new short[num+1];
				
				mapLayers[k][cmdIdx][0] = (short) cmdKeyword;
				
				for (int i=1; i<=num; i++) {
					mapLayers[k][cmdIdx][i] = readShort2(saveBuffer, pos);
					pos+=2;
				}
			}
		}
		
		return pos;
	}

	public static void startScript(int cmdIdx) {
		// inBattle true marks the first call of the first command, so its setup runs.
		locked = true;
		currentScript = cmdIdx;
		scriptPc = 0;
		inBattle = true;
	}

	private static void stopScript() {
		locked = false;
		scriptPc = -1;
		currentScript = -1;
		inBattle = false;
	}

	public static void updateScript() {
		if (!locked) return;
		
		// Runs only the current command; advanceOp chains on to the ones after it in the same
		// call.
		executeOp(mapLayers[currentScript][scriptPc]);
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
						// cmd[2] is the operation code handed to compute.
						animTable[k] = compute(animTable[k], cmd[2], cmd[4]);
						break;
					case 1: // with another variable
						animTable[k] = compute(animTable[k], cmd[2], animTable[cmd[5]]);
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
				runCommand(cmd);
				break;
		}
	}

	private static void advanceOp() {
		// Setting inBattle tells the next command that this is its first call.
		inBattle = true;
		
		scriptPc++;
		// Reaching the last entry of a script stops it, so that entry never runs.
		if (scriptPc < mapLayers[currentScript].length-1) {
			executeOp(mapLayers[currentScript][scriptPc]);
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
				if (a < b) return true;
				return false;
			case 1:
				if (a <= b) return true;
				return false;
			case 2:
				if (a > b) return true;
				return false;
			case 3:
				if (a >= b) return true;
				return false;
			case 4:
				if (a == b) return true;
				return false;
			case 5:
				if (a != b) return true;
				return false;
		}
		return false;
	}
}
