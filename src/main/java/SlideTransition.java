import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A transition that slides the old and the new widget
 * between their positions.
 */
public final class SlideTransition
        extends Transition {
	/**
	 * currentX/currentY position the old image and move toward deltaX/deltaY; currentToX/currentToY
	 * position the new image and move toward pivotX/pivotY.
	 */
	private int currentX;
	private int currentY;
	private int currentToX;
	private int currentToY;
	private int stepX;
	private int stepY;
	private int stepToX;
	private int stepToY;

	private Image fromImage = null;
	private Image toImage = null;

	private boolean dirty = false;
	private int duration = 80;
	private int offset = 0;

	/**
	 * Sets the scale and recomputes the animation steps.
	 */
	public final void setScale(int scaleX, int scaleY) {
		// The scale is the step per update, so changing it restarts the animation from its start
		// positions.
		super.setScale(scaleX, scaleY);
		this.captureStart();
	}

	/**
	 * @return <code>true</code> if the layer is still animating.
	 */
	public final boolean update() {
		//Already done animating?
		if ((this.currentToX == this.pivotX) && (this.currentToY == this.pivotY) &&
		    (this.currentX == this.deltaX) && (this.currentY == this.deltaY)) {
			// All four targets are reached, so the animation is finished.
			return false;
		}

		//Not done.  Increment the animation loop.
		if (this.currentX != this.deltaX) {
			this.currentX -= this.stepX;
		}

		if (this.currentY != this.deltaY) {
			this.currentY -= this.stepY;
		}

		if (this.currentToX != this.pivotX) {
			this.currentToX -= this.stepToX;
		}

		if (this.currentToY != this.pivotY) {
			this.currentToY -= this.stepToY;
		}

		//Snap to the target when overshot or not moving.
		if (((this.stepToX > 0) && (this.currentToX < this.pivotX)) //Overshot?
		    || ((this.stepToX < 0) && (this.currentToX > this.pivotX)) //Overshot?
		    || (this.stepToX == 0) //Stuck?
		   ) {
			// Example: currentX 100, target 0, scale 30 steps through 70, 40 and 10, then snaps to
			// 0 instead of going to -20. A zero step means the value already sat on its target.
			this.currentToX = this.pivotX;
		}

		if (((this.stepToY > 0) && (this.currentToY < this.pivotY)) //Overshot?
		    || ((this.stepToY < 0) && (this.currentToY > this.pivotY))
		    || (this.stepToY == 0) //Stuck?
		   ) {
			this.currentToY = this.pivotY;
		}

		if (((this.stepX > 0) && (this.currentX < this.deltaX)) //Overshot?
		    || ((this.stepX < 0) && (this.currentX > this.deltaX)) //Overshot?
		    || (this.stepX == 0) //Stuck?
		   ) {
			this.currentX = this.deltaX;
		}

		if (((this.stepY > 0) && (this.currentY < this.deltaY)) //Overshot?
		    || ((this.stepY < 0) && (this.currentY > this.deltaY)) //Overshot?
		    || (this.stepY == 0) //Stuck?
		   ) {
			this.currentY = this.deltaY;
		}

		//Could still continue...
		return true;
	}

	public final void reset() {
		this.toImage = null;
		this.fromImage = null;

		// Images are dropped before the base reset so the collection below can reclaim them.
		super.reset();

		System.gc();
	}

	/**
	 * @param g           Graphics to paint onto the screen
	 *                    (probably with a ClipRegion defined)
	 */
	public final void paint(Graphics g) {
		//
		//Remember what to clip after rescaling is finished...
		//
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();

		//
		//This clip always is active during the animation.
		//
		if (this.decoration != null) {
			// The decoration replaces the caller's clip for the whole animation. The caller's clip
			// is restored at the end.
			g.setClip(this.decoration.getX(), this.decoration.getY(),
			          this.decoration.getWidth(), this.decoration.getHeight());
		}

		//Draw the initial or final image.
		if (this.fromImage != null) {
			g.drawImage(this.fromImage, this.currentX, this.currentY, 0 /* TopLeft */ );
		} else if (this.startBounds != null) {
			boolean show = false;
			// A distinct end widget is hidden while the start tree is painted, so it is not drawn
			// twice; its visibility is restored afterwards.
			if ((this.endBounds != null) && (this.endBounds != this.startBounds)) {
				show = this.endBounds.isVisible();
				this.endBounds.setVisible(false);
			}

			g.translate(this.currentX, this.currentY);
			this.startBounds.paintTree(g);
			g.translate(-this.currentX, -this.currentY);

			if ((this.endBounds != null) && (this.endBounds != this.startBounds)) {
				this.endBounds.setVisible(show);
			}
		}

		//Draw the initial or final image.
		if (this.toImage != null) {
			g.drawImage(this.toImage, this.currentToX, this.currentToY, 0 /* TopLeft */ );
		} else if (this.endBounds != null) {
			boolean hide = false;
			if ((this.startBounds != null) && (this.endBounds != this.startBounds)) {
				hide = this.startBounds.isVisible();
				this.startBounds.setVisible(false);
			}

			g.translate(this.currentToX, this.currentToY);
			this.endBounds.paintTree(g);
			g.translate(-this.currentToX, -this.currentToY);

			if ((this.startBounds != null) && (this.endBounds != this.startBounds)) {
				this.startBounds.setVisible(hide);
			}
		}

		//
		//Reset the clip to its pre-animation state.
		//
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}

	public final void finish() {
		//Reset the positions and steps.
		this.captureStart();

		if (this.fromImage == null) {
			this.fromImage = SlideTransition.captureImage(this.startBounds);

			if (this.fromImage == null) {
				this.fromImage = Navigator.getInstance().getFallbackImage();
			}
		}

		//If the target hasn't been locked in yet, capture one
		//at the very last possible second!
		if (this.toImage == null) {
			// The end image may stay null; paint then falls back to painting the end widget's
			// tree.
			this.toImage = SlideTransition.captureImage(this.endBounds);
		}

		super.finish();
	}

	/** The old screen's image is slid out in place of a capture. */
	public final void setBackground(Image image) {
		this.fromImage = image;
	}

	public final void setEndBounds(Widget widget) {
		// Capturing happens only when the widget changes; passing the same widget keeps the
		// current image.
		if (widget != this.endBounds) {
			this.toImage = SlideTransition.captureImage(widget);
			super.setEndBounds(widget);
		}
	}

	public final void setStartBounds(Widget widget) {
		// Passing the same widget, or a capture that fails, leaves the fallback image in place.
		if (widget != this.startBounds) {
			this.fromImage = SlideTransition.captureImage(widget);
			super.setStartBounds(widget);
			if (this.fromImage != null) {
				return;
			}
		}
		this.fromImage = Navigator.getInstance().getFallbackImage();
	}


	/**
	 * Resets the current positions to their starting values
	 * and computes the step for each of them.
	 */
	private void captureStart() {
		// Update subtracts the step, so the sign is chosen to point each value toward its target.
		this.currentX = this.endX;
		this.currentY = this.endY;
		this.currentToX = this.startX;
		this.currentToY = this.startY;

		if (this.currentX > this.deltaX) {
			this.stepX = this.scaleX; //Animating downward
		} else if (this.currentX < this.deltaX) {
			this.stepX = -this.scaleX; //Animating upward
		} else {
			this.stepX = 0; //Hanging in place
		}

		if (this.currentY > this.deltaY) {
			this.stepY = this.scaleY; //Animating downward
		} else if (this.currentY < this.deltaY) {
			this.stepY = -this.scaleY; //Animating upward
		} else {
			this.stepY = 0; //Hanging in place
		}

		if (this.currentToX > this.pivotX) {
			this.stepToX = this.scaleX; //Animating downward
		} else if (this.currentToX < this.pivotX) {
			this.stepToX = -this.scaleX; //Animating upward
		} else {
			this.stepToX = 0; //Hanging in place
		}

		if (this.currentToY > this.pivotY) {
			this.stepToY = this.scaleY; //Animating downward
		} else if (this.currentToY < this.pivotY) {
			this.stepToY = -this.scaleY; //Animating upward
		} else {
			this.stepToY = 0; //Hanging in place
		}
	}

	/**
	 * Queries the widget for its screenshot as an image.
	 * Will lay-out the widget if necessary, to get correct
	 * size, and then clear the dirty flag from the widget.
	 */
	private static Image captureImage(Widget widget) {
		// Returns null for a null widget or when creating or painting the image throws. Catching
		// Throwable also covers running out of memory.
		Image result = null;

		if (widget != null) {
			//Lay out the widget if its size is not known.
			if (widget.needsLayout()) {
				widget.layout();
			}

			//Remove any dirty flag on the widget.
			if (widget.isDirty()) {
				widget.clearDirty();
			}

			try {
				result = Image.createImage(widget.getWidth(), widget.getHeight());

				// A translucent background paints the whole tree. Otherwise only the child is
				// painted, shifted so that its coordinates are relative to the widget.
				if (widget.getBackgroundColor() >>> 24 < 255) {
					widget.paintTree(result.getGraphics());
				} else //Scoot over to the position.
				if (widget.getChild() != null) {
					final Graphics g = result.getGraphics();
					g.translate(-widget.getX(), -widget.getY());
					widget.getChild().paintTree(g);
					g.translate(widget.getX(), widget.getY());
				}
			} catch (Throwable t) { //Image could not be created or painted.
				result = null;
			}
		}
		return result;
	}
}
