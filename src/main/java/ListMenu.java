/**
 * Scrollable single-choice list drawn with a TextRenderer onto a Painter. init must run first: it
 * allocates fixed-capacity arrays for ids, labels and icons. addItem then fills those arrays,
 * widening the box and enlarging rows to fit each label and icon. handleKey and select move the
 * selection and the top of the visible window and mark the box dirty for repaint. paint draws the
 * highlight bar, the rows from top, and a scrollbar once items outnumber visible rows.
 */
public final class ListMenu {
    private int[] ids;
    private String[] labels;
    public int count;
    private int rowHeight;
    public int selected;
    /**
     * Number of rows drawn from top; every code path that writes it sets it to visibleRows.
     */
    private int lastVisible;
    public boolean wrap;
    public int top;

    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollbarWidth;

    /**
     * Chooses the layout in paint: 0 left, 2 centred, 1 right.
     */
    public int align;

    public int maxHeight;

    public int visibleRows;

    public int normalColor;

    public int focusColor;

    public int backColor;

    public int borderColor;

    public int selectedColor;

    private TextRenderer font;
    private Painter canvas;
    private TileImage[] icons;


    public ListMenu() {
        this.selectedColor = 0xffff00;
        this.normalColor = 0xffffff;
        this.focusColor = 0x0;
        this.backColor = 0x0;
        this.borderColor = 0xffff00;

        this.wrap = true;
    }

    /**
     * Returns 1 without changes when maxRows is not positive or font is null, else 0; the list
     * starts empty with the given capacity, and its height becomes a whole number of rows.
     */
    public final int init(int maxRows, TextRenderer font, int x, int y, int width, int height, Painter canvas) {
        if (maxRows <= 0 || font == null) {
            return 1;
        }
        this.ids = new int[maxRows];
        this.labels = new String[maxRows];
        this.icons = new TileImage[maxRows];
        this.width = width;
        this.height = height;
        this.maxHeight = height;
        this.font = font;
        // One spare pixel between rows; addItem may raise this to the tallest icon.
        this.rowHeight = font.lineHeight() + 1;
        this.count = maxRows;
        this.updateRows();
        this.x = x;
        this.y = y;
        this.count = 0;
        this.selected = 0;
        this.top = 0;
        this.scrollbarWidth = 4;
        this.canvas = canvas;
        return 0;
    }

    /**
     * Fits as many full rows as maxHeight allows, at least one, and shrinks height to match:
     * maxHeight 50 with rowHeight 12 gives 4 rows and height 48.
     */
    private void updateRows() {
        if (this.maxHeight <= this.rowHeight) {
            this.visibleRows = 1;
        } else {
            this.visibleRows = this.maxHeight / this.rowHeight;
        }
        this.height = this.rowHeight * this.visibleRows;
    }

    public final int addItem(String label, int param, TileImage icon) {
        // A full list returns 1 and leaves everything unchanged.
        if (this.count >= this.ids.length) {
            return 1;
        }
        this.ids[this.count] = param;
        this.labels[this.count] = label;
        this.icons[this.count] = icon;
        ++this.count;
        // True just once, when the item added is the first that no longer fits, so the box widens
        // for the scrollbar only then; with 4 visible rows the fifth item triggers it.
        if (this.count - 1 == this.visibleRows) {
            this.width += this.scrollbarWidth + 1;
        }
        // Candidate width is the label plus 5 pixels of padding, plus the icon width and 3 more; a
        // taller icon grows every row and can lower visibleRows.
        int testWidth = this.font.textWidth(label) + 5;
        if (icon != null) {
            testWidth += icon.imageWidth + 3;
            this.rowHeight = Math.max(this.rowHeight, icon.imageHeight);
            this.updateRows();
        }
        if (this.count > this.visibleRows) {
            testWidth += this.scrollbarWidth + 1;
        }
        if (testWidth > this.width) {
            this.width = testWidth;
        }
        this.lastVisible = this.visibleRows;
        return 0;
    }

    /**
     * Returns the selected item's id for keys 5 and 13, -1 for the movement keys 2/15 (back) and
     * 8/16 (forward), and -2 for any other key.
     */
    public final int handleKey(int keycode) {
        int oldSel = this.selected;
        int result = -2;
        switch (keycode) {
            case 5:
            case 13: {
                result = this.ids[this.selected];
                break;
            }
            case 2:
            case 15: {
                if (this.selected > 0) {
                    --this.selected;
                    // Scrolls the window back only when the new selection lies above it.
                    if (this.top > this.selected) {
                        this.top = this.selected;
                    }
                } else if (this.wrap) {
                    // Wrapping from the first item selects the last and shows the final window: 10
                    // items with 4 visible gives top 6.
                    this.selected = this.count - 1;
                    this.top = this.count - this.lastVisible;
                    if (this.top < 0) {
                        this.top = 0;
                    }
                }
                this.lastVisible = this.visibleRows;
                result = -1;
                break;
            }
            case 8:
            case 16: {
                if (this.selected < this.count - 1) {
                    ++this.selected;
                    // Scrolls just enough to keep the new selection as the bottom visible row.
                    if (this.top + this.lastVisible <= this.selected) {
                        this.top = this.selected - this.lastVisible + 1;
                    }
                    if (this.top == 1 && this.lastVisible < this.visibleRows) {
                        ++this.top;
                    }
                } else if (this.wrap) {
                    // Wrapping past the last item returns to the first and scrolls to the start.
                    this.top = 0;
                    this.selected = 0;
                }
                this.lastVisible = this.visibleRows;
                result = -1;
                break;
            }
        }
        // Only a change of selection asks the canvas to repaint the box.
        if (oldSel != this.selected) {
            this.refresh();
        }
        return result;
    }

