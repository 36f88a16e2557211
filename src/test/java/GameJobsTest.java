/*
 * Plays whole games: startToMenu runs once to get to the main menu, and newGame then backs out of
 * whatever game or high-score table the last test left and starts a new game. Tests pin enemies
 * with enemiesAt, act through keys or by setting fields inside Phone.onPhone, and assert on fields
 * read by name, score, lives, Grid.countFilled and the message text. All tests share one running
 * app, so each one's end state is where the next newGame starts.
 */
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
        // Either state ends the wait; FIRE then leads on to the main menu.
        Phone.waitFor("the intro", () -> Phone.menuState() == 1 || Phone.menuState() == MENU);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.menuState() == MENU);
    }

    Object game;

    /** Starts a new game from the menu, wherever the last test left the phone. */
    @Before
    public void newGame() {
        if (Phone.current().getClass().getName().equals("GameCanvas")) {
            // SOFT1 in a game returns to the menu, as the pause test also relies on; SOFT2 below
            // leaves the high-score table, menu state 10.
            Phone.press(Phone.SOFT1);
        }
        if (Phone.menuState() == 10) {
            Phone.press(Phone.SOFT2);
        }
        Phone.waitFor("the main menu", () -> Phone.menuState() == MENU);
        // Item 0 continues a saved game, so the loop steps right until item 1 is selected.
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
        return Phone.get("GameMidlet", "lives");
    }

    @Test
    public void newGameStartsLevelOne() {
        assertEquals(1, (int) (Integer) Phone.get("GameMidlet", "level"));
        assertEquals(3, lives());
        assertEquals(64, (int) (Integer) Phone.get(player(), "x"));
        // A new game starts the player at (64, 115), the middle of the field's bottom edge.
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
        // The timer counts milliseconds down from at most 90000, the cap the bonus test checks.
        assertTrue(timer > 0 && timer <= 90000);
        Phone.waitFor("the timer to run", () -> (Integer) Phone.get(game, "levelTimer") < timer);
        javax.microedition.lcdui.Image screen = Phone.screen();
        assertEquals("the timer bar", 0xFF3300, Phone.pixel(screen, 1, 0));
        assertEquals("the score's digits", 0xFFFF00, Phone.pixel(screen, 2, 6));
        Phone.onPhone(() -> {
            Phone.set(enemy, "direction", 5);
            // At (8, 5), heading up-right, the enemy soon reaches the top edge; the second enemy
            // is switched off so only this one moves.
            Phone.call(enemy, "setPosition", 8, 5);
            Phone.set(enemies[1], "active", false);
        });
        int[] turned = new int[1];
        Phone.waitFor("the bounce", () -> (turned[0] = Phone.get(enemy, "direction")) != 5);
        assertEquals("up-right turns down-right off the top", 6, turned[0]);
        Phone.hold(Phone.RIGHT, 500);
        int moved = (Integer) Phone.get(player(), "x") - 64;
        // 500 ms at 36 ms or more a frame is at most 13 frames, plus 3 for slack: at most 32 px at
        // 2 px a frame.
        assertTrue("2 px a frame, a frame at least 36 ms: " + moved, moved > 0 && moved <= 2 * (500 / 36 + 3));
    }

    /** Puts the level's enemies at these points and keeps them there; no bonus comes. */
    void enemiesAt(int... xy) {
        Phone.onPhone(() -> placeEnemies(xy));
    }

    private void placeEnemies(int... xy) {
        Phone.set(game, "spawnTimer", 1000000);
        Phone.set(Phone.get(game, "bonus"), "active", false);
        Object[] enemies = Phone.get(game, "enemies");
        for (int i = 0; i < enemies.length; i++) {
            Phone.set(enemies[i], "speed", 0);
            // Enemy i is active only if the list holds its pair: enemiesAt(20, 50, 30, 80) keeps
            // enemies 0 and 1 at those points and switches the rest off, enemiesAt() switches all
            // off, and speed 0 keeps them in place.
            Phone.set(enemies[i], "active", 2 * i < xy.length);
            if (2 * i < xy.length) {
                Phone.call(enemies[i], "setPosition", xy[2 * i], xy[2 * i + 1]);
            }
        }
    }

    int score() {
        return Phone.get("GameMidlet", "score");
    }

    int filled() {
        return (Integer) Phone.call(Phone.get(game, "grid"), "countFilled");
    }

    /** Leaves the outline with a key; the trail runs on by itself until it meets the edge at y. */
    void drawTrail(int key, int y) {
        Phone.press(key);
        // The trail has closed once the player's y reaches the far edge; the pause lets the
        // claim's results appear before the asserts.
        Phone.waitFor("the trail to close", () -> (Integer) Phone.get(player(), "y") == y);
        Phone.pause(200);
    }

    void drawUpToTheTop() {
        drawTrail(Phone.UP, 0);
    }

    @Test
    public void aClosedTrailClaimsTheSideWithFewerEnemies() {
        enemiesAt(20, 50, 30, 80);
        drawUpToTheTop();
        // With the trail up column 64 and both enemies left of it, columns 65 to 127 are claimed
        // with the trail column: 64 columns of 116 points.
        assertEquals("x 64 to 127 claimed", 64 * 116, filled());
        assertEquals(250 + 1024, score());
        // Two rects: the claimed side and the trail column, each cut by collectRegions as one
        // full-height rect.
        assertEquals(2, ((java.util.Vector<?>) Phone.get(Phone.get(game, "grid"), "regions")).size());
        javax.microedition.lcdui.Image back = Phone.get(game, "backBuffer");
        // The off-screen buffer compares an unclaimed point (20, 50) with a claimed one (100, 50).
        assertNotEquals("claimed ground is painted darker", Phone.pixel(back, 20, 50), Phone.pixel(back, 100, 50));
        assertFalse(Phone.<Boolean>get(game, "showingMessage"));
    }

    @Test
    public void onATieTheSmallerSideIsClaimedWithItsEnemyAndBonus() {
        // One enemy on each side; the right side is smaller, 63 columns against 64, so it is
        // claimed with enemy 1 and the bonus at (110, 90) inside it.
        enemiesAt(20, 50, 100, 50);
        Object bonus = Phone.get(game, "bonus");
        Phone.onPhone(() -> {
            Phone.set(bonus, "kind", 0);
            Phone.call(bonus, "setPosition", 110, 90);
            Phone.set(bonus, "active", true);
        });
        drawUpToTheTop();
        assertEquals(64 * 116, filled());
        assertFalse("the enemy caught inside vanishes", Phone.<Boolean>get(((Object[]) Phone.get(game, "enemies"))[1], "active"));
        // On top of the plain claim's 250 + 1024, the caught enemy adds 50 and the kind-0 bonus
        // 500, as takeBonus(0) also gives.
        assertEquals(250 + 1024 + 50 + 500, score());
        boolean fifty = false;
        for (Object popup : (Object[]) Phone.get(game, "popups")) {
            fifty |= "+50".equals(Phone.get(popup, "label"));
        }
        assertTrue("the caught enemy's +50 rises", fifty);
    }

    String message() {
        return Phone.<Boolean>get(game, "showingMessage") ? Phone.get(game, "messageText").toString() : null;
    }

    void waitForMessage(String text) {
        Phone.waitFor(text, () -> text.equals(message()));
    }

    @Test
    public void anEnemyTouchingTheTrailCostsALifeAndAKeyRestartsTheLevel() {
        enemiesAt(64, 60, 20, 20);
        // Enemy 0 stands on column 64 above the player, so the trail running up meets it.
        Phone.press(Phone.UP);
        waitForMessage("strata zivota!");
        assertEquals(2, lives());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level again", () -> message() == null);
        assertEquals(2, lives());
        assertEquals(1, (int) (Integer) Phone.get("GameMidlet", "level"));
        assertEquals(115, (int) (Integer) Phone.get(player(), "y"));
        assertEquals("nothing claimed", 0, filled());
    }

    @Test
    public void theTimerRunningOutCostsALifeAndTheLastOneEndsTheGame() {
        enemiesAt(20, 20);
        Phone.onPhone(() -> Phone.set(game, "levelTimer", 1));
        waitForMessage("cas vyprsal!");
        assertEquals(2, lives());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level again", () -> message() == null);
        // With one life left, the next timeout ends the game, and a score of 0 skips the initials
        // form.
        Phone.onPhone(() -> Phone.set("GameMidlet", "lives", 1));
        Phone.onPhone(() -> Phone.set(game, "levelTimer", 1));
        waitForMessage("koniec hry!");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the table", () -> Phone.menuState() == 10);
        assertEquals("a score of 0 goes straight to the table", "MenuCanvas", Phone.current().getClass().getName());
    }

    void winLevel() {
        // With every enemy switched off the level is won without claiming anything.
        enemiesAt();
        waitForMessage("uspech!");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next level", () -> message() == null);
    }

    @Test
    public void aMotherShipsShotHurtsUnlessShielded() {
        winLevel();
        winLevel();
        // Index 4 holds the mother ship, which two wins bring out on level 3.
        Object ship = ((Object[]) Phone.get(game, "enemies"))[4];
        assertTrue("every third level", Phone.<Boolean>get(ship, "active"));
        Phone.onPhone(() -> {
            placeEnemies(20, 20);
            Phone.set(ship, "speed", 0);
            Phone.call(ship, "setPosition", 64, 90);
            Phone.set(ship, "active", true);
            Phone.call(player(), "addShield");
            Phone.set(ship, "timer", 0);
        });
        // locked becoming 1 marks the shot; 500 ms later no life-lost message may show.
        Phone.waitFor("the shot", () -> (Integer) Phone.get(ship, "locked") == 1);
        Phone.pause(500);
        assertNull("the shield holds", message());
        Phone.onPhone(() -> {
            Phone.call(player(), "clearShield");
            // Resetting locked and timer lets the ship fire again, now at an unshielded player.
            Phone.set(ship, "locked", 0);
            Phone.set(ship, "timer", 0);
        });
        waitForMessage("strata zivota!");
    }

    @Test
    public void winningALevelStartsTheNextWithMoreEnemiesAndEveryThirdTheMotherShip() {
        winLevel();
        assertEquals(2, (int) (Integer) Phone.get("GameMidlet", "level"));
        Object[] enemies = Phone.get(game, "enemies");
        int active = 0;
        for (Object enemy : enemies) {
            active += Phone.<Boolean>get(enemy, "active") ? 1 : 0;
        }
        assertEquals(4, active);
        winLevel();
        assertTrue("the mother ship", Phone.<Boolean>get(enemies[4], "active"));
        winLevel();
        // Three wins reach level 4, where the colour theme becomes 1.
        assertEquals("a new colour theme", 1, (int) (Integer) Phone.get(game, "lastColorTheme"));
    }

    void takeBonus(int kind) {
        Object bonus = Phone.get(game, "bonus");
        Phone.onPhone(() -> {
            Phone.set(bonus, "kind", kind);
            // A new game puts the player at (64, 115), so the bonus is taken without moving; the
            // wait ends when the game switches it off.
            Phone.call(bonus, "setPosition", 64, 115);
            Phone.set(bonus, "active", true);
        });
        Phone.waitFor("the bonus", () -> !Phone.<Boolean>get(bonus, "active"));
    }

    @Test
    public void bonusesGiveScoreALifeAShieldAndTime() {
        enemiesAt(20, 20);
        int score = score();
        takeBonus(0);
        assertEquals(score + 500, score());
        takeBonus(1);
        assertEquals(4, lives());
        // Kind 1 adds 50 to the score and kind 2 another 50; the two kind-3 pickups add 20
        // together, 620 in all.
        assertEquals(score + 550, score());
        takeBonus(2);
        assertTrue(Phone.<Boolean>get(player(), "shielded"));
        assertEquals(score + 600, score());
        Phone.onPhone(() -> Phone.set(game, "levelTimer", 50000));
        takeBonus(3);
        // From 50000 the timer must pass 60000, so more than 10 s is added; from 80000 it must not
        // rise.
        assertTrue((Integer) Phone.get(game, "levelTimer") > 60000);
        Phone.onPhone(() -> Phone.set(game, "levelTimer", 80000));
        takeBonus(3);
        assertTrue("never past 90 seconds", (Integer) Phone.get(game, "levelTimer") <= 80000);
        assertEquals(score + 620, score());
    }

    @Test
    public void pauseResumesOnAKeyAndTheSavedGameContinuesFromTheMenu() throws Exception {
        Phone.press(Phone.SOFT2);
        assertTrue(Phone.<Boolean>get(game, "paused"));
        int timer = Phone.get(game, "levelTimer");
        Phone.pause(2000);
        Phone.screen();
        Phone.press('0');
        assertFalse(Phone.<Boolean>get(game, "paused"));
        Phone.pause(200);
        assertTrue("the pause is not charged", timer - (Integer) Phone.get(game, "levelTimer") < 1000);

        enemiesAt(20, 50, 30, 80);
        drawUpToTheTop();
        // Builds a saved game: a claim and a win put level 2 at 250 + 1024, then a timeout drops
        // lives to 2.
        winLevel();
        enemiesAt(20, 20);
        Phone.onPhone(() -> Phone.set(game, "levelTimer", 1));
        waitForMessage("cas vyprsal!");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level again", () -> message() == null);

        // Continuing twice checks that leaving a continued game saves it again with the same
        // values.
        for (int again = 0; again < 2; again++) {
            Phone.press(Phone.SOFT1);
            Phone.waitFor("the menu on pokracovat", () -> Phone.menuState() == MENU
                    && (Integer) Phone.get("MenuCanvas", "selectedItem") == 0);
            assertNull("the game is let go", Phone.get("GameMidlet", "game"));
            Phone.press(Phone.FIRE);
            Phone.waitFor("the saved game", () -> Phone.current().getClass().getName().equals("GameCanvas"));
            game = Phone.current();
            assertEquals(2, lives());
            assertEquals(2, (int) (Integer) Phone.get("GameMidlet", "level"));
            assertEquals("the score the level began with", 250 + 1024, score());
        }
    }

    Object gameOverWithScore(int score) {
        enemiesAt(20, 20);
        // Score, lives and timer are set so the next timeout ends the game with this score.
        Phone.onPhone(() -> Phone.set("GameMidlet", "score", score));
        Phone.onPhone(() -> Phone.set("GameMidlet", "lives", 1));
        Phone.onPhone(() -> Phone.set(game, "levelTimer", 1));
        waitForMessage("koniec hry!");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the initials form", () -> Phone.current().getClass().getName().equals("InitialsForm"));
        return Phone.current();
    }

    void enterInitials(Object form, String initials) {
        ((javax.microedition.lcdui.TextField) Phone.get(form, "initialsField")).setString(initials);
        Phone.call(form, "commandAction", new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1), form);
        Phone.waitFor("the table", () -> Phone.menuState() == 10);
    }

    @Test
    public void aHighScoreTakesInitialsAndTheTableIsSaved() throws Exception {
        enterInitials(gameOverWithScore(300), "AB");
        Object menu = Phone.current();
        assertEquals("MenuCanvas", menu.getClass().getName());
        java.util.Vector<?> names = Phone.get(menu, "highScoreNames");
        java.util.Vector<?> values = Phone.get(menu, "highScoreValues");
        // Initials come back lower-cased, at the head of the table as its highest score.
        assertEquals("ab", names.get(0));
        assertEquals(300, values.get(0));
        assertEquals(5, names.size());
        assertEquals(5, javax.microedition.rms.RecordStore.openRecordStore("B", false).getNumRecords());
        Phone.press(Phone.SOFT2);

        newGame();
        enterInitials(gameOverWithScore(400), "");
        // Reads the Vector fetched in the first round, so the menu must update that same Vector in
        // place; 400 now tops 300.
        assertEquals("an empty name is kept", "", names.get(0));
        assertEquals(400, values.get(0));
        assertEquals(5, javax.microedition.rms.RecordStore.openRecordStore("B", false).getNumRecords());
    }

    /** Walks the player left along the outline until x is at most the given column. */
    void walkLeftTo(int x) {
        // Holds LEFT down through the emulator's display access until the player reaches x, then
        // releases it.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.LEFT);
        Phone.waitFor("the player at " + x, () -> (Integer) Phone.get(player(), "x") <= x);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.LEFT);
        Phone.pause(200);
    }

    @Test
    public void claimingNinetyPercentWinsTheLevel() {
        // Both enemies sit near the left edge, so each claim takes the side right of the trail.
        enemiesAt(4, 30, 4, 80);
        drawUpToTheTop();
        walkLeftTo(24);
        drawTrail(Phone.DOWN, 115);
        // At x 24 the claimed columns are 24 to 127: 104 of 128, 81 percent, short of 90.
        assertNull(message());
        walkLeftTo(12);
        Phone.press(Phone.UP);
        waitForMessage("uspech!");
        // Going up at x 12 leaves columns 12 to 127 claimed, 116 of 128, 90 by integer division.
        assertTrue(filled() * 100 / (128 * 116) >= 90);
    }
}
