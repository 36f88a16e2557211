/*
 * Runs the in-game screen of an area-capture game as a frame loop. run calls gameTick and then
 * paints, and scheduleFrame queues run again through callSerially after at least frameLimit
 * milliseconds. While no message or pause is showing, gameTick moves enemies and projectiles,
 * applies the player's input, claims closed areas on the board and grid, and advances the bonus,
 * timers and popups; otherwise handleMessageInput waits for a key to continue, advance, or leave
 * for the menu. The key handlers only record state in keyMask and lastKeyCode, which the tick
 * reads. Painting restores only the dirty cells of an off-screen back buffer and then draws the
 * trail, the sprites, the HUD and any message, while lives, level and score persist in a record
 * store through loadGame and saveGame.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Hlavna herna plocha hry.
 */
class GameCanvas extends FullCanvas implements Runnable {

    static final int KIND_ZERO = 0;
    static final int KIND_ONE = 1;
    static final int KIND_TWO = 2;
    static final int KIND_THREE = 3;
    static final int KIND_FOUR = 4;
    static final int KIND_FIVE = 5;
    static final int KIND_SIX = 6;
    static final int KIND_SEVEN = 7;
    static final int KIND_EIGHT = 8;
    static final int KIND_NINE = 9;
    static final int KIND_TEN = 10;
    static final int KIND_ELEVEN = 11;
    static final int KIND_TWELVE = 12;
    static final int KIND_THIRTEEN = 13;
    static final int KIND_FOURTEEN = 14;
    static final int KIND_FIFTEEN = 15;
    static final int KIND_SIXTEEN = 16;
    /**
     * run keeps rescheduling itself only while this is neither 1 nor 2. gameTick sets 1 when the
     * left soft key leaves for the menu, handleMessageInput sets 2 at game over, and resetGame
     * sets it back to 0.
     */
    static int gameState;
    /**
     * The midlet supplies images, the lives, level and score counters, sound and vibration
     * effects, the menu canvas and the Display used for scheduling.
     */
    private GameMidlet assets;
    /**
     * paint blacks out a 128 by 128 area only on the call where this is still true.
     */
    private boolean firstPaint; // identify first paint request
    /**
     * Flag definitions for input
     */
    public static final int FLAG_UP = 1 << 1;
    /**
     * keyReleased clears these bits with 16-bit complement masks. For example 0xffbf is every bit
     * of 0xffff except bit 6, so it removes FLAG_DOWN (64). The FLAG_EXTRA bits are not set by
     * this class's key handlers.
     */
    public static final int FLAG_DOWN = 1 << 6;
    public static final int FLAG_LEFT = 1 << 2;
    public static final int FLAG_RIGHT = 1 << 5;
    public static final int FLAG_FIRE = 1 << 8;
    public static final int FLAG_EXTRA_1 = 1 << 9;
    public static final int FLAG_EXTRA_2 = 1 << 10;
    public static final int FLAG_EXTRA_3 = 1 << 11;
    public static final int FLAG_EXTRA_4 = 1 << 12;
    /**
     * Flag that keeps track of currently pressed keys.
     */
    protected int keyMask = 0;
    /**
     * Whether a key is currently held down.
     */
    protected boolean keyHeld = false;
    /**
     * Keycode of last key.
     */
    protected int lastKeyCode = 0;
    private int canvasWidth;
    /**
     * The play field is the screen minus the 12-pixel status bar at the top, so every field
     * coordinate runs from 0 to playHeight - 1 below that bar.
     */
    private int playHeight;
    /**
     * While true, each update method returns early and gameTick sends keys to handleMessageInput
     * instead of the player.
     */
    private boolean showingMessage = false;
    /**
     * Set when the field reaches its fill threshold or no enemy is left. handleMessageInput then
     * increments the level before rebuilding it; without it the same level is rebuilt.
     */
    private boolean levelWon = false;
    private boolean paused = false;
    private boolean messageBold = false;
    private final StringBuffer messageText = new StringBuffer();
    private final StringBuffer hudText = new StringBuffer();
    /**
     * resetSpawnTimer draws a value with randomNonNegative(15000) and raises anything under 5000
     * to 5000, so a bonus never appears or vanishes sooner than 5000 timer units after the last
     * change.
     */
    private static final int SPAWN_TIME_BASE = 15000;
    private static final int MIN_STEP = 2;
    /**
     * Eight projectile slots, one per direction of the ship's volley: copyProjectile uses the slot
     * index 0 to 7 as the direction.
     */
    private static final int MAX_COUNT = 8;
    private static final int UNUSED_FIVE = 5;
    private static final int UNUSED_TEN = 10;
    /**
     * Each level starts with 90000 ms. The same value caps the time bonus in applyBonus and is the
     * full width of the red time bar in paintHud.
     */
    private static final int LEVEL_TIME_MS = 90000;
    /**
     * Copied into timerDecrement, so spawnTimer drops by a fixed 45 per tick rather than by real
     * elapsed time.
     */
    private static final int TIME_DRAIN_STEP = 45;
    /**
     * Holds a Sprite.DIR_* value. When a key changes it, board.turnAt records a corner at the
     * position before the move.
     */
    private int moveDirection = 0;
    /**
     * Pixels per move, normally 2. Down and right moves shrink it near the far edge so the player
     * lands exactly on the last row or column.
     */
    private int stepX = 2;
    private int stepY = 2;
    /**
     * Copies of the steps taken whenever updateLevel records a point with setCell(1, ...).
     * pickUpItem restores them together with the matching position, so the 2-pixel grid of
     * positions stays aligned.
     */
    private int savedStepX = 2;
    private int savedStepY = 2;
    /**
     * All percentages divide by fieldArea / 100. A 128 by 116 field, for example, gives 14848
     * pixels, so one percent is 148 pixels.
     */
    private int fieldArea; // area of the play field
    private int spawnTimer; // time left for a new bonus until it is replaced by another random one
    private int levelTimer; // time left to finish the level
    private int timerDecrement;
    /**
     * This is what saveGame writes. It is set on load and when a level is won, not on every score
     * change, so points from an unfinished level are not stored.
     */
    private int finalScore;
    private int unusedCounter = 0; // reserved ticker, currently unused
    private int unusedFlag = 0; // reserved flag bitmap, currently unused
    private int statusBarHeight = 0;
    private int unusedInt;
    /**
     * Holds the tiled background plus every claimed rectangle drawn by updateLevel. paint copies
     * parts of it back over the screen to erase sprites from the previous frame.
     */
    private Image backBuffer;
    private Image levelBackground;
    /**
     * The HUD is rendered into this image only when hudDirty is set, and paintHud otherwise just
     * copies it.
     */
    private Image statusBarImage;
    private Sprite player = null;
    private Sprite bonus = null;
    private Sprite[] enemies;
    private Sprite[] projectiles;
    private FloatingText[] popups;
    /**
     * board holds the player's trail, turns and pickup point and draws the outline. grid holds the
     * claimed rectangles that isBlocked, cellState and countFilled query.
     */
    private Board board;
    private Grid grid;
    /**
     * When set, paint copies the whole back buffer instead of only the dirty cells. It is needed
     * after the buffer changes, for example after a capture or a new level.
     */
    private boolean needsRepaint;
    /**
     * Forces paintHud to re-render the status bar image. It is set whenever score, lives, level or
     * progress may have changed.
     */
    private boolean hudDirty;
    private Sprite2 hudIcons;
    /**
     * The field is split into 65 by 65 cells for partial redraws. Any sprite or popup step smaller
     * than a cell touches at most a 2 by 2 block of cells.
     */
    private static final int CELL_W = 65;
    private static final int CELL_H = 65;
    private static int cellRows;
    private static int cellCols;
    /**
     * Indexed [column][row]. A value of 0x01 means paint must restore that cell from the back
     * buffer before drawing sprites.
     */
    private static char[][] dirtyCells;
    /**
     * Time of the previous timer tick. A value of 0 makes updateTimer restart the clock, so no
     * time is charged across messages, pauses or level setup.
     */
    static long levelStartTime = 0;
    /**
     * Milliseconds charged by the last updateTimer call. Player, enemy and popup timers advance by
     * this amount on the next tick.
     */
    static long frameElapsed = 0;
    /**
     * A scratch rectangle reused for enemy hit boxes so the per-tick loops do not allocate.
     */
    private Rect hitBox;
    private Rect tmpBox;
    /**
     * Theme of the loaded background. renderBackground reloads the image only when the current
     * theme differs from this value.
     */
    private int lastColorTheme;

