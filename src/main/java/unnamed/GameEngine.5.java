package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that draws every game state on a fixed 240x320 layout. Most of its state is static and
 * shared across the game.
 */
public final class GameEngine extends Canvas implements Runnable {

	public static Font smallFont = Font.getFont(0, 0, 8);

	public static Font font;

	public static final int LK_Screen_Width;

	public static final int LK_Screen_Height;

	public Main game;

	public boolean gamePaused;

	public static boolean firstRun;

	public static boolean soundEnabled;

	public boolean running;

	public static boolean battleMode;

	public static boolean battleOver;

	public static MenuView currentMenu;

	public static MenuView altMenu;

	public static DialogScreen dialog2;

	public static Actor[] masks;

	public static Actor cursorSprite;

	public static Actor hoveredItem;

	public static Actor[] effectActors;

	public static Combatant[] heroes;

	public static Vector party;

	public static Vector taskList;

	public static Vector dialogs;

	public static Vector cacheList;

	public Vector pendingMessages = new Vector<>();

	public static int frameCount;

	public static Image background;

	public static Image backBuffer;

	public static Graphics bufferGraphics;

	public boolean confirmOverwrite;

	public static int fadeAlpha;

	public static boolean fading;

	public static int fadeDirection;

	public static boolean cameraLocked;

	public static int cameraTarget;

	public static int cursorX;

	public static int cursorY;

	public static Actor activeUnit;

	public static boolean battleOver2;

	public static int damage;

	public static int effectTimer;

	public static int lastTick;

	public static boolean infoShown;

	public static int rippleWidth;

	public static int rippleHeight;

	public int key_pressed;

	public static String[] numListButton;

	public int volumeCursor;

	public static int difficulty;

	public byte dirX;

	public byte dirY;

	public byte colorTheme;

	public static boolean choiceVisible;

	public static int menuIndex;

	public static boolean hideOverlays;

	public static int bigMapNode;

	public int infoX;

	public static String messageText;

	public int animFrame;

	public static int animY;

	public int focusRow;

	public int gearIndex;

	public int pageIndex;

	public int pageCount;

	public boolean confirmUpgrade;

	public static final short[] anim;

	public static boolean locked;

	public static byte currentState;

	private byte lastKey2;

	public boolean busy2;

	public static boolean hasSfx;

	public static int selectedItem;

	public static boolean battleMenuOpen;

	public static boolean confirmed;

	public static boolean listOpen;

	public static final int dialogHeight;

	public static final int dialogY;

	public static final int dialogTextY;

	public static boolean panelOpen;

	public static boolean panelScrolling;

	public static boolean equipOpen;

	public static boolean showPanelB;

	public static boolean showBackdrop;

	public static boolean ready;

	public static CellState[] cellStates;

	public static Vector filledSlots;

	public static int barHeight;

	public static boolean inputBlocked;

	public static Actor[] allyList;

	public static Actor[] activeSprites;

	public static int activeCount;

	public static int activeCount2;

	public static int freeStart;

	public static int deathCount;

	public static Player[] audioPlayers;

	public static boolean audioReady;

	public static int cursorX3;

	public static int trackMode;

	public static int[] flags;

