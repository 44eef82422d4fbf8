/*
 * Draws through the canvas's Graphics, but only inside regions marked dirty for the current frame.
 * Callers mark areas with addDirtyRect, which clips them to the screen and merges overlapping ones
 * into a static list shared by all instances; GameScreen repaints only when that list is
 * non-empty. Each draw call first intersects its area with every dirty rect into a static scratch
 * list, then draws once per visible piece. setGraphics(null) at the end of paint empties the list
 * for the next frame.
 */
import javax.microedition.lcdui.Graphics;

// ═══════════════════════════════════════
// Painter
// Wraps Graphics with dirty rect tracking
// ═══════════════════════════════════════

public final class Painter {
    /**
     * viewHeight stops at the text bar, while drawing clips reset to the full screen height.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Rectangles are int[4] arrays of x, y, width and height. screenRect is the whole screen, text
     * bar included. scratchRect is reused by every intersection, so its contents are valid only
     * until the next call.
     */
    private int[] viewRect = new int[4];
    private int[] screenRect = new int[4];
    private int[] scratchRect = new int[4];
    private int color;
    public Graphics graphics;
    private GameScreen screen;

    // Dirty rects to repaint, and the visible parts of the current draw call
    public static int[][] clipStack = new int[32][4];
    public static int clipCount = 0;
    private static int[][] visibleRects = new int[32][4];
    private static int visibleCount = 0;

