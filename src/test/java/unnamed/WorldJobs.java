/*
 * Map jobs covering walking and blocking, talking, cutscene script ops, map changes, chests and
 * quests. Each script is a short[][] whose rows begin with an op number and which ends with the
 * row {-1}. talkTo(k, script) puts a script into scriptCommands[k] before talking, so the game
 * runs it as that actor's script. flag and waitFlag read GameEngine's public boolean fields by
 * name through reflection, so one wait loop serves every dialogue or box. walk holds a key until
 * the leader's position is unchanged for five frames, and waitMap waits for a map id and then for
 * state 10.
 */
package unnamed;

/**
 * World jobs on the map (state 10), and the rules they rest on. Scene 0: leader
 * (120,240), shopkeeper 1 (56,96), elder 2 (184,96), save point 3 (120,64), companion 4 (56,240),
 * south exit 5. Scripts the data lacks are put in place of the save point's script (slot 3) and
 * started by talking to it, as the Actor does.
 */
public final class WorldJobs {

    /**
     * Key codes of '5' and '#' (Canvas.KEY_NUM5 and KEY_POUND).
     */
    static final int FIVE = 53, HASH = 35;

    static boolean flag(String name) {
        try {
            // getField finds only public fields, and a missing or non-boolean field fails the job
            // as an AssertionError instead of reading as false.
            return GameEngine.class.getField(name).getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to ten seconds for a GameEngine boolean to take the value. */
    static void waitFlag(String name, boolean value) {
        // The final check fails the job if the value never arrived within the 200 frames.
        for (int i = 0; i < 200 && flag(name) != value; i++) {
            Jobs.frames(1);
        }
        Jobs.check(flag(name) == value, name + " should be " + value);
    }

    /** Holds a direction until the leader stops: blocked, or a script has taken over. */
    static void walk(int code) {
        Actor hero = Actor.team[0];
        // keyPressed and keyReleased are called directly, so the key counts as held for every
        // frame between them.
        Jobs.game().keyPressed(code);
        // The position is packed as x * 1000 + y, so (65,240) gives 65240; still counts frames
        // with the same value, and the loop ends after five in a row or 400 frames.
        for (int i = 0, still = 0, last = -1; i < 400 && still < 5; i++) {
            Jobs.frames(1);
            still = hero.x * 1000 + hero.y == last ? still + 1 : 0;
            last = hero.x * 1000 + hero.y;
        }
        Jobs.game().keyReleased(code);
        Jobs.frames(2);
    }

    /** Puts the leader just below scene actor k (inside its talk box) and presses select. */
    static void talkTo(int k, short[][] script) {
        if (script != null) {
            // The script stays in slot k afterwards, so later talks to that actor run it too.
            GameEngine.scriptCommands[k] = script;
        }
        Actor a = GameEngine.allyList[k], hero = Actor.team[0];
        hero.x = a.x;
        // k is a slot of the current map; on map 1, slot 5 is the chest.
        hero.y = hero.baseY = a.y + 4;
        Jobs.frames(5);
        Jobs.key(Jobs.FIRE);
    }

    /** Presses select until the flag drops (a dialogue or box closes). */
    static void closeWithSelect(String name) {
        // Up to ten selects, each sent only while the box is still open, so no extra select
        // reaches the next box.
        for (int i = 0; i < 10 && flag(name); i++) {
            Jobs.key(Jobs.FIRE);
        }
        waitFlag(name, false);
    }

    public static void c13Walk() {
        Jobs.newGameOnMap();
        Actor hero = Actor.team[0];
        // Action 1 is standing while facing left.
        Jobs.hold(Jobs.LEFT, 4);
        Jobs.check(hero.x < 120 && hero.y == 240 && hero.getAction() == 1, "LEFT walks the leader left and it stands facing left");
        Jobs.check(GameEngine.cameraTarget2 == hero, "the camera follows the leader");
        walk(Jobs.LEFT);
        // Walking left from 120 ends at 65, beside the companion at x 56.
        Jobs.check(hero.x == 65, "the companion (56,240) stops the leader at x 65, not " + hero.x);
        // Select while facing the companion runs his script, which adds him to the party as
        // team[1], linked to the leader.
        Jobs.key(Jobs.FIRE);
        Actor mate = Actor.team[1];
        Jobs.check(mate == GameEngine.allyList[4] && mate.linked == hero && GameEngine.party.size() == 2, "talking to the companion: he joins and follows");
        walk(Jobs.RIGHT);
        Jobs.check(mate.x > 65 && mate.x < hero.x, "the follower trails the leader");
        // The row {10, 7} holds the script in a wait that '5' ends.
        talkTo(3, new short[][] { { 10, 7 }, { -1 } });
        int x = hero.x;
        Jobs.hold(Jobs.RIGHT, 4);
        Jobs.check(GameEngine.scriptRunning && hero.x == x, "no walking while a script runs");
        Jobs.key(FIVE);
        Jobs.check(!GameEngine.scriptRunning, "'5' ends the wait");
    }

    public static void c14Talk() {
        Jobs.newGameOnMap();
        talkTo(1, null);
        Jobs.check(GameEngine.scriptRunning && GameEngine.infoOpen && "店主".equals(GameEngine.infoTitle), "the shopkeeper talks in the name box");
        // The shopkeeper's lines lead into the item shop (27); RSK goes to 31, RSK again to the
        // map, and then the rest of his script finishes.
        closeWithSelect("infoOpen");
        Jobs.waitState(27);
        Jobs.key(Jobs.RSK);
        Jobs.waitState(31);
        Jobs.key(Jobs.RSK);
        Jobs.waitState(10);
        waitFlag("scriptRunning", false);
        // The flags awaited below come up in turn as this script's rows run, ending with op 30's
        // hint text.
        talkTo(3, new short[][] { { 9, 3, 4, 0, 1 }, { 9, 0, 7, 0, 2 }, { 11, 1 }, { 11, 0 }, { 13, 0, 4 }, { 13, 1, 4 },
                { 30, -1, 0, 7 }, { -1 } });
        Jobs.check(GameEngine.noticeOpen && "村外有妖怪作乱，请帮忙除掉它。".equals(GameEngine.noticeText), "op 9 kind 1: message box");
        Jobs.key(Jobs.FIRE);
        waitFlag("panelOpen", true);
        closeWithSelect("panelOpen");
        waitFlag("maskFadeActive", true);
        waitFlag("blinkActive", true);
        waitFlag("screenShakeActive", true);
        waitFlag("hintOpen", true);
        Jobs.frames(2);
        Jobs.check(GameEngine.hintLines != null && "全剧终".equals(GameEngine.hintLines[0]), "op 30: the hint text");
        Jobs.frames(22);
        closeWithSelect("hintOpen");
        waitFlag("scriptRunning", false);
        // Called by name through MenuJobs.call to test the highlighting on its own.
        MenuJobs.call("openInfo", new Class[] { String.class, String.class, int.class },
                new Object[] { "村长", "打败\u2227第10只\u2228妖怪", new Integer(0) });
        Jobs.check("打败&&&&妖怪".equals(GameEngine.infoLines[0]) && "  第10只  ".equals(GameEngine.infoLines[1]),
                "the name box highlights a word in the default colour, digits and all");
        MenuJobs.call("closeInfo", new Class[0], new Object[0]);
    }

    public static void c15Cutscene() {
        Jobs.newGameOnMap();
        int gold = GameEngine.gold, exp = GameEngine.heroes[0].exp;
        // Rows 0 to 8 run without stopping, and {10, 7} at index 9 waits, so after five frames
        // scriptPc is 9.
        talkTo(3, new short[][] { { 0, 20, 0, 0, 7, 0 }, { 1, 20, 4, 0, 7, 0, 3 }, { 12, 2, 1 }, { 27, 1, 2 },
                { 33, 100, 1, 5, 1, 200, 1 }, { 22, 0, 0 }, { 37, 0, 1, 5 }, { 31, 1, 3, 0 }, { 8, 2 }, { 10, 7 }, { 27, 1, 1 },
                { 32, 0, 0 }, { -1 } });
        Jobs.frames(5);
        Jobs.check(GameEngine.scriptRunning && GameEngine.scriptPc == 9, "ops 0, 1, 12, 27, 33, 22, 37, 31 and 8 have run, not " + GameEngine.scriptPc);
        Jobs.check(GameEngine.animTable[20] == 7, "op 0 sets var 20");
        Jobs.check(GameEngine.cameraTarget2 == GameEngine.allyList[2], "op 12: the camera is on the elder");
        Jobs.check(Actor.team[1] == GameEngine.allyList[4] && GameEngine.party.size() == 2, "op 27: hero 1 joins");
        Jobs.check(GameEngine.gold == gold + 100 && GameEngine.heroes[0].exp == exp + 5 && GameEngine.cultivationPoints == 200, "op 33 rewards");
        Jobs.check(GameEngine.fullScreenAnimSprite != null && GameEngine.fullScreenAnimSprite.x == 120, "op 37: effect sprite");
        // '5' ends the wait; then op 27 sends hero 1 away and op 32 turns full screen off before
        // the script ends.
        Jobs.key(FIVE);
        Jobs.check(!GameEngine.scriptRunning && Actor.team[1] == null && GameEngine.party.size() == 1 && !GameEngine.fullScreen, "op 27 leave, op 32 off, the end");
        Jobs.check(GameEngine.cameraTarget2 == Actor.team[0], "the camera is back on the leader");
    }

    static void waitMap(int id) {
        // Polls up to 200 frames for the id, then waits for state 10 so the transition is over.
        for (int i = 0; i < 200 && GameEngine.currentMapId != id; i++) {
            Jobs.frames(1);
        }
        Jobs.waitState(10);
        Jobs.check(GameEngine.currentMapId == id, "map " + id);
    }

    public static void c16MapChange() {
        Jobs.newGameOnMap();
        walk(Jobs.DOWN);
        waitMap(1);
        Jobs.check(Actor.team[0].x == 120 && Actor.team[0].y == 48, "the south exit leads to map 1 at (120,48)");
        walk(Jobs.UP);
        waitMap(0);
        Jobs.check(Actor.team[0].x == 120 && Actor.team[0].y == 272, "the north exit leads back to (120,272)");
    }

    public static void c17Chest() {
        Jobs.newGameOnMap();
        walk(Jobs.DOWN);
        waitMap(1);
        talkTo(5, null); // map 1's locked chest (184,96)
        // The chest answer is 0 while the prompt is open, 2 after RSK and 1 after select, as these
        // checks trace.
        Jobs.check(GameEngine.chestPromptOpen && GameEngine.getChestAnswer() == 0 && !GameEngine.scriptRunning, "select raises the chest prompt");
        Jobs.key(Jobs.RSK);
        Jobs.check(!GameEngine.chestPromptOpen && GameEngine.getChestAnswer() == 2 && !GameEngine.scriptRunning, "RSK leaves the chest");
        Jobs.frames(5);
        // Five frames after leaving, select raises the prompt again and a second select opens the
        // chest.
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        waitFlag("noticeOpen", true);
        Jobs.check(!GameEngine.chestPromptOpen && GameEngine.getChestAnswer() == 1 && "获得铁矿X1".equals(GameEngine.noticeText)
                && GameEngine.bag.findById(2) != null, "select opens it: its script gives 铁矿");
        Jobs.key(Jobs.FIRE);
        waitFlag("scriptRunning", false);
        Jobs.frames(5);
        // A later select on the opened chest raises no prompt.
        Jobs.key(Jobs.FIRE);
        Jobs.check(!GameEngine.chestPromptOpen, "an opened chest stays open");
    }

    /** Closes each "接受…任务" / "完成…任务" box with select, in order, and waits for the script's end. */
    static void notices(String[] titles) {
        for (int i = 0; i < titles.length; i++) {
            waitFlag("noticeOpen", true);
            Jobs.check(titles[i].equals(GameEngine.noticeText), titles[i] + ", not " + GameEngine.noticeText);
            Jobs.key(Jobs.FIRE);
        }
        waitFlag("noticeOpen", false);
        waitFlag("scriptRunning", false);
    }

    public static void c18Quests() {
        Jobs.newGameOnMap();
        // '#' opens the quest list in state 22.
        Jobs.key(HASH);
        Jobs.waitState(22);
        Jobs.key(Jobs.UP); // on the empty list: the cursor must stay on the first row
        Jobs.key(Jobs.RSK);
        Jobs.waitState(15);
        Jobs.key(Jobs.RSK);
        Jobs.waitState(10);
        // Row 4 of the elder's script becomes {-1}, so his script ends there without the battle.
        GameEngine.scriptCommands[2][4] = new short[] { -1 }; // the elder's battle belongs to the battle jobs
        talkTo(2, null);
        closeWithSelect("infoOpen");
        notices(new String[] { "接受除妖任务", "接受采矿任务", "接受送信任务" });
        // A type-0 kill counts toward the kill quest, which completes on the map at once.
        GameEngine.advanceTaskProgress(0); // as BattleScene does for each enemy of type 0 beaten
        notices(new String[] { "完成除妖任务" });
        Jobs.key(HASH);
        Jobs.waitState(22);
        Jobs.check(GameEngine.questLog.size() == 3, "'#' lists the three quests");
        // Select on the list shows the chosen quest's text in state 23.
        Jobs.key(Jobs.FIRE);
        Jobs.waitState(23);
        Jobs.check("除妖".equals(GameEngine.messageTitle) && "打败一只妖怪".equals(GameEngine.lines[0]), "OK shows the quest's text");
        Jobs.key(Jobs.RSK);
        Jobs.waitState(22);
        Jobs.key(Jobs.RSK);
        Jobs.waitState(15);
        Jobs.key(Jobs.RSK);
        Jobs.waitState(10);
    }

    public static void c41Notices() {
        Jobs.newGameOnMap();
        // Op 33 granting 10 gold and 20 points queues two notices, so the queue holds 2 while the
        // first is shown.
        talkTo(3, new short[][] { { 33, 10, 0, 0, 1, 20, 0 }, { 29 }, { -1 } });
        Jobs.check(GameEngine.confirmed && "获得金钱10".equals(GameEngine.confirmText) && GameEngine.messageQueue.size() == 2, "the first notice shows");
        Jobs.key(Jobs.RSK);
        Jobs.check(GameEngine.confirmed && !GameEngine.choiceVisible, "RSK does not close it; the script waits");
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.confirmed && "获得修为20".equals(GameEngine.confirmText), "select shows the next");
        Jobs.key(Jobs.FIRE);
        Jobs.check(!GameEngine.confirmed && GameEngine.messageQueue.isEmpty(), "select closes the last");
        // Op 29 then shows the prompt, and RSK declines it so the script ends.
        waitFlag("choiceVisible", true);
        Jobs.key(Jobs.RSK);
        waitFlag("scriptRunning", false);
    }

    /** Rule: layer-3 cells 1 stop the leader's feet (x +-4, y); the border is blocked. */
    public static void c90BlockedTile() {
        Jobs.newGameOnMap();
        Actor hero = Actor.team[0];
        // walk stops only once the leader stops moving, so the checked x and y are where the
        // blocking cell holds him.
        walk(Jobs.RIGHT);
        Jobs.check(hero.x == 219, "column 14 stops the right foot: x 219, not " + hero.x);
        walk(Jobs.DOWN);
        Jobs.check(hero.y == 303, "row 19 stops the leader: y 303, not " + hero.y);
    }

    /** Rule: op 1 goes on when the test holds and otherwise jumps, resuming after the target. */
    public static void c91ScriptJump() {
        Jobs.newGameOnMap();
        // Trace: row 0 sets var30 to 3; row 1's test var30 > 5 fails and jumps to row 3, resuming
        // at row 4, so rows 2 and 3 never set var31 or var32; row 4's var30 >= var1 holds; and row
        // 5 adds 2 to var31.
        talkTo(3, new short[][] { { 0, 30, 0, 0, 3, 0 }, { 1, 30, 2, 0, 5, 0, 3 }, { 0, 31, 0, 0, 1, 0 }, { 0, 32, 0, 0, 1, 0 },
                { 1, 30, 3, 1, 0, 1, 6 }, { 0, 31, 1, 0, 2, 0 }, { -1 } });
        waitFlag("scriptRunning", false);
        Jobs.check(GameEngine.animTable[31] == 2 && GameEngine.animTable[32] == 0, "var30 > 5 fails: jump past 2 and 3; var30 >= var1 holds: +2");
    }

    /**
     * Rule: kill and collect quests complete on the map once their count reaches the target, a
     * kill of another enemy type counts nothing, and an errand waits for op 15.
     */
    public static void c92QuestCount() {
        Jobs.newGameOnMap();
        // The three op 14 rows accept quests 0, 1 and 2: kill, collect and errand.
        talkTo(3, new short[][] { { 14, 0, 0, 0 }, { 14, 1, 1, 2 }, { 14, 2, 2, 0 }, { -1 } });
        notices(new String[] { "接受除妖任务", "接受采矿任务", "接受送信任务" });
        // A kill of type 1, which the type-0 kill quest must not count.
        GameEngine.advanceTaskProgress(1);
        // Op 16 supplies the collected items, and the collect quest completes.
        talkTo(3, new short[][] { { 16, 2, 1 }, { -1 } });
        notices(new String[] { "完成采矿任务" });
        Jobs.check(!GameEngine.questTable[0].completed && !GameEngine.questTable[2].completed, "kill and errand quests stay open");
        GameEngine.advanceTaskProgress(0);
        notices(new String[] { "完成除妖任务" });
    }

    /** A new game after a companion joined starts with hero 0 alone. */
    public static void c93NewGameParty() {
        Jobs.newGameOnMap();
        talkTo(4, null);
        Jobs.check(GameEngine.party.size() == 2, "the companion joins");
        // A second new game must drop the companion who joined in the first.
        Jobs.newGameOnMap();
        Jobs.check(GameEngine.party.size() == 1 && Actor.team[1] == null, "the new party is hero 0 alone");
    }

    /** Op 12 without snapping settles on an actor to the right of the camera too. */
    public static void c94CameraFocus() {
        Jobs.newGameOnMap();
        // The job passes only if the script ends: waitFlag fails after 200 frames if op 12 never
        // settles on the elder, who is right of the camera.
        talkTo(3, new short[][] { { 12, 1, 1 }, { 12, 2, 0 }, { -1 } });
        waitFlag("scriptRunning", false);
    }
}
