/*
 * Boots the game MIDlet under MicroEmulator's headless launcher and polls until it is the current
 * MIDlet. It then keeps that MIDlet's class loader for the rest of the run. Each test method names
 * a job class in package unnamed and a public static no-argument method on it, and reflection
 * calls that method through the kept loader. The letter and number prefixes on the test names are
 * the only thing that orders the jobs, so a new test has to be named to sort into the right place.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Main once in MicroEmulator's headless runtime, as a player's start does (same
 * instrumenting class loader, so resources and fonts resolve), and runs each job of Jobs inside
 * that class loader. The jobs share the one running game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Set once by startGame and read by every test. A class loaded by the test's own loader
     * instead would be a distinct class with its own copy of every static field, so jobs loaded
     * that way would not see the running game's state.
     */
    private static ClassLoader midletLoader;

    @BeforeClass
    public static void startGame() throws Exception {
        // Starts MIDlet class game.Main on a resizable 240 by 320 device, the same size as the
        // offscreen image MenuJobs.cardNumbers draws into. The loop below polls for the MIDlet
        // rather than assuming it is up when this call returns.
        Headless.main(new String[] { "--resizableDevice", "240", "320", "game.Main" });
        // The deadline is twenty seconds of wall-clock time, polled every 50 ms, so there are at
        // most about 400 polls.
        long end = System.currentTimeMillis() + 20000;
        MIDlet m = null;
        while (System.currentTimeMillis() < end) {
            m = MIDletBridge.getCurrentMIDlet();
            // A current MIDlet of another class does not end the wait; only game.Main does.
            if (m != null && m.getClass().getName().equals("game.Main")) {
                break;
            }
            Thread.sleep(50);
        }
        // If the deadline passes with no MIDlet, m is null here and startGame throws a
        // NullPointerException, which fails the whole class before any test runs.
        midletLoader = m.getClass().getClassLoader();
    }

    /**
     * Shorthand for the jobs in class Jobs, the a-prefixed group.
     */
    private static void job(String name) throws Throwable {
        jobIn("Jobs", name);
    }

    /**
     * Resolves unnamed.<cls> through the MIDlet's loader and invokes its public static no-argument
     * method with a null receiver. A wrong class or method name fails with the reflection
     * exception, not a job's message.
     */
    private static void jobIn(String cls, String name) throws Throwable {
        try {
            midletLoader.loadClass("unnamed." + cls).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the job's own exception, for instance the AssertionError thrown by
            // Jobs.check. JUnit then reports the job's message instead of the reflection wrapper.
            throw e.getCause();
        }
    }

    /**
     * Prefix letters group the job classes: a Jobs, b StartJobs, c WorldJobs, d MenuJobs, e
     * SaveShopJobs, g BattleJobs. a01 has to sort first because its job waits for state 2 and
     * answers that screen before the title menu appears.
     */
    @Test public void a01SplashAndSoundPrompt() throws Throwable { job("splashAndSoundPrompt"); }
    @Test public void a03TitleMenu() throws Throwable { job("titleMenu"); }
    @Test public void a04NewGame() throws Throwable { job("newGame"); }
    /**
     * tables begins by waiting for state 10, so it relies on a04NewGame having left the game on
     * the map.
     */
    @Test public void a05Tables() throws Throwable { job("tables"); }
    @Test public void b05Continue() throws Throwable { jobIn("StartJobs", "continueGame"); }
    @Test public void b06Volume() throws Throwable { jobIn("StartJobs", "volume"); }
    @Test public void b07Help() throws Throwable { jobIn("StartJobs", "help"); }
    @Test public void b08About() throws Throwable { jobIn("StartJobs", "about"); }
    @Test public void b09GameCentre() throws Throwable { jobIn("StartJobs", "gameCentre"); }
    @Test public void b10MoreGames() throws Throwable { jobIn("StartJobs", "moreGames"); }
    @Test public void b11Exit() throws Throwable { jobIn("StartJobs", "exitRow"); }
    @Test public void b12PauseResume() throws Throwable { jobIn("StartJobs", "pauseResume"); }
    @Test public void b13Music() throws Throwable { jobIn("StartJobs", "music"); }
    @Test public void b20SaveBranches() throws Throwable { jobIn("StartJobs", "saveBranches"); }
    @Test public void b21SystemMenuReturns() throws Throwable { jobIn("StartJobs", "systemMenuReturns"); }
    @Test public void c13Walk() throws Throwable { jobIn("WorldJobs", "c13Walk"); }
    @Test public void c14Talk() throws Throwable { jobIn("WorldJobs", "c14Talk"); }
    @Test public void c15Cutscene() throws Throwable { jobIn("WorldJobs", "c15Cutscene"); }
    @Test public void c16MapChange() throws Throwable { jobIn("WorldJobs", "c16MapChange"); }
    @Test public void c17Chest() throws Throwable { jobIn("WorldJobs", "c17Chest"); }
    @Test public void c18Quests() throws Throwable { jobIn("WorldJobs", "c18Quests"); }
    @Test public void c41Notices() throws Throwable { jobIn("WorldJobs", "c41Notices"); }
    @Test public void c90BlockedTile() throws Throwable { jobIn("WorldJobs", "c90BlockedTile"); }
    @Test public void c91ScriptJump() throws Throwable { jobIn("WorldJobs", "c91ScriptJump"); }
    @Test public void c92QuestCount() throws Throwable { jobIn("WorldJobs", "c92QuestCount"); }
    @Test public void c93NewGameParty() throws Throwable { jobIn("WorldJobs", "c93NewGameParty"); }
    @Test public void c94CameraFocus() throws Throwable { jobIn("WorldJobs", "c94CameraFocus"); }
    @Test public void d19Menu() throws Throwable { jobIn("MenuJobs", "menu"); }
    @Test public void d20StatusAndSkills() throws Throwable { jobIn("MenuJobs", "statusAndSkills"); }
    @Test public void d22Equip() throws Throwable { jobIn("MenuJobs", "equip"); }
    /**
     * d22Equip sorts before d22EquipRules because a name sorts before any longer name it is a
     * prefix of; the same holds for the other Rules, Cost and Shortage pairs.
     */
    @Test public void d22EquipRules() throws Throwable { jobIn("MenuJobs", "equipRules"); }
    @Test public void d23Items() throws Throwable { jobIn("MenuJobs", "items"); }
    @Test public void d23ItemRules() throws Throwable { jobIn("MenuJobs", "itemRules"); }
    @Test public void d24Forge() throws Throwable { jobIn("MenuJobs", "forge"); }
    @Test public void d24ForgeShortage() throws Throwable { jobIn("MenuJobs", "forgeShortage"); }
    @Test public void d25Cultivation() throws Throwable { jobIn("MenuJobs", "cultivation"); }
    @Test public void d25CultivationCost() throws Throwable { jobIn("MenuJobs", "cultivationCost"); }
    @Test public void d26SystemMenu() throws Throwable { jobIn("MenuJobs", "systemMenu"); }
    @Test public void e27Save() throws Throwable { jobIn("SaveShopJobs", "save"); }
    @Test public void e28Load() throws Throwable { jobIn("SaveShopJobs", "load"); }
    @Test public void e28NoSave() throws Throwable { jobIn("SaveShopJobs", "noSave"); }
    @Test public void e29PurchaseFlags() throws Throwable { jobIn("SaveShopJobs", "purchaseFlags"); }
    @Test public void e30ItemShop() throws Throwable { jobIn("SaveShopJobs", "itemShop"); }
    @Test public void e31EquipShop() throws Throwable { jobIn("SaveShopJobs", "equipShop"); }
    @Test public void e32SmsShop() throws Throwable { jobIn("SaveShopJobs", "smsShop"); }
    @Test public void e33StoryUnlock() throws Throwable { jobIn("SaveShopJobs", "storyUnlock"); }
    @Test public void e34LowMoney() throws Throwable { jobIn("SaveShopJobs", "lowMoney"); }
    @Test public void g35BattleStart() throws Throwable { jobIn("BattleJobs", "battleStart"); }
    @Test public void g36Attack() throws Throwable { jobIn("BattleJobs", "attack"); }
    /**
     * g36bDamageRules through g36eGoldRules sort after g36Attack by that prefix rule, then by
     * their letter, and all of them come before g37Victory.
     */
    @Test public void g36bDamageRules() throws Throwable { jobIn("BattleJobs", "damageRules"); }
    @Test public void g36cSpellRules() throws Throwable { jobIn("BattleJobs", "spellRules"); }
    @Test public void g36dItemRules() throws Throwable { jobIn("BattleJobs", "itemRules"); }
    @Test public void g36eGoldRules() throws Throwable { jobIn("BattleJobs", "goldRules"); }
    @Test public void g37Victory() throws Throwable { jobIn("BattleJobs", "victory"); }
    @Test public void g37bLevelRules() throws Throwable { jobIn("BattleJobs", "levelRules"); }
    @Test public void g38Defeat() throws Throwable { jobIn("BattleJobs", "defeat"); }
    @Test public void g38bStoryDefeat() throws Throwable { jobIn("BattleJobs", "storyDefeat"); }
    @Test public void g39GameOver() throws Throwable { jobIn("BattleJobs", "gameOver"); }
    @Test public void g40Ending() throws Throwable { jobIn("BattleJobs", "ending"); }
}
