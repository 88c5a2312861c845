package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite on the map or in battle. On the map, scene actor k (k < GameEngine.loadSize) is read
 * from entry k of the scene bytes, and script k belongs to it.
 */
public final class Actor {
	/** [0] party leader, [1..3] followers for heroes 1..3. */
	public static Actor[] team = new Actor[4];

	public int index = -1;
	public int kind;
	public int x;
	public int y;
	public int baseY;
	public int depthScale = 1;
	// Footprint for the isometric sort, in the cells of diagonalCellAt: one cell.
	public int[] bounds = {0, 0, 1, 1};
	public int spriteIndex;
	public SpriteSheet spriteSheet;
	public Image[] frameImages;
	public boolean finished;
	public int width;
	public int height;
	public int statusEffect;
	public int statusTurns;
	public int hpDelta;
	public int hpDrain;
	public int hp;
	public Actor linked;
	public boolean photoMode;
	public int photoEnd;
	public int photoDelay;
	public int photoWidth;
	public int photoHeight;

	// Directions, in the order of the actions: stand 0..3, walk 4..7.
	private static final int DOWN = 0;
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int UP = 3;
	// Pixels per frame, for the leader and its followers.
	private static final int SPEED = 4;
	// Followers keep GAP recorded leader moves between each other.
	private static final int GAP = 4;
	private static final int TRAIL = 16;
	private static final int[] trailX = new int[TRAIL];
	private static final int[] trailY = new int[TRAIL];
	private static int trailHead;
	private static Actor trailOwner;
	// Frames in a row the leader has had control; triggers need two, so the key that closes a
	// dialogue does not open it again.
	private static int idleFrames;
	// The actor whose locked-chest prompt is up.
	private static Actor chest;

	// {frame, sequence, step, tick} for SpriteSheet.advance.
	private final int[] anim = new int[4];
	private boolean loop = true;
	private int flags;
	// 0 none, 1 talk, 2 touch, 3 locked chest, 4 the trial end (story-unlock offer).
	private int trigger;
	// first /s.bin string of a trigger-4 actor: the offer's title, then its two options
	private int textId;
	// The leader stood inside this actor's trigger box on the last frame.
	private boolean touching;
	// Walking by the player's keys or after the leader; a script's action is left alone.
	private boolean walking;
	private int photoTick;

	public Actor() {
	}

	public Actor init(final int index, final int animId, final int action) {
		this.index = index;
		// Kind and position are zeroed here because clear() leaves them alone.
		kind = x = y = baseY = 0;
		clear();
		setSheet(animId);
		setAction(action, true);
		return this;
	}

	public void prepare() {
		bindImages();
	}

	/**
	 * Clears the runtime state but keeps index. A scene actor reloads its scene entry: offset 2 u8
	 * kind, 3 u16 animation id, 5 s16 x, 7 s16 y, 9 u8 action, 10 u8 flags, 11 u8 trigger, 12 u16
	 * the first of its /s.bin strings.
	 */
	public void reset() {
		clear();
		final byte[] d = GameEngine.sceneData;
		// With no scene loaded, or for an index past the scene's entries, the actor only gets
		// action 0 and reads no scene bytes.
		if (index < 0 || index >= GameEngine.loadSize || d == null || GameEngine.sceneEntryOffsets == null) {
			setAction(0, true);
			return;
		}
		final int o = GameEngine.sceneEntryOffsets[index];
		kind = d[o + 2] & 0xFF;
		// The cast sign-extends the 16-bit value, so an actor can stand left of or above the map
		// origin: 0xFFF6 becomes -10.
		x = (short) GameEngine.readInt(d, o + 5, 2);
		y = (short) GameEngine.readInt(d, o + 7, 2);
		baseY = y;
		flags = d[o + 10] & 0xFF;
		trigger = d[o + 11] & 0xFF;
		textId = GameEngine.readInt(d, o + 12, 2);
		setSheet(GameEngine.readInt(d, o + 3, 2));
		setAction(d[o + 9] & 0xFF, true);
		// A kind 4 entry becomes the party leader when its scene is loaded.
		if (kind == 4) {
			team[0] = this;
		}
	}

	public void setIndex(final int i) {
		index = i;
	}

