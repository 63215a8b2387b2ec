/*
 * Acts on the owner's default command only, and only while the owner is enabled; it repaints and
 * notifies state change just when clearKey reports success.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/** Clears a KeyCaptureItem's key when its clear command is chosen. */
public final class KeyCaptureListener implements ItemCommandListener {
    private final KeyCaptureItem owner;

    public KeyCaptureListener(KeyCaptureItem owner) {
        this.owner = owner;
    }

    public void commandAction(Command c, Item item) {
        // The && order ensures clearKey runs only after both checks pass, so a disabled item or
        // another command changes nothing.
        if (c == KeyCaptureItem.getDefaultCommand(owner) && KeyCaptureItem.isEnabled(owner)
                && KeyCaptureItem.clearKey(owner, 0)) {
            KeyCaptureItem.repaintItem(owner);
            owner.notifyStateChanged();
        }
    }
}
