import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

final class ResultAlertThread
        extends Thread {
	private ItemListener owner;

	ResultAlertThread(ItemListener owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			// Waits half a second before reading the result; an interrupt only shortens the wait.
			Thread.sleep(500);
		} catch (Exception e) {
		}

		//Find out whether it was successful....
		final boolean opOK = Progress.isSuccessful(this.owner.getTask());

		Displayable current;
		// The message is updated only if an alert is still the current screen. On success the
		// alert closes after 2 seconds; on failure it stays until dismissed.
		if ((current = Navigator.getDisplay().getCurrent()) instanceof Alert) {
					Alert alert = (Alert) current;
					alert.setIndicator(null);

					if (opOK) {
						alert.setType(AlertType.CONFIRMATION);
						alert.setString(StringResources.strings[204]);
						alert.setTimeout(2000);
					} else {
						alert.setString(StringResources.strings[205]);
						alert.setType(AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
					}
		}

		//Enable the changes...
		int index = this.owner.getPlaylist().findIndex(this.owner.getTask());
		Widget row;
		// List items sit one position after their playlist index.
		if (((index >= 0) &&
		     ((row = this.owner.getItem(index + 1)) != null))) {
			row.setFocused(false);

			// The current track keeps the player's index; any other task resets to 0.
			if (this.owner.getTask() == MusicPlayer.getInstance().getCurrentTrack()) {
				//If this task is the current track, keep its current index.
				this.owner.restorePlayState(index, MusicPlayer.getInstance().getCurrentIndex());
			} else {
				this.owner.restorePlayState(index, 0);
			}
			row.setFocused(false);

			//Mark the parent list as changed.
			this.owner.getPlaylist().setModified(true);
		}

		//Mark the task as done.
		this.owner.getTask().running = false;
		// Both the task flag and the current track are cleared whether or not an alert was found.
		this.owner.setTask(null);
	}
}
