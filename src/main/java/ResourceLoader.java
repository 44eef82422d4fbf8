// ═══════════════════════════════════════
// Resource Loader
// Manages images, text tables, and sound
// ═══════════════════════════════════════

public abstract class ResourceLoader {
    private String[] imageNames;
    private String[] soundNames;
    public int defaultLanguage = 1;
    public int language = 0;
    private String[][] texts;
    public TileImage[] images;
    public int[] soundIds;
    public GameScreen screen;
    public ResourceGroup[] groups;
    public boolean skipImageErrors = false;
    public boolean skipSoundErrors = true;

    /**
     * Releases the group's resources and then asks the VM to collect them.
     */
    public final void unload(int groupIdx) {
        this.groups[groupIdx].release();
        System.gc();
    }

    /**
     * Returns null while the image has not been loaded.
     */
    public final TileImage getImage(int idx) {
        if (this.images[idx].image != null) {
            return this.images[idx];
        }
        return null;
    }

    /**
     * Reads from the row for the current language.
     */
    public final String getText(int idx) {
        return this.texts[this.language][idx];
    }

    public final int getSoundId(int idx) {
        return this.soundIds[idx];
    }

    /**
     * Images that are already loaded return 0 without reloading, so groups can share images.
     */
    private int loadImage(int idx) {
        if (this.images[idx].image == null) {
            return this.images[idx].load(this.imageNames[idx]);
        }
        return 0;
    }

    /**
     * On failure, -1 is left in soundIds and 3 is returned.
     */
    private int loadSound(int idx) {
        this.soundIds[idx] = this.screen.loadPlayer(this.soundNames[idx]);
        if (this.soundIds[idx] == -1) {
            return 3;
        }
        return 0;
    }

    /**
     * Loads one item per call, all of a group's images before its sounds. The cursor advances on
     * success or when the matching skip flag is set; otherwise the same item is tried again on the
     * next call. Returns that step's status.
     */
    public final int loadStep(int groupIdx) {
        int result = 0;
        if (this.groups[groupIdx].imageNext < this.groups[groupIdx].imageCount) {
            result = this.loadImage(this.groups[groupIdx].imageIndices[this.groups[groupIdx].imageNext]);
            if (this.skipImageErrors || result == 0) {
                ++this.groups[groupIdx].imageNext;
            }
        } else if (this.groups[groupIdx].soundNext < this.groups[groupIdx].soundCount) {
            result = this.loadSound(this.groups[groupIdx].soundIndices[this.groups[groupIdx].soundNext]);
            if (this.skipSoundErrors || result == 0) {
                ++this.groups[groupIdx].soundNext;
            }
        }
        return result;
    }

    /**
     * Integer percent of items passed; for example, 3 of 7 gives 42, and an empty group reports
     * 100.
     */
    public final int getProgress(int groupIdx) {
        if (this.groups[groupIdx].imageCount + this.groups[groupIdx].soundCount > 0) {
            return (this.groups[groupIdx].imageNext + this.groups[groupIdx].soundNext) * 100 / (this.groups[groupIdx].imageCount + this.groups[groupIdx].soundCount);
        }
        return 100;
    }

    public ResourceLoader(GameScreen gs, String[] imageResPaths, String[] soundResPaths, String[][] texts, int defaultLang) {
        this.screen = gs;
        this.defaultLanguage = defaultLang;
        this.imageNames = imageResPaths;
        this.soundNames = soundResPaths;
        this.texts = texts;
        this.soundIds = new int[soundResPaths.length];
        this.images = new TileImage[imageResPaths.length];
        for (int i = 0; i < imageResPaths.length; ++i) {
            this.images[i] = new TileImage();
        }
    }
}
