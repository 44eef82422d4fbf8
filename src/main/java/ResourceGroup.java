// ═══════════════════════════════════════
// Resource Group
// The images and sounds one load stage needs
// ═══════════════════════════════════════

public final class ResourceGroup {
    public int imageNext = 0;
    public int imageCount;
    public int[] imageIndices;
    public int soundNext = 0;
    public int soundCount;
    public int[] soundIndices;
    private ResourceBundle owner;

    public ResourceGroup(ResourceBundle owner, int[] imageIndices, int[] soundIndices) {
        this.owner = owner;
        this.imageIndices = imageIndices;
        this.imageCount = imageIndices.length;
        this.soundIndices = soundIndices;
        this.soundCount = soundIndices.length;
    }

    // Frees the group's images, and its sounds unless the bundle keeps them, so that it can load again
    public final void release() {
        for (int i = 0; i < this.imageCount; ++i) {
            this.owner.images[this.imageIndices[i]].release();
        }
        this.imageNext = 0;
        if (!this.owner.persistent) {
            for (int i = 0; i < this.soundCount; ++i) {
                this.owner.screen.releasePlayer(this.owner.soundIds[this.soundIndices[i]]);
                this.owner.soundIds[this.soundIndices[i]] = -1;
            }
            this.soundNext = 0;
        }
    }
}
