import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: shows one Container at a time through an off-screen buffer, runs the
 * frame loop and transitions, translates keys, and shows and hides other Displayables.
 */
public final class Navigator extends Canvas implements Runnable {
    /** Signalled by ThreadSafeTask when a handed-over task has run. */
    public static final Object lock = new Object();

    private static Navigator instance;
    private static Display display;
    /** Handset family from the IMEI property the phone offers: 1, 2, 3, 6, or 0 for any other. */
    private static final int deviceType = detectDeviceType();

    private Container current;
    /** The Container that had the last key press: the key's release goes to it alone. */
    private Container pressed;
    private Transition transition;
    private boolean transitionStarted;
    private Image buffer;
    /** -1 until setSkin is called: Settings.skinId then applies. */
    private int skinId = -1;
    private boolean hidden;
    private boolean dirty = true;
    private Thread eventThread;

    /** Creates the canvas and starts the frame loop once; later calls do nothing. */
    public static void init(MIDlet midlet) {
        if (instance != null) {
            return;
        }
        display = Display.getDisplay(midlet);
        instance = new Navigator();
        instance.setFullScreenMode(true);
        display.setCurrent(instance);
        // Learn which thread is the event thread.
        display.callSerially(new Runnable() {
            public void run() {
                instance.eventThread = Thread.currentThread();
            }
        });
        new Thread(instance).start();
    }

