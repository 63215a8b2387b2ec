/**
 * Runs a handler and signals <code>Navigator.lock</code>
 * once it is done.
 */
final class ThreadSafeTask
        implements Runnable {
	/**
	 * Indicates that the Task is complete
	 */
	private boolean done = false;

	/**
	 * The handler to run.
	 */
	private Runnable handler;

	/**
	 * How run() behaves: 0 runs the handler and signals the lock,
	 * 1 runs it ignoring runtime exceptions, 2 waits until done.
	 */
	private int mode;

	/**
	 * Creates a task for the given handler; the mode argument is not used.
	 */
	public ThreadSafeTask(Runnable handler, int mode) {
		super();

		this.handler = handler;
		// Because the mode is fixed at 0, only the first case of run() is reachable.
		this.mode = 0;
	}

	/**
	 * @return true once the handler has run in mode 0.
	 */
	public final boolean isDone() {
		return this.done;
	}

	/**
	 * Runs the handler or waits for it, depending on the mode.
	 */
	public final void run() {
		switch (this.mode) {
		case 0:
			// An exception from the handler skips both the done flag and the notify.
			handler.run();

			// done is set before notify, so a waiter that wakes sees it.
			this.done = true;
			synchronized (Navigator.lock) {
				Navigator.lock.notify();
			}
			break;

		case 1:
			try {
				handler.run();
			} catch (RuntimeException canceled) {
			}
			break;

		case 2:
			while (!this.done) {
				// The 40 ms timeout means a missed notify delays a waiter by at most that long
				// before it rechecks done.
				synchronized (Navigator.lock) {
					try {
						//Try to wake up from time to time!
						Navigator.lock.wait(40L);
					} catch (java.lang.InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}
			break;
		}
	}
}
