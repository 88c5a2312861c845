/*
 * Plays battle scenarios through the running game and checks the results. Each public job begins
 * with Jobs.newGameOnMap, then either runs the elder's script 2 through talk into state 28 or, in
 * gameOver, enters state 13 directly. It then presses keys, advances frames with the Jobs helpers,
 * and asserts on BattleScene and GameEngine fields with Jobs.check. Replacing GameEngine.random
 * with Dice fixes the rolls, so damage, criticals, misses and gold come out exact. All of this
 * state is static, so a job that edits shared data such as a Skill sets it back in a finally
 * block.
 */
package unnamed;

import java.util.Random;

/**
 * The battle jobs, run by GameTest inside the MIDlet's class loader. A battle is the
 * elder's fight on map 0 (script 2, op 23: one enemy of type 0 at level 1), started the way the
 * player starts it.
 */
public final class BattleJobs {

    static final int FIRE = Jobs.FIRE, LSK = Jobs.LSK, RSK = Jobs.RSK;
    static final int UP = Jobs.UP, LEFT = Jobs.LEFT, RIGHT = Jobs.RIGHT;

    /** Gives these rolls in turn, then 50 in battle (no miss, no critical, no dodge). */
    static final class Dice extends Random {
        /**
         * Consumed from the front; next counts how many are used.
         */
        private final int[] rolls;
        private int next;

        Dice(int[] rolls) {
            this.rolls = rolls;
        }

        /**
         * Values come back doubled, on the same scale as the 100 that the doc comment calls 50.
         * Once the rolls run out, battle keeps returning that fixed value and other states fall
         * back to Random.
         */
        public int nextInt() {
            if (next < rolls.length) {
                return 2 * rolls[next++];
            }
            return GameEngine.currentState == 28 ? 100 : super.nextInt();
        }
    }

    /**
     * Installs a new Dice globally, dropping any rolls left over from an earlier call.
     */
    static void dice(int[] rolls) {
        GameEngine.random = new Dice(rolls);
    }

    /** A new game on map 0, then the elder's fight. */
    static BattleScene startBattle() {
        Jobs.newGameOnMap();
        return talk(2, 28);
    }

    /** Runs script k (the actor's talk), paging on with OK until the game is in state. */
    static BattleScene talk(int k, int state) {
        // Clears leftover rolls so the script and the fight run on the fixed in-battle value.
        dice(new int[0]);
        GameEngine.startScript(k);
        // At most 20 OK presses. The loop stops once the script ends or a transition starts, so no
        // press leaks into the next state.
        for (int i = 0; i < 20 && GameEngine.scriptRunning && !Jobs.game().inTransition; i++) {
            Jobs.key(FIRE);
        }
        Jobs.waitState(state);
        // Only a battle is handed back. For other target states the caller just needed the wait.
        if (state != 28) {
            return null;
        }
        // Every battle starts on the command menu, state 0.
        Jobs.check(GameEngine.battleScene.state == 0, "the command menu");
        return GameEngine.battleScene;
    }

    /** Waits up to 15 s until the round after this one has started, or the battle has ended. */
    static void waitRound(BattleScene b, int turn) {
        // Polls up to 300 frames. It ends on a new round back at the menu, on state 8 (the result
        // screens) or on 13 (the revive prompt). Two extra frames let that state settle.
        for (int i = 0; i < 300; i++) {
            if (b.state == 0 && b.turn != turn || b.state == 8 || b.state == 13) {
                Jobs.frames(2);
                return;
            }
            Jobs.frames(1);
        }
        throw new AssertionError("battle state " + b.state + ", round " + b.turn);
    }

    /** One command from the menu (keys first), then waits for the next round. */
    static void round(BattleScene b, int[] keys) {
        // The turn is read before the keys, so waitRound can tell when the round has moved on.
        int turn = b.turn;
        for (int i = 0; i < keys.length; i++) {
            Jobs.key(keys[i]);
        }
        waitRound(b, turn);
    }

    public static void battleStart() {
        BattleScene b = startBattle();
        Jobs.check(b.playerCount == 1 && b.enemyCount == 1, "hero 0 against one enemy");
        // Screen x 120 splits the sides: units[0] is the hero and units[1] the enemy.
        Jobs.check(b.units[0].x > 120 && b.units[1].x < 120, "heroes on the right, enemies on the left");
        Jobs.check(b.enemies[0].id == 0 && b.enemies[0].level == 1 && b.enemies[0].hp == 340,
            "enemy type 0 at level 1, 300 + 40 hp");
        Jobs.check(b.menuIndex == 3 && "攻击".equals(b.message), "the menu starts on 攻击");
    }