    public static Navigator getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return display;
    }

    public static int getDeviceType() {
        return deviceType;
    }

    private static int detectDeviceType() {
        if (System.getProperty("com.siemens.IMEI") != null) {
            return 1;
        }
        if (System.getProperty("phone.IMEI") != null) {
            return 2;
        }
        if (System.getProperty("com.nokia.mid.imei") != null) {
            return 3;
        }
        if (System.getProperty("com.sonyericsson.imei") != null || System.getProperty("com.sonyericsson.IMEI") != null) {
            return 6;
        }
        return 0;
    }

    public static void setBacklight(int ms) {
        display.flashBacklight(ms);
    }

    /** Shows a Container; the switch runs on the event thread, and this waits for it. */
    public void show(Container screen) {
        if (isEventThread()) {
            switchTo(screen);
            return;
        }
        ThreadSafeTask task = new ThreadSafeTask(new TrackRunner(this, screen), 0);
        display.callSerially(task);
        synchronized (lock) {
            while (!task.isDone()) {
                try {
                    lock.wait(40L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void show(Displayable d) {
        if (d == this) {
            goBack();
        } else {
            display.setCurrent(d);
        }
    }

    public void showAlert(Alert alert) {
        display.setCurrent(alert, this);
    }

    /** Returns to the canvas and repaints the shown Container. */
    public void goBack() {
        display.setCurrent(this);
        repaintAll();
    }

    /** Replaces the shown Container (TrackRunner calls this on the event thread). */
    void switchTo(Container screen) {
        Container old = current;
        if (old != null && old != screen) {
            old.setVisible(false);
        }
        Image b = getBuffer();
        screen.setBounds(0, 0, b.getWidth(), b.getHeight());
        screen.setVisible(true);
        current = screen;
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        repaintAll();
    }

    public Container getCurrent() {
        return current;
    }

    /** Runs a transition from the next frame on, once its end screen (if a Container) is shown. */
    public void startTransition(Transition t) {
        Transition old = transition;
        if (old != null && old != t) {
            old.reset();
        }
        transitionStarted = false;
        transition = t;
    }

    /** Asks for a paint of the shown Container; it repaints what it holds as dirty. */
    public void repaint(Widget w) {
        dirty = true;
        repaint();
    }

    private void repaintAll() {
        Container c = current;
        if (c != null) {
            c.requestRepaint();
        }
        dirty = true;
        repaint();
    }

    /** An image of the screen as it is now. */
    public Image getFallbackImage() {
        return Image.createImage(getBuffer());
    }

    /** The off-screen image the screens paint into; its size follows the rotation. */
    public Image getBuffer() {
        boolean rotated = getSkinId() == 5;
        int w = rotated ? getHeight() : getWidth();
        int h = rotated ? getWidth() : getHeight();
        Image b = buffer;
        if (b == null || b.getWidth() != w || b.getHeight() != h) {
            buffer = b = Image.createImage(w, h);
        }
        return b;
    }

    /** 0 = upright, 5 = rotated by 90 degrees (Sprite.TRANS_ROT90). */
    public int getSkinId() {
        return skinId < 0 ? Settings.skinId : skinId;
    }

    public void setSkin(int id) {
        skinId = id;
        getBuffer();
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isEventThread() {
        return Thread.currentThread() == eventThread;
    }

    public void invokeLater(Runnable r) {
        display.callSerially(r);
    }

    protected void hideNotify() {
        hidden = true;
        pressed = null;
    }

    protected void showNotify() {
        hidden = false;
        repaintAll();
    }

    protected void sizeChanged(int w, int h) {
        Container c = current;
        if (c != null) {
            Image b = getBuffer();
            c.setBounds(0, 0, b.getWidth(), b.getHeight());
        }
        repaintAll();
    }

    protected void paint(Graphics g) {
        eventThread = Thread.currentThread();
        Image b = getBuffer();
        Transition t = transition;
        if (t != null && transitionStarted) {
            t.paint(b.getGraphics());
        } else if (dirty && current != null) {
            dirty = false;
            current.paint(b.getGraphics());
        }
        if (getSkinId() == 5) {
            g.drawRegion(b, 0, 0, b.getWidth(), b.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(b, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The frame loop: every 50 ms a transition step, or the shown Container's revalidate(). */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (Exception e) {
                Logger.log("FRAME:" + e, true);
            }
            long wait = start + 50 - System.currentTimeMillis();
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame() {
        Container c = current;
        Transition t = transition;
        if (t != null && (!(t.endBounds instanceof Container) || t.endBounds == c)) {
            synchronized (t) {
                if (!transitionStarted) {
                    t.finish();
                    transitionStarted = true;
                }
                if (t.update()) {
                    repaint();
                    return;
                }
                if (transition == t) {
                    transition = null;
                }
                t.reset();
            }
            repaintAll();
        } else if (c != null && !hidden) {
            c.revalidate();
        }
    }

    protected void keyPressed(int keyCode) {
        eventThread = Thread.currentThread();
        Container c = pressed = current;
        if (c != null) {
            c.dispatchKeyPress(translateKey(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        eventThread = Thread.currentThread();
        Container c = current;
        if (c != null && c == pressed) {
            c.dispatchKeyRelease(translateKey(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        eventThread = Thread.currentThread();
        Container c = current;
        if (c != null) {
            c.dispatchKeyHeld(translateKey(keyCode));
        }
    }

    /**
     * -6/-7 soft keys and -8 clear stay; digits, '*' and '#' stay; the other keys with a game
     * action become -201 up, -202 down, -203 left, -204 right, -205 fire; the rest pass as sent.
     */
    private int translateKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7 || keyCode == -8 || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return keyCode;
        }
        switch (action) {
            case UP:
                return -201;
            case DOWN:
                return -202;
            case LEFT:
                return -203;
            case RIGHT:
                return -204;
            case FIRE:
                return -205;
        }
        return keyCode;
    }

    protected void pointerPressed(int x, int y) {
        eventThread = Thread.currentThread();
        Container c = current;
        if (c != null) {
            c.dispatchPointerPress(pointerX(x, y), pointerY(x, y));
        }
    }

    protected void pointerDragged(int x, int y) {
        Container c = current;
        if (c != null) {
            c.dispatchPointerDrag(pointerX(x, y), pointerY(x, y));
        }
    }

    protected void pointerReleased(int x, int y) {
        Container c = current;
        if (c != null) {
            c.dispatchPointerRelease(pointerX(x, y), pointerY(x, y));
        }
    }

    // Screen point to buffer point: undoes the 90 degree rotation of skin 5.
    private int pointerX(int x, int y) {
        return getSkinId() == 5 ? y : x;
    }

    private int pointerY(int x, int y) {
        return getSkinId() == 5 ? getWidth() - 1 - x : y;
    }
}
