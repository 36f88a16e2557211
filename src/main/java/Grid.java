import java.util.Vector;

/**
 * The claimed ground of the play field, one byte a pixel (1 claimed, 0 unclaimed), in play
 * coordinates. regions holds the claimed Rects in the order claimed; their right and bottom edges
 * are exclusive.
 */
public class Grid {
   static final int WIDTH = 128;
   static final int HEIGHT = 116;
   private byte[] cells = new byte[WIDTH * HEIGHT];
   private int left;
   private int top;
   private int right;
   private int bottom;
   Vector regions = new Vector();

   void reset() {
      for(int i = 0; i < this.cells.length; ++i) {
         this.cells[i] = 0;
      }

      this.regions.removeAllElements();
   }

   /**
    * The grid covers width by height pixels from left, top: the border is set to borderState and
    * the rest to state.
    */
   void fillArea(int left, int top, int width, int height, int state, int borderState) {
      this.left = left;
      this.top = top;
      this.right = left + width - 1;
      this.bottom = top + height - 1;

      for(int y = top; y <= this.bottom; ++y) {
         for(int x = left; x <= this.right; ++x) {
            boolean border = x == left || y == top || x == this.right || y == this.bottom;
            this.cells[y * WIDTH + x] = (byte)(border ? borderState : state);
         }
      }
   }

   /**
    * -1 on the outline (the field's border and claimed points next to unclaimed ground), 0 on
    * unclaimed ground and 1 on claimed ground off the outline.
    */
   int cellState(int x, int y) {
      if (!this.isBlocked(x, y)) {
         return x == this.left || y == this.top || x == this.right || y == this.bottom ? -1 : 0;
      }

      for(int dy = -1; dy <= 1; ++dy) {
         for(int dx = -1; dx <= 1; ++dx) {
            if (!this.isBlocked(x + dx, y + dy)) {
               return -1;
            }
         }
      }

      return 1;
   }

   /**
    * A point outside the field counts as claimed.
    */
   boolean isBlocked(int x, int y) {
      return x < this.left || y < this.top || x > this.right || y > this.bottom || this.cells[y * WIDTH + x] == 1;
   }

   int countFilled() {
      int count = 0;

      for(int i = 0; i < this.cells.length; ++i) {
         count += this.cells[i];
      }

      return count;
   }

   void markRegion(Vector rects) {
      for(int i = 0; i < rects.size(); ++i) {
         Rect rect = (Rect)rects.elementAt(i);

         for(int y = rect.top; y < rect.bottom; ++y) {
            for(int x = rect.left; x < rect.right; ++x) {
               this.cells[y * WIDTH + x] = 1;
            }
         }

         this.regions.addElement(rect);
      }
   }

   static boolean containsRect(Vector rects, Rect r) {
      for(int i = 0; i < rects.size(); ++i) {
         Rect rect = (Rect)rects.elementAt(i);
         if (r.left < rect.right && r.right >= rect.left && r.top < rect.bottom && r.bottom >= rect.top) {
            return true;
         }
      }

      return false;
   }

   static Vector filterRegions(Vector rects) {
      Vector result = new Vector();

      for(int i = 0; i < rects.size(); ++i) {
         if (((Rect)rects.elementAt(i)).area() > 0) {
            result.addElement(rects.elementAt(i));
         }
      }

      return result;
   }

   static int totalArea(Vector rects) {
      int area = 0;

      for(int i = 0; i < rects.size(); ++i) {
         area += ((Rect)rects.elementAt(i)).area();
      }

      return area;
   }
}
