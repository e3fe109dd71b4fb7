/*
 * Checks the finer rules behind the jobs by setting fields of the running MIDlet directly and
 * pressing single keys. These rules are cursor wrapping and turning, swap detection at the board's
 * edges, scoring of longer and crossing lines, best-score slotting, and message formatting. Swap
 * detection runs on a held board, so no removal happens between cases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, through the running MIDlet. */
public class RulesTest {

	/**
	 * Sets position and orientation, presses one key and checks where the pair ends; failure
	 * messages print the key as a character.
	 */
	static void cursor(BoardCanvas c, int col, int row, int vertical, int key, int newCol, int newRow) {
		c.cursorCol = col;
		c.cursorRow = row;
		c.vertical = vertical;
		c.keyPressed(key);
		assertEquals("col after " + (char) key, newCol, c.cursorCol);
		assertEquals("row after " + (char) key, newRow, c.cursorRow);
	}

	@Test
	public void cursorWrapsAtEachEdgeAndTurnsBackFromTheLastRowOrColumn() {
		BoardCanvas c = Host.board().game;
		// A horizontal pair spans col and col+1, so its columns run 0 to 4 and its rows 0 to 4. A
		// vertical pair spans row and row+1, so its columns run 0 to 5 and its rows 0 to 3. A move
		// off either end wraps to the other end of that range.
		cursor(c, 0, 0, 0, '4', 4, 0);
		cursor(c, 4, 0, 0, '6', 0, 0);
		cursor(c, 0, 0, 0, '2', 0, 4);
		cursor(c, 0, 4, 0, '8', 0, 0);
		cursor(c, 0, 0, 1, '4', 5, 0);
		cursor(c, 5, 0, 1, '6', 0, 0);
		cursor(c, 0, 0, 1, '2', 0, 3);
		cursor(c, 0, 3, 1, '8', 0, 0);
		// Turning at the last row or column steps the pair back so it stays on the board: (2, 4)
		// turned vertical moves to row 3, and (5, 2) turned horizontal moves to column 4.
		cursor(c, 2, 4, 0, '1', 2, 3);
		assertEquals(1, c.vertical);
		cursor(c, 5, 2, 1, '9', 4, 2);
		assertEquals(0, c.vertical);
	}

	/** Sets the layout and the pair, presses 5 and tells whether the swap was kept. */
	static boolean swap(Funny_Balls m, int col, int row, int vertical, String... rows) {
		// The held board never settles a kept swap, so each case resets the state to 0.
		m.game.board.state = 0;
		Host.layout(m, rows);
		m.game.cursorCol = col;
		m.game.cursorRow = row;
		m.game.vertical = vertical;
		m.game.keyPressed('5');
		return m.game.board.state == 5;
	}

	@Test
	public void swapIsTestedUpToTheBoardsEdges() {
		Funny_Balls m = Host.held();
		// Each line forms at an edge. At (5, 0) vertical, row 0 has x in columns 3 and 4, and the
		// x from (5, 1) moves up to complete the row. At (0, 4) horizontal, the x at (1, 4) moves
		// under the x at rows 2 and 3 of column 0.
		assertTrue(swap(m, 5, 0, 1, "...xx.", ".....x", "......", "......", "......"));
		assertTrue(swap(m, 0, 4, 0, "......", "......", "x.....", "x.....", ".x...."));
		assertTrue(swap(m, 0, 2, 1, "......", "......", ".xx...", "x.....", "......"));
		assertTrue(swap(m, 0, 0, 0, ".x....", "x.....", "x.....", "......", "......"));
		assertTrue(swap(m, 3, 1, 1, "......", "...x..", "..x.x.", "......", "......"));
		assertFalse(swap(m, 4, 4, 0, "......", "......", "......", "......", "......"));
		assertFalse(swap(m, 5, 3, 1, "......", "......", "......", "......", "......"));
		assertTrue(m.game.board.swapped);
	}

	/** Swaps the pair at (2, 0) on the layout and returns the score once the board has settled. */
	static int removal(int vertical, String... rows) {
		Funny_Balls m = Host.board();
		Host.layout(m, rows);
		m.game.vertical = vertical;
		m.game.cursorRow = 0;
		m.game.keyPressed('5');
		Host.await("the removal", () -> m.game.board.state == 0);
		return m.game.board.score;
	}

	@Test
	public void longerAndCrossingLinesScoreOneRemoval() {
		// Each case fits 5 × (cells − 2): four x in row 0 give 10 and five give 15. In the third
		// case, row 0 and column 2 cross at (2, 0), so five cells go in one removal for 15.
		assertEquals(10, removal(1, "xx.x..", "..x...", "......", "......", "..xx.x"));
		assertEquals(15, removal(1, "xx.xx.", "..x...", "......", "......", "..xx.x"));
		assertEquals(15, removal(0, "xx.x..", "..x...", "..x...", "......", "..xx.x"));
	}

	@Test
	public void findSlotPutsTiesBelowAndNeverRanksZero() {
		ScoresCanvas s = Host.game().scores;
		int[] table = s.scores.clone();
		s.scores = new int[] { 50, 40, 30, 0, 0 };
		try {
			// With the table 50, 40, 30, 0, 0: 51 takes slot 0, a tie with 40 goes below it to
			// slot 2, 1 takes the first zero row at slot 3, and 0 gets -1.
			assertEquals(0, s.findSlot(51));
			assertEquals(2, s.findSlot(40));
			assertEquals(3, s.findSlot(1));
			assertEquals(-1, s.findSlot(0));
		} finally {
			s.scores = table;
		}
	}

	@Test
	public void addScoreShiftsRowsDownAndCutsOrPadsTheName() {
		ScoresCanvas s = Host.game().scores;
		int top = s.scores[0];
		int third = s.scores[2];
		String second = String.valueOf(s.names[1]);
		// The returned slots 0 and 1 sum to 1. Names are trimmed, then padded or cut to six
		// characters, and each insert shifts the lower rows down, so the old top ends at row 2 and
		// the old third at row 4.
		assertEquals(1, s.addScore("ab", top + 1000) + s.addScore(" Longer name ", top + 500));
		assertEquals("ab    ", String.valueOf(s.names[0]));
		assertEquals("Longer", String.valueOf(s.names[1]));
		assertEquals(top, s.scores[2]);
		assertEquals(second, String.valueOf(s.names[3]));
		assertEquals(third, s.scores[4]);
	}

	@Test
	public void messagesReplacePlaceholdersAndEscapes() {
		// Every {1} is replaced and {2} is left as it is.
		assertEquals("7 of 7 {2}", Messages.replacePlaceholder("{1} of {1} {2}", 1, "7"));
		Messages m = Host.game().messages;
		// Stored escapes come out as real newlines.
		assertTrue(m.getText(5).contains("\n"));
		assertFalse(m.getText(5).contains("\\"));
		assertEquals("", m.getText(27));
	}
}
