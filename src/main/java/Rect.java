/**
 * A rectangle which remembers its bounds.
 */
public final class Rect {
	private int x;
	private int y;
	private int width;
	private int height;

	public Rect() {
		super();
	}

	public Rect(int x, int y, int width, int height) {
		super();
		this.setBounds(x, y, width, height);
	}

	/**
	 * Copies the four fields of other, which must not be null; later changes to either Rect do not
	 * reach the other.
	 */
	public Rect(Rect other) {
		super();
		this.setBounds(other.x, other.y, other.width,
		               other.height);
	}

	/**
	 * Private, so after construction the bounds change only through the single-field setters.
	 */
	private void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final int getWidth() {
		return this.width;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	/** Read as insets (Widget.getPadding): left = x, top = y, right = width. */
	public final int getLeft() {
		return this.x;
	}

	public final int getTop() {
		return this.y;
	}

	public final int getRight() {
		return this.width;
	}

	/**
	 * Edges are inclusive: an equal rectangle, or one touching this one's border from inside,
	 * counts as contained.
	 */
	public final boolean contains(Rect that) {
		int x = that.x;
		int y = that.y;
		int w = that.width;
		int h = that.height;

		if ((this.x <= x) && (this.y <= y) &&
		    ((this.x + this.width) >= (x + w)) &&
		    ((this.y + this.height) >= (y + h))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a new Rect for the overlap, or null when the rectangles do not overlap or either has
	 * a zero or negative width or height. Rectangles that only share an edge give null:
	 * (0,0,10,10) and (10,0,5,5) have right1 10 equal to x2 10.
	 */
	public static Rect intersect(Rect src1, Rect src2) {
		final int x1 = src1.x;
		final int x2 = src2.x;
		final int y1 = src1.y;
		final int y2 = src2.y;
		final int w1 = src1.width;
		final int w2 = src2.width;
		final int h1 = src1.height;
		final int h2 = src2.height;

		Rect dest = null;
		boolean intersects;

		if ((w2 > 0) && (h2 > 0) && (w1 > 0) && (h1 > 0)) {
			int right2 = x2 + w2;
			int bottom2 = y2 + h2;
			int right1 = x1 + w1;
			int bottom1 = y1 + h1;

			//No intersection if one rectangle ends before the other starts.
			intersects = !(((right2 >= x2) && (right2 <= x1)) ||
			               ((bottom2 >= y2) && (bottom2 <= y1)) ||
			               ((right1 >= x1) && (right1 <= x2)) ||
			               ((bottom1 >= y1) && (bottom1 <= y2)));
		} else {
			intersects = false;
		}

		if (intersects) {
			int right1 = x1 + w1;
			int bottom1 = y1 + h1;
			int right2 = x2 + w2;
			int bottom2 = y2 + h2;
			// The overlap starts at the larger origin and ends at the smaller far edge:
			// (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
			int x = (x1 < x2) ? x2 : x1;
			int y = (y1 < y2) ? y2 : y1;
			int w = ((right1 < right2) ? right1 : right2) - x;
			int h = ((bottom1 < bottom2) ? bottom1 : bottom2) - y;

			dest = new Rect(x, y, w, h);
		}
		return dest;
	}
}
