/*
 * A form item that records which key the user presses and shows that key's name. keyPressed stores
 * the code at once, and keyRepeated stores it with the 0x10000 held flag. Navigation keys are left
 * to the form. keyReleased notifies the form's listener only if the key differs from the one
 * stored before the press, and revertKey restores that earlier key. While a non-navigation key is
 * down, heldKey keeps focus on the item. keyName builds both the label drawn in paint and a
 * bracketed form used elsewhere.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyCaptureItem extends CustomItem {
	/**
	 * The captured code: 0 means no key, and bit 16 set means it was taken from a held, repeating
	 * key.
	 */
	private int keyCode = 0;
	/**
	 * The value of keyCode when the current press began. keyReleased compares against it and
	 * revertKey restores it.
	 */
	private int lastKey = 0;
	/**
	 * The code of the key now down, or 0 after release. Only traverse reads it.
	 */
	private int heldKey = 0;
	/**
	 * When true, keyRepeated does nothing, so a held key is never stored with the held flag.
	 */
	private boolean fixedRepeat = false;
	/**
	 * Gates every key handler and picks the text colour in paint. The listener reads it through
	 * isEnabled.
	 */
	private boolean enabled = true;
	private Font font;
	private Command defaultCommand;

	public KeyCaptureItem(String label) {
		super(label);
		// init makes this OK command the item's default, so selecting the item sends it to the
		// KeyCaptureListener.
		this.defaultCommand = new Command(StringResources.strings[172], Command.OK, 0);

		init();
	}

	public KeyCaptureItem(String label, boolean fixed) {
		super(label);
		this.defaultCommand = new Command(StringResources.strings[172], Command.OK, 0);
		this.fixedRepeat = fixed;
		init();
	}

	private void init() {
		// The newline and expand hints give the item a full row of its own.
		setLayout(LAYOUT_LEFT | LAYOUT_VCENTER | LAYOUT_NEWLINE_BEFORE | LAYOUT_NEWLINE_AFTER | LAYOUT_EXPAND);
		if (this.font == null) {
			this.font = Font.getDefaultFont();
		}
		super.setDefaultCommand(this.defaultCommand);
		super.setItemCommandListener(new KeyCaptureListener(this));
	}

	protected final boolean traverse(int dir,
			int viewportWidth, int viewportHeight,
			int[] visibleRect) {
		// Returning true while a non-navigation key is held tells the form the item used the
		// traversal, so focus stays here during a capture. A held arrow or fire key still moves
		// focus.
		if ((this.heldKey != 0) && (!isNavKey(this.heldKey)))
			return true;
		return super.traverse(dir,
				viewportWidth, viewportHeight,
				visibleRect);
	}

	protected final int getMinContentWidth() {
		return 150;
	}

	protected final int getMinContentHeight() {
		// One line of the item font plus 2 pixels of padding; the preferred height below matches.
		return this.font.getHeight() + 2;
	}

	protected final int getPrefContentWidth(int height) {
		return 150;
	}

	protected final int getPrefContentHeight(int width) {
		return this.font.getHeight() + 2;
	}

	protected final void paint(Graphics graphics, int width,
			int height) {
		graphics.setColor(13684944);
		graphics.fillRect(0, 0, width, height);
		if (this.enabled)
			graphics.setColor(0);
		else {
			graphics.setColor(13947080);
		}
		graphics.setFont(this.font);
		// The key name is centred at half the width along the top edge.
		graphics.drawString(keyName(this.keyCode, true), width >> 1, 0,
				Graphics.TOP | Graphics.HCENTER);
	}

	public final int getKeyCode() {
		return this.keyCode;
	}

	public final void setKeyCode(int code) {
		this.keyCode = code;
	}

	private boolean updateKey(int code) {
		// Returns true only on a real change, so pressing the already stored key causes no
		// repaint.
		if (code != this.keyCode) {
			this.keyCode = code;
			return true;
		}
		return false;
	}

	protected final void keyPressed(int code) {
		this.heldKey = code;
		// This is saved even when the press is then ignored, so a release with no change sends no
		// notification.
		this.lastKey = this.keyCode;
		if ((!this.enabled) || (isNavKey(code))
				|| (!updateKey(code)))
			return;
		repaint();
	}

	protected final void keyRepeated(int code) {
		// a held key is stored with the 0x10000 flag
		if ((!this.enabled) || (this.fixedRepeat) || (isNavKey(code))
				|| (!updateKey(65536 | code & 0xFFFF)))
			return;
		repaint();
	}

	private boolean isNavKey(int code) {
		int action;
		// A key counts as navigation when its game action is a direction or fire, unless it is the
		// digit for that action. For example, KEY_NUM2 mapped to UP is still captured, while a
		// separate up key is not.
		if ((((action = getGameAction(code)) == Canvas.UP) && (code != Canvas.KEY_NUM2))
				|| ((action == Canvas.DOWN) && (code != Canvas.KEY_NUM8))
				|| ((action == Canvas.LEFT) && (code != Canvas.KEY_NUM4))
				|| ((action == Canvas.RIGHT) && (code != Canvas.KEY_NUM6))
				|| ((action == Canvas.FIRE) && (code != Canvas.KEY_NUM5)))
			return true;
		return false;
	}

	protected final void keyReleased(int code) {
		this.heldKey = 0;
		// Notifies only when this press changed the key, e.g. lastKey 0x35 and keyCode 0x37.
		if ((this.enabled) && (!isNavKey(code))
				&& (this.keyCode != this.lastKey))
			notifyStateChanged();
	}

	/**
	 * Undoes the last capture without sending a state change.
	 */
	public final void revertKey() {
		this.keyCode = this.lastKey;
		repaint();
	}

	protected final void showNotify() {
		// Repaints on show so the stored key is drawn again when the form returns.
		super.showNotify();
		repaint();
	}

	/**
	 * Example: 0x10035 gives "5" plus the held label when display is true, and "[5.]" when it is
	 * false. Code 10 gives "0xa", and 0 gives StringResources.strings[149] or "".
	 */
	public static String keyName(int code, boolean display) {
		String name = null;
		String suffix;
		if (code == 0)
			suffix = "";
		else {
			suffix = "";
			// A negative code shifts to -1 and gets no suffix. A held soft key still gets one: -6
			// is stored as 65536 | 0xFFFA = 0x1FFFA, which shifts to 1, and the short cast below
			// turns it back into -6.
			if (code >> 16 == 1) {
				if (display)
					suffix = new StringBuffer()
							.append('[').append(StringResources.strings[148])
							.append(']').toString();
				else
					suffix = ".";
			}
			int key;
			// The low 16 bits keep their sign, so soft and joystick keys (negative) match by name.
			switch (key = (short) code) {
			case -6:
				name = "Левый Софт";
				break;
			case -7:
				name = "Правый Софт";
				break;
			case -10:
				name = "Удалить доступ к кнопке";
				break;
			case -11:
				name = "Сохранить";
				break;
			case -201:
				name = "Джой Вверх";
				break;
			case -202:
				name = "Джой Вниз";
				break;
			case -203:
				name = "Джой Влево";
				break;
			case -204:
				name = "Джой Вправо";
				break;
			case -205:
				name = "OK";
				break;
			default:
				// Digits, '#' and '*' print as their own character. Any other code prints as hex
				// of its low 16 bits, e.g. -1 gives "0xffff".
				if (((key < Canvas.KEY_NUM0) || (key > Canvas.KEY_NUM9)) && (key != Canvas.KEY_POUND) && (key != Canvas.KEY_STAR))
					name = new StringBuffer().append("0x")
							.append(Integer.toHexString(key & 0xFFFF)).toString();
				else
					name = String.valueOf((char) key);
			}
		}

		// name stays null only for code 0.
		if (name != null) {
			if (display)
				name = new StringBuffer().append(name).append(suffix).toString();
			else {
				name = new StringBuffer().append('[').append(name).append(suffix)
						.append(']').toString();
			}

		} else if (display) {
			name = StringResources.strings[149];
		} else {
			name = "";
		}
		return name;
	}

	/**
	 * These static helpers give the listener access to the item's private state.
	 */
	static boolean isEnabled(KeyCaptureItem item) {
		return item.enabled;
	}

	static Command getDefaultCommand(KeyCaptureItem item) {
		return item.defaultCommand;
	}

	// the key argument is ignored; the stored key is always cleared
	static boolean clearKey(KeyCaptureItem item, int key) {
		// Returns true only if a key was stored before the call.
		return item.updateKey(0);
	}

	static void repaintItem(KeyCaptureItem item) {
		item.repaint();
	}
}
