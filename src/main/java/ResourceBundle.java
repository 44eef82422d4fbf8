/*
 * Builds the game's resource tables: numbered image and sound paths, one text table per language,
 * and five load groups naming the images and sounds each stage needs. Languages are probed in the
 * fixed order of the language list, so a missing file hides every later language.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// ═══════════════════════════════════════
// Resource Bundle
// The game's images, sounds, texts and load groups
// ═══════════════════════════════════════

public final class ResourceBundle extends ResourceLoader {
    private static final String[] languages = {"en", "fr", "it", "de", "es"};
    public boolean persistent = false;
    public int languageCount;

    public ResourceBundle(GameScreen gs) {
        // Each path is folder, index and extension, so images run from /img/0.png to /img/23.png
        // and sounds from /snd/0.wav to /snd/2.wav.
        super(gs, paths("/img/", 24, ".png"), paths("/snd/", 3, ".wav"), loadTexts(), 0);
        this.languageCount = countLanguages();
        for (int i = 0; i < this.soundIds.length; ++i) {
            // -1 marks a sound with no player, the same mark ResourceGroup.release puts back.
            this.soundIds[i] = -1;
        }
        this.groups = new ResourceGroup[5];
        // Group 0 holds all three sounds and no images, while the other groups hold only images.
        this.groups[0] = new ResourceGroup(this, new int[0], new int[]{0, 1, 2});
        this.groups[1] = new ResourceGroup(this, new int[]{0, 1, 2}, new int[0]);
        this.groups[2] = new ResourceGroup(this, new int[]{13, 10, 21, 22, 23}, new int[0]);
        this.groups[3] = new ResourceGroup(this, new int[]{3}, new int[0]);
        this.groups[4] = new ResourceGroup(this, new int[]{4, 5, 6, 7, 8, 9, 11, 12, 14, 15, 16, 18, 19, 20}, new int[0]);
    }

    private static String[] paths(String folder, int count, String extension) {
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            names[i] = folder + i + extension;
        }
        return names;
    }

    private static int countLanguages() {
        int n = 0;
        // Stops at the first missing file: with only en and it present, the count is 1.
        for (InputStream is; n < languages.length && (is = ResourceBundle.class.getResourceAsStream("/text/" + languages[n] + ".txt")) != null; ++n) {
            try {
                is.close();
            } catch (Exception ex) {
                // only its presence was asked
            }
        }
        return n;
    }

    // Each language file holds one text a line, the line number being the text id
    private static String[][] loadTexts() {
        // Counted again because this runs in the super call, before languageCount is set.
        String[][] texts = new String[countLanguages()][];
        for (int lang = 0; lang < texts.length; ++lang) {
            Vector lines = new Vector();
            try {
                InputStream is = ResourceBundle.class.getResourceAsStream("/text/" + languages[lang] + ".txt");
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int n = is.read(buffer); n > 0; n = is.read(buffer)) {
                    data.write(buffer, 0, n);
                }
                is.close();
                String all = new String(data.toByteArray(), "UTF-8");
                int start = 0;
                // Only '\n' splits, so a '\r' stays in the text; "a\nb" gives two lines, and "a\n"
                // gives one.
                for (int end = all.indexOf('\n'); end != -1; end = all.indexOf('\n', start)) {
                    lines.addElement(all.substring(start, end));
                    start = end + 1;
                }
                if (start < all.length()) {
                    lines.addElement(all.substring(start));
                }
            } catch (Exception ex) {
                // a language that fails to read keeps only the lines read so far
            }
            texts[lang] = new String[lines.size()];
            lines.copyInto(texts[lang]);
        }
        return texts;
    }
}