    // Attack, then the enemy's turn runs by itself
    public static void attack() {
        BattleScene b = startBattle();
        Combatant hero = b.players[0], enemy = b.enemies[0];
        int enemyHp = enemy.hp, heroHp = hero.hp;
        Jobs.key(FIRE);
        Jobs.check(b.state == 4, "attack asks for a target");
        round(b, new int[] {FIRE});
        // With the fixed roll there is no critical or miss, so this is plain attack minus defence.
        Jobs.check(enemy.hp == enemyHp - (hero.attack - enemy.defense), "hit for attack - defence");
        Jobs.check(hero.hp == heroHp - (enemy.attack - hero.defense), "the enemy struck back");
        Jobs.check(b.state == 0 && b.turn == 1, "the menu for round 1");
    }

    // Rules: critical, miss, defence
    public static void damageRules() {
        BattleScene b = startBattle();
        Combatant hero = b.players[0], enemy = b.enemies[0];
        int enemyHp = enemy.hp, heroHp = hero.hp;
        // Together these four rolls give the hero a critical and make the enemy miss, as the
        // checks below expect.
        dice(new int[] {50, 0, 50, 0});
        round(b, new int[] {FIRE, FIRE});
        Jobs.check(enemy.hp == enemyHp - 2 * (hero.attack - enemy.defense), "a critical hits twice as hard");
        Jobs.check(hero.hp == heroHp, "the enemy missed");
        Jobs.key(UP);
        Jobs.check(b.menuIndex == 1, "up to 防御");
        Jobs.key(FIRE);
        Jobs.check(b.state == 11 && "防御加成!!!".equals(b.message), "防御加成!!!");
        waitRound(b, 1);
        Jobs.check(hero.hp == heroHp - (enemy.attack - hero.defense) / 2, "defending halves the blow");
        // The bonus is set by hand. It should survive one round while statusTurns counts down from
        // 2, and be cleared in the next.
        b.attackBonus[0] = 7;
        b.units[0].statusTurns = 2;
        round(b, new int[] {FIRE});
        Jobs.check(b.attackBonus[0] == 7, "a buff lasts while its caster's timer runs");
        round(b, new int[] {FIRE});
        Jobs.check(b.attackBonus[0] == 0, "and ends when it runs out");
    }

    // Rules: spells
    public static void spellRules() {
        BattleScene b = startBattle();
        Combatant hero = b.players[0], enemy = b.enemies[0];
        Skill sword = (Skill) hero.skills.elementAt(0);
        Jobs.key(LEFT);
        Jobs.check(b.menuIndex == 2, "left to 法术");
        // Empties the list for the down and up check; the skill goes back at index 0 after RSK.
        hero.skills.removeElement(sword);
        Jobs.key(FIRE);
        Jobs.key(Jobs.DOWN);
        Jobs.key(UP);
        Jobs.check(b.state == 6 && b.skillCursor == 0, "an empty skill list ignores down and up");
        Jobs.key(RSK);
        hero.skills.insertElementAt(sword, 0);
        // One MP short of the cost, so the cast is refused.
        hero.mp = sword.cost - 1;
        Jobs.key(FIRE);
        Jobs.key(FIRE);
        Jobs.check(b.state == 12 && "没有足够的法力".equals(BattleScene.popupText), "too little MP");
        Jobs.key(FIRE);
        Jobs.check(b.state == 6, "back to the skill list");
        hero.mp = hero.maxMp;
        int enemyHp = enemy.hp;
        Jobs.key(FIRE);
        Jobs.check(b.state == 4, "剑气 aims at an enemy");
        round(b, new int[] {FIRE});
        // Magic damage is magicPower plus the skill's power, minus magicResist, halved.
        Jobs.check(enemy.hp == enemyHp - (hero.magicPower + sword.power - enemy.magicResist) / 2,
            "magic damage");
        Jobs.check(hero.mp == hero.maxMp - sword.cost, "剑气 costs its MP once");
        // Scope 1 turns the attack into an ally spell. Skill objects are shared, so finally
        // restores scope and revive for later jobs.
        sword.scope = 1;
        try {
            Jobs.key(FIRE);
            Jobs.key(FIRE);
            Jobs.check(GameEngine.noticeOpen && "没有可复活的人".equals(GameEngine.noticeText),
                "an ally spell that revives is refused while everybody lives");
            Jobs.key(FIRE);
            sword.revive = 1;
            Jobs.key(FIRE);
            Jobs.check(b.state == 5, "an ally spell asks for an ally");
            Jobs.key(RSK);
        } finally {
            sword.scope = 0;
            sword.revive = 0;
        }
    }

