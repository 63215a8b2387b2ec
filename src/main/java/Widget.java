import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen element: bounds, state, look, upward links, repaint requests and input
 * dispatch.
 */
public abstract class Widget {
	private String name;
	private String text;
	/** The upward link (getParent); repaints and events go here first, else to the owner. */
	private Widget parent;
	private Widget owner;
	private Widget child;
	private EventListener listener;

	private int x, y, width, height;
	private boolean visible = true;
	private boolean focused;
	private boolean enabled = true;
	/** Set by setEnabled: a menu entry with it is checked and unchecked when chosen. */
	boolean checkable;
	private boolean layoutNeeded = true;
	private boolean layoutFixed;

	private Image image;
	private Image icon;
	private Rect region;
	private int mode;
	private Font font;
	private int color = 0xFFFFFFFF;
	private int unfocusedColor = 0xFF808080;
	private int backgroundColor;
	private int borderColor = 0xFF000000;
	private int thumbColor = 0xFFFFFFFF;
	private int arcWidth, arcHeight;
	private Rect padding;
	private Transition transition;

	// identity and text

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** The caption; the text unless a subclass keeps its own. */
	public String getLabel() {
		return getText();
	}

	public void setTitle(String title) {
		setText(title);
	}

	// links

	public Widget getParent() {
		return parent;
	}

	public void setParent(Widget parent) {
		this.parent = parent;
	}

	public void setOwner(Widget owner) {
		this.owner = owner;
	}

	public final Widget getOwnerWidget() {
		return owner;
	}

	/** Hangs this widget on w: w becomes its owner. */
	public void attachTo(Widget w) {
		owner = w;
	}

	/**
	 * The child; without one, this widget painted at its place in its parent, which is what a
	 * slide transition captures of an opaque screen or dialog.
	 */
	public Widget getChild() {
		if (child != null) {
			return child;
		}
		final Widget self = this;
		return new Widget() {
			protected void paint(Graphics g) {
				g.translate(self.x, self.y);
				self.paintTree(g);
				g.translate(-self.x, -self.y);
			}
		};
	}

	public void setChild(Widget child) {
		this.child = child;
	}

	/** The next widget up: the parent, else the owner. */
	final Widget up() {
		return parent != null ? parent : owner;
	}

	/** The nearest Container above this widget, or null. */
	public Container getContainer() {
		Widget w = up();
		while (w != null && !(w instanceof Container)) {
			w = w.up();
		}
		return (Container) w;
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	public EventListener getListener() {
		return listener;
	}

	/** Hands e to the first listener found from this widget upward. */
	public void fireEvent(Event e) {
		for (Widget w = this; w != null; w = w.up()) {
			if (w.listener != null) {
				w.listener.handleEvent(e);
				return;
			}
		}
	}

	/** Reports a soft-key item as chosen (MusicPlayer handles "EXIT" and "RETN"). */
	public void dismissItem(Menu item) {
		item.fireEvent(new Event(item));
	}

	// geometry

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Bounds given from outside (the skin) are kept by layouts that test isLayoutFixed(). */
	public void setBounds(int x, int y, int width, int height) {
		setLocation(x, y);
		setSize(width, height);
		layoutFixed = true;
	}

	/** Parent-relative bounds, a new Rect on each call. */
	public Rect getBounds() {
		return new Rect(x, y, width, height);
	}

	/** The part to repaint in widget coordinates; null means all of it. */
	public Rect getDirtyRect() {
		return null;
	}

	/** The absolute x of this widget's origin. */
	public int getOriginX() {
		return up() == null ? x : x + up().getOriginX();
	}

	public int getOriginY() {
		return up() == null ? y : y + up().getOriginY();
	}

	// state

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.checkable = enabled;
	}

	/** Nothing reads it: focus is given by the code that opens a widget. */
	public void setFocusable(boolean focusable) {
	}

	/** For a menu: open. */
	public boolean isActive() {
		return isFocused();
	}

	/** Busy while open. */
	public boolean isBusy() {
		return isFocused();
	}

	/** Check state; only menu entries (ChildItem) keep one. */
	public boolean isChecked() {
		return false;
	}

	public void setSelected(boolean checked) {
	}

