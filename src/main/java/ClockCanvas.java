import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The key-lock screen: a full-screen clock with the date. The left soft key and then * within two
 * seconds unlock it.
 */
public class ClockCanvas extends Canvas
{
    private String time = "";
    private String date = "";
    private boolean closed;
    /** Ticks of 50 ms left to press * after the left soft key; 0 = not armed. */
    private int armed;

    public ClockCanvas()
    {
        setFullScreenMode(true);
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void tick()
    {
        if (armed > 0 && --armed == 0)
        {
            repaint();
        }
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    protected void keyPressed(int keyCode)
    {
        if (armed > 0 && keyCode == KEY_STAR)
        {
            closed = true;
        }
        armed = keyCode == -6 ? 40 : 0;
        repaint();
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0xFFFFFF);
        g.setFont(big);
        g.drawString(time, w / 2, h / 2 - big.getHeight(), Graphics.HCENTER | Graphics.TOP);
        g.setFont(small);
        g.drawString(date, w / 2, h / 2 + 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x808080);
        g.drawString(StringResources.strings[150], w / 2, 4, Graphics.HCENTER | Graphics.TOP);
        // over the left soft key; then * is asked for
        g.drawString(StringResources.strings[151], 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        if (armed > 0)
        {
            g.setColor(0xFFFF00);
            g.setFont(big);
            g.drawString("*", w / 2, h - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