    protected GameCanvas() {
        assets = GameMidlet.instance;
        firstPaint = true;
        hitBox = new Rect(0, 0, 0, 0);
        tmpBox = new Rect(0, 0, 0, 0);
        // Must be set before playHeight and the sprites below, which all take their vertical
        // offset from it.
        statusBarHeight = 12;
        canvasWidth = GameMidlet.screenWidth;
        playHeight = GameMidlet.screenHeight - statusBarHeight;
        statusBarImage = Image.createImage(canvasWidth, statusBarHeight);
        Image image = GameMidlet.imageBank.getFrameImage(13);
        projectiles = new Sprite[MAX_COUNT];
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i] = new Sprite();
            projectiles[i].paused = true;
            projectiles[i].sprite = new Sprite2(image, image.getHeight(), image.getHeight());
            projectiles[i].counter = statusBarHeight;
            projectiles[i].setHitBox(0, 0, image.getHeight(), image.getHeight());
            projectiles[i].speed = 2;
        }
        // Slots 0 to 3 hold the regular enemies and slot 4 holds the timed ship. spawnEnemies
        // fills the first getEnemyCount() slots, so that count must stay at or below 4 to keep
        // slot 4 for the ship.
        enemies = new Sprite[5];
        image = assets.getEnemyImage(0);
        int i = 0;
        while (i < enemies.length - 1) {
            enemies[i] = new Sprite();
            enemies[i].sprite = new Sprite2(image, image.getHeight(), image.getHeight());
            enemies[i].counter = statusBarHeight;
            enemies[i].setHitBox(1, 1, image.getHeight() - 2, image.getHeight() - 2);
            i++;
        }
        image = assets.getShipImage(0);
        // i is reused as the ship's hit-box inset, one eighth of its frame size. A 24-pixel frame,
        // for example, gets a 3-pixel inset and an 18 by 18 box.
        i = image.getHeight() / 8;
        enemies[4] = new Sprite();
        enemies[4].sprite = new Sprite2(image, image.getHeight(), image.getHeight());
        enemies[4].counter = statusBarHeight;
        enemies[4].setHitBox(i, i, image.getHeight() - 2 * i, image.getHeight() - 2 * i);
        enemies[4].timed = true;
        // showPopup takes the first free one of these ten slots and drops the label when all are
        // busy.
        popups = new FloatingText[10];
        for (int j = 0; j < popups.length; j++) {
            popups[j] = new FloatingText();
        }
        bonus = new Sprite();
        image = GameMidlet.imageBank.getFrameImage(12);
        bonus.sprite = new Sprite2(image, image.getHeight(), image.getHeight());
        bonus.counter = statusBarHeight;
        bonus.setHitBox(1, 1, image.getHeight() - 2, image.getHeight() - 2);
        image = GameMidlet.imageBank.getFrameImage(14);
        hudIcons = new Sprite2(image, image.getHeight(), image.getHeight());
        board = new Board();
        grid = new Grid();
        // The + 1 counts a partial cell at the right and bottom edges. A width of 128 gives 128 /
        // 65 + 1 = 2 columns.
        cellCols = canvasWidth / CELL_W + 1;
        cellRows = playHeight / CELL_H + 1;
        dirtyCells = new char[cellCols][];
        for (i = 0; i < dirtyCells.length; i++) {
            dirtyCells[i] = new char[cellRows];
        }
        // A new canvas ends with a full reset, which also builds level 1 through initLevel.
        resetGame();
    }

    /**
     * Drops the references held by the canvas so the garbage collector can reclaim images and
     * arrays. After this the canvas must not be ticked or painted again, because those paths
     * dereference the nulled fields.
     */
    void releaseResources() {
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].sprite = null;
            projectiles[i] = null;
        }
        projectiles = null;
        for (int i = 0; i < enemies.length - 1; i++) {
            enemies[i].sprite = null;
            enemies[i] = null;
        }
        enemies = null;
        for (int i = 0; i < popups.length; i++) {
            popups[i] = null;
        }
        popups = null;
        for (int i = 0; i < dirtyCells.length; i++) {
            dirtyCells[i] = null;
        }
        dirtyCells = null;
        bonus.sprite = null;
        bonus = null;
        hudIcons = null;
        board = null;
        grid = null;
        messageText.setLength(0);
        hudText.setLength(0);
        backBuffer = null;
        statusBarImage = null;
        System.gc();
    }

    /**
     * Nastavi zobrazenie spravy na obrazovke.
     */
    private void showMessage(String message, boolean bold) {
        // keyMask is cleared so that the key which caused the message does not also dismiss it.
        // handleMessageInput acts only once a new key sets keyMask.
        showingMessage = true;
        messageText.setLength(0);
        messageText.append(message);
        messageBold = bold;
        keyMask = 0;
    }

    /**
     * Naplanuje dalsi snimok.
     */
    public final void scheduleFrame(long startTime, long endTime) {
        // Sleeps away the rest of the frame, so that if frameLimit were 80 and the frame took 30
        // ms, the thread would wait 50 ms. showNotify passes 0 and 0 and so waits the full limit.
        long duration = endTime - startTime;
        // a frame lasts at least frameLimit ms, however fast the phone is
        if (duration < GameMidlet.frameLimit) {
            try {
                Thread.sleep(GameMidlet.frameLimit - duration);
            } catch (InterruptedException e) {
            }
        }
        // callSerially runs this canvas's run method on the UI thread after pending events. Each
        // run call that stays in play mode calls back here, which is what keeps the loop alive.
        Display.getDisplay(assets).callSerially(this);
    }

    /**
     * Nacita data o hre z rms.
     */
    public void loadGame() {
        System.err.println("GameCanvas.loadGame() - in");
        System.gc();
        RecordStore store = null;
        boolean ok = true;
        try {
            // createIfNecessary is false, so a missing store throws and the finally block takes
            // the new-game path.
            store = RecordStore.openRecordStore("C", false);
            // Reads whichever record the enumeration returns first and expects three ints in the
            // order saveGame writes them: lives, level, score.
            byte[] buffer = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
            assets.lives = in.readInt();
            assets.level = in.readInt();
            // finalScore takes the loaded score too, so the next save stores it instead of 0.
            finalScore = assets.score = in.readInt();
        } catch (Exception ex) {
            ok = false;
            System.err.println("GameCanvas.loadGame() - exception : " + ex);
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            // The defaults are 3 lives, level 1 and a score of 0, the same values resetGame
            // uses.
            if (!ok) {
                //nenasli sme zaznam => novy
                saveGame(true);
                assets.lives = 3;
                assets.level = 1;
                assets.score = 0;
            }
        }
        // The level is rebuilt for the loaded level number, and the three flags are cleared so
        // play starts at once without a message.
        initLevel();
        showingMessage = false;
        levelWon = false;
        paused = false;
    }

    /**
     * Ulozi informacie o stave hry do recordstore.
     */
    public void saveGame(boolean open) {
        RecordStore store = null;
        try {
            // open is passed as createIfNecessary. loadGame calls this with true so that the store
            // exists after the first run.
            store = RecordStore.openRecordStore("C", open);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(assets.lives);
            out.writeInt(assets.level);
            // finalScore is written rather than the running score, matching the value loadGame
            // restores.
            out.writeInt(finalScore);
            //ulozime pole znakov do record store a potom zatvorime
            store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            // Each call appends a new record, and nothing in this class deletes older ones. Any
            // failure is swallowed, so a failed save shows no sign.
            store.closeRecordStore();
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Nastavy hraciu plochu a vystupnu bodku hraca.
     */
    void setupBoard() {
        board.clearCells();
        grid.reset();
        // The board's bounds are inclusive, hence the - 1 on both axes.
        board.setBounds(0, 0, canvasWidth - 1, playHeight - 1);
        grid.fillArea(0, 0, canvasWidth, playHeight, 0, 0);
        // set player exit point
        board.setCell(1, canvasWidth / 2, playHeight - 1);
        // Recomputed for every level and used as the 100 percent base by updateLevel and
        // getProgressPercent.
        fieldArea = canvasWidth * playHeight;
    }

    /**
     * Vytvori a nastavi hraca.
     */
    void spawnPlayer() {
        // The old player is released and collected before a new sprite and its frame image are
        // allocated.
        player = null;
        System.gc();
        player = new Sprite();
        Image image = GameMidlet.imageBank.getFrameImage(11);
        player.sprite = new Sprite2(image, image.getHeight(), image.getHeight());
        player.counter = statusBarHeight;
        // The hit box is inset one fifth of the frame size on each side. A 15-pixel frame, for
        // example, gives a 3-pixel inset and a 9 by 9 box.
        int inset = image.getHeight() / 5;
        player.setHitBox(inset, inset, image.getHeight() - 2 * inset, image.getHeight() - 2 * inset);
        // The player starts at bottom centre, the same point setupBoard records as the exit point.
        player.setPosition(canvasWidth / 2, playHeight - 1);
        moveDirection = Sprite.DIR_UP;
        player.setSpriteFrame(moveDirection);
        player.active = true;
        // stepX briefly holds the parity of x. An odd x is moved one pixel left, so with 2-pixel
        // steps the player stays on even columns. A width of 127, for example, gives x 63, which
        // becomes 62.
        stepX = player.x % 2;
        if (stepX != 0) {
            player.x--;
        }
        stepX = 2;
        savedStepX = stepX;
        // When y is odd the first vertical step is 1, then it returns to 2. With playHeight 116, y
        // is 115, so stepY is 1, the first up move lands on row 114, and later moves use 2.
        stepY = player.y % 2;
        if (stepY == 0) {
            stepY = 2;
        }
        savedStepY = stepY;
    }

    /**
     * Vytvori a nastavi nepriatelov.
     */
    void spawnEnemies() {
        deactivateAll(enemies);
        // Themes change every three levels and repeat after three themes. Levels 1 to 3 give 0, 4
        // to 6 give 1, 7 to 9 give 2, and level 10 gives 0 again.
        int colorTheme = (assets.level - 1) / 3 % 3;
        Image image = assets.getEnemyImage(colorTheme);
        int count = assets.getEnemyCount();
        for (int i = 0; i < count; i++) {
            // The random position keeps the enemy's centre at least half a frame plus one pixel
            // inside each edge. A 128-wide field with 10-pixel frames, for example, uses
            // randomNonNegative(106) + 6.
            int x = Math.abs(GameMidlet.randomNonNegative(canvasWidth - 2 * (image.getHeight() + 1))) + image.getHeight() / 2 + 1;
            int y = Math.abs(GameMidlet.randomNonNegative(playHeight - 2 * (image.getHeight() + 1))) + image.getHeight() / 2 + 1;
            // The added 4 means an enemy direction is never below 4.
            int direction = Math.abs(GameMidlet.randomNonNegative(4)) + 4;
            Sprite sprite = enemies[i];
            sprite.sprite = new Sprite2(image, image.getHeight(), image.getHeight());
            sprite.counter = statusBarHeight;
            sprite.setPosition(x, y);
            sprite.direction = direction;
            sprite.active = true;
        }
        // (level - 1) % 3 + 1 is the stage 1 to 3 within a theme, the same digit paintHud shows,
        // so the timed ship appears only on each theme's third stage, such as level 6.
        boolean spawnShip = (assets.level - 1) % 3 + 1 == 3;
        if (spawnShip) {
            image = assets.getShipImage(colorTheme);
            int x = Math.abs(GameMidlet.randomNonNegative(canvasWidth - 2 * (image.getHeight() + 1))) + image.getHeight() / 2 + 1;
            int y = Math.abs(GameMidlet.randomNonNegative(playHeight - 2 * (image.getHeight() + 1))) + image.getHeight() / 2 + 1;
            int direction = Math.abs(GameMidlet.randomNonNegative(4)) + 4;
            Sprite sprite = enemies[4];
            sprite.sprite = new Sprite2(image, image.getHeight(), image.getHeight());
            sprite.counter = statusBarHeight;
            sprite.timed = true;
            sprite.setPosition(x, y);
            sprite.direction = direction;
            sprite.active = true;
        }
    }

    /**
     * Vykresli pozadie do bitmapy.
     */
    void renderBackground() {
        int colorTheme = (assets.level - 1) / 3 % 3;
        // The background is reloaded only when the theme changes. resetGame sets lastColorTheme to
        // -1 to force the first load.
        if (lastColorTheme != colorTheme) {
            levelBackground = assets.loadBackground(colorTheme);
            lastColorTheme = colorTheme;
        }
        // The back buffer is created once and then reused. Each call repaints it fully, which also
        // erases the claimed areas drawn by updateLevel.
        if (backBuffer == null) {
            backBuffer = Image.createImage(canvasWidth, playHeight);
        }
        Graphics g = backBuffer.getGraphics();
        GameMidlet.tileImage(g, levelBackground, 0, 0, canvasWidth, playHeight);
        needsRepaint = true;
    }

    /**
     * Nastavy aktivite na true a napozicuje bonus.
     */
    void placeBonus() {
        // i becomes the bonus kind, which selects both the frame and the effect in applyBonus,
        // where kinds 0 to 3 have effects.
        int i = Math.abs(GameMidlet.randomNonNegative(4));
        int x = 0;
        int y = 0;
        int j = 0;
        // The loop stops at the first active enemy whose x is not 0 and places the bonus there. If
        // no enemy qualifies, the bonus appears at 0, 0.
        do {
            if (j >= enemies.length || x != 0) {
                break;
            }
            if (enemies[j].active) {
                x = enemies[j].x;
                y = enemies[j].y;
            }
            j++;
        } while (true);
        // The bonus kind selects both the frame shown and the case taken in applyBonus.
        bonus.kind = i;
        bonus.sprite.setFrame(i);
        bonus.setPosition(x, y);
        bonus.active = true;
    }

    /**
     * Nastavi casovac pre nove posilenie.
     */
    void resetSpawnTimer() {
        // Math.abs keeps the value non-negative. Anything under 5000 is raised to 5000, so a new
        // bonus waits at least 5000 units of the fixed per-tick drain.
        spawnTimer = Math.abs(GameMidlet.randomNonNegative(SPAWN_TIME_BASE));
        if (spawnTimer < 5000) {
            spawnTimer = 5000;
        }
    }

    /**
     * Nastavi hraciu plochu s poziciami nepriatelov, bonusov a hraca.
     */
    void initLevel() {
        System.err.println("GameCanvas.initLevel - in");
        // The background is redrawn first, so claimed areas from the previous level vanish before
        // the board and grid are reset.
        renderBackground();
        setupBoard();
        deactivateAll(enemies);
        deactivateAll(projectiles);
        clearPopupFlags();
        spawnPlayer();
        spawnEnemies();
        hudDirty = true;
        bonus.active = false;
        resetSpawnTimer();
        // A start time of 0 makes the first updateTimer call start a fresh clock instead of
        // charging the setup time.
        levelStartTime = 0;
        levelTimer = LEVEL_TIME_MS;
        timerDecrement = TIME_DRAIN_STEP;
        System.err.println("GameCanvas.initLevel - out");
    }

    /**
     * Nastavi nove cislo levelu, zivoty a vycisti premenne.
     */
    void resetGame() {
        assets.lives = 3;
        assets.level = 1;
        assets.score = 0;
        // -1 never equals a theme, so the next renderBackground always loads the image.
        lastColorTheme = -1;
        initLevel();
        // 0 lets run keep rescheduling frames.
        gameState = 0;
        paused = false;
        showingMessage = false;
        GameMidlet.ready = true;
    }

    /**
     * Spocita a vrati pocet aktivnych prvkov v poli.
     */
    private int countActive(Sprite[] array) {
        int count = 0;
        for (Sprite sprite : array) {
            if (sprite.active) {
                count++;
            }
        }
        return count;
    }

    /**
     * Vypne vsetky flagy.
     */
    void clearPopupFlags() {
        for (int i = 0; i < popups.length; i++) {
            popups[i].active = false;
        }
    }

    /**
     * Nastavi vsetkym prvkom v poli aktivitu na false.
     */
    void deactivateAll(Sprite[] sprites) {
        // Null slots are skipped, so arrays with empty entries can be passed.
        int count = sprites.length;
        for (int i = 0; i < count; i++) {
            if (sprites[i] != null) {
                sprites[i].active = false;
            }
        }
    }

    /**
     * Implementuje metodu run z rozhrania Runnable.
     */
    public void run() {
        // The start time is taken before the tick. Because requestRepaint waits for the paint to
        // finish, scheduleFrame measures tick and paint together.
        long start = System.currentTimeMillis();
        if (gameState != 1 && gameState != 2) {
            try {
                // update game objects
                gameTick();
                // repaint canvas
                requestRepaint();
                // refresh the end time
                long end = System.currentTimeMillis();
                // ... and schedule a new frame
                scheduleFrame(start, end);
            } catch (Exception e) {
                System.err.println("exception: GameCanvas.run()");
                e.printStackTrace();
            }
        } else {
            // In states 1 and 2 run does not call scheduleFrame, so the loop stops until
            // showNotify schedules a new frame.
            System.gc();
        }
    }

    /**
     * Ak je stlacena bollena hodnota v poli, nastavi ju v maske (keymask).
     */
    protected void keyPressed(int keyCode) {
        // gameTick reads this to act on the soft keys. Direction and fire keys also go into
        // keyMask below.
        lastKeyCode = keyCode;
        int action = getGameAction(keyCode);
        // Any key, mapped or not, sets keyHeld and therefore lifts the pause; the pause key leaves
        // it to gameTick, which toggles it.
        if (keyCode == KEY_NUM8 || action == GameCanvas.DOWN) {
            keyMask |= FLAG_DOWN;
            keyHeld = true;
        } else if (keyCode == KEY_NUM2 || action == GameCanvas.UP) {
            keyMask |= FLAG_UP;
            keyHeld = true;
        } else if (keyCode == KEY_NUM4 || action == GameCanvas.LEFT) {
            keyMask |= FLAG_LEFT;
            keyHeld = true;
        } else if (keyCode == KEY_NUM6 || action == GameCanvas.RIGHT) {
            keyMask |= FLAG_RIGHT;
            keyHeld = true;
        } else if (keyCode == KEY_NUM5 || action == GameCanvas.FIRE) {
            keyMask += FLAG_FIRE;
            keyHeld = true;
        } else {
            keyHeld = true;
        }
        if (keyHeld) {
            paused &= keyCode == KEY_SOFT2;
            // Any key press forces a full back-buffer copy and a HUD refresh on the next paint.
            // This clears leftover pause text once the pause is lifted.
            needsRepaint = true;
            hudDirty = true;
        }
    }

    /**
     * Ak je stlacena hodnota v poli, neutralizuje ju v maske (keymask).
     */
    protected void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == KEY_NUM8 || gameAction == GameCanvas.DOWN) {
            // Each mask clears only its own flag bit: 0xffbf clears bit 6 (DOWN), 0xfffd bit 1
            // (UP), 0xfffb bit 2 (LEFT), 0xffdf bit 5 (RIGHT) and 0xfeff bit 8 (FIRE).
            keyMask &= 0xffbf;
            keyHeld = false;
        } else if (keyCode == KEY_NUM2 || gameAction == GameCanvas.UP) {
            keyMask &= 0xfffd;
            keyHeld = false;
        } else if (keyCode == KEY_NUM4 || gameAction == GameCanvas.LEFT) {
            keyMask &= 0xfffb;
            keyHeld = false;
        } else if (keyCode == KEY_NUM6 || gameAction == GameCanvas.RIGHT) {
            keyMask &= 0xffdf;
            keyHeld = false;
        } else if (keyCode == KEY_NUM5 || gameAction == GameCanvas.FIRE) {
            keyMask &= 0xfeff;
            keyHeld = false;
        } else {
            keyHeld = false;
        }
    }

    /**
     * Reaching 0 lives ends the game, and handleMessageInput tests for 0 to leave for the menu.
     */
    private void loseLife(boolean timeOut) {
        // Every life loss vibrates. The message then depends on whether lives remain and whether
        // the cause was the clock.
        assets.effects.vibrate();
        assets.lives--;
        hudDirty = true;
        if (assets.lives <= 0) {
            assets.effects.playDeathSound();
            showMessage(GameMidlet.msgGameOver, false);
            return;
        }
        if (timeOut) {
            showMessage(GameMidlet.msgTimeUp, false);
        } else {
            showMessage(GameMidlet.msgLifeLost, false);
        }
    }

    /**
     * A projectile hit and an enemy touching the trail both end up here and show the ordinary
     * life-lost message.
     */
    private void onPlayerHit() {
        loseLife(false);
    }

    private void copyProjectile(Sprite source, int index) {
        // The projectile starts at the source's position. Its slot index becomes its direction, so
        // eight calls with 0 to 7 send one projectile each way.
        Sprite projectile = projectiles[index];
        projectile.x = source.x;
        projectile.y = source.y;
        projectile.direction = index;
        projectile.active = true;
    }

    /**
     * Skonroluje, ci hrac nezasiahol pomocou projektil niektoreho nepriatela.
     */
    private void checkProjectileHits() {
        if (showingMessage) {
            return;
        }
        int count = projectiles.length;
        for (int i = 0; i < count; i++) {
            if (projectiles[i].active) {
                Sprite projectile = projectiles[i];
                // Each projectile moves before its checks. One that leaves the field is freed, and
                // repaint is queued so its last image is erased.
                projectile.move();
                int cx = projectile.x;
                int cy = projectile.y;
                if (cx < 0 || cx > canvasWidth || cy < 0 || cy > playHeight) {
                    projectile.active = false;
                    repaint();
                    continue;
                }
                // A shielded player is never hit by projectiles.
                if (!player.shielded && player.collidesWith(projectile)) {
                    onPlayerHit();
                    // After a hit, the remaining projectiles are not moved this tick, and the
                    // life-lost message now blocks further updates.
                    return;
                }
            }
        }
    }

    /**
     * Zobrazi plavajuci text na danej pozicii.
     */
    private void showPopup(int x, int y, String label) {
        // Labels go into the first inactive slot. If all ten slots are active, the label is not
        // shown.
        for (int i = 0; i < popups.length; i++) {
            if (!popups[i].active) {
                int width = GameMidlet.measureText(label);
                int height = 10;
                FloatingText popup = popups[i];
                // The label is clamped inside the field with an assumed height of 10. A 30-pixel
                // label at x 110 on a 128-wide field, for example, moves to x 98, and y is kept
                // between 10 and playHeight - 10.
                x = x < 0 ? 0 : x;
                y = y < height ? height : y;
                x = x + width > canvasWidth ? canvasWidth - width : x;
                y = y + height > playHeight ? playHeight - height : y;
                popup.posX = x;
                popup.posY = y;
                popup.labelWidth = 0;
                popup.label = label;
                // The popup lives 500 ms, counted down by tick(frameElapsed) in updatePopups.
                popup.timeLeft = 500;
                popup.active = true;
                return;
            }
        }
    }

    /**
     * Aktualizuje priradeny flag popup, kym nevyprsi jeho cas.
     */
    private void updatePopups() {
        if (showingMessage) {
            return;
        }
        for (int i = 0; i < popups.length; i++) {
            if (popups[i].active) {
                FloatingText popup = popups[i];
                popup.tick(frameElapsed);
                // A popup is freed once it has risen above the top or its time has run out.
                if (popup.posY < 0 || popup.timeLeft <= 0) {
                    popup.active = false;
                }
            }
        }
    }

    /**
     * Pohnut nepriatelov, teleso obdlznika
     */
    private void updateEnemies() {
        if (showingMessage) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active) {
                Sprite enemy = enemies[i];
                // Every active enemy's timers advance by the last frame time. Only a timed one,
                // the ship, uses its timer to shoot.
                enemy.updateTimers(frameElapsed);
                // The ship alternates between two states. When its timer expires with locked 0, it
                // fires all eight projectiles and waits 1000 ms. When that runs out with locked 1,
                // it waits 5000 ms without firing, so volleys come 6000 ms apart.
                if (enemy.timed && enemy.timer <= 0) {
                    if (enemy.locked == 0) {
                        enemy.timer = 1000;
                        enemy.locked = 1;
                        copyProjectile(enemy, 0);
                        copyProjectile(enemy, 1);
                        copyProjectile(enemy, 2);
                        copyProjectile(enemy, 3);
                        copyProjectile(enemy, 4);
                        copyProjectile(enemy, 5);
                        copyProjectile(enemy, 6);
                        copyProjectile(enemy, 7);
                    } else {
                        enemy.timer = 5000;
                        enemy.locked = 0;
                    }
                }
                // The hit box is the sprite's hit offset moved by its drawn left and top corner.
                hitBox.copyFrom(enemy.hitOffset);
                hitBox.left += enemy.left;
                hitBox.top += enemy.top;
                hitBox.right += enemy.left;
                hitBox.bottom += enemy.top;
                // An enemy touching the open trail costs an unshielded player a life. The method
                // then returns, so the other enemies stay put this tick.
                if (!player.shielded && board.touchesTrail(hitBox)) {
                    onPlayerHit();
                    return;
                }
                // With one overlap the enemy turns by the direction the board reports. With more
                // than one, for example in a corner, it reverses.
                int count = board.countOverlaps(hitBox);
                if (count > 0) {
                    if (count > 1) {
                        enemy.reverseDirection();
                    } else {
                        enemy.rotateDiagonal(board.getOverlapDirection(hitBox));
                    }
                }
                enemy.tickAnimation();
                enemy.move();
            }
        }
        // When no enemy is left active, including the ship slot, the level is won and the score is
        // kept for saving.
        if (countActive(enemies) == 0) {
            showMessage(GameMidlet.msgSuccess, true);
            levelWon = true;
            finalScore = assets.score;
            return;
        }
    }

    /**
     * Ak bonus kolidije s hracom, alebo je v blokovanej bodke, je deaktivovany.
     */
    private void applyBonus() {
        if (showingMessage) {
            return;
        }
        if (!bonus.active) {
            return;
        }
        int x = player.x;
        int y = player.y;
        // The bonus is taken when the player and bonus collide in either test, or when the bonus
        // lies on a point the grid reports as blocked, so claiming the area under it also collects
        // it.
        if (!(player.collidesWith(bonus) || bonus.collidesWith(player) || grid.isBlocked(bonus.x, bonus.y))) {
            return;
        }
        switch (bonus.kind) {
            case 0:
                assets.score += 500;
                hudDirty = true;
                showPopup(x, y, assets.STR_BONUS_500);
                break;
            case 1:
                assets.lives++;
                assets.score += 50;
                hudDirty = true;
                break;
            case 2:
                player.addShield();
                assets.score += 50;
                hudDirty = true;
                showPopup(x, y, assets.STR_BONUS_50);
                break;
            case 3:
                // Extra time is added only if the result stays under 90000. At 70000 the timer
                // becomes 85000, while at 80000 it is left unchanged and only the 10 points are
                // added.
                if (levelTimer + 15000 < LEVEL_TIME_MS) {
                    levelTimer += 15000;
                }
                assets.score += 10;
                hudDirty = true;
                break;
            default:
                break;
        }
        // Whatever the kind, the effect sound plays and the bonus disappears until tickSpawnTimer
        // places it again.
        assets.effects.onBonusTaken();
        bonus.active = false;
    }

    /**
     * Pohne hracom.
     */
    void updatePlayerInput() {
        if (showingMessage) {
            return;
        }
        // The position before the move is where board.turnAt records a corner when the direction
        // changes.
        int prevDirection = moveDirection;
        int prevX = player.x;
        int prevY = player.y;
        player.updateTimers(frameElapsed);

        // Keys are checked in the order up, left, down, right. Each one counts only when its
        // opposite is not also held, so up and down together fall through to left and right.
        if ((keyMask & FLAG_UP) != 0 && (keyMask & FLAG_DOWN) == 0) {
            moveDirection = Sprite.DIR_UP;
            // The direction changes before the move, so the corner is recorded at the point where
            // the player turned.
            if (prevDirection != moveDirection) {
                board.turnAt(prevX, prevY);
            }
            player.setSpriteFrame(moveDirection);
            if (prevY > 0) {
                player.moveBy(0, -stepY);
                stepY = 2;
            }
        } else if ((keyMask & FLAG_LEFT) != 0 && (keyMask & FLAG_RIGHT) == 0) {
            moveDirection = Sprite.DIR_LEFT;
            if (prevDirection != moveDirection) {
                board.turnAt(prevX, prevY);
            }
            player.setSpriteFrame(moveDirection);
            if (prevX > 0) {
                player.moveBy(-stepX, 0);
                stepX = 2;
            }
        } else if ((keyMask & FLAG_DOWN) != 0 && (keyMask & FLAG_UP) == 0) {
            moveDirection = Sprite.DIR_DOWN;
            if (prevDirection != moveDirection) {
                board.turnAt(prevX, prevY);
            }
            player.setSpriteFrame(moveDirection);
            if (prevY < playHeight - 1) {
                // The step shrinks so the player ends exactly on the last row. With playHeight 116
                // and y 114, delta is -1, so stepY becomes 1 and y reaches 115. stepY stays
                // reduced until an up move or pickUpItem resets it.
                int delta = playHeight - 1 - (prevY + 2);
                if (delta < 0) {
                    stepY = delta * -1;
                }
                player.moveBy(0, stepY);
            }
        } else if ((keyMask & FLAG_RIGHT) != 0 && (keyMask & FLAG_LEFT) == 0) {
            moveDirection = Sprite.DIR_RIGHT;
            if (prevDirection != moveDirection) {
                board.turnAt(prevX, prevY);
            }
            player.setSpriteFrame(moveDirection);
            if (prevX < canvasWidth - 1) {
                int delta = canvasWidth - 1 - (prevX + 2);
                if (delta < 0) {
                    stepX = delta * -1;
                }
                player.moveBy(stepX, 0);
            }
        } else if (board.getPickup() != null) {
            switch (moveDirection) {
                case Sprite.DIR_UP:
                    player.moveBy(0, -stepY);
                    stepY = 2;
                    break;
                case Sprite.DIR_LEFT:
                    player.moveBy(-stepX, 0);
                    stepX = 2;
                    break;
                case Sprite.DIR_DOWN: {
                    int delta = playHeight - 1 - (prevY + 2);
                    if (delta < 0) {
                        stepY = delta * -1;
                    }
                    player.moveBy(0, stepY);
                    break;
                }
                case Sprite.DIR_RIGHT: {
                    int delta = canvasWidth - 1 - (prevX + 2);
                    if (delta < 0) {
                        stepX = delta * -1;
                    }
                    player.moveBy(stepX, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handle input when showing a message.
     */
    void handleMessageInput() {
        if (!showingMessage) {
            return;
        }
        // showMessage cleared keyMask, so only a key pressed after the message appeared gets past
        // this check.
        if (keyMask == 0) {
            return;
        }
        keyMask = 0;
        // Leaving a pause only resumes play, without touching lives or the level.
        if (paused) {
            paused = false;
            showingMessage = false;
            needsRepaint = true;
            requestRepaint();
            return;
        }
        // At game over, state 2 stops the frame loop, the menu is prepared, and the initials form
        // replaces it when the score qualifies for the high-score list.
        if (assets.lives == 0) {
            gameState = 2;
            GameMidlet.ready = false;
            assets.menuCanvas.selectedItem = 1;
            assets.loadingCanvas = assets.menuCanvas;
            GameMidlet.loadedCount = 0;
            assets.menuCanvas.state = MenuCanvas.STATE_WAIT;
            if (assets.menuCanvas.qualifiesForHighScore(assets.score)) {
                InitialsForm form = new InitialsForm(assets.score);
                Display.getDisplay(assets).setCurrent(form);
            } else {
                Display.getDisplay(assets).setCurrent(assets.menuCanvas);
            }
            GameMidlet.ready = false;
            return;
        }
        // After a won level the level number advances. After a lost life or a timeout the same
        // level is rebuilt with a fresh clock, trail and enemies, while score and lives carry
        // over.
        if (levelWon) {
            levelWon = false;
            assets.incrementLevel();
        }
        initLevel();
        needsRepaint = true;
        hudDirty = true;
        showingMessage = false;
        requestRepaint();
    }

    /**
     * Moves the player back to the board's pickup point.
     */
    void pickUpItem() {
        // The player returns to the stored pickup point, loses any shield, and gets back the step
        // sizes saved for that position.
        PickupItem pickup = board.getPickup();
        if (pickup != null) {
            board.clearPickup();
            board.setPlayerFlag(true);
            player.setPosition(pickup.x, pickup.y);
            player.clearShield();
            stepX = savedStepX;
            stepY = savedStepY;
        }
    }

    private int countEnemiesIn(Vector regions) {
        // Counts active enemies whose hit box, offset by the sprite's x and y, Grid.containsRect
        // finds inside the given regions. updateLevel uses the counts to choose which side to
        // claim.
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].active) {
                Sprite enemy = enemies[i];
                hitBox.copyFrom(enemy.hitOffset);
                hitBox.left += enemy.x;
                hitBox.top += enemy.y;
                hitBox.right += enemy.x;
                hitBox.bottom += enemy.y;
                if (Grid.containsRect(regions, hitBox)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Update the level state (what cells are blocked etc).
     */
    void updateLevel() {
        if (showingMessage) {
            return;
        }
        int x = player.x;
        int y = player.y;
        // 0, 1 and -1 are the grid states acted on below. The first two also set the board's
        // on-ground flag.
        int cell = grid.cellState(x, y);
        if (board.isOnOpenTrail(x, y)) {
            board.setPlayerFlag(true);
        }
        if (cell == 0) {
            board.setOnGround(true);
        } else {
            board.setOnGround(false);
        }
        // Reaching a point of state -1 with the trail still open closes it: the board splits the
        // field into two region sets and one of them is claimed.
        if (cell == -1) {
            if (!board.isTrailClosed()) {
                board.setCell(2, x, y);
                Vector regionsSmall = new Vector();
                Vector regionsLarge = new Vector();
                board.collectRegions(regionsSmall, regionsLarge);
                board.clearCells();
                int fillBefore = grid.regions.size();
                int newlyFilled = 0;
                Vector filteredSmall = Grid.filterRegions(regionsSmall);
                Vector filteredLarge = Grid.filterRegions(regionsLarge);
                int enemiesA = countEnemiesIn(filteredSmall);
                int enemiesB = countEnemiesIn(filteredLarge);
                Vector winner;
                Vector loser;
                // The side with fewer enemies is claimed, and on a tie the side with less area.
                // With 0 enemies in the first set and 2 in the second, for example, the first is
                // filled. The grid marks the winner, and the board takes the other set unfiltered.
                if (enemiesA == enemiesB) {
                    if (Grid.totalArea(filteredSmall) < Grid.totalArea(filteredLarge)) {
                        winner = filteredSmall;
                        loser = regionsLarge;
                    } else {
                        winner = filteredLarge;
                        loser = regionsSmall;
                    }
                } else if (enemiesA < enemiesB) {
                    winner = filteredSmall;
                    loser = regionsLarge;
                } else {
                    winner = filteredLarge;
                    loser = regionsSmall;
                }
                grid.markRegion(winner);
                board.applyRegion(loser);
                assets.effects.onAreaClaimed();
                // Only rectangles the grid added during this capture are drawn into the back
                // buffer and summed for the score.
                for (int i = fillBefore; i < grid.regions.size(); i++) {
                    Rect rect = (Rect) grid.regions.elementAt(i);
                    GameMidlet.fillRectPolygon(backBuffer.getGraphics(), rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, 0xAA444444);
                    newlyFilled += rect.area();
                }
                needsRepaint = true;
                hudDirty = true;
                filteredSmall.removeAllElements();
                filteredSmall = null;
                filteredLarge.removeAllElements();
                filteredLarge = null;
                regionsSmall.removeAllElements();
                regionsSmall = null;
                regionsLarge.removeAllElements();
                regionsLarge = null;
                // Score is 5 per newly claimed percent, plus a bonus doubling with every full 5
                // percent. 12 percent gives 60 plus 4, so 64; 23 percent gives 115 plus 16, so
                // 131; 4 percent gives 20.
                int newlyFilledPercent = newlyFilled / (fieldArea / 100);
                int filledAreaPercent = grid.countFilled() / (fieldArea / 100);
                int bonus = newlyFilledPercent * 5;
                if (newlyFilledPercent / 5 >= 1) {
                    // doubling extra bonus for every further 5 percent
                    int multiplier = 2;
                    for (int j = 1; j < newlyFilledPercent / 5; j++) {
                        multiplier *= 2;
                    }
                    bonus += multiplier;
                }
                assets.score += bonus;
                // The theme number here is 1 to 3, so levels 7 to 9, 16 to 18 and so on need 80
                // percent of the field, and the others need 90.
                int successThreshold = (assets.level - 1) / 3 % 3 + 1 != 3 ? 90 : 80;
                // Every active enemy standing on a newly blocked point is caught for 50 points
                // with a popup, which can also empty the board and win the level in updateEnemies.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].active && grid.isBlocked(enemies[i].x, enemies[i].y)) {
                        assets.effects.onEnemyCaught();
                        assets.score += 50;
                        showPopup(enemies[i].x, enemies[i].y, assets.STR_BONUS_50);
                        hudDirty = true;
                        enemies[i].active = false;
                    }
                }
                if (filledAreaPercent >= successThreshold) {
                    // applyBonus runs before showMessage, since once a message shows it returns at
                    // once. A bonus inside the claimed area is therefore still collected.
                    applyBonus();
                    showMessage(GameMidlet.msgSuccess, true);
                    levelWon = true;
                    finalScore = assets.score;
                    return;
                }
            } else {
                // On a state -1 point while the trail is closed, the pickup is cleared, the point
                // is recorded, and the steps are saved for pickUpItem.
                board.clearPickup();
                if (board.isTrailClosed()) {
                    board.setPlayerFlag(false);
                }
                board.setCell(1, x, y);
                savedStepX = stepX;
                savedStepY = stepY;
            }
        } else if (cell == 1) {
            if (board.isTrailClosed()) {
                board.setPlayerFlag(false);
            }
            board.setCell(1, x, y);
            savedStepX = stepX;
            savedStepY = stepY;
        }
        // The player's position is traced every tick, whichever branch was taken above.
        board.trace(x, y);
    }

    /**
     * Update the time countdown.
     */
    void updateTimer() {
        // A start time of 0 restarts the clock, so time spent between levels, in messages or paused
        // is not charged. Each tick charges only the real time since the previous tick.
        if (levelStartTime <= 0) {
            levelStartTime = System.currentTimeMillis();
        }
        long delta = System.currentTimeMillis() - levelStartTime;
        // Only the time since the previous tick is charged. With 90000 left and 40 ms elapsed, for
        // example, 89960 remain.
        levelTimer = (int) (levelTimer - delta);
        frameElapsed = delta;
        levelStartTime = System.currentTimeMillis();
        if (levelTimer <= 0) {
            // The timer can end negative here. The timeout message follows, and initLevel later
            // restores the full time.
            loseLife(true);
        }
    }

    /**
     * Update the countdown for spawning a new bonus.
     */
    void tickSpawnTimer() {
        // The spawn countdown drains by the fixed timerDecrement per tick, so 9000 lasts 200 ticks
        // whatever the frame rate. Each expiry removes an active bonus or places a new one, then
        // draws a fresh countdown.
        spawnTimer -= timerDecrement;
        if (spawnTimer <= 0) {
            if (bonus.active) {
                bonus.active = false;
            } else {
                placeBonus();
            }
            resetSpawnTimer();
        }
    }

    /**
     * This is the main game routine that gets called once for each game loop.
     */
    final void gameTick() {
        // The left soft key leaves for the menu: state 1 stops this loop, and the menu canvas is
        // shown and started through callSerially.
        if (lastKeyCode == KEY_SOFT1) {
            gameState = 1;
            keyHeld = false;
            lastKeyCode = 0;
            assets.menuCanvas.selectedItem = 0;
            assets.loadingCanvas = assets.menuCanvas;
            GameMidlet.loadedCount = 0;
            assets.menuCanvas.state = MenuCanvas.STATE_BACK_TO_MENU;
            Display.getDisplay(assets).setCurrent(assets.menuCanvas);
            Display.getDisplay(assets).callSerially(assets.menuCanvas);
            return;
        }
        // The right soft key toggles the pause, and lastKeyCode is cleared so a toggle happens
        // only once per press.
        if (lastKeyCode == KEY_SOFT2) {
            paused = !paused;
            keyHeld = false;
            lastKeyCode = 0;
        }
        // The order matters. Enemies and projectiles move before the player, so hits use this
        // tick's positions, and capture runs before applyBonus. Once a message appears, the later
        // update methods return early, but tickSpawnTimer and updateTimer still run this tick.
        if (!(showingMessage || paused)) {
            updateEnemies();
            checkProjectileHits();
            updatePlayerInput();
            updateLevel();
            applyBonus();
            tickSpawnTimer();
            updateTimer();
            updatePopups();
            return;
        }
        // While a message or the pause shows, the clock restarts, so that time is not charged.
        levelStartTime = 0;
        handleMessageInput();
    }

    /**
     * Called each time the window or canvas becomes visible. Turn on the tick
     * if the user wasn't pausing the game before in a menu.
     */
    protected void showNotify() {
        // hideNotify sets paused but does not stop run's rescheduling. Here a frame is scheduled
        // only when paused is false, and paused is cleared afterwards.
        if (!paused) {
            scheduleFrame(0, 0);
        }
        needsRepaint = true;
        hudDirty = true;
        paused = false;
    }

    /**
     * Called each time the window or canvas becomes hidden. Turn off the tick
     * to save resources.
     */
    protected void hideNotify() {
        paused = true;
    }

    private int getProgressPercent() {
        // Integer percent of the field that is claimed, so values round down: 2960 of 14848
        // pixels, for example, gives 2960 / 148 = 20.
        return grid.countFilled() / (fieldArea / 100);
    }

    private void paintHud(Graphics g) {
        // Layout from the left is the score, then from the right: icon 1 and the stage, icon 2 and
        // the theme, icon 0 and the lives, icon 3 and the progress percent. Positions are
        // multiples of the width of "A".
        if (hudDirty) {
            Graphics layer = statusBarImage.getGraphics();
            int digitWidth = GameMidlet.measureText("A");
            layer.setColor(0);
            layer.fillRect(0, 0, canvasWidth, statusBarHeight);
            layer.setColor(0xFFFF00);
            hudText.append(String.valueOf(assets.score));
            GameMidlet.drawDigits(hudText.toString(), 1, 4, layer);
            hudIcons.setFrame(1);
            hudIcons.setPosition(canvasWidth - digitWidth * 21, 7);
            hudIcons.draw(layer);
            hudText.setLength(0);
            // Stage within the current theme, 1 to 3.
            hudText.append(String.valueOf((assets.level - 1) % 3 + 1));
            GameMidlet.drawDigits(hudText.toString(), canvasWidth - digitWidth * 19 - 3, 4, layer);
            hudIcons.setFrame(2);
            hudIcons.setPosition(canvasWidth - digitWidth * 16, 7);
            hudIcons.draw(layer);
            hudText.setLength(0);
            // Theme number, 1 to 3, with the same formula paint uses to pick the area colour.
            hudText.append(String.valueOf((assets.level - 1) / 3 % 3 + 1));
            GameMidlet.drawDigits(hudText.toString(), canvasWidth - digitWidth * 14 - 3, 4, layer);
            hudIcons.setFrame(0);
            hudIcons.setPosition(canvasWidth - digitWidth * 11, 7);
            hudIcons.draw(layer);
            hudText.setLength(0);
            hudText.append(String.valueOf(assets.lives));
            GameMidlet.drawDigits(hudText.toString(), canvasWidth - digitWidth * 9, 4, layer);
            hudIcons.setFrame(3);
            hudIcons.setPosition(canvasWidth - digitWidth * 6, 7);
            hudIcons.draw(layer);
            hudText.setLength(0);
            hudText.append(String.valueOf(getProgressPercent()));
            GameMidlet.drawDigits(hudText.toString(), canvasWidth - digitWidth * 4, 4, layer);
            hudText.setLength(0);
            hudDirty = false;
            System.gc();
        }
        g.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.fillRect(0, 0, 128, 4);
        g.setClip(0, 0, 128, statusBarHeight);
        // The red bar shrinks with the remaining time. On a 128-wide screen, 45000 of 90000 ms
        // gives 64 pixels.
        int barWidth = canvasWidth * levelTimer / LEVEL_TIME_MS;
        g.setColor(0xFF3300);
        g.fillRect(0, 0, barWidth, 2);
        if (player.shielded) {
            // A second 2-pixel bar under the time bar shows the remaining shield as a fraction of
            // Sprite.SHIELD_MAX.
            barWidth = canvasWidth * player.shieldTime / Sprite.SHIELD_MAX;
            g.setColor(0x99FBFA);
            g.fillRect(0, 2, barWidth, 2);
        }
    }

    /**
     * Requests a repaint and waits until it is done.
     */
    public void requestRepaint() {
        // queue a request for a repaint
        repaint();
        // make sure it gets done now
        serviceRepaints();
    }

    /**
     * Marking only the four corner cells is enough because every rectangle passed in is no larger
     * than one cell, so it spans at most a 2 by 2 block. A 10 by 10 sprite at 60, 10, for example,
     * marks cells 0,0 and 1,0.
     */
    private void markDirtyRect(int x, int y, int w, int h) {
        // mark the cells at the corners of this rectangle
        markDirtyCell(x / CELL_W, y / CELL_H);
        markDirtyCell((x + w) / CELL_W, y / CELL_H);
        markDirtyCell((x + w) / CELL_W, (y + h) / CELL_H);
        markDirtyCell(x / CELL_W, (y + h) / CELL_H);
    }

    /**
     * Negative coordinates become 0, and values above the column or row count become that count.
     */
    private void markDirtyCell(int x, int y) {
        // range check cell coordinates
        x = x < 0 ? 0 : x;
        x = x > cellCols ? cellCols : x;
        y = y < 0 ? 0 : y;
        y = y > cellRows ? cellRows : y;
        try {
            // mark this cell dirty
            dirtyCells[x][y] = 0x01;
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }

    /**
     * Paints the back buffer into the dirty cells, then the board, the sprites,
     * the HUD and any message. Using the CLIP facility of graphics the redraw of
     * the back buffer is confined to the cells touched by the animations.
     */
    public void paint(Graphics g) {
        // Only the very first paint blacks out the screen, before any back-buffer content exists.
        if (firstPaint) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            firstPaint = false;
        }
        // A full copy places the back buffer under the status bar and makes the per-cell restore
        // below redundant for this frame.
        if (needsRepaint) {
            g.drawImage(backBuffer, 0, statusBarHeight, Graphics.TOP | Graphics.LEFT);
            needsRepaint = false;
        }
        // From here everything is drawn in field coordinates, with 0, 0 just below the status bar.
        g.translate(0, statusBarHeight);
        // A dirty cell takes in its right and lower dirty neighbours, so a 2 by 2 dirty block is
        // restored with one clipped 130 by 130 copy and its neighbours are cleared.
        for (int col = 0; col < dirtyCells.length; col++) {
            for (int row = 0; row < dirtyCells[col].length; row++) {
                if (dirtyCells[col][row] == 0x01) {
                    int l = col * CELL_W;
                    int t = row * CELL_H;
                    int width = CELL_W;
                    int height = CELL_H;
                    if (col < dirtyCells.length - 1 && dirtyCells[col + 1][row] == 0x01) {
                        dirtyCells[col + 1][row] = 0x00;
                        width += CELL_W;
                    }
                    if (row < dirtyCells[col].length - 1 && dirtyCells[col][row + 1] == 0x01) {
                        dirtyCells[col][row + 1] = 0x00;
                        height += CELL_H;
                        if (width > CELL_W) {
                            dirtyCells[col + 1][row + 1] = 0x00;
                        }
                    }
                    g.setClip(l, t, width, height);
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Every visited cell is cleared here. The marks made further down by the sprites
                // drawn now are then erased on the next paint.
                dirtyCells[col][row] = 0x00;
            }
        }
        g.setClip(0, 0, 128, 128);
        // Outline and border colour by theme: 0, 1 or 2, as in renderBackground.
        int levelScheme = (assets.level - 1) / 3 % 3;
        int areaFillColor = 0;
        if (levelScheme == 0) {
            areaFillColor = 0xDC851E;
        }
        if (levelScheme == 1) {
            areaFillColor = 0x097509;
        }
        if (levelScheme == 2) {
            areaFillColor = 0x5C5033;
        }
        g.setColor(areaFillColor);
        board.drawOutline(g);
        g.setColor(0xFFFFFF);
        // A shielded player's trail is drawn dotted and in a different colour, and the stroke is
        // reset to solid right after.
        if (player.shielded) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0xC0C0);
        }
        board.draw(g);
        if (player.shielded) {
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setColor(areaFillColor);
        g.drawRect(0, 0, canvasWidth - 1, playHeight - 1);
        if (bonus.active) {
            bonus.draw(g);
            // Each drawn sprite's area is marked so the next paint restores the background there.
            markDirtyRect(bonus.left, bonus.top, bonus.drawWidth, bonus.drawHeight);
        }
        int length = enemies.length;
        for (int i = 0; i < length; i++) {
            if (enemies[i].active) {
                enemies[i].draw(g);
                markDirtyRect(enemies[i].left, enemies[i].top, enemies[i].drawWidth, enemies[i].drawHeight);
            }
        }
        length = projectiles.length;
        for (int i = 0; i < length; i++) {
            if (projectiles[i].active) {
                Sprite projectile = projectiles[i];
                projectile.draw(g);
                markDirtyRect(projectile.left, projectile.top, projectile.drawWidth, projectile.drawHeight);
            }
        }
        player.draw(g);
        markDirtyRect(player.left, player.top, player.drawWidth, player.drawHeight);
        g.setClip(0, 0, canvasWidth, playHeight);
        length = popups.length;
        for (int i = 0; i < length; i++) {
            if (popups[i].active) {
                FloatingText popup = popups[i];
                popup.draw(assets, g);
                // Popups are marked over their last drawn area in cell-sized steps, because a
                // label can be wider than one cell.
                for (int sx = popup.lastX; sx < popup.lastX + popup.lastWidth; sx += CELL_W) {
                    for (int sy = popup.lastY; sy < popup.lastY + popup.lastHeight; sy += CELL_H) {
                        markDirtyRect(sx, sy, CELL_W, CELL_H);
                    }
                }
            }
        }
        // The translation is undone before the HUD, which is drawn in screen coordinates at the
        // top.
        g.translate(0, -statusBarHeight);
        g.setClip(0, 0, canvasWidth, playHeight);
        paintHud(g);
        g.setClip(0, 0, canvasWidth, playHeight);
        if (showingMessage) {
            // The message box and the pause text are drawn last, over the field and HUD.
            GameMidlet.drawLabelBox(g, messageText.toString(), canvasWidth, playHeight, 0, statusBarHeight, messageBold);
            System.gc();
        }
        if (paused) {
            GameMidlet.drawTextCentered(GameMidlet.menuPause, playHeight / 2 + 8, g, this);
            System.gc();
        }
    }
}
