/*
 * Changes every setting by key presses, saves them, quits through the menu and starts the game
 * again in the same JVM, then checks that each setting came back. The home directory is wiped
 * first and user.home is pointed at it before the first start, so only what this run saved can be
 * found. The first start's values also show the volumes beginning at 50.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings saved to record store A survive quitting and starting the game again. Record stores
 * are kept in files here, under target/phone-home.
 */
public class SettingsAndQuitTest {
    static final int MENU = 6, SETTINGS = 8;

    static void startToMenu() {
        // Each start uses file record stores so that they outlive the quit.
        Phone.start("--rms", "file");
        Phone.waitFor("the intro", () -> Phone.menuState() == 1 || Phone.menuState() == MENU);
        // SOFT1 leaves the intro here, where MenuJobsTest uses FIRE.
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the main menu", () -> Phone.menuState() == MENU);
    }

    static void open(int item) {
        while ((Integer) Phone.get("MenuCanvas", "selectedItem") != item) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    static Object setting(String name) {
        return Phone.get("MenuCanvas", name);
    }

    static void down(int rows) {
        for (int i = 0; i < rows; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void savedSettingsAreShownAfterQuitAndRestart() throws Exception {
        File home = new File("target/phone-home");
        if (home.exists()) {
            // Reverse order deletes each file before the directory that holds it.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        System.setProperty("user.home", home.getAbsolutePath());
        startToMenu();
        open(2);
        assertEquals(SETTINGS, Phone.menuState());
        assertEquals(0, (int) (Integer) setting("settingsCursor"));
        Phone.press(Phone.UP);
        assertEquals("up wraps to ulozit", 5, (int) (Integer) setting("settingsCursor"));
        // DOWN after the wrap brings the cursor back to row 0.
        Phone.press(Phone.DOWN);

        Phone.press(Phone.RIGHT);
        assertEquals(false, setting("vibrationOn"));
        down(1);
        Phone.press(Phone.FIRE);
        assertEquals(false, setting("musicOn"));
        assertNull("music stops", Phone.get(Phone.get("GameMidlet", "effects"), "oneShotSound"));
        down(1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        // A net one step up from 50: 50 + 5 + 5 - 5 = 55.
        assertEquals(55, (int) (Integer) setting("musicVolume"));
        down(1);
        Phone.press(Phone.RIGHT);
        assertEquals(true, setting("soundsOn"));
        Object sound = Phone.get(Phone.get("GameMidlet", "effects"), "prioritySound");
        // 0 is SOUND_PLAYING in the Sound class shown. getState is declared on that class, as call
        // needs.
        assertEquals("the sound plays", 0, (int) (Integer) Phone.call(sound, "getState"));
        down(1);
        Phone.press(Phone.LEFT);
        // One step of 5 down from 50.
        assertEquals(45, (int) (Integer) setting("soundVolume"));
        down(1);
        Phone.press(Phone.FIRE);
        assertEquals(MENU, Phone.menuState());

        open(5);
        // The stored loader still reaches the quit game's statics, so instance must be cleared
        // there before restarting.
        Phone.waitFor("the game to end", () -> Phone.get("GameMidlet", "instance") == null
                && !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));

        // From here on, values are read through the new start's loader.
        startToMenu();
        assertEquals(false, setting("vibrationOn"));
        assertEquals(false, setting("musicOn"));
        assertEquals(55, (int) (Integer) setting("musicVolume"));
        assertEquals(true, setting("soundsOn"));
        assertEquals(45, (int) (Integer) setting("soundVolume"));
    }
}
