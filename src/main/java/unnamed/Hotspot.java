package unnamed;

/**
 * A small record: a rising drop on the game-over screen (x, y, speed, kind picks image 25 + kind),
 * or an entry of the message queue (text).
 */
public final class Hotspot {
    public int x;
    public int y;
    public int speed;
    /**
     * On the game-over screen, kind 0 uses image 25 and kind 1 uses image 26.
     */
    public int kind;
    public String text;
}
