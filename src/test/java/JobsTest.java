/*
 * Drives each user-facing job of the game end to end through the Host helpers. A test starts or
 * reuses the running MIDlet, feeds keys and commands the way the emulator does, and then waits
 * with Host.await for the screen or state the job should reach. All tests share one JVM, one
 * current MIDlet and one BestScores record store. A test that changes the score table or the store
 * puts it back or deletes it in a finally block. Many tests rely on Host.board() leaving the
 * cursor at (2, 2), horizontal, and on Host.best() returning a score that ranks first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** One test for each job in the job list, driven as MicroEmulator drives the MIDlet. */
public class JobsTest {

	/**
	 * The cast fails the test unless the form's first item is a StringItem.
	 */
	static String text(Form f) {
		return ((StringItem) f.get(0)).getText();
	}

	/**
	 * Turns the stored name row into a String, so padding spaces show in comparisons, e.g. "Kept
	 * ".
	 */
	static String name(Funny_Balls m, int row) {
		return String.valueOf(m.scores.names[row]);
	}

	@Test
	public void startShowsLoadingThenBoardWithIntro() {
		Funny_Balls m = Host.start();
		Host.await("the loading bar", () -> m.introCanvas.isShown());
		Host.await("the board", () -> m.game != null && m.game.isShown());
		// Before the board appears, the loader must have read all 28 message texts and left its
		// bar at 38.
		assertEquals(28, m.messages.texts.length);
		assertEquals(38, m.introCanvas.progress);
		assertTrue(m.gameRunning);
		assertTrue(m.game.board.state >= 13);
		// Every cell holds a colour from 11 to 16 and never ends a run of three equal colours to
		// its left or above it, so a new board starts with no line.
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 5; y++) {
				int v = m.game.board.board[x][y];
				assertTrue(v >= 11 && v <= 16);
				assertFalse(x >= 2 && m.game.board.board[x - 1][y] == v && m.game.board.board[x - 2][y] == v);
				assertFalse(y >= 2 && m.game.board.board[x][y - 1] == v && m.game.board.board[x][y - 2] == v);
			}
		// The intro states 13 and 14 must pass to play state 0 without a key.
		Host.await("the intro to end by itself", () -> m.game.board.state == 0);
	}

	@Test
	public void quitWhileLoadingStopsTheLoader() {
		Funny_Balls m = Host.start();
		// Key code -12 on the loading screen quits; the test then checks that no thread still runs
		// Loader.run and that no game was built.
		m.introCanvas.keyPressed(-12);
		Host.await("the program to end", () -> Host.ended(m));
		Host.await("the loader to stop", () -> !Host.threadRuns("Loader"));
		assertFalse(m.gameRunning);
		assertNull(m.game);
	}

	@Test
	public void keysMoveAndTurnTheCursor() {
		// From (2, 2), key -4 moves the cursor like '6' and key -1 moves it like '2'; '3' turns
		// the pair vertical and '7' turns it back.
		BoardCanvas c = Host.board().game;
		c.keyPressed(-4);
		assertEquals(3, c.cursorCol);
		c.keyPressed('8');
		assertEquals(3, c.cursorRow);
		c.keyPressed(-1);
		assertEquals(2, c.cursorRow);
		c.keyPressed('4');
		assertEquals(2, c.cursorCol);
		c.keyPressed('3');
		assertEquals(1, c.vertical);
		c.keyPressed('7');
		assertEquals(0, c.vertical);
	}

	@Test
	public void swapMakingALineIsKeptAndScored() {
		Funny_Balls m = Host.board();
		GameBoard b = m.game.board;
		// Row 2 has x in columns 0, 1 and 3, so swapping columns 2 and 3 at the cursor lines up
		// three x; row 4 keeps another move, made by swapping its last two cells.
		Host.layout(m, "......", "......", "xx.x..", "......", "..xx.x");
		int[] above0 = { b.board[0][0], b.board[1][0], b.board[2][0] };
		int[] above1 = { b.board[0][1], b.board[1][1], b.board[2][1] };
		m.game.keyPressed('5');
		// The key sets state 5 at once, before the board thread runs the removal.
		assertEquals(5, b.state);
		Host.await("the swap to settle", () -> b.state == 0);
		// One line of three scores 5, the cells above it in columns 0 to 2 fall one row, and row 0
		// is refilled with colours above 10.
		assertEquals(5, b.score);
		assertArrayEquals(above0, new int[] { b.board[0][1], b.board[1][1], b.board[2][1] });
		assertArrayEquals(above1, new int[] { b.board[0][2], b.board[1][2], b.board[2][2] });
		for (int x = 0; x < 6; x++)
			assertTrue(b.board[x][0] > 10);
	}

	@Test
	public void swapMakingNoLineIsUndone() {
		Funny_Balls m = Host.board();
		Host.layout(m, "......", "......", "......", "......", "......");
		int[][] before = { m.game.board.board[2].clone(), m.game.board.board[3].clone() };
		// Key -5 acts like '5'; on the plain pattern no line forms, so the state stays 0, swapped
		// records the attempt, and columns 2 and 3 come back unchanged.
		m.game.keyPressed(-5);
		assertEquals(0, m.game.board.state);
		assertTrue(m.game.board.swapped);
		assertArrayEquals(before[0], m.game.board.board[2]);
		assertArrayEquals(before[1], m.game.board.board[3]);
	}

	@Test
	public void idleMessageIsClearedByTheNextKey() {
		Funny_Balls m = Host.board();
		// The wait needs the counter to rest at exactly 800, and starting at 790 keeps that wait
		// short.
		m.game.board.idleTime = 790;
		Host.await("the idle limit", () -> m.game.board.idleTime == 800);
		m.game.keyPressed('6');
		assertTrue(m.game.board.idleTime < 800);
	}

	@Test
	public void gameOverShowsTheResultWithOrWithoutRank() {
		Funny_Balls m = Host.board();
		// A score above the top entry leads to the confirm form, showing the score and message 0.
		int score = Host.best(m);
		Host.gameOver(m, score);
		assertTrue(m.confirmForm.isShown());
		assertTrue(text(m.confirmForm).contains(Integer.toString(score)));
		assertTrue(text(m.confirmForm).contains(m.messages.getText(0)));

		// With the table filled with 1000, a score of 5 ranks nowhere, so the exit form with
		// message 7 appears; the real table goes back in finally because later tests rank against
		// it.
		Funny_Balls n = Host.board();
		int[] table = n.scores.scores.clone();
		Arrays.fill(n.scores.scores, 1000);
		try {
			Host.gameOver(n, 5);
			assertTrue(n.exitForm.isShown());
			assertTrue(text(n.exitForm).contains(n.messages.getText(7)));
		} finally {
			n.scores.scores = table;
		}
	}

	@Test
	public void nameEntryRefusesBlankAndStoresTheFlattenedName() {
		Funny_Balls m = Host.board();
		int score = Host.best(m);
		Host.gameOver(m, score);
		m.commandAction(m.cmdMenu, m.confirmForm);
		Host.await("the name box", () -> m.nameBox.isShown());
		// A name of only blanks and a newline is refused, so the name box stays and the table
		// keeps its old top.
		m.nameBox.setString(" \n ");
		m.commandAction(m.cmdMenu, m.nameBox);
		assertTrue(m.nameBox.isShown());
		assertTrue(m.scores.scores[0] < score);
		// "\nAl\nBo" is stored as "Al Bo ": newlines become spaces, the leading one is dropped and
		// the result is padded to six characters; highlight 0 marks the new row.
		m.nameBox.setString("\nAl\nBo");
		m.commandAction(m.cmdMenu, m.nameBox);
		Host.await("the table", () -> m.scores.isShown());
		assertEquals(0, m.scores.highlight);
		assertEquals(score, m.scores.scores[0]);
		assertEquals("Al Bo ", name(m, 0));
	}

	@Test
	public void scoresCommandShowsTheTableAndCancelReturns() {
		Funny_Balls m = Host.board();
		Host.menu(m, m.cmdScores);
		Host.await("the table", () -> m.scores.isShown());
		// Opened from the menu, the table marks no row.
		assertEquals(-1, m.scores.highlight);
		m.commandAction(m.cmdCancel, m.scores);
		Host.await("the board", () -> m.game.isShown() && m.pauseGate.running);
	}

	@Test
	public void infoCommandShowsHelpAndCancelReturns() {
		Funny_Balls m = Host.board();
		Host.menu(m, m.cmdInfo);
		Host.await("the help", () -> m.infoForm.isShown());
		assertEquals(m.messages.getText(12), text(m.infoForm));
		m.commandAction(m.cmdCancel, m.infoForm);
		Host.await("the board", () -> m.game.isShown() && m.pauseGate.running);
	}

	@Test
	public void pauseByCommandAndByTheHost() throws Exception {
		Funny_Balls m = Host.board();
		Host.menu(m, m.cmdPause);
		// The Pause command leaves resumable false, so a startApp from the host while the form
		// shows keeps the gate closed; only Cancel reopens it.
		Host.await("the pause form", () -> m.pauseForm.isShown() && !m.resumable);
		m.startApp();
		assertFalse(m.pauseGate.running);
		m.commandAction(m.cmdCancel, m.pauseForm);
		Host.await("the board", () -> m.game.isShown() && m.pauseGate.running);

		// A pause and resume from the host close and reopen the gate directly, and a changing tick
		// shows the board thread runs again.
		m.pauseApp();
		assertFalse(m.pauseGate.running);
		m.startApp();
		assertTrue(m.pauseGate.running);
		int tick = m.game.board.tick;
		Host.await("the board to move", () -> m.game.board.tick != tick);
	}

	@Test
	public void playStartsANewBoardAtOnce() {
		Funny_Balls m = Host.board();
		// Cloning a 2-D array copies only the outer array, so each column is cloned as well before
		// the board is replaced.
		int[][] old = m.game.board.board.clone();
		for (int x = 0; x < 6; x++)
			old[x] = old[x].clone();
		Host.menu(m, m.cmdPlay);
		// The board already differs when menu returns, with no wait; state 14 then shows the new
		// intro.
		assertFalse(Arrays.deepEquals(old, m.game.board.board));
		Host.await("the new board to run", () -> m.game.board.state == 14);
		assertTrue(m.pauseGate.running);
	}

	/** From the result: the name box, the name, then the table. */
	static void enterName(Funny_Balls m, String name) {
		m.commandAction(m.cmdMenu, m.confirmForm);
		Host.await("the name box", () -> m.nameBox.isShown());
		m.nameBox.setString(name);
		m.commandAction(m.cmdMenu, m.nameBox);
		Host.await("the table", () -> m.scores.isShown());
	}

	@Test
	public void playWithARankedScoreAsksTheNameFirst() {
		Funny_Balls m = Host.board();
		// A first-place score makes Play go to the result form first; Menu on the table then
		// starts the new board, with pendingAction cleared and the score reset.
		int score = m.game.board.score = Host.best(m);
		Host.menu(m, m.cmdPlay);
		Host.await("the result", () -> m.confirmForm.isShown());
		enterName(m, "Player");
		assertEquals(score, m.scores.scores[0]);
		m.commandAction(m.cmdMenu, m.scores);
		Host.await("the new board", () -> m.game.isShown() && m.game.board.state == 14);
		assertEquals(0, m.pendingAction);
		assertEquals(0, m.game.board.score);
	}

	@Test
	public void quitEndsTheProgram() {
		Funny_Balls m = Host.board();
		Host.menu(m, m.cmdQuit);
		Host.await("the program to end", () -> Host.ended(m));
		assertTrue(m.game.board.stopped);
	}

	@Test
	public void quitWithARankedScoreAsksTheNameFirst() {
		Funny_Balls m = Host.board();
		int score = m.game.board.score = Host.best(m);
		Host.menu(m, m.cmdQuit);
		Host.await("the result", () -> m.confirmForm.isShown());
		// With a ranked score, Quit waits for the name, and the program ends only after Menu on
		// the table.
		assertFalse(Host.ended(m));
		enterName(m, "Quits");
		assertEquals(score, m.scores.scores[0]);
		m.commandAction(m.cmdMenu, m.scores);
		Host.await("the program to end", () -> Host.ended(m));
	}

	@Test
	public void bestScoresAreReadAgainAtTheNextStart() {
		Funny_Balls m = Host.game();
		int score = Host.best(m);
		// The next MIDlet started by the host must read the table back with "Kept", padded to six
		// characters, as its top row.
		m.scores.addScore("Kept", score);
		Funny_Balls n = Host.start();
		Host.await("the game", () -> n.gameRunning);
		assertEquals(score, n.scores.scores[0]);
		assertEquals("Kept  ", name(n, 0));
	}

	@Test
	public void unreadableTableShowsOnlyTheErrorForm() throws Exception {
		// A zero score never ranks, so when Host.start destroys this game it stores nothing that
		// would rewrite the prepared store.
		Host.game().game.board.score = 0;
		try {
			RecordStore.deleteRecordStore("BestScores");
		} catch (RecordStoreNotFoundException e) {
		}
		RecordStore rs = RecordStore.openRecordStore("BestScores", true);
		// The store then holds a single ten-byte record that the table reader cannot use; startup
		// shows only the error form, never starts the game, and Menu ends the program.
		rs.addRecord(new byte[10], 0, 10);
		rs.closeRecordStore();
		try {
			Funny_Balls m = Host.start();
			Host.await("the error form", () -> m.errorForm != null && m.errorForm.isShown());
			assertFalse(m.gameRunning);
			m.commandAction(m.cmdMenu, m.errorForm);
			Host.await("the program to end", () -> Host.ended(m));
		} finally {
			RecordStore.deleteRecordStore("BestScores");
		}
	}

	@Test
	public void failedSaveIsRetriedOnQuit() {
		Funny_Balls m = Host.board();
		// The file-backed record store lives at this path, and a directory of the same name makes
		// saving the table fail.
		File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/BestScores.rs");
		store.delete();
		assertTrue(store.mkdir());
		try {
			m.scores.addScore("Lost", Host.best(m));
			// After the failed save, the loading flag stays set and Quit shows the error form
			// instead of ending.
			assertTrue(m.scores.loading);
			Host.menu(m, m.cmdQuit);
			Host.await("the error form", () -> m.errorForm.isShown());
			assertFalse(Host.ended(m));
		} finally {
			store.delete();
		}
		// With the directory removed, Menu on the error form lets the program end.
		m.commandAction(m.cmdMenu, m.errorForm);
		Host.await("the program to end", () -> Host.ended(m));
	}

	@Test
	public void hostClosingStoresARankedScore() {
		Funny_Balls m = Host.board();
		int score = m.game.board.score = Host.best(m);
		// Text left in the name box is used when the host closes the game: Host.start destroys
		// this MIDlet, which stops the board and stores the score as "Host  ".
		m.nameBox.setString("Host");
		Host.start();
		assertTrue(m.game.board.stopped);
		assertEquals(score, m.scores.scores[0]);
		assertEquals("Host  ", name(m, 0));
	}
}
