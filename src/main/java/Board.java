import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The unclaimed ground of the play field with its outline, and the player's open trail, one byte
 * a pixel in play coordinates. The outline is the ground's border: points of it on the field's
 * edge or next to ground that is not its own. The open trail runs from its start point through
 * its corners to the point the player reached last.
 */
public class Board {
   private static final int WIDTH = Grid.WIDTH;
   private static final int HEIGHT = Grid.HEIGHT;
   private static final byte GROUND = 1;
   private static final byte OUTLINE = 2;
   private static final byte TRAIL = 4;
   private byte[] cells = new byte[WIDTH * HEIGHT];
   // runs of outline points, one row each, for drawOutline
   private Vector outlineRuns = new Vector();
   // the open trail's start and corners, as int[] {x, y}
   private Vector corners = new Vector();
   private PickupItem pickup;
   private int startX;
   private int startY;
   private int endX;
   private int endY;
   private boolean onGround;
   // kept for GameCanvas, which sets it; nothing on the board depends on it
   private boolean playerFlag;

   /**
    * The edges are inclusive.
    */
   void setBounds(int left, int top, int right, int bottom) {
      Vector all = new Vector();
      all.addElement(new Rect(left, top, right + 1, bottom + 1));
      this.applyRegion(all);
   }

   /**
    * The rects, right and bottom exclusive, become the unclaimed ground.
    */
   void applyRegion(Vector rects) {
      for(int i = 0; i < this.cells.length; ++i) {
         this.cells[i] = 0;
      }

      for(int i = 0; i < rects.size(); ++i) {
         Rect rect = (Rect)rects.elementAt(i);

         for(int y = rect.top; y < rect.bottom; ++y) {
            for(int x = rect.left; x < rect.right; ++x) {
               this.cells[y * WIDTH + x] = GROUND;
            }
         }
      }

      this.findOutline();
   }

   private void findOutline() {
      this.outlineRuns.removeAllElements();

      for(int y = 0; y < HEIGHT; ++y) {
         int runStart = -1;

         for(int x = 0; x <= WIDTH; ++x) {
            boolean outline = x < WIDTH && this.isGround(x, y) && this.nextToEdge(x, y);
            if (outline) {
               this.cells[y * WIDTH + x] |= OUTLINE;
               if (runStart < 0) {
                  runStart = x;
               }
            } else if (runStart >= 0) {
               this.outlineRuns.addElement(new Rect(runStart, y, x, y + 1));
               runStart = -1;
            }
         }
      }
   }

   private boolean nextToEdge(int x, int y) {
      for(int dy = -1; dy <= 1; ++dy) {
         for(int dx = -1; dx <= 1; ++dx) {
            if (!this.isGround(x + dx, y + dy)) {
               return true;
            }
         }
      }

      return false;
   }

   private boolean isGround(int x, int y) {
      return x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT && (this.cells[y * WIDTH + x] & GROUND) != 0;
   }

   /**
    * Drops the open trail.
    */
   void clearCells() {
      for(int i = 0; i < this.cells.length; ++i) {
         this.cells[i] &= ~TRAIL;
      }

      this.corners.removeAllElements();
      this.pickup = null;
   }

   /**
    * Kind 1 sets the point the next trail starts from; kind 2 ends the open trail at the point.
    */
   void setCell(int kind, int x, int y) {
      if (kind == 1) {
         this.startX = x;
         this.startY = y;
      } else {
         this.extendTrail(x, y);
      }
   }

   void setOnGround(boolean onGround) {
      this.onGround = onGround;
   }

   /**
    * While the player stands on unclaimed ground the open trail runs on to him; it opens at the
    * start point first if none is open.
    */
   void trace(int x, int y) {
      if (!this.onGround) {
         return;
      }

      if (this.pickup == null) {
         this.pickup = new PickupItem(this.startX, this.startY);
         this.corners.addElement(new int[]{this.startX, this.startY});
         this.endX = this.startX;
         this.endY = this.startY;
      }

      this.extendTrail(x, y);
   }

   private void extendTrail(int x, int y) {
      for(int i = Math.min(this.endX, x); i <= Math.max(this.endX, x); ++i) {
         this.cells[this.endY * WIDTH + i] |= TRAIL;
      }

      for(int i = Math.min(this.endY, y); i <= Math.max(this.endY, y); ++i) {
         this.cells[i * WIDTH + x] |= TRAIL;
      }

      this.endX = x;
      this.endY = y;
   }

   void turnAt(int x, int y) {
      if (this.pickup != null) {
         this.corners.addElement(new int[]{x, y});
      }
   }

   PickupItem getPickup() {
      return this.pickup;
   }

   void clearPickup() {
      this.clearCells();
   }

   /**
    * True while no trail is open.
    */
   boolean isTrailClosed() {
      return this.pickup == null;
   }

   /**
    * Whether the point lies on the open trail.
    */
   boolean isOnOpenTrail(int x, int y) {
      return (this.cells[y * WIDTH + x] & TRAIL) != 0;
   }

   void setPlayerFlag(boolean flag) {
      this.playerFlag = flag;
   }

