/*
 * Breaks text into lines that fit the width and shows them a window at a time. layout stores each
 * line as one element of pages; pageCount counts the lines, linesPerPage is how many fit the
 * height, and pageIndex is the first line shown. layout must run before paint because it sets the
 * font and view. paint draws from pageIndex and adds a scrollbar, while handleKey and
 * scrollForward move the window one line.
 */
import java.util.Vector;

public final class TextPaginator {
    public int linesPerPage;
    public int pageCount;
    public int pageIndex;

    public int x = 0;

    public int y = 0;

    public int width = 0;

    public int height = 0;

    public int align = 0;

    public int scrollbarWidth = 5;

    public int color = 0x808080;

    public int style = 0;

    public int indent = 0;

    public Painter view;

    private Vector pages;

    private TextRenderer font;


    public TextPaginator() {
        this.pages = new Vector();
        this.font = null;

        this.linesPerPage = 0;
        this.pageCount = 0;
        this.pageIndex = 0;
    }

    public final int layout(String text, TextRenderer font, Painter view) {
        // The width is forced even by rounding down.
        if (this.scrollbarWidth % 2 != 0) {
            this.scrollbarWidth--;
        }
        this.pageIndex = 0;
        this.font = font;
        // Average character width is the 16-character sample's width shifted right by 4, that is,
        // divided by 16.
        int avCharWidth = (this.font.textWidth("ABCWMabcwm.'0123")) >> 4;
        int lineHeight = this.font.lineHeight();
        // Usable line width leaves room for the scrollbar and is never below two average
        // characters.
        int wLim = this.width - this.scrollbarWidth - 1;
        if (wLim < avCharWidth * 2) {
            wLim = avCharWidth * 2;
        }
        int facePixels = wLim / avCharWidth;
        // Text is measured only once a candidate line exceeds three quarters of the characters
        // expected to fit: 120 pixels at 6 per character gives 20, and a fence of 15.
        int fence1 = (3 * facePixels) >> 2;
        this.linesPerPage = this.height / lineHeight;
        int textLen = text.length();
        this.pageCount = 0;
        this.pages.removeAllElements();
        for (int i = 0; i < textLen; i++) {
            int j = i;
            int w = 0;
            // Holds the last break point seen in this line, -1 if none.
            int hyphen = -1;
            while (j < textLen && w < wLim) {
                char theChar = text.charAt(j);
                // '|' forces a line break
                if (theChar == '|') {
                    hyphen = j++;
                    break;
                }
                // A whitespace run is skipped whole, and its last character becomes the break
                // point.
                if (this.isWhitespace(text.charAt(j))) {
                    while (j < textLen && this.isWhitespace(text.charAt(j))) {
                        ++j;
                    }
                    hyphen = j - 1;
                    continue;
                }
                // '@' marks a break point that stays on the current line
                if (text.charAt(j) == '@') {
                    hyphen = j;
                }
                ++j;
                if (fence1 < j - i) {
                    w = this.font.textWidth(text.substring(i, j));
                }
            }
            // When the line is too wide: without a break point it ends one character early, after
            // '@' it keeps the '@', and at whitespace it ends before the run's last character.
            if (w >= wLim) {
                if (hyphen == -1) {
                    j--;
                } else if (text.charAt(hyphen) == '@') {
                    j = hyphen + 1;
                } else {
                    j = hyphen;
                }
            } else if (hyphen != -1 && text.charAt(hyphen) == '|') {
                j = hyphen;
            }
            this.pages.addElement(text.substring(i, j));
            ++this.pageCount;
            // i is set so the loop's increment starts the next line at j, or one past j to skip
            // the break character.
            if (w >= wLim && (hyphen == -1 || text.charAt(hyphen) == '@')) {
                i = j - 1;
            } else {
                i = j;
            }
        }
        // A trailing empty line is left out of the count but stays in the vector.
        if (this.pageCount > 0 && ((String)this.pages.elementAt(this.pageCount - 1)).length() == 0) {
            --this.pageCount;
        }
        this.view = view;
        return 0;
    }

    public final void clear() {
        this.pages.removeAllElements();
        System.gc();
    }

    public final void paint() {
        if (this.font == null) {
            return;
        }
        int colPos = this.y;
        if(this.scrollbarWidth%2!= 0){
            this.scrollbarWidth--;
        }
        int drawPos = this.x;
        if (this.align == 0) {
            drawPos = this.x;
        } else if (this.align == 2) {
            drawPos = this.x + (this.width >> 1) - this.scrollbarWidth;
        } else if (this.align == 1) {
            drawPos = this.x + this.width - this.scrollbarWidth - 1;
        }
        int lh = this.font.lineHeight();
        int i = 0;
        while (i < this.linesPerPage && i + this.pageIndex < this.pages.size()) {
            this.font.draw(this.view, (String)this.pages.elementAt(this.pageIndex + i), drawPos, colPos, this.align);
            colPos += lh;
            ++i;
        }
        // The scrollbar is drawn only when it is at least 3 wide and there are more lines than
        // fit.
        if (this.scrollbarWidth >= 3 && this.linesPerPage > 0 && this.pageCount > this.linesPerPage) {
            this.view.drawScrollbar(this.x + this.width - this.scrollbarWidth + this.indent, this.y, this.scrollbarWidth, this.height, this.pageCount, this.linesPerPage, this.pageIndex, this.style, this.color);
        }
    }

    /**
     * Advances one line and returns false; returns true once the last line is already showing.
     */
    public final boolean scrollForward() {
        if (this.pageCount - this.pageIndex > this.linesPerPage) {
            ++this.pageIndex;
            return false;
        }
        return true;
    }

    /**
     * Keys 2/15 and 8/16 scroll one line back or forward and return true even when already at an
     * end; other keys return false. The dirty area includes indent plus one pixel.
     */
    public final boolean handleKey(int keycode) {
        switch (keycode) {
            case 2:
            case 15: {
                if (this.pageIndex > 0) {
                    --this.pageIndex;
                    this.view.addDirtyRect(this.x, this.y, this.width + this.indent + 1, this.height);
                    return true;
                }
                return true;
            }
            case 8:
            case 16: {
                if (this.pageCount - this.pageIndex > this.linesPerPage) {
                    ++this.pageIndex;
                    this.view.addDirtyRect(this.x, this.y, this.width + this.indent + 1, this.height);
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    public final void rewind(){
        this.pageIndex = 0;
    }

    private boolean isWhitespace(char c) {
        if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            return true;
        }
        return false;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

}
