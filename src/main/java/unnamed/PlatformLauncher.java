/*
 * Handles the promo screen's three exits: continuing into the game after releasing promo
 * resources, opening a promo link in the platform's handler, or shutting the MIDlet down.
 */
package unnamed;

public final class PlatformLauncher {
	private final GameEngine engine;
	private final int mode;

	public PlatformLauncher(final GameEngine engine, final int mode) {
		this.engine = engine;
		this.mode = mode;
	}

	public final void doContinue() {
		this.engine.releasePromoResources();
		this.engine.enterState((byte) 4, 7);
	}

	public final void openLink() {
		String url;
		// A non-zero mode opens the fourth URL; mode zero uses the configured link index.
		if (this.mode != 0) {
			url = GameEngine.getPromoUrls(engine)[3];
		} else {
			url = GameEngine.getPromoUrls(engine)[Constants.linkIndex];
		}
		new Thread() {
			public final void run() {
				try {
					// platformRequest returns true when the MIDlet has to exit before the request is served.
					if (PlatformLauncher.this.engine.game.platformRequest(url)) {
						PlatformLauncher.this.engine.game.notifyDestroyed();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	public final void exitApp() {
		GameEngine.currentState = -1;
		// currentState is set to -1 on the calling thread before the background thread asks the
		// MIDlet to destroy itself.
		new Thread() {
			public final void run() {
				engine.game.notifyDestroyed();
			}
		}.start();
	}
}