    public final void drawClipped(TileImage img, int dstX, int dstY, int srcW, int srcH, int srcX, int srcY) {
        if (this.collectVisible(dstX, dstY, srcW, srcH)) {
            for (int i = visibleCount - 1; i >= 0; --i) {
                // The clip is the visible piece, narrowed so it never runs past the image's
                // remaining width and height from srcX and srcY.
                int clipW = Math.min(img.imageWidth - srcX, visibleRects[i][2]);
                int clipH = Math.min(img.imageHeight - srcY, visibleRects[i][3]);
                if (clipW <= 0 || clipH <= 0) continue;
                this.graphics.setClip(visibleRects[i][0], visibleRects[i][1], clipW, clipH);
                // Offsetting by srcX and srcY places the source point at dstX, dstY, and the clip
                // shows only the wanted part. The clip is restored to the full screen after each
                // piece.
                this.graphics.drawImage(img.image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
                this.graphics.setClip(0, 0, this.viewWidth, this.screen.getScreenHeight());
            }
        }
    }

    public final void drawImage(TileImage img, int x, int y) {
        this.drawClipped(img, x, y, img.imageWidth, img.imageHeight, 0, 0);
    }

    public final void drawImageCentered(TileImage img) {
        // Shift binds looser than minus, so this is (viewWidth − imageWidth) / 2; for example, 128
        // and 40 give x = 44. Vertical centring uses the area above the text bar.
        this.drawClipped(img, this.viewWidth - img.imageWidth >> 1, this.screen.getTextBarY() - img.imageHeight >> 1, img.imageWidth, img.imageHeight, 0, 0);
    }

    public final void drawImage(TileImage img, int dstX, int dstY, int frameX, int frameY) {
        // Frames form a grid of tiles; frame (2, 1) of 16×16 tiles reads from source (32, 16).
        this.drawClipped(img, dstX, dstY, img.tileWidth, img.tileHeight, frameX * img.tileWidth, frameY * img.tileHeight);
    }

    /**
     * Draws digits from a strip of ten tiles, 0 to 9 from left to right, starting with the
     * rightmost digit; digits are tileWidth + 1 apart and zero-padded to minDigits. align 0 treats
     * x as the left edge, 2 as the centre, and any other value as the rightmost digit. Example: 42
     * with minDigits 3, tileWidth 8, align 0 and x 10 gives len 3 and x 28, drawing 2 at 28, 4 at
     * 19 and 0 at 10.
     */
    public final void drawNumber(TileImage img, int number, int minDigits, int x, int y, int align) {
        // Counts decimal digits by comparison, from 1 up to 10 for the largest int values.
        int len = number < 10000 ? (number < 100 ? (number < 10 ? 1 : 2) : (number < 1000 ? 3 : 4)) : (number < 1000000 ? (number < 100000 ? 5 : 6) : (number < 100000000 ? (number < 10000000 ? 7 : 8) : (number < 1000000000 ? 9 : 10)));
        len = Math.max(len, minDigits);
        if (align == 0) {
            x += (len - 1) * (img.tileWidth + 1);
        } else if (align == 2) {
            x += (len - 1) * (img.tileWidth + 1) >> 1;
        }
        for (int i = 0; i < len; ++i) {
            this.drawClipped(img, x, y, img.tileWidth, img.imageHeight, img.tileWidth * (number % 10), 0);
            x -= img.tileWidth + 1;
            number /= 10;
        }
    }

    public final void fillRect(int x, int y, int w, int h) {
        if (this.collectVisible(x, y, w, h)) {
            // The clip is opened to the full screen because each visible piece is filled directly
            // at its own bounds.
            this.graphics.setClip(0, 0, this.viewWidth, this.screen.getScreenHeight());
            for (int i = visibleCount - 1; i >= 0; --i) {
                this.graphics.fillRect(visibleRects[i][0], visibleRects[i][1], visibleRects[i][2], visibleRects[i][3]);
            }
        }
    }

    /**
     * Packs the components as 0xRRGGBB, masking each to 8 bits; red, green and blue below unpack
     * them.
     */
    public static final int rgb(int r, int g, int b) {
        return (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    public static final int red(int rgb) {
        return rgb >> 16 & 0xFF;
    }

    public static final int green(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    public static final int blue(int rgb) {
        return rgb & 0xFF;
    }

    /**
     * The colour is kept in a field so that drawBevelBox can restore it afterwards.
     */
    public final void setColor(int c) {
        this.color = c;
        this.graphics.setColor(this.color);
    }

    public final void setRgb(int r, int g, int b) {
        this.color = Painter.rgb(r, g, b);
        this.graphics.setColor(this.color);
    }

    public final void drawVLine(int x, int y, int h) {
        if (this.collectVisible(x, y, 1, h)) {
            this.graphics.setClip(0, 0, this.viewWidth, this.screen.getScreenHeight());
            for (int i = visibleCount - 1; i >= 0; --i) {
                this.graphics.drawLine(visibleRects[i][0], visibleRects[i][1], visibleRects[i][0], visibleRects[i][1] + visibleRects[i][3] - 1);
            }
        }
    }

    /**
     * Takes y before x, the reverse of drawVLine's order.
     */
    public final void drawHLine(int y, int x, int w) {
        if (this.collectVisible(x, y, w, 1)) {
            this.graphics.setClip(0, 0, this.viewWidth, this.screen.getScreenHeight());
            for (int i = visibleCount - 1; i >= 0; --i) {
                this.graphics.drawLine(visibleRects[i][0], visibleRects[i][1], visibleRects[i][0] + visibleRects[i][2] - 1, visibleRects[i][1]);
            }
        }
    }

    /**
     * w and h include both edges, so the right and bottom lines sit at x + w − 1 and y + h − 1.
     */
    public final void drawRect(int x, int y, int w, int h) {
        this.drawVLine(x, y, h);
        this.drawVLine(x + w - 1, y, h);
        this.drawHLine(y, x, w);
        this.drawHLine(y + h - 1, x, w);
    }

    /**
     * Fills the inside 1 pixel in, then draws a lighter and a darker edge: the light edge is 1.5
     * times each component capped at 255, and the dark edge is half. Raised boxes get light top
     * and left edges, and pressed boxes swap them. For example, (110, 0, 0) gives light (165, 0,
     * 0) and dark (55, 0, 0).
     */
    public final void drawBevelBox(int x, int y, int w, int h, int color, boolean pressed) {
        int r = Painter.red(color);
        int g = Painter.green(color);
        int b = Painter.blue(color);
        int rh = Math.min(255, r + (r >> 1));
        int gh = Math.min(255, g + (g >> 1));
        int bh = Math.min(255, b + (b >> 1));
        int rl = r >> 1;
        int gl = g >> 1;
        int bl = b >> 1;
        int saved = this.color;
        this.setRgb(r, g, b);
        this.fillRect(x + 1, y + 1, w - 2, h - 2);
        if (pressed) {
            this.setRgb(rl, gl, bl);
            this.drawHLine(y, x, w - 1);
            this.drawVLine(x, y, h - 1);
            this.setRgb(rh, gh, bh);
            this.drawHLine(y + h - 1, x, w - 1);
            this.drawVLine(x + w - 1, y, h - 1);
        } else {
            this.setRgb(rh, gh, bh);
            this.drawHLine(y, x, w - 1);
            this.drawVLine(x, y, h - 1);
            this.setRgb(rl, gl, bl);
            this.drawHLine(y + h - 1, x, w - 1);
            this.drawVLine(x + w - 1, y, h - 1);
        }
        this.setColor(saved);
    }

    /**
     * Passing null ends a frame and drops all dirty rects.
     */
    public final void setGraphics(Graphics g) {
        if (g == null) {
            Painter.clipCount = 0;
        }
        this.graphics = g;
    }

    // ── Dirty rect tracking ──

    private void removeClip(int idx) {
        // Shifts the later entries down by one to keep the list packed.
        for (int i = idx; i < clipCount - 1; ++i) {
            clipStack[i][0] = clipStack[i + 1][0];
            clipStack[i][1] = clipStack[i + 1][1];
            clipStack[i][2] = clipStack[i + 1][2];
            clipStack[i][3] = clipStack[i + 1][3];
        }
        --clipCount;
    }

    // When the stack is full, it collapses into one full-screen rect
    private void pushClip(int[] r) {
        if (clipCount < 32) {
            clipStack[clipCount][0] = r[0];
            clipStack[clipCount][1] = r[1];
            clipStack[clipCount][2] = r[2];
            clipStack[clipCount][3] = r[3];
            ++clipCount;
        } else {
            // The full-screen rect replaces all 32 entries, so the new rect is covered as well.
            clipStack[0][0] = this.screenRect[0];
            clipStack[0][1] = this.screenRect[1];
            clipStack[0][2] = this.screenRect[2];
            clipStack[0][3] = this.screenRect[3];
            clipCount = 1;
        }
    }

    // Marks an area for repainting, merging it with any overlapping dirty rect
    public final void addDirtyRect(int x, int y, int w, int h) {
        if (this.intersection(this.screenRect, x, y, w, h, this.scratchRect)) {
            for (int i = 0; i < clipCount; ++i) {
                // Overlap includes touching edges. The two rects are replaced by their bounding
                // box, which is added again recursively so it can absorb further rects; for
                // example, (0,0,10,10) and (5,5,10,10) become (0,0,15,15). Only when nothing
                // overlaps is the clipped rect pushed.
                if (this.overlapsRect(clipStack[i], this.scratchRect)) {
                    int minX = Math.min(clipStack[i][0], this.scratchRect[0]);
                    int minY = Math.min(clipStack[i][1], this.scratchRect[1]);
                    int maxX = Math.max(clipStack[i][0] + clipStack[i][2], this.scratchRect[0] + this.scratchRect[2]);
                    int maxY = Math.max(clipStack[i][1] + clipStack[i][3], this.scratchRect[1] + this.scratchRect[3]);
                    this.removeClip(i);
                    this.addDirtyRect(minX, minY, maxX - minX, maxY - minY);
                    return;
                }
            }
            this.pushClip(this.scratchRect);
        }
    }

    /**
     * Edges are inclusive, so rects that only touch count as overlapping; intersection then
     * rejects the zero-area result.
     */
    public final boolean overlapsArea(int[] a, int x, int y, int w, int h) {
        if (x <= a[0] + a[2] && a[0] <= x + w && y <= a[1] + a[3] && a[1] <= y + h) {
            return true;
        }
        return false;
    }

    public final boolean overlapsRect(int[] a, int[] b) {
        if (a[0] <= b[0] + b[2] && b[0] <= a[0] + a[2] && a[1] <= b[1] + b[3] && b[1] <= a[1] + a[3]) {
            return true;
        }
        return false;
    }

    /**
     * Writes the overlap of a and the given area into out, and returns false when that overlap has
     * no area.
     */
    public final boolean intersection(int[] a, int x, int y, int w, int h, int[] out) {
        out[0] = Math.max(a[0], x);
        out[2] = Math.min(a[0] + a[2], x + w) - out[0];
        out[1] = Math.max(a[1], y);
        out[3] = Math.min(a[1] + a[3], y + h) - out[1];
        if (out[3] <= 0 || out[2] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Fills visibleRects with the part of the draw area inside each dirty rect, newest rect first,
     * and reports whether any part exists.
     */
    public final boolean collectVisible(int x, int y, int w, int h) {
        visibleCount = 0;
        for (int i = clipCount - 1; i >= 0; --i) {
            if (!this.overlapsArea(clipStack[i], x, y, w, h) || !this.intersection(clipStack[i], x, y, w, h, this.scratchRect)) continue;
            visibleRects[visibleCount][0] = this.scratchRect[0];
            visibleRects[visibleCount][1] = this.scratchRect[1];
            visibleRects[visibleCount][2] = this.scratchRect[2];
            visibleRects[visibleCount][3] = this.scratchRect[3];
            ++visibleCount;
        }
        if (visibleCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * The bar's height is h scaled by visibleItems / totalItems, with a 3-pixel minimum, and its
     * position uses 10-bit fixed point. Because the code divides by totalItems − visibleItems, the
     * two must differ. Example: h 100 with 20 total and 5 visible gives a bar of 25 and range
     * 5120; offset 6 gives y + 30, and at offset 15 the bar is pinned to the bottom at y + 75.
     */
    public final void drawScrollbar(int x, int y, int w, int h, int totalItems, int visibleItems, int offset, int borderColor, int fillColor) {
        int trackH = h;
        int barH = h * visibleItems / totalItems;
        if (barH < 3) {
            barH = 3;
        }
        int range = (trackH - barH << 10) / (totalItems - visibleItems);
        int barY = offset + visibleItems >= totalItems ? y + h - barH : y + (range * offset >> 10);
        this.setColor(borderColor);
        this.drawRect(x, y, w + 1, trackH);
        this.setColor(fillColor);
        this.fillRect(x + 1, barY + 1, w - 1, barH - 2);
    }

    /**
     * Dirty rects are clipped to screenRect, which also covers the text bar.
     */
    public Painter(GameScreen gs) {
        this.screen = gs;
        this.viewWidth = gs.getScreenWidth();
        this.viewHeight = gs.getTextBarY();
        this.color = 0;
        this.viewRect[0] = 0;
        this.viewRect[1] = 0;
        this.viewRect[2] = this.viewWidth;
        this.viewRect[3] = gs.getTextBarY();
        this.screenRect[0] = 0;
        this.screenRect[1] = 0;
        this.screenRect[2] = this.viewWidth;
        this.screenRect[3] = gs.getScreenHeight();
    }
}
