/**
 * Fixed-width keypad text field that enters characters by multi-tap. Repeated presses of one digit
 * key cycle through that key's row of keyChars at the cursor. Pressing another key, moving right,
 * deactivating, or an idle time summed by tick reaching 2000 commits the pending character and
 * advances the cursor. Characters live in a space-filled buffer of maxLength slots, of which the
 * first length count as text. init must run before setPosition, paint or key handling; view and
 * palette are static, so the most recent constructor or init call sets them for every instance.
 */
public final class MultiTapEditor {
    private char[] chars;
    private int maxLength;
    private int length = 0;

    public int x;
    public int y;
    public int width;
    public int height;

    public boolean editable;
    public boolean active = false;
    public boolean masked = false;

    public boolean charMode = true;
    public int id = 0;
    /**
     * Row k holds the characters for key code k + 1; key code 10 maps to the last row, '0'.
     */
    public static final char[][] keyChars;
    private int cursor = 0;
    private int idleTime = 0;
    private int blinkTime = 0;
    private String text;
    private TextRenderer font;
    private int lastKey = -1;
    /**
     * keyIndex and lastKey are rows of keyChars; lastKey -1 means the next key starts a fresh
     * character in place.
     */
    private int keyIndex;
    /**
     * charIndex -1 makes the next press pick the row's first character.
     */
    private int charIndex;
    private boolean pendingChar = false;
    /**
     * rangeMin and rangeMax bound the length accepted by isInRange; init sets them to 1 and
     * maxLength.
     */
    private int rangeMin;
    public static Painter view;
    public static Menu palette;
    private int rangeMax;


