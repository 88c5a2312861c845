package unnamed;

public final class Settings {
    public String title;
    public String label;
    public static final int TYPE_DEFEAT = 0;
    public static final int TYPE_COLLECT = 1;
    public static final int TYPE_SCRIPTED = 2;
    public boolean accepted;
    public boolean completed;
    public int progress;
    public byte targetCount;
    public byte questType;
    public short questNumber;
    public short targetId;

    /**
     * A new quest is neither accepted nor completed, with progress and targetCount at zero.
     */
    public Settings() {
        this.accepted = false;
        this.completed = false;
        this.progress = 0;
        this.targetCount = 0;
    }
}
