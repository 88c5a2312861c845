/*
 * Runs one turn-based battle between the party and up to three enemies, from loading art and
 * building combatants to paying out experience and money. openRaid must run first: it fills the
 * parallel units, players and enemies arrays that every other method indexes. paint both advances
 * and draws the battle: it updates actor animations, runs the turn logic in resolvePlayerAttack
 * and resolveEnemyAttack, then draws. handleInput reacts to keys according to the integer state
 * field, which acts as the scene's mode. Much of the logic waits for an actor's animation to set
 * its finished flag rather than counting time, and releaseResources frees what openRaid loaded.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
{
    /**
     * Current mode of the scene; handleInput and paint switch on it. Values set in this class: 0
     * command menu, 1 an action is playing, 4 enemy targeting, 5 ally targeting, 6 skill list, 7
     * item list, 8 results, 9 shop, 10 enemy turn step, 11 defending, 12 popup box, 13 revive
     * prompt.
     */
    public int state;
    /**
     * State to return to when the popup box (state 12) is closed; showPopup stores it before
     * switching.
     */
    public int savedState;
    /**
     * Sub-step used only while drawing a skill chosen from menu entry 2: 0 waits one frame, 1
     * plays the effect, 2 replays it when returnAfterHit is set. handleMenuChoice resets it to 0.
     */
    public int phase;
    /**
     * Index into menuLabels and menuPositions of the highlighted command. It stays set after the
     * menu closes, and resolvePlayerAttack, handleEnemySelect, handleAllySelect and paint read it
     * to know which command is running, so it must not change while an action plays.
     */
    public int menuIndex = 3;
    public GameEngine game;
    /**
     * All battle actors: slots 0 to playerCount - 1 are party members, the rest are enemies in
     * enemyList order. Each actor's index field equals its slot, which is why findUnit(i) and
     * units[i] give the same actor.
     */
    public Actor[] units;
    public Actor[] menuIcons;
    public Actor effect;
    /**
     * Hit marker drawn over struck targets in state 1; handleEnemySelect sets its action to 0 for
     * one target and 1 for all targets.
     */
    public Actor pointer;
    public Actor menuCursor;
    public Skill selectedSkill;
    public Skill currentSkill;
    /**
     * Per-member additions set by support skills: attackBonus raises that member's physical damage
     * in calcDamage, defenseBonus lowers physical damage taken on the enemy turn. nextTurn zeroes
     * both arrays for the whole party when any unit's status timer runs out.
     */
    public int[] attackBonus;
    public int[] defenseBonus;
    /**
     * Set by the defend command for the current member and cleared by nextTurn; while set,
     * calcDamage halves enemy physical damage against that member.
     */
    public boolean[] defending;
    public byte turn;
    /**
     * True when the chosen attack, skill or item hits one target, false when it covers a whole
     * side. It decides whether damage and effects go to targetEnemy or targetPlayer or loop over
     * every unit, and paint uses it to choose between resolving one enemy slot or all of them.
     */
    public boolean singleTarget;
    /**
     * Frames counted by resolvePlayerAttack after an action ends; once it passes 20 the turn moves
     * on. enemyWaitFrames plays the same role for enemies.
     */
    public int waitFrames;
    public int enemyWaitFrames;
    /**
     * Set once a player's action has fully ended (also by defend and by item use);
     * resolvePlayerAttack then waits 21 frames before moving to the next member or to the enemies.
     * awaitingHit is the enemy-side equivalent.
     */
    public boolean awaitingEffect;
    public boolean awaitingHit;
    public static short[] menuSheetIds = {68, 69, 70, 71, 72, 73, 74, 76};
    public static short[] cursorSheetIds = {78, 96};
    /**
     * Animation sheet ids for the current battle, laid out as party sheets, enemy sheets, menu
     * icon sheets, then cursor sheets. It is static, so each openRaid overwrites it.
     */
    public static short[] sheetIds;
    /**
     * Background image per stage; openRaid and releaseResources index it with backgroundIndex, so
     * the stage passed to openRaid must be 0 to 3.
     */
    public int[] backgroundIds = {11, 12, 13, 14};

    // unit positions by party / enemy group size
    public int[][] playerX = {{206}, {182, 206}, {182, 206, 173}};
    public int[][] playerY = {{200}, {148, 200}, {148, 200, 253}};
    /**
     * Rows are picked by side size minus one and columns by slot, so a side of two uses row 1.
     * With three rows each, playerCount and enemyCount must be 1 to 3. Enemies stand on the left
     * and party members on the right; attackers are moved to these coordinates of their target.
     */
    public int[][] enemyX = {{33}, {42, 33}, {42, 33, 42}};
    public int[][] enemyY = {{200}, {148, 200}, {148, 200, 253}};

    /**
     * Indexed by an item definition's weaponImageIndex to pick the art that replaces a party
     * member's frameImages slot 4; entry 0 is never read because index 0 skips the replacement.
     */
    public int[] weaponImageIds = {0, 42, 43, 38, 39, 44, 45, 40, 41};
    public int backgroundIndex;
    /**
     * False during the party's half of a round, true during the enemies'. Besides turn order it
     * selects calcDamage's physical formula, which actor each resolver follows in paint, and
     * whether applySkill charges MP.
     */
    public boolean enemyTurn;
    /**
     * Index into enemies of the party's chosen target; resolveEnemyAttack moves it elsewhere once
     * the watched enemy is flagged defeated.
     */
    public int targetEnemy;
    /**
     * Index into players of the member the acting enemy attacks, drawn at random by
     * pickLivingPlayer at the start of each enemy move.
     */
    public int enemyTarget;
    /**
     * Index into players for ally-targeted skills and items, moved by the ally-select keys.
     */
    public int targetPlayer;
    public boolean showHitEffect;
    public int currentPlayer;
    public int currentEnemy;
    /**
     * Same order as the party vector and as the first playerCount entries of units.
     */
    public Combatant[] players;
    public Combatant[] enemies;
    public boolean[] leveledUp;
    public int playerCount;
    public int enemyCount;
    /**
     * Enemy ids and levels copied from enemyList; calcExpGain, calcCultivationGain and the reward
     * step in handleResults read them after the fight.
     */
    public int[] enemyIds;
    public int[] enemyLevels;
    public int[] targetFlags;
    /**
     * Current x of the message text in paintHud; showMessage resets it to 20 and long texts scroll
     * left from there.
     */
    public int messageScroll = 0;
    public int messageY = 8;
    public String message;
    /**
     * 0 while fighting, 2 after a victory, 3 after a defeat; updateBattleFlow and paint state 8
     * branch on it.
     */
    public int battleResult;
    public boolean battleEnded;
    /**
     * Mode passed to openRaid. Mode 2 sends a party wipe straight to the defeat result instead of
     * the revive prompt, and on leaving that result refills every member's HP and MP.
     */
    public int battleMode;
    /**
     * Frame counter shared by state 0, where it reruns the victory/defeat check every 31 frames,
     * and state 11, where it ends the defend pause after 16 frames.
     */
    public int idleFrames;
    /**
     * Alpha of the full-screen skill tint, moved by 50 per frame in the direction given by
     * flashDirection (0 up, 1 down) and clamped to 0..255 before each draw. Both are static, so
     * they keep their values between scenes.
     */
    public static int flashAlpha;
    public static int flashDirection;
    public int[] targetXs;
    public int[] targetYs;
    /**
     * Remaining frames of the black and white strobe; applySkill sets 10 for skills whose
     * screenFlash is 0.
     */
    public int strobeFrames;
    /**
     * Command captions in the same order as menuPositions and the frames of images 107 and 108;
     * handleMenuChoice gives each index its action, with entry 0 charging 10000 gold.
     */
    public static final String[] menuLabels = {
        "灭:需求金钱10000",
        "防御",
        "法术",
        "攻击",
        "物品",
        "商城"
    };
    /**
     * Entry of shopPrices and shopDescriptions; entry 0 refills HP and MP, entry 1 only MP.
     */
    public int shopIndex;
    public static final int[] shopPrices = {1000, 1000};
    public static final String[] shopDescriptions = {
        "全员满血满魔，使用不耗回合数,需要花费金钱1000,购买后自动使用",
        "全员满魔，使用不耗回合数"
    };
    /**
     * Popup box text and geometry, computed by showPopup and drawn by paintPopup.
     */
    public static String popupText;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;

    // menu icon positions [x, y]
    public static final int[][] menuPositions = {
        {108, 67},
        {107, 107},
        {69, 146},
        {104, 148},
        {145, 145},
        {109, 182}
    };

    /**
     * Critical flag rolled when a target is confirmed. It doubles physical damage, gives magic its
     * full value instead of half, picks strike pose 2 and popup style 2, and makes paint black out
     * the background and shake the screen. Pose 9 and the end of a skill reset it.
     */
    public boolean doubleDamage;
    public boolean missed;
    public boolean dodged;
    /**
     * When set as a menu-2 skill effect finishes, paint plays the effect a second time (phase 2)
     * before the caster moves on.
     */
    public boolean returnAfterHit;
    public boolean skillMenuOpen;
    public int skillCursor;
    public boolean itemMenuOpen;
    /**
     * BattlePopup numbers created by addPopup; checkTurnEnd empties it, so numbers last until the
     * next turn boundary.
     */
    public Vector popups;
    public static String[] playerNames = {"吕洋", "杜浒", "赵灿", "段月儿"};
    /**
     * Results page. updateBattleFlow sets 4 after a win and 1 after a loss; handleResults moves 4
     * to 2 (items and money), 2 to 3 if someone levelled up, then leaves the battle.
     */
    public int resultPhase;
    public int[] expGained;
    public int[] cultivationGained;
    public int rewardMoney;
    public Item[] rewardItems;
    public boolean levelUpHappened;

    /**
     * Only prepares the popup list and strobe counter; everything battle-specific is set in
     * openRaid, which must run before paint or handleInput.
     */
    public BattleScene()
    {
        int[] steps = {10, 30, 50};
        strobeFrames = 0;
        popups = new Vector();
    }

    /**
     * Sets up a battle. Each enemyList row is {enemy id, level, sheet id}: the sheet id picks the
     * actor art, the stat curve in applyGrowth and the attack style, while id and level feed
     * rewards. It loads images and animations, builds actors and combatants, then calls
     * checkTurnEnd to open the first turn.
     */
    public final void openRaid(GameEngine engine, int stage, int[][] enemyList, int mode)
    {
        game = engine;
        backgroundIndex = stage;
        battleMode = mode;
        turn = 0;
        enemyTurn = false;
        // The images fetched below are the same list releaseResources frees, so the two lists must
        // be changed together.
        GameEngine.loadCount = 0;
        GameEngine.getImage(backgroundIds[backgroundIndex]);
        GameEngine.getImage(107);
        GameEngine.getImage(108);
        GameEngine.getImage(67);
        GameEngine.getImage(106);
        GameEngine.getImage(109);
        GameEngine.getImage(0);
        GameEngine.getImage(65);
        GameEngine.getImage(68);
        // These two counts size every per-side array below and pick the rows of the position
        // tables.
        playerCount = GameEngine.party.size();
        enemyCount = enemyList.length;
        defending = new boolean[playerCount];
        sheetIds = new short[menuSheetIds.length + playerCount + enemyCount + cursorSheetIds.length];

        // Party sheets are 31 plus the hero id, the same formula used when the party actors are
        // initialised below.
        for (int i = 0; i < GameEngine.party.size(); i++)
        {
            Combatant unit = (Combatant)GameEngine.party.elementAt(i);
            sheetIds[i] = (short)(31 + unit.id);
        }
        for (int i = playerCount; i < playerCount + enemyCount; i++)
        {
            sheetIds[i] = (short)enemyList[i - playerCount][2];
        }
        for (int i = playerCount + enemyCount; i < playerCount + enemyCount + menuSheetIds.length; i++)
        {
            sheetIds[i] = menuSheetIds[i - (playerCount + enemyCount)];
        }
        for (int i = playerCount + enemyCount + menuSheetIds.length;
             i < playerCount + enemyCount + menuSheetIds.length + cursorSheetIds.length; i++)
        {
            sheetIds[i] = cursorSheetIds[i - (playerCount + enemyCount + menuSheetIds.length)];
        }
        // Each sheet is requested one by one, then loadAnimations receives the images those sheets
        // need in a single call.
        for (int i = 0; i < sheetIds.length; i++)
        {
            GameEngine.getAnimation(sheetIds[i]);
        }
        GameEngine.loadAnimations(GameEngine.collectImageIds(sheetIds));

        // The menu cursor uses sheet 96 and the hit marker sheet 78, the two entries of
        // cursorSheetIds.
        menuCursor = new Actor();
        menuCursor.init(0, 96, 0);
        pointer = new Actor();
        pointer.init(0, 78, 0);

        // Every per-member array below follows the party vector's order.
        players = new Combatant[playerCount];
        expGained = new int[playerCount];
        cultivationGained = new int[playerCount];
        leveledUp = new boolean[playerCount];
        for (int i = 0; i < leveledUp.length; i++)
        {
            leveledUp[i] = false;
        }
        attackBonus = new int[playerCount];
        defenseBonus = new int[playerCount];
        units = new Actor[playerCount + enemyCount];
        int playerIdx = 0;
        for (int i = 0; i < GameEngine.party.size(); i++)
        {
            Combatant unit = (Combatant)GameEngine.party.elementAt(i);
            // players[] holds the shared combatant records from GameEngine.heroes, not copies.
            // Changes to hp, mp or exp during battle therefore carry over after the fight.
            players[playerIdx] = GameEngine.heroes[unit.id];
            units[playerIdx] = new Actor();
            units[playerIdx].init(playerIdx, 31 + unit.id, 0);
            units[playerIdx].index = playerIdx;
            // Position comes from the table row for this party size; a party of two puts slot 1 at
            // (206, 200).
            units[playerIdx].x = playerX[playerCount - 1][playerIdx];
            units[playerIdx].y = playerY[playerCount - 1][playerIdx];
            // Width is bound entry 2 minus entry 0; attacks later place the member at the enemy's
            // x plus this width, so it stands to the enemy's right.
            units[playerIdx].width =
                units[playerIdx].getHorizontalBounds(false)[2] -
                units[playerIdx].getHorizontalBounds(false)[0];
            // weapon-specific attack animation
            if (players[playerIdx].equipped[0] != null &&
                GameEngine.itemDefs[players[playerIdx].equipped[0].defIndex].weaponImageIndex != 0)
            {
                // Slot 4 of the member's frames is swapped for weapon art only when the equipped
                // weapon's definition has a non-zero weaponImageIndex.
                units[playerIdx].frameImages[4] = GameEngine.getImage(
                    weaponImageIds[GameEngine.itemDefs[players[playerIdx].equipped[0].defIndex].weaponImageIndex]);
            }
            playerIdx++;
        }

        enemies = new Combatant[enemyCount];
        enemyIds = new int[enemyCount];
        enemyLevels = new int[enemyCount];
        // Enemy actors fill units from playerCount on, so slot i pairs with enemies[i -
        // playerCount].
        for (int i = playerCount; i < units.length; i++)
        {
            enemyIds[i - playerCount] = enemyList[i - playerCount][0];
            enemyLevels[i - playerCount] = enemyList[i - playerCount][1];
            units[i] = new Actor();
            units[i].init(i, enemyList[i - playerCount][2], 0);
            units[i].spriteIndex = enemyList[i - playerCount][2];
            // Height from the vertical bounds is used by paint to place the target marker and
            // status icons above the enemy.
            units[i].height = units[i].getVerticalBounds(false)[3] - units[i].getVerticalBounds(false)[1];
            enemies[i - playerCount] = new Combatant();
            enemies[i - playerCount].id = enemyList[i - playerCount][0];
            enemies[i - playerCount].level = enemyLevels[i - playerCount];
            // Skills are learned before applyGrowth, which only writes stats and returns the same
            // object.
            GameEngine.learnEnemySkills(enemies[i - playerCount]);
            enemies[i - playerCount] = applyGrowth(enemies[i - playerCount],
                enemies[i - playerCount].level, enemyList[i - playerCount][2]);
            units[i].index = i;
            units[i].x = enemyX[enemyCount - 1][i - playerCount];
            units[i].y = enemyY[enemyCount - 1][i - playerCount];
        }

        // One actor per menu sheet id, frame set by its slot.
        menuIcons = new Actor[menuSheetIds.length];
        for (int i = 0; i < menuIcons.length; i++)
        {
            menuIcons[i] = new Actor();
            menuIcons[i].init(i, menuSheetIds[i], 0);
        }

        targetFlags = new int[units.length];
        battleResult = 0;
        battleEnded = false;
        // With enemyTurn false, checkTurnEnd leaves the scene in state 0, the command menu, unless
        // the battle is already decided.
        checkTurnEnd();
    }

    // scales enemy stats by level, depending on the enemy sprite
    private static Combatant applyGrowth(Combatant e, int level, int enemyId)
    {
        // Switches on the sheet id, not the enemy id. Sheets 35–44 get the strong curve; at level
        // 3 every stat is 30, HP 2900, MP 680, attack and magic power 120 and magic resist 2.
        // Defense is not set here.
        switch (enemyId)
        {
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
            e.strength = 15 + level * 5;
            e.agility = 15 + level * 5;
            e.vitality = 15 + level * 5;
            e.intellect = 15 + level * 5;
            e.luck = 15 + level * 5;
            e.willpower = 15 + level * 5;
            e.hp = 2000 + level * 300;
            e.maxHp = 2000 + level * 300;
            e.mp = 500 + level * 60;
            e.maxMp = 500 + level * 60;
            e.attack = 4 * e.strength;
            e.magicPower = 4 * e.intellect;
            e.magicResist = e.willpower / 15;
            break;
        case 45:
        case 46:
        case 47:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
            // Sheets 45–47 and 55–64 get the weaker curve; at level 3 strength, agility and
            // vitality are 18, the other three 12, HP 420, MP 90, attack 72, magic power 48, and
            // magic resist 0 because willpower stays under 15 until level 5.
            e.strength = 6 + level * 4;
            e.agility = 6 + level * 4;
            e.vitality = 6 + level * 4;
            e.intellect = 6 + level * 2;
            e.luck = 6 + level * 2;
            e.willpower = 6 + level * 2;
            e.hp = 300 + level * 40;
            e.maxHp = 300 + level * 40;
            e.mp = 60 + level * 10;
            e.maxMp = 60 + level * 10;
            e.attack = 4 * e.strength;
            e.magicPower = 4 * e.intellect;
            e.magicResist = e.willpower / 15;
            break;
        // Any other sheet id leaves the combatant's stats untouched.
        default:
            break;
        }
        return e;
    }

    /**
     * Sets every targetFlags slot to -1; checkTurnEnd calls it at each turn boundary.
     */
    private void clearTargets()
    {
        for (int i = 0; i < targetFlags.length; i++)
        {
            targetFlags[i] = -1;
        }
    }

    /**
     * Drops the actor references and frees the animations and the images openRaid requested, then
     * asks for garbage collection. paint cannot run again until openRaid rebuilds units.
     */
    public final void releaseResources()
    {
        enemyIds = null;
        units = null;
        menuIcons = null;
        effect = null;
        GameEngine.clearAnimations();
        GameEngine.clearImage(backgroundIds[backgroundIndex]);
        GameEngine.clearImage(107);
        GameEngine.clearImage(108);
        GameEngine.clearImage(67);
        GameEngine.clearImage(106);
        GameEngine.clearImage(109);
        GameEngine.clearImage(0);
        GameEngine.clearImage(65);
        GameEngine.clearImage(68);
        System.gc();
    }

    // checks for victory or defeat and hands out rewards
    private void updateBattleFlow()
    {
        // Only an undecided battle (result 0) is checked. Enemies count as alive by flag 64, which
        // checkTurnEnd sets, so a kill is recognised once checkTurnEnd has flagged it rather than
        // the moment HP reaches 0.
        if (battleResult == 0)
        {
            if (countAliveEnemies() == 0)
            {
                battleEnded = true;
                battleResult = 2;
                if (battleEnded)
                {
                    if (battleResult == 2)
                    {
                        // Gains are computed for every member so the results page can show them,
                        // but only members above 0 HP receive experience and add cultivation to
                        // the shared pool.
                        for (int i = 0; i < playerCount; i++)
                        {
                            expGained[i] = this.calcExpGain(players[i]);
                            cultivationGained[i] = this.calcCultivationGain(players[i]);
                            if (players[i].hp > 0)
                            {
                                players[i].exp += expGained[i];
                                GameEngine.cultivationPoints += cultivationGained[i];
                                // At most one level per battle, with the excess carried over: exp
                                // 90 plus 30 against nextExp 100 gives level + 1 and exp 20.
                                // players[i] is the same object as heroes[players[i].id], so the
                                // subtraction sees the new total.
                                if (players[i].exp >= players[i].nextExp)
                                {
                                    GameEngine.heroes[players[i].id].level++;
                                    GameEngine.heroes[players[i].id].exp = players[i].exp - players[i].nextExp;
                                    GameEngine.applyLevelGrowth(players[i].id, 1, true);
                                    levelUpHappened = true;
                                    leveledUp[i] = true;
                                }
                            }
                        }
                        resultPhase = 4;
                    }
                    state = 8;
                    return;
                }
            }
            // Party members count as alive by HP, not by flag.
            if (countAlivePlayers() == 0)
            {
                // Mode 2 ends in defeat at once; other modes go to state 13 and offer a revive.
                if (battleMode == 2)
                {
                    state = 0;
                    battleEnded = true;
                    resultPhase = 1;
                    battleResult = 3;
                    state = 8;
                    return;
                }
                state = 13;
                return;
            }
        }
        else if (!battleEnded)
        {
            // Reached when battleResult is already non-zero but battleEnded is false; a result of
            // 2 pays out as above, and any result opens the results screen.
            battleEnded = true;
            if (battleEnded)
            {
                if (battleResult == 2)
                {
                    for (int i = 0; i < playerCount; i++)
                    {
                        expGained[i] = this.calcExpGain(players[i]);
                        cultivationGained[i] = this.calcCultivationGain(players[i]);
                        if (players[i].hp > 0)
                        {
                            players[i].exp += expGained[i];
                            GameEngine.cultivationPoints += cultivationGained[i];
                            if (players[i].exp >= players[i].nextExp)
                            {
                                GameEngine.heroes[players[i].id].level++;
                                GameEngine.heroes[players[i].id].exp = players[i].exp - players[i].nextExp;
                                GameEngine.applyLevelGrowth(players[i].id, 1, true);
                                levelUpHappened = true;
                            }
                        }
                    }
                    resultPhase = 4;
                }
                state = 8;
                return;
            }
        }
    }

    /**
     * Begins a new round: control returns to the party (enemyTurn false, currentEnemy 0), all
     * defend flags clear, and each unit's status timer drops by one.
     */
    private void nextTurn()
    {
        enemyTurn = false;
        currentEnemy = 0;
        for (int i = 0; i < playerCount; i++)
        {
            defending[i] = false;
        }
        turn++;
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].statusTurns > 0)
            {
                units[i].statusTurns--;
                if (units[i].statusTurns == 0)
                {
                    // When any unit's timer reaches 0, the bonuses of the whole party are cleared
                    // along with that unit's status. Ally buffs store their duration on the
                    // caster, so the caster's timer decides when they end.
                    for (int j = 0; j < attackBonus.length; j++)
                    {
                        attackBonus[j] = 0;
                        defenseBonus[j] = 0;
                    }
                    units[i].statusEffect = 0;
                }
            }
        }
    }

    /**
     * Runs at every turn boundary: clears targets and popups, flags enemies at 0 HP as defeated,
     * checks for victory or defeat, then routes to state 10 for the enemy side or state 0 for the
     * command menu. Flagging must come before updateBattleFlow, which counts enemies by that flag.
     */
    private void checkTurnEnd()
    {
        clearTargets();
        popups.removeAllElements();
        for (int i = 0; i < enemies.length; i++)
        {
            if (enemies[i].hp <= 0)
            {
                // flag 64 marks a defeated unit
                findUnit(i + playerCount).setFlag(64, true);
            }
        }
        updateBattleFlow();
        if (state == 8)
        {
            return;
        }
        if (enemyTurn)
        {
            state = 10;
            return;
        }
        if (!battleEnded && !enemyTurn)
        {
            state = 0;
        }
    }

    /**
     * Sets the message line and restarts its scroll position at 20; paintHud draws and scrolls it.
     */
    private void showMessage(String text)
    {
        message = text;
        messageScroll = 20;
    }

    /**
     * Per-frame step for states that need no key: in state 0 it stops the menu cursor's animation,
     * in state 10 it starts the current enemy's move. Nothing runs once the battle is decided.
     */
    private void updateAutoTurn()
    {
        if (!battleEnded && battleResult == 0)
        {
            switch (state)
            {
            case 0:
                menuCursor.stop();
                return;
            case 10:
                this.stepEnemyTurn(currentEnemy);
                break;
            default:
                break;
            }
            return;
        }
    }

    /**
     * Starts enemy i's move. A dead enemy, or one under status 2 or 3, is skipped by advancing
     * currentEnemy; after the last enemy, nextTurn and checkTurnEnd hand control back to the
     * party. Otherwise it picks a target, starts the sheet's opening pose and sets state 1 so
     * resolveEnemyAttack carries the attack through.
     */
    private void stepEnemyTurn(int i)
    {
        Actor enemy = findUnit(i + playerCount);
        if (enemies[i].hp <= 0)
        {
            if (++currentEnemy > enemyCount - 1)
            {
                nextTurn();
                checkTurnEnd();
            }
            return;
        }
        if (enemy.statusEffect != 2 && enemy.statusEffect != 3)
        {
            if (enemyTurn)
            {
                enemyTarget = pickLivingPlayer();
                // Sheets in the first three groups open with pose 7 and are moved to the target
                // when it ends; the last group is placed 40 px left of the target at once and
                // strikes with pose 1.
                switch (enemy.spriteIndex)
                {
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 48:
                case 49:
                case 50:
                case 51:
                case 64:
                    enemy.setAction(7, true);
                    break;
                case 40:
                case 41:
                    enemy.setAction(7, true);
                    break;
                case 42:
                case 43:
                case 44:
                    enemy.setAction(7, true);
                    break;
                case 45:
                case 46:
                case 47:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                    enemy.x = playerX[playerCount - 1][enemyTarget] - 40;
                    enemy.y = playerY[playerCount - 1][enemyTarget];
                    enemy.setAction(1, true);
                    break;
                default:
                    break;
                }
                state = 1;
            }
            return;
        }
        if (++currentEnemy > enemyCount - 1)
        {
            nextTurn();
            checkTurnEnd();
        }
    }

    /**
     * Draws random party slots until one with HP above 0 comes up, so at least one member must be
     * alive or the loop never ends.
     */
    private int pickLivingPlayer()
    {
        boolean done = false;
        int result = 0;
        while (!done)
        {
            result = GameEngine.randomInRange(0, 0, playerCount);
            if (players[result].hp > 0)
            {
                done = true;
            }
        }
        return result;
    }

    /**
     * Called every frame from paint; advances a party member's action according to its current
     * pose: 8 wind-up after a target is confirmed, 1 and 2 normal and critical strike, 3 and 10–21
     * skill casts, 9 the return to position, 0 idle with the end-of-turn wait, 4 and 5 hit and
     * miss reactions, 7 the down pose. On the enemy turn paint passes the targeted member, so only
     * reactions play.
     */
    private void resolvePlayerAttack(int i, int targetIdx)
    {
        Actor player = findUnit(i);
        Actor target = findUnit(targetIdx);

        // A member at 0 HP or under status 2 or 3 cannot act: it is put in pose 7 and the turn
        // passes to the next slot, wrapping to 0.
        if (players[i].hp <= 0 || player.statusEffect == 2 || player.statusEffect == 3)
        {
            updateBattleFlow();
            player.setAction(7, true);
            if (++currentPlayer > playerCount - 1)
            {
                currentPlayer = 0;
            }
            updateBattleFlow();
            return;
        }

        switch (player.getAction())
        {
        case 0:
        {
            // awaitingEffect means the action is over; after 21 frames the next living member in
            // slot order gets the turn or, after the last, the round passes to the enemies.
            if (awaitingEffect)
            {
                currentSkill = null;
                if (++waitFrames > 20)
                {
                    awaitingEffect = false;
                    waitFrames = 0;
                    // Example with three members where member 1 is down: from slot 0 the turn
                    // jumps to slot 2, and from slot 2 it returns to 0 with enemyTurn set. Slot 2
                    // leaves currentPlayer on the first living member for the next round.
                    switch (playerCount)
                    {
                    case 1:
                        enemyTurn = true;
                        break;
                    case 2:
                        if (currentPlayer == 0)
                        {
                            if (players[1].hp > 0)
                            {
                                currentPlayer++;
                            }
                            else
                            {
                                currentPlayer = 0;
                                enemyTurn = true;
                            }
                        }
                        else if (currentPlayer == 1)
                        {
                            currentPlayer = 0;
                            enemyTurn = true;
                        }
                        break;
                    case 3:
                        if (currentPlayer == 0)
                        {
                            if (players[1].hp > 0)
                            {
                                currentPlayer++;
                            }
                            else if (players[2].hp > 0)
                            {
                                currentPlayer = 2;
                            }
                            else
                            {
                                currentPlayer = 0;
                                enemyTurn = true;
                            }
                        }
                        else if (currentPlayer == 1)
                        {
                            if (players[2].hp > 0)
                            {
                                currentPlayer++;
                            }
                            else
                            {
                                currentPlayer = 0;
                                enemyTurn = true;
                            }
                        }
                        else if (currentPlayer == 2)
                        {
                            if (players[0].hp > 0)
                            {
                                currentPlayer = 0;
                                enemyTurn = true;
                            }
                            else
                            {
                                if (players[1].hp > 0)
                                {
                                    currentPlayer = 1;
                                }
                                enemyTurn = true;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    // checkTurnEnd then routes to state 10 if enemyTurn was set, or back to the
                    // command menu for the next member.
                    checkTurnEnd();
                    return;
                }
            }
            break;
        }
        case 1:
        case 2:
        {
            // Strike finished: damage is applied to the chosen enemy and clamped at 0. calcDamage
            // has no random part, so calling it again for the popup shows the amount just
            // subtracted. Pose 9 then takes the member back.
            if (player.finished)
            {
                enemies[targetEnemy].hp -= calcDamage(players[currentPlayer], enemies[targetEnemy], false);
                if (enemies[targetEnemy].hp <= 0)
                {
                    enemies[targetEnemy].hp = 0;
                }
                if (doubleDamage)
                {
                    addPopup(String.valueOf(calcDamage(players[currentPlayer], enemies[targetEnemy], false)),
                        target.x, target.y, false, 2);
                }
                else
                {
                    addPopup(String.valueOf(calcDamage(players[currentPlayer], enemies[targetEnemy], false)),
                        target.x, target.y, false, 1);
                }
                if (enemies[targetEnemy].hp <= 0)
                {
                    showHitEffect = false;
                }
                player.setAction(9, true);
                return;
            }
            break;
        }
        case 3:
        {
            // Cast using the generic pose 3. applySkill runs whenever the pose is on the skill's
            // triggerFrame, and the damage, healing and status land when the pose finishes.
            if (currentSkill != null)
            {
                if (player.getFrame() == currentSkill.triggerFrame)
                {
                    applySkill(currentSkill, currentPlayer);
                }
                if (player.finished)
                {
                    // scope 0 targets enemies, scope 1 allies. Each enemy hit also receives the
                    // skill's status and duration; status 1 stores power as a drain and status 3
                    // stores power2 as an HP change, both applied by resolveEnemyAttack after
                    // enemy moves.
                    if (currentSkill.scope == 0)
                    {
                        if (singleTarget)
                        {
                            enemies[targetEnemy].hp -= calcDamage(players[currentPlayer], enemies[targetEnemy], true);
                            if (currentSkill.power != 0)
                            {
                                if (doubleDamage)
                                {
                                    addPopup(String.valueOf(
                                        calcDamage(players[currentPlayer], enemies[targetEnemy], true)),
                                        target.x, target.y, false, 2);
                                }
                                else
                                {
                                    addPopup(String.valueOf(
                                        calcDamage(players[currentPlayer], enemies[targetEnemy], true)),
                                        target.x, target.y, false, 1);
                                }
                            }
                            showHitEffect = true;
                            target.setAction(4, true);
                            target.statusTurns = currentSkill.duration;
                            target.statusEffect = currentSkill.status;
                            switch (currentSkill.status)
                            {
                            case 1:
                                if (currentSkill.power != 0)
                                {
                                    target.hpDrain = currentSkill.power;
                                }
                                break;
                            case 3:
                                if (currentSkill.power2 != 0)
                                {
                                    target.hpDelta = currentSkill.power2;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        else
                        {
                            // All-enemy form: every enemy not yet flagged 64 takes the hit,
                            // including one whose HP reached 0 earlier in this turn, since the
                            // flag is only set in checkTurnEnd.
                            for (int ei = playerCount; ei < playerCount + enemyCount; ei++)
                            {
                                Actor unit = findUnit(ei);
                                if (!unit.hasFlag(64))
                                {
                                    enemies[ei - playerCount].hp -= calcDamage(
                                        players[currentPlayer], enemies[ei - playerCount], true);
                                    if (currentSkill.power != 0)
                                    {
                                        if (doubleDamage)
                                        {
                                            addPopup(String.valueOf(calcDamage(
                                                players[currentPlayer], enemies[ei - playerCount], true)),
                                                unit.x, unit.y, false, 2);
                                        }
                                        else
                                        {
                                            addPopup(String.valueOf(calcDamage(
                                                players[currentPlayer], enemies[ei - playerCount], true)),
                                                unit.x, unit.y, false, 1);
                                        }
                                    }
                                    if (enemies[ei - playerCount].hp <= 0)
                                    {
                                        enemies[ei - playerCount].hp = 0;
                                    }
                                    showHitEffect = true;
                                    unit.setAction(4, true);
                                    unit.statusTurns = currentSkill.duration;
                                    unit.statusEffect = currentSkill.status;
                                    switch (currentSkill.status)
                                    {
                                    case 1:
                                        if (currentSkill.power != 0)
                                        {
                                            unit.hpDrain = currentSkill.power;
                                        }
                                        break;
                                    case 3:
                                        if (currentSkill.power2 != 0)
                                        {
                                            unit.hpDelta = currentSkill.power2;
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else if (currentSkill.scope == 1)
                    {
                        // Ally form: power2 is an HP change and the skill's bonuses are recorded
                        // for the target; the duration goes on the caster's timer, which nextTurn
                        // counts down.
                        if (singleTarget)
                        {
                            players[targetPlayer].changeHp(currentSkill.power2);
                            addPopup(String.valueOf(currentSkill.power2),
                                findUnit(targetPlayer).x, findUnit(targetPlayer).y, true, 1);
                            attackBonus[targetPlayer] = currentSkill.attackBonus;
                            defenseBonus[targetPlayer] = currentSkill.defenseBonus;
                            player.statusTurns = currentSkill.duration;
                        }
                        else if (currentSkill.revive == 0)
                        {
                            // Reviving all-ally skills (revive 0) apply power2 to every member,
                            // dead or alive, and stand up anyone in pose 7.
                            for (int ai = 0; ai < playerCount; ai++)
                            {
                                players[ai].changeHp(currentSkill.power2);
                                if (this.findUnit(ai).getAction() == 7)
                                {
                                    this.findUnit(ai).setAction(0, true);
                                }
                            }
                        }
                        else
                        {
                            // Other all-ally skills affect living members only.
                            for (int ai = 0; ai < playerCount; ai++)
                            {
                                if (players[ai].hp > 0)
                                {
                                    players[ai].changeHp(currentSkill.power2);
                                    addPopup(String.valueOf(currentSkill.power2),
                                        findUnit(ai).x, findUnit(ai).y, true, 1);
                                    attackBonus[ai] = currentSkill.attackBonus;
                                    defenseBonus[ai] = currentSkill.defenseBonus;
                                }
                            }
                            player.statusTurns = currentSkill.duration;
                        }
                    }
                    // A skill whose curedStatus equals the caster's own status clears it.
                    if (currentSkill.curedStatus == player.statusEffect)
                    {
                        player.statusEffect = 0;
                    }
                }
            }
            break;
        }
        case 4:
        case 5:
        {
            // When a hit or miss reaction ends, every living member returns to idle.
            if (player.finished)
            {
                for (int i2 = 0; i2 < playerCount; i2++)
                {
                    if (players[i2].hp > 0)
                    {
                        findUnit(i2).setAction(0, true);
                    }
                }
            }
            break;
        }
        case 6:
        {
            // Reaction over: back to idle, or to pose 7 if the member's HP is now 0.
            if (!player.finished) break;
            if (players[i].hp <= 0)
            {
                player.setAction(7, true);
            }
            else
            {
                player.setAction(0, true);
            }
            return;
        }
        case 7:
        {
            // A downed member healed above 0 stands up once pose 7 has finished.
            if (players[i].hp > 0 && player.finished)
            {
                player.setAction(0, true);
                return;
            }
            break;
        }
        case 8:
        {
            // Wind-up over: what follows depends on the command chosen in the menu (menuIndex).
            if (!player.finished) break;
            // Basic attack: the member is placed at the target's table position plus its own
            // width, so one enemy at x 33 and a width of 30 give x 63.
            if (menuIndex == 3)
            {
                player.x = enemyX[enemyCount - 1][targetEnemy] + player.width;
                player.y = enemyY[enemyCount - 1][targetEnemy];
                if (doubleDamage)
                {
                    player.setAction(2, true);
                }
                else
                {
                    player.setAction(1, true);
                }
                showHitEffect = true;
                target.setAction(4, true);
                return;
            }
            // Skill from the list. moveMode 0 moves the caster to the enemies; an all-enemy skill
            // against several living enemies keeps the enemy's x but uses the y of the
            // single-member row, 200. castAction 0 spawns the effect now with generic pose 3;
            // otherwise the skill's own pose spawns it at triggerFrame.
            if (menuIndex == 2)
            {
                if (currentSkill.moveMode == 0)
                {
                    if (singleTarget)
                    {
                        player.x = enemyX[enemyCount - 1][targetEnemy] + player.width;
                        player.y = enemyY[enemyCount - 1][targetEnemy];
                    }
                    else if (countAliveEnemies() == 1)
                    {
                        player.x = enemyX[enemyCount - 1][targetEnemy] + player.width;
                        player.y = enemyY[enemyCount - 1][targetEnemy];
                    }
                    else
                    {
                        player.x = enemyX[enemyCount - 1][targetEnemy] + player.width;
                        player.y = playerY[0][0];
                    }
                }
                if (currentSkill.castAction == 0)
                {
                    applySkill(currentSkill, currentPlayer);
                    player.startAction(3, true, false);
                    return;
                }
                player.startAction(currentSkill.castAction, true, false);
                return;
            }
            // The paid move from menu entry 0 moves only horizontally when moveMode is 0, then
            // casts like a listed skill.
            if (menuIndex == 0)
            {
                if (currentSkill.moveMode == 0)
                {
                    player.x = enemyX[enemyCount - 1][targetEnemy] + player.width;
                }
                if (currentSkill.castAction == 0)
                {
                    applySkill(currentSkill, currentPlayer);
                    player.startAction(3, true, false);
                    return;
                }
                player.startAction(currentSkill.castAction, true, false);
                return;
            }
            break;
        }
        case 9:
        {
            // Hit markers hide as soon as the return pose runs; when it ends the result flags
            // reset, the member is back on its table position, and awaitingEffect starts the
            // end-of-turn wait.
            showHitEffect = false;
            if (player.finished)
            {
                doubleDamage = false;
                missed = false;
                dodged = false;
                player.x = playerX[playerCount - 1][currentPlayer];
                player.y = playerY[playerCount - 1][currentPlayer];
                player.setAction(0, true);
                awaitingEffect = true;
                return;
            }
            break;
        }
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        {
            // Skill-specific cast poses. Delivery matches pose 3, except that a power-0 skill puts
            // enemies in pose 6 instead of the hit pose, heals with power2 0 show no number, and
            // the ending also starts the tint fade-out and decides how the caster leaves.
            if (player.getFrame() == currentSkill.triggerFrame)
            {
                applySkill(currentSkill, currentPlayer);
            }
            if (player.finished)
            {
                if (currentSkill.scope == 0)
                {
                    if (singleTarget)
                    {
                        enemies[targetEnemy].hp -= calcDamage(players[currentPlayer], enemies[targetEnemy], true);
                        if (currentSkill.power != 0)
                        {
                            if (doubleDamage)
                            {
                                addPopup(String.valueOf(
                                    calcDamage(players[currentPlayer], enemies[targetEnemy], true)),
                                    target.x, target.y, false, 2);
                            }
                            else
                            {
                                addPopup(String.valueOf(
                                    calcDamage(players[currentPlayer], enemies[targetEnemy], true)),
                                    target.x, target.y, false, 1);
                            }
                        }
                        if (enemies[targetEnemy].hp <= 0)
                        {
                            enemies[targetEnemy].hp = 0;
                        }
                        showHitEffect = true;
                        target.statusTurns = currentSkill.duration;
                        target.statusEffect = currentSkill.status;
                        if (currentSkill.power != 0)
                        {
                            target.setAction(4, true);
                        }
                        else
                        {
                            target.setAction(6, true);
                        }
                        switch (currentSkill.status)
                        {
                        case 1:
                            if (currentSkill.power != 0)
                            {
                                target.hpDrain = currentSkill.power;
                            }
                            break;
                        case 3:
                            if (currentSkill.power2 != 0)
                            {
                                target.hpDelta = currentSkill.power2;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    else
                    {
                        for (int ei = playerCount; ei < playerCount + enemyCount; ei++)
                        {
                            Actor unit = findUnit(ei);
                            if (!unit.hasFlag(64))
                            {
                                enemies[ei - playerCount].hp -= calcDamage(
                                    players[currentPlayer], enemies[ei - playerCount], true);
                                if (currentSkill.power != 0)
                                {
                                    if (doubleDamage)
                                    {
                                        addPopup(String.valueOf(calcDamage(
                                            players[currentPlayer], enemies[ei - playerCount], true)),
                                            unit.x, unit.y, false, 2);
                                    }
                                    else
                                    {
                                        addPopup(String.valueOf(calcDamage(
                                            players[currentPlayer], enemies[ei - playerCount], true)),
                                            unit.x, unit.y, false, 1);
                                    }
                                }
                                if (enemies[ei - playerCount].hp <= 0)
                                {
                                    enemies[ei - playerCount].hp = 0;
                                }
                                showHitEffect = true;
                                unit.statusTurns = currentSkill.duration;
                                unit.statusEffect = currentSkill.status;
                                if (currentSkill.power != 0)
                                {
                                    unit.setAction(4, true);
                                }
                                else
                                {
                                    unit.setAction(6, true);
                                }
                                switch (currentSkill.status)
                                {
                                case 1:
                                    if (currentSkill.power != 0)
                                    {
                                        unit.hpDrain = currentSkill.power;
                                    }
                                    break;
                                case 3:
                                    if (currentSkill.power2 != 0)
                                    {
                                        unit.hpDelta = currentSkill.power2;
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (currentSkill.scope == 1)
                {
                    if (singleTarget)
                    {
                        if (currentSkill.power2 != 0)
                        {
                            players[targetPlayer].changeHp(currentSkill.power2);
                            addPopup(String.valueOf(currentSkill.power2),
                                findUnit(targetPlayer).x, findUnit(targetPlayer).y, true, 1);
                        }
                        attackBonus[targetPlayer] = currentSkill.attackBonus;
                        defenseBonus[targetPlayer] = currentSkill.defenseBonus;
                        player.statusTurns = currentSkill.duration;
                    }
                    else if (currentSkill.revive == 0)
                    {
                        for (int ai = 0; ai < playerCount; ai++)
                        {
                            players[ai].changeHp(currentSkill.power2);
                            if (this.findUnit(ai).getAction() == 7)
                            {
                                this.findUnit(ai).setAction(0, true);
                            }
                        }
                    }
                    else
                    {
                        for (int ai = 0; ai < playerCount; ai++)
                        {
                            if (players[ai].hp > 0)
                            {
                                if (currentSkill.power2 != 0)
                                {
                                    players[ai].changeHp(currentSkill.power2);
                                    addPopup(String.valueOf(currentSkill.power2),
                                        findUnit(ai).x, findUnit(ai).y, true, 1);
                                }
                                attackBonus[ai] = currentSkill.attackBonus;
                                defenseBonus[ai] = currentSkill.defenseBonus;
                            }
                        }
                        player.statusTurns = currentSkill.duration;
                    }
                }
                // The tint fade-out starts from full alpha; paint lowers it by 50 per frame.
                flashDirection = 1;
                flashAlpha = 255;
                // moveMode 0 casters walk back through pose 9; moveMode 1 casters never moved, so
                // the end-of-turn wait starts at once.
                if (currentSkill.moveMode == 0)
                {
                    player.setAction(9, true);
                }
                else if (currentSkill.moveMode == 1)
                {
                    showHitEffect = false;
                    doubleDamage = false;
                    missed = false;
                    dodged = false;
                    awaitingEffect = true;
                    player.setAction(0, true);
                }
                if (currentSkill.curedStatus == player.statusEffect)
                {
                    player.statusEffect = 0;
                }
                // Reviving skills stand up any member who is alive again but still in pose 7.
                if (currentSkill.revive == 0)
                {
                    for (int ai = 0; ai < playerCount; ai++)
                    {
                        if (players[ai].hp > 0 && findUnit(ai).getAction() == 7)
                        {
                            findUnit(ai).setAction(0, true);
                        }
                    }
                }
                // Clearing currentSkill stops paint's skill tint.
                currentSkill = null;
                effect = null;
                return;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Enemy-side counterpart of resolvePlayerAttack, also called every frame from paint. During
     * the party's turn it follows enemy slot i, so hit reactions play; during the enemies' turn it
     * drives enemy targetIdx, which paint passes as currentEnemy.
     */
    private void resolveEnemyAttack(int i, int targetIdx)
    {
        Actor enemy;
        if (!enemyTurn)
        {
            enemy = findUnit(i + playerCount);
        }
        else
        {
            enemy = findUnit(targetIdx + playerCount);
        }
        // A defeated enemy does nothing except move targetEnemy to another enemy with HP, if any,
        // trying 0→1→2, 1→2→0 and 2→0→1 with three enemies, so the party's next attack has a
        // living target.
        if (enemy.hasFlag(64))
        {
            switch (enemyCount)
            {
            case 1:
                break;
            case 2:
                if (targetEnemy == 0)
                {
                    if (enemies[1].hp > 0)
                    {
                        targetEnemy = 1;
                    }
                }
                else if (targetEnemy == 1)
                {
                    if (enemies[0].hp > 0)
                    {
                        targetEnemy = 0;
                    }
                }
                break;
            case 3:
                if (targetEnemy == 0)
                {
                    if (enemies[1].hp > 0)
                    {
                        targetEnemy = 1;
                    }
                    else if (enemies[2].hp > 0)
                    {
                        targetEnemy = 2;
                    }
                }
                else if (targetEnemy == 1)
                {
                    if (enemies[2].hp > 0)
                    {
                        targetEnemy = 2;
                    }
                    else if (enemies[0].hp > 0)
                    {
                        targetEnemy = 0;
                    }
                }
                else
                {
                    if (enemies[0].hp > 0)
                    {
                        targetEnemy = 0;
                    }
                    else if (enemies[1].hp > 0)
                    {
                        targetEnemy = 1;
                    }
                }
                break;
            default:
                break;
            }
            return;
        }
        switch (enemy.getAction())
        {
        case 0:
            // An enemy's attack has ended; after 21 frames the next living enemy acts, or the
            // round ends with nextTurn.
            if (!awaitingHit) break;
            if (++enemyWaitFrames > 20)
            {
                awaitingHit = false;
                enemyWaitFrames = 0;
                // With three enemies and enemy 1 dead, enemy 0 hands over to enemy 2; after enemy
                // 2 the round always ends.
                switch (enemyCount)
                {
                case 1:
                    currentEnemy = 0;
                    nextTurn();
                    break;
                case 2:
                    if (currentEnemy == 0)
                    {
                        if (enemies[1].hp > 0)
                        {
                            currentEnemy++;
                        }
                        else
                        {
                            currentEnemy = 0;
                            nextTurn();
                        }
                    }
                    else if (currentEnemy == 1)
                    {
                        currentEnemy = 0;
                        nextTurn();
                    }
                    break;
                case 3:
                    if (currentEnemy == 0)
                    {
                        if (enemies[1].hp > 0)
                        {
                            currentEnemy++;
                        }
                        else if (enemies[2].hp > 0)
                        {
                            currentEnemy = 2;
                        }
                        else
                        {
                            currentEnemy = 0;
                            nextTurn();
                        }
                    }
                    else if (currentEnemy == 1)
                    {
                        if (enemies[2].hp > 0)
                        {
                            currentEnemy++;
                        }
                        else
                        {
                            currentEnemy = 0;
                            nextTurn();
                        }
                    }
                    else if (currentEnemy == 2)
                    {
                        if (enemies[0].hp > 0)
                        {
                            currentEnemy = 0;
                            nextTurn();
                        }
                        else
                        {
                            if (enemies[1].hp > 0)
                            {
                                currentEnemy = 1;
                            }
                            nextTurn();
                        }
                    }
                    break;
                default:
                    break;
                }
                // checkTurnEnd sends the scene to state 10 for the next enemy, or to state 0 once
                // nextTurn has cleared enemyTurn.
                checkTurnEnd();
                // per-turn regeneration and drain effects
                for (int wi = 0; wi < playerCount; wi++)
                {
                    // These effects run after each enemy move, not once per round: with three
                    // enemies acting, a drain of 10 takes 30 HP per round from a unit whose timer
                    // is still running.
                    if (!units[wi].hasFlag(64) && units[wi].statusTurns != 0)
                    {
                        if (units[wi].hpDelta != 0)
                        {
                            this.players[wi].changeHp(units[wi].hpDelta);
                            this.addPopup(String.valueOf(Math.abs(units[wi].hpDelta)),
                                units[wi].x, units[wi].y - 6, true, 1);
                        }
                        if (units[wi].hpDrain != 0)
                        {
                            this.players[wi].changeHp(-units[wi].hpDrain);
                            this.addPopup(String.valueOf(Math.abs(units[wi].hpDrain)),
                                units[wi].x, units[wi].y - 6, true, 1);
                            units[wi].setAction(6, true);
                        }
                    }
                }
                // Enemies follow the same rule on enemies[], with slot wi pairing with enemy wi -
                // playerCount.
                for (int wi = playerCount; wi < units.length; wi++)
                {
                    if (!units[wi].hasFlag(64) && units[wi].statusTurns != 0)
                    {
                        if (units[wi].hpDelta != 0)
                        {
                            this.enemies[wi - playerCount].changeHp(units[wi].hpDelta);
                            this.addPopup(String.valueOf(Math.abs(units[wi].hpDelta)),
                                units[wi].x, units[wi].y - 6, true, 1);
                        }
                        if (units[wi].hpDrain != 0)
                        {
                            this.enemies[wi - playerCount].changeHp(-units[wi].hpDrain);
                            this.addPopup(String.valueOf(Math.abs(units[wi].hpDrain)),
                                units[wi].x, units[wi].y - 6, true, 1);
                            units[wi].setAction(6, true);
                        }
                    }
                }
            }
            break;
        case 1:
        {
            // Strike finished. The first three sheet groups continue to pose 8, which resolves the
            // hit; the last group resolves it here and returns home in one step.
            if (!enemy.finished) break;
            switch (enemy.spriteIndex)
            {
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 48:
            case 49:
            case 50:
            case 51:
            case 64:
                enemy.setAction(8, true);
                return;
            case 40:
            case 41:
                enemy.setAction(8, true);
                return;
            case 42:
            case 43:
            case 44:
                enemy.setAction(8, true);
                break;
            case 45:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
                enemy.x = enemyX[enemyCount - 1][currentEnemy];
                enemy.y = enemyY[enemyCount - 1][currentEnemy];
                // The miss roll uses the targeted member's vitality; a miss shows a text popup and
                // pose 5 on the member.
                if (rollMiss(players[enemyTarget]))
                {
                    missed = true;
                    addPopup("未击中", findUnit(enemyTarget).x, findUnit(enemyTarget).y, true, 1);
                    findUnit(enemyTarget).setAction(5, true);
                }
                else
                {
                    // HP is clamped at 0 and a member reaching 0 is set to pose 7.
                    players[enemyTarget].hp -= calcDamage(enemies[currentEnemy], players[enemyTarget], false);
                    if (players[enemyTarget].hp <= 0)
                    {
                        players[enemyTarget].hp = 0;
                        findUnit(enemyTarget).setAction(7, true);
                    }
                    addPopup(String.valueOf(calcDamage(enemies[currentEnemy], players[enemyTarget], false)),
                        findUnit(enemyTarget).x, findUnit(enemyTarget).y, true, 1);
                    findUnit(enemyTarget).setAction(4, true);
                }
                // awaitingHit starts the 21-frame wait in pose 0 that hands over to the next
                // enemy.
                awaitingHit = true;
                enemy.setAction(0, true);
                return;
            default:
                break;
            }
            return;
        }
        case 2:
            return;
        // Cast finished: the enemy's skill is delivered to the party, then the enemy ends its move
        // by sheet group as after a strike. Members brought to 0 here are flagged 64, which hides
        // them in paint.
        case 3:
            if (!enemy.finished) break;
            if (currentSkill.scope == 0)
            {
                if (singleTarget)
                {
                    players[targetEnemy].hp -= calcDamage(enemies[currentPlayer], players[targetEnemy], true);
                    if (doubleDamage)
                    {
                        addPopup(String.valueOf(calcDamage(enemies[currentPlayer], players[targetEnemy], true) / currentSkill.hitCount),
                            findUnit(enemyTarget).x, findUnit(enemyTarget).y, false, 2);
                    }
                    else
                    {
                        addPopup(String.valueOf(calcDamage(enemies[currentPlayer], players[targetEnemy], true) / currentSkill.hitCount),
                            findUnit(enemyTarget).x, findUnit(enemyTarget).y, false, 1);
                    }
                    if (players[targetEnemy].hp <= 0)
                    {
                        players[targetEnemy].hp = 0;
                        findUnit(enemyTarget).setFlag(64, true);
                    }
                    showHitEffect = true;
                    findUnit(enemyTarget).setAction(4, true);
                    findUnit(enemyTarget).statusTurns = currentSkill.duration;
                    findUnit(enemyTarget).statusEffect = currentSkill.status;
                    switch (currentSkill.status)
                    {
                    case 1:
                        if (currentSkill.power != 0)
                        {
                            findUnit(enemyTarget).hpDrain = currentSkill.power;
                        }
                        break;
                    case 3:
                        if (currentSkill.power2 != 0)
                        {
                            findUnit(enemyTarget).hpDelta = currentSkill.power2;
                        }
                        break;
                    default:
                        break;
                    }
                }
                else
                {
                    for (int ui = playerCount; ui < playerCount + enemyCount; ui++)
                    {
                        Actor unit = findUnit(ui);
                        if (!unit.hasFlag(64))
                        {
                            players[ui - playerCount].hp -= calcDamage(enemies[currentPlayer], players[ui - playerCount], true);
                            if (doubleDamage)
                            {
                                for (int hi = 0; hi < currentSkill.hitCount; hi++)
                                {
                                    addPopup(String.valueOf(calcDamage(enemies[currentPlayer], players[ui - playerCount], true) / currentSkill.hitCount),
                                        unit.x, unit.y, false, 2);
                                }
                            }
                            else
                            {
                                for (int hi = 0; hi < currentSkill.hitCount; hi++)
                                {
                                    addPopup(String.valueOf(calcDamage(enemies[currentPlayer], players[ui - playerCount], true) / currentSkill.hitCount),
                                        unit.x, unit.y, false, 1);
                                }
                            }
                            if (players[ui - playerCount].hp <= 0)
                            {
                                players[ui - playerCount].hp = 0;
                                unit.setFlag(64, true);
                            }
                            showHitEffect = true;
                            findUnit(ui - playerCount).setAction(4, true);
                            findUnit(ui - playerCount).statusTurns = currentSkill.duration;
                            findUnit(ui - playerCount).statusEffect = currentSkill.status;
                            switch (currentSkill.status)
                            {
                            case 1:
                                if (currentSkill.power != 0)
                                {
                                    findUnit(ui - playerCount).hpDrain = currentSkill.power;
                                }
                                break;
                            case 3:
                                if (currentSkill.power2 != 0)
                                {
                                    findUnit(ui - playerCount).hpDelta = currentSkill.power2;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            }
            switch (enemy.spriteIndex)
            {
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 48:
            case 49:
            case 50:
            case 51:
            case 64:
                enemy.setAction(8, true);
                return;
            case 40:
            case 41:
                enemy.setAction(8, true);
                return;
            case 42:
            case 43:
            case 44:
                enemy.setAction(8, true);
                break;
            case 45:
            case 46:
            case 47:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
                enemy.x = enemyX[enemyCount - 1][currentEnemy];
                enemy.y = enemyY[enemyCount - 1][currentEnemy];
                if (rollMiss(players[enemyTarget]))
                {
                    missed = true;
                    addPopup("未击中", findUnit(enemyTarget).x, findUnit(enemyTarget).y, true, 1);
                }
                else
                {
                    players[enemyTarget].hp -= calcDamage(enemies[currentEnemy], players[enemyTarget], false);
                    if (players[enemyTarget].hp <= 0)
                    {
                        players[enemyTarget].hp = 0;
                        findUnit(enemyTarget).setAction(7, true);
                    }
                    addPopup(String.valueOf(calcDamage(enemies[currentEnemy], players[enemyTarget], false)),
                        findUnit(enemyTarget).x, findUnit(enemyTarget).y, true, 1);
                }
                awaitingHit = true;
                enemy.setAction(0, true);
                return;
            default:
                break;
            }
            break;
        case 4:
            if (enemy.finished)
            {
                enemy.setAction(0, true);
                return;
            }
            break;
        case 5:
            if (enemy.finished)
            {
                enemy.setAction(0, true);
                return;
            }
            break;
        // An enemy under a status stays in this pose until the status clears.
        case 6:
            if (enemy.finished && enemy.statusEffect == 0)
            {
                enemy.setAction(0, true);
                return;
            }
            break;
        // Opening pose finished: with or without skills the enemy is placed 40 px left of the
        // target's table position and starts strike pose 1; with three members and target slot 2
        // it lands at (133, 253).
        case 7:
            if (!enemy.finished) break;
            if (enemies[currentEnemy].skills.size() != 0)
            {
                enemy.x = playerX[playerCount - 1][enemyTarget] - 40;
                enemy.y = playerY[playerCount - 1][enemyTarget];
                enemy.setAction(1, true);
                return;
            }
            enemy.x = playerX[playerCount - 1][enemyTarget] - 40;
            enemy.y = playerY[playerCount - 1][enemyTarget];
            enemy.setAction(1, true);
            return;
        // Melee resolution: doubleDamage is cleared first so a leftover critical flag does not
        // double this hit, and the enemy is put back on its own position before the miss roll and
        // damage.
        case 8:
            if (!enemy.finished) break;
            doubleDamage = false;
            enemy.x = enemyX[enemyCount - 1][currentEnemy];
            enemy.y = enemyY[enemyCount - 1][currentEnemy];
            if (rollMiss(players[enemyTarget]))
            {
                missed = true;
                addPopup("未击中", findUnit(enemyTarget).x, findUnit(enemyTarget).y, true, 1);
                findUnit(enemyTarget).setAction(5, true);
            }
            else
            {
                players[enemyTarget].hp -= calcDamage(enemies[currentEnemy], players[enemyTarget], false);
                if (players[enemyTarget].hp <= 0)
                {
                    players[enemyTarget].hp = 0;
                    findUnit(enemyTarget).setAction(7, true);
                }
                else
                {
                    findUnit(enemyTarget).setAction(4, true);
                }
                addPopup(String.valueOf(calcDamage(enemies[currentEnemy], players[enemyTarget], false)),
                    findUnit(enemyTarget).x, findUnit(enemyTarget).y, true, 1);
            }
            awaitingHit = true;
            enemy.setAction(0, true);
            return;
        default:
            break;
        }
    }

    /**
     * Pure calculation from the current skill, flags and bonuses; it reads no HP and rolls
     * nothing, so repeated calls agree. Every result is floored at 0.
     */
    private int calcDamage(Combatant attacker, Combatant target, boolean isMagic)
    {
        if (isMagic)
        {
            // A power-0 skill deals nothing. Otherwise the base is magic power plus the skill's
            // power minus the target's magic resist, halved, while a critical keeps the full base:
            // magic power 60, power 40 and resist 2 give 49, or 98 on a critical.
            if (currentSkill.power == 0)
            {
                return currentSkill.power;
            }
            else if (doubleDamage)
            {
                if ((attacker.magicPower + currentSkill.power - target.magicResist) * 2 / 2 <= 0)
                {
                    return 0;
                }
                return (attacker.magicPower + currentSkill.power - target.magicResist) * 2 / 2;
            }
            else
            {
                if ((attacker.magicPower + currentSkill.power - target.magicResist) / 2 <= 0)
                {
                    return 0;
                }
                return (attacker.magicPower + currentSkill.power - target.magicResist) / 2;
            }
        }
        else if (!enemyTurn)
        {
            // The branch follows enemyTurn, not the attacker's side. Party turn: attack plus the
            // current member's attackBonus minus defense, doubled on a critical; attack 72, bonus
            // 0 and defense 20 give 52, or 104.
            if (doubleDamage)
            {
                if ((attacker.attack + attackBonus[currentPlayer] - target.defense) * 2 <= 0)
                {
                    return 0;
                }
                return (attacker.attack + attackBonus[currentPlayer] - target.defense) * 2;
            }
            else
            {
                if (attacker.attack + attackBonus[currentPlayer] - target.defense <= 0)
                {
                    return 0;
                }
                return attacker.attack + attackBonus[currentPlayer] - target.defense;
            }
        }
        else if (defending[enemyTarget])
        {
            // Enemy turn against a defending member: defense plus defenseBonus is subtracted and
            // the result halved, while a critical gives the unhalved value; attack 72, defense 20
            // and bonus 10 give 21.
            if (doubleDamage)
            {
                if ((attacker.attack - (target.defense + defenseBonus[enemyTarget])) * 2 / 2 <= 0)
                {
                    return 0;
                }
                return (attacker.attack - (target.defense + defenseBonus[enemyTarget])) * 2 / 2;
            }
            else
            {
                if ((attacker.attack - (target.defense + defenseBonus[enemyTarget])) / 2 <= 0)
                {
                    return 0;
                }
                return (attacker.attack - (target.defense + defenseBonus[enemyTarget])) / 2;
            }
        }
        else if (doubleDamage)
        {
            // Enemy turn, not defending: the same difference without halving, doubled on a
            // critical; 72 against 30 gives 42.
            if ((attacker.attack - (target.defense + defenseBonus[enemyTarget])) * 2 <= 0)
            {
                return 0;
            }
            return (attacker.attack - (target.defense + defenseBonus[enemyTarget])) * 2;
        }
        else
        {
            if (attacker.attack - (target.defense + defenseBonus[enemyTarget]) <= 0)
            {
                return 0;
            }
            return attacker.attack - (target.defense + defenseBonus[enemyTarget]);
        }
    }

    // creates the skill effect animation and pays its cost
    private void applySkill(Skill skill, int playerIdx)
    {
        // Each call creates a new effect actor from the skill's effect image and action, replacing
        // any previous one.
        effect = new Actor();
        effect.init(0, skill.effectImage, 0);
        effect.setAction(skill.effectAction, true);
        // MP is charged only on the party's turn; handleSkillMenu already checked that mp covers
        // the cost. Enemy-cast effects get flag 1 instead.
        if (!enemyTurn)
        {
            players[playerIdx].changeMp(-skill.cost);
        }
        else
        {
            effect.setFlag(1, true);
        }
        // screenFlash 0 starts a 10-frame strobe; flash 0 starts the white tint fading in from
        // alpha 0, which paint draws only when flashColor is not "0".
        if (skill.screenFlash == 0)
        {
            strobeFrames = 10;
        }
        if (skill.flash == 0)
        {
            flashAlpha = 0;
            flashDirection = 0;
        }
        // Only single-target effects are positioned here; all-target effects are drawn at the
        // targetXs and targetYs snapshot in paint.
        if (!singleTarget) return;
        if (skill.scope == 0)
        {
            effect.x = findUnit(targetEnemy + playerCount).x;
            effect.y = findUnit(targetEnemy + playerCount).y;
        }
        else if (skill.scope == 1)
        {
            effect.x = findUnit(targetPlayer).x;
            effect.y = findUnit(targetPlayer).y;
        }
    }

    /**
     * Applies a bag item to targetPlayer (targetScope 0) or to every member (targetScope 1). The
     * revive field picks the kind: 0 restores HP and MP on living members only, 1 restores even a
     * downed member, 2–4 cure status 1–3 when present, 5 cures any status. The caller removes the
     * item from the bag.
     */
    private void applyItem(Item item)
    {
        switch (item.targetScope)
        {
        case 0:
        {
            Combatant p = players[targetPlayer];
            switch (item.revive)
            {
            // Downed members get a 0 popup for each resource the item would restore instead of the
            // heal. HP numbers appear 6 px above the member in style 1, MP numbers 6 px below in
            // style 3.
            case 0:
                if (p.hp > 0)
                {
                    if (item.hpRestore > 0)
                    {
                        p.changeHp(item.hpRestore);
                        addPopup(String.valueOf(Math.abs(item.hpRestore)),
                            findUnit(targetPlayer).x, findUnit(targetPlayer).y - 6, true, 1);
                    }
                    if (item.mpRestore > 0)
                    {
                        p.changeMp(item.mpRestore);
                        addPopup(String.valueOf(Math.abs(item.mpRestore)),
                            findUnit(targetPlayer).x, findUnit(targetPlayer).y + 6, true, 3);
                    }
                }
                else
                {
                    if (item.hpRestore > 0)
                    {
                        addPopup(String.valueOf(0), findUnit(targetPlayer).x, findUnit(targetPlayer).y - 6, true, 1);
                    }
                    if (item.mpRestore > 0)
                    {
                        addPopup(String.valueOf(0), findUnit(targetPlayer).x, findUnit(targetPlayer).y + 6, true, 3);
                    }
                }
                return;
            // After the restore every member above 0 HP is set back to idle, which stands up the
            // revived one.
            case 1:
                if (item.hpRestore > 0)
                {
                    p.changeHp(item.hpRestore);
                    addPopup(String.valueOf(Math.abs(item.hpRestore)),
                        findUnit(targetPlayer).x, findUnit(targetPlayer).y - 6, true, 1);
                }
                if (item.mpRestore > 0)
                {
                    p.changeMp(item.mpRestore);
                    addPopup(String.valueOf(Math.abs(item.mpRestore)),
                        findUnit(targetPlayer).x, findUnit(targetPlayer).y + 6, true, 3);
                }
                for (int ai = 0; ai < players.length; ai++)
                {
                    if (players[ai].hp > 0)
                    {
                        findUnit(ai).setAction(0, true);
                    }
                }
                return;
            // Cures leave the switch only when the status matches, then clear both the status and
            // its timer; any other kind value does nothing.
            case 2:
                if (findUnit(targetPlayer).statusEffect != 1) return;
                break;
            case 3:
                if (findUnit(targetPlayer).statusEffect != 2) return;
                break;
            case 4:
                if (findUnit(targetPlayer).statusEffect != 3) return;
                break;
            case 5:
                break;
            default:
                return;
            }
            findUnit(targetPlayer).statusEffect = 0;
            findUnit(targetPlayer).statusTurns = 0;
            return;
        }
        case 1:
        {
            // Same rules for each member in turn, with continue moving to the next member; unlike
            // the single form, the all-member revive resets no poses.
            for (int i = 0; i < playerCount; i++)
            {
                Combatant p = players[i];
                switch (item.revive)
                {
                case 0:
                    if (p.hp > 0)
                    {
                        if (item.hpRestore > 0)
                        {
                            p.changeHp(item.hpRestore);
                            addPopup(String.valueOf(Math.abs(item.hpRestore)),
                                findUnit(i).x, findUnit(i).y - 6, true, 1);
                        }
                        if (item.mpRestore > 0)
                        {
                            p.changeMp(item.mpRestore);
                            addPopup(String.valueOf(Math.abs(item.mpRestore)),
                                findUnit(i).x, findUnit(i).y + 6, true, 3);
                        }
                    }
                    else
                    {
                        if (item.hpRestore > 0)
                        {
                            addPopup(String.valueOf(0), findUnit(i).x, findUnit(i).y - 6, true, 1);
                        }
                        if (item.mpRestore > 0)
                        {
                            addPopup(String.valueOf(0), findUnit(i).x, findUnit(i).y + 6, true, 3);
                        }
                    }
                    continue;
                case 1:
                    if (item.hpRestore > 0)
                    {
                        p.changeHp(item.hpRestore);
                        addPopup(String.valueOf(Math.abs(item.hpRestore)),
                            findUnit(i).x, findUnit(i).y - 6, true, 1);
                    }
                    if (item.mpRestore > 0)
                    {
                        p.changeMp(item.mpRestore);
                        addPopup(String.valueOf(Math.abs(item.mpRestore)),
                            findUnit(i).x, findUnit(i).y + 6, true, 3);
                    }
                    continue;
                case 2:
                    if (findUnit(i).statusEffect != 1) continue;
                    break;
                case 3:
                    if (findUnit(i).statusEffect != 2) continue;
                    break;
                case 4:
                    if (findUnit(i).statusEffect != 3) continue;
                    break;
                case 5:
                    break;
                default:
                    continue;
                }
                findUnit(i).statusEffect = 0;
                findUnit(i).statusTurns = 0;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Key handling by state; states 1, 10 and 11 take no keys and advance in paint instead.
     */
    public final void handleInput()
    {
        switch (state)
        {
        case 0:
            // Key mask 176 runs the highlighted command.
            if (GameEngine.isKeyPressed(176))
            {
                handleMenuChoice(menuIndex);
                return;
            }
            // The other masks move around the cross-shaped layout of menuPositions: 1026 cycles
            // the middle row 2→3→4→2 and jumps to 4 from the other entries, 513 cycles it the
            // other way and jumps to 2.
            if (GameEngine.isKeyPressed(1026))
            {
                if (menuIndex != 0 && menuIndex != 1 && menuIndex != 5)
                {
                    if (menuIndex == 2)
                    {
                        menuIndex++;
                        return;
                    }
                    if (menuIndex == 3)
                    {
                        menuIndex++;
                        return;
                    }
                    if (menuIndex == 4)
                    {
                        menuIndex = 2;
                        return;
                    }
                    break;
                }
                menuIndex = 4;
                return;
            }
            if (GameEngine.isKeyPressed(513))
            {
                if (menuIndex != 0 && menuIndex != 1 && menuIndex != 5)
                {
                    if (menuIndex == 2)
                    {
                        menuIndex = 4;
                        return;
                    }
                    if (menuIndex == 3)
                    {
                        menuIndex--;
                        return;
                    }
                    if (menuIndex == 4)
                    {
                        menuIndex--;
                        return;
                    }
                    break;
                }
                menuIndex = 2;
                return;
            }
            // Mask 260 moves 5→3, any middle-row entry→1, 1→0 and 0→5; mask 2056 moves 0→1, 1→3,
            // any middle-row entry→5 and 5→0.
            if (GameEngine.isKeyPressed(260))
            {
                if (menuIndex == 0)
                {
                    menuIndex = menuLabels.length - 1;
                    return;
                }
                if (menuIndex == 1)
                {
                    menuIndex--;
                    return;
                }
                if (menuIndex == 2)
                {
                    menuIndex = 1;
                    return;
                }
                if (menuIndex == 3)
                {
                    menuIndex = 1;
                    return;
                }
                if (menuIndex == 4)
                {
                    menuIndex = 1;
                    return;
                }
                if (menuIndex == menuLabels.length - 1)
                {
                    menuIndex = 3;
                    return;
                }
                break;
            }
            if (GameEngine.isKeyPressed(2056))
            {
                if (menuIndex == 0)
                {
                    menuIndex = 1;
                    return;
                }
                if (menuIndex == 1)
                {
                    menuIndex = 3;
                    return;
                }
                if (menuIndex == 2)
                {
                    menuIndex = menuLabels.length - 1;
                    return;
                }
                if (menuIndex == 4)
                {
                    menuIndex = menuLabels.length - 1;
                    return;
                }
                if (menuIndex == 3)
                {
                    menuIndex = menuLabels.length - 1;
                    return;
                }
                if (menuIndex == menuLabels.length - 1)
                {
                    menuIndex = 0;
                    return;
                }
            }
            break;
        case 4:
            handleEnemySelect();
            return;
        case 5:
            handleAllySelect();
            return;
        case 6:
            handleSkillMenu();
            return;
        case 7:
            handleItemMenu();
            return;
        case 8:
            handleResults();
            return;
        case 9:
            handleShopMenu();
            return;
        case 12:
            handlePopupInput();
            return;
        case 13:
            handleRevivePrompt();
            break;
        default:
            break;
        }
    }

    /**
     * Starts a fresh party round after a revive: clears any pending enemy wait, runs nextTurn and
     * gives slot 0 the turn.
     */
    public final void restartTurn()
    {
        awaitingHit = false;
        enemyWaitFrames = 0;
        nextTurn();
        currentPlayer = 0;
        checkTurnEnd();
    }

    /**
     * Same defeat path as a wipe in battle mode 2: result 3, results page 1, state 8.
     */
    private void endBattleDefeat()
    {
        state = 0;
        battleEnded = true;
        resultPhase = 1;
        battleResult = 3;
        state = 8;
    }

    /**
     * State 13 keys: mask 32 takes the revive offer, mask 64 gives up and goes to the defeat
     * result.
     */
    private void handleRevivePrompt()
    {
        if (GameEngine.isKeyPressed(32))
        {
            // Both navigation modes behave alike: with flags[5] equal to 1 a purchase dialog is
            // prepared and shown, and nothing happens if prepare returns false; otherwise every
            // member is refilled to full HP and MP and the round restarts. Other modes ignore the
            // key.
            switch (Navigation.getMode())
            {
            case 0:
                if (GameEngine.flags[5] == 1)
                {
                    if (game.dialog.prepare(7, GameEngine.buyLabels[5], 1, 0, false, false, 2))
                    {
                        game.keyReleased(0);
                        game.dialog.show(game.dialog);
                        return;
                    }
                    break;
                }
                for (int i = 0; i < playerCount; i++)
                {
                    players[i].changeHp(players[i].maxHp);
                    players[i].changeMp(players[i].maxMp);
                    if (players[i].hp > 0)
                    {
                        findUnit(i).setAction(0, true);
                    }
                }
                restartTurn();
                return;
            case 1:
                if (GameEngine.flags[5] != 1)
                {
                    for (int i = 0; i < playerCount; i++)
                    {
                        players[i].changeHp(players[i].maxHp);
                        players[i].changeMp(players[i].maxMp);
                        if (players[i].hp > 0)
                        {
                            findUnit(i).setAction(0, true);
                        }
                    }
                    restartTurn();
                    return;
                }
                if (game.dialog.prepare(7, GameEngine.buyLabels[5], 1, 0, false, false, 2))
                {
                    game.keyReleased(0);
                    game.dialog.show(game.dialog);
                }
                break;
            default:
                break;
            }
            return;
        }
        if (GameEngine.isKeyPressed(64))
        {
            endBattleDefeat();
        }
    }

    /**
     * Opens the shop on its first entry with that entry's description as the message.
     */
    private void openShop()
    {
        shopIndex = 0;
        showMessage(shopDescriptions[shopIndex]);
        state = 9;
    }

    /**
     * Confirm buys the entry when gold covers its price: entry 0 refills HP and MP of living
     * members, entry 1 only MP. No turn is spent; the scene returns to the command menu for the
     * same member. Short funds only change the message, and mask 2316 reselects entry 0.
     */
    private void handleShopMenu()
    {
        if (GameEngine.isKeyPressed(176))
        {
            if (GameEngine.gold >= shopPrices[shopIndex])
            {
                GameEngine.addMessage("购买成功");
                for (int i = 0; i < playerCount; i++)
                {
                    if (players[i].hp > 0)
                    {
                        if (shopIndex == 0)
                        {
                            players[i].changeHp(players[i].maxHp);
                        }
                        players[i].changeMp(players[i].maxMp);
                    }
                }
                GameEngine.addGold(-shopPrices[shopIndex], false);
                state = 0;
                return;
            }
            showMessage("金钱不足");
            return;
        }
        if (GameEngine.isKeyPressed(64))
        {
            state = 0;
            return;
        }
        if (GameEngine.isKeyPressed(2316))
        {
            shopIndex = 0;
            showMessage(shopDescriptions[shopIndex]);
        }
    }

    // centered popup box, closed with the confirm key
    private void showPopup(String text)
    {
        popupText = text;
        // The box is one text row plus 10 px tall, full screen width and centred on y 160; the
        // text is centred horizontally, so a 96 px text starts at x 72.
        popupHeight = GameEngine.rowHeight + 10;
        popupWidth = 240;
        popupX = (240 - GameEngine.font.stringWidth(text)) >> 1;
        popupY = 160 - popupHeight / 2;
        // The current state is saved so that confirm in state 12 returns to it.
        savedState = state;
        state = 12;
    }

    private static void paintPopup(Graphics g)
    {
        GameEngine.drawFramedPanel(g, GameEngine.getImage(58), 0, popupY, popupWidth, popupHeight, 7160099, 16711552);
        GameEngine.drawBlackText(g, popupText, popupX, popupY + 5);
    }

    private void handlePopupInput()
    {
        if (GameEngine.isKeyPressed(176))
        {
            state = savedState;
        }
    }

    /**
     * Starts the command at index choice; every branch moves to the state that collects its
     * target, except defend, which takes effect at once.
     */
    private void handleMenuChoice(int choice)
    {
        switch (choice)
        {
        case 0:
            // The move needs more than 10000 money, and exactly 10000 is not enough. The money is
            // taken when the target is confirmed, so cancelling costs nothing.
            if (GameEngine.gold > 10000)
            {
                singleTarget = false;
                selectedSkill = GameEngine.skillDefs[34];
                openEnemySelect();
                return;
            }
            GameEngine.addMessage("金钱不足.5键继续");
            return;
        // Defend marks the member, then state 11 shows its message and after 16 frames starts the
        // usual end-of-turn wait.
        case 1:
            idleFrames = 0;
            state = 11;
            defending[currentPlayer] = true;
            break;
        // phase is reset so paint starts the skill effect drawing from its first step.
        case 2:
            phase = 0;
            openSkillMenu();
            return;
        // The basic attack always targets one enemy.
        case 3:
            singleTarget = true;
            openEnemySelect();
            return;
        case 4:
            openItemMenu();
            return;
        case 5:
            openShop();
            return;
        default:
            break;
        }
    }

    private void openEnemySelect()
    {
        state = 4;
    }

    private void cancelEnemySelect()
    {
        state = 0;
    }

    /**
     * State 4 keys: cancel returns to the menu, confirm rolls the hit chances and starts the
     * member's wind-up pose 8 in state 1, and the two target keys step through enemies with HP
     * when a single target is being chosen.
     */
    private void handleEnemySelect()
    {
        if (GameEngine.isKeyPressed(64))
        {
            cancelEnemySelect();
            return;
        }
        if (GameEngine.isKeyPressed(176))
        {
            // Basic attack: the miss roll uses the enemy's vitality; if it passes, the critical
            // roll uses the member's agility and luck. The wind-up starts either way, and missed
            // is read when drawing the hit marker.
            if (menuIndex == 3)
            {
                if (rollMiss(enemies[targetEnemy]))
                {
                    missed = true;
                }
                else
                {
                    if (rollCritical(players[currentPlayer]))
                    {
                        doubleDamage = true;
                    }
                    pointer.setAction(0, true);
                }
                findUnit(currentPlayer).setAction(8, true);
                state = 1;
                return;
            }
            // Skill: rollDodge on the enemy's willpower replaces the miss roll. All-enemy skills
            // snapshot the positions of unflagged enemies so paint can draw the effect on each.
            if (menuIndex == 2)
            {
                currentSkill = selectedSkill;
                if (rollDodge(enemies[targetEnemy]))
                {
                    dodged = true;
                }
                else
                {
                    if (rollCritical(players[currentPlayer]))
                    {
                        doubleDamage = true;
                    }
                    if (singleTarget)
                    {
                        pointer.setAction(0, true);
                    }
                    else
                    {
                        pointer.setAction(1, true);
                    }
                }
                findUnit(currentPlayer).setAction(8, true);
                if (!singleTarget)
                {
                    targetXs = new int[countAliveEnemies()];
                    targetYs = new int[countAliveEnemies()];
                    int j = 0;
                    for (int i = playerCount; i < units.length; i++)
                    {
                        Actor ui = findUnit(i);
                        if (!ui.hasFlag(64))
                        {
                            targetXs[j++] = ui.x;
                            targetYs[j - 1] = ui.y;
                        }
                    }
                }
                state = 1;
                return;
            }
            if (menuIndex == 0)
            {
                // Entry 0 pays its 10000 gold here, rolls neither miss nor critical, and uses
                // skill definition 34 fixed by handleMenuChoice.
                GameEngine.gold -= 10000;
                currentSkill = selectedSkill;
                if (singleTarget)
                {
                    pointer.setAction(0, true);
                }
                else
                {
                    pointer.setAction(1, true);
                }
                findUnit(currentPlayer).setAction(8, true);
                if (!singleTarget)
                {
                    targetXs = new int[countAliveEnemies()];
                    targetYs = new int[countAliveEnemies()];
                    int j = 0;
                    for (int i = playerCount; i < units.length; i++)
                    {
                        Actor ui = findUnit(i);
                        if (!ui.hasFlag(64))
                        {
                            targetXs[j++] = ui.x;
                            targetYs[j - 1] = ui.y;
                        }
                    }
                }
                state = 1;
                return;
            }
        }
        else if (GameEngine.isKeyPressed(260))
        {
            // Mask 260 cycles single targets 0→2→1→0 and mask 2056 cycles 0→1→2→0, skipping
            // enemies without HP; with two enemies both toggle, and with one living enemy the
            // target stays.
            if (singleTarget)
            {
                switch (enemyCount)
                {
                case 1:
                    return;
                case 2:
                    if (targetEnemy == 0)
                    {
                        if (enemies[1].hp > 0)
                        {
                            targetEnemy = 1;
                        }
                    }
                    else if (targetEnemy == 1)
                    {
                        if (enemies[0].hp > 0)
                        {
                            targetEnemy = 0;
                        }
                    }
                    break;
                case 3:
                    if (targetEnemy == 0)
                    {
                        if (enemies[2].hp > 0)
                        {
                            targetEnemy = 2;
                        }
                        else if (enemies[1].hp > 0)
                        {
                            targetEnemy = 1;
                        }
                    }
                    else if (targetEnemy == 1)
                    {
                        if (enemies[0].hp > 0)
                        {
                            targetEnemy = 0;
                        }
                        else if (enemies[2].hp > 0)
                        {
                            targetEnemy = 2;
                        }
                    }
                    else
                    {
                        if (enemies[1].hp > 0)
                        {
                            targetEnemy = 1;
                        }
                        else if (enemies[0].hp > 0)
                        {
                            targetEnemy = 0;
                        }
                    }
                    break;
                default:
                    break;
                }
                return;
            }
        }
        else if (GameEngine.isKeyPressed(2056) && singleTarget)
        {
            switch (enemyCount)
            {
            case 1:
                return;
            case 2:
                if (targetEnemy == 0)
                {
                    if (enemies[1].hp > 0)
                    {
                        targetEnemy = 1;
                    }
                }
                else if (targetEnemy == 1)
                {
                    if (enemies[0].hp > 0)
                    {
                        targetEnemy = 0;
                    }
                }
                break;
            case 3:
                if (targetEnemy == 0)
                {
                    if (enemies[1].hp > 0)
                    {
                        targetEnemy = 1;
                    }
                    else if (enemies[2].hp > 0)
                    {
                        targetEnemy = 2;
                    }
                }
                else if (targetEnemy == 1)
                {
                    if (enemies[2].hp > 0)
                    {
                        targetEnemy = 2;
                    }
                    else if (enemies[0].hp > 0)
                    {
                        targetEnemy = 0;
                    }
                }
                else
                {
                    if (enemies[0].hp > 0)
                    {
                        targetEnemy = 0;
                    }
                    else if (enemies[1].hp > 0)
                    {
                        targetEnemy = 1;
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Critical when the random value is at most (agility + luck) / 25; agility 30 and luck 20 give
     * a threshold of 2.
     */
    private static boolean rollCritical(Combatant actor)
    {
        return GameEngine.randomInRange(0, 0, 100) <= (actor.agility + actor.luck) / 25;
    }

    /**
     * Roll against defender.vitality / 12. For example, vitality 36 gives rolls 0..3.
     */
    private static boolean rollMiss(Combatant defender)
    {
        // Used both ways: handleEnemySelect rolls it on the enemy's vitality for a basic attack,
        // and enemy strikes roll it on the targeted member's vitality.
        return GameEngine.randomInRange(0, 0, 100) <= defender.vitality / 12;
    }

    /**
     * Roll against willpower / 15. Any willpower under 15 still dodges on a roll of 0.
     */
    private static boolean rollDodge(Combatant actor)
    {
        // Rolled only when a skill's enemy target is confirmed in handleEnemySelect, against that
        // enemy's willpower.
        return GameEngine.randomInRange(0, 0, 100) <= actor.willpower / 15;
    }

    private void cancelAllySelect()
    {
        state = 0;
    }

    /**
     * State 5 keys for ally-targeted skills (menuIndex 2) and items (menuIndex 4). The reviving
     * kinds are skills with revive 0 and items with revive 1, and both are refused on a member who
     * is still alive.
     */
    private void handleAllySelect()
    {
        if (GameEngine.isKeyPressed(64))
        {
            cancelAllySelect();
            return;
        }
        if (GameEngine.isKeyPressed(176))
        {
            if (menuIndex == 2)
            {
                if (selectedSkill.revive == 0 && players[targetPlayer].hp > 0)
                {
                    GameEngine.showNotice("无法使用");
                    return;
                }
                // Healing skills are refused on a member at full HP, items also on full MP; the
                // notice names the member.
                if (selectedSkill.power2 != 0 && players[targetPlayer].hp == players[targetPlayer].maxHp)
                {
                    GameEngine.showNotice(GameEngine.heroNames[((Combatant)GameEngine.party.elementAt(targetPlayer)).id] + "的生命已满");
                    return;
                }
                currentSkill = selectedSkill;
                // A downed single target accepts only a reviving skill, and anything else is
                // cancelled with a popup. Casting then follows castAction as in
                // resolvePlayerAttack pose 8.
                if (singleTarget)
                {
                    if (players[targetPlayer].hp <= 0)
                    {
                        if (currentSkill.revive == 0)
                        {
                            Actor caster = findUnit(currentPlayer);
                            if (currentSkill.castAction == 0)
                            {
                                applySkill(currentSkill, currentPlayer);
                                caster.startAction(3, true, false);
                            }
                            else
                            {
                                caster.startAction(currentSkill.castAction, true, false);
                            }
                            state = 1;
                            return;
                        }
                        currentSkill = null;
                        cancelAllySelect();
                        showPopup("无效操作");
                        return;
                    }
                    Actor caster = findUnit(currentPlayer);
                    if (currentSkill.castAction == 0)
                    {
                        applySkill(currentSkill, currentPlayer);
                        caster.startAction(3, true, false);
                    }
                    else
                    {
                        caster.startAction(currentSkill.castAction, true, false);
                    }
                    state = 1;
                    return;
                }
                Actor caster = findUnit(currentPlayer);
                if (currentSkill.castAction == 0)
                {
                    applySkill(currentSkill, currentPlayer);
                    caster.startAction(3, true, false);
                }
                else
                {
                    caster.startAction(currentSkill.castAction, true, false);
                }
                // All-ally skills snapshot the positions of members not flagged 64 so paint can
                // draw the effect on each.
                targetXs = new int[countAlivePlayers()];
                targetYs = new int[countAlivePlayers()];
                int j = 0;
                for (int i = 0; i < playerCount; i++)
                {
                    Actor ui = findUnit(i);
                    if (!ui.hasFlag(64))
                    {
                        targetXs[j++] = ui.x;
                        targetYs[j - 1] = ui.y;
                    }
                }
                state = 1;
                return;
            }
            if (menuIndex == 4)
            {
                if (GameEngine.cursorPanel.current().revive == 1 && players[targetPlayer].hp > 0)
                {
                    GameEngine.showNotice("无法使用");
                    return;
                }
                if (GameEngine.cursorPanel.current().hpRestore != 0 && players[targetPlayer].hp == players[targetPlayer].maxHp)
                {
                    GameEngine.showNotice(GameEngine.heroNames[((Combatant)GameEngine.party.elementAt(targetPlayer)).id] + "的生命已满");
                    return;
                }
                if (GameEngine.cursorPanel.current().mpRestore != 0 && players[targetPlayer].mp == players[targetPlayer].maxMp)
                {
                    GameEngine.showNotice(GameEngine.heroNames[((Combatant)GameEngine.party.elementAt(targetPlayer)).id] + "的法力已满");
                    return;
                }
                // The item works at once; single-target items leave the bag only if the target is
                // alive afterwards, all-member items always. The list is rebuilt from the bag,
                // then awaitingEffect starts the end-of-turn wait.
                applyItem(GameEngine.cursorPanel.current());
                if (GameEngine.cursorPanel.current().targetScope == 0)
                {
                    if (players[targetPlayer].hp > 0)
                    {
                        GameEngine.bag.remove(GameEngine.cursorPanel.current());
                        GameEngine.setActiveList(GameEngine.bag.filterByCategory(new int[]{0}), 3, 25);
                    }
                }
                else if (GameEngine.cursorPanel.current().targetScope == 1)
                {
                    GameEngine.bag.remove(GameEngine.cursorPanel.current());
                    GameEngine.setActiveList(GameEngine.bag.filterByCategory(new int[]{0}), 3, 25);
                }
                awaitingEffect = true;
                state = 1;
                return;
            }
        }
        else if (GameEngine.isKeyPressed(2056))
        {
            // Reviving skills and items step through every slot with wrap-around, dead or alive;
            // other single-target uses skip downed members through selectNextAlly and
            // selectPreviousAlly. With three members on slot 2, mask 2056 and a reviving item give
            // slot 0.
            if (selectedSkill != null)
            {
                if (menuIndex == 4)
                {
                    if (GameEngine.cursorPanel.current().revive == 1)
                    {
                        targetPlayer = (targetPlayer + 1) % playerCount;
                        return;
                    }
                    if (singleTarget)
                    {
                        selectNextAlly();
                        return;
                    }
                }
                else if (menuIndex == 2)
                {
                    if (selectedSkill.revive == 0)
                    {
                        targetPlayer = (targetPlayer + 1) % playerCount;
                        return;
                    }
                    if (singleTarget)
                    {
                        selectNextAlly();
                        return;
                    }
                }
            }
            else if (menuIndex == 4)
            {
                if (GameEngine.cursorPanel.current().revive == 1)
                {
                    targetPlayer = (targetPlayer + 1) % playerCount;
                    return;
                }
                if (singleTarget)
                {
                    selectNextAlly();
                    return;
                }
            }
            else if (singleTarget)
            {
                selectNextAlly();
                return;
            }
        }
        else if (GameEngine.isKeyPressed(260))
        {
            if (selectedSkill != null)
            {
                if (menuIndex == 4)
                {
                    if (GameEngine.cursorPanel.current().revive == 1)
                    {
                        if (--targetPlayer < 0)
                        {
                            targetPlayer = playerCount - 1;
                            return;
                        }
                    }
                    else if (singleTarget)
                    {
                        selectPreviousAlly();
                        return;
                    }
                }
                else if (menuIndex == 2)
                {
                    if (selectedSkill.revive == 0)
                    {
                        if (--targetPlayer < 0)
                        {
                            targetPlayer = playerCount - 1;
                            return;
                        }
                    }
                    else if (singleTarget)
                    {
                        selectPreviousAlly();
                        return;
                    }
                }
            }
            else if (menuIndex == 4)
            {
                if (GameEngine.cursorPanel.current().revive == 1)
                {
                    if (--targetPlayer < 0)
                    {
                        targetPlayer = playerCount - 1;
                        return;
                    }
                }
                else if (singleTarget)
                {
                    selectPreviousAlly();
                    return;
                }
            }
            else if (singleTarget)
            {
                selectPreviousAlly();
            }
        }
    }

    // moves the ally cursor to the next living ally (down key)
    private void selectNextAlly()
    {
        // With three members the order is 0→2→1→0, skipping members at 0 HP; with two it toggles
        // when the other member is alive.
        switch (playerCount)
        {
        case 1:
            return;
        case 2:
            if (targetPlayer == 0)
            {
                if (players[1].hp > 0)
                {
                    targetPlayer++;
                }
                else
                {
                    targetPlayer = 0;
                }
            }
            else if (targetPlayer == 1)
            {
                if (players[0].hp > 0)
                {
                    targetPlayer = 0;
                }
            }
            break;
        case 3:
            if (targetPlayer == 0)
            {
                if (players[2].hp > 0)
                {
                    targetPlayer = 2;
                }
                else if (players[1].hp > 0)
                {
                    targetPlayer = 1;
                }
                else
                {
                    targetPlayer = 0;
                }
            }
            else if (targetPlayer == 1)
            {
                if (players[0].hp > 0)
                {
                    targetPlayer = 0;
                }
                else if (players[2].hp > 0)
                {
                    targetPlayer = 2;
                }
                else
                {
                    targetPlayer = 1;
                }
            }
            else if (targetPlayer == 2)
            {
                if (players[1].hp > 0)
                {
                    targetPlayer = 1;
                }
                else if (players[0].hp > 0)
                {
                    targetPlayer = 0;
                }
            }
            break;
        default:
            break;
        }
    }

    // moves the ally cursor to the previous living ally (up key)
    private void selectPreviousAlly()
    {
        // With three members the order is 0→1→2→0, skipping members at 0 HP; with two members,
        // slot 1 always goes back to 0.
        switch (playerCount)
        {
        case 1:
            return;
        case 2:
            if (targetPlayer == 0)
            {
                if (players[1].hp > 0)
                {
                    targetPlayer++;
                }
                else
                {
                    targetPlayer = 0;
                }
            }
            else if (targetPlayer == 1)
            {
                targetPlayer = 0;
            }
            break;
        case 3:
            if (targetPlayer == 0)
            {
                if (players[1].hp > 0)
                {
                    targetPlayer++;
                }
                else if (players[2].hp > 0)
                {
                    targetPlayer = 2;
                }
                else
                {
                    targetPlayer = 0;
                }
            }
            else if (targetPlayer == 1)
            {
                if (players[2].hp > 0)
                {
                    targetPlayer++;
                }
                else
                {
                    targetPlayer = 0;
                }
            }
            else if (targetPlayer == 2)
            {
                if (players[0].hp > 0)
                {
                    targetPlayer = 0;
                }
                else if (players[1].hp > 0)
                {
                    targetPlayer = 1;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens the current member's skill list with the cursor on the first skill.
     */
    private void openSkillMenu()
    {
        skillMenuOpen = true;
        skillCursor = 0;
        state = 6;
    }

    private void closeSkillMenu()
    {
        skillMenuOpen = false;
        state = 0;
    }

    /**
     * Draws the panel, two header tabs from image 76 and the current member's skills with
     * skillCursor highlighted, five rows tall. A null image skips only its panel background.
     */
    private void paintSkillMenu(Graphics g, Image frameImg, Image barImg)
    {
        if (frameImg != null)
        {
            GameEngine.drawFramedPanel(g, frameImg, 35, 56, 175, 205, 7160099, 16711552);
        }
        if (barImg != null)
        {
            GameEngine.drawFramedPanel(g, barImg, 40, 61, 165, 26, 16768926, -1);
            GameEngine.drawFramedPanel(g, barImg, 40, 91, 165, 165, 16768926, -1);
        }
        GameEngine.drawFrame(g, 0, GameEngine.getImage(76), 50, 69, 0, 0, 39, 11);
        GameEngine.drawFrame(g, 2, GameEngine.getImage(76), 147, 69, 0, 0, 39, 11);
        GameEngine.paintList(g, 45, 106, 150, 5 * GameEngine.rowHeight,
            7160099, 16513520, skillCursor, players[currentPlayer].skills, players[currentPlayer].skills.size(), 0);
    }

    /**
     * State 6 keys. Confirm on a non-empty list checks MP and sends enemy skills (scope 0) to
     * state 4 and ally skills (scope 1) to state 5, with target 0 meaning one target and 1 all. MP
     * is checked here and paid when applySkill spawns the effect.
     */
    private void handleSkillMenu()
    {
        if (GameEngine.isKeyPressed(64))
        {
            closeSkillMenu();
            GameEngine.clearInput();
            return;
        }
        if (GameEngine.isKeyPressed(176))
        {
            if (!players[currentPlayer].skills.isEmpty())
            {
                Skill sk = (Skill)players[currentPlayer].skills.elementAt(skillCursor);
                if (sk.scope == 0)
                {
                    if (players[currentPlayer].mp >= sk.cost)
                    {
                        if (sk.target == 0)
                        {
                            singleTarget = true;
                        }
                        else if (sk.target == 1)
                        {
                            singleTarget = false;
                        }
                        selectedSkill = sk;
                        skillMenuOpen = false;
                        state = 4;
                    }
                    else
                    {
                        showPopup("没有足够的法力");
                    }
                }
                else if (sk.scope == 1)
                {
                    // A reviving skill (revive 0) is refused when nobody is down.
                    if (sk.revive == 0 && countAlivePlayers() == playerCount)
                    {
                        GameEngine.showNotice("没有可复活的人");
                        return;
                    }
                    if (players[currentPlayer].mp >= sk.cost)
                    {
                        if (sk.target == 0)
                        {
                            singleTarget = true;
                        }
                        else if (sk.target == 1)
                        {
                            singleTarget = false;
                        }
                        selectedSkill = sk;
                        skillMenuOpen = false;
                        // targetPlayer moves in the same order as selectNextAlly before state 5
                        // opens, so the cursor starts one step along when another member is alive.
                        switch (playerCount)
                        {
                        case 2:
                            if (targetPlayer == 0)
                            {
                                if (players[1].hp > 0)
                                {
                                    targetPlayer++;
                                }
                                else
                                {
                                    targetPlayer = 0;
                                }
                            }
                            else
                            {
                                if (targetPlayer == 1)
                                {
                                    if (players[0].hp > 0)
                                    {
                                        targetPlayer = 0;
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (targetPlayer == 0)
                            {
                                if (players[2].hp > 0)
                                {
                                    targetPlayer = 2;
                                }
                                else if (players[1].hp > 0)
                                {
                                    targetPlayer = 1;
                                }
                                else
                                {
                                    targetPlayer = 0;
                                }
                            }
                            else if (targetPlayer == 1)
                            {
                                if (players[0].hp > 0)
                                {
                                    targetPlayer = 0;
                                }
                                else if (players[2].hp > 0)
                                {
                                    targetPlayer = 2;
                                }
                                else
                                {
                                    targetPlayer = 1;
                                }
                            }
                            else if (targetPlayer == 2)
                            {
                                if (players[1].hp > 0)
                                {
                                    targetPlayer = 1;
                                }
                                else if (players[0].hp > 0)
                                {
                                    targetPlayer = 0;
                                }
                            }
                            break;
                        default:
                            break;
                        }
                        state = 5;
                    }
                    else
                    {
                        showPopup("没有足够的法力");
                    }
                }
                // The tint is reset even when the skill was refused.
                flashAlpha = 0;
                flashDirection = 0;
                return;
            }
        }
        else if (GameEngine.isKeyPressed(260) && !players[currentPlayer].skills.isEmpty())
        {
            // Mask 260 steps back and wraps to the last skill.
            if (--skillCursor < 0)
            {
                skillCursor = players[currentPlayer].skills.size() - 1;
                return;
            }
        }
        else if (GameEngine.isKeyPressed(2056) && !players[currentPlayer].skills.isEmpty())
        {
            // Wraps forward. An empty skill list ignores both keys.
            skillCursor = (byte)((skillCursor + 1) % players[currentPlayer].skills.size());
        }
    }

    /**
     * Loads the category-0 bag items into GameEngine.cursorPanel, which handleItemMenu and
     * handleAllySelect read, and opens state 7.
     */
    private void openItemMenu()
    {
        itemMenuOpen = true;
        GameEngine.setActiveList(GameEngine.bag.filterByCategory(new int[]{0}), 3, 25);
        if (!GameEngine.cursorPanel.isEmpty())
        {
            showMessage("选择物品");
        }
        else
        {
            showMessage("无物品");
        }
        state = 7;
    }

    private void closeItemMenu()
    {
        itemMenuOpen = false;
        state = 0;
    }

    /**
     * Same panel layout as the skill list, with tab frame 1 instead of 2 and six rows of bag
     * items.
     */
    private static void paintItemMenu(Graphics g, Image frameImg, Image barImg)
    {
        if (frameImg != null)
        {
            GameEngine.drawFramedPanel(g, frameImg, 35, 56, 175, 205, 7160099, 16711552);
        }
        if (barImg != null)
        {
            GameEngine.drawFramedPanel(g, barImg, 40, 61, 165, 26, 16768926, -1);
            GameEngine.drawFramedPanel(g, barImg, 40, 91, 165, 165, 16768926, -1);
        }
        GameEngine.drawFrame(g, 0, GameEngine.getImage(76), 50, 69, 0, 0, 39, 11);
        GameEngine.drawFrame(g, 1, GameEngine.getImage(76), 147, 69, 0, 0, 39, 11);
        if (GameEngine.cursorPanel.isEmpty())
        {
            GameEngine.drawList(g, 45, 106, 150, 6 * GameEngine.rowHeight,
                7160099, 16513520, GameEngine.cursorPanel.cursor, GameEngine.cursorPanel.items, GameEngine.cursorPanel.size, -1);
            return;
        }
        GameEngine.drawList(g, 45, 106, 150, 6 * GameEngine.rowHeight,
            7160099, 16513520, GameEngine.cursorPanel.cursor, GameEngine.cursorPanel.items, GameEngine.cursorPanel.size, 1);
    }

    /**
     * State 7 keys: cancel closes, confirm sends the chosen item to ally targeting (state 5), and
     * other keys go to the panel's own cursor handling. A reviving item (revive 1) is refused when
     * nobody is down.
     */
    private void handleItemMenu()
    {
        if (GameEngine.isKeyPressed(64))
        {
            closeItemMenu();
            return;
        }
        if (GameEngine.isKeyPressed(176))
        {
            if (GameEngine.cursorPanel.current().revive == 1 && countAlivePlayers() == playerCount)
            {
                GameEngine.showNotice("没有可复活的人");
                return;
            }
            if (!GameEngine.cursorPanel.isEmpty())
            {
                if (GameEngine.cursorPanel.current().targetScope == 0)
                {
                    itemMenuOpen = false;
                    singleTarget = true;
                    state = 5;
                    return;
                }
                itemMenuOpen = false;
                singleTarget = false;
                state = 5;
                return;
            }
        }
        else
        {
            GameEngine.cursorPanel.handleKeys();
        }
    }

    /**
     * Linear search by actor index, returning null for an index no actor has; since openRaid gives
     * each actor its slot as index, findUnit(i) returns units[i].
     */
    public final Actor findUnit(int index)
    {
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].index == index)
            {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Counts enemies not flagged 64, so an enemy whose HP just reached 0 still counts until
     * checkTurnEnd flags it.
     */
    private int countAliveEnemies()
    {
        int count = 0;
        for (int i = playerCount; i < playerCount + enemyCount; i++)
        {
            if (!findUnit(i).hasFlag(64))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts members by HP, so a revive counts at once.
     */
    private int countAlivePlayers()
    {
        int count = 0;
        for (int i = 0; i < playerCount; i++)
        {
            if (players[i].hp > 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the stage background, the fixed frame images and the message line; in states 1, 6 and
     * 7 it adds a status column per member, 80 px apart.
     */
    private void paintHud(Graphics g)
    {
        GameEngine.fillScreen(g, 0);
        g.drawImage(GameEngine.getImage(backgroundIds[backgroundIndex]), 0, 20, Graphics.TOP | Graphics.LEFT);
        paintBackground(g);
        if (message != null)
        {
            // long messages scroll as a ticker
            if (GameEngine.font.stringWidth(message) > 232)
            {
                // Texts wider than the 232 px window scroll left 3 px per frame and restart at x
                // 240 once their right end passes x 4; shorter texts sit at x 4.
                if (messageScroll + GameEngine.font.stringWidth(message) < 4)
                {
                    messageScroll = 240;
                }
                messageScroll -= 3;
            }
            else
            {
                messageScroll = 4;
            }
            g.setClip(4, 0, 232, 320);
            GameEngine.drawWhiteText(g, message, messageScroll, messageY);
            g.setClip(0, 0, 240, 320);
        }
        if (state == 1 || state == 7 || state == 6)
        {
            for (int i = 0; i < playerCount; i++)
            {
                GameEngine.drawFrame(g, players[i].id, GameEngine.getImage(67), 8 + i * 80, 273, 0, Graphics.TOP | Graphics.LEFT, 33, 13);
                g.drawImage(GameEngine.getImage(65), 8 + i * 80 + 33, 279, Graphics.TOP | Graphics.LEFT);
                GameEngine.drawDigits(g, GameEngine.getImage(72),
                    String.valueOf(players[i].level), "0123456789/[", 8 + i * 80 + 33 + 13, 279, 6, 9, 0, 1,
                    String.valueOf(players[i].level).length());
                g.drawImage(GameEngine.getImage(88), 8 + i * 80, 293, Graphics.TOP | Graphics.LEFT);
                g.setColor(10380860);
                g.fillRect(26 + i * 80, 294, 42, 8);
                g.fillRect(26 + i * 80, 308, 42, 8);
                g.setColor(16267305);
                // Bars are 42 px at full value, so 50 of 100 HP fills 21 px; maxHp and maxMp must
                // be non-zero.
                g.fillRect(26 + i * 80, 294, players[i].hp * 42 / players[i].maxHp, 8);
                g.setColor(2596602);
                g.fillRect(26 + i * 80, 308, players[i].mp * 42 / players[i].maxMp, 8);
                GameEngine.drawDigits(g, GameEngine.getImage(72),
                    players[i].hp + "/" + players[i].maxHp, "0123456789/[", 23 + i * 80, 290, 6, 9, 0, -1,
                    (players[i].hp + "/" + players[i].maxHp).length());
                GameEngine.drawDigits(g, GameEngine.getImage(72),
                    players[i].mp + "/" + players[i].maxMp, "0123456789/[", 23 + i * 80, 304, 6, 9, 0, -1,
                    (players[i].mp + "/" + players[i].maxMp).length());
            }
        }
    }

    /**
     * Per-frame driver. Unless the revive prompt is up it updates every actor, runs the automatic
     * turn step and both resolvers, then draws the background or skill tint, strobe, enemies,
     * party and status icons; state-specific overlays and state 1's effect animation follow.
     * Actors update first so the resolvers see this frame's finished flags.
     */
    public final void paint(Graphics g)
    {
        g.setFont(GameEngine.font);
        if (state != 13)
        {
            for (int i = 0; i < units.length; i++)
            {
                if (units[i] != null)
                {
                    // An exception in one actor's update is printed and the remaining actors still
                    // update.
                    try
                    {
                        units[i].update();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            updateAutoTurn();
            // On the enemy turn the party resolver follows the targeted member, so its hit and
            // down reactions still play.
            if (!enemyTurn)
            {
                resolvePlayerAttack(currentPlayer, targetEnemy + playerCount);
            }
            else
            {
                resolvePlayerAttack(enemyTarget, targetEnemy + playerCount);
            }
            // With a single target only the chosen enemy slot is followed during the party's turn;
            // all-target actions follow every slot.
            if (singleTarget)
            {
                resolveEnemyAttack(targetEnemy, currentEnemy);
            }
            else
            {
                for (int i = 0; i < enemyCount; i++)
                {
                    resolveEnemyAttack(i, currentEnemy);
                }
            }
            // A critical blacks out the background instead of drawing the HUD and, while an effect
            // exists, shakes the screen and requests a 200 ms vibration each frame if vibration is
            // enabled.
            if (doubleDamage)
            {
                if (effect != null)
                {
                    GameEngine.getInstance().setShake(2, 2, true);
                    if (GameEngine.vibrateEnabled)
                    {
                        Display.getDisplay(game.game).vibrate(200);
                    }
                }
                GameEngine.fillScreen(g, 0);
            }
            else if (currentSkill != null && !currentSkill.flashColor.equals("0"))
            {
                // fading screen tint while a skill plays
                flashAlpha = Math.max(0, Math.min(255, flashAlpha));
                // While the effect plays, flash 0 tints white and other values use flashColor
                // masked to 24 bits; after it ends the parsed colour is used unmasked. Fading in,
                // alpha goes 0, 50, …, 250, then 300 clamps to 255. This branch replaces paintHud,
                // and flashColor must be hex text or parseInt throws.
                if (effect != null)
                {
                    if (currentSkill.flash == 0)
                    {
                        GameEngine.fillAlphaRect(g, 0, 0, 240, 320, 0xffffff | flashAlpha << 24);
                        if (flashDirection == 0)
                        {
                            flashAlpha += 50;
                        }
                        else if (flashDirection == 1)
                        {
                            flashAlpha -= 50;
                        }
                    }
                    else
                    {
                        GameEngine.fillAlphaRect(g, 0, 0, 240, 320, 0xffffff & Integer.parseInt(currentSkill.flashColor, 16) | flashAlpha << 24);
                        if (flashDirection == 0)
                        {
                            flashAlpha += 50;
                        }
                        else if (flashDirection == 1)
                        {
                            flashAlpha -= 50;
                        }
                    }
                }
                else
                {
                    GameEngine.fillAlphaRect(g, 0, 0, 240, 320,
                        Integer.parseInt(currentSkill.flashColor, 16) | flashAlpha << 24);
                    if (flashDirection == 0)
                    {
                        flashAlpha += 50;
                    }
                    else if (flashDirection == 1)
                    {
                        flashAlpha -= 50;
                    }
                }
            }
            else
            {
                paintHud(g);
            }
            // Ten frames give five white and five black, starting with white, because the counter
            // is decremented before the test and 9 is odd.
            if (strobeFrames > 0)
            {
                // The strobe swaps black and white every frame until strobeFrames runs out.
                if (--strobeFrames % 2 == 0)
                {
                    g.setColor(0);
                }
                else
                {
                    g.setColor(16777215);
                }
                g.fillRect(0, 0, 240, 320);
            }
            // Enemies are drawn before the party, and units flagged 64 are not drawn.
            for (int i = playerCount; i < units.length; i++)
            {
                if (units[i] != null && !units[i].hasFlag(64))
                {
                    units[i].render(g);
                }
            }
            for (int i = 0; i < playerCount; i++)
            {
                if (units[i] != null && !units[i].hasFlag(64))
                {
                    units[i].render(g);
                }
            }
            // Status icons come from image 105, frames 0–2 for statuses 1–3, 17 px above the
            // unit's height; units in pose 7 get none.
            for (int i = units.length - 1; i > -1; i--)
            {
                if (units[i] != null && !units[i].hasFlag(64) && units[i].getAction() != 7)
                {
                    switch (units[i].statusEffect)
                    {
                    case 1:
                        GameEngine.drawFrame(g, 0, GameEngine.getImage(105),
                            units[i].x, units[i].y - units[i].height - 17, 0, 0, 33, 17);
                        break;
                    case 2:
                        GameEngine.drawFrame(g, 1, GameEngine.getImage(105),
                            units[i].x, units[i].y - units[i].height - 17, 0, 0, 33, 17);
                        break;
                    case 3:
                        GameEngine.drawFrame(g, 2, GameEngine.getImage(105),
                            units[i].x, units[i].y - units[i].height - 17, 0, 0, 33, 17);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        switch (state)
        {
        case 0:
            // The command menu is drawn only while both sides have someone left, and its caption
            // becomes the message every frame.
            if (countAliveEnemies() != 0 && countAlivePlayers() != 0)
            {
                paintMenu(g);
                showMessage(menuLabels[menuIndex]);
            }
            // Every 31 frames in the menu the victory and defeat check runs again, which can open
            // the results or the revive prompt.
            if (++idleFrames > 30)
            {
                updateBattleFlow();
                idleFrames = 0;
            }
            for (int i = 0; i < popups.size(); i++)
            {
                ((BattlePopup)popups.elementAt(i)).paint(g);
            }
            break;
        case 4:
            // Target marker (image 0) 20 px right of the enemy and half its height up; single
            // targeting also shows the target's HP, all-enemy targeting marks every enemy with HP.
            if (singleTarget)
            {
                g.drawImage(GameEngine.getImage(0),
                    findUnit(targetEnemy + playerCount).x + 20,
                    findUnit(targetEnemy + playerCount).y - findUnit(targetEnemy + playerCount).height / 2, Graphics.TOP | Graphics.LEFT);
                showMessage("当前HP：" + enemies[targetEnemy].hp);
                break;
            }
            for (int i = 0; i < enemyCount; i++)
            {
                if (enemies[i].hp > 0)
                {
                    g.drawImage(GameEngine.getImage(0), findUnit(i + playerCount).x + 20,
                        findUnit(i + playerCount).y - findUnit(i + playerCount).height / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
        case 5:
            // Ally targeting draws the marker 45 px left of and 43 px above each candidate.
            if (singleTarget)
            {
                GameEngine.drawRegionAt(g, GameEngine.getImage(0),
                    30, 15, findUnit(targetPlayer).x - 30 - 15, findUnit(targetPlayer).y - 43, 2);
                break;
            }
            for (int i = 0; i < playerCount; i++)
            {
                GameEngine.drawRegionAt(g, GameEngine.getImage(0),
                    30, 15, findUnit(i).x - 30 - 15, findUnit(i).y - 43, 2);
            }
            break;
        case 6:
            if (skillMenuOpen)
            {
                paintSkillMenu(g, GameEngine.getImage(58), GameEngine.getImage(59));
            }
            break;
        case 7:
            if (itemMenuOpen)
            {
                paintItemMenu(g, GameEngine.getImage(58), GameEngine.getImage(59));
            }
            break;
        // A blank message clears the ticker, then the panel shows the win or loss title and the
        // current results page.
        case 8:
            showMessage(" ");
            GameEngine.drawFramedPanel(g, GameEngine.getImage(58), 0, 40, 240, 205, 7160099, 16711552);
            if (battleResult == 3)
            {
                GameEngine.drawBlackText(g, "战斗失败", 90, 50);
                paintResults(g, 0, 50);
                break;
            }
            if (battleResult == 2)
            {
                GameEngine.drawBlackText(g, "战斗胜利", 90, 50);
                paintResults(g, 0, 50);
            }
            break;
        case 9:
            g.setColor(16711680);
            g.drawString("十全大补丹", 120 - (GameEngine.font.stringWidth("十全大补丹") >> 1), 160, 0);
            GameEngine.drawIconOne(g, 0, 320);
            GameEngine.drawIconFour(g, 240, 320);
            break;
        case 11:
            showMessage("防御加成!!!");
            if (++idleFrames > 15)
            {
                awaitingEffect = true;
                idleFrames = 0;
            }
            break;
        case 12:
            paintPopup(g);
            break;
        case 13:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            // The third line appears only when flags[5] is not 1, the case in which
            // handleRevivePrompt revives without a dialog.
            if (GameEngine.flags[5] == 1)
            {
                g.drawString("是否想要复活", 120 - g.getFont().stringWidth("是否想要复活") / 2, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString("重新投入战斗", 120 - g.getFont().stringWidth("重新投入战斗") / 2, 80, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawString("是否想要复活", 120 - g.getFont().stringWidth("是否想要复活") / 2, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString("重新投入战斗", 120 - g.getFont().stringWidth("重新投入战斗") / 2, 80, Graphics.TOP | Graphics.LEFT);
                g.drawString("(试玩免费复活)", 120 - g.getFont().stringWidth("(试玩免费复活)") / 2, 110, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString("确定", 0, 320 - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString("取消", 240 - g.getFont().stringWidth("取消"), 320 - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
            break;
        default:
            break;
        }
        // The acting member's panel is skipped during criticals and once a side is wiped;
        // paintPlayerStatus itself draws only in state 0.
        if (!doubleDamage && countAliveEnemies() != 0 && countAlivePlayers() != 0)
        {
            paintPlayerStatus(g, currentPlayer);
        }
        switch (state)
        {
        case 1:
            // Damage numbers show only during the end-of-action waits.
            if (awaitingEffect || awaitingHit)
            {
                for (int i = 0; i < popups.size(); i++)
                {
                    ((BattlePopup)popups.elementAt(i)).paint(g);
                }
            }
            switch (menuIndex)
            {
            // Paid move (menuIndex 0): one effect at its own position for a single target,
            // otherwise one copy per snapshot entry, skipping entries with a zero coordinate. When
            // the effect ends the tint fades out and a caster still in pose 3 returns via pose 9,
            // or for moveMode 1 starts the end-of-turn wait.
            case 0:
            {
                if (effect != null && currentSkill != null)
                {
                    if (singleTarget)
                    {
                        effect.render(g);
                        if (showHitEffect && !missed && !dodged)
                        {
                            pointer.draw(g, effect.x, effect.y, false, false, false);
                            pointer.stop();
                        }
                    }
                    else
                    {
                        for (int i = 0; i < targetXs.length; i++)
                        {
                            if (targetXs[i] != 0 && targetYs[i] != 0)
                            {
                                effect.draw(g, targetXs[i], targetYs[i], false, false, false);
                                if (showHitEffect && !missed && !dodged)
                                {
                                    pointer.draw(g, targetXs[i], targetYs[i], false, false, false);
                                    pointer.stop();
                                }
                            }
                        }
                    }
                    effect.update();
                    if (effect.finished)
                    {
                        effect = null;
                        if (currentSkill.flash == 0)
                        {
                            flashAlpha = 255;
                            flashDirection = 1;
                        }
                        if (findUnit(currentPlayer).getAction() == 3)
                        {
                            if (currentSkill.moveMode == 0)
                            {
                                findUnit(currentPlayer).setAction(9, true);
                                return;
                            }
                            if (currentSkill.moveMode == 1)
                            {
                                showHitEffect = false;
                                doubleDamage = false;
                                missed = false;
                                dodged = false;
                                awaitingEffect = true;
                                findUnit(currentPlayer).setAction(0, true);
                                return;
                            }
                        }
                    }
                }
                return;
            }
            case 2:
            {
                // Listed skills (menuIndex 2) wait one frame in phase 0 before phase 1 draws the
                // effect.
                switch (phase)
                {
                case 0:
                    phase = 1;
                    return;
                case 1:
                    if (effect != null && currentSkill != null)
                    {
                        if (singleTarget)
                        {
                            effect.render(g);
                            if (showHitEffect && !missed && !dodged)
                            {
                                pointer.draw(g, effect.x, effect.y, false, false, false);
                                pointer.stop();
                            }
                        }
                        else
                        {
                            for (int i = 0; i < targetXs.length; i++)
                            {
                                if (targetXs[i] != 0 && targetYs[i] != 0)
                                {
                                    effect.draw(g, targetXs[i], targetYs[i], false, false, false);
                                    if (showHitEffect && !missed && !dodged)
                                    {
                                        pointer.draw(g, targetXs[i], targetYs[i], false, false, false);
                                        pointer.stop();
                                    }
                                }
                            }
                        }
                        effect.update();
                        if (effect.finished)
                        {
                            effect = null;
                            if (returnAfterHit)
                            {
                                phase = 2;
                                return;
                            }
                            if (findUnit(currentPlayer).getAction() == 3)
                            {
                                if (currentSkill.moveMode == 0)
                                {
                                    findUnit(currentPlayer).setAction(9, true);
                                }
                                else if (currentSkill.moveMode == 1)
                                {
                                    showHitEffect = false;
                                    doubleDamage = false;
                                    missed = false;
                                    dodged = false;
                                    awaitingEffect = true;
                                    findUnit(currentPlayer).setAction(0, true);
                                }
                            }
                            if (currentSkill.flash == 0)
                            {
                                flashAlpha = 255;
                                flashDirection = 1;
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    if (effect != null && currentSkill != null)
                    {
                        if (singleTarget)
                        {
                            effect.render(g);
                            if (showHitEffect && !missed && !dodged)
                            {
                                pointer.draw(g, effect.x, effect.y, false, false, false);
                                pointer.stop();
                            }
                        }
                        else
                        {
                            for (int i = 0; i < targetXs.length; i++)
                            {
                                if (targetXs[i] != 0 && targetYs[i] != 0)
                                {
                                    effect.draw(g, targetXs[i], targetYs[i], false, false, false);
                                    if (showHitEffect && !missed && !dodged)
                                    {
                                        pointer.draw(g, targetXs[i], targetYs[i], false, false, false);
                                        pointer.stop();
                                    }
                                }
                            }
                        }
                        effect.update();
                        if (effect.finished)
                        {
                            effect = null;
                            if (currentSkill.flash == 0)
                            {
                                flashAlpha = 255;
                                flashDirection = 1;
                            }
                            if (findUnit(currentPlayer).getAction() == 3)
                            {
                                if (currentSkill.moveMode == 0)
                                {
                                    findUnit(currentPlayer).setAction(9, true);
                                }
                                else if (currentSkill.moveMode == 1)
                                {
                                    showHitEffect = false;
                                    doubleDamage = false;
                                    missed = false;
                                    dodged = false;
                                    awaitingEffect = true;
                                    findUnit(currentPlayer).setAction(0, true);
                                }
                            }
                            returnAfterHit = false;
                        }
                    }
                    break;
                default:
                    break;
                }
                return;
            }
            // Basic attack: only the hit marker is drawn, at the target's mid-height, and only
            // when the hit landed.
            case 3:
                if (showHitEffect && !missed && !dodged)
                {
                    pointer.draw(g, findUnit(targetEnemy + playerCount).x,
                        findUnit(targetEnemy + playerCount).y - findUnit(targetEnemy + playerCount).height / 2,
                        false, false, false);
                    pointer.stop();
                }
                return;
            default:
                return;
            }
        case 4:
            return;
        case 5:
            return;
        default:
            break;
        }
    }

    /**
     * Icons are 36 px frames from image 107, the selected one from image 108; the animated cursor
     * is drawn 19 px in from the selected icon's corner.
     */
    private void paintMenu(Graphics g)
    {
        menuCursor.draw(g, menuPositions[menuIndex][0] + 19, menuPositions[menuIndex][1] + 19, false, false, false);
        for (int i = 0; i < menuLabels.length; i++)
        {
            if (menuIndex == i)
            {
                GameEngine.drawFrame(g, i, GameEngine.getImage(108),
                    menuPositions[menuIndex][0], menuPositions[menuIndex][1], 0, Graphics.TOP | Graphics.LEFT, 36, 36);
            }
            else
            {
                GameEngine.drawFrame(g, i, GameEngine.getImage(107),
                    menuPositions[i][0], menuPositions[i][1], 0, Graphics.TOP | Graphics.LEFT, 36, 36);
            }
        }
    }

    private static void paintBackground(Graphics g)
    {
        g.drawImage(GameEngine.getImage(106), 0, 251, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameEngine.getImage(109), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Command-menu panel for one member: portrait at the lower left, level, and 60 px HP and MP
     * bars with numbers.
     */
    private void paintPlayerStatus(Graphics g, int playerIdx)
    {
        if (state == 0)
        {
            GameEngine.drawFrame(g, 0,
                GameEngine.getImage(GameEngine.spriteIds[players[playerIdx].id]),
                -20,
                320 - GameEngine.getImage(GameEngine.spriteIds[players[playerIdx].id]).getHeight() + 5, 2, 0,
                GameEngine.getImage(GameEngine.spriteIds[players[playerIdx].id]).getWidth(),
                GameEngine.getImage(GameEngine.spriteIds[players[playerIdx].id]).getHeight());
            GameEngine.drawFrame(g, players[playerIdx].id, GameEngine.getImage(68), 63, 273, 0, Graphics.TOP | Graphics.LEFT, 17, 51);
            g.drawImage(GameEngine.getImage(65), 80, 313, Graphics.TOP | Graphics.LEFT);
            GameEngine.drawDigits(g, GameEngine.getImage(72),
                String.valueOf(players[playerIdx].level), "0123456789/[", 95, 310, 6, 9, 0, 1,
                String.valueOf(players[playerIdx].level).length());
            GameEngine.drawFrame(g, 0, GameEngine.getImage(93), 124, 283, 0, Graphics.TOP | Graphics.LEFT, 28, 14);
            GameEngine.drawFrame(g, 1, GameEngine.getImage(93), 124, 300, 0, Graphics.TOP | Graphics.LEFT, 28, 14);
            g.setColor(10380860);
            g.fillRect(160, 287, 60, 8);
            g.fillRect(160, 302, 60, 8);
            g.setColor(16267305);
            // Bar width scales to 60 px, so 75 of 150 HP draws 30 px.
            g.fillRect(160, 287, players[playerIdx].hp * 60 / players[playerIdx].maxHp, 8);
            g.setColor(2596602);
            g.fillRect(160, 302, players[playerIdx].mp * 60 / players[playerIdx].maxMp, 8);
            GameEngine.drawDigits(g, GameEngine.getImage(72),
                players[playerIdx].hp + "/" + players[playerIdx].maxHp, "0123456789/[", 158, 282, 6, 9, 0, 1,
                (players[playerIdx].hp + "/" + players[playerIdx].maxHp).length());
            GameEngine.drawDigits(g, GameEngine.getImage(72),
                players[playerIdx].mp + "/" + players[playerIdx].maxMp, "0123456789/[", 158, 298, 6, 9, 0, 1,
                (players[playerIdx].mp + "/" + players[playerIdx].maxMp).length());
        }
    }

    /**
     * Numbers are placed 5 px left of and 45 px above the given point, and last until checkTurnEnd
     * clears the list.
     */
    private void addPopup(String text, int x, int y, boolean showBg, int style)
    {
        popups.addElement(new BattlePopup(this, text, x - 5, y - 45, showBg, style));
    }

    /**
     * Draws the results page chosen by resultPhase, offset from (x, y).
     */
    private void paintResults(Graphics g, int x, int y)
    {
        g.setColor(3355443);
        switch (resultPhase)
        {
        // Page 2: one row per reward item that is not null, then the money line.
        case 2:
        {
            x += 40;
            y += 25;
            int rowHeight = GameEngine.rowHeight + 4;
            int count = 0;
            for (int i = 0; i < rewardItems.length; i++)
            {
                if (rewardItems[i] != null)
                {
                    GameEngine.drawBlackText(g, "获得", x, y + count * rowHeight);
                    GameEngine.drawBlackText(g, rewardItems[i].name, x + 40, y + count * rowHeight);
                    ++count;
                }
            }
            GameEngine.drawBlackText(g, "金钱", x, y + count * rowHeight);
            GameEngine.drawBlackText(g, String.valueOf(rewardMoney), x + 40, y + count * rowHeight);
            return;
        }
        // Page 3 lists each living member who levelled up.
        case 3:
        {
            x += 20;
            y += 25;
            int rowHeight = GameEngine.rowHeight + 4;
            for (int i = 0; i < players.length; ++i)
            {
                if (players[i].hp <= 0 || !leveledUp[i]) continue;
                if (i == 1)
                {
                    if (players[i - 1].hp <= 0) --i;
                }
                else if (i == 2)
                {
                    if (players[i - 1].hp <= 0)
                    {
                        --i;
                    }
                    else if (players[i - 2].hp <= 0)
                    {
                        --i;
                    }
                }
                GameEngine.drawBlackText(g,
                    playerNames[players[i].id] + "升级到" + GameEngine.heroes[players[i].id].level,
                    x, y + rowHeight * i);
            }
            break;
        }
        // Page 4: experience per member, 30 px apart, with 0 shown for downed members; the
        // cultivation total sums only living members.
        case 4:
        {
            x += 15;
            y += 20;
            int totalMoney = 0;
            int cultivationTotal = 0;
            for (int i = 0; i < players.length; ++i)
            {
                if (players[i].hp > 0)
                {
                    GameEngine.drawBlackText(g,
                        playerNames[players[i].id] + "获得：" + expGained[i] + "经验",
                        x, y + 30 * i);
                    cultivationTotal += cultivationGained[i];
                }
                else
                {
                    GameEngine.drawBlackText(g,
                        playerNames[players[i].id] + "获得：" + 0 + "经验",
                        x, y + 30 * i);
                }
            }
            GameEngine.drawBlackText(g,
                "获得：" + cultivationTotal + "修为点数",
                x, y + 30 * players.length);
            return;
        }
        default:
            break;
        }
    }

    /**
     * Sums a share per enemy: a base of 45, 245 or 1000 by the definition's rewardTier plus 5 per
     * player level, times factor / 10; the sum is multiplied by 4 when flags[0] is 1 and by 2
     * otherwise. An unknown tier reuses the previous enemy's base, or 0 for the first. A tier-0
     * enemy and a player both at level 5 give 70, returned as 140.
     */
    private int calcExpGain(Combatant player)
    {
        int gainTier = 0;
        int curve = 0;
        int baseExp = 0;
        for (int i = 0; i < enemyIds.length; ++i)
        {
            if (GameEngine.npcDefs[enemyIds[i]].rewardTier == 0)
            {
                gainTier = 45;
            }
            else if (GameEngine.npcDefs[enemyIds[i]].rewardTier == 1)
            {
                gainTier = 245;
            }
            else if (GameEngine.npcDefs[enemyIds[i]].rewardTier == 2)
            {
                gainTier = 1000;
            }
            // The factor is 10 at equal levels, grows by 1 per level the enemy is above the
            // player, and reaches 0 once the player is 10 levels above.
            int factor = enemyLevels[i] + 10 - player.level;
            if (factor < 0) factor = 0;
            baseExp += (gainTier + 5 * player.level) * factor / 10;
        }
        if (GameEngine.flags[0] == 1)
        {
            return baseExp * 4;
        }
        return baseExp * 2;
    }

    /**
     * Same shape with bases 20, 100 and 1000, 2 per player level above 2, a factor two lower and
     * an extra halving; doubled when flags[0] is 1. A tier-0 enemy and a player both at level 5
     * give factor 8, then 26 × 8 = 208, /10 = 20, /2 = 10.
     */
    private int calcCultivationGain(Combatant player)
    {
        int gainTier = 0;
        int curve = 0;
        int baseMoney = 0;
        for (int i = 0; i < enemyIds.length; ++i)
        {
            if (GameEngine.npcDefs[enemyIds[i]].rewardTier == 0)
            {
                gainTier = 20;
            }
            else if (GameEngine.npcDefs[enemyIds[i]].rewardTier == 1)
            {
                gainTier = 100;
            }
            else if (GameEngine.npcDefs[enemyIds[i]].rewardTier == 2)
            {
                gainTier = 1000;
            }
            int factor = enemyLevels[i] + 10 - player.level - 2;
            if (factor < 0) factor = 0;
            // Integer division runs left to right, so each share is truncated twice; at player
            // level 1 the level term is -2.
            baseMoney += (gainTier + 2 * (player.level - 2)) * factor / 10 / 2;
        }
        if (GameEngine.flags[0] == 1)
        {
            return baseMoney * 2;
        }
        return baseMoney;
    }

    private static Item createRewardItem()
    {
        return null;
    }

    /**
     * Confirm advances the results pages: 4 hands out items and money and shows page 2; 2 goes to
     * level-up page 3 when a level was gained, otherwise leaves; 3 leaves; 1 (defeat) leaves,
     * refilling everyone first in battle mode 2.
     */
    private void handleResults()
    {
        if (GameEngine.isKeyPressed(176))
        {
            switch (resultPhase)
            {
            // Page 0 pays experience like updateBattleFlow but without level-ups, then shows page
            // 4.
            case 0:
            {
                for (int i = 0; i < playerCount; i++)
                {
                    expGained[i] = this.calcExpGain(players[i]);
                    cultivationGained[i] = this.calcCultivationGain(players[i]);
                    if (players[i].hp > 0)
                    {
                        players[i].exp += expGained[i];
                        GameEngine.cultivationPoints += cultivationGained[i];
                    }
                }
                resultPhase = 4;
                break;
            }
            case 1:
            {
                if (battleMode == 2)
                {
                    for (int i = 0; i < players.length; ++i)
                    {
                        players[i].changeHp(players[i].maxHp);
                        players[i].changeMp(players[i].maxMp);
                    }
                    game.enterState((byte)10, 7);
                    break;
                }
                game.enterState((byte)13, 7);
                break;
            }
            case 2:
            {
                if (levelUpHappened)
                {
                    resultPhase = 3;
                    levelUpHappened = false;
                    break;
                }
                game.enterState((byte)10, 7);
                break;
            }
            case 3:
            {
                game.enterState((byte)10, 7);
                break;
            }
            // One reward slot per enemy from createRewardItem, each added to the bag.
            case 4:
            {
                rewardItems = new Item[enemyCount];
                for (int i = 0; i < enemyCount; ++i)
                {
                    rewardItems[i] = createRewardItem();
                    GameEngine.bag.add(rewardItems[i]);
                }
                // Money is five times the sum of enemy levels plus a random amount, so enemies of
                // level 3 and 5 give 40 plus the random part; each enemy id also advances task
                // progress.
                for (int i = 0; i < enemyCount; i++)
                {
                    rewardMoney += enemyLevels[i];
                    GameEngine.advanceTaskProgress(enemyIds[i]);
                }
                rewardMoney *= 5;
                rewardMoney += GameEngine.randomInRange(0, 0, 11);
                GameEngine.addGold(rewardMoney, false);
                // After a win, members still at 0 HP are brought back to 1 HP.
                for (int i = 0; i < players.length; ++i)
                {
                    if (players[i].hp <= 0)
                    {
                        players[i].hp = 1;
                    }
                }
                resultPhase = 2;
                break;
            }
            default:
                break;
            }
            GameEngine.clearInput();
        }
    }
}