	/**
	 * Slide mode takes priority over pause, and pause over the state switch. Overlays are drawn
	 * after the state so they sit on top.
	 */
	private void drawScene(Graphics g) {
		g.setFont(font);
		if (busy2) {
			drawSlide(g);
		} else {
			if (gamePaused) {
				fillScreen(g, 0);
				drawFramedPanel(g, getImage(58), 0, 0, 240, 320, 7160099, 16711552);
				g.setColor(16777215);
				g.drawString("\u6682\u505c", (240 - g.getFont().stringWidth("\u6682\u505c")) >> 1, 160, 20);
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
				if (!cacheList.isEmpty() && selectedItem == -1 && !confirmed) {
					getString(((Hotspot) cacheList.elementAt(0)).textId);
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
					drawMenu(g);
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
						// The frame height is 105 divided by the number of numListButton entries,
						// so that array must not be empty.
						drawFrame(g, 3, getImage(10), 83, 10, 0, 0, 74, 105 / numListButton.length);
					} else {
						if (currentState == 5) {
							drawFrame(g, 4, getImage(10), 83, 10, 0, 0, 74, 105 / numListButton.length);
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
					if (fading) {
						int a = 0;
						// Alpha sits in the top byte of the colour, so fadeAlpha must stay within
						// 0..255. A value of 130 gives 0x82000000, but 260 keeps only its low
						// eight bits and shows as 4. It moves by 10 per frame and is not clamped
						// here.
						fillRectOrTile(g, 0, 0, 240, 320, 0 | fadeAlpha << 24);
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
					for (int a = 0; a < pendingMessages.size(); a++) {
						Hotspot rain = (Hotspot) pendingMessages.elementAt(a);
						rain.y -= rain.speed;
						if (rain.y < -10) {
							pendingMessages.removeElementAt(a);
							Hotspot rain2 = new Hotspot();
							rain2.x = randomInRange(0, 0, 235);
							rain2.y = randomInRange(0, 320, 350);
							rain2.speed = randomInRange(0, 4, 8);
							rain2.kind = randomInRange(0, 0, 3);
							pendingMessages.addElement(rain2);
						}
					}
					fillScreen(g, 0);
					g.drawImage(getImage(46), 120, 160, 3);
					for (int a = 0; a < pendingMessages.size(); a++) {
						Hotspot rain = (Hotspot) pendingMessages.elementAt(a);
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
					drawUnitCard(g, 176, 208, (Combatant) party.elementAt(infoX));
					break;

				case 17:
					drawSprites(g);
					drawMainMenu(g);
					drawSaveDialog(g, 176, 208, animFrame);
					break;

				case 18:
					drawSprites(g);
					drawMainMenu(g);
					drawUnitDetail(g, 176, 208, (Combatant) party.elementAt(animY));
					break;

				case 19:
					drawSprites(g);
					drawMainMenu(g);
					drawSaveDialog(g, 176, 208, animFrame);
					drawHeroList(g);
					break;

				case 20:
					drawSprites(g);
					drawMainMenu(g);
					drawStatCompare(g, 176, 208, (Combatant) party.elementAt(animY), (EquipData) ((Combatant) party.elementAt(animY)).gear.elementAt(gearIndex));
					break;

				case 21:
					drawSprites(g);
					drawMainMenu(g);
					drawSkillPanel(g, 176, 208, party);
					break;

				case 22:
					drawSprites(g);
					drawMainMenu(g);
					drawItemPanel(g, 176, 208);
					break;

				case 23:
					drawSprites(g);
					drawMainMenu(g);
					drawMessage(g, 208);
					break;

				case 24:
					drawSprites(g);
					drawMainMenu(g);
					drawSkillDetail(g, 176, 208, party);
					if (confirmUpgrade) {
						drawFramedPanel(g, getImage(58), 0, dialogY, 240, dialogHeight, 7160099, 16711552);
						// The prompt shows the next stage, one above the current stage limit.
						drawScrollingText(g, "\u662f\u5426\u63d0\u5347\u6b64\u661f\u5bbf\u5230" + (heroes[((Combatant) party.elementAt(pageIndex)).tier].stageLimits[pageCount] + 1) + "\u6bb5\uff1f", 240 - font.stringWidth("\u662f\u5426\u63d0\u5347\u6b64\u661f\u5bbf\u5230" + (heroes[((Combatant) party.elementAt(pageIndex)).tier].stageLimits[pageCount] + 1) + "\u6bb5\uff1f") >> 1, dialogTextY);
						drawIconOne(g, 0, 320);
						drawIconFour(g, 240, 320);
					}
					break;

				case 25:
					drawSprites(g);
					drawMainMenu(g);
					drawOptionsMenu(g, 176, 208);
					break;

				case 26:
					paintDialog(g);
					break;

				case 27:
					drawSprites(g);
					drawMainMenu(g);
					paintSellMenu(g, 176, 208);
					break;

				case 28:
					if (dialog2 != null) {
						dialog2.paint(g);
					}
					break;

				case 31:
					drawSprites(g);
					drawMainMenu(g);
					paintBuyMenu(g, 176, 208);
					break;

				case 32:
					drawSprites(g);
					drawMainMenu(g);
					if (dialogs.isEmpty()) {
						drawRecipeDialog(g, 176, 208, (ForgeData) null);
					} else {
						drawRecipeDialog(g, 176, 208, (ForgeData) dialogs.elementAt(focusRow));
					}
					break;

				case 33:
					paintMenu(g);
					break;

				default:
					break;
				}
				// hideOverlays covers only this group. The list, confirm box and battle menu below
				// are drawn regardless.
				if (!hideOverlays) {
					if (equipOpen) {
						updateEquip();
						drawEquipPanel(g);
					}
					if (hasSfx) {
						updateSfx();
						drawSfxLayer(g, false);
					}
					if (panelOpen) {
						updatePanel();
						drawPanel(g);
					}
					if (panelScrolling) {
						drawScrollPanel(g);
					}
					if (showPanelB) {
						drawPanelB(g);
					}
					if (ready) {
						drawTopOverlay(g);
					}
				}
				if (listOpen) {
					drawListPanel(g);
				}
				if (confirmed) {
					drawConfirmBox(g);
				}
				if (battleMenuOpen) {
					drawBattleMenu(g);
				}
				if (battleOver2) {
					fillScreen(g, 0);
					activeUnit.draw(g, activeUnit.x, activeUnit.y, false, false, false);
					activeUnit.advanceFrame();
					effectTimer++;
					// The effect holds until its animation finishes and more than damage frames
					// have passed.
					if (activeUnit.done && effectTimer > damage) {
						battleOver2 = false;
					}
				}
			}
		}
	}

	public final void paint(Graphics g) {
		if (showBackdrop) {
			drawBackdrop(g);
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
		if (difficulty == 0) {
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
		switch (difficulty) {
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
				if (difficulty > 0) {
					--difficulty;
				}
				// Level 0 marks audio off. Any higher level turns it on and starts music if no
				// player exists yet.
				if (difficulty == 0) {
					audioReady = false;
				} else {
					audioReady = true;
					if (audioPlayers == null) {
						startMusic(cursorX3, trackMode);
					}
				}
				if (audioPlayers != null && audioPlayers[cursorX3] != null) {
					VolumeControl volumeControl = (VolumeControl) ((Controllable) audioPlayers[cursorX3]).getControl("VolumeControl");
					// Levels 0..5 map onto VolumeControl's 0..100 scale in steps of 20, so level 3
					// gives 60.
					volumeControl.setLevel(difficulty * 20);
					return;
				}
			}
		} else if (isKeyPressed(1026)) {
			if (volumeCursor == 0) {
				if (difficulty < 5) {
					++difficulty;
				}
				if (difficulty == 0) {
					audioReady = false;
				} else {
					audioReady = true;
					if (audioPlayers == null) {
						startMusic(cursorX3, trackMode);
					}
				}
				if (audioPlayers != null && audioPlayers[cursorX3] != null) {
					VolumeControl volumeControl = (VolumeControl) ((Controllable) audioPlayers[cursorX3]).getControl("VolumeControl");
					volumeControl.setLevel(difficulty * 20);
					return;
				}
			}
		} else if (isKeyPressed(64)) {
			// Returns to the state saved in lastKey2.
			enterState(lastKey2, 2);
		}
	}

	public final void setShake(int a, int b, boolean c) {
		// Counts below -1 are ignored. b is stored as a byte, so values above 127 wrap.
		if (b < -1) {
			return;
		}
		// Calling again with the same pattern keeps the running countdown unless c forces a
		// restart. A new pattern always restarts at the first offset.
		if (dirY != a || c) {
			dirY = (byte) a;
			colorTheme = (byte) b;
			dirX = 0;
		}
	}

	private void applyShake(Graphics g) {
		if (colorTheme != 0) {
			int a = 0;
			int b = 0;
			byte[] offset = new byte[] { -4, 4, -2, 2, -1, 1 };
			// Pattern 1 moves only x, pattern 2 moves only y, and pattern 3 moves both axes
			// together. Patterns 4 and 5 only change the cycle length and leave the offset at
			// zero.
			switch (dirY) {
			case 1:
				a = offset[dirX];
				break;

			case 2:
				offset = new byte[] { -4, 4, -2, 2, -1, 1 };
				b = offset[dirX];
				break;

			case 3:
				offset = new byte[] { 1, -1, -1, 0, 0, 0 };
				a = offset[dirX];
				b = offset[dirX];
				break;

			case 4:
				offset = new byte[] { 1, -1 };
				break;

			case 5:
				offset = new byte[] { 1, 0 };
				break;

			default:
				break;
			}
			g.translate(a, b);
			// dirX steps through the active offset table and wraps after its last entry, and each
			// wrap uses up one shake cycle. A cycle lasts six frames with the six-entry tables and
			// two frames with the two-entry tables.
			if (dirX++ > offset.length - 2) {
				dirX = 0;
				// A count of -1 is never decremented, so the shake runs until setShake is called
				// with a new count.
				if (colorTheme != -1) {
					--colorTheme;
					if (colorTheme == 0) {
						colorTheme = 0;
					}
				}
				g.translate(0, 0);
			}
		}
	}

	private static void drawExitConfirm(Graphics g) {
		fillScreen(g, 0);
		drawFramedPanel(g, getImage(58), 0, 0, 240, 320, 7160099, 16711552);
		g.setColor(16777215);
		g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 240 - g.getFont().stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f") >> 1, 160, 20);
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
					currentMenu.draw(g, background, 240 - currentMenu.width >> 1, 0);
					currentMenu.update();
				} else {
					g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 0);
				}
			}
		} else {
			g.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 0);
		}
		if (!battleMode) {
			for (int i = 0; i < activeCount; ++i) {
				activeSprites[i].draw(g);
			}
		} else {
			for (int i = 0; i < activeCount; ++i) {
				if (!(activeSprites[i].type == 116) && !(activeSprites[i].type == 103)) {
					activeSprites[i].draw(g);
				}
			}
		}
		// In battle mode, types 116 and 103 are held back from the first pass and drawn after the
		// overlay so they stay on top.
		drawOverlay(g);
		if (battleMode) {
			for (int i = 0; i < activeCount; ++i) {
				if (activeSprites[i].type == 116) {
					activeSprites[i].draw(g);
				}
			}
		}
		for (int i = 0; i < activeCount; ++i) {
			if (activeSprites[i].type == 103) {
				activeSprites[i].draw(g);
			}
		}
		if (infoShown) {
			// The ripple grows 25 px a frame. Starting from zero it reaches 320 on the thirteenth
			// frame, after which only the cursor sprite is shown.
			if (rippleHeight < 320) {
				rippleWidth += 25;
				rippleHeight += 25;
				g.setColor(13107405);
				g.drawArc(120 - rippleWidth / 2, 160 - rippleHeight / 2, rippleWidth, rippleHeight, 0, 360);
				g.setColor(218099455);
				g.drawArc(120 - (rippleWidth + 2) / 2, 160 - (rippleHeight + 2) / 2, rippleWidth + 2, rippleHeight + 2, 0, 360);
				hoveredItem.draw(g, 120, 160, false, false, false);
				hoveredItem.advanceFrame();
			} else {
				cursorSprite.draw(g, cursorSprite.x + 15, cursorSprite.y - 55, false, false, false);
				cursorSprite.advanceFrame();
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
			if (allyList[i].type == 2 && allyList[i].getMode() == 2 && allyList[i] != null) {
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
			// On entering battle, units of types 4..7 are hidden when hasUnitOfType reports their
			// slot, and the type 116 sprite takes slot 0 and the camera. Clearing battleOver makes
			// this run once rather than once per outer iteration.
			if (battleMode && battleOver) {
				for (int j = 0; j < activeCount2; ++j) {
					if (allyList[j].type == 4 || allyList[j].type == 5 || allyList[j].type == 6 || allyList[j].type == 7) {
						if (hasUnitOfType(0) && allyList[j].type == 4) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
						if (hasUnitOfType(1) && allyList[j].type == 5) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
						if (hasUnitOfType(2) && allyList[j].type == 6) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
						if (hasUnitOfType(3) && allyList[j].type == 7) {
							allyList[j].setFlag(8, true);
							allyList[j].setFlag(16, true);
						}
					}
					if (allyList[j].type == 116) {
						allyList[j].attach(Actor.slots[0]);
						allyList[j].setFlag(8, false);
						allyList[j].setFlag(16, false);
						allyList[j].setMode(Actor.slots[0].getMode(), true);
						setCameraFocus(allyList[j], true);
						Actor.slots[0] = allyList[j];
					}
				}
				battleOver = false;
			}
			// Leaving battle reverses the swap: the units reattach to the type 116 sprite, which
			// is then hidden, and the type 4 unit becomes slot 0. findSpriteByType(116) must find
			// a sprite here, since its mode is read directly.
			if (battleOver && !battleMode) {
				for (int j = 0; j < activeCount2; ++j) {
					if (allyList[j].type == 4 || allyList[j].type == 5 || allyList[j].type == 6 || allyList[j].type == 7) {
						if (hasUnitOfType(0) && allyList[j].type == 4) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].attach(findSpriteByType(116));
							allyList[j].setMode(findSpriteByType(116).getMode(), true);
						}
						if (hasUnitOfType(1) && allyList[j].type == 5) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].attach(findSpriteByType(116));
							allyList[j].setMode(findSpriteByType(116).getMode(), true);
						}
						if (hasUnitOfType(2) && allyList[j].type == 6) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].attach(findSpriteByType(116));
							allyList[j].setMode(findSpriteByType(116).getMode(), true);
						}
						if (hasUnitOfType(3) && allyList[j].type == 7) {
							allyList[j].setFlag(8, false);
							allyList[j].setFlag(16, false);
							allyList[j].attach(findSpriteByType(116));
							allyList[j].setMode(findSpriteByType(116).getMode(), true);
						}
						if (allyList[j].type == 4) {
							Actor.slots[0] = allyList[j];
						}
					}
					if (allyList[j].type == 116) {
						allyList[j].setFlag(8, true);
						allyList[j].setFlag(16, true);
					}
				}
				setCameraFocus(Actor.slots[0], true);
				battleOver = false;
			}
			// Type 123 sprites show mode 1 while the ripple info is up and mode 0 otherwise.
			if (infoShown) {
				if (allyList[i].type == 123 && allyList[i].getMode() != 1) {
					allyList[i].setMode(1, true);
				}
			} else if (allyList[i].type == 123 && allyList[i].getMode() != 0) {
				allyList[i].setMode(0, true);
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
			if (allyList[i].type == type) {
				sprite = allyList[i];
			}
		}
		return sprite;
	}

	private void handleMainInput() {
		if (!inputBlocked && !locked) {
			if (isKeyPressed(64)) {
				// The action runs only when flags[5] is 1; otherwise just a message is shown.
				if (flags[5] == 1) {
					resetSelection();
				} else {
					addMessage("\u6b64\u529f\u80fd\u8fd8\u672a\u5f00\u542f");
				}
				clearInput();
				return;
			}
			if (!locked) {
				if (isKeyPressed(32)) {
					enterState((byte) 15, 4);
					menuIndex = 0;
					return;
				}
				if (isKeyPressed(1048576)) {
					menuIndex = 3;
					// The list is rebuilt on every open, so it holds only cells that are currently
					// enabled or visible.
					filledSlots.removeAllElements();
					for (int i = 0; i < cellStates.length; ++i) {
						if (cellStates[i].enabled || cellStates[i].visible) {
							filledSlots.addElement(cellStates[i]);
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
	private static void showOverlay() {
		choiceVisible = true;
	}

	private static void hideOverlay() {
		choiceVisible = false;
	}

}
