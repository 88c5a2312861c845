/*
 * Describes one goods entry. Template instances live in the engine's goodsDefs table, and both the
 * int constructor and copy() build field-by-field copies that share only the immutable name and
 * description strings.
 */
package unnamed;

public final class Item {
    public short itemId;
    public String name;
    public String description;
    public byte category;
    public short price;
    public byte tier;
    public byte slot;
    public byte targetScope;
    public byte revive;
    public short hpRestore;
    public short mpRestore;
    public byte armor;
    public byte range;
    public byte cooldown;
    public short stackCount;

    public Item() {
        this.name = "";
        this.description = "";
        this.stackCount = 0;
        // Id and category start at -1 rather than 0, so an empty item does not match item or
        // category 0 in Inventory lookups.
        this.itemId = -1;
        this.category = -1;
    }

    // Copies the template item at the given index of the engine's item table.
    public Item(final int n) {
        this.name = "";
        this.description = "";
        this.stackCount = 0;
        final Item item = GameEngine.goodsDefs[n];
        this.itemId = item.itemId;
        this.name = item.name;
        this.description = item.description;
        this.category = item.category;
        this.price = item.price;
        this.tier = item.tier;
        this.slot = item.slot;
        this.targetScope = item.targetScope;
        this.revive = item.revive;
        this.hpRestore = item.hpRestore;
        this.mpRestore = item.mpRestore;
        this.armor = item.armor;
        this.range = item.range;
        // stackCount comes from the template, so Inventory.removeAt treats the new item as a stack
        // when this value is above one.
        this.stackCount = item.stackCount;
        this.cooldown = item.cooldown;
    }

    /**
     * Unlike the int constructor, copy does not read goodsDefs, so it keeps values changed on this
     * instance, such as a lowered stackCount.
     */
    public final Item copy() {
        final Item item = new Item();
        item.itemId = this.itemId;
        item.name = this.name;
        item.description = this.description;
        item.category = this.category;
        item.price = this.price;
        item.tier = this.tier;
        item.slot = this.slot;
        item.targetScope = this.targetScope;
        item.revive = this.revive;
        item.hpRestore = this.hpRestore;
        item.mpRestore = this.mpRestore;
        item.armor = this.armor;
        item.range = this.range;
        item.cooldown = this.cooldown;
        item.stackCount = this.stackCount;
        return item;
    }
}
