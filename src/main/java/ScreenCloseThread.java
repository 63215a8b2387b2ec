final class ScreenCloseThread
        extends Thread {
	private ItemListener owner;

	ScreenCloseThread(ItemListener owner) {
		this.owner = owner;
	}

	public final void run() {
		// Resources are released before the status bar is cleared and the popup dismissed.
		ItemListener.releaseResources(this.owner);
		this.owner.setStatusBar(null);

		((MenuScreen) this.owner.getScreen()).dismissPopup();
	}
}
