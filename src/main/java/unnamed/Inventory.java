/*
 * Keeps a growable list of items with unique ids, plus a cursor and scroll window for a menu. add,
 * remove and clear change the list, and remove, clear and handleKeys also move cursor and
 * scrollOffset. Those two describe a window of visibleCount rows, which only setCursor sets.
 * filterByCategory builds a new Inventory that holds the same Item objects, not copies.
 */
package unnamed;

public final class Inventory {
    /**
     * Backing array with room for ten at first; only the first size slots are filled.
     */
    public Item[] items;
    public int size;
    public int cursor;
    public int scrollOffset;
    public int visibleCount;

    public Inventory() {
        this.items = new Item[10];
    }

    public final boolean add(final Item item) {
        if (item == null)
            return false;
        // An item whose id is already present is not added again and no stack count changes, yet
        // the call still reports true.
        if (this.findById(item.itemId) != null)
            return true;
        this.ensureCapacity(this.size + 1);
        this.items[this.size++] = item;
        return true;
    }

    public final boolean addById(final int n) {
        return this.add(new Item(n));
    }

    public final boolean remove(final Item item) {
        if (item == null) return false;
        for (int i = 0; i < this.size; ++i) {
            if (this.items[i].itemId == item.itemId) {
                this.removeAt(i);
                // After the last entry is removed the cursor would sit past the end, so it moves
                // back one and the window scrolls up if the cursor leaves its top row.
                if (this.cursor >= this.size && this.cursor > 0) {
                    --this.cursor;
                    if (this.cursor < this.scrollOffset) --this.scrollOffset;
                }
                return true;
            }
        }
        return false;
    }

    // Stacked items lose one from the stack; otherwise the entry is removed.
    private void removeAt(final int n) {
        if (this.items[n] != null && this.items[n].stackCount > 1) {
            --this.items[n].stackCount;
            return;
        }
        // Shifts the entries after n down by one, e.g. size 5 and n 1 moves three entries, then
        // clears the freed last slot.
        final int tail = this.size - 1 - n;
        System.arraycopy(this.items, n + 1, this.items, n, tail);
        this.items[--this.size] = null;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final Item findById(final int n) {
        for (int i = 0; i < this.size; ++i) {
            if (n == this.items[i].itemId) return this.items[i];
        }
        return null;
    }

    public final Inventory filterByCategory(final int[] categories) {
        final Inventory list = new Inventory();
        for (int i = 0; i < this.size; ++i) {
            for (int j = 0; j < categories.length; ++j) {
                // Each item is added at most once even if categories lists its category twice,
                // because add skips ids it already holds.
                if (categories[j] == this.items[i].category) list.add(this.items[i]);
            }
        }
        return list;
    }

    public final Item current() {
        return this.items[this.cursor];
    }

    public final void clear() {
        for (int i = 0; i < this.size; ++i) this.items[i] = null;
        this.size = 0;
        this.cursor = 0;
        this.scrollOffset = 0;
    }

    public final void setCursor(final int index, final int visible) {
        this.setCursorIndex(index);
        this.visibleCount = visible;
    }

    private void setCursorIndex(final int n) {
        // Puts the chosen entry on the top row of the visible window.
        this.cursor = n;
        this.scrollOffset = n;
    }

    // Moves the cursor by one entry or by a page depending on the pressed keys.
    public final boolean handleKeys() {
        if (GameEngine.isKeyPressed(260)) {
            if (this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.scrollOffset) {
                    --this.scrollOffset;
                }
            } else {
                // Stepping up from the first entry wraps to the last and scrolls so it is the
                // bottom row, e.g. size 12 with 5 visible gives offset 7.
                this.cursor = this.size - 1;
                if (this.size > this.visibleCount) {
                    this.scrollOffset = this.size - this.visibleCount;
                }
            }
            return true;
        }
        if (GameEngine.isKeyPressed(2056)) {
            if (this.cursor < this.size - 1) {
                ++this.cursor;
                if (this.cursor > this.scrollOffset + this.visibleCount - 1) {
                    ++this.scrollOffset;
                }
            } else {
                // Stepping down from the last entry wraps to the top of the list.
                this.cursor = 0;
                this.scrollOffset = 0;
            }
            return true;
        }
        if (GameEngine.isKeyPressed(524288)) {
            // A page back only happens when a full page lies above, e.g. with 5 visible, cursor 7
            // moves to 2 and an offset of 6 drops to 1.
            if (this.cursor > this.visibleCount - 1) {
                this.cursor -= this.visibleCount;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                if (this.cursor < this.scrollOffset) {
                    this.scrollOffset -= this.visibleCount;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
            }
            return true;
        }
        if (GameEngine.isKeyPressed(1048576)) {
            // A page forward only happens when a full page lies below, e.g. size 12 with 5 visible
            // moves cursor 6 to 11.
            if (this.cursor <= this.size - 1 - this.visibleCount) {
                this.cursor += this.visibleCount;
                if (this.cursor > this.scrollOffset + this.visibleCount - 1) {
                    this.scrollOffset += this.visibleCount;
                }
            }
            return true;
        }
        return false;
    }

    private void ensureCapacity(final int n) {
        final int length;
        if (n > (length = this.items.length)) {
            final Item[] items = this.items;
            // Grows to double the length, or to n if that is larger, e.g. length 10 and n 11 gives
            // 20; only the first size entries are copied.
            final int doubled = length * 2;
            this.items = new Item[(doubled < n) ? n : doubled];
            System.arraycopy(items, 0, this.items, 0, this.size);
        }
    }
}
