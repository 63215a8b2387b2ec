final class ScreenCloseThread
        extends Thread {
	private ItemListener owner;

	ScreenCloseThread(ItemListener owner) {
		this.owner = owner;
	}

	public final void run() {
		// Resources are released before the callback is cleared and the popup dismissed.
		ItemListener.releaseResources(this.owner);
		this.owner.setCallback(null);

		((MenuScreen) this.owner.getScreen()).dismissPopup();
	}
}
