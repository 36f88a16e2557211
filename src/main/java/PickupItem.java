/**
 * The point where the open trail began, in play coordinates.
 */
public class PickupItem {
   public int x;
   public int y;

   PickupItem(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
