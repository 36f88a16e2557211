/*
 * Drives Board as a moving player would, through setCell, setOnGround, trace and turnAt. It then
 * checks how collectRegions splits the ground, the claim that feeds its parts to Grid.markRegion
 * and Board.applyRegion, and the box queries used for enemies.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the play field: the split along a closed trail, the outline, bounces and the
 * trail's danger. The field is 128 x 116, set up as GameCanvas.setupBoard does.
 */
public class BoardGridTest {
    Board board;
    Grid grid;

    @Before
    public void setUpField() {
        board = new Board();
        grid = new Grid();
        board.clearCells();
        grid.reset();
        // With inclusive edges the whole field becomes unclaimed ground, and its outline is the
        // ring of border points.
        board.setBounds(0, 0, 127, 115);
        grid.fillArea(0, 0, 128, 116, 0, 0);
    }

    /** Walks a trail from the bottom edge at x straight up to the top edge, as the player does. */
    void trailUp(int x) {
        board.setCell(1, x, 115);
        board.setOnGround(true);
        // Steps of 2 still mark every point, since each trace fills the span from the last end;
        // the first trace opens the trail at (x, 115).
        for (int y = 114; y > 0; y -= 2) {
            board.trace(x, y);
        }
        board.setCell(2, x, 0);
    }

    @Test
    public void aClosedTrailSplitsTheGroundAndBothSidesKeepTheTrail() {
        trailUp(40);
        assertFalse("a trail is open", board.isTrailClosed());
        Vector small = new Vector();
        Vector large = new Vector();
        board.collectRegions(small, large);
        // The trail, column 40, has 116 points; the left part is columns 0 to 39, the larger right
        // part columns 41 to 127, and the trail column goes into both lists.
        assertEquals(40 * 116 + 116, Grid.totalArea(small));
        assertEquals(87 * 116 + 116, Grid.totalArea(large));
        Rect leftPoint = new Rect(10, 50, 10, 50);
        assertTrue(Grid.containsRect(small, leftPoint));
        assertFalse(Grid.containsRect(large, leftPoint));
    }

    @Test
    public void claimingMakesTheTrailTheOutline() {
        trailUp(40);
        Vector small = new Vector();
        Vector large = new Vector();
        board.collectRegions(small, large);
        board.clearCells();
        // Columns 0 to 40 become claimed, 41 x 116 points, while the Board's ground shrinks to
        // columns 40 to 127.
        grid.markRegion(small);
        board.applyRegion(large);
        assertTrue(board.isTrailClosed());
        assertNull(board.getPickup());
        assertEquals(41 * 116, grid.countFilled());
        assertEquals(-1, grid.cellState(40, 60));
        assertEquals(1, grid.cellState(20, 60));
        assertEquals(0, grid.cellState(80, 60));
        assertEquals("the field's border", -1, grid.cellState(127, 60));
        assertTrue(grid.isBlocked(20, 60));
        assertFalse(grid.isBlocked(80, 60));
        // an enemy box on the unclaimed side bounces off the new outline
        assertEquals(1, board.countOverlaps(new Rect(40, 50, 47, 57)));
        assertFalse(board.getOverlapDirection(new Rect(40, 50, 47, 57)));
    }

    @Test
    public void aBoxBouncesOffOneSideAndTurnsBackInACorner() {
        assertEquals(0, board.countOverlaps(new Rect(50, 50, 57, 57)));
        assertEquals(1, board.countOverlaps(new Rect(50, 0, 57, 7)));
        assertTrue("top", board.getOverlapDirection(new Rect(50, 0, 57, 7)));
        assertTrue("bottom", board.getOverlapDirection(new Rect(50, 108, 57, 115)));
        assertEquals(1, board.countOverlaps(new Rect(120, 50, 127, 57)));
        assertFalse("right", board.getOverlapDirection(new Rect(120, 50, 127, 57)));
        // The top side (1 to 6, 0) and the left side (0, 1 to 6) both lie on the border ring.
        assertEquals(2, board.countOverlaps(new Rect(0, 0, 7, 7)));
    }

    @Test
    public void onlyTheOpenTrailHurts() {
        Rect box = new Rect(60, 70, 67, 77);
        board.setCell(1, 64, 115);
        board.setOnGround(false);
        board.trace(64, 115);
        assertFalse("no trail while on the outline", board.touchesTrail(box));
        board.setOnGround(true);
        board.trace(64, 80);
        assertFalse(board.touchesTrail(box));
        board.turnAt(64, 80);
        // Filling 80 down to 76 reaches rows 76 and 77 of the box, while getPickup still reports
        // the start point (64, 115).
        board.trace(64, 76);
        assertTrue(board.touchesTrail(box));
        assertEquals(64, board.getPickup().x);
        assertEquals(115, board.getPickup().y);
        board.clearCells();
        assertFalse(board.touchesTrail(box));
    }
}
