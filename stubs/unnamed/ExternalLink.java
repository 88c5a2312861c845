package unnamed;

import game.Main;

/**
 * Stand-in for the portal's link provider: the address the title menu's game-centre entry
 * opens with platformRequest. The address is not built in: it is the MIDlet's app property "Portal-URL"
 * (JAD or manifest). Without that property getUrl() returns "", which platformRequest treats as
 * "cancel pending requests", so nothing is opened.
 */
public final class ExternalLink {
    public static String getUrl() {
        String url = Main.instance.getAppProperty("Portal-URL");
        return url == null ? "" : url;
    }
}
