/*
 * Drives the running game through its keys to exercise saving, continuing, the purchase flags
 * store, the item and equipment shops and the paid offers, checking game state after each step
 * with Jobs.check. The helpers place the leader under a scene actor and press select so that
 * actor's script starts. They read and delete record stores directly through the MIDP RecordStore
 * API, and they answer the billing screen by calling Canvas.keyPressed on it by reflection. Each
 * public job starts from Jobs.freshGame, and the jobs that set GameEngine.flags or
 * Dialog.testResult put them back in finally blocks.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import game.Main;

/**
 * The save point, loading, the purchase flags record, the item and equipment shops, the
 * SMS shop, the story-unlock dialog and the low-money offer, against the running game.
 */
public final class SaveShopJobs {

    /**
     * Key code of the '5' key (Canvas.KEY_NUM5); it goes both to the game canvas and to the
     * billing screen.
     */
    static final int FIVE = 53;

    /** On map 0, puts the leader just below scene actor i (1 shopkeeper, 3 save point) and talks. */
    static void talkTo(int i) {
        // Both y and baseY move so the leader stands at the new row, and three frames pass before
        // select so the game sees the new position before the key.
        Actor a = GameEngine.allyList[i];
        Actor.team[0].x = a.x;
        Actor.team[0].y = Actor.team[0].baseY = a.y + 3;
        Jobs.frames(3);
        Jobs.key(Jobs.FIRE);
    }

    /** Talks to the shopkeeper and pages through his line; op 18 then opens the item shop. */
    static void openShop() {
        talkTo(1);
        // Up to five extra selects page through the shopkeeper's lines and stop as soon as state
        // 27 is reached, so a shorter speech does not send selects into the shop itself.
        for (int i = 0; i < 5 && GameEngine.currentState != 27; i++) {
            Jobs.key(Jobs.FIRE);
        }
        Jobs.waitState(27);
    }

