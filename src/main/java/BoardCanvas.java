/*
 * Turns key presses into moves on a 6 by 5 GameBoard and ties the canvas's show and hide events to
 * the midlet's pause gate. The cursor covers a pair of adjacent cells, side by side or stacked.
 * Keys move it with wrap-around, switch its orientation, or swap the pair, and a swap that forms
 * no line of three is undone. Input counts only while the board state is 0 (waiting) or 14 (intro
 * message). Painting hands the Graphics to the board, which owns the screen buffer and the
 * animation thread that start launches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BoardCanvas extends Canvas {
    public GameBoard board;
    public int cursorCol;
    public int cursorRow;
    // 1 when the cursor selects two vertically adjacent cells, 0 for horizontal
    public int vertical;
    public int cols;
    public int rows;
    public int width;
    public int height;
    public boolean firstStart = true;
    public Funny_Balls midlet;

    public BoardCanvas(Funny_Balls midlet) {
        this.cols = 6;
        this.rows = 5;
        this.midlet = midlet;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.board = new GameBoard(midlet);
        // Must come before reset: newBoard sizes its buffer from width and height, and drawBoard
        // reads the cursor through this link.
        this.board.canvas = this;
        this.reset();
        // 13 is the intro state: the run loop turns it into 14, held for 5 s, and then into 0.
        this.board.state = 13;
    }

    /**
     * Puts a horizontal cursor on cells (2,2) and (3,2) and generates a fresh board.
     */
    public final void reset() {
        this.cursorRow = 2;
        this.cursorCol = 2;
        this.vertical = 0;
        this.board.newBoard();
    }

    public final void paint(Graphics g) {
        this.board.drawFrame(g);
    }

    public final void keyPressed(int keyCode) {
        // Keys do nothing in any other state, such as during animations, before the intro wait
        // starts, or after game over.
        if (this.board.state == 0 || this.board.state == 14) {
            int action = this.getGameAction(keyCode);
            boolean handled = true;
            boolean swap = false;
            // keypad digits override the device's game action mapping
            switch (keyCode) {
                case KEY_NUM1:
                case KEY_NUM3:
                case KEY_NUM7:
                case KEY_NUM9:
                    action = GAME_A;
                    break;
                case KEY_NUM2:
                    action = UP;
                    break;
                case KEY_NUM4:
                    action = LEFT;
                    break;
                case KEY_NUM5:
                    action = FIRE;
                    break;
                case KEY_NUM6:
                    action = RIGHT;
                    break;
                case KEY_NUM8:
                    action = DOWN;
            }

            int tmp;
            switch (action) {
                case UP:
                    // Moves up with wrap-around. A stacked pair has rows - 1 = 4 top positions;
                    // from row 0 it goes to (5 + 0 - 1 - 1) % 4 = 3, the last row where the lower
                    // cell still fits.
                    this.cursorRow = (this.rows + this.cursorRow - this.vertical - 1) % (this.rows - this.vertical);
                    break;
                case LEFT:
                    // A side-by-side pair has cols - 1 = 5 left positions; from column 0 it goes
                    // to (6 + 0 - 2) % 5 = 4, covering columns 4 and 5.
                    this.cursorCol = (this.cols + this.cursorCol - 2 + this.vertical) % (this.cols - 1 + this.vertical);
                    break;
                case RIGHT:
                    this.cursorCol = (this.cursorCol + 1) % (this.cols - 1 + this.vertical);
                    break;
                case DOWN:
                    // Right and down wrap to 0 after the last position where the whole pair fits,
                    // e.g. a stacked pair at row 3 goes to (3 + 1) % 4 = 0.
                    this.cursorRow = (this.cursorRow + 1) % (this.rows - this.vertical);
                    break;
                case FIRE:
                    // State 5 hands the swap to the run loop for its pause and line search; it
                    // stays 5 only if the swap is kept.
                    this.board.state = 5;
                    if (this.vertical == 1) {
                        tmp = this.board.board[this.cursorCol][this.cursorRow];
                        this.board.board[this.cursorCol][this.cursorRow] = this.board.board[this.cursorCol][this.cursorRow + 1];
                        this.board.board[this.cursorCol][this.cursorRow + 1] = tmp;
                    } else {
                        tmp = this.board.board[this.cursorCol][this.cursorRow];
                        this.board.board[this.cursorCol][this.cursorRow] = this.board.board[this.cursorCol + 1][this.cursorRow];
                        this.board.board[this.cursorCol + 1][this.cursorRow] = tmp;
                    }

                    // the swap is kept only if either swapped cell now forms a line of three
                    int x = this.cursorCol;
                    int y = this.cursorRow;
                    // Each clause is false exactly when (x, y) is the left, middle or right cell
                    // of a horizontal three, then the top, middle or bottom of a vertical three;
                    // the bounds tests keep indexes inside the array, so the whole condition holds
                    // only when no such line exists.
                    if ((x < 2 || this.board.board[x - 1][y] != this.board.board[x][y] || this.board.board[x - 2][y] != this.board.board[x][y]) && (x < 1 || x >= this.cols - 1 || this.board.board[x - 1][y] != this.board.board[x][y] || this.board.board[x + 1][y] != this.board.board[x][y]) && (x >= this.cols - 2 || this.board.board[x + 2][y] != this.board.board[x][y] || this.board.board[x + 1][y] != this.board.board[x][y]) && (y < 2 || this.board.board[x][y - 1] != this.board.board[x][y] || this.board.board[x][y - 2] != this.board.board[x][y]) && (y < 1 || y >= this.rows - 1 || this.board.board[x][y - 1] != this.board.board[x][y] || this.board.board[x][y + 1] != this.board.board[x][y]) && (y >= this.rows - 2 || this.board.board[x][y + 2] != this.board.board[x][y] || this.board.board[x][y + 1] != this.board.board[x][y])) {
                        // Moves to the other cell of the pair and repeats the test there.
                        if (this.vertical == 1) {
                            ++y;
                        } else {
                            ++x;
                        }

                        if ((x < 2 || this.board.board[x - 1][y] != this.board.board[x][y] || this.board.board[x - 2][y] != this.board.board[x][y]) && (x < 1 || x >= this.cols - 1 || this.board.board[x - 1][y] != this.board.board[x][y] || this.board.board[x + 1][y] != this.board.board[x][y]) && (x >= this.cols - 2 || this.board.board[x + 2][y] != this.board.board[x][y] || this.board.board[x + 1][y] != this.board.board[x][y]) && (y < 2 || this.board.board[x][y - 1] != this.board.board[x][y] || this.board.board[x][y - 2] != this.board.board[x][y]) && (y < 1 || y >= this.rows - 1 || this.board.board[x][y - 1] != this.board.board[x][y] || this.board.board[x][y + 1] != this.board.board[x][y]) && (y >= this.rows - 2 || this.board.board[x][y + 2] != this.board.board[x][y] || this.board.board[x][y + 1] != this.board.board[x][y])) {
                            // Neither cell is in a line: swapped makes drawFrame show message 10,
                            // the state goes back to waiting and the balls are swapped back.
                            swap = true;
                            this.board.state = 0;
                            if (this.vertical == 1) {
                                tmp = this.board.board[this.cursorCol][this.cursorRow];
                                this.board.board[this.cursorCol][this.cursorRow] = this.board.board[this.cursorCol][this.cursorRow + 1];
                                this.board.board[this.cursorCol][this.cursorRow + 1] = tmp;
                            } else {
                                tmp = this.board.board[this.cursorCol][this.cursorRow];
                                this.board.board[this.cursorCol][this.cursorRow] = this.board.board[this.cursorCol + 1][this.cursorRow];
                                this.board.board[this.cursorCol + 1][this.cursorRow] = tmp;
                            }

                            break;
                        }
                    }
                    break;
                case GAME_A:
                    // After toggling, the cursor steps back a row or column where the new pair
                    // would extend past the bottom or right edge.
                    this.vertical = 1 - this.vertical;
                    if (this.vertical == 1 && this.cursorRow == this.rows - 1) {
                        --this.cursorRow;
                    }

                    if (this.vertical == 0 && this.cursorCol == this.cols - 1) {
                        --this.cursorCol;
                    }
                    break;
                default:
                    handled = false;
            }

            if (handled) {
                // Zero restarts the cursor's solid phase, which lasts 80 idle steps before
                // blinking.
                this.board.tick = 0;
                this.board.swapped = swap;
                // idleTime is reset only when the idle limit was reached or a kept swap left state
                // 0; ordinary moves let it keep counting.
                if (this.board.idleTime >= 800 || this.board.state != 0) {
                    this.board.idleTime = 0;
                }

                this.board.cursorVisible = true;
                // Unless a swap already changed it, the state leaves the intro at once, so the key
                // removes the message without waiting out the 5 s.
                if (this.board.state == 14) {
                    this.board.state = 0;
                }

                // A kept swap needs the buffer redrawn now so the pair appears blanked; in state 0
                // only the cursor, drawn by drawFrame, changes.
                if (this.board.state != 0) {
                    this.board.drawBoard();
                }

                this.repaint();
            }

        }
    }

    public final void stop() {
        // Opening the gate lets a loop waiting in awaitRunning go on, see stopped and leave.
        this.board.stopped = true;
        this.midlet.pauseGate.setRunning(true);
    }

    /**
     * Hiding the canvas closes the gate, which pauses the run loop at its next awaitRunning. A
     * hideNotify while the canvas is still the current screen is no hide: MicroEmulator sends one
     * after showNotify when the current screen is set again (as its menu does before a command).
     */
    public final void hideNotify() {
        if (this.isShown()) {
            return;
        }

        this.midlet.resumable = false;
        this.midlet.pauseGate.setRunning(false);
    }

    /**
     * Reopens the gate so a paused run loop carries on.
     */
    public final void showNotify() {
        this.midlet.resumable = true;
        this.midlet.pauseGate.setRunning(true);
    }

    /**
     * The board thread is started only on the first call. Later calls only show the canvas again,
     * or, when it is already shown, reopen the gate through showNotify.
     */
    public final void start() {
        if (this.isShown()) {
            this.showNotify();
        } else {
            this.midlet.display.setCurrent(this);
        }

        if (this.firstStart) {
            this.firstStart = false;
            (new Thread(this.board)).start();
        }

    }
}
