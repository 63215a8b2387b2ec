import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup menu of ChildItem entries with a cursor. An entry with a submenu opens it through the
 * menu bar (onChildChanged); any other chosen entry has its check toggled when it is checkable,
 * closes the menus and reaches the listener as new Event(entry).
 */
public class Menu extends Item {
	private static final int PAD = 2;

	private int borderColor = 0xFF808080;
	private int highlightColor = 0xFF3060A0;
	private int textColor = 0xFFFFFFFF;
	private int selectedTextColor = 0xFFFFFFFF;
	private int spacing = 2;
	/** The first entry shown. */
	private int top;
	private int pressedIndex = -1;

	public Menu(String name, String label) {
		this(label);
		setName(name);
	}

	public Menu(String label) {
		setText(label);
		// Not fully opaque, so a slide transition captures the whole menu (SlideTransition.captureImage).
		setBackgroundColor(0xF0202020);
	}

	// entries

	/** Adds the entry; its getParent() is then this menu. */
	public void addItem(ChildItem entry) {
		add(entry);
		entry.setParent(this);
	}

	public void removeItem(ChildItem entry) {
		removeChild(entry);
	}

	public ChildItem getItem(int i) {
		return (ChildItem) get(i);
	}

	public int getCount() {
		return size();
	}

	public int getSelectedIndex() {
		return getPosition();
	}

	public void setSelectedIndex(int i) {
		setPosition(i);
		top = 0;
	}

	/** Releases the shared entries so they can join the next menu. */
	public void dispose() {
		for (int i = 0; i < size(); i++) {
			if (get(i).getParent() == this) {
				get(i).setParent(null);
			}
		}
		clear();
		setPosition(0);
	}

	/** Hangs this submenu on its entry (ChildItem.attach). */
	public void setChild(Widget entry) {
		setParent(entry);
	}

	/** Called when the menu bar takes the menu into a slot: it is placed anew when opened. */
	public void attach() {
		setNeedsLayout(true);
	}

	public boolean hasIcon() {
		return getIcon() != null;
	}

	/** The open submenu of the entry at the cursor. */
	public Item getNext() {
		Widget entry = getCurrent();
		if (entry != null && entry.getOwnerWidget() instanceof Menu && entry.getOwnerWidget().isActive()) {
			return (Menu) entry.getOwnerWidget();
		}
		return null;
	}

	/** Opening shows the menu (a footer menu starts hidden) at its first entry; closing also closes its open submenus. */
	public void setFocused(boolean b) {
		if (!b) {
			Item next = getNext();
			if (next != null) {
				((ChildItem) getCurrent()).setSelected(false);
				next.setFocused(false);
			}
			setNeedsLayout(true);
			pressedIndex = -1;
			// The whole screen is repainted, so the menu and the bar's open-state labels go.
			if (isFocused() && getContainer() != null) {
				getContainer().requestRepaint();
			}
		}
		if (b && !isFocused()) {
			setPosition(0);
		}
		super.setFocused(b);
		if (b) {
			setVisible(true);
		}
	}

	// skin

	// The badge, closed look and tile/border indexes of the skin are taken but not drawn: the menu
	// draws its image, colours and spacing.

	public void setBadge(Image badge) {
	}

	public void setLayerState(LayerState state) {
	}

	public void setTileIndex(int i) {
	}

	public void setBorderIndex(int i) {
	}

	/** Low 32 bits: the border; high: the cursor bar. */
	public void setBorderColors(long colors) {
		borderColor = (int) colors;
		highlightColor = (int) (colors >>> 32);
	}

