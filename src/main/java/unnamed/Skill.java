package unnamed;

/**
 * A skill definition (skillDefs, from /Skill.bin). Heroes and enemies share these objects; entry 0 is
 * the "no skill" placeholder.
 */
public final class Skill {
    public byte id;
    public String name;
    public String description;
    public byte status;
    public short power;
    public short power2;
    /**
     * Scope 1 aims at allies. 剑气, with scope 0, asks for an enemy.
     */
    public byte scope;
    public byte target;
    public short attackBonus;
    /**
     * The MP a cast takes. With one point less, the cast is refused.
     */
    public short cost;
    public short defenseBonus;
    /**
     * If this is not 0, the cast is refused while every ally lives.
     */
    public byte revive;
    public byte curedStatus;
    public short duration;
    public byte hitCount;
    public byte moveMode;
    public byte castAction;
    public short triggerFrame;
    public short effectAction;
    public byte statIndex;
    public short effectImage;
    public short screenFlash;
    public String flashColor;
    public byte flash;
}