   /**
    * Splits the unclaimed ground off the closed trail into its connected parts: the largest goes
    * into large and the others into small, as Rects with right and bottom exclusive. The trail's
    * own points go into both.
    */
   void collectRegions(Vector small, Vector large) {
      // 0 is no ground, -1 the trail, n the nth connected part
      int[] part = new int[this.cells.length];
      int[] queue = new int[this.cells.length];
      int parts = 0;
      int largest = 0;
      int largestSize = 0;

      for(int i = 0; i < this.cells.length; ++i) {
         if ((this.cells[i] & TRAIL) != 0) {
            part[i] = -1;
         }
      }

      for(int i = 0; i < this.cells.length; ++i) {
         if ((this.cells[i] & GROUND) != 0 && part[i] == 0) {
            ++parts;
            part[i] = parts;
            queue[0] = i;
            int head = 0;
            int tail = 1;

            while(head < tail) {
               int p = queue[head++];
               int x = p % WIDTH;
               if (x > 0) {
                  tail = this.visit(part, queue, tail, p - 1, parts);
               }

               if (x < WIDTH - 1) {
                  tail = this.visit(part, queue, tail, p + 1, parts);
               }

               if (p >= WIDTH) {
                  tail = this.visit(part, queue, tail, p - WIDTH, parts);
               }

               if (p < this.cells.length - WIDTH) {
                  tail = this.visit(part, queue, tail, p + WIDTH, parts);
               }
            }

            if (tail > largestSize) {
               largestSize = tail;
               largest = parts;
            }
         }
      }

      // each part is cut into rects: a run of a row, grown down while the rows below repeat it
      for(int i = 0; i < part.length; ++i) {
         int label = part[i];
         if (label != 0) {
            int x0 = i % WIDTH;
            int y0 = i / WIDTH;
            int x1 = x0;

            while(x1 + 1 < WIDTH && part[i + x1 + 1 - x0] == label) {
               ++x1;
            }

            int y1 = y0;

            while(y1 + 1 < HEIGHT && this.sameRun(part, x0, x1, y1 + 1, label)) {
               ++y1;
            }

            for(int y = y0; y <= y1; ++y) {
               for(int x = x0; x <= x1; ++x) {
                  part[y * WIDTH + x] = 0;
               }
            }

            Rect rect = new Rect(x0, y0, x1 + 1, y1 + 1);
            if (label == largest || label == -1) {
               large.addElement(rect);
            }

            if (label != largest) {
               small.addElement(label == -1 ? new Rect(rect) : rect);
            }
         }
      }
   }

   private int visit(int[] part, int[] queue, int tail, int p, int label) {
      if (part[p] == 0 && (this.cells[p] & GROUND) != 0) {
         part[p] = label;
         queue[tail++] = p;
      }

      return tail;
   }

   private boolean sameRun(int[] part, int x0, int x1, int y, int label) {
      for(int x = x0; x <= x1; ++x) {
         if (part[y * WIDTH + x] != label) {
            return false;
         }
      }

      return true;
   }

   /**
    * Whether the box, edges inclusive, touches the open trail.
    */
   boolean touchesTrail(Rect box) {
      return this.touches(box.left, box.top, box.right, box.bottom, TRAIL);
   }

   /**
    * How many sides of the box, corners left out, touch the outline or leave the unclaimed
    * ground: 2 at a corner.
    */
   int countOverlaps(Rect box) {
      int count = 0;
      if (this.touchesEdge(box.left + 1, box.top, box.right - 1, box.top)) {
         ++count;
      }

      if (this.touchesEdge(box.left + 1, box.bottom, box.right - 1, box.bottom)) {
         ++count;
      }

      if (this.touchesEdge(box.left, box.top + 1, box.left, box.bottom - 1)) {
         ++count;
      }

      if (this.touchesEdge(box.right, box.top + 1, box.right, box.bottom - 1)) {
         ++count;
      }

      return count;
   }

   /**
    * True when the side that touches is the top or the bottom one.
    */
   boolean getOverlapDirection(Rect box) {
      return this.touchesEdge(box.left + 1, box.top, box.right - 1, box.top) || this.touchesEdge(box.left + 1, box.bottom, box.right - 1, box.bottom);
   }

   private boolean touchesEdge(int left, int top, int right, int bottom) {
      return this.touches(left, top, right, bottom, OUTLINE);
   }

   /**
    * Whether a point of the area, edges inclusive, carries the flag. A point off the ground counts
    * as outline.
    */
   private boolean touches(int left, int top, int right, int bottom, byte flag) {
      for(int y = top; y <= bottom; ++y) {
         for(int x = left; x <= right; ++x) {
            int cell = this.isGround(x, y) ? this.cells[y * WIDTH + x] : OUTLINE;
            if ((cell & flag) != 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Draws the outline in the current colour.
    */
   void drawOutline(Graphics g) {
      for(int i = 0; i < this.outlineRuns.size(); ++i) {
         Rect run = (Rect)this.outlineRuns.elementAt(i);
         g.fillRect(run.left, run.top, run.right - run.left, 1);
      }
   }

   /**
    * Draws the open trail in the current colour and stroke.
    */
   void draw(Graphics g) {
      if (this.pickup == null) {
         return;
      }

      int[] from = (int[])this.corners.elementAt(0);

      for(int i = 1; i <= this.corners.size(); ++i) {
         int[] to = i < this.corners.size() ? (int[])this.corners.elementAt(i) : new int[]{this.endX, this.endY};
         g.drawLine(from[0], from[1], to[0], to[1]);
         from = to;
      }
   }
}