	/** Starts sequence a at step 0. A sequence the sheet lacks is ignored. */
	public void setAction(final int a, final boolean loop) {
		// Each sequence takes five entries of sequenceFrames, so 20 entries allow actions 0..3.
		// With no sheet, any action is stored.
		if (spriteSheet != null && (a < 0 || a >= spriteSheet.sequenceFrames.length / 5)) {
			return;
		}
		anim[0] = spriteSheet != null ? spriteSheet.getSequenceFrame(a, 0) : 0;
		anim[1] = a;
		anim[2] = 0;
		anim[3] = 0;
		this.loop = loop;
		finished = false;
	}

	public void startAction(final int a, final boolean loop, final boolean extra) {
		setAction(a, loop);
	}

	public int getAction() {
		return anim[1];
	}

	public int getFrame() {
		return anim[2];
	}

	/** {left, top, right, bottom} of the current frame's bounds. */
	public int[] getHorizontalBounds(final boolean flip) {
		final int[] b = new int[4];
		if (spriteSheet != null) {
			for (int i = 0; i < 4; i++) {
				b[i] = spriteSheet.getOffset(anim[0], i, flip);
			}
		}
		return b;
	}

	/** The frame's second box, or its bounds when the frame has none. */
	public int[] getVerticalBounds(final boolean flip) {
		final int[] b = new int[4];
		if (spriteSheet == null) {
			return b;
		}
		boolean set = false;
		for (int i = 0; i < 4; i++) {
			b[i] = spriteSheet.getFlipOffset(anim[0], i, flip);
			// If all four values are 0, the frame has no second box.
			set |= b[i] != 0;
		}
		return set ? b : getHorizontalBounds(flip);
	}

	public void draw(final Graphics g, final int x, final int y, final boolean flipH, final boolean flipV, final boolean toBuffer) {
		// A sheet with bit 1 of version set is never drawn. Nothing is drawn until every frame
		// image is bound.
		if (spriteSheet == null || (spriteSheet.version & 1) != 0 || !bindImages()) {
			return;
		}
		spriteSheet.draw(g, frameImages, x, y, anim[0], flipH, flipV, toBuffer);
	}

	/**
	 * Draws at the actor's place in the view, mirrored while flag 1 is set. In photo mode (script
	 * op 41) the actor is drawn through GameEngine.photoWave on the frames where the count modulo
	 * photoEnd is at least photoDelay, as op 40 does for the whole map.
	 */
	public void render(final Graphics g) {
		// 80 is 16 | 64, so a hidden or a removed actor is skipped.
		if ((flags & 80) != 0) {
			return;
		}
		final int sx = x - GameEngine.viewX;
		final int sy = y - GameEngine.viewY;
		final boolean mirror = (flags & 1) != 0;
		if (!photoMode) {
			// The count restarts at 0 outside photo mode, so each photo run starts with photoDelay
			// plain frames.
			photoTick = 0;
		} else if (photoEnd > 0 && GameEngine.photoWave != null && GameEngine.backGfx != null
				&& photoTick++ % photoEnd >= photoDelay) {
			final Image b = GameEngine.backBuffer;
			// The buffer is cleared to white on every frame so the previous pose does not show
			// through.
			GameEngine.backGfx.setColor(0xFFFFFF);
			GameEngine.backGfx.fillRect(0, 0, b.getWidth(), b.getHeight());
			draw(g, sx, sy, mirror, false, true);
			// The buffer is centred on sx with its bottom row on sy, matching the foot point at
			// the buffer's bottom centre.
			GameEngine.photoWave.draw(g, b, sx - b.getWidth() / 2, sy - b.getHeight());
			GameEngine.photoWave.update();
			return;
		}
		draw(g, sx, sy, mirror, false, false);
	}

	/** One animation step; finished is true on the step that passes the sequence's end. */
	public void update() {
		if (spriteSheet != null) {
			finished = spriteSheet.advance(anim, loop);
		}
	}

	public void stop() {
		update();
	}

	/**
	 * Map logic, once per frame in state 10: the leader, then followers, then the animation. A
	 * scene actor also marks its slot of GameEngine.enemyHp, so that the map reload after a battle
	 * puts it back where op 23 saved it (GameEngine.loadMap restores slots that are not -1).
	 */
	public void tick() {
		// The bounds checks keep a non-scene actor, or a slot past enemyHp, from writing.
		if (index >= 0 && index < GameEngine.loadSize && GameEngine.enemyHp != null && index < GameEngine.enemyHp.length) {
			GameEngine.enemyHp[index] = hp;
		}
		// Flag 8 stops movement and triggers, and only state 10 moves anyone. The animation still
		// runs.
		if ((flags & 8) == 0 && GameEngine.currentState == 10) {
			if (this == team[0]) {
				lead();
			} else if (linked != null && linked != this) {
				trail();
			}
		}
		update();
	}