    /** A key on the billing stand-in's own screen; then RSK ends the game's pause. */
    static void answerBilling() throws Exception {
        // The billing screen replaces the game canvas on the Display, so anything current other
        // than the game canvas counts as the billing screen.
        Object billing = Display.getDisplay(Main.instance).getCurrent();
        Jobs.check(billing != Jobs.game(), "the billing screen is up");
        // keyPressed is protected on Canvas, so it is reached by reflection and invoked with the
        // '5' key code.
        Method press = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { Integer.TYPE });
        press.setAccessible(true);
        press.invoke(billing, new Object[] { new Integer(FIVE) });
        Jobs.frames(3);
        // The canvas was hidden while billing was up, so it returns paused and RSK is needed to
        // resume it.
        Jobs.check(Display.getDisplay(Main.instance).getCurrent() == Jobs.game() && Jobs.game().paused, "back to the paused game");
        Jobs.key(Jobs.RSK);
    }

    /** Records in the store, or -1 when there is no store. */
    static int records(String name) {
        // Opening without creating throws when the store does not exist, which maps to -1, while
        // an existing empty store gives 0; callers use this to tell 'never written' apart from
        // 'emptied'.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (Exception e) {
            return -1;
        }
    }

    static void dropStore(String name) {
        try {
            // Opening first makes a missing store throw and be ignored, and the store is closed
            // before deleteRecordStore because RMS refuses to delete an open store.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // no store
        }
    }

    /** The save record, as saveGame wrote it. */
    static byte[] saveRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("DSFXL", false);
        // Record IDs are handed out in rising order, so getNextRecordID() - 1 is the ID most
        // recently added, which is the save written last.
        byte[] b = rs.getRecord(rs.getNextRecordID() - 1);
        rs.closeRecordStore();
        return b;
    }

    /**
     * Builds an equipment piece from its definition index, worn state and serial; the index is
     * narrowed to the short field.
     */
    static EquipData piece(int def, boolean worn, int uid) {
        EquipData e = new EquipData();
        e.defIndex = (short) def;
        e.equipped = worn;
        e.serial = uid;
        return e;
    }

    /** The save point's prompt; RSK cancels, select saves one record; the script then ends. */
    public static void save() {
        Jobs.freshGame();
        // Deleting DSFXL first lets the -1 and 1 counts below come from this job alone, not from
        // records left by earlier jobs.
        dropStore("DSFXL");
        talkTo(3);
        Jobs.check(GameEngine.choiceVisible && GameEngine.scriptRunning, "op 29 shows the prompt and waits");
        Jobs.key(Jobs.RSK);
        // A count of -1 shows that cancelling did not even create the store.
        Jobs.check(!GameEngine.choiceVisible && records("DSFXL") == -1, "RSK cancels; nothing saved");
        talkTo(3);
        // The second talk reaches the same prompt, and select this time chooses to save.
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.noticeOpen && "保存成功".equals(GameEngine.noticeText), "保存成功");
        Jobs.check(records("DSFXL") == 1, "one record in DSFXL");
        // Closing the notice releases the script, which then runs to its end.
        Jobs.key(Jobs.FIRE);
        Jobs.check(!GameEngine.noticeOpen && !GameEngine.scriptRunning, "the script goes on to its end");
    }

    /** Continue brings back every saved value: a save after the load writes the same bytes. */
    public static void load() throws Exception {
        Jobs.freshGame();
        // Sets a spread of values the save must carry: gold, points, two bag stacks, hero stats
        // and ranks, both equipment lists, a second hero kept outside the party, quest entries,
        // animTable variables including a negative one, and both flag tables.
        GameEngine.gold = 1234;
        GameEngine.cultivationPoints = 56;
        GameEngine.bag.addById(0);
        GameEngine.bag.findById(0).stackCount = 3;
        GameEngine.bag.addById(2);
        GameEngine.bag.findById(2).stackCount = 1;
        Combatant h = GameEngine.heroes[0];
        h.level = 5;
        h.exp = 42;
        h.hp = 77;
        h.strength = 31;
        h.ranks[2] = 3;
        GameEngine.itemList.addElement(piece(0, false, 0));
        GameEngine.itemList.addElement(piece(1, true, 1));
        h.equipment.addElement(piece(1, true, 1));
        h.equipped[1] = piece(1, true, 1);
        GameEngine.heroes[2] = new Combatant();
        GameEngine.heroes[2].id = 2;
        GameEngine.heroes[2].level = 4;
        GameEngine.questTable[0].accepted = true;
        GameEngine.questTable[0].questType = 1;
        GameEngine.questTable[0].targetId = 5;
        GameEngine.questTable[1].completed = true;
        GameEngine.questTable[1].questType = 2;
        GameEngine.questTable[1].progress = 1;
        GameEngine.activeQuestIndex = 2;
        GameEngine.questActive = true;
        GameEngine.animTable[7] = -3;
        GameEngine.animTable[110] = 1;
        GameEngine.unlockedFlags[0][3] = true;
        GameEngine.seenFlags[1][2] = true;
        talkTo(3);
        // The first select saves and the second closes the notice.
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        // These bytes are the reference; the values below are then changed so that a value seen
        // after loading cannot simply be the one left in memory.
        byte[] saved = saveRecord();
        GameEngine.gold = 1;
        GameEngine.cultivationPoints = 0;
        GameEngine.animTable[7] = 0;
        GameEngine.unlockedFlags[0][3] = false;
        GameEngine.seenFlags[1][2] = false;
        Actor.team[0].x = 30;
        Jobs.title();
        // Title row 1 is continue, and state 10 is the map.
        Jobs.pickTitleRow(1);
        Jobs.waitState(10);
        // x 120 and baseY 67 are where talkTo(3) put the leader before saving: the save point at
        // (120,64) plus 3.
        Jobs.check(GameEngine.gold == 1234 && Actor.team[0].x == 120 && Actor.team[0].baseY == 67, "gold and place restored");
        Jobs.check(GameEngine.heroes[2] != null && !GameEngine.party.contains(GameEngine.heroes[2]), "hero 2 kept out of the party");
        talkTo(3);
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        // Byte equality of a second save covers every saved field at once, including those not
        // checked by name above.
        Jobs.check(Arrays.equals(saved, saveRecord()), "saving again after the load writes the same record");
        // Resets the game so the loaded values do not carry into the next job.
        Jobs.freshGame();
    }

    /** Error paths: an empty store (after the overwrite on new game) and no store count as no save. */
    public static void noSave() {
        Jobs.freshGame();
        talkTo(3);
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        Jobs.title();
        // Choosing new game while a save exists raises the overwrite confirmation instead of
        // starting a game.
        Jobs.pickTitleRow(0);
        Jobs.check(Jobs.game().confirmOverwrite, "旧存档将会被覆盖!");
        Jobs.key(Jobs.RSK);
        // State 4 is the title menu, and the single record is still there.
        Jobs.check(GameEngine.currentState == 4 && records("DSFXL") == 1, "RSK keeps the save");
        Jobs.pickTitleRow(0);
        // LSK accepts the overwrite and starts the new game.
        Jobs.key(Jobs.LSK);
        Jobs.waitState(10);
        // The count is 0, not -1: the store still exists but has no records, which is the first of
        // the two no-save cases.
        Jobs.check(records("DSFXL") == 0, "LSK empties the store");
        // Pass 0 continues with the empty store and dropStore then deletes it, so pass 1 continues
        // with no store at all; both must land at the new-game start (120,240), not at the x of 30
        // set here.
        for (int pass = 0; pass < 2; pass++) {
            Actor.team[0].x = 30;
            Jobs.title();
            Jobs.pickTitleRow(1);
            Jobs.waitState(10);
            Jobs.check(Actor.team[0].x == 120 && Actor.team[0].baseY == 240, "continue starts a new game, pass " + pass);
            dropStore("DSFXL");
        }
    }

    /** A granted purchase writes DSFXL_SMS (7 flags), and a new game reads it back. */
    public static void purchaseFlags() throws Exception {
        Jobs.freshGame();
        try {
            // With flags[5] set, RSK on the map opens the offer list in state 33 instead of the
            // trial notice that smsShop checks.
            GameEngine.flags[5] = 1;
            Jobs.key(Jobs.RSK);
            Jobs.waitState(33);
            // Two DOWNs move the cursor to the third offer.
            Jobs.key(Jobs.DOWN);
            Jobs.key(Jobs.DOWN);
            // testResult decides what the billing path reports; 3 leads to the grant checked
            // below, and the finally block puts it back to 4.
            Dialog.testResult = 3;
            Jobs.key(Jobs.FIRE);
            answerBilling();
            // 10500 is the new game's 500 gold plus the 10000 granted.
            Jobs.check(GameEngine.gold == 10500 && GameEngine.flags[2] == 1, "id 3 grants 10000 gold and flags[2]");
            Jobs.check(records("DSFXL_SMS") == 1, "the flags are written");
            // flags[2] is cleared in memory so that only a read of DSFXL_SMS during newGameOnMap
            // can set it again.
            GameEngine.flags[2] = 0;
            Jobs.newGameOnMap();
            Jobs.check(GameEngine.flags[2] == 1 && GameEngine.flags[5] == 1, "a new game reads the flags back");
        } finally {
            // Runs even when a check fails, so later jobs still start as the trial with no
            // purchase store and every flag at 0.
            Dialog.testResult = 4;
            dropStore("DSFXL_SMS");
            for (int i = 0; i < GameEngine.flags.length; i++) {
                GameEngine.flags[i] = 0;
            }
        }
    }

    /** Buy at the price, refused when short; sell one unit for a quarter. */
    public static void itemShop() {
        Jobs.freshGame();
        openShop();
        // With 23 gold, buying 回春丹 (10) and then 铁矿 (5) leaves 8.
        GameEngine.gold = 23;
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.DOWN);
        Jobs.key(Jobs.DOWN);
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.gold == 8 && GameEngine.bag.findById(0).stackCount == 1
                && GameEngine.bag.findById(2).stackCount == 1, "bought 回春丹 (10) and 铁矿 (5)");
        // A third select on 铁矿 buys a second unit, 8 - 5 = 3, so two are in the bag and the next
        // 回春丹 at 10 is refused.
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.UP);
        Jobs.key(Jobs.UP);
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.confirmed && "金钱不足.5键继续".equals(GameEngine.confirmText) && GameEngine.gold == 3
                && GameEngine.bag.findById(0).stackCount == 1, "金钱不足 refuses and charges nothing");
        // '5' closes the refusal; with flags[5] clear no gold offer follows and the game canvas
        // stays current (compare lowMoney).
        Jobs.key(FIVE);
        Jobs.check(!GameEngine.confirmed && Display.getDisplay(Main.instance).getCurrent() == Jobs.game(), "no offer in the trial");
        // RIGHT moves to the selling side and DOWN reaches 铁矿.
        Jobs.key(Jobs.RIGHT);
        Jobs.key(Jobs.DOWN);
        Jobs.key(Jobs.FIRE);
        // Selling pays the price divided by 4 with integer division, 5 / 4 = 1, one unit per
        // select, so the stack goes from 2 to 1 and gold from 3 to 4.
        Jobs.check(GameEngine.gold == 4 && GameEngine.bag.findById(2).stackCount == 1, "铁矿 sold for 5/4 = 1");
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.gold == 5 && GameEngine.bag.findById(2) == null, "the last 铁矿 sold for 1, entry gone");
        // RSK leaves the item shop for the equipment shop in state 31, and RSK again returns to
        // the map.
        Jobs.key(Jobs.RSK);
        Jobs.waitState(31);
        Jobs.key(Jobs.RSK);
        Jobs.waitState(10);
    }

    /** Buy defined pieces at their price; sell unworn pieces for a quarter. */
    public static void equipShop() {
        Jobs.freshGame();
        // One worn piece of definition 1 is owned, and the sell list must leave it out.
        GameEngine.itemList.addElement(piece(1, true, 0));
        openShop();
        Jobs.key(Jobs.RSK);
        Jobs.waitState(31);
        // logEntries stays empty while the only owned piece is worn.
        Jobs.check(Jobs.game().availableList.size() == 3 && Jobs.game().logEntries.isEmpty(), "3 pieces on sale; the worn one not sellable");
        // 250 gold buys two 铁剑 at 100 each, leaving 50, so the third select is refused.
        GameEngine.gold = 250;
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.gold == 50 && GameEngine.itemList.size() == 3, "two 铁剑 for 100 each");
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.noticeOpen && "金钱不足".equals(GameEngine.noticeText) && GameEngine.gold == 50, "金钱不足");
        Jobs.key(Jobs.FIRE);
        // On the selling side, two unworn pieces go for 100 / 4 = 25 each, 50 + 25 + 25 = 100, and
        // only the worn piece remains.
        Jobs.key(Jobs.RIGHT);
        Jobs.key(Jobs.UP);
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.gold == 100 && GameEngine.itemList.size() == 1 && ((EquipData) GameEngine.itemList.elementAt(0)).equipped
                && Jobs.game().logEntries.isEmpty(), "both sold for 25 each, the worn piece kept");
        // Back on the buy side with 200 gold: two buys, one sale, then one buy with 100, leaving
        // three pieces, whose last two must have different serials.
        Jobs.key(Jobs.LEFT);
        GameEngine.gold = 200;
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.RIGHT);
        Jobs.key(Jobs.FIRE);
        Jobs.key(Jobs.LEFT);
        GameEngine.gold = 100;
        Jobs.key(Jobs.FIRE);
        Jobs.check(GameEngine.itemList.size() == 3 && ((EquipData) GameEngine.itemList.elementAt(1)).serial
                != ((EquipData) GameEngine.itemList.elementAt(2)).serial, "a piece bought after a sale gets its own id");
        Jobs.key(Jobs.RSK);
        Jobs.waitState(10);
    }

    /** The trial notice; with flags[5] the offers, and an unpaid answer grants nothing. */
    public static void smsShop() throws Exception {
        Jobs.freshGame();
        // Without flags[5], RSK on the map shows the not-yet-open notice, and select closes it.
        Jobs.key(Jobs.RSK);
        Jobs.check(GameEngine.confirmed && "此功能还未开启".equals(GameEngine.confirmText), "此功能还未开启");
        Jobs.key(Jobs.FIRE);
        try {
            GameEngine.flags[5] = 1;
            // With flags[5] set, RSK opens the offer list in state 33 and select takes the first
            // offer.
            Jobs.key(Jobs.RSK);
            Jobs.waitState(33);
            Jobs.key(Jobs.FIRE);
            answerBilling();
            // Unpaid means flags[0] stays 0, the purchase store is never created, and the list
            // remains in state 33.
            Jobs.check(GameEngine.flags[0] == 0 && records("DSFXL_SMS") == -1 && GameEngine.currentState == 33, "unpaid: nothing granted");
            Jobs.key(Jobs.RSK);
            Jobs.waitState(10);
        } finally {
            GameEngine.flags[5] = 0;
        }
    }

    /** The trial-end actor on map 1 opens the offer; option 1 returns, option 0 unpaid leaves var 110 at 0. */
    public static void storyUnlock() throws Exception {
        Jobs.freshGame();
        // Walking down leaves map 0 by the south exit; on map 1, slot 4 is the trial-end actor.
        WorldJobs.walk(Jobs.DOWN);
        WorldJobs.waitMap(1);
        talkTo(4);
        Jobs.waitState(26);
        Jobs.check("开启全部剧情".equals(Jobs.game().title), "the trial-end actor opens the offer");
        // DOWN then select picks option 1, which closes the offer and returns to the map.
        Jobs.key(Jobs.DOWN);
        Jobs.key(Jobs.FIRE);
        Jobs.waitState(10);
        // Var 110 is set to 5 so that the unpaid answer can be seen resetting it to 0.
        GameEngine.animTable[110] = 5;
        talkTo(4);
        Jobs.waitState(26);
        // Select on the first option is the story-unlock offer, selectedButton 1.
        Jobs.key(Jobs.FIRE);
        Jobs.check(Jobs.game().dialog.selectedButton == 1, "the story-unlock offer");
        answerBilling();
        Jobs.waitState(10);
        Jobs.check(GameEngine.animTable[110] == 0 && GameEngine.flags[5] == 0, "unpaid: var 110 = 0, still the trial");
    }

    /** With flags[5], closing 金钱不足 offers gold; unpaid grants nothing. */
    public static void lowMoney() throws Exception {
        Jobs.freshGame();
        openShop();
        try {
            GameEngine.flags[5] = 1;
            // With 0 gold, select on the first item is refused, and '5' closing 金钱不足 while
            // flags[5] is set raises the gold offer.
            GameEngine.gold = 0;
            Jobs.key(Jobs.FIRE);
            Jobs.key(FIVE);
            Jobs.check(Jobs.game().dialog.selectedButton == 3, "the 10000-gold offer");
            answerBilling();
            // Gold stays 0 and the item shop state 27 is kept.
            Jobs.check(GameEngine.gold == 0 && GameEngine.currentState == 27, "unpaid: no gold, still in the shop");
        } finally {
            GameEngine.flags[5] = 0;
        }
        Jobs.key(Jobs.RSK);
        Jobs.waitState(31);
        Jobs.key(Jobs.RSK);
        Jobs.waitState(10);
    }
}
