package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

/**
 * The MIDlet the emulator starts. It creates the one GameEngine canvas and shows it; the engine
 * runs its own thread and never makes itself current, so every return to the game goes through
 * startApp or through a screen that hands the display back to canvas.
 */
public class Main extends MIDlet {

	public static Main instance;
	public static GameEngine canvas;
	private boolean exited;

	public Main() {
		instance = this;
	}

	protected void startApp() {
		// The canvas is static and built only once, so a later startApp after a pause shows the
		// same engine and does not start a second game thread.
		if (canvas == null) {
			canvas = new GameEngine(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// Called on the game thread when the main loop ends.
	public void exitApp() {
		// The main loop may end more than once, but destroyApp and notifyDestroyed run only on the
		// first call.
		if (exited) {
			return;
		}
		exited = true;
		destroyApp(true);
		notifyDestroyed();
	}
}
