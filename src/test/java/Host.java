import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Starts Funny_Balls in the headless MicroEmulator and brings it to the screen a test needs.
 */
final class Host {

	static final String[] ARGS = { "--rms", "file", "--appclassloader", "system", "Funny_Balls" };

	/** Starts a new Funny_Balls; the host destroys the one running before. */
	static Funny_Balls start() {
		final Object before = MIDletBridge.getCurrentMIDlet();
		Thread t = new Thread(() -> Headless.main(ARGS));
		t.setDaemon(true);
		t.start();
		await("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet() instanceof Funny_Balls);
		return (Funny_Balls) MIDletBridge.getCurrentMIDlet();
	}

	/** The running game, started anew when the last one has ended. */
	static Funny_Balls game() {
		Object c = MIDletBridge.getCurrentMIDlet();
		if (c instanceof Funny_Balls && ((Funny_Balls) c).gameRunning
				&& !((Funny_Balls) c).game.board.stopped)
			return (Funny_Balls) c;
		Funny_Balls m = start();
		await("the game", () -> m.gameRunning);
		return m;
	}

	/** A new board shown with its intro ended by a key: state 0, cursor (2, 2) horizontal. */
	static Funny_Balls board() {
		Funny_Balls m = game();
		GameBoard b = m.game.board;
		if (b.state < 13 || b.state > 14 || b.score != 0 || !m.pauseGate.running) {
			b.score = 0;
			m.pendingAction = 0;
			m.commandAction(m.cmdPlay, m.game);
		}
		await("the intro", () -> b.state == 14 && m.game.isShown());
		m.game.keyPressed('1');
		m.game.keyPressed('1');
		return m;
	}

	/** A board whose thread is held at the pause gate: keys are taken, nothing moves. */
	static Funny_Balls held() {
		Funny_Balls m = board();
		m.pauseApp();
		await("the board thread held", () -> Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
						&& inStack(e.getValue(), "GameBoard")));
		return m;
	}

	/** Sets the cells: '.' a pattern of five colours with no line and no move, 'x' the sixth colour. */
	static void layout(Funny_Balls m, String... rows) {
		for (int j = 0; j < rows.length; j++)
			for (int i = 0; i < rows[j].length(); i++)
				m.game.board.board[i][j] = rows[j].charAt(i) == 'x' ? 16 : 11 + (i + 2 * j) % 5;
	}

	/** Ends the game on a board with no move and waits for the result form. */
	static void gameOver(Funny_Balls m, int score) {
		layout(m, "......", "......", "......", "......", "......");
		m.game.board.score = score;
		m.game.board.state = 4;
		await("the result", () -> m.confirmForm.isShown() || m.exitForm.isShown());
	}

	/**
	 * Chooses the command from the host's menu, as a user does with the Menu soft key. The choice
	 * is made on the host's event thread, where the menu cannot be rebuilt under it.
	 */
	static void menu(Funny_Balls m, Command c) {
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		await("the menu", () -> m.display.getCurrent() instanceof List);
		List list = (List) m.display.getCurrent();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(c.getLabel()))
				list.setSelectedIndex(i, true);
		AtomicBoolean chosen = new AtomicBoolean();
		m.display.callSerially(() -> {
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
			chosen.set(true);
		});
		await("the command", chosen::get);
	}

	/** A score that takes the first place of the table. */
	static int best(Funny_Balls m) {
		return m.scores.scores[0] + 5;
	}

	static boolean ended(Funny_Balls m) {
		return MIDletBridge.getCurrentMIDlet() != m;
	}

	static boolean threadRuns(String cls) {
		return Thread.getAllStackTraces().values().stream().anyMatch(s -> inStack(s, cls));
	}

	private static boolean inStack(StackTraceElement[] stack, String cls) {
		for (StackTraceElement e : stack)
			if (e.getClassName().equals(cls) && e.getMethodName().equals("run"))
				return true;
		return false;
	}

	static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited in vain for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
