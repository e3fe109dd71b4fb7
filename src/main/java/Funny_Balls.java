/*
 * Runs the midlet's lifecycle and handles the commands of its screens. The constructor shows the
 * intro canvas. startApp opens the pause gate and starts a single Loader thread, which builds the
 * texts, commands, forms, score table and board. pauseApp closes the gate, so loading halts at its
 * next step. Once loading sets gameRunning, commandAction moves between the board, the score
 * table, the name box and the forms. pendingAction carries a Play or Quit choice across name
 * entry, so that choice runs once the score has been saved.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Funny_Balls extends MIDlet implements CommandListener {

	public Display display;

	public Messages messages;

	public BoardCanvas game;

	public Form pauseForm, infoForm, errorForm;

	public ScoresCanvas scores;

	public Form confirmForm, exitForm;

	public TextBox nameBox;
	
	// action taken once the name has been entered:
	// 0 - none, 1 - start a new game, 2 - quit
	public int pendingAction = 0;

	public boolean resumable;

	/**
	 * Makes sure only one loader thread is started, however many times startApp is called.
	 */
	public boolean threadStarted = false;

	public boolean gameRunning = false;

	/**
	 * cmdQuit starts as a placeholder so it is non-null and matches in commandAction if the intro
	 * canvas reports a quit before the loader replaces it; the other commands stay null until
	 * then.
	 */
	public Command cmdBack, cmdOk, cmdPlay, cmdScores, cmdInfo, cmdPause,
			cmdMenu, cmdCancel, cmdQuit = new Command("", Command.EXIT, 1);

	public IntroCanvas introCanvas;

	public Loader loader;

	// synchronization of the pause mechanism
	public PauseGate pauseGate;

	public Funny_Balls() {
		display = Display.getDisplay(this);
		// The Loader constructor creates introCanvas, so it has to run before the intro is shown.
		loader = new Loader(this, this);
		pauseGate = new PauseGate(this);
		// show intro
		display.setCurrent(introCanvas);
	}

	// resumes the game
	public final void startApp() throws MIDletStateChangeException {
		if (!gameRunning) {
			pauseGate.setRunning(true);
			if (!threadStarted) {
				threadStarted = true;
				(new Thread(loader)).start();
			}
		} else if (resumable)
			game.start();
	}

	// hibernates the game
	public final void pauseApp() {
		pauseGate.setRunning(false);
	}

	// terminates the program
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		if (gameRunning) {
			if (scores.findSlot(game.board.score) >= 0)
				scores.addScore(nameBox.getString().replace('\n', ' ').trim(),
						game.board.score);
			game.stop();
		} else {
			// Cancels loading and opens the gate, so a loader blocked in step wakes, throws and
			// ends quietly.
			loader.cancelled = true;
			pauseGate.setRunning(true);
		}
	}
	
	
		
	public final void commandAction(Command c, Displayable sender) {
		if (c == cmdCancel)
			c = cmdMenu;
		if (c == cmdOk)
			c = cmdBack;
		// Menu on the score table carries out the choice made before the name was entered: 1 turns
		// it into Play and 2 into Quit.
		if (c == cmdMenu && scores != null && scores.isShown()){
			if (pendingAction == 1)
				c = cmdPlay;	
			else if (pendingAction == 2)
				c = cmdQuit;
			pendingAction = 0;
		}
		if (c == cmdScores) {
			// A highlight of -1 draws every row in bold; only Cancel is left, and it maps to Menu,
			// which falls through to game.start below.
			scores.highlight = -1;
			scores.removeCommand(cmdQuit);
			scores.removeCommand(cmdPlay);
			scores.removeCommand(cmdMenu);
			scores.addCommand(cmdCancel);
			display.setCurrent(scores);
		}
		if (c == cmdInfo)
			display.setCurrent(infoForm);
		if (c == cmdMenu && errorForm.isShown())
			c = cmdQuit;
		if (c == cmdPlay){
			// A new game starts at once from the score table or when the current score does not
			// qualify; otherwise pendingAction 1 is kept and the new game waits until the score
			// table is left with Menu.
			if (scores.isShown() || scores.findSlot(game.board.score) < 0) {
				game.reset();
				game.start();
			}
			else{
				pendingAction = 1;
				game.board.showResult();
			}
			
			return;
		}
		if (c == cmdMenu || c == cmdBack) {
			if (confirmForm.isShown())
				display.setCurrent(nameBox);
			else if (nameBox.isShown()) {
				// do not save anything while the entered name is blank
				if (nameBox.getString().replace('\n', ' ').trim().length() == 0)
					return;
				scores.addScore(nameBox.getString(), game.board.score);
				game.reset();
				// With nothing pending the score table offers Quit and Play; otherwise it offers
				// only Menu, which the mapping at the top resolves into the pending action.
				if (pendingAction == 0) {
					scores.removeCommand(cmdMenu);
					scores.removeCommand(cmdCancel);
					scores.addCommand(cmdQuit);
					scores.addCommand(cmdPlay);
				} else {
					scores.removeCommand(cmdCancel);
					scores.removeCommand(cmdQuit);
					scores.removeCommand(cmdPlay);
					scores.addCommand(cmdMenu);
				}
				display.setCurrent(scores);
				// strip the newline characters from the entered name
				nameBox.setString(nameBox.getString().replace('\n', ' ').trim());
			} else
				game.start();
			return;
		}
		if (c == cmdPause && game.board.state != 0x10) {
			pauseApp();
			display.setCurrent(pauseForm);
			// Cleared so a system resume through startApp does not restart the game behind the
			// pause form; the form's Cancel becomes Menu and restarts it through start.
			resumable = false;
			return;
		}
		if (c == cmdQuit) {
			if (!gameRunning || errorForm.isShown() || scores.isShown()
					|| scores.findSlot(game.board.score) < 0){
				// From the board, a score save that has not completed is retried; save leaves
				// loading true when it fails, and then the error form is shown instead of exiting.
				if (sender == game && scores.loading && !errorForm.isShown()) {
					scores.save();
					if (scores.loading) {
						display.setCurrent(errorForm);
						return;
					}
				}
				if (gameRunning && game != null)
					game.stop();
				loader.cancelled = true;
				notifyDestroyed();
			}
			else{
				pendingAction = 2;
				game.board.showResult();
			}
		}
	}
}
