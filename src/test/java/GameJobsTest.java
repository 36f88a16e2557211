import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a game, played through the headless phone.
 */
public class GameJobsTest {
    static final int MENU = 6;

    @BeforeClass
    public static void startToMenu() {
        Phone.start();
        Phone.waitFor("the intro", () -> Phone.menuState() == 1 || Phone.menuState() == MENU);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.menuState() == MENU);
    }

    Object game;

    /** Starts a new game from the menu, wherever the last test left the phone. */
    @Before
    public void newGame() {
        if (Phone.current().getClass().getName().equals("GameCanvas")) {
            Phone.press(Phone.SOFT1);
        }
        Phone.waitFor("the main menu", () -> Phone.menuState() == MENU);
        while ((Integer) Phone.get("MenuCanvas", "selectedItem") != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> Phone.current().getClass().getName().equals("GameCanvas"));
        game = Phone.current();
    }

    Object player() {
        return Phone.get(game, "player");
    }

    int lives() {
        return Phone.get("GameMidlet", "currentMenu");
    }

    @Test
    public void newGameStartsLevelOne() {
        assertEquals(1, (int) (Integer) Phone.get("GameMidlet", "level"));
        assertEquals(3, lives());
        assertEquals(64, (int) (Integer) Phone.get(player(), "x"));
        assertEquals(115, (int) (Integer) Phone.get(player(), "y"));
        Object[] enemies = Phone.get(game, "enemies");
        int active = 0;
        for (Object enemy : enemies) {
            if ((Boolean) Phone.get(enemy, "active")) {
                active++;
                assertTrue("diagonal", (Integer) Phone.get(enemy, "direction") >= 4);
            }
        }
        assertEquals(2, active);
        Object enemy = enemies[0];
        int x = Phone.get(enemy, "x");
        Phone.waitFor("the enemy to move", () -> (Integer) Phone.get(enemy, "x") != x);
        int timer = Phone.get(game, "levelTimer");
        assertTrue(timer > 0 && timer <= 90000);
        Phone.waitFor("the timer to run", () -> (Integer) Phone.get(game, "levelTimer") < timer);
        javax.microedition.lcdui.Image screen = Phone.screen();
        assertEquals("the timer bar", 0xFF3300, Phone.pixel(screen, 1, 0));
        assertEquals("the score's digits", 0xFFFF00, Phone.pixel(screen, 2, 6));
    }

    /** Puts the level's enemies at these points and keeps them there. */
    void enemiesAt(int... xy) {
        Object[] enemies = Phone.get(game, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            Phone.set(enemies[i], "speed", 0);
            Phone.set(enemies[i], "active", 2 * i < xy.length);
            if (2 * i < xy.length) {
                Phone.call(enemies[i], "setPosition", xy[2 * i], xy[2 * i + 1]);
            }
        }
    }

    int score() {
        return Phone.get("GameMidlet", "menuIndex");
    }

    int filled() {
        return (Integer) Phone.call(Phone.get(game, "grid"), "countFilled");
    }

    void drawUpToTheTop() {
        Phone.press(Phone.UP);
        Phone.waitFor("the trail to close", () -> (Integer) Phone.get(player(), "y") == 0);
        Phone.pause(200);
    }

    @Test
    public void aClosedTrailClaimsTheSideWithFewerEnemies() {
        enemiesAt(20, 50, 30, 80);
        drawUpToTheTop();
        assertEquals("x 64 to 127 claimed", 64 * 116, filled());
        assertEquals(250 + 1024, score());
        assertEquals(2, ((java.util.Vector<?>) Phone.get(Phone.get(game, "grid"), "regions")).size());
        javax.microedition.lcdui.Image back = Phone.get(game, "backBuffer");
        assertNotEquals("claimed ground is painted darker", Phone.pixel(back, 20, 50), Phone.pixel(back, 100, 50));
        assertFalse(Phone.<Boolean>get(game, "showingMessage"));
    }

    @Test
    public void onATieTheSmallerSideIsClaimedWithItsEnemyAndBonus() {
        enemiesAt(20, 50, 100, 50);
        Object bonus = Phone.get(game, "bonus");
        Phone.set(bonus, "hits", 0);
        Phone.call(bonus, "setPosition", 110, 90);
        Phone.set(bonus, "active", true);
        drawUpToTheTop();
        assertEquals(64 * 116, filled());
        assertFalse("the enemy caught inside vanishes", Phone.<Boolean>get(((Object[]) Phone.get(game, "enemies"))[1], "active"));
        assertFalse("the bonus is taken", Phone.<Boolean>get(bonus, "active"));
        assertEquals(250 + 1024 + 50 + 500, score());
    }
}
