final class SaveGameThread
        extends Thread {
	private ItemListener owner;

	SaveGameThread(ItemListener owner) {
		this.owner = owner;
	}

	public final void run() {
		new SaveFiles();
		boolean okToExit = false;
		String path;
		Item3 open;


		//There are marked items from which we should store files.
		if (((ItemList) this.owner).getMarkMode() == 2) {
			Item3 next;
			// Starts at item 1, so item 0 is never saved.
			for (int i = 1; i < ((ItemList) this.owner).size(); i++) {
				if (((next = ((ItemList) this.owner).getItem(i)) != null) &&
				    next.isFile() && next.isMarked()) {
					path = new StringBuffer(String.valueOf(this.owner.
						getBasePath()))
							.append(next.getFileName()).toString();

					// A null status bar means processing was cancelled; the loop ends without an
					// alert.
					if (this.owner.getStatusBar() == null) { //Processing cancelled!
						break; //No alert.
					}
					this.owner.getStatusBar().setLines(new String[] {
							StringResources.strings[191],
							next.getFileName()
					        });
					this.owner.getStatusBar().requestRepaint();

					//Confirm the file exists on the save location...
					if (SaveFiles.exists(path)) {
						((ItemList) this.owner).scrollToItem(next);
						if (this.owner.copyTrack(path, null)) {
							okToExit = true;
						}
						// The next pass examines the same index again.
						i--;
					}
				}
			}
		} else if (((open = ((ItemList) this.owner).getCurrentItem()) != null) &&
		           open.isFile()) { //Simple case -- save 1 file.
			path = new StringBuffer(String.valueOf(this.owner.
				getBasePath()))
					.append(open.getFileName()).toString();
			// A missing single file shows a two-choice prompt and returns. This skips the
			// mark-mode reset and the callback clearing below.
			if (!SaveFiles.exists(path)) {
				this.owner.showPrompt(null,
				                      StringResources.strings[113],
				                      new String[] {
						StringResources.strings[195],
						StringResources.strings[196]
				        },
				                      2);
				return;
			}
			((ItemList) this.owner).scrollToItem(open);
			okToExit = this.owner.copyTrack(path, null);
		}

		// Any successful delete marks the library, when there is one, as modified and switches to
		// the now-playing screen.
		if (okToExit) {
			FileTools storage;
			if ((storage = MusicPlayer.getInstance().getDbFile()) != null) {
				storage.setModified(true);
			}
			MusicPlayer.getInstance().showPanel(MusicPlayer.panelNames[0]);
		}

		((ItemList) this.owner).setMarkMode(0);

		((MenuScreen) this.owner.getScreen()).hidePopup(Settings.transitions);
		// The callback is cleared last, after the status dialog is hidden.
		this.owner.setCallback(null);
	}
}