    static {
        keyChars = new char[][]{{'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}, {'0'}};
    }

    public MultiTapEditor(Menu moPalette) {
        this.keyIndex = 0;
        this.charIndex = -1;
        this.editable = true;

        palette = moPalette;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }

    public final void init(int inId, int inMaxLength, boolean inEditable, TextRenderer inFont, Painter moView) {
        this.id = inId;
        this.maxLength = inMaxLength;
        this.editable = inEditable;
        this.font = inFont;
        view = moView;
        this.chars = new char[inMaxLength];
        for (int i = 0; i < inMaxLength; ++i) {
            // Empty slots hold spaces, which paint draws as blanks and masking leaves unstarred.
            this.chars[i] = 32;
        }
        this.rangeMin = 1;
        this.rangeMax = inMaxLength;
    }

    public final void setRange(int rmin, int rmax) {
        this.rangeMin = rmin;
        this.rangeMax = rmax;
    }

    public final boolean isInRange() {
        if (this.length >= this.rangeMin && this.length <= this.rangeMax) {
            return true;
        }
        return false;
    }

    /**
     * Commits any pending character and moves the cursor one slot; the slot it leaves is counted
     * in length if it was at the end. Moving right stays on the last slot when the buffer is full:
     * maxLength 5, cursor 4, length 4 gives cursor 5, length 5, then cursor back to 4.
     */
    private void moveCursor(boolean left) {
        if (left) {
            if (this.cursor < this.maxLength && this.cursor + 1 > this.length) {
                ++this.length;
            }
            this.cursor = Math.max(this.cursor - 1, 0);
        } else {
            if (this.cursor < this.maxLength) {
                ++this.cursor;
            }
            if (this.cursor > this.length) {
                ++this.length;
            }
            this.cursor = Math.min(this.cursor, this.maxLength - 1);
        }
        this.idleTime = 0;
        this.pendingChar = false;
        this.lastKey = -1;
        this.refresh();
        this.charIndex = -1;
    }

    /**
     * charCount is the length of the key's row. A different key pressed while one is pending first
     * commits it, which also resets charIndex, so presses of key 2 give A, B, C, 2, then A again.
     */
    private void typeKey(int inKeyCode, int charCount) {
        this.keyIndex = inKeyCode - 1;
        if (this.keyIndex != this.lastKey && this.lastKey != -1) {
            this.moveCursor(false);
        }
        this.idleTime = 0;
        this.pendingChar = true;
        this.charIndex = (this.charIndex + 1) % charCount;
        this.chars[this.cursor] = MultiTapEditor.keyChars[this.keyIndex][this.charIndex];
        this.lastKey = this.keyIndex;
    }

    /**
     * Returns false when inactive or for an unhandled key, otherwise true after marking the field
     * dirty.
     */
    public final boolean handleKey(int keyCode) {
        if (!this.active) {
            return false;
        }
        switch (keyCode) {
            case 1:
            case 10: {
                // Keys 1 and 10 have a single character, so repeated presses only rewrite it.
                this.typeKey(keyCode, 1);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8: {
                this.typeKey(keyCode, 4);
                break;
            }
            case 7:
            case 9: {
                this.typeKey(keyCode, 5);
                break;
            }
            // Delete key. With no text it blanks the first slot. At the end of the text it clears
            // the character before the cursor when the cursor is on a space, otherwise the one
            // under it, shortening length only for committed text. Inside the text it shifts the
            // rest left by one.
            case 19:
            case 14: {
                if (this.length == 0) {
                    this.chars[this.length] = 32;
                } else if (this.cursor >= this.length) {
                    if (this.chars[this.cursor] == ' ') {
                        this.chars[--this.cursor] = 32;
                        --this.length;
                    } else {
                        this.chars[this.cursor] = 32;
                        if (!this.pendingChar) {
                            --this.length;
                        }
                    }
                } else if (this.length > 0) {
                    for (int i = this.cursor; i < this.length - 1; ++i) {
                        this.chars[i] = this.chars[i + 1];
                    }
                    this.chars[--this.length] = 32;
                }
                this.lastKey = -1;
                this.charIndex = -1;
                this.pendingChar = false;
                break;
            }
            case 17: {
                // A pending character is committed by moving left, which counts it in length
                // first.
                if (this.pendingChar) {
                    this.moveCursor(true);
                    break;
                }
                // With nothing pending the cursor only steps back, never below slot 0, and length
                // stays the same.
                this.cursor = Math.max(this.cursor - 1, 0);
                this.lastKey = -1;
                this.charIndex = -1;
                this.pendingChar = false;
                break;
            }
            case 18: {
                if (this.pendingChar) {
                    this.moveCursor(false);
                    break;
                }
                // Moves right without passing the end of the text or the last slot.
                this.cursor = Math.min(Math.min(this.cursor + 1, this.length), this.maxLength - 1);
                this.lastKey = -1;
                this.charIndex = -1;
                break;
            }
            default: {
                return false;
            }
        }
        this.refresh();
        return true;
    }

    /**
     * Builds the string from the first length slots, so a character still pending past the end is
     * not included.
     */
    public final String getText() {
        this.text = "";
        for (int i = 0; i < this.length; ++i) {
            this.text = this.text + this.chars[i];
        }
        return this.text;
    }

    /**
     * Copies at most maxLength characters over a space-filled buffer and puts the cursor after
     * them, or on the last slot when full; text keeps the whole string for drawing when charMode
     * is off.
     */
    public final int setText(String text) {
        int sLen = Math.min(text.length(), this.maxLength);
        for (int i = 0; i < this.maxLength; ++i) {
            this.chars[i] = 32;
        }
        for (int i = 0; i < sLen; ++i) {
            this.chars[i] = text.charAt(i);
        }
        this.length = sLen;
        if (sLen == this.maxLength) {
            this.cursor = this.length - 1;
        } else {
            this.cursor = this.length;
        }
        this.text = text;
        return 0;
    }

    public final void paint() {
        if (this.font == null) {
            return;
        }
        int charWidth = this.font.glyphWidth();
        int lc = this.x;
        if (this.active) {
            view.setColor(palette.darkColor);
            // With nothing pending and the cursor past the text, a thin caret shows for the first
            // 333 of every 666 units of blinkTime; otherwise a block covers the cursor cell.
            if (!this.pendingChar && this.cursor == this.length) {
                if (this.blinkTime < 333) {
                    view.fillRect(this.x + charWidth * this.cursor + 1, this.y, 2, this.height);
                }
            } else {
                view.fillRect(this.x + charWidth * this.cursor, this.y, charWidth + 1, this.height);
            }
            // Keeps blinkTime within one 666 cycle.
            while (this.blinkTime > 666) {
                this.blinkTime -= 666;
            }
        }
        int oldColor = palette.lightColor;
        if (this.charMode) {
            // Each slot is centred in a cell as wide as "W", so the text lines up like a
            // fixed-width font.
            for (int i = 0; i < this.maxLength; ++i) {
                if (this.active && i == this.cursor) {
                    this.font.color = palette.textColor;
                } else {
                    this.font.color = palette.lightColor;
                }
                String s = String.valueOf(this.chars[i]);
                // Masking shows * for any non-space slot, except the pending character under the
                // cursor while active, which stays visible.
                if (this.masked && (!this.active || !this.pendingChar || i != this.cursor)) {
                    this.font.draw(view, s.compareTo(" ") == 0 ? " " : "*", lc + (charWidth - this.font.textWidth(s) >> 1) + 1, this.y + 1, 0);
                } else {
                    this.font.draw(view, s, lc + (charWidth - this.font.textWidth(s) >> 1) + 1, this.y + 1, 0);
                }
                lc += charWidth;
            }
        } else {
            this.font.color = palette.lightColor;
            this.font.draw(view, this.text, this.x + 1, this.y + 1, 0);
        }
        this.font.color = oldColor;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        if (this.charMode) {
            // charMode fits every slot plus a pixel of border on each side; otherwise the width
            // follows the stored text. Both need init to have set the font.
            this.width = this.font.glyphWidth() * this.maxLength + 2;
        } else {
            this.width = this.font.textWidth(this.text) + 2;
        }
        this.height = this.font.lineHeight() + 2;
    }

    /**
     * Commits a pending character before the state changes.
     */
    public final void setActive(boolean active) {
        if (this.pendingChar) {
            this.moveCursor(false);
        }
        this.active = active;
        this.refresh();
    }

    public final void refresh() {
        view.addDirtyRect(this.x, this.y, this.width, this.height);
    }

    /**
     * Adds elapsed to the blink timer and commits a pending character once idle time reaches 2000.
     * While the caret blinks at the end of the text, the field is marked dirty on every tick.
     */
    public final void tick(int elapsed) {
        this.blinkTime += elapsed;
        if (this.pendingChar) {
            this.idleTime += elapsed;
            if (this.idleTime >= 2000) {
                this.moveCursor(false);
            }
        }
        if (!this.pendingChar && this.cursor == this.length) {
            this.refresh();
        }
    }

}