	public boolean hasFlag(final int f) {
		return (flags & f) != 0;
	}

	/**
	 * Bits: 1 mirror, 8 inactive (no movement or triggers), 16 not drawn (and not solid), 64 removed,
	 * 128 set with 8. A map actor that shows or hides rebuilds GameEngine's draw list.
	 */
	public void setFlag(final int f, final boolean on) {
		final int old = flags;
		flags = on ? flags | f : flags & ~f;
		// The draw list is rebuilt only when bit 16 or 64 actually changes, and only for the actor
		// stored at its own slot.
		if (((old ^ flags) & 80) != 0 && index >= 0 && index < GameEngine.activeCount2
				&& GameEngine.allyList != null && GameEngine.allyList[index] == this) {
			GameEngine.updateVisibleSprites();
		}
	}

	/** Links this actor to leader and puts it where the leader stands. */
	public void follow(final Actor leader) {
		linked = leader;
		if (leader != null && leader != this) {
			x = leader.x;
			y = leader.y;
			baseY = leader.baseY;
		}
	}

	/**
	 * Script op 8 on the script's own actor: plays action n once; the script goes on when the
	 * action has ended.
	 */
	public void trigger(final short n) {
		if (GameEngine.scriptOpFirstCall) {
			GameEngine.scriptOpFirstCall = false;
			// The first call only starts the action; later calls wait for it. Without a sheet the
			// action can never finish, so the script moves on at once.
			setAction(n, false);
		} else if (finished || spriteSheet == null) {
			GameEngine.advanceOp();
		}
	}

	private void clear() {
		flags = 0;
		trigger = 0;
		// touching starts true, so a touch trigger the leader already stands in fires only after
		// the leader leaves and comes back.
		touching = true;
		walking = false;
		finished = false;
		linked = null;
		photoMode = false;
		photoTick = 0;
		statusEffect = statusTurns = hpDelta = hpDrain = hp = 0;
	}

	private void setSheet(final int id) {
		spriteIndex = id;
		spriteSheet = GameEngine.getAnimation(id);
		frameImages = null;
		photoWidth = photoHeight = 1;
		if (spriteSheet == null) {
			return;
		}
		frameImages = new Image[spriteSheet.codes.length];
		bindImages();
		// The photo buffer holds every frame drawn with its foot point at the bottom centre.
		for (int f = 0; f < spriteSheet.tileCoords.length; f++) {
			final short[] c = spriteSheet.tileCoords[f];
			// The width is twice the wider side, so the frame fits when centred: offsets -10 and
			// 14 give 28. The height is how far the frame reaches above the foot.
			photoWidth = Math.max(photoWidth, 2 * Math.max(-c[0], c[2]));
			photoHeight = Math.max(photoHeight, -c[1]);
		}
	}

	// Fills the empty image slots from GameEngine.animImages; false when one stays empty.
	private boolean bindImages() {
		if (spriteSheet == null || frameImages == null) {
			return false;
		}
		boolean all = true;
		for (int k = 0; k < frameImages.length; k++) {
			// Only empty slots are filled, so a sheet built before animImages is loaded gets its
			// images on a later draw.
			if (frameImages[k] == null && GameEngine.animImages != null && k < spriteSheet.codes.length) {
				frameImages[k] = GameEngine.animImages[spriteSheet.codes[k]];
			}
			all &= frameImages[k] != null;
		}
		return all;
	}

