/*
 * Checks Grid's choice of columns: the largest tiles win, and a tie goes to fewer columns.
 */
package org.evnedex.memory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GridTest {
    @Test public void picksTheColumnsWithTheLargestTilesAndTheFewestOnTies() {
        Grid grid = new Grid(900, 800, 0);
        assertEquals(9, grid.columns); assertEquals(8, grid.rows); assertEquals(100, grid.width, 0.001);
        Grid tie = new Grid(100, 100, 0, 2);
        assertEquals(1, tie.columns); assertEquals(2, tie.rows);
        Grid gaps = new Grid(340, 120, 10, 12);
        // Gaps sit on the edges too: (340 − 7·10)/6 = 45 and (120 − 3·10)/2 = 45.
        assertEquals(6, gaps.columns); assertEquals(45, gaps.width, 0.001); assertEquals(45, gaps.height, 0.001);
    }
}
