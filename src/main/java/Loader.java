/*
 * Builds the game's resources on a background thread while the intro canvas shows progress. run
 * creates the texts, the commands, the forms, the name box, the score table and the board in that
 * order, calling step between stages. step blocks while the pause gate is closed, advances the
 * progress bar, and throws once loading is cancelled. A failed score load stops before the board
 * is built and shows the error form. Otherwise the board's images are loaded, the intro stays for
 * two seconds and the game starts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

public final class Loader implements Runnable {

	public Funny_Balls listener;

	public boolean cancelled;

	public final Funny_Balls midlet;

	// initializes the loading thread object
	public Loader(Funny_Balls p, Funny_Balls ch) {
		midlet = p;
		cancelled = false;
		listener = ch;
		// The intro canvas is created here, on the midlet's thread, before the midlet shows it.
		midlet.introCanvas = new IntroCanvas(p);
	}

	// advances the loading
	public final void step() throws Exception {
		// A timeout of 0 waits until setRunning wakes the gate, so a paused midlet holds loading
		// at this point.
		midlet.pauseGate.awaitRunning(0);
		if (cancelled)
			throw new Exception();
		midlet.introCanvas.advance();
		Thread.yield();
	}

	public final void run() {
		String gameName = "Funny Balls";
		try {
			step();
			// Messages also calls step for each line it reads, through the midlet's loader field.
			midlet.messages = new Messages(listener);
			midlet.cmdScores = new Command(midlet.messages.getText(16),
					Command.SCREEN, 1);
			midlet.cmdInfo = new Command(midlet.messages.getText(17),
					Command.SCREEN, 1);
			midlet.cmdPause = new Command(midlet.messages.getText(19),
					Command.SCREEN, 1);
			// Back and Ok share one label, as do Menu and Cancel; only their command types differ.
			midlet.cmdBack = new Command(midlet.messages.getText(14),
					Command.BACK, 1);
			midlet.cmdOk = new Command(midlet.messages.getText(14),
					Command.SCREEN, 1);
			midlet.cmdMenu = new Command(midlet.messages.getText(20),
					Command.OK, 1);
			midlet.cmdCancel = new Command(midlet.messages.getText(20),
					Command.BACK, 1);
			midlet.cmdPlay = new Command(midlet.messages.getText(15),
					Command.SCREEN, 1);
			midlet.cmdQuit = new Command(midlet.messages.getText(18),
					Command.SCREEN, 1);
			step();
			midlet.confirmForm = new Form(midlet.messages.getText(26));
			midlet.confirmForm.addCommand(midlet.cmdMenu);
			midlet.confirmForm.setCommandListener(listener);
			midlet.exitForm = new Form(midlet.messages.getText(26));
			midlet.exitForm.addCommand(midlet.cmdQuit);
			midlet.exitForm.addCommand(midlet.cmdPlay);
			midlet.exitForm.setCommandListener(listener);
			step();
			midlet.nameBox = new TextBox(midlet.messages.getText(25),
					midlet.messages.getText(24), ScoresCanvas.nameLength, 0);
			midlet.nameBox.addCommand(midlet.cmdMenu);
			midlet.nameBox.setCommandListener(listener);
			step();
			midlet.pauseForm = new Form(midlet.messages.getText(21));
			midlet.pauseForm.append(midlet.messages.getText(13));
			midlet.pauseForm.addCommand(midlet.cmdCancel);
			midlet.pauseForm.setCommandListener(listener);
			step();
			midlet.infoForm = new Form(midlet.messages.getText(17));
			midlet.infoForm.append(midlet.messages.getText(12));
			midlet.infoForm.addCommand(midlet.cmdCancel);
			midlet.infoForm.setCommandListener(listener);
			step();
			midlet.errorForm = new Form(gameName);
			midlet.errorForm.append(midlet.messages.getText(22));
			midlet.errorForm.addCommand(midlet.cmdMenu);
			midlet.errorForm.setCommandListener(listener);
			step();
			midlet.scores = new ScoresCanvas(midlet.messages, midlet.display);
			midlet.scores.setCommandListener(listener);
			step();
			// loading stays true when the score store could not be read, so the board is never
			// built and gameRunning stays false.
			if (midlet.scores.loading) {
				midlet.display.setCurrent(midlet.errorForm);
				return;
			}
			midlet.game = new BoardCanvas(listener);
			midlet.game.addCommand(midlet.cmdOk);
			midlet.game.addCommand(midlet.cmdPlay);
			midlet.game.addCommand(midlet.cmdScores);
			midlet.game.addCommand(midlet.cmdInfo);
			midlet.game.addCommand(midlet.cmdQuit);
			midlet.game.addCommand(midlet.cmdPause);
			midlet.game.setCommandListener(listener);
			step();
			// Repeats until loadImages returns false.
			while (midlet.game.board.loadImages())
				;
			step();
			// gameRunning is set before the two second busy wait that keeps the intro on screen.
			midlet.gameRunning = true;
			// wyświetl intro animacje 2000ms
			long introStart = System.currentTimeMillis();
			while (introStart + 2000 > System.currentTimeMillis())
				;
			midlet.game.reset();
			midlet.game.start();
			Thread.yield();
			midlet.game.showNotify();

		} catch (Exception e) {
			// A cancelled load ends quietly; any other failure shows the error form, built bare
			// with the quit command when loading failed before it.
			if (!cancelled) {
				if (midlet.errorForm == null) {
					midlet.errorForm = new Form(gameName);
					midlet.errorForm.addCommand(midlet.cmdQuit);
					midlet.errorForm.setCommandListener(listener);
				}
				midlet.display.setCurrent(midlet.errorForm);
			}
		}
	}
}
