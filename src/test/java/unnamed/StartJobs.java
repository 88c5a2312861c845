/*
 * Start-up and title-menu jobs against the running game in the emulator: continue, volume, help,
 * about, the game-centre and more-games links, exit, pause on hide, title music, the save branches
 * and the system menu. A static initializer registers a listener with the emulator's message
 * class, so each URL the MIDlet asks the platform to open is appended to requests. Jobs note the
 * list size before acting and wait with request(n) for the next entry. hide and show swap a Form
 * in and out on the Display to drive the canvas's hidden and paused path, and playing reads the
 * current Player's state.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import game.Main;

import static unnamed.Jobs.*;

/**
 * Start-up and meta jobs and the branches they rest on, against the running game.
 * Title rows: 0 new game, 1 continue, 2 sound, 3 help, 4 about, 5 game centre, 6 exit.
 */
public final class StartJobs {

    /** The URLs the emulator was asked to open (platformRequest), in order. */
    static final Vector requests = new Vector();

    // The emulator reports each platformRequest as an info Message. Its classes are reached
    // through the system class loader: the MIDlet's loader would load a copy of its own.
    static {
        // A dynamic Proxy implements the emulator's MessageListener interface without the jobs
        // compiling against it.
        try {
            ClassLoader sys = ClassLoader.getSystemClassLoader();
            Class listener = sys.loadClass("org.microemu.app.ui.MessageListener");
            Object proxy = Proxy.newProxyInstance(sys, new Class[] { listener }, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    String tag = "following URL: ";
                    // The third showMessage argument is the message text, and the URL is
                    // everything after the tag, which may be empty.
                    if (m.getName().equals("showMessage") && ((String) a[2]).indexOf(tag) >= 0) {
                        requests.addElement(((String) a[2]).substring(((String) a[2]).indexOf(tag) + tag.length()));
                    }
                    return null;
                }
            });
            // addListener is static, hence the null target; any failure aborts class
            // initialisation, so no job runs without request capture.
            sys.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, proxy);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Selects a title row; the row's action runs after the wipe. */
    static void pick(int row) {
        Jobs.title();
        Jobs.pickTitleRow(row);
    }

    /** Waits for the n-th platform request and returns it. */
    static String request(int n) {
        // Polls up to 100 frames; exactly n requests must exist, so an unexpected extra request
        // also fails the check.
        for (int i = 0; i < 100 && requests.size() < n; i++) {
            frames(1);
        }
        check(requests.size() == n, "platform request " + n + " made");
        return (String) requests.elementAt(n - 1);
    }

    /**
     * Unlike the -1 in SaveShopJobs, a missing store counts as 0 here, the same as an empty one.
     */
    static int saves() {
        try {
            RecordStore rs = RecordStore.openRecordStore("DSFXL", false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean playing() {
        // The player is indexed by currentSoundId, and only STARTED counts, so a prefetched or
        // stopped player is not playing.
        Player p = GameEngine.audioPlayers == null ? null : GameEngine.audioPlayers[GameEngine.currentSoundId];
        return p != null && p.getState() == Player.STARTED;
    }

    /** Another screen covers the game (as an incoming call does), then gives it back. */
    static void hide() {
        // Waits up to 100 frames for the game to report the canvas hidden.
        Display.getDisplay(Main.instance).setCurrent(new Form("call"));
        for (int i = 0; i < 100 && !GameEngine.canvasHidden; i++) {
            frames(1);
        }
    }

    static void show() {
        // Puts the game canvas back and waits up to 100 frames for canvasHidden to clear; the game
        // stays paused until RSK.
        Display.getDisplay(Main.instance).setCurrent(game());
        for (int i = 0; i < 100 && GameEngine.canvasHidden; i++) {
            frames(1);
        }
    }

    /** Walks to the save point on map 0 and saves there; returns the spot {x, y}. */
    static int[] saveAtSavePoint() {
        newGameOnMap();
        // Holding UP for 60 frames from the start at (120,240) reaches the save point above; then
        // select asks, select saves and select closes the notice.
        hold(UP, 60);
        key(FIRE);
        check(GameEngine.choiceVisible, "the save point asks to save");
        key(FIRE);
        check(GameEngine.noticeOpen && !GameEngine.choiceVisible, "saved, notice shown");
        key(FIRE);
        return new int[] { Actor.team[0].x, Actor.team[0].y };
    }

    public static void continueGame() {
        int[] spot = saveAtSavePoint();
        // A y below 120 shows the leader left the start row at 240.
        check(spot[1] < 120, "the leader walked up to the save point");
        pick(1);
        waitState(10);
        check(GameEngine.currentMapId == 0, "saved map");
        check(Actor.team[0].x == spot[0] && Actor.team[0].y == spot[1], "saved position");
    }

    public static void volume() {
        pick(2);
        waitState(7);
        // Six LEFTs are more than the five steps down from level 5, so any starting level ends at
        // 0.
        for (int i = 0; i < 6; i++) {
            key(LEFT);
        }
        check(GameEngine.volumeLevel == 0 && !GameEngine.soundOn, "volume 0: sound off");
        key(RIGHT);
        // Raising the level to 1 turns sound on and starts the music while still on the volume
        // screen.
        check(GameEngine.volumeLevel == 1 && GameEngine.soundOn && playing(), "volume 1: music on at once");
        // Six RIGHTs from 1 would pass 5, and the level stops there.
        for (int i = 0; i < 6; i++) {
            key(RIGHT);
        }
        check(GameEngine.volumeLevel == 5, "volume stops at 5");
        key(RSK);
        waitState(4);
    }

    public static void help() {
        pick(3);
        waitState(6);
        check(GameEngine.helpTexts[0].startsWith("\u5e2e\u52a9"), "help.txt line 0");
        // helpPage is the scroll position; ten frames later it must be smaller.
        int y = GameEngine.helpPage;
        frames(10);
        check(GameEngine.helpPage < y, "the text scrolls up");
        key(RSK);
        waitState(4);
        check(GameEngine.helpTexts == null, "text closed");
    }

    public static void about() {
        pick(4);
        waitState(5);
        check(GameEngine.helpTexts[0].startsWith("\u5173\u4e8e"), "help.txt line 1");
        key(RSK);
        waitState(4);
    }

    public static void gameCentre() {
        int n = requests.size();
        pick(5);
        // The requested link is empty because no Portal-URL is set.
        check(request(n + 1).equals(""), "the portal link (no Portal-URL here) is requested");
        frames(5);
        check(GameEngine.currentState == 4 && !game().inTransition, "the menu stays");
    }

    public static void moreGames() {
        Jobs.title();
        key(RSK);
        // RSK on the title opens state 99, where the Constants promo screen replaces the game
        // canvas.
        waitState(99);
        Display d = Display.getDisplay(Main.instance);
        check(d.getCurrent() instanceof Constants, "the promo screen is shown");
        check(Constants.texts.length == 3 && Constants.urls[1].indexOf("MA2009122900026") > 0, "three games");
        Constants promo = (Constants) d.getCurrent();
        int n = requests.size();
        // Keys go straight to the promo screen's keyPressed; DOWN then FIRE choose the second
        // entry, so urls[1] is requested.
        promo.keyPressed(DOWN);
        promo.keyPressed(FIRE);
        check(request(n + 1).equals(Constants.urls[1]), "download link of the second game");
        promo.keyPressed(RSK);
        waitState(4);
        check(d.getCurrent() == game(), "back on the game canvas");
        // The promo screen hid the canvas, so it returns paused and RSK resumes it.
        check(game().paused, "the canvas was hidden: it comes back paused");
        key(RSK);
        check(!game().paused, "RSK resumes on the title");
    }

    public static void exitRow() {
        pick(6);
        waitState(99);
        Constants promo = (Constants) Display.getDisplay(Main.instance).getCurrent();
        // The exit row shows a single entry, so FIRE requests urls[0].
        check(Constants.texts.length == 1 && Constants.urls[0].indexOf("MA2010010700020") > 0, "one game");
        int n = requests.size();
        promo.keyPressed(FIRE);
        check(request(n + 1).equals(Constants.urls[0]), "mode 1 links the fourth game");
        // LSK would call PlatformLauncher.exitApp and end the shared MIDlet: not pressed here.
        promo.keyPressed(RSK);
        waitState(4);
        key(RSK);
    }

    public static void pauseResume() {
        newGameOnMap();
        hide();
        check(game().paused, "hidden: paused");
        show();
        // While paused, LSK is ignored; after RSK resumes, LSK opens the system menu in state 15.
        key(LSK);
        check(game().paused && GameEngine.currentState == 10 && !game().inTransition, "paused: LSK does nothing");
        key(RSK);
        check(!game().paused, "RSK resumes");
        key(LSK);
        waitState(15);
        key(RSK);
        waitState(10);
    }

    public static void music() {
        Jobs.title();
        // Sound is switched on through the volume screen when it is off, since playing() needs a
        // started player.
        if (!GameEngine.soundOn) {
            pick(2);
            waitState(7);
            key(RIGHT);
            key(RSK);
            waitState(4);
        }
        // Entering state 4 again starts the title music.
        game().enterState((byte) 4, 6);
        waitState(4);
        check(GameEngine.currentSoundId == 0 && GameEngine.currentSoundLoops == -1 && playing(), "title music: sd.bin 0, looping");
        hide();
        check(!playing(), "stopped on hide");
        show();
        key(RSK);
        check(GameEngine.currentSoundId == 0 && GameEngine.currentSoundLoops == -1 && playing(), "replayed on resume");
        // Sound off again, as the run started.
        pick(2);
        waitState(7);
        // Five LEFTs bring any level up to 5 down to 0.
        for (int i = 0; i < 5; i++) {
            key(LEFT);
        }
        key(RSK);
        waitState(4);
    }

    // New game and continue on the title menu, with and without a save.
    public static void saveBranches() {
        saveAtSavePoint();
        pick(0);
        // With a save present, new game only raises the prompt and stays on the title.
        check(game().confirmOverwrite && GameEngine.currentState == 4, "a save exists: overwrite prompt");
        key(RSK);
        check(!game().confirmOverwrite && GameEngine.currentState == 4 && saves() == 1, "no: save kept, title");
        pick(0);
        key(LSK);
        waitState(10);
        // The save is gone and the leader stands at the new-game start y of 240.
        check(saves() == 0 && Actor.team[0].y == 240, "yes: save deleted, new game at the start");
        pick(1);
        waitState(10);
        // Continuing with no save starts a new game: map 0, the start spot, and hero 0 alone.
        check(GameEngine.currentMapId == 0 && Actor.team[0].x == 120 && Actor.team[0].y == 240
                && GameEngine.party.size() == 1, "continue without a save: a new game");
    }

    // Volume and help from the system menu return to it, the map kept.
    public static void systemMenuReturns() {
        newGameOnMap();
        // Moving left first makes the position to keep differ from the start.
        hold(LEFT, 6);
        int x = Actor.team[0].x, y = Actor.team[0].y;
        key(LSK);
        waitState(15);
        // Five RIGHTs and select open the system menu entry at state 25; DOWN and select open
        // volume (7), RSK returns, DOWN and select again open help (6).
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitState(25);
        key(DOWN);
        key(FIRE);
        waitState(7);
        key(RSK);
        waitState(25);
        key(DOWN);
        key(FIRE);
        waitState(6);
        key(RSK);
        waitState(25);
        check(GameEngine.helpTexts == null, "help closed");
        key(RSK);
        waitState(15);
        key(RSK);
        waitState(10);
        check(Actor.team[0].x == x && Actor.team[0].y == y, "the map kept");
    }
}
