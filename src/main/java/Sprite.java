/*
 * Represents a moving game object positioned by its centre and drawn through a Sprite2 frame,
 * whose size sets the top-left corner kept in left and top. move steps the centre by speed along
 * one of eight direction codes, and tickAnimation and tickAnimationAlt advance the frame after
 * idleDelay skipped ticks. updateTimers counts down a general timer and a shield. Collision
 * compares hit boxes built from left and top plus hitOffset, so left and top must be current,
 * through updateBounds or draw, before collidesWith is called.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
   public static final int DIR_UP = 0;
   public static final int DIR_LEFT = 1;
   public static final int DIR_DOWN = 2;
   public static final int DIR_RIGHT = 3;
   public static final int DIR_UP_LEFT = 4;
   public static final int DIR_UP_RIGHT = 5;
   public static final int DIR_DOWN_RIGHT = 6;
   public static final int DIR_DOWN_LEFT = 7;
   public Sprite2 sprite;
   public int offsetX;
   public int x;
   public int y;
   public int counter;
   public int speed;
   public int idleDelay;
   private int idleTicks;
   public int direction;
   public boolean active;
   public int left;
   public int top;
   public int drawWidth;
   public int drawHeight;
   /**
    * Scratch rectangles reused by collidesWith, so a collision test allocates nothing.
    */
   private Rect hitBox = new Rect(0, 0, 0, 0);
   private Rect otherBox = new Rect(0, 0, 0, 0);
   /**
    * Hit-box edges given as offsets from left and top, not as a width and height.
    */
   public Rect hitOffset = new Rect(0, 0, 0, 0);
   public static final int STATE_ALIVE = 0;
   public static final int STATE_DYING = 1;
   public static final int STATE_DEAD = 2;
   public static final int STATE_RESPAWN = 3;
   public static final int SHIELD_MAX = 10000;
   public static final int TIMER_STEP = 1000;
   public static final int TIMER_INITIAL = 5000;
   public int kind;
   public int shieldTime;
   public int timer;
   public int locked;
   public boolean shielded;
   public boolean timed;
   public boolean paused;

   public Sprite() {
      // reset leaves position, direction and counter alone, so the constructor sets counter
      // itself.
      this.reset();
      this.counter = 0;
   }

   public void reset() {
      this.sprite = null;
      this.speed = 1;
      this.idleDelay = 0;
      this.idleTicks = 0;
      this.active = false;
      this.kind = 0;
      // Each reset restarts the timer at 5000 and drops any shield.
      this.timer = TIMER_INITIAL;
      this.locked = 0;
      this.timed = false;
      this.paused = false;
      this.clearShield();
   }

   public void draw(Graphics g) {
      int startX = this.x;
      int startY = this.y;
      // While the sprite is inactive or has no frame, nothing is drawn and left and top are not
      // refreshed.
      if (this.active && this.sprite != null) {
         this.updateBounds();
         this.sprite.draw(g);
         // The shield ring is 3 pixels larger than the frame, and the draw size then grows by 4,
         // with left and top recomputed from it, so the reported bounds include the ring. A later
         // updateBounds shrinks them back to the frame size.
         if (this.shielded) {
            g.setColor(49344);
            int arcWidth = this.sprite.getWidth() + 3;
            int arcHeight = this.sprite.getHeight() + 3;
            g.drawArc(this.x - arcWidth / 2 - 1, this.y - arcHeight / 2 - 1, arcWidth, arcHeight, 0, 360);
            this.drawWidth = this.sprite.getWidth() + 4;
            this.drawHeight = this.sprite.getHeight() + 4;
            this.left = this.x - this.drawWidth / 2;
            this.top = this.y - this.drawHeight / 2;
         } else {
            this.drawWidth = this.sprite.getWidth();
            this.drawHeight = this.sprite.getHeight();
            this.left = this.x - this.drawWidth / 2;
            this.top = this.y - this.drawHeight / 2;
         }
      }

   }

   public void setSpriteFrame(int frame) {
      if (this.sprite != null) {
         this.sprite.setFrame(frame);
      }

   }

   public void tickAnimation() {
      // The frame advances on the call after idleDelay skipped ones. With idleDelay 2, idleTicks
      // goes 0, 1, 2 and the third call resets it and steps; with idleDelay 0, every call steps.
      if (this.idleTicks < this.idleDelay) {
         ++this.idleTicks;
      } else {
         this.idleTicks = 0;
         if (this.sprite != null) {
            this.sprite.stepForward();
         }
      }

   }

   public void tickAnimationAlt() {
      // Uses the same idleTicks as tickAnimation, so calls to both methods share one countdown.
      if (this.idleTicks < this.idleDelay) {
         ++this.idleTicks;
      } else {
         this.idleTicks = 0;
         if (this.sprite != null) {
            this.sprite.stepBackward();
         }
      }

   }

   public void updateBounds() {
      // sprite is used without a null check, so setPosition, moveBy and move all need a frame set
      // first. Example: x 40 with a frame 16 wide gives left 32, while an odd width of 15 gives
      // left 33, since 15/2 is 7.
      this.sprite.setPosition(this.x, this.y);
      this.drawWidth = this.sprite.getWidth();
      this.drawHeight = this.sprite.getHeight();
      this.left = this.x - this.drawWidth / 2;
      this.top = this.y - this.drawHeight / 2;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
      this.updateBounds();
   }

   public void moveBy(int dx, int dy) {
      this.x += dx;
      this.y += dy;
      this.updateBounds();
   }

   void setHitBox(int left, int top, int right, int bottom) {
      this.hitOffset.left = left;
      this.hitOffset.top = top;
      this.hitOffset.right = right;
      this.hitOffset.bottom = bottom;
   }

   boolean collidesWith(Sprite other) {
      // Example: left 10, top 20 and hitOffset 2, 2, 8, 8 give the box from 12, 22 to 18, 28.
      this.hitBox.setBounds(this.left + this.hitOffset.left, this.top + this.hitOffset.top, this.left + this.hitOffset.right, this.top + this.hitOffset.bottom);
      this.otherBox.setBounds(other.left + other.hitOffset.left, other.top + other.hitOffset.top, other.left + other.hitOffset.right, other.top + other.hitOffset.bottom);
      return this.hitBox.intersects(this.otherBox);
   }

   public void updateTimers(long elapsed) {
      // The general timer runs only while timed is set and stops once it reaches zero or below; it
      // is not clamped, so it can end negative.
      if (this.timed && this.timer > 0) {
         this.timer = (int)(this.timer - elapsed);
      }

      // The shield is cleared one call after shieldTime runs out: 30 left minus 50 elapsed gives
      // -20 with the shield still on, and the next call clears it.
      if (this.shieldTime > 0) {
         this.shieldTime = (int)(this.shieldTime - elapsed);
      } else {
         this.clearShield();
      }

   }

   public void addShield() {
      this.shielded = true;
      // Adding is capped at SHIELD_MAX, so a running shield is refilled rather than extended: 4000
      // plus 10000 caps at 10000, and -20 left over from an expired tick gives 9980.
      this.shieldTime += 10000;
      if (this.shieldTime > SHIELD_MAX) {
         this.shieldTime = SHIELD_MAX;
      }

   }

   public void clearShield() {
      this.shielded = false;
      this.shieldTime = 0;
   }

   public void move() {
      // A timed sprite whose locked value is 1 stays put and also skips updateBounds.
      if (this.timed && this.locked == 1) {
         return;
      }

      // The cases use the DIR_ codes. Screen y grows downward, so moving up subtracts speed, and
      // diagonals move speed on both axes. Any other code leaves the position unchanged but still
      // refreshes the bounds.
      switch(this.direction) {
      case 0:
         this.y -= this.speed;
         break;
      case 1:
         this.x -= this.speed;
         break;
      case 2:
         this.y += this.speed;
         break;
      case 3:
         this.x += this.speed;
         break;
      case 4:
         this.x -= this.speed;
         this.y -= this.speed;
         break;
      case 5:
         this.x += this.speed;
         this.y -= this.speed;
         break;
      case 6:
         this.x += this.speed;
         this.y += this.speed;
         break;
      case 7:
         this.x -= this.speed;
         this.y += this.speed;
      }

      this.updateBounds();
   }

   public void reverseDirection() {
      // Each code maps to its opposite, for example DIR_UP_LEFT 4 to DIR_DOWN_RIGHT 6; unknown
      // codes stay as they are.
      switch(this.direction) {
      case 0:
         this.direction = 2;
         break;
      case 1:
         this.direction = 3;
         break;
      case 2:
         this.direction = 0;
         break;
      case 3:
         this.direction = 1;
         break;
      case 4:
         this.direction = 6;
         break;
      case 5:
         this.direction = 7;
         break;
      case 6:
         this.direction = 4;
         break;
      case 7:
         this.direction = 5;
      }

   }

   // true flips the vertical part of a diagonal direction, false the horizontal part
   public void rotateDiagonal(boolean flipVertical) {
      // Only the diagonal codes change: DIR_UP_LEFT 4 becomes DIR_DOWN_LEFT 7 with flipVertical
      // and DIR_UP_RIGHT 5 without it, and straight directions are left as they are.
      switch(this.direction) {
      case 4:
         if (flipVertical) {
            this.direction = 7;
         } else {
            this.direction = 5;
         }
         break;
      case 5:
         if (flipVertical) {
            this.direction = 6;
         } else {
            this.direction = 4;
         }
         break;
      case 6:
         if (flipVertical) {
            this.direction = 5;
         } else {
            this.direction = 7;
         }
         break;
      case 7:
         if (flipVertical) {
            this.direction = 4;
         } else {
            this.direction = 6;
         }
      }

   }
}
