/**
 * What a widget tells its listener: a key (types 0 pressed, 1 released, 2 repeated), a pointer
 * (3 pressed, 4 released, 5 dragged), a chosen menu entry (6) or a dialog answer (-1).
 */
public class Event {
	private final Object source;
	private final int type;
	private int keyCode;
	private int x, y;

	/** A chosen menu entry or list row. */
	public Event(Object source) {
		this.source = source;
		this.type = 6;
	}

	public Event(Object source, int keyCode, int type) {
		this.source = source;
		this.keyCode = keyCode;
		this.type = type;
	}

	/** A pointer event at (x, y), relative to the source. */
	public Event(Object source, int type, int x, int y) {
		this.source = source;
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public Object getSource() {
		return source;
	}

	public int getType() {
		return type;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** {x, y}. */
	public int[] getPoint() {
		return new int[] { x, y };
	}
}
