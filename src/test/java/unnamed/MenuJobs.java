/*
 * Drives the in-game menu screens of the running game with key presses and checks the results by
 * reading GameEngine's static fields, using reflection to reach its private methods. Every job
 * begins with freshGame, which resets the heroes, party, pieces, gold and points and starts a new
 * game on map 0. Most jobs then open one menu entry with openMenu, wait for each screen's state
 * number, and return to the map at the end; systemMenu instead ends on the title. equipRules edits
 * the shared table entry itemDefs[0] in place and restores it in a finally block, because later
 * jobs read the same entry.
 */
package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game menu jobs run by GameTest inside the MIDlet's class loader against the
 * running game, with the keys and waits of Jobs.
 */
public final class MenuJobs {

    /**
     * These are copies of the Jobs key codes, so the jobs here can use bare names. They are the
     * negative codes passed to the canvas's keyPressed.
     */
    static final int UP = Jobs.UP, DOWN = Jobs.DOWN, LEFT = Jobs.LEFT, RIGHT = Jobs.RIGHT,
            FIRE = Jobs.FIRE, LSK = Jobs.LSK, RSK = Jobs.RSK;

    /** A fresh new game; with join, hero 1 joins at the companion (op 27). */
    static void freshGame(boolean join) {
        Jobs.freshGame();
        if (join) {
            // Moves the leader left while the key is held for 25 frames, which is 1.25 s, because
            // frames are 50 ms sleeps and not counted game frames. FIRE then talks to the
            // companion, and since the join can land later, party size is polled for up to 100
            // frames.
            Jobs.hold(LEFT, 25);
            Jobs.key(FIRE);
            for (int i = 0; i < 100 && GameEngine.party.size() < 2; i++) {
                Jobs.frames(1);
            }
            Jobs.check(GameEngine.party.size() == 2, "hero 1 joins at the companion");
        }
    }

    /** From the map: the menu, then entry n. */
    static void openMenu(int n) {
        // LSK opens the menu bar, which is state 15. RIGHT is then pressed until menuIndex reaches
        // n, at most six times, so n = 0 presses no RIGHT. The screen FIRE opens is not waited for
        // here; each caller waits for that screen's state.
        Jobs.key(LSK);
        Jobs.waitState(15);
        for (int i = 0; i < 6 && GameEngine.menuIndex < n; i++) {
            Jobs.key(RIGHT);
        }
        Jobs.key(FIRE);
    }

    /** Back to the map from a menu screen. */
    static void toMap() {
        // Up to five RSK presses back out of nested screens, and the loop stops as soon as the
        // state is 10. The final wait also covers a transition still running after the last press.
        for (int i = 0; i < 5 && GameEngine.currentState != 10; i++) {
            Jobs.key(RSK);
        }
        Jobs.waitState(10);
    }

    /** The text of the open message box or of the first queued notice. */
    static String message() {
        // An open notice wins over the queue. The method returns null when there is neither, so a
        // check comparing a literal to message() fails cleanly instead of throwing.
        if (GameEngine.noticeOpen) {
            return GameEngine.noticeText;
        }
        return GameEngine.messageQueue.isEmpty() ? null
                : ((Hotspot) GameEngine.messageQueue.elementAt(0)).text;
    }

