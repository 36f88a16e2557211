/*
 * Axis-aligned rectangle stored as edge coordinates, used by Sprite for hit boxes, with an
 * inclusive point test and an overlap check based on the corners.
 */
import javax.microedition.lcdui.Graphics;

public class Rect {
   public int left;
   public int top;
   public int right;
   public int bottom;

   Rect(int left, int top, int right, int bottom) {
      this.setBounds(left, top, right, bottom);
   }

   Rect(Rect other) {
      this.left = other.left;
      this.top = other.top;
      this.right = other.right;
      this.bottom = other.bottom;
   }

   public void setBounds(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public void copyFrom(Rect other) {
      this.left = other.left;
      this.top = other.top;
      this.right = other.right;
      this.bottom = other.bottom;
   }

   public int width() {
      return Math.abs(this.right - this.left);
   }

   public int height() {
      return Math.abs(this.bottom - this.top);
   }

   public int area() {
      // Unlike width and height this value is signed: a rectangle with exactly one pair of edges
      // reversed gives a negative area.
      return (this.bottom - this.top) * (this.right - this.left);
   }

   public boolean contains(int px, int py) {
      // Edges are inclusive, so points on the border count and rectangles that only touch still
      // overlap.
      return px >= this.left && px <= this.right && py >= this.top && py <= this.bottom;
   }

   // tests the other rectangle's four corners and its centre
   public boolean intersects(Rect other) {
      // Only points of other are tested, so a.intersects(b) can differ from b.intersects(a). For
      // example, a small rectangle lying inside a larger other, away from other's corners and
      // centre, returns false.
      boolean result = false;
      result |= this.contains(other.left, other.top);
      result |= this.contains(other.left, other.bottom);
      result |= this.contains(other.right, other.bottom);
      result |= this.contains(other.right, other.top);
      result |= this.contains(other.left + other.width() / 2, other.top + other.height() / 2);
      return result;
   }

   public void draw(Graphics g) {
      g.setColor(16716032);
      g.fillRect(this.left, this.top, this.right - this.left, this.bottom - this.top);
      g.drawRect(this.left, this.top, this.right - this.left, this.bottom - this.top);
   }
}
