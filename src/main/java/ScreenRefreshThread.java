final class ScreenRefreshThread
        extends Thread {
	private ItemListener owner;

	ScreenRefreshThread(ItemListener owner) {
		this.owner = owner;
	}

	public final void run() {
		// The list is refreshed before the menu layer is cleared.
		ItemListener.refreshList(this.owner);
		((MenuScreen) this.owner.getScreen()).clearLayer(Settings.menuLayer);
	}
}
