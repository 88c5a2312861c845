package unnamed;

/**
 * A forge recipe (forgeTable, from /Forge.bin): the base piece it consumes, the piece it grants
 * and two goods with their counts.
 */
public final class ForgeData {
    public byte recipeIndex;
    public String name;
    public String description;
    public byte baseEquipIndex;
    /**
     * This is the piece the recipe hands back in place of baseEquipIndex.
     */
    public byte grantedEquipIndex;
    public short ingredient1Index;
    public byte ingredient1Count;
    public short ingredient2Index;
    public byte ingredient2Count;
}