	/** Low 32 bits: the entries' text; high: the text at the cursor. */
	public void setTextColors(long colors) {
		textColor = (int) colors;
		selectedTextColor = (int) (colors >>> 32);
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	// layout and painting

	private Font font() {
		return getFont() != null ? getFont() : Font.getDefaultFont();
	}

	private int rowHeight() {
		return font().getHeight() + spacing;
	}

	private int rows() {
		return (getHeight() - 2 * PAD) / rowHeight();
	}

	/** Sizes the menu to its entries (as many rows as fit the screen); a submenu is placed beside its entry, relative to its menu. */
	protected void layout() {
		Font f = font();
		int w = 0;
		for (int i = 0; i < size(); i++) {
			String s = get(i).getLabel();
			if (s != null && f.stringWidth(s) > w) {
				w = f.stringWidth(s);
			}
		}
		int rh = rowHeight();
		int rows = size();
		Container c = getContainer();
		if (c != null && rows > (c.getHeight() - 2 * rh) / rh) {
			rows = Math.max(1, (c.getHeight() - 2 * rh) / rh);
		}
		setSize(w + 2 * PAD + 2 * rh, rows * rh + 2 * PAD);
		Widget entry = getParent();
		if (entry instanceof ChildItem && entry.getParent() instanceof Menu) {
			Menu menu = (Menu) entry.getParent();
			setLocation(menu.getWidth() - rh, (menu.indexOf(entry) - menu.top) * rh);
		}
		super.layout();
	}

	protected void paint(Graphics g) {
		paintBackground(g);
		Font f = font();
		g.setFont(f);
		int rh = rowHeight();
		for (int i = top; i < size() && i < top + rows(); i++) {
			ChildItem e = getItem(i);
			int y = PAD + (i - top) * rh;
			if (i == getPosition()) {
				g.setColor(highlightColor);
				g.fillRect(PAD, y, getWidth() - 2 * PAD, rh);
				g.setColor(selectedTextColor);
			} else {
				g.setColor(textColor);
			}
			int cy = y + (rh >> 1);
			if (e.checkable) {
				g.drawRect(PAD + 3, cy - 3, 6, 6);
				if (e.isChecked()) {
					g.fillRect(PAD + 5, cy - 1, 3, 3);
				}
			}
			if (e.getLabel() != null) {
				g.drawString(e.getLabel(), PAD + rh, y + (spacing >> 1), Graphics.TOP | Graphics.LEFT);
			}
			if (e.getOwnerWidget() instanceof Menu) {
				int ax = getWidth() - PAD - (rh >> 1);
				g.fillTriangle(ax - 2, cy - 4, ax - 2, cy + 4, ax + 2, cy);
			}
		}
		g.setColor(borderColor);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}

	// input

	/** The open submenu takes the key; otherwise -201/-202 move, -205/-6/-204 choose, -203/-7 close. */
	public void onKey(int keyCode) {
		Item next = getNext();
		if (next != null) {
			next.onKey(keyCode);
			return;
		}
		switch (keyCode) {
		case -201:
			move(-1);
			break;
		case -202:
			move(1);
			break;
		case -205:
		case -6:
		case -204:
			choose(keyCode == -204);
			break;
		case -203:
		case -7:
			close();
			break;
		}
	}

	private void move(int step) {
		if (size() > 0) {
			setPosition((getPosition() + step + size()) % size());
			if (getPosition() < top) {
				top = getPosition();
			} else if (getPosition() >= top + rows()) {
				top = getPosition() - rows() + 1;
			}
			requestRepaint();
		}
	}

	/** Opens the entry's submenu; with onlySubmenu false a plain entry is also chosen. */
	private void choose(boolean onlySubmenu) {
		ChildItem entry = (ChildItem) getCurrent();
		if (entry == null) {
			return;
		}
		if (entry.getOwnerWidget() instanceof Menu) {
			entry.setSelected(true);
			entry.getOwnerWidget().setNeedsLayout(true);
			onChildChanged(entry.getOwnerWidget());
		} else if (!onlySubmenu) {
			if (entry.checkable) {
				entry.setSelected(!entry.isChecked());
			}
			root().setFocused(false);
			fireEvent(new Event(entry));
		}
	}

	/** The top menu of the chain this menu belongs to. */
	private Menu root() {
		Menu root = this;
		while (root.getParent() instanceof ChildItem && root.getParent().getParent() instanceof Menu) {
			root = (Menu) root.getParent().getParent();
		}
		return root;
	}

	/** A submenu is closed through its menu bar (deselecting its entry); a top menu just closes. */
	private void close() {
		Widget entry = getParent();
		if (entry instanceof ChildItem) {
			((ChildItem) entry).setSelected(false);
			onChildChanged(this);
		} else {
			setFocused(false);
		}
	}

	private int rowAt(int y) {
		int i = top + (y - PAD) / rowHeight();
		return y >= PAD && i < size() && i < top + rows() ? i : -1;
	}

	public void pointerPressed(int x, int y) {
		Item next = getNext();
		if (next != null) {
			((ChildItem) getCurrent()).setSelected(false);
			onChildChanged(next);
		}
		pressedIndex = rowAt(y);
		if (pressedIndex >= 0) {
			setPosition(pressedIndex);
			requestRepaint();
		}
	}

	public void pointerReleased(int x, int y) {
		// A tap on an entry acts as the select key, sent through the menu bar so it closes too.
		if (pressedIndex >= 0 && pressedIndex == rowAt(y) && x >= 0 && x < getWidth()) {
			if (root().getOwnerWidget() != null) {
				root().getOwnerWidget().onKey(-205);
			} else {
				choose(false);
			}
		}
		pressedIndex = -1;
	}
}
