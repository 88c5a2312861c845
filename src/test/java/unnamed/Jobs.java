package unnamed;

import game.Main;

/**
 * The jobs, run inside the MIDlet's class loader by GameTest, against the running game: keys go
 * in through the canvas as the emulator delivers them, and the game's own state is read back.
 */
public final class Jobs {

    /**
     * Key codes passed as they stand to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    static GameEngine game() {
        return Main.canvas;
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }

    /**
     * One frame is taken as 50 ms, so frames(20) waits one second.
     */
    static void frames(int n) {
        try {
            Thread.sleep(50L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, each seen by the game's next frame (frames can be slow). */
    static void key(int code) {
        // The first wait covers the gap while the press is only raw and no frame has latched it
        // into keysDown. The second waits until a frame has seen the release. Each is capped at
        // 100 frames, about five seconds. Without them a press and release could fall between two
        // frames and never be seen.
        game().keyPressed(code);
        for (int i = 0; i < 100 && GameEngine.rawKeys != 0 && GameEngine.keysDown == 0; i++) {
            frames(1);
        }
        game().keyReleased(code);
        for (int i = 0; i < 100 && GameEngine.keysDown != 0; i++) {
            frames(1);
        }
        frames(1);
    }

    /** Holds a key down for n frames. */
    static void hold(int code, int n) {
        game().keyPressed(code);
        frames(n);
        game().keyReleased(code);
        // Two frames so the release is seen before the next key.
        frames(2);
    }

    /** Closes the message box and the queued notices. */
    static void closeMessages() {
        // At most ten presses, so a box that never closes ends the loop instead of hanging the
        // job.
        for (int i = 0; i < 10 && (GameEngine.noticeOpen || GameEngine.confirmed
                || !GameEngine.messageQueue.isEmpty()); i++) {
            key(FIRE);
        }
    }

    /** On the title menu, unpaused. */
    static void title() {
        if (game().paused) {
            key(RSK);
        }
        if (GameEngine.currentState != 4) {
            // Forces the title state when the job starts anywhere else.
            game().enterState((byte) 4, 6);
            waitState(4);
        }
    }

    /**
     * A new game as after a fresh start: the open messages closed, and no heroes, party, pieces,
     * gold or points left from before (回主菜单 keeps them; see the note on new games).
     */
    static void freshGame() {
        closeMessages();
        title();
        // These statics outlive a return to the title, so a job that needs a first-start game
        // clears them here.
        for (int i = 0; i < GameEngine.heroes.length; i++) {
            GameEngine.heroes[i] = null;
        }
        GameEngine.party.removeAllElements();
        GameEngine.itemList.removeAllElements();
        GameEngine.gold = 0;
        GameEngine.cultivationPoints = 0;
        newGameOnMap();
    }

    /** From the title menu or the map: a new game, on map 0 with nothing open. */
    static void newGameOnMap() {
        if (GameEngine.currentState != 4) {
            game().enterState((byte) 4, 6);
            waitState(4);
        }
        pickTitleRow(0);
        // When the game asks to confirm overwriting, LSK accepts.
        if (game().confirmOverwrite) {
            key(LSK);
        }
        waitState(10);
    }

    /** On the title menu: selects a row; waits until the row acts, after the title's wipe. */
    static void pickTitleRow(int row) {
        // Sets the row directly instead of stepping to it, then waits for menuStep to fall back to
        // 0, which happens only after the title's wipe.
        game().titleMenuIndex = row;
        key(FIRE);
        for (int i = 0; i < 100 && game().menuStep != 0; i++) {
            frames(1);
        }
    }

    /** Waits up to ten seconds for the state, with no transition running. */
    static void waitState(int state) {
        // 200 polls of 50 ms, ten seconds. Two more frames after the match let the new state draw
        // once before the job sends keys.
        for (int i = 0; i < 200; i++) {
            if (GameEngine.currentState == state && !game().inTransition) {
                frames(2);
                return;
            }
            frames(1);
        }
        throw new AssertionError("state " + GameEngine.currentState + ", expected " + state);
    }

    public static void splashAndSoundPrompt() {
        // State 2 is the splash with the sound prompt. RSK answers it with the sound off.
        waitState(2);
        key(RSK);
        waitState(4);
        check(!GameEngine.soundOn, "right soft key leaves the sound off");
    }

    public static void titleMenu() {
        waitState(4);
        int row = game().titleMenuIndex;
        key(DOWN);
        check(game().titleMenuIndex != row, "down moves the cursor");
        key(UP);
        check(game().titleMenuIndex == row, "up moves it back");
    }

    public static void newGame() {
        waitState(4);
        key(FIRE);
        waitState(10);
        check(GameEngine.currentMapId == 0, "map 0");
        check(Actor.team[0] != null && Actor.team[0].kind == 4, "the leader stands on the map");
        check(GameEngine.gold == 500, "500 gold");
        check(GameEngine.party.size() == 1, "hero 0 in the party");
    }

    /** The seven table loaders fill each class's members from the shipped files' slots. */
    public static void tables() {
        waitState(10);
        EquipData sword = GameEngine.itemDefs[3];
        check(sword.defIndex == 3 && sword.price == 300 && sword.slot == 0 && sword.forSale == 0
                && sword.level == 1 && sword.heroIds.length == 4, "Equip.bin: price, slot, available, level, heroes");
        Item pill = GameEngine.goodsDefs[0];
        check(pill.itemId == 0 && pill.price == 10 && pill.category == 0 && pill.hpRestore == 100
                && GameEngine.goodsDefs[1].mpRestore == 50, "goods.bin: price, category, HP and MP");
        check(GameEngine.skillDefs.length == 35 && GameEngine.skillDefs[1].power == 30 && GameEngine.skillDefs[1].cost == 5
                && GameEngine.skillDefs[2].statIndex == 1 && "0".equals(GameEngine.skillDefs[1].flashColor), "Skill.bin");
        ForgeData recipe = GameEngine.forgeTable[0];
        check(recipe.baseEquipIndex == 0 && recipe.grantedEquipIndex == 3 && recipe.ingredient1Index == 2
                && recipe.ingredient1Count == 1 && recipe.ingredient2Index == 3, "Forge.bin: base, result, materials");
        check(GameEngine.roleDefs[0].entries[1][0] == 2 && GameEngine.roleDefs[0].maxRank == 3, "RoleList.bin: grid and rank");
        check(GameEngine.npcDefs[0].spriteId == 55 && GameEngine.questTable.length == 3, "NpcList.bin and task.bin");
        // Sheet 1 is loaded singly, then slot 2 is cleared and sheets 1 and 2 are loaded as one
        // batch. The check relies on sheets 1 and 2 sharing the version and the code count.
        SpriteSheet sheet = GameEngine.getAnimation(1);
        GameEngine.animationCache[2] = null;
        MenuJobs.call("loadSpriteSheets", new Class[] { short[].class }, new Object[] { new short[] { 1, 2 } });
        SpriteSheet next = GameEngine.animationCache[2];
        check(next != null && next.version == sheet.version && next.codes.length == sheet.codes.length,
                "a.bin: a batch load after single loads reads past the header");
    }
}