    /** Calls one of the game's own private static methods (the ones the scripts call). */
    static void call(String name, Class[] types, Object[] args) {
        try {
            // getDeclaredMethod finds only methods declared in GameEngine itself, and types must
            // match the parameter list exactly, for example int.class and not Integer.class. Any
            // failure, including an exception thrown inside the called method, becomes an
            // AssertionError wrapping it.
            Method m = GameEngine.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** As op 17: an owned piece of equipment. */
    static void givePiece(int def) {
        call("addOwnedEquipment", new Class[] { int.class, boolean.class },
                new Object[] { new Integer(def), Boolean.FALSE });
    }

    /** As op 16: n units of goods id in the bag. */
    static void giveGoods(int id, int n) {
        // addById creates the bag entry, and then the entry that findById returns gets n added to
        // its stackCount. So giveGoods(3, 0) adds an entry without raising its count.
        GameEngine.bag.addById(id);
        GameEngine.bag.findById(id).stackCount += n;
    }

    /**
     * Returns -1 when the bag has no entry for id, which tells an absent item apart from one used
     * up to 0.
     */
    static int stack(int id) {
        Item it = GameEngine.bag.findById(id);
        return it == null ? -1 : it.stackCount;
    }

    /**
     * Several owned pieces can share one definition index, as the two swords given in equip do, so
     * this counts matches rather than testing for one.
     */
    static int owned(int def) {
        int n = 0;
        for (int i = 0; i < GameEngine.itemList.size(); i++) {
            if (((EquipData) GameEngine.itemList.elementAt(i)).defIndex == def) {
                n++;
            }
        }
        return n;
    }

    /**
     * The six stat numbers the status card draws for c (left column, then right), read back
     * from a digit strip whose glyph n is the colour n + 1.
     */
    static int[] cardNumbers(Combatant c) {
        // The strip is 72 by 9 pixels, twelve columns 6 pixels wide, all opaque. Pixel x in a row
        // gets colour x / 6 + 1; for example, x = 20 gives colour 4, which is read back as glyph
        // 3.
        int[] strip = new int[72 * 9];
        for (int i = 0; i < strip.length; i++) {
            strip[i] = 0xff000000 | ((i % 72) / 6 + 1);
        }
        // The real digit image in slot 72 is kept and restored in finally, so the game draws its
        // real digits again even when drawing the card fails.
        Object digits = GameEngine.imageCache[72];
        Image card = Image.createImage(240, 320);
        try {
            GameEngine.imageCache[72] = Image.createRGBImage(strip, 72, 9, false);
            Method m = GameEngine.class.getDeclaredMethod("drawUnitCard",
                    new Class[] { Graphics.class, int.class, int.class, Combatant.class });
            m.setAccessible(true);
            // drawUnitCard is an instance method, hence the game as receiver. It draws into an
            // offscreen image, so the sampled pixels below come only from this card.
            m.invoke(Jobs.game(), new Object[] { card.getGraphics(), new Integer(176), new Integer(208), c });
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            GameEngine.imageCache[72] = digits;
        }
        int[] numbers = new int[6];
        int[] pixel = new int[1];
        for (int n = 0; n < 6; n++) {
            // panel (32, 39); numbers at x + 49 / + 129, y + 114 + 20 per row, 7 px a digit
            int x = 32 + (n < 3 ? 49 : 129), y = 39 + 114 + 20 * (n % 3) + 4;
            // Reads digits 7 pixels apart, sampling 3 pixels into each glyph, and builds the
            // number left to right until a pixel is not a strip colour. Glyphs 1, 2 and 5, for
            // example, give 125.
            for (int d = 0;; d++) {
                card.getRGB(pixel, 0, 1, x + 7 * d + 3, y, 1, 1);
                // Strip colours 1 to 10 map to glyphs 0 to 9. Any other colour ends the number, so
                // a position with no digit drawn reads 0.
                int glyph = (pixel[0] & 0xffffff) - 1;
                if (glyph < 0 || glyph > 9) {
                    break;
                }
                numbers[n] = numbers[n] * 10 + glyph;
            }
        }
        return numbers;
    }

    // LSK opens the menu over the map; LEFT/RIGHT over six entries, no wrap; OK opens the
    // entry; RSK goes back to the same map without a reload.
    public static void menu() {
        freshGame(false);
        // The Actor object itself is kept so the final identity check can tell a plain return from
        // a reload that builds a new leader.
        Actor leader = Actor.team[0];
        Jobs.key(LSK);
        Jobs.waitState(15);
        Jobs.check(GameEngine.menuIndex == 0, "the menu opens on entry 0");
        Jobs.key(LEFT);
        Jobs.check(GameEngine.menuIndex == 0, "left stops at the first entry");
        // Six RIGHT presses from entry 0 are one more than entry 5 needs, which tests that the
        // cursor stops there.
        for (int i = 0; i < 6; i++) {
            Jobs.key(RIGHT);
        }
        Jobs.check(GameEngine.menuIndex == 5, "right stops at the sixth entry");
        // Entry 5 opens state 25, the same screen systemMenu reaches with openMenu(5). The two RSK
        // presses then step back to the bar (15) and then to the map (10).
        Jobs.key(FIRE);
        Jobs.waitState(25);
        Jobs.key(RSK);
        Jobs.waitState(15);
        Jobs.key(RSK);
        Jobs.waitState(10);
        Jobs.check(Actor.team[0] == leader && GameEngine.currentMapId == 0, "the same map, not reloaded");
    }

    // The status card hero by hero, then that screen's skill list.
    public static void statusAndSkills() {
        // With two heroes in the party, next and previous have something to wrap between.
        freshGame(true);
        openMenu(0);
        Jobs.waitState(16);
        Jobs.check(Jobs.game().statusMemberIndex == 0, "the card shows the first hero");
        Combatant h = GameEngine.heroes[0];
        int[] shown = cardNumbers(h);
        Jobs.check(shown[0] == h.strength && shown[1] == h.intellect && shown[2] == h.vitality
                && shown[3] == h.agility && shown[4] == h.luck && shown[5] == h.willpower,
                "the card shows the hero's six stats");
        Jobs.key(RIGHT);
        Jobs.check(Jobs.game().statusMemberIndex == 1, "next shows hero 1");
        Jobs.key(RIGHT);
        Jobs.check(Jobs.game().statusMemberIndex == 0, "and wraps");
        Jobs.key(LEFT);
        Jobs.check(Jobs.game().statusMemberIndex == 1, "previous wraps to the last");
        // The skill list, state 21, opens on hero 0 even though the card showed hero 1 just
        // before.
        Jobs.key(FIRE);
        Jobs.waitState(21);
        Jobs.check(Jobs.game().skillMemberIndex == 0 && !GameEngine.heroes[0].skills.isEmpty(), "hero 0's skills");
        Jobs.key(RIGHT);
        Jobs.check(Jobs.game().skillMemberIndex == 1, "right shows hero 1's skills");
        Jobs.key(RSK);
        Jobs.waitState(16);
        toMap();
    }

    // The weapon slot lists the pieces that fit; OK equips, hero by hero.
    public static void equip() {
        freshGame(true);
        // Gives two pieces of the same definition, so each hero can wear one and hero 1's list can
        // leave out the one hero 0 wears.
        givePiece(0);
        givePiece(0);
        openMenu(1);
        Jobs.waitState(18);
        // Moves the slot cursor to row 1 with at most five presses. FIRE there gives a message
        // instead of a list, since no owned piece fits that slot.
        for (int i = 0; i < 5 && GameEngine.equipSlotRow != 1; i++) {
            Jobs.key(DOWN);
        }
        Jobs.key(FIRE);
        Jobs.check("无该类型装备.".equals(message()), "nothing for the armour slot");
        Jobs.closeMessages();
        Jobs.key(UP);
        Jobs.key(FIRE);
        Jobs.waitState(20);
        Jobs.check(GameEngine.heroes[0].equipment.size() == 2, "both swords listed for hero 0");
        Jobs.key(FIRE);
        Jobs.waitState(18);
        Jobs.check("装备成功.".equals(message()), "equipped");
        Jobs.check(GameEngine.heroes[0].equipped[0] != null && GameEngine.heroes[0].equipped[0].equipped,
                "hero 0 wears a sword");
        Jobs.closeMessages();
        // RIGHT changes to hero 1 while the slot cursor stays on row 0.
        Jobs.key(RIGHT);
        Jobs.key(FIRE);
        Jobs.waitState(20);
        Jobs.check(GameEngine.heroes[1].equipment.size() == 1, "only the unworn sword for hero 1");
        Jobs.key(FIRE);
        Jobs.waitState(18);
        Jobs.closeMessages();
        Jobs.check(GameEngine.heroes[1].equipped[0] != null
                && GameEngine.heroes[1].equipped[0] != GameEngine.heroes[0].equipped[0],
                "hero 1 wears the other sword");
        toMap();
    }

    // Rules: who may use it, the level, worn already; a change of piece moves the bonuses.
    public static void equipRules() {
        freshGame(false);
        givePiece(0);
        givePiece(0);
        // The original values are saved before any change and restored in finally, so later jobs
        // see the shipped entry even when a check here fails. Setting baseAttack to 7 makes the
        // bonus a known number.
        EquipData def = GameEngine.itemDefs[0];
        byte[] heroIds = def.heroIds;
        byte level = def.level;
        short attack = def.baseAttack;
        try {
            def.baseAttack = 7;
            openMenu(1);
            Jobs.waitState(18);
            for (int i = 0; i < 5 && GameEngine.equipSlotRow != 0; i++) {
                Jobs.key(UP);
            }
            Jobs.key(FIRE);
            Jobs.waitState(20);
            // first is the top candidate; its equipped flag is set by hand further down to make
            // the list refuse it as already worn.
            EquipData first = (EquipData) GameEngine.heroes[0].equipment.elementAt(0);
            // Each refusal comes from changing one rule at a time and restoring it before the
            // next: level 99, then a hero list holding only id 1, then the worn flag.
            def.level = 99;
            Jobs.key(FIRE);
            Jobs.check("无法装备,等级不够.".equals(message()), "level too low");
            Jobs.closeMessages();
            def.level = level;
            def.heroIds = new byte[] { 1 };
            Jobs.key(FIRE);
            Jobs.check("该人物无法使用.".equals(message()), "not for this hero");
            Jobs.closeMessages();
            def.heroIds = heroIds;
            first.equipped = true;
            Jobs.key(FIRE);
            Jobs.check("已被装备.".equals(message()), "worn already");
            Jobs.closeMessages();
            first.equipped = false;
            Jobs.check(GameEngine.currentState == 20, "a refusal stays on the list");
            // base is read after the refusals and before anything is worn, so + 7 isolates the
            // weapon's bonus. After the swap, attack must still be base + 7, and it would be base
            // + 14 if the old bonus stayed.
            int base = GameEngine.heroes[0].attack;
            Jobs.key(FIRE);
            Jobs.waitState(18);
            Jobs.closeMessages();
            Jobs.check(GameEngine.heroes[0].attack == base + 7, "the weapon's bonus applies");
            Jobs.key(FIRE);
            Jobs.waitState(20);
            Jobs.key(FIRE);
            Jobs.waitState(18);
            Jobs.closeMessages();
            EquipData worn = GameEngine.heroes[0].equipped[0];
            Jobs.check(worn != first && worn.equipped && !first.equipped, "the other sword replaces it");
            Jobs.check(GameEngine.heroes[0].attack == base + 7, "the old bonus goes, the new one comes");
        } finally {
            def.heroIds = heroIds;
            def.level = level;
            def.baseAttack = attack;
        }
        toMap();
    }

    // A healing item restores HP on the chosen hero and one unit is used.
    public static void items() {
        freshGame(false);
        giveGoods(0, 2);
        Combatant hero = GameEngine.heroes[0];
        // Lowering HP by 150 leaves room for the 100 restored, and hp is read back instead of
        // computed, so the check compares the exact before and after values.
        hero.changeHp(-150);
        int hp = hero.hp;
        openMenu(2);
        Jobs.waitState(17);
        // The FIRE presses rely on this: the first opens target choice (state 19), and the second
        // uses the item on the hero under the cursor, hero 0, the only one in the party.
        Jobs.check(Jobs.game().tabIndex == 0 && GameEngine.cursorPanel.current().itemId == 0, "tab 0, 回春丹");
        Jobs.key(FIRE);
        Jobs.waitState(19);
        Jobs.key(FIRE);
        Jobs.waitState(17);
        Jobs.check(hero.hp == hp + 100, "100 HP restored");
        Jobs.check(stack(0) == 1, "one unit used");
        toMap();
    }

    // Rules: HP full, MP full and a revive item on a living hero are refused, nothing used.
    public static void itemRules() {
        freshGame(false);
        giveGoods(0, 1);
        giveGoods(1, 1);
        // Setting revive on the bag entry makes goods 0 a revive item for the first check;
        // clearing it afterwards lets the same item test the full-HP refusal.
        GameEngine.bag.findById(0).revive = 1;
        openMenu(2);
        Jobs.waitState(17);
        Jobs.key(FIRE);
        Jobs.waitState(19);
        Jobs.key(FIRE);
        Jobs.check("无法使用".equals(message()), "a revive item on a living hero");
        Jobs.closeMessages();
        GameEngine.bag.findById(0).revive = 0;
        Jobs.key(FIRE);
        // Waits three frames (150 ms) instead of waiting for a state, because a refusal keeps the
        // screen at 19.
        Jobs.frames(3);
        Jobs.check(message() != null && message().endsWith("的生命已满"), "HP full");
        Jobs.closeMessages();
        Jobs.check(stack(0) == 1 && GameEngine.currentState == 19, "nothing used");
        Jobs.key(RSK);
        Jobs.waitState(17);
        // DOWN selects goods 1, whose MP restore tables checks, on a hero whose MP the check
        // expects to be full.
        Jobs.key(DOWN);
        Jobs.key(FIRE);
        Jobs.waitState(19);
        Jobs.key(FIRE);
        Jobs.frames(3);
        Jobs.check(message() != null && message().endsWith("的法力已满"), "MP full");
        Jobs.closeMessages();
        Jobs.check(stack(1) == 1, "nothing used");
        toMap();
    }

    // The recipe of an owned base piece; OK crafts: materials and base used, result granted.
    public static void forge() {
        freshGame(false);
        givePiece(0);
        // One each of goods 2 and 3, the materials of forge row 0 as tables reads it: base 0,
        // result 3, first material 2, second material 3.
        giveGoods(2, 1);
        giveGoods(3, 1);
        openMenu(2);
        Jobs.waitState(17);
        // From tab 0, one LEFT lands on tab 2, the forge tab.
        Jobs.key(LEFT);
        Jobs.check(Jobs.game().tabIndex == 2 && GameEngine.recipes.size() == 1, "one recipe on the forge tab");
        // The second piece of definition 0 arrives after the recipe list is built; owned(0) is 2
        // before crafting and the check expects 0 after.
        givePiece(0);
        Jobs.key(FIRE);
        // State 32 asks for confirmation, and FIRE confirms and returns to the goods screen, state
        // 17.
        Jobs.waitState(32);
        Jobs.key(FIRE);
        Jobs.waitState(17);
        Jobs.check(owned(3) == 1 && owned(0) == 0, "精钢剑 for 铁剑; no 铁剑 beside the first is left");
        Jobs.check(stack(2) == 0 && stack(3) == 0, "the materials are used");
        Jobs.check(GameEngine.recipes.isEmpty(), "the recipe is gone");
        toMap();
    }

    // Rule: "材料不足." when a material is missing or short; nothing is used.
    public static void forgeShortage() {
        freshGame(false);
        givePiece(0);
        giveGoods(2, 1);
        openMenu(2);
        Jobs.waitState(17);
        Jobs.key(LEFT);
        Jobs.key(FIRE);
        Jobs.waitState(32);
        Jobs.key(FIRE);
        Jobs.check("材料不足.".equals(message()), "a material is missing");
        Jobs.closeMessages();
        // The second case: material 3 now has a bag entry but no units added.
        giveGoods(3, 0);
        Jobs.key(FIRE);
        Jobs.check("材料不足.".equals(message()), "a material is short");
        Jobs.closeMessages();
        // crafting being false shows the refusal ended the craft instead of leaving it pending.
        Jobs.check(stack(2) == 1 && owned(0) == 1 && !Jobs.game().crafting, "nothing used");
        toMap();
    }

    // Cost 100 + 300 x rank; confirm; the rank rises, the bonus applies, a skill is learned.
    public static void cultivation() {
        freshGame(false);
        // Each first rank costs 100 + 300 x 0 = 100, so the three ranks bought here leave 1000 -
        // 300 = 700 points.
        GameEngine.cultivationPoints = 1000;
        Combatant hero = GameEngine.heroes[0];
        int strength = hero.strength;
        openMenu(4);
        Jobs.waitState(24);
        Jobs.key(FIRE);
        // The first FIRE only asks for confirmation; the second pays and raises the rank.
        Jobs.check(Jobs.game().confirmUpgrade, "是否提升此星宿到1段？");
        Jobs.key(FIRE);
        Jobs.check(hero.ranks[0] == 1 && GameEngine.cultivationPoints == 900, "rank 1 for 100 points");
        Jobs.check(hero.strength == strength + 16, "star 0 gives hero 0 strength 16");
        boolean learned = false;
        for (int i = 0; i < hero.skills.size(); i++) {
            learned |= ((Skill) hero.skills.elementAt(i)).id == 2;
        }
        Jobs.check(learned, "skill 2 is learned at star rank 1");
        Jobs.closeMessages();
        int luck = hero.luck, willpower = hero.willpower;
        // Five DOWN presses move from star 0 to star 5, and FIRE twice buys its first rank.
        for (int i = 0; i < 5; i++) {
            Jobs.key(DOWN);
        }
        Jobs.key(FIRE);
        Jobs.key(FIRE);
        Jobs.closeMessages();
        Jobs.check(hero.luck == luck + 8 && hero.willpower == willpower, "star 5 (精神) gives luck 8");
        Jobs.key(DOWN);
        Jobs.key(FIRE);
        Jobs.key(FIRE);
        Jobs.closeMessages();
        Jobs.check(hero.willpower == willpower + 16 && hero.luck == luck + 8, "star 6 (运气) gives willpower 16");
        toMap();
    }

    // Rules: one point short is refused, the exact cost is taken, RSK cancels, the top rank
    // stops.
    public static void cultivationCost() {
        freshGame(false);
        Combatant hero = GameEngine.heroes[0];
        // Star 1 at rank 1 makes its next rank cost 100 + 300 x 1 = 400, so 399 is one point
        // short.
        hero.ranks[1] = 1;
        GameEngine.cultivationPoints = 399;
        openMenu(4);
        Jobs.waitState(24);
        Jobs.key(DOWN);
        Jobs.key(FIRE);
        Jobs.check("修为点数不够.".equals(message()) && !Jobs.game().confirmUpgrade, "399 < 100 + 300");
        Jobs.closeMessages();
        GameEngine.cultivationPoints = 400;
        Jobs.key(FIRE);
        // FIRE opens the confirmation and RSK declines it, so the points must stay at 400.
        Jobs.key(RSK);
        Jobs.check(!Jobs.game().confirmUpgrade && GameEngine.cultivationPoints == 400, "RSK cancels");
        Jobs.key(FIRE);
        Jobs.key(FIRE);
        Jobs.check(hero.ranks[1] == 2 && GameEngine.cultivationPoints == 0, "400 taken for rank 2");
        Jobs.closeMessages();
        // maxRank of role 0 is 3 as tables reads it, and 99999 points rule out a shortage, so only
        // the rank cap can refuse.
        hero.ranks[1] = GameEngine.roleDefs[0].maxRank;
        GameEngine.cultivationPoints = 99999;
        Jobs.key(FIRE);
        Jobs.check("此宿已到达最大段位..".equals(message()), "the top rank");
        Jobs.closeMessages();
        toMap();
    }

    // Settings and help come back to it; UP wraps; 回主菜单 clears the party for the title.
    public static void systemMenu() {
        freshGame(false);
        openMenu(5);
        Jobs.waitState(25);
        // The menu has rows 0 to 3. UP from 0 wraps to 3, and two DOWN presses wrap through 0 to
        // 1, which opens state 7. The next row opens state 6, and the last row goes to the title,
        // state 4.
        Jobs.check(GameEngine.systemMenuIndex == 0, "row 0");
        Jobs.key(UP);
        Jobs.check(GameEngine.systemMenuIndex == 3, "up wraps to the last row");
        Jobs.key(DOWN);
        Jobs.key(DOWN);
        Jobs.key(FIRE);
        Jobs.waitState(7);
        Jobs.key(RSK);
        Jobs.waitState(25);
        Jobs.key(DOWN);
        Jobs.key(FIRE);
        Jobs.waitState(6);
        Jobs.key(RSK);
        Jobs.waitState(25);
        Jobs.key(DOWN);
        Jobs.key(FIRE);
        Jobs.waitState(4);
        // heroes[0] is checked as well as the party, because on this route both are emptied.
        Jobs.check(GameEngine.party.isEmpty() && GameEngine.heroes[0] == null, "the party is cleared");
    }
}
