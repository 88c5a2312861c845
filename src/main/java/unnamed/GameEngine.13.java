package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;

	// 屏幕相关常量
	public static final int screenWidth;
	public static final int screenHeight;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static boolean gameOver;

	public static boolean battleMode;

	public static int currentMapId; // 当前地图ID
	public static Camera currentMenu;
	public static Actor cursorSprite;
	public static Actor[] actors;
	public static Image background;
	public static int cursorIndex;
	public static boolean infoShown;

	public int animFrame2;
	public static int difficulty;
	public static boolean isDirty;

	public byte dirX;
	public byte dirY;

	public byte tick;

	public static boolean fullScreen;
	public static boolean choiceVisible;

	public static int panelX;
	public static int panelY;
	public static int menuIndex;

	public static boolean busy;
	public static String[] categoryNames;

	public static final short[] animTable;
	public static EquipData[] itemDefs;

	public static Inventory inventory2;
	public static Item[] camps;

	public static Settings[] cellStates; // 任务列表
	public static Skill[] items; // 技能列表

	public static DataRecord[] doors;
	public static RoleData[] chests;
	public static ForgeData[] forgeTable;

	public static boolean hasMapBounds; // 是否使用自定义的镜头边界

	public static short[] animDeltas; // 镜头边界：左、上、右、下

	public static int cameraX2;
	public static int cameraY2;
	// 镜头目标点
	public static int atkBonus;
	public static int defBonus;

	public static int shakeFrames; // 震动帧数

	public static Actor cameraTarget2; // 摄像机跟随对象

	public static boolean isCameraSettled; // 摄像机是否到达

	public static int stageIndex;
	public static int idleFrames;

	public static boolean buffered; // 是否使用缓冲图像

	public static short[][][] mapData; // 各层地图数据
	public static Image[] tileImages; // 图块图片
	public static byte[] tileFlags; // 每张图块图片横向的图块数

	public static boolean animDone;
	public static boolean hasIntro;

	public static int introTimer; // 地图层数
	public static short[] frameX; // 各层行数
	public static short[] frameY; // 各层列数
	public static byte[] collision; // 各层图块宽度
	public static byte[] layerFlags; // 各层图块高度
	public static byte[] layerTypes; // 各层类型

	public static Image backBuffer2; // 缓冲图像
	public static Graphics backGraphics; // 缓冲图像的图形

	public static int bufferWidth;
	public static int bufferHeight;

	public static int bgScrollX;
	public static int bgScrollY;

	public static int tileWidth;
	public static int tileHeight;

	public static int cameraX; // 地图像素宽度
	public static int cameraY; // 地图像素高度

	public static int chunkHeight; // 块高度
	public static int chunkWidth; // 块宽度

	public static int auxLayerRows;
	public static int auxLayerCols;

	public static int auxTileWidth;
	public static int auxTileHeight;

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
				b.id = (short) i;
				b.name = in.readUTF();
				b.description = in.readUTF();
				b.price = in.readInt();
				b.requiredLevel = in.readByte();
				b.skillCount = in.readByte();
				b.skills = new byte[b.skillCount];
				for (int j = 0; j < b.skills.length; j++) {
					b.skills[j] = in.readByte();
				}
				b.quality = in.readByte();
				b.slot = in.readByte();
				// Unnamed fields are still read so later fields stay aligned; the read order must
				// match the file exactly.
				in.readByte();

				b.category = in.readByte();

				b.hp = in.readShort();

				b.mp = in.readShort();
				b.attack = in.readShort();
				b.defense = in.readShort();
				b.magicAttack = in.readShort();
				b.magicDefense = in.readShort();
				b.speed = in.readShort();
				b.hit = in.readShort();
				b.dodge = in.readShort();
				b.effect = in.readByte();

				b.effectValue = in.readByte();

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
			camps = new Item[n];
			for (int i = 0; i < n; ++i) {
				Item x = new Item();
				x.id = (short) i;
				x.name = in.readUTF();
				x.description = in.readUTF();
				x.price = in.readShort();
				x.category = in.readByte();
				x.rarity = in.readByte();
				x.useType = in.readByte();
				x.target = in.readByte();
				x.effect = in.readByte();
				x.power = in.readShort();
				x.duration = in.readShort();
				x.sortOrder = in.readByte();
				x.maxStack = in.readByte();
				x.equipSlot = in.readByte();
				camps[i] = x; // 分配对象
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
			cellStates = new Settings[n];
			for (int i = 0; i < n; ++i) {
				Settings d = new Settings();
				d.title = in.readUTF();
				d.label = in.readUTF();
				in.readUTF();
				d.mode = in.readByte(); // 目标数量
				// The task index is kept in speed and later passed to completeQuest.
				d.speed = (short) i; // 任务编号
				cellStates[i] = d; // 分配对象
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
		if (cellStates[0] == null) { // 任务列表未加载
			return;
		}
		int length = cellStates.length; // 任务长度
		for (int i = 0; i < length; i++) {
			// 找出已接受、未完成且已达到目标数量的任务
			Settings x = cellStates[i];
			if (x.enabled && !x.visible && x.level != Settings.STATE_DONE && x.score >= x.mode) {
				// Copies animTable[1] into this task's slot before completing it; the slot index
				// equals the task number held in speed.
				animTable[i] = animTable[1];
				completeQuest(x.speed);
			}
		}
	}

	// 按背包中的物品数量刷新收集类任务的进度
	private static void refreshTaskRewards() {
		if (inventory2.size > 0) {
			int n = cellStates.length;
			for (int i = 0; i < n; i++) {
				Settings d = cellStates[i];
				if (d.level == Settings.STATE_RUNNING) {
					if (inventory2.findById(d.delay) != null) { // 物品拥有
						// Sets the score to the current stack count rather than adding to it;
						// delay holds the item id.
						d.score = inventory2.findById(d.delay).stackCount; // 更新收集数量
					}
				}
			}
		}
	}

	public static void advanceTaskProgress(int itemIndex) { // 任务进度推进
		int n = cellStates.length;
		for (int i = 0; i < n; i++) {
			Settings x = cellStates[i];
			// Every matching task with this item id gains one, so tasks sharing an item all
			// advance together.
			if (x.level == Settings.STATE_IDLE && x.enabled && !x.visible && x.delay == itemIndex) {
				x.score++;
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
			items = new Skill[n];
			for (int i = 0; i < n; ++i) {
				Skill x = new Skill();
				// Cast to byte, so skills past index 127 get negative ids.
				x.id = (byte) i;
				x.name = in.readUTF();
				x.description = in.readUTF();
				in.readByte();
				x.element = in.readByte();
				x.damageMin = in.readShort();
				x.damageMax = in.readShort();
				x.rangeMin = in.readByte();
				x.rangeMax = in.readByte();
				x.expGain = in.readShort();
				x.mpCost = in.readShort();
				x.cooldown = in.readShort();
				in.readShort();
				in.readShort();
				in.readShort();
				in.readShort();
				x.areaType = in.readByte();
				x.targetType = in.readByte();
				x.effectValue = in.readShort();
				x.effectType = in.readByte();
				x.effectChance = in.readByte();
				x.effectTurns = in.readByte();
				x.levelRequired = in.readShort();
				x.upgradeCost = in.readShort();
				x.maxLevel = in.readByte();
				x.animationId = in.readShort();
				x.soundId = in.readShort();
				x.effectText = in.readUTF();
				x.iconId = in.readByte();
				items[i] = x;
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
			doors = new DataRecord[n];
			for (int i = 0; i < n; i++) {
				DataRecord x = new DataRecord();
				// The index is cast to byte, so ids above 127 wrap to negative values.
				x.kind = (byte) i;
				in.readUTF();
				in.readUTF();
				x.level = in.readByte();
				x.index = in.readShort();
				x.value = in.readShort();
				// Grid size comes from DataRecord, and every row is read with the length of the
				// first row.
				for (int j = 0; j < x.grid.length; j++) {
					for (int k = 0; k < x.grid[0].length; k++) {
						x.grid[j][k] = in.readByte();
					}
				}
				doors[i] = x; // 分配对象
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
			chests = new RoleData[n];

			for (int i = 0; i < n; i++) {
				RoleData d = new RoleData();
				in.readUTF();
				in.readUTF();
				in.readByte();
				in.readByte();
				in.readByte();
				in.readShort();
				for (int j = 0; j < d.grid.length; j++) {
					for (int k = 0; k < d.grid[0].length; k++) {
						d.grid[j][k] = in.readByte();
					}
				}
				// names and amounts are filled in pairs, so amounts must be at least as long as
				// names.
				for (int j = 0; j < d.names.length; j++) {
					d.names[j] = in.readUTF();
					d.amounts[j] = in.readShort();
				}
				d.rank = in.readByte();
				chests[i] = d; // 分配对象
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
				x.id = (byte) i;
				x.name = in.readUTF();
				x.description = in.readUTF();
				x.tier = in.readByte();
				x.kind = in.readByte();
				x.cost = in.readShort();
				x.slots = in.readByte();
				x.duration = in.readShort();
				x.flag = in.readByte();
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
		cameraX2 = 0;
		cameraY2 = 0;
		cameraTarget2 = null;
	}

	public static void setCameraFocus(Actor actor, boolean instant) {
		cameraTarget2 = actor;
		animDone = instant;
		// An instant focus snaps the camera and counts as settled at once.
		isCameraSettled = instant;
		updateCamera(instant);
	}

	private static void updateCamera(boolean instant) {
		if (cameraTarget2 != null) {
			atkBonus = cameraTarget2.posX;
			defBonus = cameraTarget2.posY;
		}
		int i = atkBonus - 120;
		// Left edge of the view is target X minus 120 (half of a 240-wide view), clamped to the
		// custom bounds or to 0..mapWidth-240; the upper clamp yields bound-1. Example without
		// bounds: target X 100 gives -20, clamped to 0.
		int j = (i < (hasMapBounds ? (int) animDeltas[0] : 0)) ? (hasMapBounds ? (int) animDeltas[0] : 0)
				: (i >= (hasMapBounds ? animDeltas[2] : cameraX - 240) ? ((hasMapBounds ? (int) animDeltas[2] : cameraX - 240) - 1)
						: i);
		int k = defBonus - 160;
		// Same clamp vertically, with a 160 offset and a mapHeight-320 limit.
		int m = (k < (hasMapBounds ? (int) animDeltas[1] : 0)) ? (hasMapBounds ? (int) animDeltas[1] : 0)
				: (k >= (hasMapBounds ? animDeltas[3] : cameraY - 320) ? ((hasMapBounds ? (int) animDeltas[3] : cameraY - 320) - 1)
						: k);
		if (shakeFrames > 0) {
			// Shake alternates 4 pixels down and up each frame, +4 on odd counts; in instant mode
			// the assignment below overwrites this offset.
			cameraY2 += (shakeFrames % 2 == 1 ? 4 : -4);
			shakeFrames--;
		}

		if (instant) {
			cameraX2 = j;
			cameraY2 = m;
			atkBonus = j + 120;
			defBonus = m + 160;
		} else {
			int dx = j - cameraX2;
			int dy = m - cameraY2;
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
			cameraX2 = cameraX2 + (dx / 2);
			cameraY2 = cameraY2 + (dy / 2);
		}
		// Settling only checks X, in 4-pixel cells, when the camera is level with j or one cell
		// behind it; Y is never compared.
		if ((j >> 2 == cameraX2 >> 2) || (j >> 2) - 1 == (cameraX2 >> 2)) {
			isCameraSettled = true;
		}
	}

	private static void clearMapCache() {
		tileFlags = null;
		frameX = null;
		frameY = null;
		collision = null;
		layerFlags = null;
		mapData = null;
	}

	private static void loadMapLayers(int mapId, int stageId) {
		String path = "/p" + mapId + ".bin";
		DataInputStream in = null;
		try {
			in = openAnimStream(path, stageId);

			// Layout: layer count, then per layer its type, column count, row count, tile width,
			// tile height and cells.
			introTimer = in.readUnsignedByte(); // 开头都是层数

			layerTypes = new byte[introTimer];
			frameX = new short[introTimer];
			frameY = new short[introTimer];
			collision = new byte[introTimer];
			layerFlags = new byte[introTimer];
			mapData = new short[introTimer][][];

			for (int i = 0; i < introTimer; i++) {
				layerTypes[i] = in.readByte();
				frameY[i] = in.readShort();
				frameX[i] = in.readShort();
				collision[i] = in.readByte();
				layerFlags[i] = in.readByte();

				mapData[i] = new short[frameX[i]][frameY[i]];
				// The topmost layer stores each cell as a signed byte and the others as shorts;
				// reading the wrong width misaligns every later layer.
				if (i + 1 == introTimer) { // 最上面一个层是用byte读的
					for (int j = 0; j < frameX[i]; j++) {
						for (int k = 0; k < frameY[i]; k++) {
							mapData[i][j][k] = (short) in.readByte();
						}
					}
				} else {
					for (int j = 0; j < frameX[i]; j++) {
						for (int k = 0; k < frameY[i]; k++) {
							mapData[i][j][k] = in.readShort();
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
			tileFlags = new byte[tileImages.length];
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
							in = openAnimStream("/bi.bin", imgId);
							int len = in.readUnsignedShort(); // 读取图片字节的长度
							byte[] data = new byte[len];
							in.read(data); // 读取图片的数据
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
				// image index i is also used as a layer index into collision.
				tileFlags[i] = (byte) (tileImages[i].getWidth() / collision[i]);
			}
		}
	}

	private static void initMapState() {
		hasIntro = (layerTypes[introTimer - 1] == 1);
		bgScrollX = frameX[0];
		bgScrollY = frameY[0];
		tileWidth = collision[0];
		tileHeight = layerFlags[0];
		// frameY holds column counts and frameX row counts, matching mapData[layer][row][col], so
		// this is the map width in pixels.
		cameraX = bgScrollY * tileWidth;
		cameraY = bgScrollX * tileHeight;
		// Requires at least four layers, because layer 3 is read as the auxiliary layer.
		auxLayerRows = frameX[3];
		auxLayerCols = frameY[3];
		auxTileWidth = collision[3];
		auxTileHeight = layerFlags[3];

		// 缓冲区尺寸按图块对齐并多留一块
		bufferWidth = (240 + 240 % tileWidth) / tileWidth * tileWidth + tileWidth;
		bufferHeight = (320 + 320 % tileHeight) / tileHeight * tileHeight + tileHeight;
		chunkHeight = bufferHeight / tileHeight;
		chunkWidth = bufferWidth / tileWidth;

		if (buffered) {
			backBuffer2 = Image.createImage(bufferWidth, bufferHeight);
			backGraphics = backBuffer2.getGraphics();
		}
		// Must follow the layer reads, because tile counts divide image width by collision[i].
		loadMapImages(false);

		if (hasIntro) {
			// stageIndex is 4 either way; only idleFrames differs.
			stageIndex = 4;
			idleFrames = 3;
		} else {
			stageIndex = 4;
			idleFrames = 4;
		}

		try {
			// If creating the Camera throws, currentMenu keeps its previous value.
			currentMenu = new Camera(background);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}

		animDone = true;
	}

	private static void releaseMapState() {

		mapData = null;
		tileImages = null;
		frameX = null;
		frameY = null;
		collision = null;
		layerFlags = null;
		backBuffer2 = null;
		backGraphics = null;
		background = null;
		// Unlike clearMapCache, this also drops images and buffers, so the next map reloads them.
		System.gc();
	}
}
