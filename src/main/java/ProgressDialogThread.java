import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

/**
 * Thread to show a gauge alert until the owner's task finishes.
 */
final class ProgressDialogThread
        extends Thread {
	private ItemListener owner;

	ProgressDialogThread(ItemListener owner) {
		this.owner = owner;
	}

	/**
	 * Shows the alert and updates its gauge while the task runs.
	 */
	public final void run() {
		Alert alert = new Alert(StringResources.strings[112],
		                        StringResources.strings[192],
		                        null, AlertType.INFO);
		// The alert stays up until it is replaced or changed by another thread.
		alert.setTimeout(Alert.FOREVER);
		// The gauge is non-interactive, with a 0..100 scale.
		Gauge gauge = new Gauge(null, false, 100, 0);
		// MicroEmulator refuses any gauge as an Alert indicator; the alert then shows without it.
		try {
			alert.setIndicator(gauge);
		} catch (IllegalArgumentException e) {
		}
		alert.setCommandListener(this.owner);
		Navigator.getInstance().showAlert(alert);

		// Polls without pausing until the owner clears its task, then shows the gauge as full.
		while (this.owner.getTask() != null) {
			gauge.setValue(Progress.getProgress());
		}
		gauge.setValue(100);
	}
}
