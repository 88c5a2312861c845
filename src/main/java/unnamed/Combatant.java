package unnamed;

import java.util.Vector;

/**
 * A hero's or an enemy's stats. Heroes live in GameEngine.heroes by id; in battle the enemies get
 * their own objects.
 */
public final class Combatant {
    public int id;
    public int level;
    public int exp;
    public int nextExp;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int strength;
    public int agility;
    public int vitality;
    public int intellect;
    public int luck;
    public int willpower;
    public int attack;
    public int magicPower;
    public int magicResist;
    public int defense;
    // constellation ranks, one per star
    public int[] ranks;
    // owned pieces this hero may wear
    public Vector equipment;
    // worn piece per slot, 0 = weapon
    public EquipData[] equipped;
    public Vector skills;

    public Combatant() {
        // There are 8 ranks, one per star, and 5 equipment slots.
        ranks = new int[8];
        equipment = new Vector();
        equipped = new EquipData[5];
        skills = new Vector();
    }

    public void changeHp(int n) {
        // The result stays in 0..maxHp, so overhealing stops at the maximum and a lethal hit stops
        // at 0.
        hp = clamp(hp + n, maxHp);
    }

    public void changeMp(int n) {
        mp = clamp(mp + n, maxMp);
    }

    // The current value moves with the maximum, as a level-up does.
    public void addMaxHp(int n) {
        maxHp += n;
        // With maxHp 100 and hp 40, adding 20 gives 120 and 60. A negative n lowers both.
        hp = clamp(hp + n, maxHp);
    }

    public void addMaxMp(int n) {
        maxMp += n;
        mp = clamp(mp + n, maxMp);
    }

    private static int clamp(int v, int max) {
        return v < 0 ? 0 : v > max ? max : v;
    }
}
