/*
 * Draws and drives a slider: a fill drawn from the start edge up to the middle of a bar, and the
 * bar itself at an offset proportional to position/range. applyModel reads the direction flags,
 * bar size, colors and images from the AnimationData model, and paint uses whatever it last set.
 * Pointer presses and drags map the touch coordinate back to a position clamped to [0, range]. The
 * 0x10 flag mirrors both drawing and pointer mapping, so position 0 sits at the far edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scroll bar on one side of the screen or item.
 */
public final class Slider
extends BaseCanvas
implements ModelHolder {
	private int flags; //Bit 1: vertical; bit 0x10: reversed direction.

	/**
	 * Length of the bar along the axis. applyModel sets it to 0 before reading the model.
	 */
	private int barSize = 10;
	private int position;
	private int range = 100;

	private int fillColor = 0x00000000;

	private Rect imageRegion;
	private Rect fillRegion;

	private Image image;
	private Image fillImage;

	private AnimationData model;

	/**
	 * Creates a new instance of <code>Slider</code>
	 */
	public Slider() {
		super();
	}

	/**
	 * Creates a new instance of <code>Slider</code>
	 * with the given name.
	 */
	public Slider(String name) {
		super();
		setName(name);

		// Field initializers already give position 0 and range 100; this constructor sets them
		// again after naming the widget.
		this.position = 0;
		this.range = 100;
	}

	public final AnimationData getModel() {
		return this.model;
	}

	public final void setModel(AnimationData model) {
		this.model = model;
	}

	/**
	 * Gets the scroll offset.
	 */
	public final int getValue() {
		return this.position;
	}

	/**
	 * Sets the scroll offset.
	 */
	public final void setValue(int position) {
		this.position = position;
	}

	/**
	 * Gets the range over which the thumb can be scrolled.
	 */
	public final int getRange() {
		return this.range;
	}

	/**
	 * Sets the range over which the thumb can be scrolled (at least 1).
	 */
	public final void setMax(int range) {
		// The floor of 1 keeps the division by range in paint from dividing by zero.
		this.range = Math.max(range, 1);
	}

	/**
	 * Draws the scroll bar.
	 */
	protected final void paint(Graphics g) {
		super.paint(g);

		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();

		int barSize = this.barSize;

		// A fill color whose top byte is 255 disables the bar: barSize becomes 0, so travel covers
		// the whole length and the bar drawing below is skipped.
		if (this.fillColor >>> 24 == 255) {
			barSize = 0;
		}

		// A border color whose top byte is not 255 reserves a 1-pixel inset on every side.
		final int inset = this.getBorderColor() >>> 24 != 255? 1: 0;

		//Horizontal scrollbar?
		if ((this.flags & 1) == 0) {
			//
			//position == range => Edge 2
			//position == 0 => Edge 1
			//
			int travel = this.getWidth() - barSize - (inset << 1);
			// setValue does not clamp, so the offset can leave the track; only updatePosition
			// clamps. Example: width 100, bar 10, inset 1 gives 88 of travel, and position 50 of
			// range 100 gives offset 44.
			int offset = travel * this.position / this.range;

			if (this.getThumbColor() >>> 24 != 255) {
				if ((this.flags & 0x10) == 0) {
					// The fill is painted over the whole widget, but clipped to run from the start
					// edge to the middle of the bar.
					g.clipRect(inset, inset, offset + (barSize >> 1),
					           this.getHeight() - (inset << 1));
				} else {
					// Reversed, the bar offset is measured from the right edge, and the clip runs
					// from it to the right side.
					offset = this.getWidth() - (inset << 1) - offset - barSize;
					g.clipRect(offset, inset,
					           this.getWidth() -
					           (inset << 1) -
					           offset +
					           (barSize >> 1),
					           this.getHeight() - (inset << 1));
				}

				this.drawThumb(g);
				g.setClip(oldX, oldY, oldWidth, oldHeight);
			} else if ((this.flags & 0x10) != 0) {
				offset = this.getWidth() - (inset << 1) - offset - barSize;
			}

			if (barSize > 0 && this.fillColor >>> 24 != 255) {
				if (this.fillImage != null) {
					int top;
					int left;
					int height;
					if (this.fillRegion != null) {
						left = this.fillRegion.getX();
						top = this.fillRegion.getY();
						height = this.fillRegion.getHeight();
					} else {
						left = 0;
						top = 0;
						height = this.fillImage.getHeight();
					}

					// Draws barSize pixels of the fill image, taken from the fill region when one
					// is set, with its left edge at offset.
					g.drawRegion(this.fillImage, left, top, barSize, height, 0, offset, 0, 0);
				} else {
					g.setColor(this.fillColor);
					g.fillRoundRect(offset + inset, inset,
					                barSize, this.getHeight() - (inset << 1),
					                this.getArcWidth(), this.getArcHeight());
				}
			}
		} else {
			//Vertical scrollbar...
			int travel = this.getHeight() - barSize - (inset << 1);
			int offset = travel * this.position / this.range;
			if (this.getThumbColor() >>> 24 != 255) {
				if ((this.flags & 0x10) == 0) {
					g.clipRect(inset, inset,
					           this.getWidth() - (inset << 1),
					           offset + (barSize >> 1));
				} else {
					// Reversed example: height 100, bar 10, inset 0 and position 25 of 100 give
					// travel 90 and offset 22. The offset is mirrored to 68, and the clip runs
					// from y 68 for 37 pixels.
					offset = this.getHeight() - (inset << 1) - offset - barSize;
					g.clipRect(inset, offset,
					           this.getWidth() - (inset << 1),
					           this.getHeight() - (inset << 1) - offset +
					           (barSize >> 1));
				}

				this.drawThumb(g);
				g.setClip(oldX, oldY, oldWidth, oldHeight);
			} else if ((this.flags & 0x10) != 0) {
				offset = this.getHeight() - (inset << 1) - offset - barSize;
			}

			if (barSize > 0 && this.fillColor >>> 24 != 255) {
				if (this.fillImage != null) {
					int top;
					int left;
					int width;
					if (this.fillRegion != null) {
						left = this.fillRegion.getX();
						top = this.fillRegion.getY();
						width = this.fillRegion.getWidth();
					} else {
						left = 0;
						top = 0;
						width = this.fillImage.getWidth();
					}

					g.drawRegion(this.fillImage, left, top, width, barSize, 0, 0, offset, 0);
				} else {
					g.setColor(this.fillColor);
					g.fillRoundRect(inset, offset + inset,
					                this.getWidth() - (inset << 1), barSize,
					                this.getArcWidth(), this.getArcHeight());
				}
			}
		}
	}

	/**
	 * Paints the image at the widget's top left, cut to imageRegion when set, or else fills the
	 * whole widget with the thumb color. The caller's clip limits how much shows.
	 */
	private void drawThumb(Graphics g) {
		if (this.image != null) {
			if (this.imageRegion == null) {
				g.drawImage(this.image, 0, 0, 0);
			} else {
				g.drawRegion(this.image,
				             this.imageRegion.getX(), this.imageRegion.getY(),
				             this.imageRegion.getWidth(), this.imageRegion.getHeight(),
				             0, 0, 0, 0);
			}
		} else {
			g.setColor(this.getThumbColor());
			g.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), this.getArcWidth(),
			                this.getArcHeight());
		}
	}

	/**
	 * Values the model leaves out keep what they had, except barSize, which always restarts from
	 * 0. Flags come from layout[0] and the bar size from layout[1]. The thumb color comes from
	 * colors[0][0] and the fill color from colors[1][0]. Images and their clip regions come from
	 * images[0] and images[1].
	 */
	public final void applyModel() {
		this.barSize = 0;

		if (this.model != null) {
			if (this.model.layout != null) {
				this.flags = this.model.layout[0];
				this.barSize = this.model.layout[1];
			}

			if (this.model.colors != null) {
				if (this.model.colors[0] != null) {
					this.setThumbColor(this.model.colors[0][0]);
				}

				if (this.model.colors.length > 1 && this.model.colors[1] != null) {
					this.fillColor = this.model.colors[1][0];
				}
			}

			if (this.model.images != null) {
				if (this.model.images[0] != null) {
					this.image = this.model.images[0].getImage();
					this.imageRegion = this.model.images[0].getClipRegion();
				}

				if (this.model.images.length > 1 && this.model.images[1] != null) {
					this.fillImage = this.model.images[1].getImage();
					this.fillRegion = this.model.images[1].getClipRegion();
				}
			}
		}

		//At least give us something to show in case
		//the layout didn't come through!
		if (this.barSize <= 0) {
			// Without a bar size from the model, the bar takes the fill image's extent along the
			// axis, using its region when one is set. With no fill image it takes the widget's
			// cross size, e.g. 12 for a horizontal slider 12 pixels high.
			if (this.fillImage != null) {
				if ((this.flags & 1) == 0) {
					if (this.fillRegion != null) {
						this.barSize = this.fillRegion.getWidth();
					} else {
						this.barSize = this.fillImage.getWidth();
					}
				} else {
					if (this.fillRegion != null) {
						this.barSize = this.fillRegion.getHeight();
					} else {
						this.barSize = this.fillImage.getHeight();
					}
				}
			} else {
				if ((this.flags & 1) == 0) {
					this.barSize = this.getHeight();
				} else {
					this.barSize = this.getWidth();
				}
			}
		}
	}

	public final void reset() {
		// Releases the images; flags, colors, bar size and the model are kept.
		this.setImage(null);
		this.fillImage = null;
		this.image = null;
	}

	/**
	 * Sets the child widget which displays the current
	 * scroll location.
	 */
	public final void setChild(Widget child) {
		super.setChild(child);
	}

	/**
	 * Gets the child widget which displays the current
	 * scroll location.
	 */
	public final Widget getChild() {
		return super.getChild();
	}

	public final void pointerPressed(int x, int y) {
		// The position is derived from the pointer before the base class handles it.
		this.updatePosition(x, y);
		super.pointerPressed(x, y);
	}

	public final void pointerDragged(int x, int y) {
		this.updatePosition(x, y);
		super.pointerDragged(x, y);
	}

	/**
	 * Clamps the coordinate to [0, length], mirrors it when reversed, and scales it to range. The
	 * widget needs a nonzero length along its axis. Example: width 200, range 100 and x 50 give
	 * 25, or 75 when reversed.
	 */
	private void updatePosition(int x, int y) {
		if ((this.flags & 1) == 0) {
			int length = this.getWidth();
			if ((this.flags & 0x10) == 0) {
				if (x > length) {
					x = length;
				}
				if (x < 0) {
					x = 0;
				}
			} else {
				if (x < 0) {
					x = 0;
				}
				if (x > length) {
					x = length;
				}
				x = length - x;
			}

			this.position = x * this.range / length;
		} else {
			int length = this.getHeight();
			if ((this.flags & 0x10) == 0) {
				if (y > length) {
					y = length;
				}
				if (y < 0) {
					y = 0;
				}
			} else {
				if (y < 0) {
					y = 0;
				}
				if (y > length) {
					y = length;
				}
				y = length - y;
			}

			this.position = y * this.range / length;
		}

		if (this.position < 0) {
			this.position = 0;
		}

		if (this.position > this.range) {
			this.position = this.range;
		}

		this.requestRepaint();
	}
}
