/*
 * Holds the 6 by 5 grid of balls and runs the game as a state machine on its own thread, redrawing
 * an off-screen buffer that BoardCanvas copies when painting. A kept swap from BoardCanvas sets
 * state 5; run then steps through 6, 2 (markMatches), 10 to 12 (explosion frames and scoring), 1
 * (dropBalls, repeated until nothing falls), 2 again for new lines, 3 (refillBoard) and 4
 * (checkDeadlock). checkDeadlock ends in 0 for the next move, or in 15 and 16, which lead to the
 * result form. States 13 and 14 hold the intro message, and the pause gate halts the loop between
 * steps while it is closed.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard implements Runnable {
    public int cols;
    public int rows;
    public int ballTypes;
    public int matchLength;
    // cell values: 0 empty, 1..9 ball marked for removal, 11.. ball of colour (value - 11)
    public int[][] board;
    /**
     * Canvas-sized image; drawBoard paints the grid into it and drawFrame copies it before adding
     * the cursor, score and messages.
     */
    public Image buffer;
    public Image[] ballImages;
    public Image[] boomImages;
    public int state;
    public int score;
    public Funny_Balls midlet;
    /**
     * Counts idle 100 ms steps modulo 100 to time the cursor blink.
     */
    public int tick;
    /**
     * Idle steps counted up to a cap of 800, about 80 s; at the cap the cursor is hidden and
     * message 8 appears.
     */
    public int idleTime;
    public boolean stopped;
    public BoardCanvas canvas;
    public Random random;
    public boolean cursorVisible;
    /**
     * Counts down busy steps after the score passes a multiple of 100; the score digits are
     * skipped on odd values, so they blink.
     */
    public int flashTimer;
    /**
     * True after a swap that was undone, until the next handled key; drawFrame then hides the
     * cursor and shows message 10.
     */
    public boolean swapped;
    public int delay;

    /**
     * The buffer is created later by newBoard, which needs the canvas size.
     */
    public GameBoard(Funny_Balls midlet) {
        this.score = 0;
        this.random = new Random();
        this.cols = 6;
        this.rows = 5;
        this.ballTypes = 6;
        this.matchLength = 3;
        this.midlet = midlet;
        this.buffer = null;
        this.board = new int[this.cols][this.rows];
        this.ballImages = new Image[this.ballTypes];
        this.boomImages = new Image[3];
        this.loadImages();
    }

    /**
     * Loads each missing ball and explosion image from numbered resources, e.g. index 0 from
     * /BALL01.png; a failed load leaves the slot null. Returns true if any slot was empty before
     * the call, even if its load failed.
     */
    public final boolean loadImages() {
        boolean create = false;

        for(int i = 0; i < this.ballTypes; ++i) {
            if (this.ballImages[i] == null) {
                create = true;

                String resName = "/BALL0" + (i + 1) + ".png";
                try {
                ballImages[i] = Image.createImage(resName);
                } catch (IOException e) {}
            }
        }

        for(int i = 0; i < 3; ++i) {
            if (this.boomImages[i] == null) {
                create = true;
                String resName = "/boom" + (i + 1) + ".png";
                try {
                boomImages[i] = Image.createImage(resName);
                } catch (IOException e) {}
            }
        }

        return create;
    }

    public final void run() {
        this.stopped = false;
        // Blocks here first while the gate is closed.
        this.midlet.pauseGate.awaitRunning(0);

        while(!this.stopped) {
            int i;
            int j;
            if (this.state > 0) {
                // Busy steps default to 80 ms with the cursor hidden; some branches set a longer
                // sleep.
                this.delay = 80;
                this.tick = 4;
                this.cursorVisible = false;
                if (this.flashTimer > 0) {
                    --this.flashTimer;
                }

                if (this.state == 1) {
                    this.dropBalls();
                } else if (this.state == 2) {
                    this.markMatches();
                } else if (this.state == 3) {
                    this.refillBoard();
                } else if (this.state == 4) {
                    this.checkDeadlock();
                } else if (this.state == 5) {
                    // The pair blanked by the state 5 redraw stays blank for 200 ms, because the
                    // next redraw is skipped for state 6; then the swapped balls show for 500 ms
                    // before the line search.
                    this.delay = 200;
                    this.state = 6;
                } else if (this.state == 6) {
                    this.delay = 500;
                    this.state = 2;
                } else if (this.state == 10) {
                    // The redraw after each step draws boomImages[state - 10], so frames 1, 2 and
                    // 3 follow markMatches, this step and the next.
                    ++this.state;
                } else if (this.state == 11) {
                    ++this.state;
                } else if (this.state == 12) {
                    // Clears every marked cell and counts it; the score rises by 5 * (count - 2),
                    // so 3 cells give 5, 4 give 10 and a cross of 5 gives 15.
                    j = 0;

                    for(i = 0; i < this.cols; ++i) {
                        for(int k = 0; k < this.rows; ++k) {
                            if (this.board[i][k] > 0 && this.board[i][k] < 10) {
                                this.board[i][k] = 0;
                                ++j;
                            }
                        }
                    }

                    // Starts the blink when the hundreds part changes, e.g. 98 + 5 = 103.
                    if (this.score / 100 < (this.score + 5 * (j - 2)) / 100) {
                        this.flashTimer = 5;
                    }

                    this.score += 5 * (j - 2);
                    this.state = 1;
                } else if (this.state == 13) {
                    // State 14 gets a 5 s sleep and no redraw, so the intro message stays until
                    // this step or a key sets state 0.
                    this.delay = 5000;
                    this.state = 14;
                } else if (this.state == 14) {
                    this.state = 0;
                    // Tick 78 puts the cursor two idle steps before its blink phase.
                    this.tick = 78;
                    this.cursorVisible = true;
                } else if (this.state == 15) {
                    // checkDeadlock entered state 15 with a 3 s sleep during which message 9
                    // shows; 10 ms later state 16 opens the result form.
                    this.delay = 10;
                    this.state = 16;
                } else if (this.state == 16) {
                    this.showResult();
                }

                // Skipping these redraws keeps the intro screen and the blanked swap pair in the
                // buffer.
                if (this.state != 14 && this.state != 6) {
                    this.drawBoard();
                    this.canvas.repaint();
                }
            } else {
                // Idle steps last 100 ms. The cursor is solid for ticks 0 to 79, then shown only
                // when tick / 5 is odd (85 to 89, 95 to 99); the canvas repaints only when
                // visibility changes.
                this.flashTimer = 0;
                this.delay = 100;
                this.tick = (this.tick + 1) % 100;
                if (this.idleTime < 800) {
                    ++this.idleTime;
                }

                boolean visible = this.cursorVisible;
                this.cursorVisible = this.tick < 80 || this.tick / 5 % 2 == 1;
                if (visible != this.cursorVisible) {
                    this.canvas.repaint();
                }
            }

            try {
                Thread.sleep(this.delay);
            } catch (InterruptedException ignored) {
            }

            this.midlet.pauseGate.awaitRunning(0);
        }

    }

    /**
     * Uses confirmForm when scores.findSlot returns a place of 0 or more, else exitForm. The
     * emptied form gets message 5 with the score put in placeholder 1, plus message 6, whose
     * placeholder 1 gets the text of message number slot, or plus message 7; then the form becomes
     * the current screen.
     */
    public final void showResult() {
        Form f;
        if (this.midlet.scores.findSlot(this.score) >= 0) {
            f = this.midlet.confirmForm;
        } else {
            f = this.midlet.exitForm;
        }

        while(f.size() > 0) {
            f.delete(0);
        }

        String s = this.midlet.messages.getText(5);
        s = Messages.replacePlaceholder(s, 1, Integer.toString(this.score));
        if (this.midlet.scores.findSlot(this.score) >= 0) {
            s = s + this.midlet.messages.getText(6);
            s = Messages.replacePlaceholder(s, 1, midlet.messages.getText(this.midlet.scores.findSlot(this.score)));
        } else {
            s = s + this.midlet.messages.getText(7);
        }

        f.append(s);
        this.midlet.display.setCurrent(f);
    }

    /**
     * Redraws the whole buffer: white background, double black frame, and cells at a 15 pixel
     * pitch from offset (5, -1), so column i starts at x = 15i + 6. Marked cells exist only in
     * states 10 to 12, which select the explosion frame.
     */
    public final void drawBoard() {
        int sx = 5;
        int sy = -1;
        int sk = 15;
        Graphics g = this.buffer.getGraphics();
        g.setColor(16777215);
        g.fillRect(0, 0, this.canvas.width, this.canvas.height);
        g.setColor(0);
        g.drawRect(sx - 2, sy, this.cols * sk + 4, sy + this.rows * sk + 3);
        g.drawRect(sx - 1, sy, this.cols * sk + 2, sy + this.rows * sk + 2);

        for(int i = 0; i < this.cols; ++i) {
            for(int j = 0; j < this.rows; ++j) {
                if (this.board[i][j] > 10) {
                    g.drawImage(this.ballImages[this.board[i][j] - 11], i * sk + 1 + sx, j * sk + 1 + sy, Graphics.TOP | Graphics.LEFT);
                } else if (this.board[i][j] > 0) {
                    g.drawImage(this.boomImages[this.state - 10], i * sk + 1 + sx, j * sk + 1 + sy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // During the swap pause both cursor cells are painted white; the second is one step right,
        // or one step down when vertical is 1.
        if (this.state == 5 || this.state == 6) {
            g.setColor(16777215);
            g.fillRect(this.canvas.cursorCol * sk + 1 + sx, 1 + this.canvas.cursorRow * sk + sy, sk - 1, sk - 1);
            g.fillRect((this.canvas.cursorCol + 1 - this.canvas.vertical) * sk + 1 + sx, 1 + (this.canvas.cursorRow + this.canvas.vertical) * sk + sy, sk - 1, sk - 1);
        }

    }

    /**
     * Copies the buffer, then adds a double rectangle around the cursor pair while waiting, before
     * the idle cap and with no undone swap, and the score in a white box centred at the bottom.
     */
    public final void drawFrame(Graphics g) {
        int sx = 5;
        int sy = -1;
        int sk = 15;
        g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        if (this.cursorVisible && this.state == 0 && this.idleTime < 800 && !this.swapped) {
            g.drawRect(this.canvas.cursorCol * sk + 1 + sx, this.canvas.cursorRow * sk + 1 + sy, sk - 2 + (1 - this.canvas.vertical) * sk, sk - 2 + this.canvas.vertical * sk);
            g.drawRect(this.canvas.cursorCol * sk + sx, this.canvas.cursorRow * sk + sy, sk + (1 - this.canvas.vertical) * sk, sk + this.canvas.vertical * sk);
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        String s = "" + this.score;
        g.setColor(16777215);
        g.fillRect((this.canvas.width - g.getFont().stringWidth(s)) / 2 - 1, this.canvas.height - g.getFont().getHeight() - 2, g.getFont().stringWidth(s) + 2, g.getFont().getHeight() + 2);
        g.setColor(0);
        g.drawRect((this.canvas.width - g.getFont().stringWidth(s)) / 2 - 1, this.canvas.height - g.getFont().getHeight() - 2, g.getFont().stringWidth(s) + 2, g.getFont().getHeight() + 2);
        if (this.flashTimer % 2 == 0) {
            g.drawString(s, this.canvas.width / 2, this.canvas.height, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (this.state >= 13 || this.idleTime >= 800 || this.swapped) {
            String msg;
            // 9 for game over (15 and 16), 8 at the idle cap, 10 after an undone swap, otherwise
            // 11, which covers the intro states 13 and 14.
            if (this.state >= 15 || this.idleTime >= 800) {
                if (this.state >= 15) {
                    msg = this.midlet.messages.getText(9);
                } else {
                    msg = this.midlet.messages.getText(8);
                }
            } else if (this.swapped) {
                msg = this.midlet.messages.getText(10);
            } else {
                msg = this.midlet.messages.getText(11);
            }

            this.drawMessage(g, msg);
        }

    }

    /**
     * Splits s at each newline into trimmed lines, so one newline gives two lines, and draws them
     * centred, each on its own row, inside a white box with a black border sized to the widest
     * line.
     */
    private final void drawMessage(Graphics g, String s) {
        int tn = 1;
        int m = 0;
        // This first pass only counts the lines to size the array.
        while (s.indexOf('\n', m) >= 0) {
            m = s.indexOf('\n', m) + 1;
            ++tn;
        }

        String[] ss = new String[tn];
        tn = 0;
        m = 0;

        int i;
        for(i = 0; s.indexOf('\n', m) >= 0; m = s.indexOf('\n', m) + 1) {
            ss[tn] = s.substring(m, s.indexOf('\n', m)).trim();
            ++tn;
        }

        ss[tn] = s.substring(m).trim();
        ++tn;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int maxn = 0;

        for(i = 0; i < tn; ++i) {
            if (maxn < g.getFont().stringWidth(ss[i])) {
                maxn = g.getFont().stringWidth(ss[i]);
            }
        }

        int mh = g.getFont().getHeight();
        g.setColor(0);
        g.drawRect((this.canvas.width - maxn) / 2 - 2, (this.canvas.height - mh * tn) / 2 - 2,  maxn + 3, mh * tn + 3);
        g.setColor(255, 255, 255);
        g.fillRect((this.canvas.width - maxn) / 2 - 1, (this.canvas.height - mh * tn) / 2 - 1,  maxn + 2, mh * tn + 2);
        g.setColor(0);

        for(i = 0; i < tn; ++i) {
            g.drawString(ss[i], (this.canvas.width - g.getFont().stringWidth(ss[i])) / 2, (this.canvas.height - mh * tn) / 2 + i * mh + 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void newBoard() {
        // State must be positive, since checkDeadlock searches only while it is; score serves as
        // the retry flag and is set to 1 when no move exists.
        this.state = 1;
        // regenerate until the board has no ready lines and at least one possible move
        for(this.score = 1; this.score != 0; this.checkDeadlock()) {
            this.score = 0;

            for(int i = 0; i < this.cols; ++i) {
                for(int j = 0; j < this.rows; ++j) {
                    // Cells are filled column by column, top to bottom, so only the two to the
                    // left and the two above are already set; the empty loop rerolls while the new
                    // ball completes three with either.
                    this.board[i][j] = 11 + Math.abs(this.random.nextInt()) % this.ballTypes;

                    for(; i >= 2 && this.board[i - 1][j] == this.board[i][j] && this.board[i - 2][j] == this.board[i][j] || j >= 2 && this.board[i][j - 1] == this.board[i][j] && this.board[i][j - 2] == this.board[i][j]; this.board[i][j] = 11 + Math.abs(this.random.nextInt()) % this.ballTypes) {
                    }
                }
            }
        }

        // The loop exits with score 0 and state 0; 13 then starts the intro.
        this.state = 13;
        this.cursorVisible = true;
        this.tick = 0;
        this.flashTimer = 0;
        this.idleTime = 0;
        this.swapped = false;
        // The buffer is made once and reused by later new games.
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.canvas.width, this.canvas.height);
        }

        this.drawBoard();
    }

    /**
     * Marks horizontal, then vertical, runs of at least matchLength equal colours by reducing each
     * cell to value % 10, ending in state 10 if any run was found and in 3 otherwise. Comparing %
     * 10 lets a run include cells already marked by the other direction, so both lines of a cross
     * are marked. Example: a row 13 13 13 13 14 15 gives a run of 4 at x = 0 and becomes 3 3 3 3
     * 14 15.
     */
    private final void markMatches() {
        this.state = 3;

        int i;
        // A run long enough must start at x at most cols - 3 = 3; starts inside a run recount its
        // tail and leave marked cells unchanged.
        for(int x = 0; x < this.cols - this.matchLength + 1; ++x) {
            for(int y = 0; y < this.rows; ++y) {
                // Empty cells never start a run, and 0 % 10 matches no colour, so they also end
                // one.
                if (this.board[x][y] > 0) {
                    for(i = 0; x + i < this.cols && this.board[x + i][y] % 10 == this.board[x][y] % 10; ++i) {
                    }

                    if (i >= this.matchLength) {
                        this.state = 10;

                        for(int k = x; k < x + i; ++k) {
                            this.board[k][y] %= 10;
                        }
                    }
                }
            }
        }

        for(int x = 0; x < this.cols; ++x) {
            for(int y = 0; y < this.rows - this.matchLength + 1; ++y) {
                if (this.board[x][y] > 0) {
                    for(i = 0; y + i < this.rows && this.board[x][y + i] % 10 == this.board[x][y] % 10; ++i) {
                    }

                    if (i >= this.matchLength) {
                        this.state = 10;

                        for(int k = y; k < y + i; ++k) {
                            this.board[x][k] %= 10;
                        }
                    }
                }
            }
        }

    }

    /**
     * Scans from the second lowest row upward and moves each ball that has an empty cell below it
     * down one row, so a column above a gap drops one row per pass. State stays 1 while anything
     * moved, so the run loop repeats this every 80 ms until all balls rest, then state 2 looks for
     * new lines.
     */
    private final void dropBalls() {
        this.state = 2;

        for(int j = this.rows - 2; j >= 0; --j) {
            for(int i = 0; i < this.cols; ++i) {
                if (this.board[i][j] > 0 && this.board[i][j + 1] == 0) {
                    this.board[i][j + 1] = this.board[i][j];
                    this.board[i][j] = 0;
                    this.state = 1;
                }
            }
        }

    }

    /**
     * Gives each empty cell a random colour, rerolling while it would be the left, middle or right
     * of a horizontal three or the top, middle or bottom of a vertical three. Unfilled neighbours
     * are 0 and never match, so no line includes a newly filled ball; state 4 then looks for a
     * possible move.
     */
    private final void refillBoard() {
        this.state = 4;

        for(int i = 0; i < this.cols; ++i) {
            for(int j = 0; j < this.rows; ++j) {
                if (this.board[i][j] == 0) {
                    for(this.board[i][j] = 11 + Math.abs(this.random.nextInt()) % this.ballTypes; i >= 2 && this.board[i - 1][j] == this.board[i][j] && this.board[i - 2][j] == this.board[i][j] || i < this.cols - 1 && i >= 1 && this.board[i - 1][j] == this.board[i][j] && this.board[i + 1][j] == this.board[i][j] || i < this.cols - 2 && this.board[i + 2][j] == this.board[i][j] && this.board[i + 1][j] == this.board[i][j] || j >= 2 && this.board[i][j - 1] == this.board[i][j] && this.board[i][j - 2] == this.board[i][j] || j < this.rows - 1 && j >= 1 && this.board[i][j - 1] == this.board[i][j] && this.board[i][j + 1] == this.board[i][j] || j < this.rows - 2 && this.board[i][j + 2] == this.board[i][j] && this.board[i][j + 1] == this.board[i][j]; this.board[i][j] = 11 + Math.abs(this.random.nextInt()) % this.ballTypes) {
                    }
                }
            }
        }

    }

    // sets state to 0 when some single swap would form a line; otherwise the game is over
    private final void checkDeadlock() {
        // The scans run only while state is positive, so the first move found stops both.
        int i;
        int j;
        rowPairs:
        for(i = 0; i < this.cols - 1; ++i) {
            for(j = 0; j < this.rows; ++j) {
                if (this.state <= 0) {
                    break rowPairs;
                }

                // Either an adjacent pair (i, i+1) in row j that a same-colour ball can extend
                // into i-1, from i-2 or from the row above or below, or into i+2, from i+3 or from
                // above or below; or a gap pattern at i and i+2 that a ball above or below column
                // i+1 can fill.
                if (this.board[i][j] == this.board[i + 1][j] && (i >= 2 && this.board[i - 2][j] == this.board[i][j] || i >= 1 && j >= 1 && this.board[i - 1][j - 1] == this.board[i][j] || i >= 1 && j < this.rows - 1 && this.board[i - 1][j + 1] == this.board[i][j] || i < this.cols - 3 && this.board[i + 3][j] == this.board[i][j] || i < this.cols - 2 && j >= 1 && this.board[i + 2][j - 1] == this.board[i][j] || i < this.cols - 2 && j < this.rows - 1 && this.board[i + 2][j + 1] == this.board[i][j]) || i < this.cols - 2 && this.board[i][j] == this.board[i + 2][j] && (j >= 1 && this.board[i + 1][j - 1] == this.board[i][j] || j < this.rows - 1 && this.board[i + 1][j + 1] == this.board[i][j])) {
                    this.state = 0;
                }
            }
        }

        columnPairs:
        for(i = 0; i < this.cols; ++i) {
            for(j = 0; j < this.rows - 1; ++j) {
                if (this.state <= 0) {
                    break columnPairs;
                }

                // The same tests turned a quarter turn, for pairs in column i.
                if (this.board[i][j] == this.board[i][j + 1] && (j >= 2 && this.board[i][j - 2] == this.board[i][j] || j >= 1 && i >= 1 && this.board[i - 1][j - 1] == this.board[i][j] || j >= 1 && i < this.cols - 1 && this.board[i + 1][j - 1] == this.board[i][j] || j < this.rows - 3 && this.board[i][j + 3] == this.board[i][j] || j < this.rows - 2 && i >= 1 && this.board[i - 1][j + 2] == this.board[i][j] || j < this.rows - 2 && i < this.cols - 1 && this.board[i + 1][j + 2] == this.board[i][j]) || j < this.rows - 2 && this.board[i][j] == this.board[i][j + 2] && (i >= 1 && this.board[i - 1][j + 1] == this.board[i][j] || i < this.cols - 1 && this.board[i + 1][j + 1] == this.board[i][j])) {
                    this.state = 0;
                }
            }
        }

        // No move found: with score 0, as during newBoard, score becomes 1 to ask for a new board;
        // otherwise the game ends, shown for 3 s as state 15.
        if (this.state > 0) {
            if (this.score == 0) {
                this.score = 1;
            } else {
                this.delay = 3000;
                this.state = 15;
            }
        }

    }
}