    public final void paint() {
        // halfWidth is the horizontal offset of text and highlight past the icon column; indHeight
        // holds a horizontal text offset of half the width for align 2 and the full width for
        // align 1.
        int halfWidth = 0;
        int indHeight = 0;
        int indX = 0;
        int textRel = 2;
        int ypos = this.y;
        if (this.align == 2) {
            indHeight = this.width >> 1;
            textRel = 0;
        } else if (this.align == 1) {
            indHeight = this.width;
            textRel = -2;
        }
        // the first item with an icon determines the icon column
        for (int i = 0; i < this.count; ++i) {
            if (this.icons[i] == null) continue;
            switch (this.align) {
                case 0: {
                    indX = this.x;
                    halfWidth = this.icons[i].imageWidth + 2;
                    break;
                }
                case 2: {
                    indX = this.x + indHeight - (this.icons[i].imageWidth >> 1);
                    halfWidth = (this.icons[i].imageWidth >> 1) + 2;
                    break;
                }
                case 1: {
                    indX = this.x - this.icons[i].imageWidth;
                    halfWidth = - (this.icons[i].imageWidth + 2);
                    break;
                }
            }

            break;
        }
        // Space left after the rows is zero while height is as updateRows set it; a larger height,
        // which is public, is spread evenly between rows.
        int extraHeight = this.height - this.visibleRows * this.rowHeight;
        int extraSpace = extraHeight / this.visibleRows;
        if (extraSpace < 0) {
            extraSpace = 0;
        }
        this.canvas.setColor(this.selectedColor);
        // The highlight bar sits at the selected row's position within the window, starts after
        // the icon column and stops short of the scrollbar when one is shown.
        this.canvas.fillRect(this.x + halfWidth, ypos + (this.rowHeight + extraSpace) * (this.selected - this.top) + 1, this.width - halfWidth - (this.count > this.visibleRows ? this.scrollbarWidth + 1 : 0), this.rowHeight);
        // The renderer is shared, so its colour is saved here and put back at the end.
        int oldFontColor = this.font.color;
        ++ypos;
        // Draws at most lastVisible rows starting from top, stopping at the last item.
        for (int i = this.top; i < this.top + this.lastVisible && i < this.count; ++i) {
            if (i == this.selected) {
                this.font.color = this.focusColor;
            } else {
                this.font.color = this.normalColor;
            }
            if (this.icons[i] != null) {
                int iHUp = 0;
                this.canvas.drawImage(this.icons[i], indX, ypos);
                if (this.icons[i].imageHeight > this.font.lineHeight()) {
                    // Centres the label against an icon taller than a line: an icon 16 high with a
                    // line of 10 gives an offset of 3.
                    iHUp = this.icons[i].imageHeight - this.font.lineHeight() >> 1;
                }
                this.font.draw(this.canvas, this.labels[i], this.x + halfWidth + 1 + textRel + indHeight, ypos + iHUp, this.align);
            } else {
                this.font.draw(this.canvas, this.labels[i], this.x + textRel + indHeight, ypos, this.align);
            }
            ypos += this.rowHeight + extraSpace;
        }
        // The scrollbar is drawn only when items outnumber visible rows, and it covers the box's
        // right edge.
        if (this.count > this.visibleRows) {
            this.canvas.drawScrollbar(this.x + this.width - this.scrollbarWidth, this.y + 1, this.scrollbarWidth, this.height - 1, this.count, this.visibleRows, this.top, this.backColor, this.borderColor);
        }
        this.font.color = oldFontColor;
    }

    private void refresh() {
        this.canvas.addDirtyRect(this.x, this.y, this.width, this.height);
    }

    /**
     * Ignores an index at or beyond count. A selection outside the window becomes the top row,
     * then top is pulled back so the last window is full: 10 items, 4 visible, index 8 gives top
     * 8, then 6.
     */
    public final void select(int index) {
        if (index >= this.count) {
            return;
        }
        if (index - this.top >= this.visibleRows || index < this.top) {
            this.top = index;
        }
        if (index + this.visibleRows > this.count) {
            this.top = Math.max(0, this.count - this.visibleRows);
        }

        this.selected = index;
        this.lastVisible = this.visibleRows;
        this.refresh();
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void center() {
        // The shift applies to the whole difference, as in (viewWidth - width) / 2, centring the
        // box in the canvas view.
        this.setPosition(this.canvas.viewWidth - this.width >> 1, this.canvas.viewHeight - this.height >> 1);
    }

}
