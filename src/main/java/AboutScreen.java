/*
 * Shows a list of text lines on a black full-screen canvas and scrolls them upward one pixel every
 * 100 ms on a thread that the constructor starts. That thread raises a pixel offset within the
 * current row and, after each full row step, advances the first visible index; paint reads both
 * fields to place the lines. Scrolling ends and the navigator goes back once, either when the last
 * line has scrolled away or when one of three key codes is released.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Full-screen scrolling text screen, closed by soft keys
public final class AboutScreen extends Canvas implements Runnable {

    private String[] lines;
    private int firstLine;
    private Font font;
    private int lineSpacing = 5;
    private int offset = 0;
    private volatile boolean running = true;

    public AboutScreen() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.lines = new String[]{
            StringDecoder.decode(TTPod.appName),
            StringResources.strings[207] + StringDecoder.decode(TTPod.version),
            StringDecoder.decode(TTPod.aboutText),
            StringDecoder.decode(new int[]{
                -92, -27981, -35800, -21348, -20306, -99
            }),
            StringDecoder.decode(new int[]{
                -85, -74, -72, -36, -74, -84, -75
            }),
            StringDecoder.decode(new int[]{
                -120, -121, -122, -50, -121, -122,
                -119, -119, -109, -56, -110, -123, -122
            }),
            StringDecoder.decode(new int[]{
                -120, -99, -115, -50, -121, -122,
                -119, -119, -109, -56, -110, -123, -122
            })
        };
        this.setFullScreenMode(true);
        // Starts at a negative index of about half a screen of rows, so the text first appears
        // near the middle of the screen. For example, height 320, spacing 5 and font height 15
        // give (325/15)>>1 = 10, so firstLine = -10.
        this.firstLine = -((this.getHeight() + this.lineSpacing) / this.font.getHeight() >> 1);
        new Thread(this).start();
    }

    protected final void paint(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.setFont(this.font);
        int cx = w >> 1;
        int y = 0;
        int stepY = this.font.getHeight() + this.lineSpacing;
        for (int i = this.firstLine; i < this.lines.length; i++) {
            // Negative indices are blank rows that still advance y, which creates the empty
            // lead-in above the first line.
            if (i >= 0 && i < this.lines.length) {
                g.drawString(this.lines[i], cx, y - this.offset, Graphics.TOP | Graphics.HCENTER);
            }
            // The check comes after drawing, so one line below the bottom edge is still drawn and
            // can slide into view as offset grows.
            if (y > this.getHeight()) {
                break;
            }
            y += stepY;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releasing any of these three key codes closes the screen.
        if (keyCode == -7 || keyCode == -8 || keyCode == -11) {
            this.stopScrolling();
        }
    }

    private void stopScrolling() {
        // Clearing running ends the scroll thread's loop; only the first caller goes back.
        synchronized (this) {
            if (!this.running) {
                return;
            }
            this.running = false;
        }
        Navigator.getInstance().goBack();
    }

    public final void run() {
        int stepY = this.font.getHeight() + this.lineSpacing;
        while (this.running) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                // ignore
            }
            this.offset++;
            // offset runs from 0 to stepY inclusive before it wraps, so each row takes stepY+1
            // ticks of 100 ms. For example, stepY 20 gives about 2.1 s per row.
            if (this.offset > stepY) {
                this.offset = 0;
                this.firstLine++;
            }
            // Once every line has scrolled off, the thread closes the screen itself through
            // stopScrolling, which also guards against a key release arriving at the same time.
            if (this.firstLine >= this.lines.length) {
                this.stopScrolling();
                return;
            }
            this.repaint();
        }
    }
}
