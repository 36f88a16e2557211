/*
 * Drives the game's menu screens by key presses on one emulated phone that is started once for the
 * whole class, then reads MenuCanvas statics to see where each key led. Every test starts at the
 * main menu and must leave the game there. The next test reuses the same running game and whatever
 * its keys changed, and JUnit does not promise the order the tests run in.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu screens' jobs, pressed through the headless phone.
 */
public class MenuJobsTest {
    /**
     * Values of the static MenuCanvas state field that these tests compare against.
     */
    static final int INTRO = 1, MENU = 6, SETTINGS = 8, HELP = 9, HIGH_SCORES = 10;

    @BeforeClass
    public static void startAndSkipIntro() {
        Phone.start();
        Phone.waitFor("the intro", () -> Phone.menuState() == INTRO);
        // The intro is left only once loadedCount has reached totalImages.
        int total = Phone.get("GameMidlet", "totalImages");
        assertEquals(17, total);
        assertEquals(total, (int) Phone.get("GameMidlet", "loadedCount"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.menuState() == MENU);
    }

    static int selected() {
        return Phone.get("MenuCanvas", "selectedItem");
    }

    /**
     * RIGHT moves the selection one item at a time, so item must be one that RIGHT reaches, or the
     * loop never ends.
     */
    static void open(int item) {
        while (selected() != item) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void leftAndRightCycleTheItemsWithoutContinueWhenNothingIsSaved() {
        while (selected() != 1) {
            Phone.press(Phone.RIGHT);
        }
        // From item 1, LEFT wraps to 5 and RIGHT wraps back to 1, so with this run's state the
        // cycle is 1 to 5 and nothing below 1 is visited.
        Phone.press(Phone.LEFT);
        assertEquals(5, selected());
        Phone.press(Phone.RIGHT);
        assertEquals("pokracovat is skipped", 1, selected());
        for (int item = 2; item <= 5; item++) {
            Phone.press(Phone.RIGHT);
            assertEquals(item, selected());
        }
        Phone.press(Phone.RIGHT);
        assertEquals(1, selected());
        assertEquals(MENU, Phone.menuState());
        // Reads the painted menu rather than a field, so the paint path runs as well.
        assertEquals("the menu's ship", 0x00C8FF, Phone.pixel(Phone.screen(), 10, 120));
    }

    @Test
    public void manualScrollsShowsTheLegendAndReturns() {
        open(3);
        assertEquals(HELP, Phone.menuState());
        Object menu = Phone.current();
        int top = Phone.get(menu, "helpScrollOffset");
        // Each DOWN lowers the offset by 9 and each UP raises it by 9. From 0, two DOWNs give -18
        // and one UP gives -9.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(top - 18, (int) Phone.get(menu, "helpScrollOffset"));
        Phone.press(Phone.UP);
        assertEquals(top - 9, (int) Phone.get(menu, "helpScrollOffset"));
        Phone.press(Phone.SOFT1);
        assertTrue((Boolean) Phone.get(menu, "legendVisible"));
        // Paints once with the legend shown, so that branch of paint runs before the legend is
        // hidden again.
        Phone.screen();
        Phone.press(Phone.SOFT1);
        assertFalse((Boolean) Phone.get(menu, "legendVisible"));
        Phone.press(Phone.SOFT2);
        assertEquals(MENU, Phone.menuState());
    }

    @Test
    public void highScoresShowFivePlayerRowsBestFirstAndReturn() {
        open(4);
        assertEquals(HIGH_SCORES, Phone.menuState());
        Object menu = Phone.current();
        Vector<?> names = Phone.get(menu, "highScoreNames");
        Vector<?> values = Phone.get(menu, "highScoreValues");
        assertEquals(5, names.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("player", names.get(i));
            // Rows run 250, 200, 150, 100, 50, each 50 below the one before, best first.
            assertEquals(250 - 50 * i, ((Integer) values.get(i)).intValue());
        }
        Phone.screen();
        Phone.press(Phone.FIRE);
        assertEquals(MENU, Phone.menuState());
    }

    /**
     * Presses DOWN until the cursor sits on row, so row must be one that DOWN reaches.
     */
    static void cursorTo(int row) {
        while ((Integer) Phone.get("MenuCanvas", "settingsCursor") != row) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void volumesStepByFiveAndStayWithinZeroAndHundred() {
        open(2);
        assertEquals(SETTINGS, Phone.menuState());
        cursorTo(2);
        // Twelve steps of 5 make 60, enough from any start of 40 or more. From 50, ten presses
        // reach 100 and the last two must leave it there.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(100, (int) (Integer) Phone.get("MenuCanvas", "musicVolume"));
        cursorTo(4);
        // In the same way, twelve LEFTs bring any volume of 60 or less down to 0 and then hold it
        // there.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, (int) (Integer) Phone.get("MenuCanvas", "soundVolume"));
        Phone.screen();
        cursorTo(5);
        // Row 5 leaves the settings screen for the main menu.
        Phone.press(Phone.FIRE);
        assertEquals(MENU, Phone.menuState());
    }
}
