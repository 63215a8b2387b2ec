import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A dialog box shown over a screen: a title, lines of text and one or two answers by mode
 * (1 OK; 2 progress with Cancel; 3 question OK / Cancel; 4 OK / About). The left soft key or
 * fire gives the first answer, the right soft key or clear the second. The answer (1 OK, 2 Cancel,
 * 3 About) is kept for getSelected() and sent to the listener as an Event of type -1; the dialog
 * then closes unless it is busy.
 */
public class MessageDialog extends Popup
{
    private String title;
    private String[] lines;
    private int mode;
    /** 4 = lines aligned left, otherwise centred. */
    private int style;
    private boolean busy;
    private int selected;
    /** The key (or 1 for the pointer) pressed while shown; only its release answers. */
    private int pressedKey;

    public MessageDialog(String name, String title, String[] lines, int mode)
    {
        setName(name);
        this.title = title;
        this.lines = lines;
        this.mode = mode;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setLines(String[] lines)
    {
        this.lines = lines;
    }

    /** The live array: a change to an element shows on the next repaint. */
    public String[] getLines()
    {
        return lines;
    }

    /** Sets the message (kept as the text), shown as lines split at '\r'. */
    public void setMessage(String message)
    {
        setText(message);
        lines = StringDecoder.split(message, '\r');
    }

    /** A new mode also ends the busy state, so the finished dialog can be dismissed. */
    public void setMode(int mode)
    {
        this.mode = mode;
        busy = false;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public int getSelected()
    {
        return selected;
    }

    public boolean isBusy()
    {
        return busy;
    }

    /** While busy an operation runs: the title shows "..." and an answer leaves the dialog open. */
    public void setBusy(boolean busy)
    {
        this.busy = busy;
    }

    /** Fits the height to the title, the lines and the answer row. */
    public void applyModel()
    {
        super.applyModel();
        int rows = (lines != null ? lines.length : 0) + 2;
        setSize(getWidth(), rows * font().getHeight() + 8);
    }

    /** The style holds for one showing. */
    public void close()
    {
        style = 0;
        pressedKey = 0;
        super.close();
    }

    public void keyPressed(int keyCode)
    {
        pressedKey = keyCode;
    }

    /**
     * Answers on the release of a key pressed while shown: the release of the key that opened the
     * dialog does not answer it, and the answering key's release does not reach the screen.
     */
    public void keyReleased(int keyCode)
    {
        if (keyCode != pressedKey)
        {
            return;
        }
        pressedKey = 0;
        if (keyCode == -6 || keyCode == -205)
        {
            answer(true);
        }
        else if (keyCode == -7 || keyCode == -8)
        {
            answer(false);
        }
    }

    public void pointerPressed(int x, int y)
    {
        pressedKey = 1;
    }

    /** A tap on the left half gives the first answer, on the right half the second. */
    public void pointerReleased(int x, int y)
    {
        if (pressedKey == 1)
        {
            pressedKey = 0;
            answer(x < getWidth() / 2);
        }
    }

    private void answer(boolean first)
    {
        selected = mode == 2 ? 2 : first || mode == 1 ? 1 : mode == 4 ? 3 : 2;
        if (!busy && getContainer() instanceof MenuScreen)
        {
            ((MenuScreen) getContainer()).hidePopup(Settings.transitions);
        }
        if (getListener() != null)
        {
            getListener().handleEvent(new Event(this, selected, -1));
        }
    }

    private Font font()
    {
        return getFont() != null ? getFont() : Font.getDefaultFont();
    }

    protected void paintContent(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        Font font = font();
        int fh = font.getHeight();
        g.setFont(font);
        g.setColor(getBorderColor());
        g.drawRect(0, 0, w - 1, h - 1);
        g.setColor(getForeground());
        int y = 2;
        if (title != null)
        {
            g.drawString(busy ? title + "..." : title, w / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        y += fh;
        g.drawLine(2, y, w - 3, y);
        y += 2;
        int x = style == 4 ? 4 : w / 2;
        int anchor = (style == 4 ? Graphics.LEFT : Graphics.HCENTER) | Graphics.TOP;
        for (int i = 0; lines != null && i < lines.length; i++, y += fh)
        {
            if (lines[i] != null)
            {
                g.drawString(lines[i], x, y, anchor);
            }
        }
        String left = mode == 2 ? StringResources.strings[3] : StringResources.strings[1];
        String right = mode == 3 ? StringResources.strings[3] : mode == 4 ? StringResources.strings[56] : null;
        g.drawString(left, 4, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (right != null)
        {
            g.drawString(right, w - 4, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
