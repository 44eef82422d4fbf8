import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start from an empty record store, with a phone locale that is none of the five, and the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
    /** Fails unless the screens were shown in this order (others may come between). */
    private static void assertShownInOrder(Integer... expected) {
        // Checks a subsequence: with screens 0, 7, 42, 1, expecting 0, 42 leaves nothing unmatched
        // and passes.
        List<Integer> left = Arrays.asList(expected);
        for (int screen : screens) {
            if (!left.isEmpty() && left.get(0) == screen) {
                left = left.subList(1, left.size());
            }
        }
        assertEquals("screens shown " + screens, Arrays.asList(), left);
    }

    @Test
    public void step1_firstStartLoadsAsksTheLanguageAndShowsSplashAndIntro() throws Exception {
        // "xx" is none of the five languages, so the language menu comes up.
        launch("Force-Locale: xx\n");
        waitFor(42);
        choose(5);
        awaitMainMenu();
        assertShownInOrder(0, 42, 1, 2, 54, 18);
        assertEquals("Español", 4, StarWars_BFTR.bundle.language);
    }

    @Test
    public void step2_theChosenLanguageStandsAtTheNextStart() throws Exception {
        // This test relies on step1 having run first under NAME_ASCENDING and stored the language
        // choice.
        restart();
        awaitMainMenu();
        assertShownInOrder(0, 1, 2, 54, 18);
        assertFalse("the language menu shows only until one is chosen", screens.contains(42));
        assertEquals("Español", 4, StarWars_BFTR.bundle.language);
    }
}