	// layout, dirty state and repaint

	protected void layout() {
		layoutNeeded = false;
	}

	public boolean needsLayout() {
		return layoutNeeded;
	}

	public void setNeedsLayout(boolean b) {
		layoutNeeded = b;
	}

	public boolean isLayoutFixed() {
		return layoutFixed;
	}

	/** The per-frame step (scroll, animation); true when something moved. */
	public boolean tick() {
		return false;
	}

	/** Asked once per frame for widgets the Container ticks; runs tick(). */
	public boolean isDirty() {
		return tick();
	}

	protected void clearDirty() {
	}

	public void requestRepaint() {
		Widget w = up();
		if (w != null) {
			w.addDirtyRegion(this);
		}
	}

	public void invalidate() {
		requestRepaint();
	}

	protected void addDirtyRegion(Widget w) {
		Widget p = up();
		if (p != null) {
			p.addDirtyRegion(w);
		}
	}

	protected void onChildChanged(Widget w) {
		Widget p = up();
		if (p != null) {
			p.onChildChanged(w);
		}
	}

	// painting

	protected abstract void paint(Graphics g);

	public void paintTree(Graphics g) {
		if (isVisible()) {
			if (needsLayout()) {
				layout();
			}
			paint(g);
		}
	}

	/** Fills the background colour when it is not transparent and draws the image. */
	protected void paintBackground(Graphics g) {
		if ((backgroundColor >>> 24) > 0) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		if (image != null) {
			int w = region != null ? region.getWidth() : image.getWidth();
			int h = region != null ? region.getHeight() : image.getHeight();
			int ix = mode == 1 ? (width - w) >> 1 : 0;
			int iy = mode == 1 ? (height - h) >> 1 : 0;
			if (region != null) {
				g.drawRegion(image, region.getX(), region.getY(), w, h, 0, ix, iy, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// look

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public int getForeground() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getUnfocusedColor() {
		return unfocusedColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int c) {
		backgroundColor = c;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int c) {
		borderColor = c;
	}

	public int getThumbColor() {
		return thumbColor;
	}

	public void setThumbColor(int c) {
		thumbColor = c;
	}

	public int getArcWidth() {
		return arcWidth;
	}

	public int getArcHeight() {
		return arcHeight;
	}

	/** Insets as left = x, top = y, right = width; null means 2 px each. */
	public Rect getPadding() {
		return padding;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/** The part of getImage() that is drawn; null for all of it. */
	public Rect getRegion() {
		return region;
	}

	public void setRegion(Rect region) {
		this.region = region;
	}

	/** Image placement: 1 centres the image, anything else puts it at the top left. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public Transition getTransition() {
		return transition;
	}

	public void setTransition(Transition t) {
		transition = t;
	}

	/** Menu bar effect flags from the skin; the menus are drawn the same either way. */
	public void setEffects(boolean b) {
	}

	public void setAnimatedSelection(boolean b) {
	}

	// input: each dispatch runs the hooks, then tells the listener

	public void onKey(int keyCode) {
	}

	public void forwardKeyDown(int keyCode) {
	}

	public void forwardKeyUp(int keyCode) {
	}

	public void handlePointerPress(int x, int y) {
	}

	public void dispatchKeyPress(int keyCode) {
		forwardKeyDown(keyCode);
		onKey(keyCode);
		fireEvent(new Event(this, keyCode, 0));
	}

	public void dispatchKeyRelease(int keyCode) {
		forwardKeyUp(keyCode);
		fireEvent(new Event(this, keyCode, 1));
	}

	/** A key repeat. */
	public void dispatchKeyHeld(int keyCode) {
		onKey(keyCode);
		fireEvent(new Event(this, keyCode, 2));
	}

	/** Coordinates are relative to this widget, as in every pointer dispatch. */
	public void dispatchPointerPress(int x, int y) {
		handlePointerPress(x, y);
		fireEvent(new Event(this, 3, x, y));
	}

	public void dispatchPointerDrag(int x, int y) {
		fireEvent(new Event(this, 5, x, y));
	}

	public void dispatchPointerRelease(int x, int y) {
		fireEvent(new Event(this, 4, x, y));
	}
}
