/*
 * Draws a bar with two filled end borders and a thumb placed at value/maxValue of the free travel
 * between them. Style 0 puts the borders at the top and bottom and moves the thumb down the
 * height. Style 1 puts them at the left and right and moves it along the width. Any other style
 * paints only the background. When the base class clears the dirty state, clearDirty first resizes
 * both borders and the thumb from the current size.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar
extends BaseCanvas {
	private int style;
	/**
	 * Each instance gets its own array. getBorders hands out this array itself, clearDirty
	 * overwrites its entries in place, and setBorders replaces it.
	 */
	private int[] borders = {5, 5};
	private int background = 0x00FFFFFF;
	private int foreground = 0x0000FF00;
	private int thumbSize = 5;
	private int value;
	private int maxValue;

	public final int getStyle() {
		return this.style;
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	protected void paint(Graphics g) {
		this.paintBackground(g);

		if (this.style == 0) {
			g.setColor(this.foreground);
			g.fillRect(0, 0, this.getWidth(), this.borders[0]);
			g.fillRect(0, (this.getHeight() - 1) - this.borders[1],
			           this.getWidth(), this.borders[1]);

			g.setColor(this.background);
			g.setColor(this.getThumbColor());
			int travel = this.getHeight() - this.borders[0] - this.borders[1] -
			                this.thumbSize;
			// maxValue must be nonzero, as it divides here. Example: height 100, borders 5 and 5
			// and thumb 5 give travel 85; value 50 of 100 gives offset 42, so the thumb starts at
			// y 47.
			int offset = (travel * this.value) / this.maxValue;
			g.fillRect(0, this.borders[0] + offset, this.getWidth(),
			           this.thumbSize);
		} else if (this.style == 1) {
			g.setColor(this.foreground);
			g.fillRect(0, 0, this.borders[0], this.getHeight());
			g.fillRect((this.getWidth() - this.borders[1]) - 1, 0,
			           this.borders[1], this.getHeight());

			g.setColor(this.background);
			g.setColor(this.getThumbColor());
			int travel = this.getWidth() - this.borders[0] - this.borders[1] -
			                this.thumbSize;
			int offset = (travel * this.value) / this.maxValue;
			g.fillRect(this.borders[0] + offset, 0, this.thumbSize,
			           this.getHeight());
		}
	}

	public final int getValue() {
		return this.value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public final int getMaxValue() {
		return this.maxValue;
	}

	public final void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public final int[] getBorders() {
		return this.borders;
	}

	public final void setBorders(int start, int end) {
		this.borders = new int[] { start, end
		                         };
	}

	public final void setForeground(int color) {
		this.foreground = color;
	}

	public final int getThumbSize() {
		return this.thumbSize;
	}

	public final void setThumbSize(int size) {
		this.thumbSize = size;
	}

	public final void setBackground(int color) {
		this.background = color;
	}

	/**
	 * Recomputes the borders and the thumb size from the
	 * current size before the base class handles the rest.
	 */
	protected final void clearDirty() {
		if (this.style == 0) {
			this.borders[0] = this.borders[1] = this.getWidth();
		} else if (this.style == 1) {
			this.borders[0] = this.borders[1] = this.getHeight();
		}

		// The thumb is twice the first border. For example, width 8 in style 0 makes both borders
		// 8 and the thumb 16.
		this.thumbSize = (this.borders[0] << 1);
		super.clearDirty();
	}
}
