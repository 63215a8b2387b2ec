final class ScreenRefreshThread
        extends Thread {
	private ItemListener owner;

	ScreenRefreshThread(ItemListener owner) {
		this.owner = owner;
	}

	public final void run() {
		// The list is refreshed before the popup is hidden.
		ItemListener.refreshList(this.owner);
		((MenuScreen) this.owner.getScreen()).hidePopup(Settings.transitions);
	}
}