    // Rules: items
    public static void itemRules() {
        BattleScene b = startBattle();
        Combatant hero = b.players[0];
        GameEngine.bag.addById(0);
        // Marks the bag's item 0 as reviving. Since everyone is alive, it should be refused until
        // revive is set back to 0.
        GameEngine.bag.findById(0).revive = 1;
        Jobs.key(RIGHT);
        Jobs.check(b.menuIndex == 4, "right to 物品");
        Jobs.key(FIRE);
        Jobs.check(b.state == 7 && "选择物品".equals(b.message), "the bag");
        Jobs.key(FIRE);
        Jobs.check(GameEngine.noticeOpen && "没有可复活的人".equals(GameEngine.noticeText),
            "a reviving item is refused while everybody lives");
        Jobs.key(FIRE);
        GameEngine.bag.findById(0).revive = 0;
        Jobs.key(FIRE);
        Jobs.check(b.state == 5, "a single item asks for an ally");
        Jobs.key(FIRE);
        Jobs.check(GameEngine.noticeOpen && GameEngine.noticeText.endsWith("的生命已满"), "no healing at full HP");
        Jobs.key(FIRE);
        // At 50 HP the item heals 100, so after the enemy's blow hp is 150 minus that blow.
        hero.hp = 50;
        round(b, new int[] {FIRE});
        Jobs.check(hero.hp == 150 - (b.enemies[0].attack - hero.defense), "回春丹 heals 100");
        Jobs.check(GameEngine.bag.findById(0) == null, "and is used up");
    }

    // Rules: gold (灭 and the battle shop)
    public static void goldRules() {
        BattleScene b = startBattle();
        Combatant hero = b.players[0];
        Jobs.key(UP);
        Jobs.key(UP);
        Jobs.check(b.menuIndex == 0, "up to 灭");
        // Exactly 10000 is not enough; 灭 needs more than that.
        GameEngine.gold = 10000;
        Jobs.key(FIRE);
        Jobs.check(b.state == 0 && GameEngine.gold == 10000 && GameEngine.confirmed
            && "金钱不足.5键继续".equals(GameEngine.confirmText), "灭 needs more than 10000 gold");
        Jobs.key(FIRE);
        GameEngine.gold = 10001;
        Jobs.key(FIRE);
        Jobs.check(b.state == 4 && GameEngine.gold == 10001, "灭 asks for the enemies");
        Jobs.key(RSK);
        Jobs.check(b.state == 0 && GameEngine.gold == 10001, "cancelling 灭 costs nothing");
        Jobs.key(UP);
        Jobs.check(b.menuIndex == 5, "up to 商城");
        GameEngine.gold = 999;
        Jobs.key(FIRE);
        Jobs.check(b.state == 9, "the shop");
        Jobs.key(FIRE);
        Jobs.check(b.state == 9 && "金钱不足".equals(b.message) && GameEngine.gold == 999, "金钱不足");
        // 1000 buys the full restore and leaves exactly 0 gold. The hero's HP and MP are drained
        // first so the restore can be seen.
        GameEngine.gold = 1000;
        hero.hp = 1;
        hero.mp = 0;
        Jobs.key(FIRE);
        Jobs.check(b.state == 0 && b.turn == 0, "bought without losing the round");
        Jobs.check(GameEngine.gold == 0 && hero.hp == hero.maxHp && hero.mp == hero.maxMp, "十全大补丹");
        Jobs.check(GameEngine.confirmed && "购买成功".equals(GameEngine.confirmText), "购买成功");
        Jobs.key(FIRE);
        GameEngine.gold = 10001;
        // Ends with gold at 10001, so after 灭 is paid exactly 1 remains.
        round(b, new int[] { UP, UP, UP, FIRE, FIRE });
        Jobs.check(GameEngine.gold == 1, "灭 takes 10000 once the enemies are chosen");
    }

    public static void victory() {
        Jobs.newGameOnMap();
        // Walks the leader away from the start, so returning to this spot proves the map came back
        // where the fight began.
        Jobs.hold(RIGHT, 3);
        int x = Actor.team[0].x, y = Actor.team[0].y;
        int gold = GameEngine.gold, points = GameEngine.cultivationPoints;
        BattleScene b = talk(2, 28);
        Combatant hero = b.players[0];
        int exp = hero.exp;
        // One HP left, so the single attack wins the fight.
        b.enemies[0].hp = 1;
        round(b, new int[] {FIRE, FIRE});
        Jobs.check(b.state == 8 && b.battleResult == 2 && b.resultPhase == 4, "战斗胜利");
        Jobs.check(hero.exp == exp + 98 && GameEngine.cultivationPoints == points + 7,
            "level 2 against level 1: 98 exp, 7 cultivation points");
        Jobs.key(FIRE);
        // Gold is 5 × enemy level plus the roll modulo 11. With the fixed 50 that is 5 + 6 = 11.
        Jobs.check(b.resultPhase == 2 && GameEngine.gold == gold + 5 * 1 + 50 % 11, "money 5 x level + 0..10");
        Jobs.check(GameEngine.questTable[0].progress == 1, "the kill counts for the quest");
        Jobs.key(FIRE);
        Jobs.waitState(10);
        Jobs.check(Actor.team[0].x == x && Actor.team[0].y == y, "back on the map where the fight began");
        Jobs.check(GameEngine.questTable[0].completed && "完成除妖任务".equals(GameEngine.noticeText),
            "the kill quest is done");
        Jobs.key(FIRE);
    }

