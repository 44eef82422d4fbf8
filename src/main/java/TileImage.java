/*
 * Keeps one MIDP Image loaded from a resource path along with its size, optionally cut into a grid
 * of equal tiles. load returns 0 on success or when an image is already held, and 3 when creation
 * fails or yields an empty image. setTileSize takes columns and rows, treats zero or less as one
 * full-size tile, and divides with truncation, warning on a mismatch: width 100 in 3 columns gives
 * tiles 33 wide and a warning.
 */
import javax.microedition.lcdui.Image;

public final class TileImage {
    public int imageWidth;
    public int imageHeight;
    public int tileWidth;
    public int tileHeight;
    public int columns = 0;
    public Image image = null;

    public final void release() {
        if (this.image != null) {
            this.image = null;
        }
    }

    public final int load(String path) {
        if (this.image != null) {
            return 0;
        }
        int rcode = 3;
        try {
            this.image = Image.createImage(path);
            if (this.image != null && this.image.getWidth() > 0 && this.image.getHeight() > 0) {
                rcode = 0;
                this.imageWidth = this.image.getWidth();
                this.imageHeight = this.image.getHeight();
                this.tileWidth = this.imageWidth;
                this.tileHeight = this.imageHeight;
            }
        }
        catch (Exception ex) {
            // empty catch block
        }
        return rcode;
    }

    public final void setTileSize(int c, int r) {
        this.columns = c;
        if (c > 0) {
            this.tileWidth = this.imageWidth / c;
        } else {
            this.tileWidth = this.imageWidth;
        }
        if (r > 0) {
            this.tileHeight = this.imageHeight / r;
        } else {
            this.tileHeight = this.imageHeight;
        }
        if (c * this.tileWidth != this.imageWidth || r * this.tileHeight != this.imageHeight) {
            System.out.println("Warning - Tile dimensions don't match image dimensions.");
        }
    }
}
