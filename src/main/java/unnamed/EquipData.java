package unnamed;

/**
 * An equipment definition (itemDefs, from /Equip.bin) and also an owned piece. An owned piece sets
 * only defIndex, equipped and serial; everything else is read through itemDefs[defIndex].
 */
public final class EquipData {
    /**
     * On an owned piece, this index into itemDefs supplies every field below serial.
     */
    public short defIndex;
    /**
     * Only an owned piece sets this; a definition leaves it false.
     */
    public boolean equipped;
    public int serial;
    public String name;
    public String description;
    public int price;
    public byte level;
    public byte heroIdCount;
    public byte[] heroIds;
    public byte quality;
    public byte slot;
    public byte category;
    public short baseHp;
    public short baseMp;
    public short baseAttack;
    public short baseDefense;
    public short baseMagic;
    public short baseResist;
    public short baseSpeed;
    public short accuracyBonus;
    public short baseLuck;
    public byte weaponImageIndex;
    public byte forSale;
}
