import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A transition effect.
 */
public abstract class Transition {

	/** The start boundaries of the transition. */
	protected Widget startBounds;

	/** The finish boundaries of the transition. */
	protected Widget endBounds;

	/** The initial x position of the transition. */
	protected int startX;

	/** The initial y position of the transition. */
	protected int startY;

	/** The x position to measure the transition from. */
	protected int pivotX;

	/** The y position to measure the transition from. */
	protected int pivotY;

	/** The final x position of the transition. */
	protected int endX;

	/** The final y position of the transition. */
	protected int endY;

	/** The change in x position of the transition. */
	protected int deltaX;

	/** The change in y position of the transition. */
	protected int deltaY;

	/** The horizontal scale of the transition. */
	protected int scaleX = 50;

	/** The vertical scale of the transition. */
	protected int scaleY = 50;

	/** Indicates when the transition is finished. */
	private boolean finished;

	/** The decoration of this transition. */
	protected Rect decoration = null;

	public final boolean isFinished() {
		return finished;
	}

	/**
	 * Configures a transition and starts it.
	 * 
	 * @param transition
	 *            to start
	 * @param startBounds
	 *            boundaries at the start of the transition
	 * @param end
	 *            used as both the final x and the final y position
	 * @param deltaX
	 *            change in x position
	 * @param deltaY
	 *            change in y position
	 * @param endBounds
	 *            boundaries at the end of the transition
	 * @param startX
	 *            initial x position
	 * @param startY
	 *            initial y position
	 * @param pivotX
	 *            x position to measure from
	 * @param pivotY
	 *            y position to measure from
	 * @param scaleX
	 *            horizontal scale
	 * @param scaleY
	 *            vertical scale
	 */
	public final static void start(final Transition transition, final Widget startBounds, final int end,
			final int deltaX, final int deltaY, final Widget endBounds, final int startX, final int startY,
			final int pivotX, final int pivotY, final int scaleX, final int scaleY) {
		// The transition's lock is held until the Navigator has it, so code locking the same
		// object sees it either fully configured or not yet started.
		synchronized (transition) {
			transition.startBounds = startBounds;
			transition.endBounds = endBounds;
			// A single end value is used for both x and y.
			transition.setEnd(end, end);
			transition.setDelta(deltaX, deltaY);
			transition.setStart(startX, startY);
			transition.setPivot(pivotX, pivotY);
			transition.setScale(scaleX, scaleY);
			Navigator.getInstance().startTransition(transition);
		}
	}

	/**
	 * Only the bounds, decoration and the finished flag are cleared. Positions, deltas and scale
	 * keep their values.
	 */
	public void reset() {
		endBounds = null;
		startBounds = null;
		decoration = null;
		finished = false;
	}

	public void setScale(final int scaleX, final int scaleY) {
		// The result is always at least 1. For example, -3 gives 3 and 0 gives 1.
		// Integer.MIN_VALUE, whose absolute value stays negative, also gives 1.
		this.scaleX = Math.max(1, Math.abs(scaleX));
		this.scaleY = Math.max(1, Math.abs(scaleY));
	}

	public abstract boolean update();

	public abstract void paint(Graphics g);

	public void finish() {
		finished = true;
	}

	/** An image of the screen being left; used by transitions that slide images. */
	public void setBackground(final Image image) {
	}

	public void setStartBounds(final Widget startBounds) {
		this.startBounds = startBounds;
	}

	public void setEndBounds(final Widget endBounds) {
		this.endBounds = endBounds;
	}

	public final void setStart(final int startX, final int startY) {
		this.startX = startX;
		this.startY = startY;
	}

	public final void setEnd(final int endX, final int endY) {
		this.endX = endX;
		this.endY = endY;
	}

	public final void setDelta(final int deltaX, final int deltaY) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}

	public final void setPivot(final int pivotX, final int pivotY) {
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public final void setDecoration(final Rect decoration) {
		this.decoration = decoration;
	}

}
