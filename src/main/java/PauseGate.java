/**
 * Blocks callers of awaitRunning until running is true; setRunning changes the flag and wakes one
 * waiting thread.
 */
public class PauseGate {
	public boolean running = false;

	public PauseGate(Funny_Balls p) {
	}

	public final synchronized void setRunning(boolean flag) {
		running = flag;
		notify();
	}

	public final synchronized boolean awaitRunning(int mili) {
		while (!running)
			try {
				wait(mili);
			} catch (InterruptedException ie) {
			}
		return running;
	}
}
