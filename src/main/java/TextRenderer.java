/*
 * Draws strings in one MIDP Font and a packed 0xRRGGBB colour onto the Graphics held by a Painter,
 * top-anchored and left, right or centred for align 0, 1 or 2; other align values draw nothing.
 * Each string is drawn once per rectangle in Painter's static clip stack, so it appears in each
 * clipped region. lineHeight adds spacing to the font height, and glyphWidth uses the width of "W"
 * as a cell size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public int color;
    public int height;
    private Font font;
    public int spacing;


    public TextRenderer(Font font) {
        this.color = 0xFFFFFF;

        this.font = font;
        this.spacing = 0;
        this.height = this.font.getHeight();
    }

    public final int textWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final void draw(Painter view, String text, int x, int y, int align) {
        if (text == null || view.graphics == null) {
            return;
        }
        Graphics g = view.graphics;
        g.setColor(this.color >> 16 & 255, this.color >> 8 & 255, this.color & 255);
        g.setFont(this.font);
        for (int i = 0; i < Painter.clipCount; ++i) {
            g.setClip(Painter.clipStack[i][0], Painter.clipStack[i][1], Painter.clipStack[i][2], Painter.clipStack[i][3]);
            if (align == 0) {
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            if (align == 1) {
                g.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
                continue;
            }
            if (align != 2) continue;
            g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        }

    }

    public final int lineHeight() {
        return this.height + this.spacing;
    }

    public final int glyphWidth() {
        return this.font.stringWidth("W");
    }



}
