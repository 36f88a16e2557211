/*
 * Runs the game's front end on a full-screen canvas laid out for 128×128 pixels, driven by the
 * static field state: paint picks the screen from it, keyPressed changes it, and run performs the
 * work for it whenever it is queued with callSerially. Startup goes INIT (images, sprites, scores)
 * to INTRO (a 25-frame wipe) to MENU, and the menu leads to settings, help, high scores, or to a
 * new GameCanvas, with play coming back through BACK_TO_MENU or WAIT. Settings are one five-field
 * record in store "A", high scores one record per entry in store "B", and here store "C" is only
 * checked for having records, which decides whether Continue is offered. Scores live in two
 * parallel vectors sorted high to low and cut to five, and submission XOR-chains and hex-encodes
 * each entry into an HTTP GET sent from its own thread.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

class MenuCanvas extends FullCanvas implements Runnable, RecordComparator {

    /**
     * Values of state. run, paint and keyPressed each switch on them; run does nothing for
     * GAME_OVER, LOADING, SETTINGS, HELP and HIGH_SCORES, so a callSerially loop ends once state
     * reaches one of those.
     */
    static final int STATE_INIT = 0;
    static final int STATE_INTRO = 1;
    static final int STATE_NEW_GAME = 2;
    static final int STATE_CONTINUE = 3;
    static final int STATE_BACK_TO_MENU = 4;
    static final int STATE_GAME_OVER = 5;
    static final int STATE_MENU = 6;
    static final int STATE_LOADING = 7;
    static final int STATE_SETTINGS = 8;
    static final int STATE_HELP = 9;
    static final int STATE_HIGH_SCORES = 10;
    static final int STATE_WAIT = 11;
    static final int STATE_SUBMIT = 12;
    static final int STATE_EXIT = 13;
    private static final int NONE_STATE=0;

    /**
     * Colour of the bar behind the selected settings row, as 0xRRGGBB.
     */
    static final int COLOR_RED = 0xff3344;
    static final int SCORE_FRAME_COUNT = 10;
    /**
     * Shared by the callSerially loop, key handling and painting, and written from the
     * score-sending thread as well.
     */
    static int state;
    /**
     * Index into menuItems; 0 is Continue and can only be reached while GameMidlet.hasContinue is
     * true, so with no saved game the range is 1..5.
     */
    static int selectedItem;
    /**
     * Item that was shown before the latest left or right step; paint slides it out while
     * selectedItem slides in.
     */
    static int previousItem;
    /**
     * Selected settings row, 0..5, in the order drawSettingsScreen draws the rows.
     */
    static int settingsCursor;
    private GameMidlet midlet;
    private Image logo;
    private Image logoLarge;
    private Vector menuItems = null;
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Arrow bounce for the left menu arrow: 0 idle, 1 moving outward until the offset reaches 3
     * pixels, 2 moving back to 0. The right arrow uses the pair below the same way.
     */
    private int leftAnimState;
    private int leftAnimOffset;
    private int rightAnimState;
    private int rightAnimOffset;
    /**
     * Slide progress of the menu label: 0 means no slide, 1..10 is the frame of a ten-step slide;
     * each menu paint adds one and resets to 0 after step 10.
     */
    private int rightScroll;
    private int leftScroll;
    /**
     * Frames 0 and 1 are drawn as the left and right arrows of the menu bar; bonusSprite frames
     * 0..3 fill the help legend.
     */
    static Sprite2 playerSprite;
    static Sprite2 bonusSprite;
    /**
     * Audio and vibration settings, stored by saveSettings in the order sound on, sound volume,
     * music on, music volume, vibration. Volumes move in steps of 5 within 0..100.
     */
    static boolean soundsOn;
    static int soundVolume;
    static boolean musicOn;
    static int musicVolume;
    static boolean vibrationOn;
    /**
     * Parallel lists: the name at index i belongs to the value at index i, so every change goes
     * through methods that touch both at the same index.
     */
    public Vector<String> highScoreNames = new Vector<String>();
    public Vector<Integer> highScoreValues = new Vector<Integer>();
    static String lastInitials = "";
    /**
     * Computed on each help paint from the page count; negative once the text is longer than one
     * page.
     */
    private int helpScrollLimit = 0;
    /**
     * Y of the first help line inside the clip. It starts at 5 and moves by lineStep, so scrolling
     * gives 5, -4, -13 and so on; lines above y 0 are skipped when drawn.
     */
    private int helpScrollOffset = 5;
    private int borderWidth = 2;
    /**
     * Gap added after the last wrapped line in drawWrappedText's returned height; drawHelpScreen
     * sets it to 12.
     */
    private int lineHeight = 15;
    private int helpPageCount = 0;
    /**
     * Pixels per wrapped help line. pageHeight rounds 108 down to whole lines: 108 / 9 * 9 = 108,
     * twelve lines.
     */
    private int lineStep = 9;
    private int pageHeight = 108 / lineStep * lineStep;
    /**
     * Set by drawWrappedText when the last piece of text fit in the area; once true, scrolling
     * down is refused.
     */
    private boolean helpAtEnd = false;
    private boolean legendVisible = false;
    /**
     * Bottom limit for help text: a line is only drawn, and wrapping only goes on, while offset +
     * lineStep stays at or below 108.
     */
    private int helpAreaHeight = 108;
    /**
     * Frame of the intro wipe, 0..25; run switches to the menu at 25.
     */
    private int introFrame = 0;
    private int introDelay = 0;
    /**
     * When true the menu paints its whole background and both logos; otherwise only the bottom bar
     * is repainted. Set on showNotify and on every return to the menu.
     */
    private boolean needsRedraw = true;

    /**
     * Builds the menu and default settings and leaves state at STATE_INIT; the loading itself
     * happens in run once showNotify queues it. Selection starts at 1, New game, so Continue is
     * only reached by stepping left past it.
     */
    public MenuCanvas() {
        midlet = GameMidlet.instance;
        // Decides the lower wrap bound of the menu for the whole session.
        GameMidlet.hasContinue = hasContinueData();
        leftHeld = false;
        rightHeld = false;
        selectedItem = 1;
        previousItem = 1;
        settingsCursor = 0;

        // The order of these six items is the case number handleMenuSelection acts on, 0 to 5.
        menuItems = new Vector();
        menuItems.addElement(GameMidlet.menuContinue);
        menuItems.addElement(GameMidlet.menuNewGame);
        menuItems.addElement(GameMidlet.menuSettings);
        menuItems.addElement(GameMidlet.menuManual);
        menuItems.addElement(GameMidlet.menuHighScores);
        menuItems.addElement(GameMidlet.menuQuit);

        // Defaults, replaced when loadSettings reads a stored record.
        soundsOn = true;
        soundVolume = 50;
        musicOn = true;
        musicVolume = 50;
        vibrationOn = true;
        // 0 is STATE_INIT, the state showNotify queues run for.
        state = 0;

        System.err.println("MenuCanvas.MenuCanvas() - out");
    }

    /**
     * Used when loading fails: only the two flags are reset, and volumes and music keep their
     * current values before being written out.
     */
    private static final void resetDefaultSettings() {
        soundsOn = false;
        vibrationOn = true;
    }

    /**
     * Opens store "A", creating it if absent, and adds a record only when the store is empty, so
     * an existing record is never overwritten. The record is boolean, int, boolean, int, boolean:
     * 1+4+1+4+1 = 11 bytes. Any failure is swallowed.
     */
    private static final void createSettingsRecord() {
        System.err.println("MenuCanvas.createSettingsRecord() - in");

        try {
            RecordStore rs = RecordStore.openRecordStore("A", true);

            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeBoolean(soundsOn);
                dos.writeInt(soundVolume);
                dos.writeBoolean(musicOn);
                dos.writeInt(musicVolume);
                dos.writeBoolean(vibrationOn);
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        System.err.println("MenuCanvas.createSettingsRecord() - out");
    }

    /**
     * Reads the first record of store "A" in the field order createSettingsRecord and saveSettings
     * write. Any exception, such as a missing store, an empty store or a short record, falls back
     * to defaults and writes them as a new record.
     */
    static final void loadSettings() {
        System.err.println("MenuCanvas.loadSettings() - in");

        boolean ok = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("A", false);
            // No filter or comparator, so the order is unspecified; with a single record that
            // makes no difference.
            int id = rs.enumerateRecords(null, null, false).nextRecordId();
            byte[] b = rs.getRecord(id);

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
            soundsOn = dis.readBoolean();
            soundVolume = dis.readInt();
            musicOn = dis.readBoolean();
            musicVolume = dis.readInt();
            vibrationOn = dis.readBoolean();
            rs.closeRecordStore();
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            resetDefaultSettings();
            createSettingsRecord();
        }

        System.err.println("MenuCanvas.loadSettings() - out");
    }

    /**
     * Rewrites the settings record with the same 11-byte layout. The store is opened without
     * creating it, so if it does not exist the exception is swallowed and the settings stay in
     * memory only.
     */
    static final void saveSettings() {
        System.err.println("MenuCanvas.saveSettings() - in");

        try {
            RecordStore rs = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(soundsOn);
            dos.writeInt(soundVolume);
            dos.writeBoolean(musicOn);
            dos.writeInt(musicVolume);
            dos.writeBoolean(vibrationOn);
            // Record stores number records from 1, so id 1 is the first record
            // createSettingsRecord added.
            rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        System.err.println("MenuCanvas.saveSettings() - out");
    }

    /**
     * True when store "C" exists and holds at least one record; a missing store throws on open and
     * leaves the result false. The store is closed whenever it was opened.
     */
    public boolean hasContinueData() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        boolean has = false;
        try {
            rs = RecordStore.openRecordStore("C", false);
            re = rs.enumerateRecords(null, null, false);
            has = re.numRecords() > 0;
        } catch (Exception e) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        rs = null;
        re = null;
        System.gc();
        return has;
    }

    /**
     * Five placeholder entries, 50 to 250, sorted to 250, 200, 150, 100, 50. run calls this before
     * loadHighScores, so these remain when store "B" is missing or empty.
     */
    public void loadDefaultScores() {
        clearHighScores();
        addHighScore("player", 50);
        addHighScore("player", 100);
        addHighScore("player", 150);
        addHighScore("player", 200);
        addHighScore("player", 250);
        sortHighScores();
    }

    /**
     * Swaps index first and index second in both vectors, so each name stays with its score.
     */
    private void swapScoreEntries(Vector scores, Vector names, int first, int second) {
        Integer firstScore = (Integer) scores.elementAt(first);
        Integer secondScore = (Integer) scores.elementAt(second);
        String firstName = (String) names.elementAt(first);
        String secondName = (String) names.elementAt(second);

        scores.setElementAt(secondScore, first);
        names.setElementAt(secondName, first);
        scores.setElementAt(firstScore, second);
        names.setElementAt(firstName, second);
    }

    /**
     * Exchange sort, high to low: for each position, every later entry with a strictly larger
     * value is swapped into it. Example [100, 250, 50]: position 0 takes 250, giving [250, 100,
     * 50], and the rest is already ordered. The list is then cut to five entries.
     */
    public void sortAndTrimScores(Vector scores, Vector names) {
        int outer = 0;
        while (outer < scores.size() - 1) {
            int inner = outer + 1;
            while (inner < scores.size()) {
                Integer best = (Integer) scores.elementAt(outer);
                Integer candidate = (Integer) scores.elementAt(inner);
                if (candidate.intValue() > best.intValue()) {
                    swapScoreEntries(scores, names, outer, inner);
                }
                ++inner;
            }
            ++outer;
        }

        // After the sort the entries from index 5 on are the lowest; removing index 5 repeatedly
        // drops them until five remain.
        if (scores.size() > 5) {
            do {
                scores.removeElementAt(5);
                names.removeElementAt(5);
            } while (scores.size() > 5);
        }
    }

    public void sortHighScores() {
        sortAndTrimScores(highScoreValues, highScoreNames);
    }

    public void clearHighScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Appends without sorting; call sortHighScores afterwards to restore order and the five-entry
     * limit.
     */
    public void addHighScore(String name, int value) {
        highScoreNames.addElement(name);
        highScoreValues.addElement(new Integer(value));
    }

    /**
     * Inserts the pair at index in both lists; index must lie in 0..size.
     */
    public void insertHighScore(int index, String name, int value) {
        highScoreNames.insertElementAt(name, index);
        highScoreValues.insertElementAt(new Integer(value), index);
    }

    /**
     * Compares with the last entry, which is the lowest once sorted; an equal score qualifies, so
     * with 50 lowest a score of 50 returns true. Needs at least one entry.
     */
    public boolean qualifiesForHighScore(int score) {
        return highScoreValues.elementAt(highScoreNames.size() - 1).intValue() <= score;
    }

    public String getHighScoreName(int index) {
        return highScoreNames.elementAt(index);
    }

    public int getHighScoreValue(int index) {
        return highScoreValues.elementAt(index).intValue();
    }

    /**
     * Opens store "B" without creating it. When it holds records the current list is cleared and
     * each record is read as a UTF name followed by an int, then sorted and cut to five. A missing
     * store raises RecordStoreException, which is caught and keeps the current list.
     */
    public void loadHighScores() {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            store = RecordStore.openRecordStore("B", false);
            if (store.getNumRecords() > 0) {
                clearHighScores();
                try {
                    RecordEnumeration re = store.enumerateRecords(null, null, false);
                    // Reads before checking hasNextElement; this is fine because the store was
                    // just found to hold at least one record.
                    while (true) {
                        int id = re.nextRecordId();
                        byte[] b = store.getRecord(id);
                        bais = new ByteArrayInputStream(b);
                        dis = new DataInputStream(bais);
                        dis.reset();
                        addHighScore(dis.readUTF(), dis.readInt());
                        if (!re.hasNextElement()) {
                            break;
                        }
                    }
                    sortHighScores();
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            // Only the streams of the last record read are still referenced, and they are closed
            // here along with the store.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException err) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException err) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException err) {
                }
            }
        }
    }

    /**
     * Creates store "B" if needed, deletes every record, then writes one record per entry in the
     * current list order, UTF name then int, the format loadHighScores reads back.
     */
    public void saveHighScores() {
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            store = RecordStore.openRecordStore("B", true);
            if (store.getNumRecords() > 0) {
                do {
                    // A new enumeration on each pass picks any record still left until the count
                    // reaches zero.
                    store.deleteRecord(store.enumerateRecords(null, null, false).nextRecordId());
                } while (store.getNumRecords() > 0);
            }
            int count = highScoreNames.size();
            for (int i = 0; i < count; i++) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(getHighScoreName(i));
                dos.writeInt(getHighScoreValue(i));
                byte[] b = baos.toByteArray();
                store.addRecord(b, 0, b.length);
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException err) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException err) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException err) {
                }
            }
        }
    }

    /**
     * RecordComparator that reads the leading int of each record and puts larger values first: v1
     * = 100, v2 = 200 returns 1, so b1 follows b2. If either read fails its value stays 0.
     */
    public int compare(byte[] b1, byte[] b2) {
        int v1 = 0;
        int v2 = 0;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b1));
            v1 = dis.readInt();
            dis.close();
            dis = new DataInputStream(new ByteArrayInputStream(b2));
            v2 = dis.readInt();
            dis.close();
        } catch (Exception e) {
        }
        if (v1 == v2) {
            return 0;
        }
        if (v1 < v2) {
            return 1;
        }
        return -1;
    }

    /**
     * Chain XOR: each char is XORed with the previous input char, and the first one with the array
     * length. For input {'a','b'} the result is 'a'^2 then 'b'^'a'.
     */
    static final String xorChars(char[] in) {
        String s = "";
        char prev = (char) in.length;
        for (int i = 0; i < in.length; ++i) {
            char temp = in[i];
            s = s + (char) ((in[i]) ^ prev);
            prev = temp;
        }
        return s;
    }

    /**
     * Writes "0x" and then two upper-case hex digits for each char, taken from bits 4-7 and bits
     * 0-3, so only the low byte of each char is kept; 0x3A gives "3A".
     */
    static final String toHexString(char[] in) {
        String s = "0x";
        for (int i = 0; i < in.length; ++i) {
            byte b = (byte) ((in[i] >> 4) & 0x0f);
            if (b < 10) {
                s = s + (char) ('0' + b);
            } else {
                s = s + (char) ('A' + b - 10);
            }
            b = (byte) (in[i] & 0x0f);
            if (b < 10) {
                s = s + (char) ('0' + b);
            } else {
                s = s + (char) ('A' + b - 10);
            }
        }
        return s;
    }

    /**
     * Joins fixed text fields, the name and the score with ';', XOR-chains and hex-encodes the
     * result, and appends it to a fixed address as the query value for a GET. Returns the response
     * body as a string; IO failures propagate after the stream and connection are closed.
     */
    static final String submitScore(String name, int score) throws IOException {
        char[] url = {'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.', 's', 'c', 'o', 'r', 'e', 's', '.', 'e',
                'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '='};
        String encoded = toHexString(xorChars(("eXodus;" + name + ";" + score + ";" + "nokia" + ";" + "sk")
                .toCharArray()).toCharArray());
        String scoreUrl = new String(url) + encoded;
        String ret = "";
        HttpConnection con = null;
        InputStream is = null;
        try {
            con = (HttpConnection) Connector.open(scoreUrl);
            con.setRequestMethod(HttpConnection.GET);
            is = con.openInputStream();
            // getLength returns -1 when the server sends no length, which leads to the
            // read-until-end branch.
            int length = (int) con.getLength();
            if (length > 0) {
                byte[] data = new byte[length];
                is.read(data);
                ret = new String(data);
            } else {
                StringBuffer sb = new StringBuffer();
                // Reads one byte at a time until -1 and turns each byte into a char directly.
                for (int i = -1; (i = is.read()) != -1;) {
                    sb.append((char) i);
                }
                ret = sb.toString();
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (con != null) {
                con.close();
            }
        }
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * Performs the work of the current state. It runs on the UI thread when queued by
     * callSerially, and on a new thread for STATE_SUBMIT. States that animate queue run again, so
     * it loops until state reaches one that does not.
     */
    public void run() {
        switch (state) {
            case STATE_INIT:

                // While this loads, paint draws the progress bar from GameMidlet.loadedCount and
                // totalImages.
                GameMidlet.loadingCanvas = this;
                GameMidlet.imageBank = new ImageBank("g");

                Image base = GameMidlet.imageBank.getFrameImage(3);
                playerSprite = new Sprite2(base, 8, 9);
                Image bonus = GameMidlet.imageBank.getFrameImage(12);
                // Bonus frames are square, with a side equal to the image height.
                bonusSprite = new Sprite2(bonus, bonus.getHeight(), bonus.getHeight());
                logo = GameMidlet.loadImage("/s.png");
                logoLarge = GameMidlet.loadImage("/x2.png");

                // Defaults first, so a missing or empty score store still leaves five entries to
                // show.
                loadDefaultScores();
                loadHighScores();

                System.gc();
                state = STATE_INTRO;
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                break;

            case STATE_INTRO:
                // introFrame is advanced by drawIntroAnimation, so the intro lasts 25 paints and
                // then hands over to the menu.
                if (introFrame >= 25) {
                    state = STATE_MENU;
                    needsRedraw = true;
                }
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                break;

            // Drops the logos and stops audio before building GameCanvas, so their memory is free
            // for the game. STATE_EXIT makes paint draw nothing and run only call gc.
            case STATE_NEW_GAME:
                logo = null;
                logoLarge = null;
                System.gc();
                GameMidlet.effects.stopAll();
                GameMidlet.game = new GameCanvas();
                state = STATE_EXIT;
                Display.getDisplay(midlet).setCurrent(GameMidlet.game);
                break;

            // Same as a new game, except that the saved game is loaded into the new canvas before
            // it is shown.
            case STATE_CONTINUE:
                logo = null;
                logoLarge = null;
                System.gc();
                GameMidlet.effects.stopAll();
                GameMidlet.game = new GameCanvas();
                GameMidlet.game.loadGame();
                state = STATE_EXIT;
                Display.getDisplay(midlet).setCurrent(GameMidlet.game);
                break;

            // Queued by showNotify when play returns here: saves the game with true, releases it,
            // reloads the logos, and serviceRepaints paints the menu at once.
            case STATE_BACK_TO_MENU:
                GameMidlet.game.saveGame(true);
                GameMidlet.game.releaseResources();
                GameMidlet.game = null;
                logo = GameMidlet.loadImage("/s.png");
                logoLarge = GameMidlet.loadImage("/x2.png");
                System.gc();
                state = STATE_MENU;
                needsRedraw = true;
                requestRepaint();
                serviceRepaints();
                break;

            case STATE_GAME_OVER:
                break;

            // Each pass calls playLevelSound, repaints so the slide and arrow animations advance,
            // and queues itself again. It also drops any reference to a finished game.
            case STATE_MENU:
                GameMidlet.effects.playLevelSound();
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                if (GameMidlet.game != null) {
                    GameMidlet.game = null;
                    System.gc();
                }
                break;

            case STATE_LOADING:
                break;
            case STATE_SETTINGS:
                break;
            case STATE_HELP:
                break;

            case STATE_HIGH_SCORES:
                break;

            // Queued by showNotify after play ends: frees the game and reloads the logos for the
            // high-score screen. The run queued next finds STATE_HIGH_SCORES and does nothing,
            // which ends the loop.
            case STATE_WAIT:
                GameMidlet.game.releaseResources();
                GameMidlet.game = null;
                logo = GameMidlet.loadImage("/s.png");
                logoLarge = GameMidlet.loadImage("/x2.png");
                System.gc();
                state = STATE_HIGH_SCORES;
                requestRepaint();
                Display.getDisplay(midlet).callSerially(this);
                break;

            // Runs on the thread keyPressed starts. Each entry is sent as its own request; the
            // first exception skips the rest and shows the failure alert instead. The alert stays
            // 3 s and then returns to this canvas, now in STATE_HIGH_SCORES.
            case STATE_SUBMIT: {
                try {
                    int size = highScoreNames.size();
                    for (int i = 0; i < size; ++i) {
                        submitScore(getHighScoreName(i), getHighScoreValue(i));
                    }
                    Alert alert = new Alert(GameMidlet.titleText, GameMidlet.msgScoreSent, null, AlertType.INFO);
                    alert.setTimeout(3000);
                    Display.getDisplay(GameMidlet.instance).setCurrent(alert, this);
                } catch (Exception ex) {
                    Alert alert = new Alert(GameMidlet.titleText, GameMidlet.msgScoreFailed, null, AlertType.ERROR);
                    alert.setTimeout(3000);
                    Display.getDisplay(GameMidlet.instance).setCurrent(alert, this);
                }
                state = STATE_HIGH_SCORES;
                break;
            }

            case STATE_EXIT: {
                System.gc();
                break;
            }
        }
    }

    public void requestRepaint() {
        this.repaint();
    }

    /**
     * Forces a full redraw and, for the three states whose work starts when the canvas becomes
     * visible, queues run.
     */
    protected void showNotify() {
        needsRedraw = true;
        switch (state) {
            case STATE_INIT:
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;

            case STATE_BACK_TO_MENU:
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;

            case STATE_WAIT:
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
        }
    }

    protected void hideNotify() {
    }

    /**
     * Coordinates are fixed for a 128×128 screen, except that the menu slide uses getWidth.
     * Settings, help and high scores have no case in the switch and are drawn after it.
     */
    public void paint(Graphics g) {
        if (state == STATE_EXIT) {
            return;
        }

        switch (state) {
            case STATE_INIT: {
                g.setClip(0, 0, 128, 128);
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(GameMidlet.logoImage, (128 - GameMidlet.logoImage.getWidth()) / 2, (128 - GameMidlet.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                // loading progress bar
                g.setColor(0xffffff);
                // Outline 110×7 at y 111, inner track 108×4; the red fill is loadedCount × 108 /
                // total pixels wide, e.g. 3 of 12 gives 27. Math.max keeps a total of 0 from
                // dividing by zero.
                g.drawRect(8, 128 - 17, 128 - 18, 7);
                g.setColor(0x000000);
                g.fillRect(10, 128 - 15, 128 - 20, 4);
                g.setColor(0xff0000);
                g.fillRect(10, 128 - 15, GameMidlet.loadedCount * (128 - 20) / Math.max(GameMidlet.totalImages, 1), 4);
            }
            break;

            case STATE_INTRO: {
                drawIntroAnimation(g);
                // Keeps the first menu frame after the intro a full redraw.
                needsRedraw = true;
            }
            break;

            case STATE_CONTINUE:
            case STATE_BACK_TO_MENU:
            case STATE_WAIT:
            case STATE_NEW_GAME: {
                g.setClip(0, 0, 128, 128);
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                GameMidlet.drawTextCentered(GameMidlet.msgWait, 128 - 14, g, this);
            }
            // Returns so that none of the later screen checks draw over the wait text.
            return;

            case STATE_MENU: {
                if (GameMidlet.logoImage != null) {
                    // The startup logo is no longer needed once the menu shows.
                    GameMidlet.logoImage = null;
                    System.gc();
                }
                if (needsRedraw) {
                    g.setColor(0x333333);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(logo, 128 / 2, 128 / 3, Graphics.VCENTER | Graphics.HCENTER);
                    // Centres logoLarge between the bottom of the small logo and the 15-pixel bar.
                    // Logo heights 20 and 30: 42 + 20 = 62, free space 128 - 15 - 62 - 30 = 21,
                    // half is 10, so the centre is at 72.
                    g.drawImage(logoLarge, 128 / 2, 128 / 3 + logo.getHeight() + (128 - 15 - (128 / 3 + logo.getHeight()) - logoLarge.getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
                    needsRedraw = false;
                }

                // The bottom bar is redrawn on every frame under a clip, so only the bar changes
                // between full redraws.
                g.setClip(0, 128 - 15, 128, 15);
                g.setColor(0x333333);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(logo, 128 / 2, 128 / 2, Graphics.VCENTER | Graphics.HCENTER);
                GameMidlet.fillRectPolygon(g, 0, 128 - 15, 128, 15, 0x55333333);

                g.setClip(0, 0, 128, 128);

                if (leftScroll > 0) {
                    // Slide step k moves both labels by (width / 10) × k: with width 128, step 3
                    // is 36 pixels. The old label moves right from centre while the new one comes
                    // in from a full width to the left; at step 10 it is 120, and the next paint
                    // resets to 0.
                    int offset = (getWidth() / 10) * leftScroll;
                    GameMidlet.drawText(menuItems.elementAt(previousItem).toString(), (getWidth() - GameMidlet.measureText(menuItems.elementAt(previousItem).toString())) / 2 + offset, 128 - 14, g);
                    GameMidlet.drawText(menuItems.elementAt(selectedItem).toString(), (getWidth() - GameMidlet.measureText(menuItems.elementAt(selectedItem).toString())) / 2 - getWidth() + offset, 128 - 14, g);

                    if (leftScroll < 10) {
                        ++leftScroll;
                    } else {
                        leftScroll = 0;
                    }
                }

                if (rightScroll > 0) {
                    // Mirror of the slide above: the old label leaves to the left and the new one
                    // enters from the right.
                    int offset = (getWidth() / 10) * rightScroll;
                    GameMidlet.drawText(menuItems.elementAt(previousItem).toString(), (getWidth() - GameMidlet.measureText(menuItems.elementAt(previousItem).toString())) / 2 - offset, 128 - 14, g);
                    GameMidlet.drawText(menuItems.elementAt(selectedItem).toString(), (getWidth() - GameMidlet.measureText(menuItems.elementAt(selectedItem).toString())) / 2 + getWidth() - offset, 128 - 14, g);

                    if (rightScroll < 10) {
                        ++rightScroll;
                    } else {
                        rightScroll = 0;
                    }
                }

                // The static centred label is only drawn when no slide is under way, so the slide
                // and the label never overlap.
                if (rightScroll == 0 && leftScroll == 0) {
                    GameMidlet.drawTextCentered(menuItems.elementAt(selectedItem).toString(), 128 - 14, g, this);
                }

                playerSprite.setFrame(0);
                // The left arrow moves left by its offset; states 1 and 2 take the offset 0→3→0,
                // one pixel per paint.
                playerSprite.setPosition(10 - leftAnimOffset, 128 - 8);
                playerSprite.paint(g);

                if (leftAnimState == 1) {
                    if (leftAnimOffset < 3) {
                        ++leftAnimOffset;
                    } else {
                        leftAnimState = 2;
                    }
                } else if (leftAnimState == 2) {
                    if (leftAnimOffset > 0) {
                        --leftAnimOffset;
                    } else {
                        leftAnimState = 0;
                    }
                }
                playerSprite.paint(g);

                playerSprite.setFrame(1);
                // The right arrow moves right by its offset, with the same 0→3→0 cycle.
                playerSprite.setPosition(128 - 10 + rightAnimOffset, 128 - 8);

                if (rightAnimState == 1) {
                    if (rightAnimOffset < 3) {
                        ++rightAnimOffset;
                    } else {
                        rightAnimState = 2;
                    }
                } else if (rightAnimState == 2) {
                    if (rightAnimOffset > 0) {
                        --rightAnimOffset;
                    } else {
                        rightAnimState = 0;
                    }
                }
                playerSprite.paint(g);

                System.gc();
            }
            break;
        }
        if (state == STATE_SETTINGS) {
            drawSettingsScreen(g);
        }
        if (state == STATE_HELP) {
            drawHelpScreen(g);
        }
        if (state == STATE_HIGH_SCORES || state == STATE_SUBMIT) {
            drawHighScoreScreen(g, state == STATE_SUBMIT);
        }
    }

    /**
     * Greedy word wrap into the clip width. Each char is measured; when one would overflow, or is
     * 'N', the buffer is cut back to the last separator, i rewinds to it so the overflowing word
     * starts the next line, and offset moves down by lineStep. Returns the y after the text plus
     * lineHeight, which drawHelpScreen uses as the text height.
     */
    public int drawWrappedText(Graphics g, int offset, String textStr) {
        char character;
        int currentWidth;
        int charWidth;
        StringBuffer textBuffer = new StringBuffer();
        int textLength = textStr.length();
        int lineStart = 0;
        int lastSeparator = 0;
        currentWidth = 0;
        int clipStartX = g.getClipX();
        int clipWidth = g.getClipWidth();

        int i = 0;
        // Stops as soon as another line would pass helpAreaHeight, so text below the area is never
        // measured.
        while (i < textLength && offset + lineStep <= helpAreaHeight) {
            character = textStr.charAt(i);
            charWidth = GameMidlet.measureText(String.valueOf(character));
            // 'N' is recorded as a separator and, below, always forces a break without being
            // appended.
            if (character == ' ' || character == '.' || character == ',' || character == 'N') {
                lastSeparator = i;

            }
            if (currentWidth + charWidth <= clipWidth && character != 'N') {
                textBuffer.append(character);
                currentWidth += charWidth;
            } else {
                // Keeps only the chars up to the last separator, e.g. a line from 0 with the
                // separator at 20 keeps 20 chars, and ++i then resumes at 21.
                int lineLength = lastSeparator - lineStart;
                if (lineLength > textBuffer.length()) {
                    lineLength = textBuffer.length();
                }
                textBuffer.delete(lineLength, textBuffer.length());

                i = lastSeparator;
                // offset > 0 skips lines scrolled above the area while still counting their
                // height.
                if (offset + lineStep <= helpAreaHeight && offset > 0) {
                    GameMidlet.drawText(textBuffer.toString().trim(), clipStartX, offset, g);
                }
                textBuffer.setLength(0);

                offset += lineStep;
                lineStart = i;
                currentWidth = 0;
            }
            ++i;
        }

        // True only when the text ran out with room left for the last partial line; if the loop
        // stopped on height, the condition fails and scrolling down stays allowed.
        helpAtEnd = false;
        if (offset + lineStep <= helpAreaHeight) {
            GameMidlet.drawText(textBuffer.toString(), clipStartX, offset, g);
            helpAtEnd = true;
        }

        textBuffer.setLength(0);
        textBuffer = null;
        offset += lineHeight;
        return offset;
    }

    /**
     * Covers the logo with two squares in the background colour, from the top-left and
     * bottom-right corners, that shrink each frame: side (128 / 25) × (25 - frame) = 5 × (25 -
     * frame), so 125 at frame 0, 5 at frame 24 and 0 at frame 25.
     */
    void drawIntroAnimation(Graphics g) {
        g.setColor(0x333333);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logo, 128 / 2, 128 / 3, Graphics.VCENTER | Graphics.HCENTER);
        g.fillRect(0, 0, (128 / 25) * (25 - introFrame), (128 / 25) * (25 - introFrame));
        g.fillRect(128 - (128 / 25) * (25 - introFrame), 128 - (128 / 25) * (25 - introFrame), (128 / 25) * (25 - introFrame), (128 / 25) * (25 - introFrame));

        if (introDelay > 0) {
            --introDelay;
        } else {
            // Advances one frame per paint, since introDelay is never set above 0.
            ++introFrame;
            introDelay = 0;
        }
    }

    /**
     * Draws the bottom bar with the legend and back labels, then the help text clipped to 118×108
     * starting at (5,5), and, when toggled on, a bonus legend popup over it.
     */
    void drawHelpScreen(Graphics g) {
        g.setColor(0x333333);
        g.fillRect(0, 0, 128, 128);

        g.setClip(0, 128 - 15, 128, 15);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0x000000);
        g.fillRect(0, 128 - 15, 128, 15);
        GameMidlet.drawTextLeft(GameMidlet.menuLegend, 128 - 14, g, this);
        GameMidlet.drawTextRight(GameMidlet.menuBack, 128 - 14, g, this);

        g.setClip(5, 5, 128 - 10, 128 - 20);

        lineHeight = 12;
        int textHeight = drawWrappedText(g, helpScrollOffset, GameMidlet.helpText);

        // The page count is worked out once, from the first height returned: e.g. 300 / 108 gives
        // 2.
        if (helpPageCount == 0) {
            helpPageCount = textHeight / pageHeight;
        }

        // With 2 pages: -(108 × 1) - 27 = -135.
        helpScrollLimit = -(pageHeight * (helpPageCount - 1)) - 3 * lineStep;

        if (legendVisible) {
            // Rows are 20 pixels tall when bonus frames are taller than 12, else 15. With 15 the
            // popup is 90×80 at (19,24), and the four sprites are placed at 15-pixel steps below
            // its top.
            int itemHeight = 15;
            if (bonusSprite.getFrameHeight() > 12) {
                itemHeight = 20;
            }
            int popupWidth = 90;
            int popupHeight = itemHeight * 4 + 20;
            int popupX = (128 - popupWidth) / 2;
            int popupY = (128 - popupHeight) / 2;
            g.setClip(0, 0, 128, 128);
            g.setColor(0x000000);
            g.fillRect(popupX, popupY, popupWidth, popupHeight);
            g.setColor(0xdddddd);
            g.drawRect(popupX, popupY, popupWidth, popupHeight);
            bonusSprite.setFrame(0);
            bonusSprite.setPosition(popupX + 15, popupY + itemHeight);
            bonusSprite.paint(g);
            bonusSprite.setFrame(1);
            bonusSprite.setPosition(popupX + 15, popupY + itemHeight * 2);
            bonusSprite.paint(g);
            bonusSprite.setFrame(2);
            bonusSprite.setPosition(popupX + 15, popupY + itemHeight * 3);
            bonusSprite.paint(g);
            bonusSprite.setFrame(3);
            bonusSprite.setPosition(popupX + 15, popupY + itemHeight * 4);
            bonusSprite.paint(g);
            GameMidlet.drawText(midlet.STR_BONUS_500, popupX + 30, popupY + 10, g);
            GameMidlet.drawText(midlet.STR_BONUS_LIFE, popupX + 30, popupY + 10 + itemHeight, g);
            GameMidlet.drawText(midlet.STR_BONUS_SHIELD, popupX + 30, popupY + 10 + itemHeight * 2, g);
            GameMidlet.drawText(midlet.STR_BONUS_TIME, popupX + 30, popupY + 10 + itemHeight * 3, g);
        }
    }

    /**
     * Six rows 15 pixels apart from y 20, in the order keyPressed numbers the options 0..5; the
     * 12-pixel red bar marks settingsCursor. The local lineHeight here is separate from the field.
     */
    void drawSettingsScreen(Graphics g) {
        g.setColor(0x333333);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logo, 128 / 2, 128 / 2, Graphics.VCENTER | Graphics.HCENTER);
        GameMidlet.fillRectPolygon(g, 0, 0, 128, 128, 0xaa333333);

        int startY = 20;
        int lineHeight = 15;

        g.setColor(COLOR_RED);
        g.fillRect(2, startY + settingsCursor * lineHeight, getWidth() - 2, 12);

        GameMidlet.drawTextLeft(GameMidlet.optionVibration, startY + lineHeight * 0, g, this);
        GameMidlet.drawTextRight(vibrationOn ? GameMidlet.labelOn : GameMidlet.labelOff, startY + lineHeight * 0, g, this);

        GameMidlet.drawTextLeft(GameMidlet.optionMusic, startY + lineHeight * 1, g, this);
        GameMidlet.drawTextRight(musicOn ? GameMidlet.labelOn : GameMidlet.labelOff, startY + lineHeight * 1, g, this);

        GameMidlet.drawTextLeft(GameMidlet.optionMusicVolume, startY + lineHeight * 2, g, this);
        GameMidlet.drawTextRight(musicVolume + "%", startY + lineHeight * 2, g, this);

        GameMidlet.drawTextLeft(GameMidlet.optionSounds, startY + lineHeight * 3, g, this);
        GameMidlet.drawTextRight(soundsOn ? GameMidlet.labelOn : GameMidlet.labelOff, startY + lineHeight * 3, g, this);

        GameMidlet.drawTextLeft(GameMidlet.optionSoundVolume, startY + lineHeight * 4, g, this);
        GameMidlet.drawTextRight(soundVolume + "%", startY + lineHeight * 4, g, this);

        GameMidlet.drawTextLeft(GameMidlet.menuSave, startY + lineHeight * 5, g, this);
    }

    /**
     * Rows are 13 pixels apart from y 15 and shifted down 1, so row i is at 16 + 13i and the fifth
     * row at 68. While sending, the bottom bar shows only a message, so no labels are offered for
     * keys.
     */
    void drawHighScoreScreen(Graphics g, boolean isSending) {
        g.setColor(0x333333);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(logo, 128 / 2, 128 / 2, Graphics.VCENTER | Graphics.HCENTER);
        GameMidlet.fillRectPolygon(g, 0, 0, 128, 128, 0xaa333333);

        final int size = highScoreNames.size();

        int lineHeight = 15 - 2;
        int shift = (15 - lineHeight) / 2;
        final int startY = 15;

        for (int i = 0; i < size; ++i) {
            int y = startY + i * lineHeight;
            GameMidlet.drawTextLeft(getHighScoreName(i), y + shift, g, this);
            GameMidlet.drawTextRight(String.valueOf(getHighScoreValue(i)), y + shift, g, this);
        }

        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 128 - 15, 128, 15);

        if (isSending) {
            GameMidlet.drawTextCentered(GameMidlet.msgSending, 128 - 14, g, this);
        } else {
            GameMidlet.drawTextLeft(GameMidlet.menuSend, 128 - 14, g, this);
            GameMidlet.drawTextRight(GameMidlet.menuBack, 128 - 14, g, this);
        }
    }

    /**
     * Soft keys are compared by code and kept away from getGameAction; 9999 matches no game
     * action. Keypad 2, 4, 5, 6 and 8 act as up, left, fire, right and down next to the mapped
     * actions.
     */
    protected void keyPressed(int keyCode) {
        System.err.println(keyCode);
        int gameAction = 9999;

        boolean softLeft = keyCode == KEY_SOFT1;
        boolean softRight = keyCode == KEY_SOFT2;
        if (keyCode != KEY_SOFT1 && keyCode != KEY_SOFT2) {
            gameAction = getGameAction(keyCode);
        }

        boolean isFirePressed = keyCode == KEY_NUM5 || gameAction == FIRE;
        boolean isUpPressed = keyCode == KEY_NUM2 || gameAction == UP;
        boolean isDownPressed = keyCode == KEY_NUM8 || gameAction == DOWN;
        boolean isLeft = keyCode == KEY_NUM4 || gameAction == LEFT;
        boolean isRight = keyCode == KEY_NUM6 || gameAction == RIGHT;
        leftHeld = isLeft;
        rightHeld = isRight;

        switch (state) {
            case STATE_INTRO:
                requestRepaint();
                // Fire or the left soft key skips the rest of the intro.
                if (isFirePressed || softLeft) {

                    state = STATE_MENU;
                    needsRedraw = true;
                    // the intro's own loop runs on in STATE_MENU
                }
                break;

            case STATE_MENU:

                if (isLeft) {
                    previousItem = selectedItem;
                    // The lower bound is 0 with a saved game and 1 without; past it the selection
                    // wraps to the last item, e.g. from 1 to 5 with no saved game.
                    if (selectedItem > (GameMidlet.hasContinue ? 0 : 1)) {
                        --selectedItem;
                    } else {
                        selectedItem = menuItems.size() - 1;
                    }

                    leftAnimState = 1;
                    leftAnimOffset = 0;
                    rightAnimState = 0;
                    rightAnimOffset = 0;
                    // Left sets the slide that moves the old label out to the left.
                    rightScroll = 1;
                    requestRepaint();
                }
                if (isRight) {
                    previousItem = selectedItem;
                    if (selectedItem < menuItems.size() - 1) {
                        ++selectedItem;
                    } else {
                        // Wraps from the last item back to Continue, or to New game when there is
                        // no saved game.
                        selectedItem = GameMidlet.hasContinue ? 0 : 1;
                    }

                    leftAnimState = 0;
                    leftAnimOffset = 0;
                    rightAnimState = 1;
                    rightAnimOffset = 0;
                    leftScroll = 1;
                    requestRepaint();
                }
                if (isFirePressed) {
                    handleMenuSelection();
                }
                break;

            case STATE_SETTINGS: {
                // option rows: vibration, music, music volume, sounds, sound volume, save
                int optionIndex = 0;
                // Works out to vibration 0, music 1, music volume 2, sounds 3, sound volume 4 and
                // save 5; optionCount ends at 6, so maxOption is 5 and the cursor wraps between 0
                // and 5.
                int optionCount = 1;
                optionCount++;
                int vibrationOption = optionIndex++;
                optionCount++;
                int musicOption = optionIndex++;
                optionCount++;
                int musicVolumeOption = optionIndex++;
                optionCount += 2;
                int soundsOption = optionIndex++;
                int soundVolumeOption = optionIndex++;
                int saveOption = optionIndex;
                int maxOption = optionCount - 1;
                if (isUpPressed) {
                    if (settingsCursor > 0) {
                        --settingsCursor;
                    } else {
                        settingsCursor = maxOption;
                    }
                }
                if (isDownPressed) {
                    if (settingsCursor < maxOption) {
                        ++settingsCursor;
                    } else {
                        settingsCursor = 0;
                    }
                }

                if (isRight) {
                    if (settingsCursor == musicOption) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            GameMidlet.effects.stopAll();

                        } else {
                            GameMidlet.effects.playLevelSound();
                        }

                    }

                    if (settingsCursor == musicVolumeOption) {
                        // Steps up by 5 and stops at 100: 95 becomes 100, and 100 stays 100.
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }

                        GameMidlet.effects.resetAndPlay(musicVolume);

                    }
                    if (settingsCursor == soundsOption) {
                        soundsOn = !soundsOn;
                        GameMidlet.effects.restartIntro();

                    }
                    if (settingsCursor == soundVolumeOption) {
                        if (soundVolume < 100) {
                            soundVolume += 5;
                        }

                        GameMidlet.effects.restartIntro();

                    }
                    if (settingsCursor == vibrationOption) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            GameMidlet.effects.vibrate();
                        }

                    }
                }

                if (isLeft) {
                    if (settingsCursor == musicOption) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            GameMidlet.effects.stopAll();

                        } else {
                            GameMidlet.effects.playLevelSound();
                        }

                    }
                    if (settingsCursor == musicVolumeOption) {
                        // Steps down by 5 and stops at 0: 5 becomes 0, and 0 stays 0.
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }

                        GameMidlet.effects.resetAndPlay(musicVolume);

                    }
                    if (settingsCursor == soundsOption) {
                        soundsOn = !soundsOn;

                    }
                    if (settingsCursor == soundVolumeOption) {
                        if (soundVolume > 0) {
                            soundVolume -= 5;
                        }

                        GameMidlet.effects.restartIntro();

                    }
                    if (settingsCursor == vibrationOption) {
                        vibrationOn = !vibrationOn;

                    }
                }

                // Fire toggles the on/off rows and leaves the volumes alone. On the save row it
                // writes store "A" and returns to the menu, queueing run to restart the menu loop.
                if (isFirePressed) {
                    if (settingsCursor == vibrationOption) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            GameMidlet.effects.vibrate();
                        }

                    }
                    if (settingsCursor == musicOption) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            GameMidlet.effects.stopAll();

                        } else {
                            GameMidlet.effects.playLevelSound();
                        }

                    }
                    if (settingsCursor == soundsOption) {
                        soundsOn = !soundsOn;

                    }
                    if (settingsCursor == saveOption) {
                        saveSettings();
                        state = STATE_MENU;
                        needsRedraw = true;
                        requestRepaint();
                        Display.getDisplay(GameMidlet.instance).callSerially(this);
                    }
                }
                requestRepaint();
            }
            break;

            case STATE_HELP:
                // Up only while the text is scrolled, so the offset comes back to 5 at most: 5 →
                // -4 → 5. Down is refused once drawWrappedText reports the end.
                if (isUpPressed && helpScrollOffset < 0) {
                    helpScrollOffset += lineStep;
                }
                if (isDownPressed && !helpAtEnd) {
                    helpScrollOffset -= lineStep;
                }
                if (softLeft) {
                    // Toggles the legend popup drawn over the help text.
                    legendVisible = !legendVisible;
                    requestRepaint();
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                }

                // Back to the menu, queueing run so the menu loop starts again.
                if (isFirePressed || softRight) {
                    state = STATE_MENU;
                    needsRedraw = true;
                    requestRepaint();
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                }
                requestRepaint();
                break;

            case STATE_HIGH_SCORES:
                if (softLeft) {
                    // Paint shows the sending message while the thread runs, and run sets
                    // STATE_HIGH_SCORES again when it finishes.
                    state = STATE_SUBMIT;
                    needsRedraw = true;
                    requestRepaint();
                    // the scores are sent on a thread of their own, so the screen stays live
                    new Thread(this).start();
                    return;
                }

                if (isFirePressed || softRight) {
                    state = STATE_MENU;
                    needsRedraw = true;
                    requestRepaint();
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                }
                requestRepaint();
                break;
        }
    }

    /**
     * Cases follow the menuItems order. Continue and New game reset GameMidlet.loadedCount and
     * queue run, which builds the game while paint shows the wait text; only Continue sets
     * startAfterLoad. For settings, help and high scores the queued run does nothing, so the menu
     * loop stops while those screens are up.
     */
    void handleMenuSelection() {
        switch (selectedItem) {
            case 0:
                GameMidlet.loadingCanvas = this;
                GameMidlet.loadedCount = 0;
                state = STATE_CONTINUE;
                GameMidlet.startAfterLoad = true;
                requestRepaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;

            case 1:
                GameMidlet.loadingCanvas = this;
                GameMidlet.loadedCount = 0;
                state = STATE_NEW_GAME;
                requestRepaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;

            case 2:
                state = STATE_SETTINGS;
                requestRepaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            case 3:
                state = STATE_HELP;
                legendVisible = false;
                // Each visit to help starts at the top with the popup hidden.
                helpScrollOffset = 5;
                requestRepaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            case 4:
                // 128 - 20 = 108, the same value pageHeight starts with.
                pageHeight = 128 - 20;
                state = STATE_HIGH_SCORES;
                requestRepaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            case 5:
                state = STATE_EXIT;
                GameMidlet.quitApp();
                break;
        }
        requestRepaint();
    }

    /**
     * Sets the held flags from the released key: releasing left makes leftHeld false and any other
     * key makes it true, and the same for right.
     */
    protected void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        boolean isLeft = keyCode == KEY_NUM4 || gameAction == LEFT;
        boolean isRight = keyCode == KEY_NUM6 || gameAction == RIGHT;
        leftHeld = !isLeft;
        rightHeld = !isRight;
    }
}
