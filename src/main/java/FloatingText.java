/*
 * Holds a short-lived label that rises 2 pixels per tick and is drawn with the digit strip while
 * timeLeft is positive. Each draw copies the drawn position and size into the last fields for
 * whoever needs the label's bounds.
 */
import javax.microedition.lcdui.Graphics;

public class FloatingText {
   public String label;
   public int timeLeft;
   public int posX = 0;
   public int posY = 0;
   public int labelWidth;
   public int textHeight = 0;
   public boolean active;
   public int lastX;
   public int lastY;
   public int lastWidth;
   public int lastHeight;

   public FloatingText() {
      this.labelWidth = 0;
      this.active = false;
   }

   public void tick(long elapsed) {
      if (this.timeLeft > 0) {
         this.timeLeft = (int)(this.timeLeft - elapsed);
      }

      // posY keeps rising on every tick, even after timeLeft has run out.
      this.posY -= 2;
   }

   public void draw(GameMidlet midlet, Graphics g) {
      if (this.timeLeft > 0) {
         GameMidlet.drawDigits(this.label, this.posX, this.posY, g);
         // A labelWidth of 0 means the label has not been measured yet, so the width is computed
         // once, on the first draw, and a later change of label keeps the old width.
         if (this.labelWidth == 0) {
            this.labelWidth = GameMidlet.measureText(this.label);
            this.textHeight = GameMidlet.glyphHeight;
         }

         this.lastX = this.posX;
         this.lastY = this.posY;
         this.lastWidth = this.labelWidth;
         this.lastHeight = this.textHeight;
      }

   }
}