	// The party leader: keys, collision, the path the followers walk, triggers, the chest prompt.
	private void lead() {
		// The trail is refilled with the current spot when the leader changes or jumps more than
		// SPEED from the last recorded point. Followers then do not walk across the jump.
		if (trailOwner != this || Math.abs(x - trailX[trailHead]) > SPEED || Math.abs(y - trailY[trailHead]) > SPEED) {
			for (int i = 0; i < TRAIL; i++) {
				trailX[i] = x;
				trailY[i] = y;
			}
			trailOwner = this;
		}
		// The prompt was closed elsewhere, so the stored actor is dropped unanswered.
		if (chest != null && !GameEngine.chestPromptOpen) {
			chest = null;
		} else if (chest != null && GameEngine.getChestAnswer() != 0) {
			GameEngine.chestPromptOpen = false;
			// A yes answer (1) opens the chest only if no script has started meanwhile.
			if (GameEngine.getChestAnswer() == 1 && !GameEngine.scriptRunning) {
				chest.start();
			}
			chest = null;
		}
		// While any dialogue or prompt is up, the leader stands still and touch boxes are still
		// tracked, but nothing fires.
		if (GameEngine.scriptRunning || GameEngine.allowSkip || GameEngine.chestPromptOpen || GameEngine.noticeOpen
				|| GameEngine.confirmed || GameEngine.choiceVisible || GameEngine.hintOpen) {
			idleFrames = 0;
			walk(0, false);
			scan(false);
			return;
		}
		idleFrames++;
		if (GameEngine.cameraTarget2 != this) {
			GameEngine.setCameraFocus(this, false);
		}
		// If both opposite keys are held, left and up win.
		final int dx = GameEngine.isKeyDown(513) ? -1 : GameEngine.isKeyDown(1026) ? 1 : 0;
		final int dy = GameEngine.isKeyDown(260) ? -1 : GameEngine.isKeyDown(2056) ? 1 : 0;
		if (dx != 0 || dy != 0) {
			int dir = getAction() & 3;
			// The facing stays as it is while it matches one of the pressed directions, so a
			// diagonal walk does not flip the sprite every frame.
			if (!(dir == LEFT && dx < 0 || dir == RIGHT && dx > 0 || dir == UP && dy < 0 || dir == DOWN && dy > 0)) {
				dir = dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : DOWN;
			}
			walk(dir, true);
			// Each axis moves one pixel at a time, so the leader stops flush against a wall and
			// slides along it on the free axis.
			for (int s = 0; s < SPEED; s++) {
				if (dx != 0 && canStep(x + dx, y)) {
					x += dx;
				}
				if (dy != 0 && canStep(x, y + dy)) {
					y += dy;
				}
			}
			baseY = y;
			// Only moves that change the position are recorded, so pushing against a wall does not
			// pull the followers in.
			if (x != trailX[trailHead] || y != trailY[trailHead]) {
				trailHead = (trailHead + 1) % TRAIL;
				trailX[trailHead] = x;
				trailY[trailHead] = y;
			}
		} else {
			walk(0, false);
		}
		scan(idleFrames > 1);
	}

	// A step is refused onto a blocked spot, unless the leader already stands on one.
	private boolean canStep(final int nx, final int ny) {
		if (GameEngine.mapPixelWidth > 0 && (nx < 0 || ny < 0 || nx >= GameEngine.mapPixelWidth || ny >= GameEngine.mapPixelHeight)) {
			return false;
		}
		// A leader already on a blocked spot may step anywhere, so it cannot get stuck.
		return !blocked(nx, ny) || blocked(x, y);
	}

	// Layer 3 cells other than 0 (mapCellAt gives cell - 1) under either foot, or the entryBounds box
	// of a drawn scene actor that follows nobody.
	private boolean blocked(final int px, final int py) {
		// Both feet are tested, 4 pixels left and right of x.
		if (GameEngine.mapCellAt(px - 4, py, 3, GameEngine.isIsoMap, false) >= 0
				|| GameEngine.mapCellAt(px + 4, py, 3, GameEngine.isIsoMap, false) >= 0) {
			return true;
		}
		for (int i = 0; i < GameEngine.loadSize && i < GameEngine.activeCount2; i++) {
			final Actor a = GameEngine.allyList[i];
			// Followers, actors stored in another slot, and hidden or removed actors do not block.
			if (a != this && a.index == i && a.linked == null && (a.flags & 80) == 0
					&& inside(px, py, a, GameEngine.entryBounds, i)) {
				return true;
			}
		}
		return false;
	}

	// True when (px, py) lies in box k of boxes, taken relative to a's position.
	private static boolean inside(final int px, final int py, final Actor a, final short[] boxes, final int k) {
		// A box whose left and right are equal counts as no box.
		if (boxes == null || boxes[4 * k] == boxes[4 * k + 2]) {
			return false;
		}
		return px >= a.x + boxes[4 * k] && px <= a.x + boxes[4 * k + 2]
				&& py >= a.y + boxes[4 * k + 1] && py <= a.y + boxes[4 * k + 3];
	}

