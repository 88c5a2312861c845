package unnamed;

public final class Settings {
    public String title;
    public String label;
    public static int STATE_IDLE;
    public static int STATE_RUNNING;
    public static int STATE_DONE;
    public boolean enabled;
    public boolean visible;
    public int score;
    public byte mode;
    public byte level;
    public short speed;
    public short delay;

    static {
        Settings.STATE_IDLE = 0;
        Settings.STATE_RUNNING = 1;
        Settings.STATE_DONE = 2;
    }

    /**
     * A new instance starts disabled and hidden, with score and mode at zero.
     */
    public Settings() {
        this.enabled = false;
        this.visible = false;
        this.score = 0;
        this.mode = 0;
    }
}
