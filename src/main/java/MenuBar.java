/*
 * Shows a bar along the bottom of its parent that holds two menus, one for each soft key (left and
 * right), and shows their labels. When the bar is not focused, a soft-key press picks a slot and
 * opens that slot's menu, with a slide animation if a transition is set. While the bar is focused,
 * keys go to the open menu until that menu closes itself. onChildChanged slides submenus in and
 * out when their ChildItem is checked or unchecked. Pointer presses on a label become the matching
 * soft-key code. The slots array and activeIndex are shared by every method.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuBar extends Widget
{
    /**
     * These fixed labels are painted while either menu is open. setLabels replaces them.
     */
    private String[] labels = { "Язык", "Список" };
    private String caption = null;

    /**
     * Slot 0 belongs to the left soft key (-6) and slot 1 to the right soft key (-7).
     */
    private Menu[] slots = new Menu[2];
    /**
     * Holds the slot chosen by the last soft key. It is kept between calls, so a key other than -6
     * or -7 works on that same slot again.
     */
    private int activeIndex = 0;

    /**
     * A new item is owned by the bar, attached and unfocused, so it starts closed. Passing null
     * releases ownership of the item currently in the slot.
     */
    private void setSlot(Menu item, int slot)
    {
        if (item == null)
        {
            if (slots[slot] != null)
            {
                slots[slot].setOwner(null);
            }
        }
        else
        {
            item.setOwner(this);
            item.attach();
            item.setFocused(false);
        }
        slots[slot] = item;
    }

    public final Menu getLeftItem()
    {
        return slots[0];
    }

    public final Menu getRightItem()
    {
        return slots[1];
    }

    public final void setLeftItem(Menu item)
    {
        setSlot(item, 0);
    }

    public final void setRightItem(Menu item)
    {
        setSlot(item, 1);
    }

    /**
     * Returns null when the slot is empty or its menu is closed, so callers get a menu only while
     * one is open.
     */
    public final Menu getActiveItem()
    {
        if (slots[activeIndex] != null
            && slots[activeIndex].isActive())
        {
            return slots[activeIndex];
        }
        return null;
    }

    /**
     * When focused, the key goes to the open menu. When not focused, the key picks a slot and
     * tries to open its menu.
     */
    public final void onKey(int code)
    {
        if (isFocused())
        {
            if (slots[activeIndex] == null)
            {
                setFocused(false);
                return;
            }
            slots[activeIndex].onKey(code);
            // Choosing a skin, a language or an EQ Save or Delete rebuilds the menus: this old
            // bar's slot, or the menu in it, is emptied and has nothing left to close.
            if (slots[activeIndex] == null || slots[activeIndex].getChildCount() == 0)
            {
                setFocused(false);
                return;
            }
            // The key closed the menu. It slides from its placed position (cx, cy) to a point off
            // screen (tx, ty) before the bar gives up focus.
            if (!slots[activeIndex].isActive())
            {
                if (getTransition() != null)
                {
                    int cx = 0, cy = 0, tx = 0, ty = 0;
                    placeItem(slots[activeIndex]);
                    final int x = getParent().getOriginX();
                    final int y = getParent().getOriginY();
                    cx = x + slots[activeIndex].getX();
                    cy = y + slots[activeIndex].getY();
                    // Example: with origin x 0 and parent width 240, a menu at x 150 is past the
                    // midpoint 120, so tx is 240 and it leaves to the right. A menu at x 10 would
                    // leave to the left by its own width.
                    if ((cx) > ((x) + (getParent().getWidth() >> 1))) tx = x + getParent().getWidth();
                    else tx = x - slots[activeIndex].getWidth();
                    if ((cy + slots[activeIndex].getHeight()) > ((y) + (getParent().getHeight() >> 1))) ty = y + getParent().getHeight();
                    else ty = y - slots[activeIndex].getHeight();
                    // The step sizes are a quarter of the menu's width and height.
                    Transition.start(getTransition(), getParent(), y, x, y, slots[activeIndex], cx, cy, tx, ty, slots[activeIndex].getWidth() >> 2, slots[activeIndex].getHeight() >> 2);
                }
                setFocused(false);
                return;
            }
        }
        else
        {
            // -6 and -7 are the left and right soft keys
            switch (code)
            {
                case -6:
                {
                    activeIndex = 0;
                }
                break;
                case -7:
                {
                    activeIndex = 1;
                }
                break;
            }
            // Keys other than -6 and -7 leave activeIndex unchanged and reopen the last chosen
            // slot.
            if (slots[activeIndex] != null)
            {
                // A menu with no children is never opened or focused.
                if ((slots[activeIndex]).getChildCount() > 0)
                {
                    int cx = 0, cy = 0, tx = 0, ty = 0;
                    placeItem(slots[activeIndex]);
                    if (getTransition() != null)
                    {
                        placeItem(slots[activeIndex]);
                        final int x = getParent().getOriginX();
                        final int y = getParent().getOriginY();
                        cx = x + slots[activeIndex].getX();
                        cy = y + slots[activeIndex].getY();
                        if ((cx) > ((x) + (getParent().getWidth() >> 1))) tx = x + getParent().getWidth();
                        else tx = x - slots[activeIndex].getWidth();
                        if ((cy + slots[activeIndex].getHeight()) > ((y) + (getParent().getHeight() >> 1))) ty = y + getParent().getHeight();
                        else ty = y - slots[activeIndex].getHeight();
                        getTransition().setStartBounds(getParent());
                        // For opening, the endpoints are swapped compared with closing: the menu
                        // slides in from off screen (tx, ty) to its place (cx, cy).
                        Transition.start(getTransition(), getParent(), y, x, y, slots[activeIndex], tx, ty, cx, cy, slots[activeIndex].getWidth() >> 2, slots[activeIndex].getHeight() >> 2);
                    }
                    setFocused(true);
                    slots[activeIndex].setFocused(true);
                    getParent().requestRepaint();
                }
                dismissItem(slots[activeIndex]);
            }
        }
    }

    /**
     * Key-down and key-up go to the active slot's menu whether it is open or not.
     */
    public final void forwardKeyDown(int code)
    {
        if (slots[activeIndex] != null)
        {
            slots[activeIndex].forwardKeyDown(code);
        }
    }

    public final void forwardKeyUp(int code)
    {
        if (slots[activeIndex] != null)
        {
            slots[activeIndex].forwardKeyUp(code);
        }
    }

    /**
     * Any change of focus marks the bar for layout again.
     */
    public final void setFocused(boolean b)
    {
        super.setFocused(b);
        setNeedsLayout(true);
    }

    protected final void paint(Graphics g)
    {
        paintBackground(g);
        Font font = getFont();
        if (font == null)
        {
            font = Font.getDefaultFont();
        }
        g.setFont(font);
        g.setColor(getForeground());
        int left = 2;
        int top = 2;
        int right = 2;
        if (getPadding() != null)
        {
            left = getPadding().getLeft();
            top = getPadding().getTop();
            right = getPadding().getRight();
        }
        // Padding defaults to 2 on each side when none is set. The left label is drawn from the
        // left edge, and the right label ends at the right edge.
        if ((slots[0] != null && slots[0].isActive())
            || (slots[1] != null && slots[1].isActive()))
        {
            g.drawString(labels[0], left, top, Graphics.TOP | Graphics.LEFT);
            g.drawString(labels[1], getWidth() - right, top, Graphics.TOP | Graphics.RIGHT);
        }
        else
        {
            if (slots[0] != null && slots[0].getLabel() != null)
            {
                g.drawString(slots[0].getLabel(), left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (slots[1] != null && slots[1].getLabel() != null)
            {
                g.drawString(slots[1].getLabel(), getWidth() - right, top, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    protected final void layout()
    {
        Font font = getFont();
        if (font == null)
        {
            font = Font.getDefaultFont();
        }
        // Example: with a parent height of 320 and a 16-pixel font, the bar is 18 pixels high and
        // sits at y 301, one pixel above the parent's bottom.
        if (!isLayoutFixed())
        {
            setSize(getParent().getWidth(), font.getHeight() + 2);
            setLocation(0, getParent().getHeight() - getHeight() - 1);
        }
        super.layout();
    }

    /**
     * Acts only on a Menu whose parent is a ChildItem. A checked but closed submenu is opened, and
     * an unchecked but open one is closed. Any other change is passed up to the parent.
     */
    protected final void onChildChanged(Widget widget)
    {
        int cx = 0, cy = 0, ty = 0;
        if (widget instanceof Menu)
        {
            placeItem(widget);
            if (widget.getParent() instanceof ChildItem)
            {
                ChildItem child = (ChildItem)widget.getParent();
                if (child.isChecked() && !widget.isActive())
                {
                    if (getTransition() != null)
                    {
                        if (slots[activeIndex] != null
                            && slots[activeIndex].hasIcon())
                        {
                            // The submenu takes the icon of the menu in the active slot before it
                            // slides in.
                            widget.setIcon(slots[activeIndex].getIcon());
                        }
                        placeItem(widget);
                        final int x = getParent().getOriginX();
                        final int y = getParent().getOriginY();
                        cx = x + widget.getX();
                        cy = y + widget.getY();
                        ty = y + getParent().getHeight();
                        getTransition().setStartBounds(getParent());
                        // The submenu rises from the parent's bottom edge to its place. The
                        // horizontal step is 0. Example: origin y 0, parent height 320 and cy 200
                        // give ty 320 and a vertical step of (320-200)>>2 = 30.
                        Transition.start(getTransition(), getParent(), y, x, y, widget, cx, ty, cx, cy, 0, (ty - cy) >> 2);
                    }
                    widget.setFocused(true);
                    getParent().requestRepaint();
                    return;
                }
                else if (!child.isChecked() && widget.isActive())
                {
                    if (getTransition() != null)
                    {
                        placeItem(widget);
                        final int x = getParent().getOriginX();
                        final int y = getParent().getOriginY();
                        cx = x + widget.getX();
                        cy = y + widget.getY();
                        ty = y + getParent().getHeight();
                        if (widget.getIcon() != null)
                        {
                            // The icon is removed here, so the submenu closes without it. This
                            // undoes the icon it was given when opened.
                            getTransition().setEndBounds(widget);
                            widget.setIcon(null);
                        }
                        // This is the reverse of the open slide: the submenu drops from cy down to
                        // the parent's bottom edge.
                        Transition.start(getTransition(), getParent(), y, x, y, widget, cx, cy, cx, ty, 0, (ty - cy) >> 2);
                    }
                    widget.setFocused(false);
                    getParent().requestRepaint();
                    return;
                }
            }
        }
        getParent().onChildChanged(widget);
    }

    /**
     * Does nothing unless the widget needs layout. In that case it lays the widget out and then
     * positions a Menu. Slot menus are placed just above the bar. A submenu's coordinates are
     * offset by the widget that holds its ChildItem. The result is then clamped inside the parent.
     */
    private void placeItem(Widget widget)
    {
        if (widget.needsLayout())
        {
            widget.layout();
            if (widget instanceof Menu)
            {
                Widget owner = null;
                int left = 2;
                int top = 2;
                int right = 2;
                if (getPadding() != null)
                {
                    left = getPadding().getLeft();
                    top = getPadding().getTop();
                    right = getPadding().getRight();
                }
                if (widget == slots[0])
                {
                    // Here the menu's bottom sits at the bar's top plus the top padding. owner
                    // stays null for slot menus, so the offset below is skipped.
                    widget.setLocation(left, getY() - widget.getHeight() + top);
                }
                else if (widget == slots[1])
                {
                    widget.setLocation(getWidth() - widget.getWidth() - right, getY() - widget.getHeight() + top);
                }
                else if (((owner = widget.getParent()) instanceof ChildItem))
                {
                    owner = owner.getParent();
                }
                if (owner != null)
                {
                    // The submenu's own coordinates are taken as relative to the owner's position.
                    widget.setLocation(owner.getX() + widget.getX(), owner.getY() + widget.getY());
                }
                // A menu that runs past the parent's bottom is moved up to clear the bar, and then
                // kept at y 0 or below.
                if ((widget.getY() + widget.getHeight()) > getParent().getHeight())
                {
                    widget.setY(getParent().getHeight() - widget.getHeight() - getHeight() + top);
                }
                if (widget.getY() < 0)
                {
                    widget.setY(0);
                }
                // If a menu runs past the right edge, a slot menu is right-aligned and a submenu
                // flips to the left of its owner. If the flip goes negative, the submenu is
                // right-aligned instead.
                if ((widget.getX() + widget.getWidth()) > (getParent().getWidth()))
                {
                    if (owner == null)
                    {
                        widget.setX(getParent().getWidth() - widget.getWidth() - right);
                    }
                    else
                    {
                        widget.setX(owner.getX() - widget.getWidth() - right);
                    }
                    if (widget.getX() < 0)
                    {
                        widget.setX(getParent().getWidth() - widget.getWidth() - right);
                    }
                }
                if (widget.getX() < 0)
                {
                    widget.setX(0);
                }
            }
        }
    }

    public final void repaintParent()
    {
        if (getParent() != null)
        {
            getParent().requestRepaint();
        }
    }

    /**
     * Arrays shorter than two are ignored. The array is kept by reference, so later changes to its
     * elements show in paint.
     */
    public final void setLabels(String[] labels)
    {
        if (labels.length >= 2)
        {
            this.labels = labels;
        }
    }

    /**
     * Hit-tests the label widths that paint would draw, choosing the fixed labels or the menus'
     * labels by the same test. A hit on a label calls onKey with the matching soft-key code.
     */
    public final void handlePointerPress(int x, int y)
    {
        Font font = getFont();
        if (font == null)
        {
            font = Font.getDefaultFont();
        }
        int left = 2;
        int top = 2;
        int right = 2;
        int leftWidth = 0;
        int rightWidth = 0;
        if (getPadding() != null)
        {
            left = getPadding().getLeft();
            top = getPadding().getTop();
            right = getPadding().getRight();
        }
        // The vertical hit range runs from top to the bar's height, with both edges excluded.
        int height = getHeight() - top;
        if ((slots[0] != null && slots[0].isActive())
            || (slots[1] != null && slots[1].isActive()))
        {
            if (labels[0] != null)
            {
                leftWidth = font.stringWidth(labels[0]);
            }
            if (labels[1] != null)
            {
                rightWidth = font.stringWidth(labels[1]);
            }
        }
        else
        {
            if (slots[0] != null && slots[0].getLabel() != null)
            {
                leftWidth = font.stringWidth(slots[0].getLabel());
            }
            if (slots[1] != null && slots[1].getLabel() != null)
            {
                rightWidth = font.stringWidth(slots[1].getLabel());
            }
        }
        if (y > top && y < (top + height))
        {
            if (x > left && x < (left + leftWidth))
            {
                onKey(-6);
                return;
            }
            // The right label's area runs leftwards from the right padding edge by the label's
            // width.
            if (x < (getWidth() - right) && x > ((getWidth() - right) - rightWidth))
            {
                onKey(-7);
                return;
            }
        }
    }
}