	/**
	 * Scene actors whose trigger box (entryAltBounds) holds the leader: trigger 1 talks when
	 * select or '5' (144) is pressed, 3 raises the locked-chest prompt the same way, and 2 fires
	 * when the leader walks in. Touch boxes are tracked even when nothing may fire.
	 */
	private void scan(final boolean allowed) {
		boolean open = allowed;
		final boolean talk = allowed && GameEngine.isKeyPressed(144);
		for (int i = 0; i < GameEngine.loadSize && i < GameEngine.activeCount2; i++) {
			final Actor a = GameEngine.allyList[i];
			if (a == this || a.index != i || a.trigger == 0 || a.linked != null) {
				continue;
			}
			// Inactive or removed actors never count as holding the leader.
			final boolean in = (a.flags & (8 | 64)) == 0 && inside(x, y, a, GameEngine.entryAltBounds, i);
			final boolean entered = in && !a.touching;
			a.touching = in;
			// touching is updated even on frames when nothing may fire, so a dialogue frame is not
			// later taken for a new entry.
			if (!open || !in) {
				continue;
			}
			if (a.trigger == 2 && entered || a.trigger == 1 && talk) {
				a.start();
				// At most one trigger fires per frame. The remaining actors still update touching.
				open = false;
			} else if (a.trigger == 4 && talk) {
				a.gate();
				open = false;
			} else if (a.trigger == 3 && talk) {
				chest = a;
				// The answer is reset to 0 so a stale answer is not acted on at once.
				GameEngine.setChestAnswer((byte) 0);
				GameEngine.chestPromptOpen = true;
				open = false;
			}
		}
	}

	/**
	 * Trigger 4 stands where the trial ends: until the full version is bought (flags[5]), talking
	 * opens the story-unlock offer; after that it runs the actor's script.
	 */
	private void gate() {
		if (GameEngine.flags[5] == 1) {
			start();
		} else {
			GameEngine.getInstance().showDialog(2, GameEngine.getString(textId), GameEngine.getString(textId + 1),
					GameEngine.getString(textId + 2), "", "");
		}
	}

	/**
	 * Runs this actor's script. Kinds 121..124 are one-time events: the map flag that
	 * GameEngine.loadMap reads for them is set, and they take the look loadMap gives them.
	 */
	private void start() {
		if (kind >= 121 && kind <= 124) {
			if (kind == 124) {
				// The flag slot is index % 10 within the current map's row.
				GameEngine.seenFlags[GameEngine.currentMapId][index % 10] = true;
			} else {
				GameEngine.unlockedFlags[GameEngine.currentMapId][index % 10] = true;
			}
			// Flag 8 keeps the event from firing again on this visit.
			setFlag(8, true);
			if (kind <= 122) {
				setAction(2, true);
			} else {
				setFlag(16, true);
			}
		}
		GameEngine.startScript(index);
	}

	// A follower walks the leader's recent path, GAP moves per place in the team behind it.
	private void trail() {
		int slot = -1;
		for (int i = 1; i < team.length; i++) {
			if (team[i] == this) {
				slot = i;
			}
		}
		int tx = linked.x;
		int ty = linked.y;
		if (slot > 0 && team[0] != null && trailOwner == team[0]) {
			// Adding TRAIL * 4 keeps the index non-negative for slots up to 3. With trailHead 2:
			// slot 1 reads (2 - 4 + 64) % 16 = 14, and slot 3 reads 54 % 16 = 6.
			final int k = (trailHead - slot * GAP + TRAIL * 4) % TRAIL;
			tx = trailX[k];
			ty = trailY[k];
		} else if (Math.abs(tx - x) + Math.abs(ty - y) <= 16) {
			tx = x;
			ty = y;
		}
		// When the follower is more than 48 pixels behind, it jumps to the target instead of
		// walking.
		if (Math.abs(tx - x) + Math.abs(ty - y) > 48) {
			x = tx;
			y = ty;
		}
		final int mx = Math.max(-SPEED, Math.min(SPEED, tx - x));
		final int my = Math.max(-SPEED, Math.min(SPEED, ty - y));
		x += mx;
		y += my;
		baseY = y;
		// The facing follows the larger axis. On a tie it faces sideways.
		walk(Math.abs(mx) >= Math.abs(my) ? (mx < 0 ? LEFT : RIGHT) : (my < 0 ? UP : DOWN), mx != 0 || my != 0);
	}

	// Walk action 4 + dir while moving; on stopping, the stand action of the same direction.
	private void walk(final int dir, final boolean moving) {
		if (moving && getAction() != 4 + dir) {
			setAction(4 + dir, true);
		} else if (!moving && walking && getAction() >= 4 && getAction() < 8) {
			setAction(getAction() - 4, true);
		}
		walking = moving;
	}
}
