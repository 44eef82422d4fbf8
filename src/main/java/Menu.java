// ═══════════════════════════════════════
// Menu
// Navigable form with keyboard support
// ═══════════════════════════════════════

public final class Menu {
    public int darkColor = Painter.rgb(110, 0, 0);
    public int lightColor = Painter.rgb(255, 255, 255);
    public int textColor = Painter.rgb(255, 255, 255);
    /**
     * itemCount is fixed by init; itemsAdded is the next slot that addItem fills.
     */
    private int itemCount = 0;
    private int itemsAdded = 0;
    private int selectedIndex = -1;
    private MultiTapEditor[] items;
    /**
     * Static, so every Menu shares the painter and screen from the most recent init call.
     */
    public static Painter painter;
    public static GameScreen screen;
    private TextRenderer font = null;

    public final MultiTapEditor findItem(int id) {
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.items[i].id != id) continue;
            return this.items[i];
        }
        return null;
    }

    /**
     * Must come before addItem. Exactly count addItem calls are then needed, because painting,
     * ticking and key handling dereference every slot.
     */
    public final void init(int count, TextRenderer f, Painter p, GameScreen gs) {
        this.itemCount = count;
        this.font = f;
        Menu.painter = p;
        Menu.screen = gs;
        this.items = new MultiTapEditor[this.itemCount];
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i] = null;
        }
        this.selectedIndex = 0;
        this.itemsAdded = 0;
    }

    /**
     * Fills slots in call order; more calls than init's count overrun the array.
     */
    public final void addItem(int id, int maxLen, boolean editable) {
        this.items[this.itemsAdded] = new MultiTapEditor(this);
        this.items[this.itemsAdded].init(id, maxLen, editable, this.font, painter);
        ++this.itemsAdded;
    }

    public final void notifyItems(int dt) {
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i].tick(dt);
        }
    }

    public final void paintItems() {
        for (int i = 0; i < this.itemCount; ++i) {
            // The selection frame sits 4 pixels outside the item on every side, the same margin
            // that getPadding reports and select marks dirty.
            if (i == this.selectedIndex) {
                Menu.painter.setRgb(200, 200, 200);
                Menu.painter.drawRect(this.items[i].x - 4, this.items[i].y - 4, this.items[i].width + 8, this.items[i].height + 8);
            }
            this.items[i].paint();
        }
    }

    /**
     * Returns the index of the first item whose isInRange is false, or -1 if there is none.
     */
    public final int findFreeSlot() {
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.items[i].isInRange()) continue;
            return i;
        }
        return -1;
    }

    /**
     * Indices at or above itemCount are ignored. Every item is deactivated and its framed area
     * marked dirty, so both the old and the new highlight are repainted.
     */
    public final void select(int idx) {
        if (idx < this.itemCount) {
            for (int i = 0; i < this.itemCount; ++i) {
                this.items[i].setActive(false);
                Menu.painter.addDirtyRect(this.items[i].x - 4, this.items[i].y - 4, this.items[i].width + 8, this.items[i].height + 8);
            }
            this.selectedIndex = idx;
        }
    }

    public final int handleKey(int key) {
        // Maps loop key indices to menu actions. Keys 5 and 13 act on the current item, 15 and 16
        // move the selection with wraparound, and 14 goes to an active item or else returns -1.
        // Returns the item's id when a non-editable item is chosen, and 0 otherwise.
        switch (key) {
            case 5: {
                if (this.items[this.selectedIndex].editable) {
                    if (this.items[this.selectedIndex].active) {
                        this.items[this.selectedIndex].handleKey(key);
                        break;
                    }
                    this.items[this.selectedIndex].setActive(true);
                    break;
                }
                return this.items[this.selectedIndex].id;
            }
            case 15: {
                if (!Menu.screen.isNavigationEnabled() && this.items[this.selectedIndex].active) {
                    this.items[this.selectedIndex].handleKey(17);
                    break;
                }
                // Moving up from index 0 wraps to the last item; moving down from the last item
                // wraps to 0.
                this.selectedIndex = this.selectedIndex - 1 == -1 ? this.itemCount - 1 : this.selectedIndex - 1;
                this.select(this.selectedIndex);
                break;
            }
            case 13: {
                if (this.items[this.selectedIndex].editable) {
                    // On an editable item, 13 toggles editing, while 5 only starts editing and
                    // then passes later presses to the item.
                    this.items[this.selectedIndex].setActive(!this.items[this.selectedIndex].active);
                    break;
                }
                return this.items[this.selectedIndex].id;
            }
            case 14: {
                if (this.items[this.selectedIndex].active) {
                    this.items[this.selectedIndex].handleKey(key);
                    break;
                }
                return -1;
            }
            case 16: {
                if (!Menu.screen.isNavigationEnabled() && this.items[this.selectedIndex].active) {
                    this.items[this.selectedIndex].handleKey(18);
                    break;
                }
                this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
                this.select(this.selectedIndex);
                break;
            }
            default: {
                this.items[this.selectedIndex].handleKey(key);
            }
        }
        return 0;
    }

    /**
     * Width of the widest item plus 4 pixels of margin on each side.
     */
    public final int getMaxWidth() {
        int w = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            if (this.items[i].width <= w) continue;
            w = this.items[i].width;
        }
        return w + 8;
    }

    /**
     * Spans from the first item's top to the last item's bottom, each with the 4-pixel margin. For
     * example, a first y of 20 and a last y of 60 with height 12 gives 72 + 4 − 16 = 60. Assumes
     * items run from top to bottom.
     */
    public final int getTotalHeight() {
        if (this.items[0] != null && this.items[this.itemCount - 1] != null) {
            return this.items[this.itemCount - 1].y + this.items[this.itemCount - 1].height + 4 - (this.items[0].y - 4);
        }
        return 0;
    }

    public final int getLeft() {
        if (this.items[0] != null) {
            return this.items[0].x - 4;
        }
        return 0;
    }

    public final int getTop() {
        if (this.items[0] != null) {
            return this.items[0].y - 4;
        }
        return 0;
    }

    /**
     * Moves every item by the same offset, keeping their layout intact.
     */
    public final void shiftItems(int dx, int dy) {
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i].setPosition(this.items[i].x + dx, this.items[i].y + dy);
        }
    }

    public final int getPadding() {
        return 4;
    }
}