    // Rules: the level-up threshold
    public static void levelRules() {
        BattleScene b = startBattle();
        Combatant hero = b.players[0];
        // Reaching the threshold would need 97 more exp, so the 98 a win gives passes it by one:
        // level 2 becomes 3 and 1 exp is kept. The next threshold is (2·3+1)·(45+15) = 420.
        hero.exp = hero.nextExp - 97;
        b.enemies[0].hp = 1;
        round(b, new int[] {FIRE, FIRE});
        Jobs.check(hero.level == 3 && hero.exp == 1 && b.leveledUp[0], "98 exp pass nextExp by 1: level 3, 1 kept");
        Jobs.check(hero.nextExp == (2 * 3 + 1) * (45 + 5 * 3), "the next threshold");
        Jobs.key(FIRE);
        Jobs.key(FIRE);
        Jobs.check(b.resultPhase == 3, "the level-up page");
        Jobs.key(FIRE);
        Jobs.waitState(10);
        Jobs.key(FIRE);
        Jobs.check(!GameEngine.noticeOpen, "the quest notice closed");
    }

    // The revive prompt; a free revive in the trial, or the loss
    public static void defeat() {
        BattleScene b = startBattle();
        Combatant hero = b.players[0];
        hero.hp = 1;
        // The hero defends but still dies at 1 HP, which opens the revive prompt.
        Jobs.key(UP);
        round(b, new int[] {FIRE});
        Jobs.check(b.state == 13 && hero.hp == 0, "the revive prompt");
        int turn = b.turn;
        // LSK takes the trial's free revive. It restores HP and MP and counts as a new round.
        Jobs.key(LSK);
        Jobs.check(b.state == 0 && b.turn == turn + 1 && hero.hp == hero.maxHp && hero.mp == hero.maxMp,
            "revived for free, a new round");
        hero.hp = 1;
        round(b, new int[] {FIRE});
        Jobs.check(b.state == 13, "lost again");
        // RSK declines the revive, which gives the defeat result (battleResult 3).
        Jobs.key(RSK);
        Jobs.check(b.state == 8 && b.battleResult == 3, "战斗失败");
        Jobs.key(FIRE);
        Jobs.waitState(13);
    }

    // A story fight that may be lost (op 23 mode 2)
    public static void storyDefeat() {
        Jobs.newGameOnMap();
        // Command 4 of script 2 is the op 23 that starts the fight. Its entry 2 set to 2 makes a
        // story fight that may be lost.
        GameEngine.scriptCommands[2][4][2] = 2;
        BattleScene b = talk(2, 28);
        Combatant hero = b.players[0];
        hero.hp = 1;
        hero.mp = 0;
        Jobs.key(UP);
        round(b, new int[] {FIRE});
        Jobs.check(b.state == 8 && b.battleResult == 3, "战斗失败 without the revive prompt");
        Jobs.key(FIRE);
        Jobs.waitState(10);
        Jobs.check(hero.hp == hero.maxHp && hero.mp == hero.maxMp, "back on the map, restored");
    }

    public static void gameOver() {
        Jobs.newGameOnMap();
        // Goes straight to the game-over state, with no battle, to check that its exit clears the
        // party.
        Jobs.game().enterState((byte) 13, 7);
        Jobs.waitState(13);
        Jobs.key(FIRE);
        Jobs.waitState(4);
        Jobs.check(GameEngine.party.isEmpty() && GameEngine.heroes[0] == null, "the party is cleared");
    }

    // The sage's ending closes by itself after 60 frames, and by OK the next time
    public static void ending() {
        // Run 0 waits for the ending to close by itself; run 1 closes it with OK.
        for (int run = 0; run < 2; run++) {
            Jobs.newGameOnMap();
            // Script 5 moves the party to map 1, where the sage's script 3 ends the game in state
            // 14.
            talk(5, 10);
            Jobs.check(GameEngine.currentMapId == 1, "map 1");
            talk(3, 14);
            Jobs.check(GameEngine.hintOpen && "全剧终".equals(GameEngine.hintLines[0]), "the ending text");
            // After 25 frames the ending is still up, since it closes only after 60.
            Jobs.frames(25);
            Jobs.check(GameEngine.hintOpen, "it stays up");
            if (run == 1) {
                Jobs.key(FIRE);
            }
            Jobs.waitState(4);
            Jobs.check(GameEngine.party.isEmpty(), "the party is cleared");
        }
    }
}
