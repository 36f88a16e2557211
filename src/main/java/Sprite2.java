/*
 * Draws one frame of an image cut into equal frames, centred on a point: the constructor counts
 * the frames, setFrame and the step methods choose one, setPosition sets the centre, and draw
 * shows it through a clip the size of one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames, left to right and row after row, placed by its centre.
 */
public class Sprite2 {
   private Image image;
   private int frameWidth;
   private int frameHeight;
   private int frameCount;
   private int frame;
   private int x;
   private int y;

   public Sprite2(Image image, int frameWidth, int frameHeight) {
      this.image = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      // Whole columns times whole rows, so a 50 by 20 image of 16 by 16 frames gives 3.
      this.frameCount = image.getWidth() / frameWidth * (image.getHeight() / frameHeight);
   }

   public void setFrame(int frame) {
      this.frame = frame;
   }

   public void stepForward() {
      this.frame = (this.frame + 1) % this.frameCount;
   }

   public void stepBackward() {
      // Adding frameCount before the remainder makes frame 0 wrap to the last frame instead of -1.
      this.frame = (this.frame + this.frameCount - 1) % this.frameCount;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public int getWidth() {
      return this.frameWidth;
   }

   public int getHeight() {
      return this.frameHeight;
   }

   public int getFrameHeight() {
      return this.frameHeight;
   }

   /**
    * Draws the current frame centred on the position, clipped to the frame; the caller's clip is
    * restored afterwards.
    */
   public void draw(Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int left = this.x - this.frameWidth / 2;
      int top = this.y - this.frameHeight / 2;
      int columns = this.image.getWidth() / this.frameWidth;
      g.setClip(left, top, this.frameWidth, this.frameHeight);
      // The whole image is shifted so the chosen frame's cell lands under the clip: with 4
      // columns, frame 5 is column 1, row 1.
      g.drawImage(this.image, left - this.frame % columns * this.frameWidth, top - this.frame / columns * this.frameHeight, Graphics.LEFT | Graphics.TOP);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public void paint(Graphics g) {
      this.draw(g);
   }
}
