/*
 * Serves as the application entry point and as a static hub: the constructor builds the effects
 * and the menu canvas, startApp hands the display to the menu canvas, and destroyApp tears
 * everything down, which quitApp calls before notifyDestroyed. Game-wide state such as lives,
 * score, level and the image bank sits in static fields that other classes read and write
 * directly. Level rules derive enemy counts, images and time bonuses from the static level. The
 * text helpers draw from font frames held in imageBank, so imageBank must be loaded before any
 * text is drawn.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   static GameMidlet instance;
   /**
    * Glyph order of the bitmap font in frame 0: 26 lowercase letters, 16 punctuation marks and 10
    * digits, 52 characters laid out 13 per row. A character's index selects a row and column of
    * glyphWidths, and since indexOf is case-sensitive, uppercase letters are not found.
    */
   final static String glyphChars = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*" + "0123456789";
   /**
    * Digit order in the strip image of frame 1; a digit's index times 6 is its x offset in that
    * strip.
    */
   final static String digitChars = "0123456789";
   final static String tagA = "A";
   final static String tagB = "B";
   final static String tagC = "C";
   final static int anchor = Graphics.LEFT | Graphics.TOP;
   final static int bonusLimit = 40;
   final static int frameLimit = 36;
   final static int maxLives = 3;
   final static int moveStep = 17;
   final static int stateNone = 0;
   final static int stateOne = 1;
   final static int stateTwo = 2;
   final static int stateThree = 3;
   final static int stateFour = 4;
   final static int stateFive = 3;
   final static String gameTitle = "eXodus";
   static ImageBank imageBank;
   final static Random random = new Random();
   /**
    * totalImages starts at 1 rather than 0 until ImageBank sets the real count.
    */
   static int loadedCount = 0;
   static int totalImages = 1;
   static Image logoImage;
   static MenuCanvas loadingCanvas;
   static MenuCanvas menuCanvas;
   static GameCanvas game;
   static GameEffects effects;
   static boolean ready;
   static boolean hasContinue;
   static boolean startAfterLoad;
   static boolean muted;
   static int lives;
   static int score;
   static int level;
   private int selectedIndex;
   private Image chosenImage;
   final static String titleText = "eXodus";
   final static String localeCode = "sk";
   final static String msgWait = "cakajte...";
   final static String menuContinue = "pokracovat";
   final static String menuNewGame = "nova hra";
   final static String menuSettings = "nastavenia";
   final static String menuManual = "manual";
   final static String menuLegend = "legenda";
   final static String menuQuit = "koniec";
   final static String menuBack = "spat";
   final static String menuSend = "poslat";
   final static String msgSending = "posielam...";
   final static String msgScoreSent = "Skore uspesne odoslane";
   final static String msgScoreFailed = "Odosielanie skore zlyhalo!";
   final static String menuHighScores = "top skore";
   final static String msgSuccess = "uspech!";
   final static String msgTimeUp = "cas vyprsal!";
   final static String msgLifeLost = "strata zivota!";
   final static String msgGameOver = "koniec hry!";
   public final String STR_BONUS_50 = "+50";
   public final String STR_BONUS_500 = "+500";
   public final String STR_BONUS_LIFE = "+life";
   public final String STR_BONUS_TIME = "+time";
   public final String STR_BONUS_SHIELD = "+shield";
   final static String menuPause = "pauza";
   final static String hintKeys = "stlacte lub. klaves";
   final static String hintConfirm = "stlacte potvrd";
   final static String optionVibration = "vibracia";
   final static String optionMusic = "hudba";
   final static String optionMusicVolume = "hlasitost h.";
   final static String optionSounds = "zvuky";
   final static String optionSoundVolume = "hlasitost zv.";
   final static String menuSave = "ulozit";
   final static String labelOn = "zap.";
   final static String labelOff = "vyp.";
   final static String promptInitials = "Vlozte inicialy";
   final static String helpText = "pomocou smerovych tlacidiel ovladajte svoju raketu a obsadte nepriatelske uzemie. pri tahani " + "hranic sa vyhybajte kontaktu s nepriatelmi. tiez si davajte pozor na materske lode a ich smrtiace strely. " + "zbieranim bonusovych predmetov mozete ziskat extra zivoty, skore, cas a dokonca stity (ktore vas ucinia " + "na chvilu nezranitelnym). vo vrchnej casti obrazovky mozte vidiet (zlava doprava) vase aktualne skore, pocet " + "zivotov, aktualny level (nasledovany urovnou) a percentualne ukoncenie aktualnej urovne.";
   final static int glyphHeight = 12;
   final static int charGap = 3;
   /**
    * Pixel widths of the glyphs, in four rows of 13 that follow glyphChars order; drawText uses
    * them both as clip widths and to find a glyph by summing the widths before it in its row.
    */
   final static int[][] glyphWidths = {{8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 12}, {8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 8, 8, 8}, {5, 7, 8, 13, 7, 4, 7, 4, 9, 4, 4, 6, 7}, {6, 8, 7, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8}};
   final static String vendorName = "nokia";
   final static int screenWidth = 128;
   final static int screenHeight = 128;
   /**
    * Corner buffers reused by every fillRectPolygon call instead of allocating new arrays each
    * time.
    */
   private static int[] polyX = new int[4];
   private static int[] polyY = new int[4];

   public GameMidlet() throws Exception {
      instance = this;

      // A missing or unreadable logo leaves logoImage null rather than failing construction.
      try {
         logoImage = Image.createImage("/x.png");
      } catch (Exception e) {
         logoImage = null;
      }

      effects = new GameEffects();
      effects.playLevelSound();
      ready = false;
      menuCanvas = new MenuCanvas();
      MenuCanvas.loadSettings();
   }

   void incrementLevel() {
      ++level;
   }

   int getTimeLimit() {
      return 90000;
   }

   int getStartTime() {
      return 45;
   }

   /**
    * Levels up to 3 return 65535 unchanged. From level 4 the bonus is the sum of two non-negative
    * random parts: at level 4 a value in 0..14999 plus one in 0..5999, so at most 20998.
    */
   int rollTimeBonus() {
      int bonus = 65535;
      if (level > 3) {
         bonus = randomNonNegative(15000) + randomNonNegative(level * 1500);
      }

      return bonus;
   }

   int getEnemyCount() {
      // Maps levels onto a repeating cycle of 1, 2, 3: level 1 gives 2 enemies, levels 2 and 3
      // give 4, and level 4 starts over with 2. Level 0 yields cycle 0, because Java's remainder
      // of -1 by 3 is -1, and so returns 0.
      int cycle = (level - 1) % 3 + 1;
      if (cycle == 1) {
         return 2;
      } else {
         return cycle >= 2 ? 4 : 0;
      }
   }

   /**
    * Indices 0, 1 and 2 pick image-bank frames 9, 8 and 10; any other index returns null.
    */
   Image getEnemyImage(int i) {
      Image image = null;
      if (i == 0) {
         image = imageBank.getFrameImage(9);
      }

      if (i == 1) {
         image = imageBank.getFrameImage(8);
      }

      if (i == 2) {
         image = imageBank.getFrameImage(10);
      }

      return image;
   }

   /**
    * Indices 0, 1 and 2 pick frames 6, 7 and 5; any other index returns null.
    */
   Image getShipImage(int i) {
      Image image = null;
      if (i == 0) {
         image = imageBank.getFrameImage(6);
      }

      if (i == 1) {
         image = imageBank.getFrameImage(7);
      }

      if (i == 2) {
         image = imageBank.getFrameImage(5);
      }

      return image;
   }

   Image loadBackground(int i) {
      // The previous background is dropped and garbage is collected before the load, so the old
      // image can be reclaimed before the new one is decoded. Indices outside 0 to 2 leave
      // chosenImage null.
      this.chosenImage = null;
      System.gc();
      if (i == 0) {
         this.chosenImage = loadImage("/b0.png");
      }

      if (i == 1) {
         this.chosenImage = loadImage("/b1.png");
      }

      if (i == 2) {
         this.chosenImage = loadImage("/b2.png");
      }

      return this.chosenImage;
   }

   public void startApp() {
      // callSerially runs menuCanvas on the event thread once pending events are handled, so
      // MenuCanvas must be Runnable.
      Display.getDisplay(instance).callSerially(menuCanvas);
      Display.getDisplay(instance).setCurrent(menuCanvas);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      System.err.println("GameMidlet.destroyApp() - in");
      // An active game is saved first. effects and imageBank are then dereferenced without null
      // checks, so both must exist when this runs; nulling the statics afterwards lets the images
      // and canvases be collected.
      if (game != null) {
         game.saveGame(true);
      }

      effects.stopAll();
      effects = null;
      imageBank.release();
      imageBank = null;
      menuCanvas = null;
      game = null;
      System.gc();
      System.err.println("GameMidlet.destroyApp() - out");
   }

   public static void quitApp() {
      System.err.println("GameMidlet.quitApp() - in");
      // destroyApp runs first, so the game is saved and resources are freed before the platform is
      // told the MIDlet has ended; instance is null afterwards.
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
      System.err.println("GameMidlet.quitApp() - out");
   }

   static void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // setClip replaces the caller's clip rather than intersecting it, which is why the previous
      // clip is saved above and restored at the end.
      g.setClip(x, y, width, height);
      // An odd positive x or y moves back one pixel and its span grows by one, so tiling starts on
      // an even coordinate. The clip was set before this step, so the extra column or row stays
      // hidden. Example: x 5 with width 20 becomes x 4 with width 21. Negative odd values give a
      // remainder of -1 and are left as they are.
      if (x % 2 > 0) {
         --x;
         ++width;
      }

      if (y % 2 > 0) {
         --y;
         ++height;
      }

      // Tiles step by the image size, so the last tile in a row or column may reach past the area
      // and be cut off by the clip.
      for(int tileX = x; tileX < x + width; tileX += image.getWidth()) {
         for(int tileY = y; tileY < y + height; tileY += image.getHeight()) {
            g.drawImage(image, tileX, tileY, anchor);
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   static void fillRectPolygon(Graphics g, int x, int y, int width, int height, int argbColor) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, width, height);
      polyX[0] = x;
      polyX[1] = x + width;
      polyX[2] = x + width;
      polyX[3] = x;
      polyY[0] = y;
      polyY[1] = y;
      polyY[2] = y + height;
      polyY[3] = y + height;
      // DirectGraphics fillPolygon takes an ARGB colour, so unlike Graphics.fillRect the fill can
      // carry an alpha channel; the rectangle is passed as its four corners.
      DirectUtils.getDirectGraphics(g).fillPolygon(polyX, 0, polyY, 0, 4, argbColor);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Java's remainder keeps the sign of the dividend, so the result ranges from -(bound-1) to
    * bound-1, and bound must be non-zero.
    */
   static final int randomInt(int bound) {
      return random.nextInt() % bound;
   }

   /**
    * The absolute value of that remainder lies in 0 to bound-1.
    */
   static final int randomNonNegative(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   static final byte randomByte(int bound) {
      // The byte cast keeps only the low 8 bits, so results stay in 0..127 only when bound is at
      // most 128.
      return (byte)Math.abs(randomInt(bound));
   }

   static Image loadImage(String path) {
      Image image = null;

      try {
         // A failure is printed and reported as a null return, so callers must check for null.
         image = Image.createImage(path);
      } catch (Exception e) {
         System.out.println("Exception : " + e.getMessage());
      }

      return image;
   }

   static void drawLabelBox(Graphics g, String text, int areaWidth, int areaHeight, int offsetX, int offsetY, boolean selected) {
      // The box is the measured text width plus 35 pixels wide and 25 pixels high, centred in the
      // area and shifted by the offsets. Example: text 40 wide gives textWidth 50 and a box 75
      // wide, and in a 128-wide area boxX = (128 - 75) / 2 = 26, plus offsetX.
      int textWidth = measureText(text);
      textWidth += 10;
      int boxX = (areaWidth - (textWidth + 25)) / 2 + offsetX;
      int boxY = (areaHeight - 25) / 2 + offsetY;
      // The polygon fill is drawn first, 4 pixels down and to the right, so the rounded box drawn
      // over it leaves only a strip visible along its right and bottom edges.
      fillRectPolygon(g, boxX + 4, boxY + 4, textWidth + 25, 25, 1429418803);
      g.setColor(16776153);
      g.fillRoundRect(boxX, boxY, textWidth + 25, 25, 7, 7);
      g.setColor(0);
      g.drawRoundRect(boxX, boxY, textWidth + 25, 25, 7, 7);
      // Frame 15 is drawn for a selected box and frame 16 otherwise; the text starts 31 pixels in
      // from the box's left edge.
      g.drawImage(selected ? imageBank.getFrameImage(15) : imageBank.getFrameImage(16), boxX, boxY, anchor);
      drawText(text, boxX + 31, boxY + 7, g);
      System.gc();
   }

   static final int measureText(String text) {
      int width = 0;

      // Each known glyph adds its width minus one, matching the advance drawText uses, and any
      // other character adds 3. Example: "a1" gives 'a' at index 0 (width 8, adds 7) and '1' at
      // index 43, row 3 column 4 (width 6, adds 5), 12 in all.
      for(int i = 0; i < text.length(); ++i) {
         int index = glyphChars.indexOf(text.charAt(i));
         if (index < 0) {
            width += 3;
         } else {
            width += glyphWidths[index / 13][index % 13] - 1;
         }
      }

      return width;
   }

   static final void drawTextCentered(String text, int y, Graphics g, Canvas canvas) {
      drawText(text, (canvas.getWidth() - measureText(text)) / 2, y, g);
   }

   static final void drawTextLeft(String text, int y, Graphics g, Canvas canvas) {
      drawText(text, 3, y, g);
   }

   static final void drawTextRight(String text, int y, Graphics g, Canvas canvas) {
      // Keeps a 3-pixel margin from the right edge, the same margin drawTextLeft keeps on the
      // left.
      drawText(text, canvas.getWidth() - measureText(text) - 3, y, g);
   }

   static final void drawText(String text, int x, int y, Graphics g) {
      // Frame 0 is the whole font sheet. Each glyph is shown by clipping to its cell and drawing
      // the sheet shifted so that the cell lands at x, y. The clip is left on the last glyph
      // drawn, so later drawing on g needs its own setClip.
      Image font = imageBank.getFrameImage(0);

      for(int i = 0; i < text.length(); ++i) {
         int index = glyphChars.indexOf(text.charAt(i));
         if (index < 0) {
            x += 3;
         } else {
            // the font sheet holds 13 glyphs per row
            int row = index / 13;
            int column = index % 13;
            g.setClip(x, y, glyphWidths[row][column], glyphHeight);
            int sheetX = 0;

            // The glyph's x within the sheet is the sum of the widths before it in the same row,
            // and its y is row times glyphHeight.
            for(int k = 0; k < column; ++k) {
               sheetX += glyphWidths[row][k];
            }

            g.drawImage(font, x - sheetX, y - row * glyphHeight, anchor);
            // Advancing by one less than the glyph width makes neighbouring glyphs overlap by one
            // pixel.
            x += glyphWidths[row][column] - 1;
         }
      }

   }

   /**
    * Frame 1 holds the digits side by side in 6 by 7 pixel cells. Non-digits such as '+' advance 3
    * pixels and draw nothing, and, as in drawText, the clip is left on the last cell drawn.
    */
   static final void drawDigits(String text, int x, int y, Graphics g) {
      Image digits = imageBank.getFrameImage(1);

      for(int i = 0; i < text.length(); ++i) {
         int index = digitChars.indexOf(text.charAt(i));
         if (index < 0) {
            x += 3;
         } else {
            g.setClip(x, y, 6, 7);
            g.drawImage(digits, x - 6 * index, y, anchor);
            x += 6;
         }
      }

   }
}
