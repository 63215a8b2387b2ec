import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A widget with a list of elements and a cursor (the list API), which also serves as the child
 * list of screens and menus, plus named children and one current (modal) widget.
 */
public class Component extends BaseCanvas {
	private Vector elements = new Vector();
	private int position = -1;
	private Widget current;
	private Widget defaultWidget;
	private Hashtable named = new Hashtable();

	// list API

	/** False when w is null or already held. The first element becomes the current one. */
	public boolean add(Widget w) {
		if (w == null || elements.contains(w)) {
			return false;
		}
		elements.addElement(w);
		if (position < 0) {
			position = 0;
		}
		return true;
	}

	/** Null when i is out of range. */
	public Widget get(int i) {
		return i >= 0 && i < elements.size() ? (Widget) elements.elementAt(i) : null;
	}

	public int size() {
		return elements.size();
	}

	public int indexOf(Object o) {
		return elements.indexOf(o);
	}

	protected void clear() {
		elements.removeAllElements();
		named.clear();
	}

	public Enumeration elements() {
		return elements.elements();
	}

	/** The current (modal) widget if one is set, else the element at the cursor. */
	public Widget getCurrent() {
		return current != null ? current : get(position);
	}

	public int getPosition() {
		return position;
	}

	/** Clamps i to the elements. */
	public void setPosition(int i) {
		if (i >= elements.size()) {
			i = elements.size() - 1;
		}
		position = i < 0 ? 0 : i;
	}

	public boolean setPositionIfValid(int i) {
		if (i >= 0 && i < elements.size()) {
			position = i;
			return true;
		}
		return false;
	}

	public void moveNext() {
		if (position < elements.size() - 1) {
			position++;
		}
	}

	public void movePrev() {
		if (position > 0) {
			position--;
		}
	}

	/** True if a visible element contains the point (edges excluded). */
	public boolean hitTest(int x, int y) {
		for (int i = 0; i < elements.size(); i++) {
			Widget w = (Widget) elements.elementAt(i);
			if (w.isVisible() && x > w.getX() && y > w.getY()
					&& x < w.getX() + w.getWidth() && y < w.getY() + w.getHeight()) {
				return true;
			}
		}
		return false;
	}

	// child API: the same list, and the child's parent is this widget

	public boolean addChild(Widget w) {
		if (w == null || elements.contains(w)) {
			return false;
		}
		elements.addElement(w);
		w.setParent(this);
		return true;
	}

	public void removeChild(Widget w) {
		if (elements.removeElement(w) && w.getParent() == this) {
			w.setParent(null);
		}
	}

	public Widget getChild(int i) {
		return get(i);
	}

	public int getChildCount() {
		return elements.size();
	}

	public Enumeration getChildren() {
		return elements.elements();
	}

	/** Adds a named child, found again with findChild(key). */
	public void addComponent(String key, Object o) {
		named.put(key, o);
		if (o instanceof Widget) {
			addChild((Widget) o);
		}
	}

	public Object findChild(String key) {
		return named.get(key);
	}

	// screen API

	/** The widget painted on top that gets all input first (a popup), or null. */
	public Widget getModalWidget() {
		return current;
	}

	public Widget getFocused() {
		return current;
	}

	public void setCurrent(BaseCanvas w) {
		current = w;
	}

	public Widget getDefaultWidget() {
		return defaultWidget;
	}

	/** Nothing is drawn from a decoration. */
	public void setDecoration(Rect r) {
	}
}
