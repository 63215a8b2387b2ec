import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A skinnable widget: paints background, image and content, and turns dispatched input into the
 * keyPressed/keyReleased/pointer* hooks.
 */
public class BaseCanvas extends Widget {

	protected void paint(Graphics g) {
		paintBackground(g);
		paintContent(g);
	}

	/** Drawn over the background; nothing by default. */
	protected void paintContent(Graphics g) {
	}

	protected void layout() {
		updateLayout();
		super.layout();
	}

	/** Recomputes size-dependent values when the widget is laid out. */
	protected void updateLayout() {
	}

	protected void reset() {
	}

	protected void restart() {
	}

	/** The content box. */
	public int getBoxWidth() {
		return getWidth();
	}

	public int getBoxHeight() {
		return getHeight();
	}

	/** Font size for lists and lyrics: 0 small, 1 medium, 2 large, 3 bold. */
	public void setStyle(int style) {
		int size = style == 0 ? Font.SIZE_SMALL : style == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
		setFont(Font.getFont(Font.FACE_SYSTEM, style == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size));
		setNeedsLayout(true);
		requestRepaint();
	}

	/** Tells the listener that a list row was chosen. */
	public void fireItemSelected(ListRow item) {
		fireEvent(new Event(item));
	}

	public void forwardKeyDown(int keyCode) {
		keyPressed(keyCode);
	}

	public void forwardKeyUp(int keyCode) {
		keyReleased(keyCode);
	}

	public void handlePointerPress(int x, int y) {
		pointerPressed(x, y);
	}

	public void dispatchPointerDrag(int x, int y) {
		pointerDragged(x, y);
		super.dispatchPointerDrag(x, y);
	}

	public void dispatchPointerRelease(int x, int y) {
		pointerReleased(x, y);
		super.dispatchPointerRelease(x, y);
	}

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	/** The select key (-205); called by the owner of the widget. */
	public void onSelect(int keyCode) {
	}

	/** A key handed over by the owner of the widget. */
	public void handleKey(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}
}
